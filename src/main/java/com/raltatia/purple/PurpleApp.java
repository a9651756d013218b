/*
 * Keeps one shared list of cards for the whole app, loaded lazily from PassDatabase and guarded by
 * a read/write lock. Lookups, filters and counts take the read lock, call loadCardsIfNeeded, and
 * then scan or copy the list. setCard inserts or replaces a card under the write lock. reloadCards
 * rebuilds the list from the Cards and SAB tables. The class also sets up the database, the card
 * store, the debug settings and Firebase remote config at startup.
 */
package com.raltatia.purple;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.AppConfig;
import com.raltatia.components.ApiRequests;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.FlavoredProperties;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;
import com.raltatia.services.DLIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PurpleApp extends Application {
    // single shared cardlist
    public ArrayList<BaseCard> cards;
    /**
     * Guards the cards list: lookups take the read lock, while setCard, ensureCardsLoaded and
     * reloadCards(true) take the write lock.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public UniqueCardId selectedCardId;
    /**
     * Created lazily by getFileLock and kept apart from lock; the card methods here never use it.
     */
    ReentrantReadWriteLock fileLock;
    private FlavoredProperties cardStore;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set in onCreate from the delete_stacktraces preference, and true when that preference is
     * unset.
     */
    boolean deleteStacktraces = true;

    private static final String TAG = "PurpleApp";

    // check whether a card matches a single search term
    private static boolean matchesSearch(BaseCard card, String searchTerm) {

        // Both sides are lowercased before comparing. Description, organization name and the first
        // primary field's label or value match on a substring, but a tag must equal the term in
        // full. For the term gym, the description City Gym matches, while a tag gyms does not.
        if (card == null) {
            return false;
        }

        // card title
        if (card.description != null && card.description.toLowerCase().contains(searchTerm.toLowerCase())) {
            return true;
        }


        // organization name
        if (card.organizationName != null && card.organizationName.toLowerCase().contains(searchTerm.toLowerCase())) {
            return true;
        }

        // tags
        if (card.bundleTags != null && !card.bundleTags.isEmpty()) {
            for (String tag : card.bundleTags) {
                if (tag.toLowerCase().equals(searchTerm.toLowerCase())) {
                    return true;
                }
            }
        }

        // first primary field
        if (card.primaryFields != null && !card.primaryFields.isEmpty()) {
            if (card.primaryFields.get(0).getLabel().toLowerCase().contains(searchTerm.toLowerCase()) ||
                    card.primaryFields.get(0).getValue().toLowerCase().contains(searchTerm.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a fixed string rather than a version read from the package.
     */
    public static String getVersion() {
        return "1.12062016.1614";
    }

    public final FirebaseRemoteConfig initRemoteConfig() {
        // Returns the instance at once while the fetch runs asynchronously, so until a fetch
        // succeeds, readers get the XML defaults or values activated earlier.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // apply the xml defaults
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Only a successful fetch leads to remoteConfig.activateFetched(); a failure is just logged.
        remoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public final void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Fetch Succeeded");
                            remoteConfig.activateFetched();
                        } else {
                            Log.d(TAG, "Fetch failed");
                        }
                    }
                });
        return remoteConfig;
    }

    // find a card whose title matches 'name', ignoring case
    public final BaseCard getCardByName(Context context, String name) {
        // Returns null for a null context or name, when no title matches, or when the scan throws;
        // the context is only null-checked and not otherwise used.
        BaseCard card = null;

        // safety check

        if (context == null) {
            return null;
        }

        if (name == null) {
            return null;
        }

        try {

            // acquire a shared lock
            lock.readLock().lock();

            loadCardsIfNeeded();


            Iterator<BaseCard> iterator = cards.iterator();
            BaseCard mCard;
            // The title must equal name in full, ignoring case. The first match wins, and any
            // exception leaves the result null.
            while (iterator.hasNext() && card == null) {
                mCard = iterator.next();

                if (mCard.description != null &&
                        mCard.description.toLowerCase().equals(name.toLowerCase())) {
                    card = mCard;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // release the shared lock
            lock.readLock().unlock();
        }

        return card;
    }


    /**
     * Compares ids with uniqueId.equals, while getCardByUniqueId uses uniqueId.matches; the loop
     * stops at the first hit.
     */
    public final BaseCard getCardById(UniqueCardId cid) {

        // safety check
        if (cid == null) {
            return null;
        }
        BaseCard card = null;
        try {

            // accqire a shared lock
            lock.readLock().lock();

            loadCardsIfNeeded();

            Iterator<BaseCard> iterator = cards.iterator();
            BaseCard mCard;
            while (iterator.hasNext() && card == null) {
                mCard = iterator.next();

                if (mCard.uniqueId.equals(cid)) {
                    card = mCard;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // release the shared lock
            lock.readLock().unlock();
        }
        return card;
    }

    // find a card by serial number and WebServiceUrl
    public final BaseCard getCardBySerialAndWebUrl(String serial, String webServiceUrl) {
        // Matches on serial number and web service URL only, the same pair setCard uses to decide
        // between replacing and inserting, so the pass type identifier plays no part.
        BaseCard card = null;

        // safety check
        if (serial == null || webServiceUrl == null) {
            Log.e(TAG, "getCardBySerialAndWebUrl - Invalid input parameters");
            return null;
        }

        try {
            // acquire a shared lock
            lock.readLock().lock();

            loadCardsIfNeeded();

            Iterator<BaseCard> iterator = cards.iterator();
            BaseCard mCard;
            while (iterator.hasNext() && card == null) {
                mCard = iterator.next();

                if (mCard.uniqueId.serialNumber.equals(serial) &&
                        mCard.uniqueId.webServiceUrl.equals(webServiceUrl)) {
                    card = mCard;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // release the shared lock
            lock.readLock().unlock();
        }

        return card;
    }


    // get the cardstore for this brand.
    public final FlavoredProperties getCardStore(Context context) {

        if (cardStore == null) {
            // Built here only if onCreate has not already built it; the context is used only in
            // that case.
            cardStore = new FlavoredProperties(context);
        }
        return cardStore;
    }

    /**
     * The tag comparison is exact and case-sensitive, unlike matchesSearch. Content cards are left
     * out unless includeContentCards is set. There is no break after a hit, so a card listing the
     * same tag twice is added twice.
     */
    public final ArrayList<BaseCard> getCardsByTag(String tag, boolean includeContentCards) {

        ArrayList<BaseCard> result = new ArrayList<BaseCard>();

        try {

            // acquire a shared lock
            lock.readLock().lock();

            loadCardsIfNeeded();

            Iterator<BaseCard> iterator = cards.iterator();
            while (iterator.hasNext()) {
                BaseCard card = iterator.next();
                if (card.bundleTags != null) {
                    for (String currentTag : card.bundleTags) {
                        if (currentTag.equals(tag)) {
                            if (!card.isContentCard || includeContentCards) {
                                result.add(card);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // release the shared lock
            lock.readLock().unlock();
        }

        return result;
    }

    // return the cards matching the search terms, or not matching them when 'exclude' is set
    public final ArrayList<BaseCard> getCardsMatching(ArrayList<String> searchTerms, boolean exclude) {

        // if there are no search parameters return all cards
        if (searchTerms.isEmpty()) {

            // acquire a shared lock
            lock.readLock().lock();

            try {
                loadCardsIfNeeded();

                // A shallow clone: callers can iterate it without the lock, and later list changes
                // don't reach it, though the BaseCard objects themselves are shared.
                ArrayList<BaseCard> result = (ArrayList<BaseCard>) cards.clone();

                return result;
            } finally {

                // release a shared lock
                lock.readLock().unlock();
            }
        }

        // create the empty result set
        ArrayList<BaseCard> result = new ArrayList<BaseCard>();

        try {

            // acquire a shared lock
            lock.readLock().lock();

            loadCardsIfNeeded();

            Iterator<BaseCard> iterator = cards.iterator();

            // build the results ArrayList
            while (iterator.hasNext()) {
                BaseCard card = iterator.next();

                // A card is added when the first term gives the wanted outcome, and the break
                // keeps it from being added again. With the terms gym and cafe and exclude false,
                // City Gym is added on gym; with exclude true, the same card is added on cafe,
                // because it fails that term.
                for (String searchTerm : searchTerms) {

                    // match the search term using the parameters from this method
                    if (!exclude && matchesSearch(card, searchTerm) ||
                            exclude && !matchesSearch(card, searchTerm)) {
                        result.add(card);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // release the shared lock
            lock.readLock().unlock();
        }

        return result;
    }


    // add the card to the main collection used throughout the app
    public final void setCard(BaseCard inCard) {

        Log.d(PurpleApp.class.getSimpleName(), (inCard != null) ?
                "setCard - card: " + inCard.toString() : "setCard - card is null");

        try {

            // acquire an exclusive lock
            lock.writeLock().lock();

            loadCardsIfNeeded();


            // Identity is serial number plus web service URL. A match is replaced at its index, so
            // it keeps its position; anything else goes to the front. With A, B, C in the list, an
            // update of B gives A, B', C, and a new D gives D, A, B, C.
            int count = 0;
            boolean found = false;
            for (BaseCard card : cards) {

                if (card.uniqueId.serialNumber.equals(inCard.uniqueId.serialNumber) &&
                        card.uniqueId.webServiceUrl.equals(inCard.uniqueId.webServiceUrl)) {
                    found = true;
                    break;
                }
                count++;
            }

            // if this is an update, find the card replace it
            if (found) {
                cards.set(count, inCard);
            } else {

                // prepend the card add new
                cards.add(0, inCard);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    // reload the card list from the database
    public final void reloadCards(boolean threadSafe) {

        // Pass false only when the caller already holds lock, as loadCardsIfNeeded callers do;
        // true takes the write lock here and releases it in finally.
        if (threadSafe) {

            // acquire a exclusive lock
            lock.writeLock().lock();
        }

        try {
            // get the database instance
            PassDatabase db = PassDatabase.getInstance();

            // rebuild the card list
            ArrayList<BaseCard> cardList = new ArrayList<BaseCard>();
            String[] cardColumns = {"OrganizationName", "Description", "PassType", "ForegroundColor",
                    "LabelColor", "AuthenticationToken", "FormatVersion", "BackgroundColor",
                    "TeamIdentifier", "ShareURL", "UserData", "HeaderLabel", "HeaderValue",
                    "PrimaryLabel1", "PrimaryValue1", "PrimaryLabel2", "PrimaryValue2", "BarcodeMessage",
                    "BarcodeAltText", "BarcodeFormat", "LogoText"};

            db.open();

            for (UniqueCardId cid : db.getAllCardIds()) {

                // get all the cards for this unique card id
                Cursor curCard;
                String cardwhereClause = "SerialNumber=? and WebServiceURL=? and PassTypeID=?";
                String[] cardWhereArgs = {String.valueOf(cid.serialNumber),
                        String.valueOf(cid.webServiceUrl),
                        String.valueOf(cid.passTypeIdentifier)};
                // Each id yields every Cards row that shares its serial number, URL and pass type;
                // each row then gets its own SAB query, filtered by serial number and URL only.
                curCard = PassDatabase.database.query("Cards",
                        cardColumns, cardwhereClause,
                        cardWhereArgs, null, null, null);

                curCard.moveToFirst();

                // all cards with this id
                while (!curCard.isAfterLast()) {

                    String swhereClause = "SerialNumber=? and WebServiceURL=?";
                    String[] sWhereArgs = {String.valueOf(cid.serialNumber),
                            String.valueOf(cid.webServiceUrl)};

                    Cursor curSAB = PassDatabase.database.query(
                            "SAB", db.sabColumns, swhereClause,
                            sWhereArgs, null, null, null);

                    // The SAB cursor is closed as soon as its card is built, so cursors don't pile
                    // up across rows.
                    BaseCard newCard = new BaseCard(cid, curCard, curSAB, this);
                    if (!curSAB.isClosed()) {
                        curSAB.close();
                    }

                    cardList.add(newCard);


                    // move to next card
                    curCard.moveToNext();
                }
                curCard.close();
            }

            db.close();

            // The new list replaces the old one only after every row has loaded. An exception
            // before this point propagates, because this method has no catch, and cards keeps its
            // previous value.
            cards = cardList;
        } finally {
            if (threadSafe) {

                // release a exclusive lock
                lock.writeLock().unlock();
            }
        }
    }



    /**
     * Starts the remote config fetch on first use if initRemoteConfig has not run yet.
     */
    public final FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            initRemoteConfig();
        }
        return remoteConfig;
    }

    public final BaseCard getCardByUniqueId(UniqueCardId cid) {
        BaseCard card = null;

        // safety check
        if (cid == null) {
            return null;
        }

        try {

            // accqire a shared lock
            lock.readLock().lock();

            loadCardsIfNeeded();

            Iterator<BaseCard> iterator = cards.iterator();
            BaseCard mCard;
            while (iterator.hasNext() && card == null) {
                mCard = iterator.next();

                // Uses uniqueId.matches, where getCardById uses equals for the same kind of
                // argument.
                if (mCard.uniqueId.matches(cid)) {
                    card = mCard;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // release the shared lock
            lock.readLock().unlock();
        }
        return card;
    }

    /**
     * Created on the first call and returned unchanged after that.
     */
    public final ReentrantReadWriteLock getFileLock() {
        if (fileLock == null) {
            fileLock = new ReentrantReadWriteLock();
        }
        return fileLock;
    }

    /**
     * Takes the write lock rather than the read lock, so the load runs while no reader is looking
     * at cards.
     */
    public final void ensureCardsLoaded() {
        try {
            // acquire an exclusive lock
            lock.writeLock().lock();
            loadCardsIfNeeded();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock itself; the callers here hold lock when they call it. It passes false so that
     * reloadCards does not request the write lock, which a thread holding only the read lock of a
     * ReentrantReadWriteLock would wait for forever. Only a null list triggers a load; an empty
     * list does not.
     */
    public final void loadCardsIfNeeded() {

        if (cards == null) {
            reloadCards(false);
        }
    }

    public final ArrayList<BaseCard> getVisibleCards() {

        // Leaves out cards flagged hidden or isContentCard; getArchivedCards returns the
        // isContentCard ones instead.
        ArrayList<BaseCard> result = new ArrayList<BaseCard>();
        try {
            lock.readLock().lock();

            loadCardsIfNeeded();
            // Keeps cards that are neither hidden nor archived.
            for (BaseCard card : cards) {
                if (!card.hidden && !card.isContentCard) {
                    result.add(card);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        return result;
    }

    /**
     * Returns a shallow clone whose cards are shared with the main list; if loading throws, the
     * empty list created above is returned.
     */
    public final ArrayList<BaseCard> getAllCards() {

        ArrayList<BaseCard> result = new ArrayList<>();
        try {
            lock.readLock().lock();
            loadCardsIfNeeded();
            result = (ArrayList<BaseCard>) cards.clone();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        return result;
    }

    /**
     * Collects every isContentCard card, hidden or not.
     */
    public final ArrayList<BaseCard> getArchivedCards() {

        ArrayList<BaseCard> result = new ArrayList<BaseCard>();
        try {
            lock.readLock().lock();
            loadCardsIfNeeded();
            for (BaseCard card : cards) {
                if (card.isContentCard) {
                    result.add(card);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        return result;
    }

    /**
     * Returns 0 when loading throws as well as when the list is empty.
     */
    public final int getCardCount() {

        int count = 0;

        try {

            // acquire a shared lock
            lock.readLock().lock();

            loadCardsIfNeeded();
            count = cards.size();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // release the shared lock
            lock.readLock().unlock();
        }

        return count;
    }

    // get the card flagged as the home card
    public final BaseCard getHomeCard() {

        BaseCard card = null;

        try {

            // acquire a shared lock
            lock.readLock().lock();

            // The read lock is released right after loading. getVisibleCards takes its own read
            // lock and returns a copy, so the search below runs on that copy without holding lock.
            try {
                loadCardsIfNeeded();
            } finally {

                // release the shared lock
                lock.readLock().unlock();
            }

            // attempt to find the card flagged as home card.
            ArrayList<BaseCard> visibleCards = getVisibleCards();

            for (BaseCard foundCard : visibleCards) {
                Log.d(TAG, "getHomeCard - visiblecard: " + foundCard.description);
                // The first visible card flagged isHome wins; otherwise the first visible card in
                // list order is used, and setCard puts newly added cards at the front.
                if (!foundCard.hidden && foundCard.isHome) {
                    card = foundCard;
                    break;
                }
            }

            // home card not found, use the first visible card
            if (card == null && visibleCards.size() > 0) {
                Log.d(TAG, "getHomeCard - mCard is null... taking 0 index card");
                card = visibleCards.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "getHomeCard - return card: " + (card != null ? card.description : "null"));
        return card;
    }

    // specifically obtain banner card
    public final BaseCard getBannerCard() {

        // The banner key is read from the default shared preferences and defaults to empty.
        String bannerKey = PreferenceManager.getDefaultSharedPreferences(PurpleApp.this).getString(getString(R.string.preference_key_banner_referral_url), "");
        if (bannerKey.isEmpty()) {
            // When no key is stored, a banner download is started. The lookup below still uses the
            // key read above, not anything the download later stores.
            DLIntentService.downloadBanner(this, ApiRequests.getBannerUrl(this));
        }

        return CardHelper.findCard(this, bannerKey);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The database singleton is set up first, because card loads through reloadCards call
        // PassDatabase.getInstance.
        PassDatabase.initInstance(this);

        cardStore = new FlavoredProperties(this);

        AppConfig.loadDebugMode(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        deleteStacktraces = sharedPref.getBoolean("delete_stacktraces", true);

        // The base URL comes from the debugServer preference, with the fallback URL used when that
        // preference is unset.
        String url = sharedPref.getString("debugServer", "https://server.example");
        AppConfig.setBaseUrl(url);
    }


}
