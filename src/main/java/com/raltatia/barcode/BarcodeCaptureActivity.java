/*
 * Scans a barcode with the camera through a Mobile Vision barcode detector, or through the ZXing
 * IntentIntegrator scanner when the detector is not operational, and routes the scanned text by
 * the intent's action. Every scan path leads into handleScanResult, where the resultTaken flag
 * admits one code per scanning round; startCameraSource and launchExternalScanner clear that flag,
 * and restartScanning chooses between them by the fallbackScanner flag. Download mode returns the
 * code to the caller, while merchant mode opens a dialog whose background tasks fetch points and
 * submit the transaction. A receiver registered from onStart to onStop reacts to download
 * completion codes.
 */
package com.raltatia.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.integration.android.IntentIntegrator;
import com.raltatia.barcode.ui.CameraSourcePreview;
import com.raltatia.barcode.ui.GraphicOverlay;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.CardHelper;
import com.raltatia.components.IntRangeInputFilter;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.services.DLIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans barcodes with the camera (or an external scanner when the detector is not available)
 * and either downloads the scanned card or handles a merchant scan.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity
{
    /**
     * Log tag, the class's simple name.
     */
    private static final String TAG = BarcodeCaptureActivity.class.getSimpleName();

    /**
     * Request code handed to the Play services error dialog shown by startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Request code of the camera permission request; onRequestPermissionsResult passes any other
     * code to super.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Shows the raw scanned text under the status line.
     */
    private TextView contentsView;
    /**
     * Status line for the current scan: green for success, red for failure, orange while a
     * download redirects.
     */
    TextView resultView;
    /**
     * Made visible while a download or redeem is running; hidden again by restartScanning and by
     * onResume.
     */
    private ProgressBar progressBar;

    /**
     * Built only by setUpDetector, so it stays null while the camera permission is missing or when
     * the detector is not operational; startCameraSource then leaves the camera alone.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    /**
     * Draws the tracked barcodes; TapListener reads its first graphic, and it also anchors the
     * Snackbars.
     */
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    /**
     * Created at the end of onCreate and fed by onTouchEvent.
     */
    private GestureDetector gestureDetector;
    /**
     * A new receiver is created in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * Remote configuration taken from the application object; all user-visible texts are read from
     * it by key.
     */
    private FirebaseRemoteConfig firebaseConfig;

    /**
     * Set to true only in launchExternalScanner and never set back in this class, so once the
     * detector has failed, restarts and onResume stay with the external scanner.
     */
    private boolean fallbackScanner = false;
    /**
     * Whether the open redeem dialog has already fetched the customer's points, so toggling the
     * checkbox again does not start a second fetch.
     */
    private boolean pointsLoaded = false;
    /**
     * True once a scan result has been accepted in the current round; later results are ignored
     * until a restart clears it.
     */
    private boolean resultTaken = false;

    /**
     * Status texts cached once in onCreate from the remote configuration.
     */
    private String successText;
    private String errorText;
    /**
     * Texts used by the download receiver in onStart.
     */
    String downloadSuccessText;
    String downloadFailedText;
    String redirectingText;

    /**
     * Opens the scanner in download mode with no API key or token.
     */
    public static void startDownloadCard(Activity context)
    {
        BarcodeCaptureActivity.launchScanner(context, "action_download_card", null, null);
    }

    /**
     * Opens the scanner in merchant mode; handleScanResult runs the merchant branch only when both
     * the key and the token are non-empty.
     */
    public static void startMerchantScan(Activity context, String apiKey, String token)
    {
        BarcodeCaptureActivity.launchScanner(context, "action_merchant_scan", apiKey, token);
    }

    /**
     * Empty or null key and token are not put into the intent, so getStringExtra later returns
     * null for them.
     */
    private static void launchScanner(Activity context, String action, String apiKey, String token)
    {
        Intent intent = new Intent(context, BarcodeCaptureActivity.class);

        intent.setAction(action);
        // AutoFocus is read back in onCreate and in onRequestPermissionsResult and passed to
        // setUpDetector.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", true);

        if (apiKey != null && !apiKey.isEmpty())
        {
            intent.putExtra("extra_api_key", apiKey);
        }

        if (token != null && !token.isEmpty())
        {
            intent.putExtra("extra_token", token);
        }

        // The caller receives this activity's result in its onActivityResult under request code
        // 9001.
        context.startActivityForResult(intent, 9001);
    }

    /**
     * Reached from the detector callback, from a tap on the overlay and from onActivityResult; a
     * null result, such as an external scan with no contents, does nothing.
     */
    private void handleScanResult(final String result)
    {
        if (result != null)
        {
            // Fixes the screen to its present orientation while the result is handled;
            // restartScanning sets it back to unspecified.
            switch (getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
            }

            // The action and extras are read here so the Runnable below can capture them as final
            // values.
            Intent intent = getIntent();
            final String action = intent.getAction();

            final String apiKey = intent.getStringExtra("extra_api_key");
            final String token = intent.getStringExtra("extra_token");

            final Activity activity = this;

            // Detector callbacks arrive off the UI thread, and the views, dialogs and the
            // resultTaken flag are touched here, so the work is posted to the UI thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // One result per scan: codes handed over again before the preview stops are dropped
                    if (resultTaken)
                    {
                        return;
                    }

                    resultTaken = true;

                    if (resultView != null)
                    {
                        // The status colour is judged on the raw text, while the merchant checks
                        // below use the decoded URL.
                        if (ApiRequests.isValidUrl(result))
                        {
                            resultView.setText(successText);
                            resultView.setTextColor(Color.GREEN);
                        }
                        else
                        {
                            resultView.setText(errorText);
                            resultView.setTextColor(Color.RED);
                        }

                        resultView.setVisibility(View.VISIBLE);
                    }

                    if (contentsView != null)
                    {
                        contentsView.setText(result);
                        contentsView.setVisibility(View.VISIBLE);
                    }

                    // Stop scanning
                    cameraPreview.stop();

                    String url;

                    try
                    {
                        url = URLDecoder.decode(result, "utf-8");
                    }
                    catch (UnsupportedEncodingException | IllegalArgumentException e)
                    {
                        url = result;
                    }

                    if (action != null)
                    {
                        if (action.equals("action_download_card"))
                        {
                            if (progressBar != null)
                            {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            // The scanned code goes back to the caller (BaseActivity, request 9001),
                            // which opens the URL in WebActivity or shows the invalid URL text
                            Barcode barcode = new Barcode();
                            // Both forms go back to the caller: the raw scanned text and the
                            // decoded URL.
                            barcode.rawValue = result;
                            barcode.displayValue = url;
                            // The Barcode is returned under the extra key "Barcode" with result
                            // code CommonStatusCodes.SUCCESS.
                            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
                            finish();

                            return;
                        }
                        else if (action.equals("action_merchant_scan") && apiKey != null && !apiKey.isEmpty() && token != null && !token.isEmpty())
                        {
                            if (url.contains(token))
                            {
                                if (ApiRequests.isValidUrl(url))
                                {
                                    if (CardHelper.isNetworkAvailable(BarcodeCaptureActivity.this))
                                    {
                                        Uri uri = Uri.parse(url);

                                        if (uri != null)
                                        {
                                            Uri.Builder builder = new Uri.Builder();
                                            builder.scheme(uri.getScheme());
                                            builder.authority(uri.getAuthority());

                                            // "ref" is checked first and is used whenever it is
                                            // present, even when empty; the fallback "referrer"
                                            // must be non-empty.
                                            String referrer = uri.getQueryParameter("ref");

                                            if (referrer != null)
                                            {
                                                showRedeemDialog(apiKey, builder.toString(), referrer);
                                            }
                                            else
                                            {
                                                referrer = uri.getQueryParameter("referrer");

                                                if (referrer != null && !referrer.isEmpty())
                                                {
                                                    showRedeemDialog(apiKey, builder.toString(), referrer);
                                                }
                                                else
                                                {
                                                    // Invalid format or no referrer found
                                                    resultView.setText(firebaseConfig.getString("error_no_referrer", "configns:firebase"));

                                                    restartScanning();
                                                }
                                            }
                                        }

                                        // Scanning stays stopped while the dialog is open; its
                                        // Cancel button, a cancel or the RedeemTask result decides
                                        // what follows.
                                        return;
                                    }
                                    else
                                    {
                                        // Without a network the code is dropped with a Snackbar,
                                        // and a new round starts.
                                        Snackbar.make(graphicOverlay, firebaseConfig.getString("error_network_unavailable", "configns:firebase"), Snackbar.LENGTH_LONG).show();
                                        restartScanning();

                                        return;
                                    }
                                }

                                // Not a valid URL: the invalid URL text is shown, scan again
                                restartScanning();
                            }
                            else
                            {
                                // A code without the merchant's token is reported both on the
                                // status line and in a toast.
                                resultView.setText(firebaseConfig.getString("error_invalid_token", "configns:firebase"));
                                resultView.setTextColor(Color.RED);

                                Toast.makeText(BarcodeCaptureActivity.this, firebaseConfig.getString("error_invalid_token", "configns:firebase"), Toast.LENGTH_SHORT).show();

                                restartScanning();

                                return;
                            }
                        }
                    }
                    else
                    {
                        // No action given: download the card
                        DLIntentService.downloadCardWithRedirect(activity, result, false);
                    }
                }
            });
        }
    }

    // Called only for merchant scanner
    private void showRedeemDialog(final String apiKey, final String baseUrl, final String referrer)
    {
        // Builds the customer dialog from its layout. Checking the redeem box fetches the points
        // once through PointsTask, OK sends the amount and points through RedeemTask, and Cancel
        // or a cancel restarts scanning. This local instance comes from
        // FirebaseRemoteConfig.getInstance(), while the available-points text uses the activity's
        // field.
        final FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
        final Dialog dialog = new Dialog(BarcodeCaptureActivity.this);

        // Each customer's points are fetched anew
        pointsLoaded = false;

        dialog.setTitle(firebaseConfig.getString("customer_transaction", "configns:firebase"));
        dialog.setContentView(R.layout.barcode_customer_data_dialog);
        // A touch outside cancels the dialog and so reaches the cancel listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                // Touching outside or going back closes the dialog as Cancel does: scan again
                restartScanning();
            }
        });

        final EditText amountInput = (EditText) dialog.findViewById(R.id.etAmount);
        CheckBox cbRedeem = (CheckBox) dialog.findViewById(R.id.cbRedeem);
        cbRedeem.setText(firebaseConfig.getString("redeem", "configns:firebase"));

        final ProgressBar redeemProgress = (ProgressBar) dialog.findViewById(R.id.pbRedeem);

        final EditText pointsInput = (EditText) dialog.findViewById(R.id.etPoints);
        final TextView pointsView = (TextView) dialog.findViewById(R.id.tvAvailablePoints);
        final LinearLayout pointsLayout = (LinearLayout) dialog.findViewById(R.id.llPoints);
        final TextView noPointsView = (TextView) dialog.findViewById(R.id.tvNoPointsAvailable);

        // The filter is built with 0 until the points are known, then rebuilt with the fetched
        // total once PointsTask finishes.
        pointsInput.setFilters(new InputFilter[] { new IntRangeInputFilter(0) });

        cbRedeem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked())
                {
                    // The first check starts the fetch; later checks only show the layout again
                    // from the earlier result.
                    if (!pointsLoaded)
                    {
                        final Context context = v.getContext();

                        // The task holds the context weakly, and its callback updates this
                        // dialog's views on the UI thread.
                        PointsTask pointsTask = new PointsTask(context, new PointsTask.PointsCallback()
                        {
                            @Override
                            public void onFetchStarted()
                            {
                                if (redeemProgress != null)
                                {
                                    redeemProgress.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFetchFinished(Integer points)
                            {
                                // Marked as loaded whatever the count, so a zero result is not
                                // fetched again when the box is checked again.
                                pointsLoaded = true;

                                if (redeemProgress != null)
                                {
                                    redeemProgress.setVisibility(View.GONE);
                                }

                                // PointsTask returns 0 on any failure, so a failed fetch shows the
                                // no-points text as well.
                                if (points > 0)
                                {
                                    if (pointsInput != null)
                                    {
                                        pointsInput.setFilters(new InputFilter[] { new IntRangeInputFilter(points) });
                                    }

                                    if (pointsView != null)
                                    {
                                        // E.g. a fetched total of 120 shows the configured
                                        // available-points label followed by " 120".
                                        pointsView.setText(BarcodeCaptureActivity.this.firebaseConfig.getString("available_points", "configns:firebase") + " " + points);
                                    }

                                    if (pointsLayout != null)
                                    {
                                        pointsLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                                else
                                {
                                    if (noPointsView != null)
                                    {
                                        noPointsView.setVisibility(View.VISIBLE);
                                    }

                                }
                            }
                        });

                        // The parameter order of key, base URL and referrer matches params[0..2]
                        // in fetchPoints.
                        pointsTask.execute(new String[] { apiKey, baseUrl, referrer });
                    }
                    else
                    {
                        if (pointsLayout != null)
                        {
                            pointsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    // Unchecking only hides the layout; any points already typed stay in the field
                    // and OK still sends them.
                    if (pointsLayout != null)
                    {
                        pointsLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.btnOk);

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty amount is sent as "0"; any other text is passed on as typed.
                String amount = amountInput.getText().toString();
                if (amount == null || amount.isEmpty())
                {
                    amount = "0";
                }

                String pointsText = pointsInput.getText().toString();
                if (pointsText.isEmpty())
                {
                    pointsText = "0";
                }

                // Empty points text becomes 0, e.g. "" gives "0" and then 0.
                int points = Integer.parseInt(pointsText);

                if (progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Parameters go in the order key, base URL, referrer, amount, points; the task's
                // onPostExecute either finishes the activity or restarts scanning.
                new RedeemTask(getApplicationContext()).execute(new String[] { apiKey, baseUrl, referrer, amount, Integer.toString(points) });

                // dismiss does not call the cancel listener, so scanning is not restarted here
                // while the redeem request runs.
                dialog.dismiss();
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dismiss skips the cancel listener, so the reset and the restart are done here
                // explicitly.
                pointsLoaded = false;

                dialog.dismiss();
                restartScanning();
            }
        });

        dialog.show();
    }
    
    /**
     * Creates the detector and camera source; the camera itself starts later in startCameraSource.
     * When the detector is not operational, the method switches to the external scanner for the
     * rest of the activity's life and leaves cameraSource null.
     */
    @SuppressLint("InlinedApi")
    private void setUpDetector(boolean autoFocus)
    {
        // A barcode detector is created to track barcodes. A multi-processor built from the
        // tracker factory receives the detection results.

        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(this.getApplicationContext());
        // Built from the application context, so the detector does not hold this activity.
        BarcodeDetector barcodeDetector = builder.build();
        if (!barcodeDetector.isOperational())
        {
            // The detector's dependencies are not available yet: fall back to the external scanner
            Log.w(TAG, "Detector dependencies are not yet available.");

            launchExternalScanner();

            return;
        }

        // Weak, so the tracker factory does not keep a destroyed activity alive; callbacks after
        // destruction only skip the view updates.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(this);

        // The override receives each detected barcode from the trackers built by the factory.
        final BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay)
        {
            @Override
            public void onBarcodeDetected(final Barcode barcode)
            {
                if (barcode != null)
                {
                    // Validity is computed here, off the UI thread, and captured for the Runnable
                    // below.
                    final boolean valid = ApiRequests.isValidUrl(barcode.rawValue);

                    Activity activity = activityRef.get();

                    if (activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (resultView != null)
                                {
                                    resultView.setVisibility(View.VISIBLE);

                                    if (valid)
                                    {
                                        resultView.setText(successText);
                                        resultView.setTextColor(Color.GREEN);
                                    }
                                    else
                                    {
                                        resultView.setText(errorText);
                                        resultView.setTextColor(Color.RED);
                                    }
                                }

                                if (contentsView != null)
                                {
                                    contentsView.setText(barcode.rawValue);
                                    contentsView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    // Only codes that pass the URL check are handed on; the others only show the
                    // error text, and the camera keeps scanning.
                    if (valid && barcode != null)
                    {
                        handleScanResult(barcode.rawValue);
                    }
                }
            }
        };

        // The MultiProcessor gives each detected barcode its own tracker from the factory.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        CameraSource.Builder cameraBuilder = new CameraSource.Builder(getApplicationContext(), barcodeDetector);
        cameraBuilder.setFacing(CameraSource.CAMERA_FACING_BACK);
        // A requested preview size of 1600 by 1024 on the back camera, with autofocus as passed
        // in.
        cameraBuilder.setRequestedPreviewSize(1600, 1024);
        cameraBuilder.setAutoFocusEnabled(autoFocus);
        cameraSource = cameraBuilder.build();
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource()
    {
        // Starts a new round, so the next scan result is accepted again.
        resultTaken = false;

        // Check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        // A missing or outdated Play services install only shows the error dialog; the method goes
        // on.
        if (code != ConnectionResult.SUCCESS)
        {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // Without a camera source (external scanner or no permission yet) there is nothing to
        // start.
        if (cameraSource != null)
        {
            try
            {
                cameraPreview.overlay = graphicOverlay;

                if (cameraSource == null)
                {
                    cameraPreview.stop();
                }

                // The preview is wired by setting its fields directly before the start request.
                cameraPreview.cameraSource = cameraSource;

                if (cameraPreview.cameraSource != null)
                {
                    // Flags that a start is wanted and asks the preview to start now; an
                    // IOException from starting ends in the catch below.
                    cameraPreview.startRequested = true;
                    cameraPreview.startIfReady();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Unable to start camera source.", e);

                // The failed source is released and dropped, so later calls to this method skip
                // the camera.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Called after each rejected or failed result: hides the progress bar, then either relaunches
     * the external scanner or restarts the camera and releases the orientation lock.
     */
    final void restartScanning()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (fallbackScanner)
        {
            launchExternalScanner();
        }
        else
        {
            startCameraSource();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Sets the fallback flag so that onResume and restartScanning stop using the camera from now
     * on.
     */
    private void launchExternalScanner()
    {
        fallbackScanner = true;
        resultTaken = false;

        // The journeyapps capture activity scans and returns its result to onActivityResult (49374)
        new IntentIntegrator(this).setBeepEnabled(false).setOrientationLocked(false).initiateScan();
    }

    /**
     * Called when the integrated barcode scanner returns the scanned code
     * @param requestCode The request code passed as the first argument to <code>startActivityForResult</code>
     * @param resultCode The result code returned by the Activity
     * @param intent The data received from the Activity
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Any result other than RESULT_OK, such as backing out of the external scanner, closes
        // this activity too.
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != Activity.RESULT_OK)
        {
            finish();
            return;
        }

        // The external scanner's contents are null when it returned no code, and handleScanResult
        // ignores null.
        String contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents();

        handleScanResult(contents);
    }

    /**
     * Initializes the UI and initiates the creation of a barcode detector.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        // The remote configuration must be fetched before the texts are read, and the views must
        // be found before the permission branch uses graphicOverlay.
        super.onCreate(icicle);
        setContentView(R.layout.barcode_capture);

        // The configuration comes from the application object, so every activity reads the same
        // instance.
        firebaseConfig = ((PurpleApp) getApplication()).getRemoteConfig();

        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);
        resultView = (TextView) findViewById(R.id.tvScanResult);
        contentsView = (TextView) findViewById(R.id.tvScanContents);

        progressBar = (ProgressBar) findViewById(R.id.pbDownloadProgress);

        successText = firebaseConfig.getString("scan_successful", "configns:firebase");
        errorText = firebaseConfig.getString("error_invalid_url", "configns:firebase");
        downloadSuccessText = firebaseConfig.getString("download_successful", "configns:firebase");
        downloadFailedText = firebaseConfig.getString("error_download_failed", "configns:firebase");
        redirectingText = firebaseConfig.getString("download_redirecting", "configns:firebase");

        // Read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        getIntent().getBooleanExtra("UseFlash", false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With the permission granted the detector is built now; otherwise
        // onRequestPermissionsResult builds it once the user allows the camera.
        if (rc == PackageManager.PERMISSION_GRANTED)
        {
            setUpDetector(autoFocus);
        }
        else
        {
            Log.w(TAG, "Camera permission is not granted. Requesting permission");
            final String[] permissions = new String[]{Manifest.permission.CAMERA};
            // Without a rationale to show, the permission is requested directly; otherwise a
            // Snackbar explains why, and its OK action sends the request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            }
            else
            {
                final Activity thisActivity = this;

                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
                    }
                };

                // LENGTH_INDEFINITE keeps the rationale up until the user acts on it.
                Snackbar.make(graphicOverlay, firebaseConfig.getString("permission_camera_rationale", "configns:firebase"), Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, listener).show();
            }
        }

        // Taps reach this detector only through onTouchEvent below.
        gestureDetector = new GestureDetector(this, new TapListener());
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume()
    {
        // In camera mode each resume clears the previous status and restarts the camera; in
        // fallback mode the screen is left as it is, since the external scanner's result arrives
        // through onActivityResult.
        super.onResume();

        if (!fallbackScanner)
        {
            if (progressBar != null)
            {
                progressBar.setVisibility(View.GONE);
            }

            if (contentsView != null)
            {
                contentsView.setVisibility(View.GONE);
            }

            if (resultView != null)
            {
                resultView.setVisibility(View.GONE);
            }

            startCameraSource();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (cameraPreview != null)
        {
            // Stopping on pause frees the camera while the activity is not in front; onResume
            // starts it again.
            cameraPreview.stop();
        }
    }

    /**
     * Releases the camera source of the preview.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (cameraPreview != null)
        {
            if (cameraPreview.cameraSource != null)
            {
                // The source is released once and cleared so that it is not used after
                // destruction.
                cameraPreview.cameraSource.release();
                cameraPreview.cameraSource = null;
            }
        }
    }

    /**
     * Callback for the result from requesting the camera permission.
     * An empty results array is treated as a denial.
     *
     * @param requestCode  The request code of the permission request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the camera request is handled here.
        if (requestCode != RC_HANDLE_CAMERA_PERM)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Just one permission was requested, so only the first grant result is checked; an empty
        // array counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // We have permission to access the camera
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            getIntent().getBooleanExtra("UseFlash", false);

            setUpDetector(autoFocus);

            return;
        }

        // On denial the OK button of the dialog finishes the activity, since scanning cannot go on
        // without the camera.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(firebaseConfig.getString("permission_denied", "configns:firebase"))
                .setMessage(firebaseConfig.getString("error_permission_denied", "configns:firebase"))
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Receives the completion broadcast of a card download and reacts to the HTTP-style
        // response code it carries.
        downloadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A broadcast without a code defaults to 500 and so takes the failure branch.
                int responseCode = intent.getIntExtra("extra_response_code", 500);
                Log.d(TAG, "Download Response Code: " + responseCode);

                switch (responseCode)
                {
                    // Success codes, 2xx as well as 302 and 304, show the success text, open the
                    // home activity of the card store and close the scanner.
                    case 200:
                    case 201:
                    case 202:
                    case 302:
                    case 304:
                        if (resultView != null)
                        {
                            resultView.setTextColor(Color.GREEN);
                            resultView.setText(downloadSuccessText);
                        }

                        Class storeClass = ((PurpleApp) context.getApplicationContext()).getCardStore(context).homeActivity;

                        context.startActivity(new Intent(context, storeClass));

                        finish();

                        break;
                    // 404 shows the redirecting text in orange and starts a new round.
                    case 404:
                        if (resultView != null)
                        {
                            resultView.setTextColor(Color.parseColor("#FF8822"));   // Orange
                            resultView.setText(redirectingText);
                        }

                        restartScanning();

                        break;
                    // Any other code, including the 500 default, counts as a failed download and
                    // restarts scanning.
                    default:
                        if (resultView != null)
                        {
                            resultView.setTextColor(Color.RED);
                            resultView.setText(downloadFailedText);
                        }

                        restartScanning();
                }
            }
        };

        IntentFilter filter = new IntentFilter("intent_filter_dl_completed");
        // Registered on each start and unregistered in onStop, so broadcasts arrive only while the
        // activity is started.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Handles taps on the preview
     */
    private final class TapListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * On a tap, handles the barcode of the first graphic on the overlay
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Take the first barcode graphic on the overlay
            BarcodeGraphic graphic = graphicOverlay.getFirstGraphic();

            // Only a graphic carrying a barcode counts as handled; unlike detector callbacks, a
            // tap skips the URL check, and handleScanResult still sets the status colour by
            // validity.
            boolean handled = false;
            Barcode barcode = null;

            if (graphic != null)
            {
                barcode = graphic.barcode;
                if (barcode != null)
                {
                    handleScanResult(barcode.rawValue);
                    handled = true;
                }
            }
            else
            {
                Log.e(TAG, "No barcode detected");
            }

            // Unhandled taps fall through to the default listener behaviour.
            return handled || super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Passes touch events to the gesture detector
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // The single-bar OR makes sure both the gesture detector and the default handler always
        // process the event.
        boolean b = gestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e) | b;
    }

    /**
     * Static, so the task does not hold the activity; it reports to the dialog through
     * PointsCallback and holds the context weakly.
     */
    private final static class PointsTask extends AsyncTask
    {
        /**
         * Both methods run on the UI thread: onFetchStarted from onPreExecute and onFetchFinished
         * from onPostExecute.
         */
        public interface PointsCallback
        {
            public void onFetchStarted();
            public void onFetchFinished(Integer points);
        }

        private final PointsCallback callback;
        private final WeakReference<Context> contextRef;

        public PointsTask(Context context, PointsCallback callback)
        {
            contextRef = new WeakReference<>(context);

            this.callback = callback;
        }

        /**
         * Expects the key, base URL and referrer in that order; a collected context or a
         * JSONException gives 0, and a "points" value of "35" gives 35.
         */
        private Integer fetchPoints(String... params)
        {
            Context context = contextRef.get();

            if (context != null)
            {
                JSONObject customer = ApiRequests.getCustomerData(context, params[0], params[1], params[2]);

                try
                {
                    // No answer from the server counts as no points
                    return customer != null ? Integer.parseInt(customer.getString("points")) : 0;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The cast holds because the task is started with a String array, which arrives here
            // as params.
            return fetchPoints((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);

            // doInBackground always returns an Integer, so this cast holds.
            Integer points = (Integer) o;

            if (callback != null)
            {
                callback.onFetchFinished(points);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (callback != null)
            {
                callback.onFetchStarted();
            }
        }
    }

    /**
     * Inner (not static), so onPostExecute can use the activity's views, configuration, finish and
     * restartScanning.
     */
    private final class RedeemTask extends AsyncTask
    {
        private final WeakReference<Context> contextRef;

        public RedeemTask(Context context)
        {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            String[] data = (String[]) params;
            // Stays -1 when the context is gone, which later takes the failure branch.
            int response = -1;

            Context context = contextRef.get();

            if (context != null)
            {
                // The points travel as text in the parameter array and are turned back into an int
                // here.
                response = ApiRequests.sendCustomerDataScan(context, data[0], data[1], data[2], data[3], Integer.parseInt(data[4]));
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);

            Integer response = (Integer) o;

            // Nothing on screen changes when the context has been collected.
            Context context = contextRef.get();

            if (context != null)
            {
                // Only 202 counts as accepted: for example, 200 or -1 both show the send error and
                // restart scanning.
                switch (response)
                {
                    case 202:   // Accepted!
                        resultView.setText(firebaseConfig.getString("complete", "configns:firebase"));

                        Toast.makeText(context, firebaseConfig.getString("complete", "configns:firebase"), Toast.LENGTH_SHORT).show();
                        finish();

                        break;
                    default:    // not accepted: the failure is shown and scanning starts again
                        resultView.setText(firebaseConfig.getString("error_send", "configns:firebase"));
                        resultView.setTextColor(Color.RED);

                        restartScanning();
                }
            }
        }
    }
}
