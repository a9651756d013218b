// Stand-in for Google Mobile Vision's barcode.BarcodeDetector: decodes the barcodes of a Frame with
// ZXing's readers (com.google.zxing core). A barcode keeps its id (the SparseArray key) over frames
// while its format and value stay the same, so a MultiProcessor can track it.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {

    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.EAN_8);
        FORMATS.put(BarcodeFormat.ITF, Barcode.ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.UPC_E);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.PDF417);
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.AZTEC);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<String, Integer> ids = new HashMap<>();
    private int nextId;

    private BarcodeDetector() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(FORMATS.keySet()));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<Barcode> found = new SparseArray<>();
        Result[] results;
        try {
            // ZXing decodes in Java here, unlike Mobile Vision's on-device native detector. The
            // isOperational method is not overridden, so it stays true, whereas Mobile Vision's
            // BarcodeDetector reports false until its native library is available.
            results = new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance(frame))));
        } catch (NotFoundException e) {
            return found;
        } finally {
            reader.reset();
        }
        for (Result r : results) {
            Barcode b = toBarcode(r);
            String key = b.format + ":" + b.rawValue;
            Integer id = ids.get(key);
            if (id == null) {
                id = nextId++;
                ids.put(key, id);
            }
            found.put(id, b);
        }
        return found;
    }

    private static LuminanceSource luminance(Frame frame) {
        int w = frame.getMetadata().getWidth();
        int h = frame.getMetadata().getHeight();
        if (frame.getBitmap() != null) {
            int[] pixels = new int[w * h];
            frame.getBitmap().getPixels(pixels, 0, w, 0, 0, w, h);
            return new RGBLuminanceSource(w, h, pixels);
        }
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] y = new byte[w * h];
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        copy.get(y, 0, y.length);
        return new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false);
    }

    private static Barcode toBarcode(Result r) {
        Barcode b = new Barcode();
        Integer format = FORMATS.get(r.getBarcodeFormat());
        b.format = format != null ? format : Barcode.ALL_FORMATS;
        b.rawValue = r.getText();
        b.displayValue = r.getText();
        String lower = r.getText().toLowerCase();
        // Only URL and TEXT are ever set here. Mobile Vision also assigns other value formats,
        // such as EMAIL, PHONE, WIFI or CONTACT_INFO, by content.
        b.valueFormat = lower.startsWith("http://") || lower.startsWith("https://") ? Barcode.URL : Barcode.TEXT;
        ResultPoint[] points = r.getResultPoints();
        List<Point> corners = new ArrayList<>();
        if (points != null) {
            for (ResultPoint p : points) {
                if (p != null) {
                    corners.add(new Point(Math.round(p.getX()), Math.round(p.getY())));
                }
            }
        }
        // ZXing's result points are finder or edge points, not the four corners Mobile Vision
        // gives. A one-dimensional code often yields two points and a QR code three or four, so
        // getBoundingBox may span less than the whole code.
        b.cornerPoints = corners.toArray(new Point[0]);
        return b;
    }

    /** Detects barcodes of all formats. */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public BarcodeDetector build() {
            // The context is ignored, and every format mapped in FORMATS is always decoded, since
            // this Builder has no setBarcodeFormats like Mobile Vision's.
            return new BarcodeDetector();
        }
    }
}
