/*
 * Hosts the card pager screen: onCreate picks the start card (the intent's extra, else the app's
 * home card), acts on notification extras, fills a CardPagerAdapter with the app's visible cards
 * and keeps the action bar title on the shown card's preset name or description. Back, barcode,
 * map and reply views are placed into the overlay container on the fragment back stack, and the
 * overlay's visibility follows the stack depth. Back first pops that stack, then offers the press
 * to the web page through JsBridge, then walks contentHistory and historyUrls before leaving the
 * screen. Both local receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.raltatia.purple;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.BaseActivity;
import com.raltatia.components.BaseCard;
import com.raltatia.components.BitmapCache;
import com.raltatia.components.CardHelper;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.CardPagerAdapter;
import com.raltatia.components.CardPreset;
import com.raltatia.components.JsBridge;
import com.raltatia.components.LockableViewPager;
import com.raltatia.components.Refreshable;
import com.raltatia.components.UniqueCardId;
import com.raltatia.fragments.BarcodeFragment;
import com.raltatia.fragments.CardBackFragment;
import com.raltatia.fragments.CardMapFragment;
import com.raltatia.fragments.ReplyFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the cards in a pager, one page per card, opened at the card it was started with. Back,
 * barcode, map and reply views are shown over the pager. It acts on the page's bridge actions
 * (local "action_change_view") and deletes the card confirmed in DialogActivity (local
 * "action_card_deleted").
 */
public class CardsActivity extends BaseActivity implements Refreshable {

    public static final String TAG = "CardsActivity";

    /** Barcode bitmaps of the shown cards (CardHelper.showBarcode) */
    public BitmapCache pageCache = new BitmapCache();
    /** Bridge of the web card last resumed (WebCardFragment) */
    public JsBridge jsBridge;
    /** Content stack of the page's getHtml requests (JsBridge) */
    public String activeContentUrl;
    /**
     * Used as a stack: onBackPressed pops the newest entry and hands it back to the page.
     */
    public Deque<String> contentHistory = new ArrayDeque<>();
    /** purple://goto presets loaded into the web card from the drawer (WebCardFragment) */
    public ArrayDeque<String> historyUrls;

    private LockableViewPager pager;
    private CardPagerAdapter adapter;
    private View overlay;
    private Menu menu;

