/*
 * Installs store cards from pass folders through CardHelper.addCard, opens CardsActivity with the
 * card as an intent extra, and inspects the views, menu, fragments and barcode bitmaps it builds.
 * open and idle run the main looper so posted work finishes before the assertions; idleUntil waits
 * longer for results that come back from background threads, such as the map's markers. Barcodes
 * are checked by their shape and by decoding the drawn bitmap with ZXing, on the default screen
 * and on a phone-sized one. The delete test runs the confirmation DialogActivity the card screen
 * starts and clicks its action button.
 */
package com.raltatia.purple;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.PurpleWebView;
import com.raltatia.database.PassDatabase;
import com.raltatia.fragments.BarcodeFragment;
import com.raltatia.fragments.CardMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card screen: a pass card's front with its QR code, an HTML card's page with the bridge and
 * its PDF417 barcode and menu items it hides, barcodes that read back, the card's locations on the map, and the
 * delete confirmed in DialogActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

    /**
     * The placeholders are filled in order with the serial, the description, the barcode format
     * and text appended after the storeCard object, which is either empty or a member that begins
     * with a comma. The two locations give the map its two markers and two circles.
     */
    private static final String STORE_CARD = "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.test.cafe\","
            + "\"serialNumber\":\"%s\",\"webServiceURL\":\"https://localhost:8443/\",\"authenticationToken\":\"tok\","
            + "\"organizationName\":\"Cafe\",\"description\":\"%s\",\"backgroundColor\":\"rgb(10, 20, 30)\","
            + "\"foregroundColor\":\"#ffffff\",\"labelColor\":\"#ff0000\","
            + "\"barcode\":{\"message\":\"12345\",\"format\":\"%s\",\"messageEncoding\":\"iso-8859-1\"},"
            + "\"locations\":[{\"latitude\":52.5,\"longitude\":13.4},{\"latitude\":48.1,\"longitude\":11.6}],"
            + "\"storeCard\":{\"headerFields\":[{\"key\":\"h\",\"label\":\"Points\",\"value\":\"42\"}],"
            + "\"primaryFields\":[{\"key\":\"p\",\"label\":\"Name\",\"value\":\"Ann\"}]}%s}";

    /**
     * Each serial gets its own folder under the files directory, so tests use distinct serials to
     * avoid overwriting another card's folder; the referral URL is null.
     */
    private static BaseCard addCard(String serial, String format, String userInfo) throws Exception {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "test_" + serial);
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "pass.json"));
        writer.write(String.format(STORE_CARD, serial, "Card " + serial, format, userInfo));
        writer.close();
        BaseCard card = CardHelper.addCard(app, dir.getPath(), null, true, false);
        assertNotNull(card);
        return card;
    }

    private static CardsActivity open(BaseCard card) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class).putExtra("card", card);
        CardsActivity activity = Robolectric.buildActivity(CardsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (work handed to AsyncTask threads comes back). */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Gives up after 500 rounds of 10 ms, about 5 seconds, even if done never holds; the
        // caller's assertions then fail on the missing result.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private static Drawable drawnBarcode(CardsActivity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        assertNotNull(view);
        return view.getDrawable();
    }

    @Test
    public void passCardShowsFrontWithQrCodeAndLocationsMap() throws Exception {
        BaseCard card = addCard("QR1", "PKBarcodeFormatQR", "");
        CardsActivity activity = open(card);

        assertEquals("42", ((TextView) activity.findViewById(R.id.tvHeaderValue)).getText().toString());
        // a store card shows the primary value in the label's place
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.tvPrimaryLabel1)).getText().toString());
        // no auxiliary fields: the barcode area takes the larger weight
        assertEquals(0.45f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.layoutBottom).getLayoutParams()).weight, 0.001f);
        Drawable qr = drawnBarcode(activity, R.id.scancode);
        assertNotNull(qr);
        // A QR code is drawn square.
        assertEquals(qr.getIntrinsicWidth(), qr.getIntrinsicHeight());

        shadowOf(activity).clickMenuItem(R.id.action_card_map);
        idle();
        Fragment map = activity.getFragmentManager().findFragmentByTag(CardMapFragment.TAG);
        final GoogleMap[] shown = new GoogleMap[1];
        ((MapFragment) map).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                shown[0] = googleMap;
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown[0] != null && !shown[0].getMarkers().isEmpty();
            }
        });
        // Each location gets one marker and one circle.
        assertEquals(2, shown[0].getMarkers().size());
        assertEquals(2, shown[0].getCircles().size());
    }

    @Test
    public void htmlCardPageAnswersBridgeAndShowsPdf417() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // The userInfo member starts with a comma because it is appended after the storeCard
        // object.
        BaseCard card = addCard("WEB1", "PKBarcodeFormatPDF417",
                ",\"userInfo\":{\"pcdl\":{\"html\":[\"<html><body>Cafe page #1</body></html>\"]}}");
        assertTrue(card.hasHtml());
        CardsActivity activity = open(card);

        PurpleWebView webView = (PurpleWebView) activity.findViewById(R.id.wvCard);
        // The web view loads the card's HTML URI rather than the HTML text.
        assertEquals(card.getHtmlUri(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.jsBridge, webView.getJsInterface());
        // The current card's JSON includes its serial.
        assertTrue(activity.jsBridge.execute("getCurrentCard", "", "{}").contains("WEB1"));

        // the page hides and shows a card-screen menu item by its name; an unknown name changes nothing
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        // The page names a menu item by its resource name; an unknown name is ignored.
        activity.jsBridge.execute("setToolbarButtonVisible", "", "{\"id\":\"action_card_map\",\"enabled\":false}");
        activity.jsBridge.execute("setToolbarButtonVisible", "", "{\"id\":\"no_such_item\",\"enabled\":true}");
        // Menu visibility changes are applied when the main looper runs.
        idle();
        assertFalse(menu.findItem(R.id.action_card_map).isVisible());
        activity.jsBridge.execute("setToolbarButtonVisible", "", "{\"id\":\"action_card_map\",\"enabled\":true}");
        idle();
        assertTrue(menu.findItem(R.id.action_card_map).isVisible());

        activity.jsBridge.execute("displayBarcode", "", "{}");
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(BarcodeFragment.TAG));
        // PDF417 is drawn turned by 90 degrees: taller than wide
        Drawable pdf417 = drawnBarcode(activity, R.id.ivBigBarcode);
        assertTrue(pdf417.getIntrinsicHeight() > pdf417.getIntrinsicWidth());
    }

    /** What ZXing reads from the barcode image that an ImageView of the activity shows. */
    private static String readBack(CardsActivity activity, int id) throws Exception {
        // ARGB pixels are copied row by row, with stride equal to the width, into the array
        // RGBLuminanceSource reads; TRY_HARDER lets ZXing search harder for the code.
        Bitmap bitmap = ((BitmapDrawable) drawnBarcode(activity, id)).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                bitmap.getWidth(), bitmap.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdf417AndCode128ReadBackOnDefaultAndPhoneScreens() throws Exception {
        // null keeps the default qualifiers, then a 411x891 dp xxhdpi phone screen is tried. The P
        // suffix gives the second round's cards serials distinct from the first round's.
        for (String screen : new String[] {null, "w411dp-h891dp-xxhdpi"}) {
            if (screen != null) {
                // setQualifiers stays in effect for the rest of the test, so later activities use
                // the phone screen.
                RuntimeEnvironment.setQualifiers(screen);
            }
            for (String format : new String[] {"PDF417", "Code128"}) {
                CardsActivity activity = open(addCard(format + (screen == null ? "" : "P"), "PKBarcodeFormat" + format, ""));
                assertEquals(format + " on " + screen, "12345", readBack(activity, R.id.scancode));
                // The barcode menu item opens the large barcode, which must decode to the same
                // message.
                shadowOf(activity).clickMenuItem(R.id.action_card_barcode);
                idle();
                assertEquals(format + " big on " + screen, "12345", readBack(activity, R.id.ivBigBarcode));
            }
        }
    }

    @Test
    public void replyToMessageWithoutClientParamsShowsTheMessage() throws Exception {
        BaseCard card = addCard("MSG1", "PKBarcodeFormatQR", "");
        Bundle message = new Bundle();
        message.putString("message", "Table is ready");
        // A message action whose bundle holds only a message and no client parameters; the body
        // shows the message and the title stays empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class).putExtra("card", card)
                .setAction("com.raltatia.purple.ACTION.message").putExtra("bundle", message);
        CardsActivity activity = Robolectric.buildActivity(CardsActivity.class, intent).setup().get();
        idle();
        assertEquals("Table is ready", ((TextView) activity.findViewById(R.id.tvIncomingMessageBody)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.tvIncomingMessageTitle)).getText().toString());
    }

    @Test
    public void deleteConfirmedInDialogRemovesCard() throws Exception {
        BaseCard card = addCard("DEL1", "PKBarcodeFormatQR", "");
        CardsActivity activity = open(card);
        PurpleApp app = (PurpleApp) activity.getApplication();

        shadowOf(activity).clickMenuItem(R.id.action_card_delete);
        // The delete item opens DialogActivity instead of deleting at once; its intent is built
        // here by hand so the dialog can be driven.
        Intent dialogIntent = shadowOf(activity).getNextStartedActivity();
        ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup();
        // The dialog's action button confirms the deletion.
        dialog.get().findViewById(R.id.btnAction).performClick();
        idle();

        assertFalse(PassDatabase.getInstance().hasCard(card.uniqueId));
        assertFalse(app.getAllCards().contains(card));
        // the pager drops the card (and the screen closes once no card is left)
        assertTrue(activity.isFinishing() || !card.equals(activity.getCurrentCard()));
    }
}
