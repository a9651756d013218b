package com.raltatia.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.raltatia.purple.CardsActivity;
import com.raltatia.purple.R;
import com.raltatia.services.DLIntentService;

public class CardHelper2
{
	/**
	 * Returns "" when either input is null. Otherwise the result always starts with "?", since the
	 * builder is empty when checked. It is just "?" when there are no Play Services or no
	 * location.
	 */
	public static String urlEncodeCoords(Context context, BaseCard card)
	{
		if (context == null || card == null)
		{
			Log.e(CardHelper2.class.getSimpleName(), "urlEncodeCoords - Invalid input parameters");
			return "";
		}

		StringBuilder coordsQuery= new StringBuilder();

		coordsQuery.append(coordsQuery.indexOf("?") == -1 ? "?" : "");

		if (LocationUtils.checkGooglePlayServices(context))
		{
			// Falls back to the saved location when there is no recent one.
			Location location= LocationUtils.getBestLastLocation(context, true);

			if (location == null)
				location= LocationUtils.getSavedLocation(context);

			if (location != null)
				coordsQuery.append(LocationUtils.getCoordsQuery(location.getLatitude(), location.getLongitude()));
		}

		String result= coordsQuery.toString();

		Log.d(CardHelper2.class.getSimpleName(), "urlEncodeCoords - result: " + result);

		return result;
	}

	public static void downloadPass(Context context, BaseCard card, boolean showProgressDialog)
	{
		if (context == null || card == null)
			return;

		Log.d(CardHelper2.class.getSimpleName(), "card.description: " + card.description);

		String url= card.uniqueId.webServiceUrl + "v1/passes/" + card.uniqueId.passTypeIdentifier + "/" + card.uniqueId.serialNumber;

		DLIntentService.downloadCard(context, url, card, false, showProgressDialog);
	}

	/**
	 * The view's context must be a CardsActivity, because its pageCache is used.
	 */
	public static void showBarcode(View view, final ImageView imageView, BaseCard card, boolean transform, int degrees)
	{
		if (view == null || imageView == null || card == null)
			return;

		BitmapCache bitmapCache= null;
		Bitmap bitmap= null;

		Context context= view.getContext();

		//barcode bitmaps are cached in the activity's page cache
		if (context != null && card != null && card.barcode != null && card.barcode.message != null && !card.barcode.message.isEmpty())
		{
			bitmapCache= ((CardsActivity) context).pageCache;

			// The key is built from the serial number and the web service URL, so cards differing
			// in either get separate bitmaps.
			String lookup= card.uniqueId.serialNumber + "_" + card.uniqueId.webServiceUrl + "_" + "barcode";
			bitmap= bitmapCache.getBitmap(lookup);

			if (bitmap == null)
			{
				bitmap = card.makeBarcodeBitmap(context);

				if (bitmapCache.getBitmap(lookup) == null)
				{
					if (bitmap != null)
						bitmapCache.bitmapCache.put(lookup, bitmap);
				}
			}
		}

		// Without a barcode message or bitmap, the border is hidden and the image view is left as
		// it was.
		if (bitmap == null)
		{
			View border = view.findViewById(R.id.barcodeBorder);
			if (border != null)
				border.setVisibility(View.INVISIBLE);

			return;
		}

		View border = view.findViewById(R.id.barcodeBorder);
		if (border != null)
			border.setVisibility(View.VISIBLE);

		if (transform)
		{
			Matrix matrix= new Matrix();

			matrix.postRotate(degrees);

			// The rotated copy is built on every call and is not cached.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageBitmap(rotatedBitmap);
		}
		else
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageBitmap(bitmap);
		}
	}
}