    private final BroadcastReceiver changeViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onChangeView(intent);
        }
    };

    private final BroadcastReceiver cardDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseCard card = intent.getParcelableExtra("card");
            // Once the card is deleted, reload keeps the shown card if it still exists; an empty
            // pager finishes the screen instead of showing no page.
            if (card == null) return;
            CardHelper.deleteCardWithDependents(CardsActivity.this, card, true);
            reload();
            if (adapter.cards.isEmpty()) finish();
        }
    };

    /**
     * Opens the card. A null card opens the home card, or else the first visible card.
     */
    public static void launch(Context context, BaseCard card) {
        Intent intent = new Intent(context, CardsActivity.class);
        intent.putExtra("card", card);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as a service or the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the installed card that a purple://goto link names.
     */
    public static void launchForCardId(Context context, String purpleGotoUrl) {
        UniqueCardId cardId = CardHelper.parseCardIdFromUrl(purpleGotoUrl);
        // An unparsable link or an unknown card yields null, which launch turns into the home card
        // or the first visible card.
        BaseCard card = cardId != null ? ((PurpleApp) context.getApplicationContext()).getCardByUniqueId(cardId) : null;
        Log.d(TAG, "launchForCardId - " + purpleGotoUrl + " found: " + (card != null));
        launch(context, card);
    }

    /**
     * The card's preset name, else its description.
     */
    public static String getActionBarTitle(Context context, BaseCard card) {
        if (card == null) return null;
        CardPreset preset = ((PurpleApp) context.getApplicationContext()).getCardStore(context).getCardPreset(context, card);
        // Falls back to the description when there is no preset or the preset has no name.
        return preset != null && preset.name != null ? preset.name : card.description;
    }

    public static void setActionBarTitle(Context context, String title) {
        // Contexts without an AppCompat action bar are left alone.
        if (context instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_cards;
    }

    @Override
    public View createContentView() {
        return findViewById(R.id.flCards);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PurpleApp app = (PurpleApp) getApplication();
        Intent intent = getIntent();
        BaseCard card = intent.getParcelableExtra("card");
        if (card == null) {
            // The home card may also be null; loadCards then shows the first visible card.
            card = app.getHomeCard();
        }

        // a tapped notification: the tracker forgets it, the page can ask for the card behind it
        int notificationId = intent.getIntExtra("extra_notification_id", -1);
        // -1 is the default for a missing extra and means no notification to dismiss.
        if (notificationId != -1) {
            new CardNotifications(this).dismissNotification(this, notificationId);
        }
        UniqueCardId triggerId = intent.getParcelableExtra("extra_notification_trigger_card_id");
        if (triggerId != null) {
            app.selectedCardId = triggerId;
        }

        pager = (LockableViewPager) findViewById(R.id.vpCards);
        overlay = findViewById(R.id.flCardOverlay);
        // The adapter starts empty and is filled by loadCards once it is attached to the pager.
        adapter = new CardPagerAdapter(this, getFragmentManager(), new ArrayList<BaseCard>(), null);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the title on the card swiped to.
                setActionBarTitle(CardsActivity.this, getActionBarTitle(CardsActivity.this, adapter.cards.get(position)));
            }
        });
        // With no cards the screen finishes before the receivers are registered or the title is
        // set.
        loadCards(card);
        if (adapter.cards.isEmpty()) {
            finish();
            return;
        }
        // The pager does not call onPageSelected when it stays on its first page, so the first
        // title is set here.
        setActionBarTitle(this, getActionBarTitle(this, getCurrentCard()));

        getFragmentManager().addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                overlay.setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        // a recreated screen gets its shown view back with the back stack
        overlay.setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(changeViewReceiver, new IntentFilter("action_change_view"));
        lbm.registerReceiver(cardDeletedReceiver, new IntentFilter("action_card_deleted"));

        // the reply action of a message notification
        if (savedInstanceState == null && "com.raltatia.purple.ACTION.message".equals(intent.getAction())) {
            showFragment(ReplyFragment.TAG, getCurrentCard());
        }
    }

    /**
     * Fills the pager with the visible cards (plus the given one if it is hidden) and shows the
     * given card, or the first.
     */
    private void loadCards(BaseCard selected) {
        ArrayList<BaseCard> cards = ((PurpleApp) getApplication()).getVisibleCards();
        // A selected card missing from the visible list is appended at the end so it can still be
        // shown.
        if (selected != null && !cards.contains(selected)) {
            cards.add(selected);
        }
        adapter.cards = cards;
        adapter.notifyDataSetChanged();
        // A null selection or an index of -1 falls back to page 0 through Math.max.
        int position = selected != null ? cards.indexOf(selected) : 0;
        pager.setCurrentItem(Math.max(position, 0), false);
    }

    public final BaseCard getCurrentCard() {
        int position = pager.getCurrentItem();
        // An empty list or a position past its end gives null; showFragment then does nothing.
        return position < adapter.cards.size() ? adapter.cards.get(position) : null;
    }

    /**
     * Shows the barcode ("a"), back ("b"), map ("e") or reply ("g") view of the card over the
     * pager; back returns to the pager.
     */
    public void showFragment(String tag, BaseCard card) {
        if (card == null) return;
        Fragment fragment;
        switch (tag) {
            case BarcodeFragment.TAG:
                fragment = BarcodeFragment.newInstance(card);
                break;
            case CardBackFragment.TAG:
                fragment = CardBackFragment.newInstance(card);
                break;
            case CardMapFragment.TAG:
                fragment = CardMapFragment.newInstance(card);
                break;
            case ReplyFragment.TAG:
                // Reply needs the "bundle" extra of the intent that started this screen; without
                // it nothing is shown.
                Bundle gcmBundle = getIntent().getBundleExtra("bundle");
                if (gcmBundle == null) {
                    Log.e(TAG, "showFragment - no message to reply to");
                    return;
                }
                fragment = ReplyFragment.newInstance(card, gcmBundle);
                break;
            // An unknown tag returns before the overlay is touched.
            default:
                return;
        }
        // The overlay is shown at once because commit runs later, and the back stack listener only
        // fires after that.
        overlay.setVisibility(View.VISIBLE);
        // replace keeps one view in the overlay, and the back stack entry lets back return to the
        // previous state.
        getFragmentManager().beginTransaction().replace(R.id.flCardOverlay, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * The page's bridge actions that JsBridge does not answer itself.
     */
    private void onChangeView(Intent intent) {
        String action = intent.getStringExtra("receiver_intent_filter_action");
        if (action == null) return;
        Log.d(TAG, "onChangeView - " + action);
        switch (action) {
            case JsBridge.ACTION_GO_BACK:
                onBackPressed();
                break;
            case JsBridge.ACTION_TOGGLE_PAGER:
                // Flips the current paging state.
                pager.setPagingEnabled(!pager.pagingEnabled);
                break;
            case JsBridge.ACTION_SET_PAGING_STATE:
                try {
                    // String.valueOf turns a missing extra into "null", which JSONObject rejects
                    // with a JSONException that is only logged.
                    pager.setPagingEnabled(new JSONObject(String.valueOf(intent.getStringExtra(JsBridge.EXTRA_JSON))).getBoolean(JsBridge.JSON_ENABLED));
                } catch (JSONException e) {
                    Log.e(TAG, "onChangeView - invalid json for " + action);
                }
                break;
            case JsBridge.ACTION_TOGGLE_TOOLBAR_BUTTON:
                try {
                    JSONObject json = new JSONObject(String.valueOf(intent.getStringExtra(JsBridge.EXTRA_JSON)));
                    // The item id is looked up by the resource name given in the JSON; an unknown
                    // name gives id 0 and no item, and before the menu exists the item is null
                    // too.
                    MenuItem item = menu == null ? null
                            : menu.findItem(getResources().getIdentifier(json.getString(JsBridge.JSON_ID), "id", getPackageName()));
                    if (item != null) {
                        item.setVisible(json.getBoolean(JsBridge.JSON_ENABLED));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onChangeView - invalid json for " + action);
                }
                break;
            case JsBridge.ACTION_DISPLAY_BARCODE:
                showFragment(BarcodeFragment.TAG, getCurrentCard());
                break;
            case JsBridge.ACTION_DISPLAY_MAP:
                showFragment(CardMapFragment.TAG, getCurrentCard());
                break;
            case JsBridge.ACTION_SHARE_CARD:
                BaseCard shared = getCurrentCard();
                // Sharing needs a non-empty share URL; otherwise the action is ignored.
                if (shared != null && shared.shareUrl != null && !shared.shareUrl.isEmpty()) {
                    FirebaseRemoteConfig config = ((PurpleApp) getApplication()).getRemoteConfig();
                    // Subject and body come from remote config, with the share URL appended to the
                    // body after a space.
                    CardHelper.shareMessage(this, config.getString("share_message_subj", "configns:firebase"),
                            config.getString("share_message_body", "configns:firebase") + " " + shared.shareUrl, shared.shareUrl);
                }
                break;
            default:
                // Any other action reaches the adapter's current fragment as the intent's extras.
                if (adapter.currentFragment != null) {
                    adapter.currentFragment.applyBundle(intent.getExtras());
                }
        }
    }

    @Override
    public void refresh() {
        // posted: ReplyFragment asks from onDetach, while the fragment manager is busy
        pager.post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    /** The shown card stays shown unless it was removed. */
    private void reload() {
        BaseCard current = getCurrentCard();
        // The card stays selected only if the app still finds it by uniqueId; otherwise the pager
        // returns to its first page.
        loadCards(current != null && ((PurpleApp) getApplication()).getCardByUniqueId(current.uniqueId) != null ? current : null);
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (jsBridge != null && jsBridge.isNativeBackCallbackDefined()) {
            jsBridge.notifyNativeBackPressed(jsBridge.getWebView());
        } else if (jsBridge != null && contentHistory != null && !contentHistory.isEmpty()) {
            // Cleared before the previous content is sent back to the page.
            activeContentUrl = null;
            jsBridge.notifyOfContent(contentHistory.pop(), true);
        } else if (jsBridge != null && historyUrls != null && !historyUrls.isEmpty()) {
            // Drops the newest preset, then reloads the one before it; for [x, y], x is removed
            // and y's card page loads, and with nothing left the current card's own page loads.
            historyUrls.pop();
            BaseCard previous = historyUrls.isEmpty() ? getCurrentCard() : CardHelper.cardForUrl(this, historyUrls.peek());
            if (previous != null) {
                jsBridge.getWebView().loadUrl(previous.getHtmlUri());
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cards, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base activity gets the first chance at each item.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_card_back:
                showFragment(CardBackFragment.TAG, getCurrentCard());
                return true;
            case R.id.action_card_barcode:
                showFragment(BarcodeFragment.TAG, getCurrentCard());
                return true;
            case R.id.action_card_map:
                showFragment(CardMapFragment.TAG, getCurrentCard());
                return true;
            case R.id.action_card_delete:
                // Deletion is only confirmed in DialogActivity; the card is removed in
                // cardDeletedReceiver.
                DialogActivity.start(this, getCurrentCard());
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(changeViewReceiver);
        lbm.unregisterReceiver(cardDeletedReceiver);
        // Frees the barcode bitmaps kept for the shown cards.
        pageCache.clearCache();
        super.onDestroy();
    }
}
