package com.raltatia.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.purple.R;

import java.io.File;
import java.util.List;

/**
 * A content adapter for the card list view on the home screen
 */
public class CardListAdapter extends BaseAdapter {
	public static final String TAG = "CardListAdapter";
	
	/**
	 * May be null, which reads as an empty list. Replace it through setCards so observers are
	 * told.
	 */
	private List<BaseCard> cards;
	private CardViewHolder holder;
	
	/**
	 * Swaps the backing list by reference and notifies observers so the list view redraws.
	 */
	public void setCards(List<BaseCard> ncards) {
		this.cards = ncards;
		notifyDataSetChanged();
	}

	public CardListAdapter(Context context, List<BaseCard> cards) {
		AppConfig.loadRobotoTypeface(context); // preload the typeface used for list view text
		this.cards = cards;
	}

	/**
	 * Holds the views of a card row
	 */
	final class CardViewHolder {
		public ImageView logo;
		public TextView label;
		public TextView headerLabel;
		public TextView headerValue;

		public CardViewHolder(View rowBase) {
			// can't set views if view is null
			if (rowBase == null) return;

			// get the fields in the new row and init 'em
			logo = (ImageView) rowBase.findViewById(R.id.ivHomeLogo);
			label = (TextView) rowBase.findViewById(R.id.tvHomePreviewLabel);
			headerLabel = (TextView) rowBase.findViewById(R.id.tvHeaderLabel);
			headerValue = (TextView) rowBase.findViewById(R.id.tvHeaderValue);
			if (label != null) {
				label.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				label.setTypeface(AppConfig.loadRobotoTypeface(rowBase.getContext()));
				label.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int getCount() {
		return cards != null ? cards.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		// The index is not bounds-checked, so List.get throws for an out-of-range position.
		return cards != null ? cards.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		// Ids are row positions, so they shift when cards are added or removed.
		return i;
	}

	/**
	 * Returns a row view for the given card
	 *
	 * @param position index of the card whose row view is being returned
	 * @param view     in case we already have a view
	 * @param parent   used to inflate view
	 */
	@Override
    public View getView(int position, View view, ViewGroup parent) {

		// Set up the list view when the view is created
		if (view == null) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.card_home_list_row, parent, false);

			// get the fields in the new row and init 'em
			holder = new CardViewHolder(view);
			view.setTag(holder);
		} else
			holder = (CardViewHolder) view.getTag();

		// can't set views if view is null
		boolean holderValid = holder.logo != null && holder.label != null &&
				holder.headerLabel != null && holder.headerValue != null;
		// If the layout lacks any of the four views, the row is returned unbound.
		if (!holderValid || view == null) return view;

		// init the view
		if (cards == null)
			return view;
		// A position past the end leaves the recycled row's old content in place.
		if (position < cards.size()) {
			BaseCard card = cards.get(position);
			if (card == null) return view;

			// load the logo image
			File cacheLogoFile = ImageUtils.resolveCardFile(card, "logo.png", "logo@2x.png");
			// When no logo file resolves, the logo view keeps its previous visibility and image.
			if (cacheLogoFile != null) {
				holder.logo.setVisibility(View.VISIBLE);

				com.squareup.picasso.Picasso.with(view.getContext()).cancelRequest(holder.logo);
				com.squareup.picasso.Picasso.with(view.getContext()).load(cacheLogoFile).into(holder.logo, null);
			}

			// load the colors from this card and set views
			int bgColor = BaseCard.parseColor(card.backgroundColor); // background
			int fgColor = BaseCard.parseColor(card.foregroundColor); // foreground
			int labelColor = BaseCard.parseColor(card.labelColor); // label

			// load the image for the background and apply the card's background color
			Drawable trapezoid = view.getResources().getDrawable(R.drawable.card_row_trapezoid).mutate();
			trapezoid = android.support.v4.graphics.drawable.DrawableCompat.wrap(trapezoid);
			android.support.v4.graphics.drawable.DrawableCompat.setTint(trapezoid, bgColor);
			android.support.v4.graphics.drawable.DrawableCompat.setTintMode(trapezoid, PorterDuff.Mode.SRC_IN);
			view.setBackground(trapezoid);

			// set the cards description as the header label
			if (card.description != null) {
				holder.label.setText(card.description);
				holder.label.setTextColor(labelColor);
				holder.label.setVisibility(View.VISIBLE);
			} else
				holder.label.setVisibility(View.GONE);

			// Set the header fields label and value and their colors
			if (card.headerFields != null) {
				holder.headerLabel.setTextColor(labelColor);
				holder.headerLabel.setText(card.headerFields.getLabel());
				holder.headerValue.setTextColor(fgColor);
				holder.headerValue.setText(card.headerFields.getValue());
			}
		}
		return view;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the base class.
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}
}
