/*
 * Feeds a horizontal pager with one fragment per card: a web fragment for cards with HTML, a plain
 * card fragment otherwise. getItem builds pages from the cards list, and setPrimaryItem records
 * the page on screen through the CardFragmentCallbacks interface that both fragment kinds are cast
 * to. addCard changes the list on the UI thread and then calls notifyDataSetChanged. Because
 * getItemPosition answers POSITION_NONE, each notify makes the pager drop and rebuild its pages.
 */
package com.raltatia.components;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.ViewGroup;

import com.raltatia.fragments.CardFragment;
import com.raltatia.fragments.WebCardFragment;

import java.util.ArrayList;

/**
 * A content adapter for managing a horizontal view pager of cards
 */
public final class CardPagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter {
    private final Context context;
    public CardFragmentCallbacks currentFragment;
    /**
     * Public and replaceable. getCount() dereferences it, so it must not be null when pages are counted.
     */
    public ArrayList<BaseCard> cards;
    public final ArrayList<String> titles;

    /**
     * A null titles list becomes an empty one, so titles is never null; cards is kept as given, so
     * the pager reads the caller's own list.
     */
    public CardPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseCard> cards, ArrayList<String> titles) {
        super(fm);
        this.context = context;
        this.cards = cards;
        this.titles = titles != null ? titles : new ArrayList<>();
    }

    @Override
    public final int getCount() {
        return cards.size();
    }

    @Override
    public final int getItemPosition(Object object) {
        // Reporting every old page as gone makes the pager recreate its fragments after a change,
        // so a card replaced in place by addCard shows its new content.
        return POSITION_NONE;
    }

    @Override
    public final Fragment getItem(int position) {
        BaseCard card = cards.get(position);
        if (card != null) {
            // Only the web fragment receives the page position.
            Fragment fragment = card.hasHtml() ? WebCardFragment.newInstance(card, position) : CardFragment.newInstance(card);
            // Holds the fragment created last until setPrimaryItem names the page on screen.
            currentFragment = (CardFragmentCallbacks) fragment;
            return fragment;
        }
        return null;
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The object is a fragment that getItem returned, so this cast holds.
        currentFragment = (CardFragmentCallbacks) object;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        Context context = container.getContext();
        // only pass on to the base adapter while the hosting activity is alive
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed())
                super.destroyItem(container, position, object);
        }
    }

    public final void addCard(final BaseCard cardToAdd) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (cards == null)
                    cards = new ArrayList<>();

                // indexOf matches by BaseCard equality; a match is replaced at its index, keeping
                // page order, and a new card is appended. With [A,B,C], a B' equal to B gives
                // [A,B',C]; an unmatched D gives [A,B,C,D].
                int position = cards.indexOf(cardToAdd);
                if (position != -1) {
                    cards.remove(position);
                    cards.add(position, cardToAdd);
                } else
                    cards.add(cardToAdd);

                CardPagerAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
