/*
 * Shows one card's barcode enlarged to nearly fill the screen. newInstance stores the card in the
 * argument Bundle under "card", and onCreateView reads it back. onCreateView then sizes the image
 * view from the display size minus a 40dp margin and passes the drawing to CardHelper.showBarcode.
 * PDF417 gets a tall, narrow box and other formats a square.
 */
package com.raltatia.fragments;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.LocationUtils;
import com.raltatia.purple.R;

/**
 * A fragment for close-up barcode view.
 */

public class BarcodeFragment extends Fragment {

    public final static String TAG = "BarcodeFragment";

    /**
     * Create a fragment showing the barcode of the passed card
     */

    public static Fragment newInstance(BaseCard card) {

        // Passing the card in the arguments rather than a field lets the framework restore it when
        // it re-creates the fragment.
        Bundle args = new Bundle();
        args.putParcelable("card", card);

        Fragment fragment = new BarcodeFragment();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Set up for the fragment
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_barcode, container, false);

        // Without arguments the layout is returned empty, with no barcode drawn.
        if (this.getArguments() == null) {
            Log.e(BarcodeFragment.class.getSimpleName(), "onCreateView - No card passed");
            return rootView;
        }

        BaseCard card = this.getArguments().getParcelable("card");

        // A card without a barcode also leaves the image view at its size from the layout.
        if (rootView == null || card == null || card.barcode == null) {
            Log.e(BarcodeFragment.class.getSimpleName(), "initView - invalid parameters");
            return rootView;
        }

        ImageView bigBarcode = (ImageView) rootView.findViewById(R.id.ivBigBarcode);

        if (bigBarcode != null) {

            Point sizes = null;
            if (card != null && card.barcode != null) {
                sizes = new Point();

                // figure out screen dimensions
                Point display = new Point();
                // getSize fills display with the usable screen size in pixels.
                getActivity().getWindowManager().getDefaultDisplay().getSize(display);

                // keep some margins
                final int margin = LocationUtils.dpToPx(getActivity(), 40);
                // With a 1080x1920 display and a 100px margin, PDF417 becomes 455 wide by 1820
                // high (height divided by 4), and any other format becomes 980 by 980.
                if ("PKBarcodeFormatPDF417".equals(card.barcode.format)) {
                    sizes.y = display.y - margin;
                    sizes.x = sizes.y / 4;
                } else {
                    sizes.x = display.x - margin;
                    sizes.y = sizes.x;
                }

            } else {
                Log.e(BarcodeFragment.class.getSimpleName(), "initView - invalid parameters");
            }

            if(sizes != null) {

                // These params replace whatever the layout file gave the view, including any
                // alignment rules, with a fixed pixel size.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        sizes.x,
                        sizes.y);
                bigBarcode.setLayoutParams(params);

                // With no format the view is resized but nothing is drawn into it.
                if(card.barcode.format != null) {
                    // PDF417 and Code128 are passed true and 90; every other format is passed
                    // false and 0.
                    if (card.barcode.format.equals("PKBarcodeFormatPDF417") ||
                            card.barcode.format.equals("PKBarcodeFormatCode128")) {
                        CardHelper.showBarcode(rootView, bigBarcode, card, true, 90);
                    } else {
                        CardHelper.showBarcode(rootView, bigBarcode, card, false, 0);
                    }
                }
            }

        }

        return rootView;
    }
}
