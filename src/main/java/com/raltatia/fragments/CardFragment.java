/*
 * Builds one card view from a BaseCard inside a Fragment. newInstance packs the card into the
 * arguments, and onCreateView reads it back and picks a layout by the card's passType. It then
 * fills the header, primary, secondary and auxiliary slots with text, colours and typeface, and
 * loads the card images and the barcode. Strip and background images go through Picasso Target
 * callbacks held in pendingTargets until they apply a bitmap or fail. After binding,
 * computeWeights turns screen width and field text lengths into LinearLayout weights for the
 * secondary and auxiliary columns, and countVisibleTags decides how many slots of each row are
 * shown.
 */
package com.raltatia.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.raltatia.components.AppConfig;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardFragmentCallbacks;
import com.raltatia.components.CardHelper;
import com.raltatia.components.ImageUtils;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.TriTag;
import com.raltatia.purple.R;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Extends the framework android.app.Fragment, so getActivity(), getResources() and isAdded()
 * follow that class's lifecycle. The card arrives only through the arguments bundle, which the
 * framework restores when it recreates the fragment, so a recreated instance rebuilds the same
 * view.
 */
public class CardFragment extends Fragment implements CardFragmentCallbacks {
    public static final String TAG = "CardFragment";
    /**
     * Shared between loadBackgroundImage and the anonymous Target callbacks it creates. An entry
     * is added just before each background request and removed when that request fails or once its
     * bitmap has been set on the layout.
     */
    private HashSet<Target> pendingTargets = new HashSet<>();

    /**
     * The key "extra_card" must match the getParcelable call in onCreateView. A fragment created
     * without these arguments gets null from onCreateView and shows nothing.
     */
    public static CardFragment newInstance(BaseCard card) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("extra_card", card);
        CardFragment fragment = new CardFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A tag counts when its label or its value is non-empty, and only tags with both empty are
     * skipped. A null or empty list gives 0. Example: ("GATE",""), ("",""), ("","12A") gives 2.
     * Callers fill slots from list positions 0 up to count-1, so the count decides how many slots
     * are filled, not which tags fill them.
     */
    private static int countVisibleTags(List<TriTag> tags) {
        int count = 0;
        if (tags == null || tags.size() <= 0) {
            return count;
        }
        for (TriTag tag : tags) {
            if (tag.getLabel().isEmpty()) {
                if (tag.getValue().isEmpty()) {
                    continue;
                }
            }
            count++;
        }
        return count;
    }

    /**
     * Used for values and for the event-ticket primary value. TextView.setTextSize(float) reads
     * the number as scaled pixels, and the view must really be a TextView or the cast throws.
     */
    private static void applyLargeText(View parent) {
        ((TextView) parent).setTextSize(16.0f);
    }

    /**
     * The smaller size, used for labels, so that each label sits visibly below its 16 value in the
     * same column.
     */
    private static void applySmallText(View parent) {
        ((TextView) parent).setTextSize(14.0f);
    }

    /**
     * Looks up the ImageView under parent by id and lets Picasso decode and set the file. With a
     * null callback, success or failure is not reported here, and nothing is added to
     * pendingTargets.
     */
    private static void loadImageView(File file, View parent, int resId) {
        Picasso.with(parent.getContext()).load(file).into((ImageView) parent.findViewById(resId), null);
    }

