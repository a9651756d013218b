/*
 * Shows an incoming push message and lets the user type and send a reply in the background. The
 * sender name comes from the "client_params" JSON and the body from "message", both in the push
 * bundle. newInstance stores the card and push bundle as arguments, onCreate reads them back, and
 * onCreateView builds the UI, so sendReply only works once the view exists. A button tap or any
 * keyboard editor action calls sendReply, which hides the keyboard, checks the network, starts
 * SendReplyTask and clears the input. The task shares the fragment's sending flag, progress
 * dialog, input field and listener, and it refreshes the listener when it finishes.
 */
package com.raltatia.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.Refreshable;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyFragment extends Fragment
    implements View.OnClickListener {

    public static final String TAG = "ReplyFragment";

    private EditText replyInput;
    private BaseCard card;
    private Bundle gcmBundle;
    /**
     * Set only when the host implements Refreshable, otherwise null; refreshed after each send and
     * once more, then cleared, in onDetach.
     */
    private Refreshable listener;
    private FirebaseRemoteConfig remoteConfig;
    private ProgressDialog progressDialog;
    /**
     * Set true in onPreExecute and false in onPostExecute, both on the UI thread; while it is
     * true, sendReply ignores further taps and editor actions.
     */
    private boolean sending;

    // The async task class for sending replies
    final class SendReplyTask extends AsyncTask<String, Void, Boolean> {
        // Store the parent context in a weak reference
        private final WeakReference<Context> contextRef;
        private final BaseCard card;
        private final Bundle gcmBundle;

        public SendReplyTask(Context context,
                             BaseCard card,
                             Bundle gcmBundle) {
            super();
            // The weak reference lets the activity be collected during the send; if it is gone,
            // doInBackground skips the request and still returns true.
            contextRef = new WeakReference<>(context);
            this.card = card;
            this.gcmBundle = gcmBundle;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sending = true;
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts true, so only an IOException from the request reports failure; a wrong
            // argument count or a missing context returns true without sending.
            boolean result = true;
            // sendReply always passes three strings, with the reply text first; only params[0] is
            // used here.
            if (params != null && params.length == 3) {
                Context ctx = contextRef.get();
                if (ctx != null) {
                    try {
                        // Strip the path from the card's URI, keeping only its base
                        Uri uri = Uri.parse(this.card.uniqueId.webServiceUrl);
                        String baseUrl = uri.buildUpon().path("").build().toString();
                        ApiRequests.sendIxMessage(ctx, baseUrl, this.gcmBundle, params[0]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared before the dialog is dismissed, so the next sendReply call is accepted.
            sending = false;
            progressDialog.dismiss();

            // Show the result in a snackbar
            if (replyInput != null) {
                // The success and error texts come from remote config, not string resources.
                String message = result ?
                        remoteConfig.getString("sent", "configns:firebase") :
                        remoteConfig.getString("error_send", "configns:firebase");
                final Snackbar popup = Snackbar.make(replyInput, message, Snackbar.LENGTH_LONG);
                // Client-side dismiss
                popup.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                popup.show();
            }

            // Notify the listener that the send has finished
            if (listener != null) {
                // Runs after every send, whether it succeeded or failed, but not after onDetach
                // has cleared the listener.
                listener.refresh();
            }
        }
    }

    public ReplyFragment() {
        super();
    }

    /**
     * The card is stored as a Parcelable and the push data as a nested bundle, which onCreate
     * reads back under the same keys.
     */
    public static ReplyFragment newInstance(BaseCard card, Bundle gcmBundle) {
        Bundle args = new Bundle();
        args.putParcelable("card", card);
        args.putBundle("gcm_bundle", gcmBundle);
        ReplyFragment fragment = new ReplyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    final void sendReply() {
        if (! sending) {
            // Hide the keyboard
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses getActivity(), so the fragment must be attached when this runs.
            imm.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);

            // Without a network, offer a shortcut to the wireless settings instead of sending
            if (!CardHelper.isNetworkAvailable(getActivity())) {
                String errorMsg = remoteConfig.getString("error_network_unavailable", "configns:firebase");
                final Snackbar popup =
                        Snackbar.make(replyInput, errorMsg, Snackbar.LENGTH_LONG);
                popup.setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Take the user to wireless settings
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                // Unlike the other snackbars, this action opens the Wi-Fi settings
                                // instead of only closing the popup.
                                startActivity(intent);
                            }
                        });
                popup.show();
                return;
            }

            String message = replyInput.getText().toString();
            // The two empty strings only satisfy the three-argument check in doInBackground. The
            // input is cleared as soon as the task starts, before its outcome is known.
            new SendReplyTask(getActivity(), card, gcmBundle).execute(message, "", "");
            replyInput.setText("");
        }
    }

    private void setListener(Context context) {
        // Set the listener for any refresh events
        if (context instanceof Refreshable) {
            listener = (Refreshable) context;
        }
    }

    /**
     * Both onAttach overloads route to setListener, and assigning the same host twice leaves the
     * same listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setListener(context);
    }

    @Override
    public void onClick(View v) {
        // Only the reply button is wired to this listener.
        if (v.getId() == R.id.btnReply) {
            sendReply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides any menu items this fragment would add.
        setMenuVisibility(false);

        // Read the corresponding card model and other state information from state bundle
        Bundle args = getArguments();
        // Without arguments, card and gcmBundle stay null; onCreateView reads gcmBundle without a
        // check, so the fragment is expected to come from newInstance.
        if (args != null) {
            card = args.getParcelable("card");
            gcmBundle = args.getBundle("gcm_bundle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View root = inflater.inflate(R.layout.fragment_messaging, container, false);

        // Dynamic config
        remoteConfig = ((PurpleApp)(getActivity().getApplication())).getRemoteConfig();

        // UI element initializations
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user; only onPostExecute closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(remoteConfig.getString("sending", "configns:firebase"));
        replyInput = (EditText) root.findViewById(R.id.etReply);
        // Invoke sendReply() on any editor action from the soft-input keyboard
        replyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action sends, whatever its actionId, and returning true consumes
                // the event.
                sendReply();
                return true;
            }
        });
        Button sendBtn = (Button) root.findViewById(R.id.btnReply);
        // The same remote "send" text labels both the button and the keyboard's Done action.
        sendBtn.setText(remoteConfig.getString("send", "configns:firebase"));
        // Override label associated with the Done action on the keyboard
        sendBtn.setImeActionLabel(remoteConfig.getString("send", "configns:firebase"),
                EditorInfo.IME_ACTION_DONE);
        sendBtn.setOnClickListener(this);

        // Set the incoming message contents
        String msgJSON = gcmBundle.getString("client_params", "");
        // sender stays null if the JSON is empty or malformed or has no "from_name"; for example,
        // {"from_name":"Support"} gives "Support".
        String sender = null;
        try {
            JSONObject node = new JSONObject(msgJSON.trim());
            sender = node.getString("from_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView msgFromWidget = (TextView) root.findViewById(R.id.tvIncomingMessageTitle);
        msgFromWidget.setText(sender != null ? sender : "");
        // A missing message body is shown as empty text.
        String contents = gcmBundle.getString("message");
        TextView msgContentsWidget = (TextView) root.findViewById(R.id.tvIncomingMessageBody);
        msgContentsWidget.setText(contents != null ? contents : "");

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Refreshes the host one last time and drops it, so a task that finishes later does not
        // call into a detached activity.
        if (listener != null) {
            listener.refresh();
            listener = null;
        }
    }
}
