/*
 * Keeps one shared instance whose reader collection is replaced on every lookup, plus static
 * helpers for captures: first resolution, quality text, and grey image to Bitmap. The Bitmap is
 * reused across calls with the same size, so a frame shown earlier is overwritten by the next
 * call. ClearLastBitmap forces a new Bitmap on the next call.
 */
package com.zallalio.checadorts.application;

import android.content.Context;
import android.graphics.Bitmap;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

/**
 * Reader helpers of the DigitalPersona SDK shared by every screen that uses the reader. One
 * instance holds the reader collection.
 */
public class Globals {

    public static Reader.ImageProcessing DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;

    private static final Globals instance = new Globals();
    private static Bitmap lastBitmap = null;
    private ReaderCollection readers;

    public static Globals getInstance() {
        return instance;
    }

    /**
     * The connected readers, looked up again on every call.
     */
    public ReaderCollection getReaders(Context applContext) throws UareUException {
        // The field keeps the latest collection, so the Reader objects handed out stay referenced
        // by this instance.
        readers = UareUGlobal.GetReaderCollection(applContext);
        readers.GetReaders();
        return readers;
    }

    /**
     * The connected reader with that name, or null when none has it.
     */
    public Reader getReader(String name, Context applContext) throws UareUException {
        // Lists the readers again and compares names exactly and case-sensitively, so a reader
        // unplugged since the last lookup gives null.
        for (Reader reader : getReaders(applContext)) {
            if (reader.GetDescription().name.equals(name)) {
                return reader;
            }
        }
        return null;
    }

    public static int GetFirstDPI(Reader reader) {
        // The first resolution the reader lists; an empty list throws
        // ArrayIndexOutOfBoundsException.
        return reader.GetCapabilities().resolutions[0];
    }

    public static void ClearLastBitmap() {
        lastBitmap = null;
    }

    /**
     * Turns an 8-bit grey image into a Bitmap, reusing the last one while the size stays the same.
     */
    public static Bitmap GetBitmapFromRaw(byte[] raw, int width, int height) {
        if (lastBitmap == null || lastBitmap.getWidth() != width || lastBitmap.getHeight() != height) {
            lastBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // raw must hold at least width * height bytes, one per pixel, row by row.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // & 0xFF reads the signed byte as 0 to 255, so raw -1 gives 255.
            int grey = raw[i] & 0xFF;
            // Opaque alpha with the same value in red, green and blue; for example, grey 255 gives
            // 0xFFFFFFFF (white) and grey 0 gives 0xFF000000 (black).
            pixels[i] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
        }
        lastBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return lastBitmap;
    }

    public static String QualityToString(Reader.CaptureResult result) {
        if (result == null || result.quality == null) {
            return "Sin captura";
        }
        switch (result.quality) {
            case GOOD:
                return "Huella capturada";
            case CANCELED:
                return "Captura cancelada";
            case TIMED_OUT:
                return "Tiempo de captura agotado";
            default:
                return "Calidad de la huella: " + result.quality;
        }
    }
}