    // Loads the file into a target that sets it as the background of the given layout.
    private void loadBackgroundImage(File file, final View parent, final int resId) {
        // The target is added to pendingTargets before any request runs because a memory-cache hit
        // calls onBitmapLoaded synchronously below, and that callback removes the target from
        // the set again.
        final Target target = new Target() {
            @Override
            public final void onBitmapFailed(Drawable errorDrawable) {
                // A failed decode leaves the layout's existing background and only drops the
                // target from the set.
                CardFragment.this.pendingTargets.remove(this);
            }

            // No placeholder is set, so the view keeps its current background, such as the colour
            // cardContainer already received from backgroundColor, until the bitmap arrives.
            @Override
            public final void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // RelativeLayout is checked first and LinearLayout second. The strip uses rlStrip,
                // and the background uses cardContainer, which onCreateView treats as a
                // LinearLayout. For any other view type, no background is set and the target
                // remains in pendingTargets.
                if (parent.findViewById(resId) instanceof RelativeLayout) {
                    RelativeLayout targetViewRl = (RelativeLayout) parent.findViewById(resId);
                    // getResources() needs the fragment to be attached, so a load that completes
                    // after detach sets nothing. The target then stays in pendingTargets instead
                    // of being removed.
                    if (targetViewRl != null && isAdded()) {
                        targetViewRl.setBackground(new BitmapDrawable(getResources(), bitmap));
                        CardFragment.this.pendingTargets.remove(this);
                    }
                    // Returning here stops the LinearLayout lookup once the RelativeLayout branch
                    // has run, even if nothing was applied.
                    return;
                }
                if (parent.findViewById(resId) instanceof LinearLayout) {
                    LinearLayout targetViewLl = (LinearLayout) parent.findViewById(resId);
                    if (targetViewLl != null && isAdded()) {
                        targetViewLl.setBackground(new BitmapDrawable(getResources(), bitmap));
                        CardFragment.this.pendingTargets.remove(this);
                    }
                }
            }
        };
        // Keep a strong reference so the target is not collected before it is called
        this.pendingTargets.add(target);
        // into(Target) hands the bitmap to the callbacks above rather than to a view, which is
        // what lets it become a layout background.
        Picasso.with(parent.getContext()).load(file).into(target);
    }

    @Override
    public final void applyBundle(Bundle bundle) {
    }

    @Override
    public final void bindCard(BaseCard baseCard) {
    }

    /**
     * Returns null when there are no arguments, no card, or no passType. Otherwise it returns the
     * inflated view, even if binding stopped part way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            BaseCard card = arguments.getParcelable("extra_card");
            if (card != null && card.passType != null) {
                Log.d(TAG, "onCreateView - Card passType: " + card.passType);
                int layout;
                // Any passType not listed, including "coupon", gets the coupon layout. The binding
                // below compares passType strings again, so a new type needs both a case here and
                // matching checks there.
                switch (card.passType) {
                    case "boardingPass":
                        layout = R.layout.card_boarding_weight;
                        break;
                    case "eventTicket":
                        layout = R.layout.card_event_weight;
                        break;
                    case "generic":
                        layout = R.layout.card_generic_weight;
                        break;
                    case "storeCard":
                        layout = R.layout.card_store_weight;
                        break;
                    default:
                        layout = R.layout.card_coupon_weight;
                        break;
                }
                // With attachToRoot false, the container only supplies layout params, and the
                // framework attaches the returned view itself.
                View rootView = inflater.inflate(layout, container, false);
                if (rootView != null && card != null) {
                    // Every exception during binding is caught and printed, and the view built so
                    // far is still returned. This covers a layout lacking an id that is used
                    // without a null check, or a failed cast. The weight steps after this block
                    // run regardless.
                    try {
                        if (card != null && card.passType != null) {
                            final LinearLayout cardContainer = (LinearLayout) rootView.findViewById(R.id.cardContainer);
                            if (cardContainer != null) {
                                // This colour is the fallback look. If background.png exists,
                                // loadBackgroundImage later replaces it on the same cardContainer.
                                cardContainer.setBackgroundColor(BaseCard.parseColor(card.backgroundColor));
                                cardContainer.setVisibility(View.VISIBLE);
                            }
                            // tvLogoText is only touched when logoText is non-empty. A layout
                            // without this id then throws into the catch below.
                            TextView tvLogoText = (TextView) rootView.findViewById(R.id.tvLogoText);
                            if (!(card.logoText == null || card.logoText.isEmpty())) {
                                tvLogoText.setText(card.logoText);
                                tvLogoText.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                tvLogoText.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                            }
                            if (!(rootView == null || card == null)) {
                                if (!(card == null || card.headerFields == null)) {
                                    // headerFields is a single tag. Its label gets the small size
                                    // and labelColor, and its value gets the large size and
                                    // foregroundColor, both on one line with an end ellipsis.
                                    TextView textView = (TextView) rootView.findViewById(R.id.tvHeaderLabel);
                                    textView.setText(card.headerFields.getLabel());
                                    applySmallText(textView);
                                    textView.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                    textView.setSingleLine(true);
                                    textView.setEllipsize(TextUtils.TruncateAt.END);
                                    textView.setTextColor(BaseCard.parseColor(card.labelColor));
                                    String value = card.headerFields.getValue();
                                    TextView tvHeaderValue = (TextView) rootView.findViewById(R.id.tvHeaderValue);
                                    tvHeaderValue.setText(value);
                                    applyLargeText(tvHeaderValue);
                                    tvHeaderValue.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                    tvHeaderValue.setSingleLine(true);
                                    tvHeaderValue.setEllipsize(TextUtils.TruncateAt.END);
                                    tvHeaderValue.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                }
                            }
                            if (!(rootView == null || card == null)) {
                                // The count is taken once here for the second slot. Slot 1 is
                                // filled when at least one tag is visible; otherwise both of its
                                // views are set GONE so they take no space.
                                int primaryVisibleCount = countVisibleTags(card.primaryFields);
                                if (!(card == null || card.primaryFields == null)) {
                                    TextView tvPrimaryLabel;
                                    TextView tvPrimaryValue;
                                    if (countVisibleTags(card.primaryFields) > 0) {
                                        tvPrimaryLabel = (TextView) rootView.findViewById(R.id.tvPrimaryLabel1);
                                        if (tvPrimaryLabel != null) {
                                            // For coupon and storeCard, the label view shows the
                                            // tag's value and the value view shows its label.
                                            // Example: a coupon tag with label "OFF" and value
                                            // "20%" puts "20%" in tvPrimaryLabel and "OFF" in
                                            // tvPrimaryValue. Other types show the label in the
                                            // label view.
                                            tvPrimaryLabel.setText(card.passType.equals("coupon") || card.passType.equals("storeCard") ? card.primaryFields.get(0).getValue() : card.primaryFields.get(0).getLabel());
                                            // Only event tickets get explicit sizes in primary
                                            // slot 1 (14 for the label, 16 for the value); other
                                            // types keep the sizes from their layout.
                                            if (card.passType.equals("eventTicket")) {
                                                applySmallText(tvPrimaryLabel);
                                            }
                                            tvPrimaryLabel.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                            tvPrimaryLabel.setSingleLine(true);
                                            tvPrimaryLabel.setEllipsize(TextUtils.TruncateAt.END);
                                            // Coupon primary text keeps the colour defined in the
                                            // coupon layout, while every other type uses the
                                            // card's labelColor and foregroundColor.
                                            if (!card.passType.equals("coupon")) {
                                                tvPrimaryLabel.setTextColor(BaseCard.parseColor(card.labelColor));
                                            }
                                        }
                                        tvPrimaryValue = (TextView) rootView.findViewById(R.id.tvPrimaryValue1);
                                        if (tvPrimaryValue != null) {
                                            tvPrimaryValue.setText(card.passType.equals("coupon") || card.passType.equals("storeCard") ? card.primaryFields.get(0).getLabel() : card.primaryFields.get(0).getValue());
                                            if (card.passType.equals("eventTicket")) {
                                                applyLargeText(tvPrimaryValue);
                                            }
                                            tvPrimaryValue.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                            // A generic pass may wrap its main value onto a second
                                            // line before the ellipsis, while all other types stay
                                            // on one line.
                                            if (card.passType.equals("generic")) {
                                                tvPrimaryValue.setSingleLine(false);
                                                tvPrimaryValue.setMaxLines(2);
                                            } else {
                                                tvPrimaryValue.setSingleLine(true);
                                            }
                                            tvPrimaryValue.setEllipsize(TextUtils.TruncateAt.END);
                                            if (!card.passType.equals("coupon")) {
                                                tvPrimaryValue.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                            }
                                        }
                                    } else {
                                        tvPrimaryLabel = (TextView) rootView.findViewById(R.id.tvPrimaryLabel1);
                                        if (tvPrimaryLabel != null) {
                                            tvPrimaryLabel.setVisibility(View.GONE);
                                        }
                                        tvPrimaryValue = (TextView) rootView.findViewById(R.id.tvPrimaryValue1);
                                        if (tvPrimaryValue != null) {
                                            tvPrimaryValue.setVisibility(View.GONE);
                                        }
                                    }
                                    // Slot 2 needs two visible tags and reads list position 1. It
                                    // uses the same coupon and storeCard swap, but it applies no
                                    // event-ticket sizing and no coupon colour exception.
                                    if (primaryVisibleCount > 1) {
                                        tvPrimaryLabel = (TextView) rootView.findViewById(R.id.tvPrimaryLabel2);
                                        if (tvPrimaryLabel != null) {
                                            tvPrimaryLabel.setText(card.passType.equals("coupon") || card.passType.equals("storeCard") ? card.primaryFields.get(1).getValue() : card.primaryFields.get(1).getLabel());
                                            tvPrimaryLabel.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                            tvPrimaryLabel.setSingleLine(true);
                                            tvPrimaryLabel.setEllipsize(TextUtils.TruncateAt.END);
                                            tvPrimaryLabel.setTextColor(BaseCard.parseColor(card.labelColor));
                                        }
                                        tvPrimaryValue = (TextView) rootView.findViewById(R.id.tvPrimaryValue2);
                                        if (tvPrimaryValue != null) {
                                            tvPrimaryValue.setText(card.passType.equals("coupon") || card.passType.equals("storeCard") ? card.primaryFields.get(1).getLabel() : card.primaryFields.get(1).getValue());
                                            tvPrimaryValue.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                            tvPrimaryValue.setSingleLine(true);
                                            tvPrimaryValue.setEllipsize(TextUtils.TruncateAt.END);
                                            tvPrimaryValue.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                        }
                                    } else {
                                        // With fewer than two visible primary tags, slot 2 is set
                                        // GONE so slot 1 can take the full width.
                                        tvPrimaryLabel = (TextView) rootView.findViewById(R.id.tvPrimaryLabel2);
                                        if (tvPrimaryLabel != null) {
                                            tvPrimaryLabel.setVisibility(View.GONE);
                                        }
                                        tvPrimaryValue = (TextView) rootView.findViewById(R.id.tvPrimaryValue2);
                                        if (tvPrimaryValue != null) {
                                            tvPrimaryValue.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                            if (!(rootView == null || card == null)) {
                                // Up to five secondary columns. Column n is made visible when the
                                // visible count exceeds n-1, and is filled from list position n-1.
                                // Example: count 3 shows columns 1 to 3 and leaves 4 and 5 with
                                // the visibility set in the layout. Labels are upper-cased.
                                int secondaryVisibleCount = countVisibleTags(card.secondaryFields);
                                if (!(card == null || card.secondaryFields == null)) {
                                    if (secondaryVisibleCount > 0) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlSecondaryCol1)).setVisibility(View.VISIBLE);
                                        TextView tvSecondaryLabel1 = (TextView) rootView.findViewById(R.id.tvSecondaryLabel1);
                                        tvSecondaryLabel1.setVisibility(View.VISIBLE);
                                        tvSecondaryLabel1.setText(card.secondaryFields.get(0).getLabel().toUpperCase());
                                        tvSecondaryLabel1.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        tvSecondaryLabel1.setEllipsize(TextUtils.TruncateAt.END);
                                        applySmallText(tvSecondaryLabel1);
                                        tvSecondaryLabel1.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvSecondaryValue1 = (TextView) rootView.findViewById(R.id.tvSecondaryValue1);
                                        tvSecondaryValue1.setVisibility(View.VISIBLE);
                                        tvSecondaryValue1.setText(card.secondaryFields.get(0).getValue());
                                        tvSecondaryValue1.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvSecondaryValue1);
                                        tvSecondaryValue1.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    // Each further column repeats the same steps with the next
                                    // list position and the next set of ids.
                                    if (secondaryVisibleCount > 1) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlSecondaryCol2)).setVisibility(View.VISIBLE);
                                        TextView tvSecondaryLabel2 = (TextView) rootView.findViewById(R.id.tvSecondaryLabel2);
                                        tvSecondaryLabel2.setVisibility(View.VISIBLE);
                                        tvSecondaryLabel2.setText(card.secondaryFields.get(1).getLabel().toUpperCase());
                                        tvSecondaryLabel2.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        tvSecondaryLabel2.setEllipsize(TextUtils.TruncateAt.END);
                                        applySmallText(tvSecondaryLabel2);
                                        tvSecondaryLabel2.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvSecondaryValue2 = (TextView) rootView.findViewById(R.id.tvSecondaryValue2);
                                        tvSecondaryValue2.setVisibility(View.VISIBLE);
                                        tvSecondaryValue2.setText(card.secondaryFields.get(1).getValue());
                                        tvSecondaryValue2.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvSecondaryValue2);
                                        tvSecondaryValue2.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    if (secondaryVisibleCount > 2) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlSecondaryCol3)).setVisibility(View.VISIBLE);
                                        TextView tvSecondaryLabel3 = (TextView) rootView.findViewById(R.id.tvSecondaryLabel3);
                                        tvSecondaryLabel3.setVisibility(View.VISIBLE);
                                        tvSecondaryLabel3.setText(card.secondaryFields.get(2).getLabel().toUpperCase());
                                        tvSecondaryLabel3.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        tvSecondaryLabel3.setEllipsize(TextUtils.TruncateAt.END);
                                        applySmallText(tvSecondaryLabel3);
                                        tvSecondaryLabel3.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvSecondaryValue3 = (TextView) rootView.findViewById(R.id.tvSecondaryValue3);
                                        tvSecondaryValue3.setVisibility(View.VISIBLE);
                                        tvSecondaryValue3.setText(card.secondaryFields.get(2).getValue());
                                        tvSecondaryValue3.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvSecondaryValue3);
                                        tvSecondaryValue3.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    if (secondaryVisibleCount > 3) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlSecondaryCol4)).setVisibility(View.VISIBLE);
                                        TextView tvSecondaryLabel4 = (TextView) rootView.findViewById(R.id.tvSecondaryLabel4);
                                        tvSecondaryLabel4.setVisibility(View.VISIBLE);
                                        tvSecondaryLabel4.setText(card.secondaryFields.get(3).getLabel().toUpperCase());
                                        tvSecondaryLabel4.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        tvSecondaryLabel4.setEllipsize(TextUtils.TruncateAt.END);
                                        applySmallText(tvSecondaryLabel4);
                                        tvSecondaryLabel4.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvSecondaryValue4 = (TextView) rootView.findViewById(R.id.tvSecondaryValue4);
                                        tvSecondaryValue4.setVisibility(View.VISIBLE);
                                        tvSecondaryValue4.setText(card.secondaryFields.get(3).getValue());
                                        tvSecondaryValue4.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvSecondaryValue4);
                                        tvSecondaryValue4.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    // Five is the last slot, so a sixth or later visible secondary
                                    // tag has no view and is not drawn.
                                    if (secondaryVisibleCount > 4) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlSecondaryCol5)).setVisibility(View.VISIBLE);
                                        TextView tvSecondaryLabel5 = (TextView) rootView.findViewById(R.id.tvSecondaryLabel5);
                                        tvSecondaryLabel5.setVisibility(View.VISIBLE);
                                        tvSecondaryLabel5.setText(card.secondaryFields.get(4).getLabel().toUpperCase());
                                        tvSecondaryLabel5.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        tvSecondaryLabel5.setEllipsize(TextUtils.TruncateAt.END);
                                        applySmallText(tvSecondaryLabel5);
                                        tvSecondaryLabel5.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvSecondaryValue5 = (TextView) rootView.findViewById(R.id.tvSecondaryValue5);
                                        tvSecondaryValue5.setVisibility(View.VISIBLE);
                                        tvSecondaryValue5.setText(card.secondaryFields.get(4).getValue());
                                        tvSecondaryValue5.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvSecondaryValue5);
                                        tvSecondaryValue5.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                }
                            }
                            if (!(rootView == null || card == null)) {
                                // Same slot pattern as the secondary row. Here only the column
                                // container is made visible, and labels and values get no explicit
                                // visibility or ellipsis.
                                int auxiliaryVisibleCount = countVisibleTags(card.auxiliaryFields);
                                if (!(card == null || card.auxiliaryFields == null)) {
                                    if (auxiliaryVisibleCount > 0) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlAuxiliaryCol1)).setVisibility(View.VISIBLE);
                                        TextView tvAuxiliaryLabel1 = (TextView) rootView.findViewById(R.id.tvAuxiliaryLabel1);
                                        tvAuxiliaryLabel1.setText(card.auxiliaryFields.get(0).getLabel().toUpperCase());
                                        tvAuxiliaryLabel1.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applySmallText(tvAuxiliaryLabel1);
                                        tvAuxiliaryLabel1.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvAuxiliaryValue1 = (TextView) rootView.findViewById(R.id.tvAuxiliaryValue1);
                                        tvAuxiliaryValue1.setText(card.auxiliaryFields.get(0).getValue());
                                        tvAuxiliaryValue1.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvAuxiliaryValue1);
                                        tvAuxiliaryValue1.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    if (auxiliaryVisibleCount > 1) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlAuxiliaryCol2)).setVisibility(View.VISIBLE);
                                        TextView tvAuxiliaryLabel2 = (TextView) rootView.findViewById(R.id.tvAuxiliaryLabel2);
                                        tvAuxiliaryLabel2.setText(card.auxiliaryFields.get(1).getLabel().toUpperCase());
                                        tvAuxiliaryLabel2.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applySmallText(tvAuxiliaryLabel2);
                                        tvAuxiliaryLabel2.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvAuxiliaryValue2 = (TextView) rootView.findViewById(R.id.tvAuxiliaryValue2);
                                        tvAuxiliaryValue2.setText(card.auxiliaryFields.get(1).getValue());
                                        tvAuxiliaryValue2.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvAuxiliaryValue2);
                                        tvAuxiliaryValue2.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    if (auxiliaryVisibleCount > 2) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlAuxiliaryCol3)).setVisibility(View.VISIBLE);
                                        TextView tvAuxiliaryLabel3 = (TextView) rootView.findViewById(R.id.tvAuxiliaryLabel3);
                                        tvAuxiliaryLabel3.setText(card.auxiliaryFields.get(2).getLabel().toUpperCase());
                                        tvAuxiliaryLabel3.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applySmallText(tvAuxiliaryLabel3);
                                        tvAuxiliaryLabel3.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvAuxiliaryValue3 = (TextView) rootView.findViewById(R.id.tvAuxiliaryValue3);
                                        tvAuxiliaryValue3.setText(card.auxiliaryFields.get(2).getValue());
                                        tvAuxiliaryValue3.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvAuxiliaryValue3);
                                        tvAuxiliaryValue3.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    if (auxiliaryVisibleCount > 3) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlAuxiliaryCol4)).setVisibility(View.VISIBLE);
                                        TextView tvAuxiliaryLabel4 = (TextView) rootView.findViewById(R.id.tvAuxiliaryLabel4);
                                        tvAuxiliaryLabel4.setText(card.auxiliaryFields.get(3).getLabel().toUpperCase());
                                        tvAuxiliaryLabel4.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applySmallText(tvAuxiliaryLabel4);
                                        tvAuxiliaryLabel4.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvAuxiliaryValue4 = (TextView) rootView.findViewById(R.id.tvAuxiliaryValue4);
                                        tvAuxiliaryValue4.setText(card.auxiliaryFields.get(3).getValue());
                                        tvAuxiliaryValue4.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvAuxiliaryValue4);
                                        tvAuxiliaryValue4.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                    // As with the secondary row, auxiliary tags past the fifth are
                                    // not drawn.
                                    if (auxiliaryVisibleCount > 4) {
                                        ((RelativeLayout) rootView.findViewById(R.id.rlAuxiliaryCol5)).setVisibility(View.VISIBLE);
                                        TextView tvAuxiliaryLabel5 = (TextView) rootView.findViewById(R.id.tvAuxiliaryLabel5);
                                        tvAuxiliaryLabel5.setText(card.auxiliaryFields.get(4).getLabel().toUpperCase());
                                        tvAuxiliaryLabel5.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applySmallText(tvAuxiliaryLabel5);
                                        tvAuxiliaryLabel5.setTextColor(BaseCard.parseColor(card.labelColor));
                                        TextView tvAuxiliaryValue5 = (TextView) rootView.findViewById(R.id.tvAuxiliaryValue5);
                                        tvAuxiliaryValue5.setText(card.auxiliaryFields.get(4).getValue());
                                        tvAuxiliaryValue5.setTypeface(AppConfig.loadRobotoTypeface(getActivity()));
                                        applyLargeText(tvAuxiliaryValue5);
                                        tvAuxiliaryValue5.setTextColor(BaseCard.parseColor(card.foregroundColor));
                                    }
                                }
                            }
                            if (!(rootView == null || card == null)) {
                                // Each image is looked up from the card using a base file name and
                                // an @2x file name, and is loaded only when the returned file
                                // exists. Logo, thumbnail and footer go into ImageViews; the strip
                                // and background become layout backgrounds.
                                File logoFile = ImageUtils.resolveCardFile(card, "logo.png", "logo@2x.png");
                                if (logoFile.exists()) {
                                    loadImageView(logoFile, rootView, R.id.ivLogo);
                                }
                                File thumbFile = ImageUtils.resolveCardFile(card, "thumbnail.png", "thumbnail@2x.png");
                                if (thumbFile.exists()) {
                                    loadImageView(thumbFile, rootView, R.id.ivThumbnail);
                                }
                                File footFile = ImageUtils.resolveCardFile(card, "footer.png", "footer@2x.png");
                                if (footFile.exists()) {
                                    loadImageView(footFile, rootView, R.id.ivFooter);
                                }
                                File stripFile = ImageUtils.resolveCardFile(card, "strip.png", "strip@2x.png");
                                if (stripFile.exists()) {
                                    loadBackgroundImage(stripFile, rootView, R.id.rlStrip);
                                }
                                File bgFile = ImageUtils.resolveCardFile(card, "background.png", "background@2x.png");
                                if (bgFile.exists()) {
                                    // Once loaded, this replaces the backgroundColor that was set
                                    // on cardContainer before any fields were bound.
                                    loadBackgroundImage(bgFile, rootView, R.id.cardContainer);
                                }
                                // The barcode is drawn only for layouts that have a scancode
                                // ImageView.
                                ImageView barcodeView = (ImageView) rootView.findViewById(R.id.scancode);
                                if (barcodeView != null) {
                                    CardHelper.showBarcode(rootView, barcodeView, card, false, 0);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The negation gives rootView != null, card != null and no visible auxiliary
                // fields. Only then does the bottom area shrink to weight 0.45.
                if (!(rootView == null || card == null || rootView == null || countVisibleTags(card.auxiliaryFields) > 0)) {
                    // The weight is changed on the existing LayoutParams object. The view is not
                    // yet attached, so the change takes effect in its first layout pass.
                    LinearLayout layoutBottom = (LinearLayout) rootView.findViewById(R.id.layoutBottom);
                    if (layoutBottom != null) {
                        ((LinearLayout.LayoutParams) layoutBottom.getLayoutParams()).weight = 0.45f;
                    }
                }
                // card was already checked non-null before inflation, so this block always runs.
                if (rootView == null || card != null) {
                    float[] arr;
                    // computeWeights returns null only for a null list, so in practice the weights
                    // are skipped only when secondaryFields is null.
                    if (!(rootView == null || card == null || card.secondaryFields == null || (arr = computeWeights(card.secondaryFields)) == null)) {
                        // Weights are applied by list size, not by visible count, so a column for
                        // a tag with both texts empty still gets a weight. Only the first five
                        // list entries have columns.
                        if (card.secondaryFields.size() > 0) {
                            ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlSecondaryCol1).getLayoutParams()).weight = arr[0];
                        }
                        if (card.secondaryFields.size() > 1) {
                            ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlSecondaryCol2).getLayoutParams()).weight = arr[1];
                        }
                        if (card.secondaryFields.size() > 2) {
                            ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlSecondaryCol3).getLayoutParams()).weight = arr[2];
                        }
                        if (card.secondaryFields.size() > 3) {
                            ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlSecondaryCol4).getLayoutParams()).weight = arr[3];
                        }
                        if (card.secondaryFields.size() > 4) {
                            ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlSecondaryCol5).getLayoutParams()).weight = arr[4];
                        }
                    }
                    if (!(rootView == null || card == null || card.auxiliaryFields == null)) {
                        // The same sizing is applied to the auxiliary columns, using a separate
                        // character budget computed from the same screen width.
                        float[] auxiliaryWeights = computeWeights(card.auxiliaryFields);
                        if (auxiliaryWeights != null) {
                            if (card.auxiliaryFields.size() > 0) {
                                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlAuxiliaryCol1).getLayoutParams()).weight = auxiliaryWeights[0];
                            }
                            if (card.auxiliaryFields.size() > 1) {
                                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlAuxiliaryCol2).getLayoutParams()).weight = auxiliaryWeights[1];
                            }
                            if (card.auxiliaryFields.size() > 2) {
                                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlAuxiliaryCol3).getLayoutParams()).weight = auxiliaryWeights[2];
                            }
                            if (card.auxiliaryFields.size() > 3) {
                                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlAuxiliaryCol4).getLayoutParams()).weight = auxiliaryWeights[3];
                            }
                            if (card.auxiliaryFields.size() > 4) {
                                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.rlAuxiliaryCol5).getLayoutParams()).weight = auxiliaryWeights[4];
                            }
                        }
                    }
                }
                // Returned whether or not binding inside the try finished.
                return rootView;
            }
        }
        // Reached only when the arguments, the card or its passType is missing.
        return null;
    }

    // Splits the screen width among the fields by their text length, returning one layout weight per field.
    private float[] computeWeights(List<TriTag> fields) {
        // A null list gives null, and onCreateView then leaves that row's weights as defined in
        // the layout.
        if (fields == null) {
            return null;
        }
        int totalChars;
        if (fields == null) {
            totalChars = 0;
        } else {
            int max_fields;
            int usableWidth;
            max_fields = fields.size();
            // Needs an attached activity. onCreateView meets that because the fragment is attached
            // when its view is created.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The screen width minus two outer margins and one gap between each pair of
            // neighbouring fields, using LocationUtils.dpToPx of 8 and 5. Example: width 1080 with
            // 3 fields, if those calls give 24 and 15: 1080 - (48 + 30) = 1002.
            usableWidth = size.x - ((LocationUtils.dpToPx(getActivity(), 8) * 2) + ((max_fields - 1) * LocationUtils.dpToPx(getActivity(), 5)));
            float[] widths = new float[1];
            Paint sValuePaint = new Paint();
            // Paint.setTextSize takes pixels. Measuring "w" at 16 gives a wide-character estimate,
            // so the budget counts how many such characters fit across the usable width.
            sValuePaint.setTextSize(16.0f);
            sValuePaint.getTextWidths("w", widths);
            float max_char_width = 0.0f;
            int i = 0;
            // This loop runs once and takes the single measured width from widths[0].
            while (i <= 0) {
                max_char_width = widths[i];
                i++;
            }
            // The division is truncated to a whole number. Example: 1002 / 12.0 gives 83
            // characters. With zero fields the loop below is skipped and an empty array is
            // returned.
            totalChars = (int) (usableWidth / max_char_width);
        }
        float[] cValues = new float[fields.size()];
        Iterator<TriTag> fieldIterator = fields.iterator();
        int sizeRemaining = fields.size();
        int index = 0;
        // Fields are sized greedily in list order. Each one takes a share of the remaining
        // character budget, and its width is subtracted before the next field is sized.
        // sizeRemaining is always at least 1 inside the loop.
        while (index < fields.size() && fieldIterator.hasNext()) {
            TriTag field = fieldIterator.next();
            float[] weights = new float[2];
            int currentCharSz = field.maxTextLength();
            float avgTextSz = (float) totalChars / sizeRemaining;
            // A field longer than an even split of what remains is capped at that split. Example
            // with budget 83 and 3 fields: lengths 10, 50 and 20. Field 1: average 27.67, 10 fits,
            // weight 10/83 ≈ 0.120, leaving 73. Field 2: average 36.5, 50 is capped, weight
            // 36.5/73 = 0.5, leaving 36. Field 3: average 36, weight 20/36 ≈ 0.556.
            if (currentCharSz > avgTextSz) {
                weights[0] = avgTextSz / totalChars;
                weights[1] = (int) (totalChars - avgTextSz);
            } else {
                weights[0] = (float) currentCharSz / totalChars;
                weights[1] = totalChars - currentCharSz;
            }
            cValues[index] = weights[0];
            // The cast truncates the remainder, for example 36.5 becomes 36, so the budget only
            // shrinks in whole characters.
            totalChars = (int) weights[1];
            index++;
            sizeRemaining--;
        }
        // Each value is a fraction of the budget left at its step, not of the whole width, so the
        // values need not sum to 1. LinearLayout then shares the row's free space in proportion to
        // them.
        return cValues;
    }
}
