/*
 * Hosts one card in a web view inside a fragment, with an optional navigation drawer listing the
 * card store's navigation presets. onCreateView wires the web view to a JsBridge, exposed to pages
 * as pcjsi, and to a page-load listener. It then loads the card by URL or, when the card has no
 * HTML URI, by building its HTML on a background task. The jsBridge and webView fields are shared
 * with the package's broadcast receiver and page listener; they are set in onCreateView and
 * cleared in onDestroy, while the receiver lives from onAttach to onDetach. Drawer taps either
 * tell the page about the chosen preset, when it registered a content callback, or load the preset
 * directly.
 */
package com.raltatia.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.raltatia.components.BaseActivity;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardFragmentCallbacks;
import com.raltatia.components.CardHelper;
import com.raltatia.components.CardPreset;
import com.raltatia.components.JsBridge;
import com.raltatia.components.PurpleWebView;
import com.raltatia.purple.CardsActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class WebCardFragment extends Fragment implements CardFragmentCallbacks {

    public static final String TAG = "WebCardFragment";
    final private HashSet<Target> callbacks = new HashSet<Target>();

    /**
     * Package-visible so CardDownloadReceiver and WebCardPageListener can reach them; both stay
     * null until onCreateView finds the web view and are nulled again in onDestroy.
     */
    JsBridge jsBridge;
    PurpleWebView webView;

    /**
     * Assigned by setupDrawer and read by applyBundle; it stays null when the layout has no
     * drawer, and applyBundle then ignores drawer requests.
     */
    private DrawerLayout drawerLayout;
    /**
     * A new receiver is created on each attach and unregistered on detach.
     */
    private BroadcastReceiver receiver;

    public WebCardFragment() {
    }

    /**
     * The arguments carry the card and its position. onCreateView and getCard use the card and
     * fall back to the app's card list at that position when the card is absent.
     */
    public static Fragment newInstance(BaseCard card, int position) {
        Bundle args = new Bundle();

        args.putParcelable("card", card);
        args.putInt("position", position);

        Fragment fragment = new WebCardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows the up icon once the list has scrolled past row 0 and the down icon while row 0 is the
     * first visible one; for example, first visible position 3 gives the up icon. A missing root,
     * list or indicator makes the call do nothing.
     */
    public static void updateDrawerIndicator(View root, ListView listView) {
        if (root == null) return;
        if (listView == null) return;

        final ImageView indicatorView = (ImageView) root.findViewById(R.id.ivNavigationDrawerIndicator);
        if (indicatorView == null) return;

        if (listView.getFirstVisiblePosition() != 0) {
            indicatorView.setImageResource(R.drawable.purple_ic_actionbar_up);
        } else {
            indicatorView.setImageResource(R.drawable.purple_ic_actionbar_down);
        }
    }

    /**
     * Returns true only when the URL equals the share-app or rate-app action string from
     * resources, after starting the matching CardHelper action. A null, empty or other URL returns
     * false, so callers go on to load it.
     */
    private static boolean handleSpecialLink(Context context, String url) {
        if (url != null) {
            if (url.isEmpty()) {
                return false;
            } else if (url.equals(context.getString(R.string.navigation_drawer_action_share_app))) {
                CardHelper.shareApp(context);
                return true;
            } else if (url.equals(context.getString(R.string.navigation_drawer_action_rate_app))) {
                CardHelper.openStoreLink(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Flips the left drawer of root's dlCardWvDrawer layout between open and closed; does nothing
     * without a root or a drawer.
     */
    public static void toggleDrawer(View root) {
        if (root == null) return;

        DrawerLayout drawerLayout = (DrawerLayout) root.findViewById(R.id.dlCardWvDrawer);
        if (drawerLayout == null) return;

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Loads the preset at position into the web view itself. Position must be a valid index into
     * the navigation menu list, which is the same list the drawer adapter shows.
     */
    public static void loadNavItem(PurpleWebView webView, int position) {
        if (webView == null) {
            return;
        }

        final ArrayList<CardPreset> cardPresets =
                ((PurpleApp) webView.getContext().getApplicationContext()).getCardStore(webView.getContext())
                        .getNavigationMenuItems(webView.getContext());

        final CardPreset preset = cardPresets.get(position);

        // Share and rate presets only run their action and leave the page and the title unchanged.
        if (handleSpecialLink(webView.getContext(), preset.url)) {
            return;
        }

        if (preset.url.startsWith("purple://goto")) {
            final BaseCard card = CardHelper.cardForUrl(webView.getContext(), preset.url);
            if (card == null) {
                return;
            } else {
                webView.loadUrl(card.getHtmlUri());
                CardsActivity cardsActivity = (CardsActivity) webView.getContext();
                String url = preset.url;
                if (url != null) {
                    if (cardsActivity.historyUrls == null) {
                        cardsActivity.historyUrls = new ArrayDeque<String>();
                    }
                    cardsActivity.historyUrls.push(url);
                }
            }
        } else {
            webView.loadUrl(preset.url);
        }

        // The title is set after either kind of load, but not when a goto link maps to no card,
        // since that case returns early.
        if (webView.getContext() instanceof CardsActivity) {
            final android.support.v7.app.ActionBar ab = ((AppCompatActivity) webView.getContext()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(preset.name);
            }
        }
    }

    /**
     * Unlike loadNavItem, this hands the preset URL to the page's JS interface through
     * notifyOfContent and leaves navigation to the page; it does nothing when the web view has no
     * JS interface.
     */
    public static void notifyNavItem(PurpleWebView webView, int position) {
        if (webView == null) {
            return;
        }

        if (webView.getJsInterface() == null) {
            return;
        }

        final ArrayList<CardPreset> cardPresets =
                ((PurpleApp) webView.getContext().getApplicationContext()).getCardStore(webView.getContext())
                .getNavigationMenuItems(webView.getContext());

        final CardPreset preset = cardPresets.get(position);
        if (handleSpecialLink(webView.getContext(), preset.url)) {
            return;
        }

        if (webView.getContext() instanceof CardsActivity) {
            CardsActivity.setActionBarTitle(webView.getContext(), preset.name);
        }
        webView.getJsInterface().notifyOfContent(preset.url, true);
    }

    /**
     * On recreation it restores the web view's saved state and rebuilds the drawer. The fragment
     * lifecycle runs onCreateView before this call, so webView is non-null here only if that view
     * was created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            final PurpleWebView pwv = webView;
            if (pwv != null) {
                pwv.restoreState(savedInstanceState);
                setupDrawer(getView());
            }
        }
    }

    /**
     * Only successful results with request code 1 are handled; the returned data and the bridge
     * are passed to CardHelper.handleImageResult.
     */
    @Override
    public synchronized void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(WebCardFragment.TAG, "WvCardFragment - onActivityResult");

            if (requestCode == 1) {
                CardHelper.handleImageResult(getActivity(), jsBridge, data);
            }
        }
    }

    /**
     * Registers on the app-local broadcast manager under intent_filter_pcjsi, so only broadcasts
     * sent locally with that action reach the receiver; onDetach unregisters it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        receiver = new CardDownloadReceiver(WebCardFragment.this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver,
                new IntentFilter("intent_filter_pcjsi")
        );
    }

    /**
     * Returns no view at all when INTERNET or ACCESS_NETWORK_STATE is not granted, which also
     * leaves webView and jsBridge null for the rest of the lifecycle.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        final boolean hasPermissionInternet = ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.INTERNET
        ) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissionInternet) {
            return null;
        }

        final boolean hasPermissionNetworkState = ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissionNetworkState) {
            return null;
        }

        final View rootView = inflater.inflate(R.layout.fragment_wv_card, container, false);

        // get args
        int positionFromArgs = 0;
        BaseCard card = null;
        // Without arguments, position stays 0 and there is no card, so the first card of the app's
        // list is used.
        if (this.getArguments() != null) {
            positionFromArgs = getArguments().getInt("position");
            card = getArguments().getParcelable("card");
        }

        // setup webview
        webView = (PurpleWebView) rootView.findViewById(R.id.wvCard);
        if (webView != null) {
            // The page listener drives the loading indicators. In a CardsActivity the bridge is
            // also stored on the activity; onResume repeats this so the activity holds the bridge
            // of the fragment most recently resumed.
            webView.setPurpleExt(new WebCardPageListener(WebCardFragment.this, rootView));
            jsBridge = new JsBridge(getActivity(), webView);
            jsBridge.setFragment(WebCardFragment.this);

            if (getActivity() instanceof CardsActivity) {
                ((CardsActivity) getActivity()).jsBridge = jsBridge;
            }

            // Caching is turned off so each load fetches the page anew.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheEnabled(false);

            webView.addJavascriptInterface(jsBridge, "pcjsi");

            // The fallback indexes the app's card list with the argument position, so that
            // position must be in range when no card was passed.
            if (card == null) {
                card = ((PurpleApp) getActivity().getApplication()).getAllCards()
                        .get(positionFromArgs);
            }
            if (card != null) {
                // A card with an HTML URI is loaded by URL; a card with an empty URI has its HTML
                // built off the main thread by ContentLoadTask and loaded as data.
                if (!card.getHtmlUri().isEmpty()) {
                    webView.loadUrl(card.getHtmlUri());
                } else {
                    new ContentLoadTask(getActivity()).execute(card);
                }
            }
        }

        // optional setup navdrawer
        setupDrawer(rootView);

        // global setup actionbar
        if (rootView != null) {
            // The toggle is only made when the drawer feature flag is on and the layout has a
            // drawer. In a CardsActivity it is stored as the activity's drawerToggle and synced at
            // once, so its indicator matches the drawer's current state.
            if (getResources().getBoolean(R.bool.navigation_drawer_enabled)) {
                final DrawerLayout cardWvDrawerLayout = (DrawerLayout) rootView.findViewById(R.id.dlCardWvDrawer);
                if (cardWvDrawerLayout != null) {
                    final ActionBarDrawerToggle toggle =
                            new ActionBarDrawerToggle(getActivity(), cardWvDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    cardWvDrawerLayout.setDrawerListener(toggle);

                    if (getActivity() instanceof CardsActivity) {
                        final BaseActivity activity = (BaseActivity) getActivity();
                        activity.drawerToggle = toggle;

                        if (activity.drawerToggle != null) {
                            activity.drawerToggle.syncState();
                        }
                    }
                }
            }
        }

        // In fullscreen the nested frame layers are stretched from the base layout down to the 1px
        // border, and each layer only if the one enclosing it was found.
        if (CardHelper.isFullscreenActive(getActivity())) {
            final RelativeLayout rlWvCardBaseLayout =
                    (RelativeLayout) rootView.findViewById(R.id.rlWvCardBaseLayout);
            if (rlWvCardBaseLayout != null) {
                CardHelper.stretchToFill(rlWvCardBaseLayout);

                final RelativeLayout rlShadow = (RelativeLayout) rootView.findViewById(R.id.rlShadow);
                if (rlShadow != null) {
                    CardHelper.stretchToFill(rlShadow);

                    final RelativeLayout cardCorners = (RelativeLayout) rootView.findViewById(R.id.cardCorners);
                    if (cardCorners != null) {
                        CardHelper.stretchToFill(cardCorners);

                        final RelativeLayout rl1pxBorder = (RelativeLayout) rootView.findViewById(R.id.rl1pxBorder);
                        if (rl1pxBorder != null) {
                            CardHelper.stretchToFill(rl1pxBorder);
                        }
                    }
                }
            }
        }

        return rootView;
    }

    /**
     * The web view is stopped, hidden and detached from its parent before destroy. The field is
     * then nulled so later broadcasts and pending content loads find no view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(View.GONE);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }

        jsBridge = null;
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Read into a local once, so the null check and the call see the same reference.
        final PurpleWebView pwv = webView;
        if (pwv != null) {
            pwv.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final PurpleWebView pwv = webView;
        if (pwv != null) {
            pwv.onResume();
        }

        if (getActivity() instanceof CardsActivity) {
            ((CardsActivity) getActivity()).jsBridge = jsBridge;
        }

        // When a bridge exists, the page receives an onResume event through the handler it
        // registered under registerEventHandler. A JSONException from put is only printed and
        // leaves the object empty.
        if (jsBridge != null) {
            final JSONObject obj = new JSONObject();
            try {
                obj.put("event", "onResume");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsBridge.injectToRegisteredCallback("registerEventHandler", obj);
        }
    }

    /**
     * Saves the web view state into the bundle before the superclass call, and reruns setupDrawer
     * on the current view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            final PurpleWebView pwv = webView;
            if (pwv != null) {
                pwv.saveState(outState);
                setupDrawer(getView());
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Only the navigationDrawer action is handled. extra_json must be a JSON object with a boolean
     * enabled: {"enabled":false} locks the drawer closed and turns off the up affordance on the
     * action bar, and true unlocks it and turns that affordance on. Bad JSON or a missing key is
     * printed and ignored, and nothing changes when setupDrawer found no drawer.
     */
    @Override
    public final void applyBundle(Bundle bundle) {
        Log.d(TAG, "passToFragment");
        final String action = bundle.getString("receiver_intent_filter_action");
        if (action != null && !action.isEmpty()) {
            if (action.equals("navigationDrawer")) {
                final String json = bundle.getString("extra_json", null);
                if (json != null) {
                    try {
                        final JSONObject obj = new JSONObject(json.trim());
                        final boolean enabled = obj.getBoolean("enabled");

                        if (drawerLayout != null) {
                            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED :
                                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                            final Activity activity = getActivity();
                            // AppCompatActivity subclasses receive the flag through
                            // their own bar object; all others use the platform action bar's
                            // home-as-up setting.
                            if (activity instanceof AppCompatActivity) {
                                final android.support.v7.app.ActionBar sa = ((AppCompatActivity) activity).getSupportActionBar();
                                if (sa != null) {
                                    Log.d(TAG, "setNavigationDrawer - test1");
                                    sa.setDisplayHomeAsUpEnabled(enabled);
                                }
                                Log.d(TAG, "setNavigationDrawer - test2");
                            } else {
                                final ActionBar ab = activity.getActionBar();
                                if (ab != null) {
                                    ab.setDisplayHomeAsUpEnabled(enabled);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public final void bindCard(BaseCard card) {
    }

    /**
     * Does the same lookup as onCreateView, but makes the app load its cards if needed and reads
     * pa.cards under the app's read lock. Any exception, such as a position outside the list, is
     * printed and leaves the result null.
     */
    public final BaseCard getCard() {
        int positionFromArgs = 0;
        BaseCard card = null;
        if (getArguments() != null) {
            positionFromArgs = getArguments().getInt("position");
            card = getArguments().getParcelable("card");
        }

        if (card == null) {
            final PurpleApp pa = (PurpleApp) getActivity().getApplicationContext();
            try {
                pa.lock.readLock().lock();

                pa.loadCardsIfNeeded();
                card = pa.cards.get(positionFromArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The unlock in finally pairs with the read lock taken above, so the lock is
                // released even when loading or indexing throws.
                pa.lock.readLock().unlock();
            }
        }
        return card;
    }

    /**
     * Binds the drawer list to the card store's navigation presets, or locks the drawer closed in
     * the home activity or when the feature flag is off. It runs on create, restore and save, and
     * each run replaces the adapter and listeners on the same list.
     */
    private void setupDrawer(View root) {
        if (root == null) return;

        final ArrayList<CardPreset> presets =
                ((PurpleApp) root.getContext().getApplicationContext()).getCardStore(root.getContext())
                        .getNavigationMenuItems(root.getContext());

        drawerLayout = (DrawerLayout) root.findViewById(R.id.dlCardWvDrawer);
        if (drawerLayout != null) {
            final boolean isNavigationDrawerEnabled =
                    getResources().getBoolean(R.bool.navigation_drawer_enabled);

            if (!CardHelper.isNotHomeActivity(root.getContext()) || !isNavigationDrawerEnabled) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                return;
            }

            final Drawable overlayShadowDrawable =
                    drawerLayout.getResources().getDrawable(R.drawable.shadow_navigation_drawer);
            // apply the drawer shadow
            drawerLayout.setDrawerShadow(overlayShadowDrawable, GravityCompat.START);

            // Rows are built from the presets list captured when setupDrawer ran; getItemId gives
            // 0 for every row, so only the position identifies an item.
            final BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return (presets != null) ? presets.size() : 0;
                }

                @Override
                public Object getItem(int position) {
                    return ((presets != null) && (position >= 0) && (presets.size() >= position)) ?
                            presets.get(position) : null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused as is and only its text, colour, padding and icon
                    // are rebound below.
                    if (convertView == null) {
                        final LayoutInflater inflater = (LayoutInflater)
                                parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.list_row_flavor_nav_drawer, parent, false);

                        if (convertView == null) {
                            return null;
                        }
                    }

                    if (presets != null) {
                        if ((position >= 0) && (presets.size() >= position)) {
                            final CardPreset cp = presets.get(position);
                            if (cp != null) {
                                final TextView rowTextView = (TextView) convertView.findViewById(R.id.tvText);
                                if (rowTextView != null) {
                                    rowTextView.setText(cp.name);
                                    rowTextView.setTextColor(convertView.getResources().getColor(R.color.navigation_drawer_text_color));

                                    final int padding = (int) convertView.getResources().getDimension(R.dimen.navigation_drawer_text_padding);
                                    rowTextView.setPadding(padding, padding, padding, padding);

                                    final ImageView iconImageView = (ImageView) convertView.findViewById(R.id.ivIcon);
                                    if (iconImageView != null) {
                                        // The icon name is resolved to a drawable id by name in
                                        // the app package at bind time. A null name gives 0, which
                                        // clears the image, and so does a name with no matching
                                        // drawable, since getIdentifier returns 0 for it.
                                        final Context c = root.getContext();
                                        iconImageView.setImageResource((c != null) && (cp.icon != null) ?
                                                c.getResources().getIdentifier(cp.icon, "drawable", c.getPackageName()) : 0);
                                    }
                                }
                            }
                        }
                    }

                    return convertView;
                }
            };

            final ListView listView = (ListView) root.findViewById(R.id.lvCardWvDrawer);
            if (listView != null) {
                listView.setAdapter(adapter);
                // Posted so it runs after the list has laid out its rows; before any scroll the
                // first visible position is 0, so the last visible position can serve as a child
                // index. For example, with a 400px list, a last row ending at 460 shows the
                // clickable down indicator, while one ending at 380 hides it.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (root == null) return;

                        if (listView == null) return;

                        final View lastChild = listView.getChildAt(listView.getLastVisiblePosition());
                        if (lastChild != null) {
                            final ImageView indicatorView = (ImageView) root.findViewById(R.id.ivNavigationDrawerIndicator);
                            if (indicatorView != null) {
                                if (listView.getAdapter() != null) {
                                    if (lastChild.getBottom() > listView.getHeight()) {
                                        indicatorView.setImageResource(R.drawable.purple_ic_actionbar_down);
                                        indicatorView.setVisibility(View.VISIBLE);
                                        indicatorView.setOnClickListener(new DrawerIndicatorClickListener(
                                                WebCardFragment.this, root, listView));
                                    } else {
                                        indicatorView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                });

                // Each tap first flips the drawer, which is open at that moment, so it closes.
                // Then, if the page registered a content callback, the page is told about the
                // preset; otherwise the preset is loaded into the web view. A tap before the
                // bridge exists only closes the drawer.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        toggleDrawer(root);

                        if (webView != null) {
                            if (jsBridge == null) return;
                            if (jsBridge != null) {
                                if (jsBridge.getContentCallback() != null) {
                                    notifyNavItem(webView, position);
                                } else {
                                    loadNavItem(webView, position);
                                }
                            }
                        }
                    }
                });

                // Both scroll callbacks refresh the indicator icon, so it tracks the list position
                // during a scroll and after it.
                listView.setOnScrollListener(new ListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        updateDrawerIndicator(root, listView);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        updateDrawerIndicator(root, listView);
                    }
                });
            }
        }
    }

    /**
     * Builds a card's HTML off the main thread and loads it into whatever web view the fragment
     * holds when the task finishes; a missing card yields an empty page.
     */
    private final class ContentLoadTask extends AsyncTask<BaseCard, Void, String> {
        private final Context mContext;

        public ContentLoadTask(final Context context) {
            super();
            mContext = context;
        }

        @Override
        protected String doInBackground(BaseCard... cards) {
            return loadContent(cards);
        }

        private synchronized String loadContent(BaseCard... cards) {
            if ((cards != null) && (cards.length > 0) && (cards[0] != null)) {
                return cards[0].getHtml(mContext);
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String html) {
            // If the fragment was destroyed while the task ran, webView is null and the HTML is
            // dropped. Otherwise enabled is cleared on the web view before the HTML is loaded as
            // data with no base URL.
            if ((mContext != null) && (html != null)) {
                if (webView == null) return;
                webView.enabled = false;
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        }
    }
}
