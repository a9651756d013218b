/*
 * Drives BarcodeCaptureActivity under Robolectric by pushing hand-built NV21 preview frames
 * through the shadow camera, then checks what the scanner and its callers do with the decoded
 * text. The scanner is started either from the home screen's scan menu or from a web page's
 * merchantScan bridge call. The camera is started through the preview surface's callbacks, and the
 * main looper is idled so that posted work runs. Tests that need a network start a local
 * PurpleServer on a free port and stop it in finally, and every test relies on the @Before step
 * for a back camera and camera permission.
 */
package com.raltatia.barcode;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.JsBridge;
import com.raltatia.components.PurpleWebView;
import com.raltatia.purple.WebBrowserActivity;
import com.raltatia.stubserver.PurpleServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltatia.barcode.ui.CameraSourcePreview;
import com.raltatia.purple.CardsNewHomeActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.services.DLIntentService;
import com.raltatia.purple.R;
import com.raltatia.purple.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning (issue 12): the camera is shown a QR code image (made with ZXing's QRCodeWriter) and the
 * vision stand-in decodes it for BarcodeCaptureActivity; a card URL goes back to the home screen,
 * which opens it, a text that is no URL shows the error toast, and a merchant scan posts the
 * customer data.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureTest {
    /**
     * Cast to PurpleApp because the tests read installed cards from it and grant permissions on
     * its shadow.
     */
    private final PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();

    /**
     * Robolectric reports no cameras by default, so without this the scanner would have no camera
     * to open and no permission to use it.
     */
    @Before
    public void backCameraAndPermission() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The surface of the preview appears, the camera starts, and its next preview frame shows a QR code of text. */
    private static void showQrCode(BarcodeCaptureActivity scanner, String text) throws Exception {
        Camera camera = startCamera(scanner);
        // The frame is delivered on the calling thread; idling afterwards runs whatever that
        // delivery posted to the main looper, such as result text, a dialog or finishing.
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Camera startCamera(BarcodeCaptureActivity scanner) throws Exception {
        CameraSourcePreview preview = scanner.findViewById(R.id.preview);
        // The preview's first child is its SurfaceView, whose shadow holder only tells its
        // callbacks of a surface when asked.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        // The callbacks are copied first so that a callback adding or removing callbacks during
        // surfaceCreated cannot break the iteration; calling surfaceCreated is what makes the
        // preview start its CameraSource.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // CameraSource keeps its android.hardware.Camera in a private field, read by reflection so
        // the test holds the camera whose shadow can feed preview frames; a non-null result also
        // shows the camera was opened.
        Field field = CameraSource.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(preview.cameraSource);
    }

    /** A preview frame showing a QR code of text, or a blank one for null. */
    private static byte[] qrFrame(Camera camera, String text) throws Exception {
        // The frame must match the preview size the camera was configured with, or its length
        // would not fit the expected NV21 layout.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: a luminance plane (white, the code's modules black) then the colour plane at 128
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Everything is first set to 128, neutral colour, and then the luminance plane is
        // overwritten with white; in the reverse order the luminance would stay grey. For a
        // 640x480 preview, say, the buffer is 460800 bytes, of which the first 307200 are
        // luminance.
        java.util.Arrays.fill(frame, (byte) 128);
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // The code is (height - 40) pixels square, so with the 20-pixel offset below it leaves a
        // 20-pixel white margin top and bottom: for height 480 it spans rows 20 to 459. For null,
        // "-" is encoded only to keep encode from getting null, and the loop condition then draws
        // nothing.
        BitMatrix code = new QRCodeWriter().encode(text != null ? text : "-", BarcodeFormat.QR_CODE, size.height - 40, size.height - 40);
        for (int y = 0; text != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Row y + 20 and column x + 20 of the luminance plane, stored row by row with
                // width bytes per row.
                if (code.get(x, y)) frame[(y + 20) * size.width + x + 20] = 0;
            }
        }
        return frame;
    }

    /** The home screen's scan menu opens the scanner; returns the activity the home screen started for a result. */
    private static ShadowActivity.IntentForResult scanFromHome(CardsNewHomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_scan);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The scanner must be started for a result, since the home screen acts on what it gets
        // back.
        assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void tap(BarcodeCaptureActivity scanner) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a single tap.
        scanner.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        scanner.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // GestureDetector confirms a single tap only after the double-tap timeout has passed, so
        // idling 100 ms past it lets that confirmation run.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the background tasks' results have arrived (at most 5 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms; on time-out it returns without failing, which is why callers assert
        // the same condition afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Results posted from background threads only run when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cardUrlScannedFromHomeMenuAddsTheCard() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl gives the address actually bound.
        PurpleServer server = PurpleServer.start(0);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            CardsNewHomeActivity home = Robolectric.buildActivity(CardsNewHomeActivity.class).setup().get();
            String url = server.baseUrl() + "/passes/coffee";

            ShadowActivity.IntentForResult started = scanFromHome(home);
            // Built from the very intent the home screen started, so the scanner sees the same
            // action and extras.
            BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
            showQrCode(scanner, url);

            // Finishing on its own shows the scanner accepted the URL without a tap.
            assertTrue(scanner.isFinishing());
            // receiveResult hands the scanner's result code and intent to the home screen as the
            // system would; the home screen then starts WebActivity with the URL as "path".
            shadowOf(home).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            Intent web = shadowOf(app).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(url, web.getStringExtra("path"));
            // WebActivity downloads the card (DLIntentService), which the app then holds
            Robolectric.buildActivity(WebActivity.class, web).setup();
            Intent download;
            // Other services may be started first, so they are skipped; if none carries this URL
            // the queue runs out, getNextStartedService returns null and the loop fails with a
            // NullPointerException.
            do {
                download = shadowOf(app).getNextStartedService();
            } while (!url.equals(download.getStringExtra("extra_download_url")));
            assertEquals(DLIntentService.class.getName(), download.getComponent().getClassName());
            // The card arrives asynchronously after this, hence the wait.
            Robolectric.buildService(DLIntentService.class, download).create().startCommand(0, 1);
            // Installed cards are found by serial number and web service URL, here the server base
            // plus "/".
            waitFor(() -> app.getCardBySerialAndWebUrl("coffee-001", server.baseUrl() + "/") != null);
            assertNotNull(app.getCardBySerialAndWebUrl("coffee-001", server.baseUrl() + "/"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void textThatIsNoUrlShowsTheErrorToast() throws Exception {
        CardsNewHomeActivity home = Robolectric.buildActivity(CardsNewHomeActivity.class).setup().get();
        // a code that is no URL: shown in red while scanning goes on; tapping it takes it, the home screen says so
        ShadowActivity.IntentForResult started = scanFromHome(home);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
        showQrCode(scanner, "just some text");
        // A code that is no URL is reported on screen while the scanner stays open.
        assertEquals("Invalid URL", ((TextView) scanner.findViewById(R.id.tvScanResult)).getText().toString());
        assertEquals("just some text", ((TextView) scanner.findViewById(R.id.tvScanContents)).getText().toString());
        tap(scanner);
        assertTrue(scanner.isFinishing());
        // The toast is shown by the home screen from the returned result, not by the scanner.
        shadowOf(home).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
    }

    /** A page of the server asks for a merchant scan (token T7) and the camera is shown the customer's code. */
    private BarcodeCaptureActivity merchantScan(PurpleServer server, String referrer) throws Exception {
        BarcodeCaptureActivity scanner = merchantScanner(server);
        // Token T7 matches the one the page passed to merchantScan; the ref parameter picks the
        // customer the server answers for, such as R7 or C25.
        showQrCode(scanner, server.baseUrl() + "/shop?token=T7&ref=" + referrer);
        return scanner;
    }

    private BarcodeCaptureActivity merchantScanner(PurpleServer server) throws Exception {
        // WebBrowserActivity takes the page address from the "url" extra.
        Intent page = new Intent(app, WebBrowserActivity.class).putExtra("url", server.baseUrl() + "/market/");
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, page).setup().get();
        PurpleWebView webView = browser.findViewById(R.id.wvBrowser);
        // The page's JavaScript interface is taken from the web view's shadow, so the test calls
        // it exactly as page script would.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.JS_INTERFACE);
        bridge.execute("merchantScan", null, "{\"apikey\":\"key\",\"token\":\"T7\"}");
        // The bridge starts the scanner for a result from the browser, and that intent builds the
        // scanner.
        Intent scan = shadowOf(browser).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
    }

    @Test
    public void codeSeenAgainBeforeThePreviewStopsOpensOneRedeemDialog() throws Exception {
        PurpleServer server = PurpleServer.start(0);
        try {
            BarcodeCaptureActivity scanner = merchantScanner(server);
            final Camera camera = startCamera(scanner);
            final byte[] code = qrFrame(camera, server.baseUrl() + "/shop?token=T7&ref=R7");
            final byte[] blank = qrFrame(camera, null);
            // Dialogs already shown are counted first, so only those opened by the frames below
            // are compared.
            int dialogs = ShadowDialog.getShownDialogs().size();
            // the camera thread sees the code, loses it for a few frames and sees it again
            Thread cameraThread = new Thread(() -> {
                shadowOf(camera).invokePreviewCallback(code);
                for (int i = 0; i < 4; i++) shadowOf(camera).invokePreviewCallback(blank);
                shadowOf(camera).invokePreviewCallback(code);
            });
            cameraThread.start();
            // Joining before idling makes all frames processed before any posted main-thread work
            // runs; seeing the code twice must still open exactly one dialog.
            cameraThread.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void redeemThatFailsShowsTheErrorAndScansAgain() throws Exception {
        PurpleServer server = PurpleServer.start(0);
        final BarcodeCaptureActivity scanner;
        try {
            scanner = merchantScan(server, "R7");
        } finally {
            // The server is stopped before OK is pressed, so the redeem request fails.
            server.stop();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The progress bar hides once the failed send has come back.
        waitFor(() -> scanner.findViewById(R.id.pbDownloadProgress).getVisibility() != View.VISIBLE);
        assertEquals("Sending failed", ((TextView) scanner.findViewById(R.id.tvScanResult)).getText().toString());
        // A camera object again shows scanning was restarted.
        assertNotNull(startCamera(scanner));
    }

    @Test
    public void redeemDialogClosedByTouchingOutsideScansAgain() throws Exception {
        PurpleServer server = PurpleServer.start(0);
        try {
            BarcodeCaptureActivity scanner = merchantScan(server, "R7");
            // cancel() is what touching outside the dialog does; idling then runs its cancel
            // handling.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(startCamera(scanner));
        } finally {
            server.stop();
        }
    }

    @Test
    public void tappedTextWithAPercentSignGoesBack() throws Exception {
        // The action alone is set, with no caller waiting for a result; a percent sign in the text
        // must not stop the tap from returning it.
        Intent intent = new Intent(app, BarcodeCaptureActivity.class).setAction("action_download_card");
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        showQrCode(scanner, "100% off");
        tap(scanner);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void merchantScanFromThePagePostsTheCustomerData() throws Exception {
        PurpleServer server = PurpleServer.start(0);
        try {
            BarcodeCaptureActivity scanner = merchantScan(server, "R7");
            final Dialog dialog = ShadowDialog.getLatestDialog();
            // Ticking redeem fetches the customer summary (the GET checked below); for R7 the
            // dialog ends up showing the no-points text.
            dialog.findViewById(R.id.cbRedeem).performClick();
            waitFor(() -> dialog.findViewById(R.id.tvNoPointsAvailable).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvNoPointsAvailable).getVisibility());
            ((EditText) dialog.findViewById(R.id.etAmount)).setText("12.50");
            dialog.findViewById(R.id.btnOk).performClick();
            waitFor(scanner::isFinishing);

            assertTrue(scanner.isFinishing());
            assertEquals("Transaction complete", ShadowToast.getTextOfLatestToast());
            // The request's position is used to read its body at the same index in bodies().
            int posted = server.requests().indexOf("POST /restapi/customerdata/scan");
            assertTrue(server.requests().contains("GET /restapi/customerdata/summary?referrer=R7"));
            assertTrue(server.bodies().get(posted).contains("\"spend_total\":\"12.50\""));
            assertTrue(server.bodies().get(posted).contains("\"referrer\":\"R7\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void redeemedPointsAreTakenOffTheCustomersTotal() throws Exception {
        PurpleServer server = PurpleServer.start(0);
        try {
            BarcodeCaptureActivity scanner = merchantScan(server, "C25");
            final Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.cbRedeem).performClick();
            final TextView available = (TextView) dialog.findViewById(R.id.tvAvailablePoints);
            // C25 holds 25 points, so the available text ends in " 25" once the summary has
            // loaded.
            waitFor(() -> available.getText().toString().endsWith(" 25"));
            ((EditText) dialog.findViewById(R.id.etPoints)).setText("10");
            dialog.findViewById(R.id.btnOk).performClick();
            waitFor(scanner::isFinishing);

            // Redeeming 10 of 25 points leaves 15 on the server.
            assertEquals("15", ApiRequests.getCustomerData(app, "key", server.baseUrl(), "C25").getString("points"));
        } finally {
            server.stop();
        }
    }
}
