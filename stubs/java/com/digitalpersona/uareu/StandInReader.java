// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): the one simulated USB reader
// (64x64 8-bit grayscale images, 500 dpi), with static controls for runs and tests: plug or unplug
// it, put finger touches on it, make sample finger images.
package com.digitalpersona.uareu;

import java.util.ArrayDeque;
import java.util.Random;

public final class StandInReader implements Reader {
    public static final String NAME = "U.are.U 4500 (simulado)";
    public static final int WIDTH = 64, HEIGHT = 64;
    static final StandInReader READER = new StandInReader();

    // All state is guarded by StandInReader.class.
    private static final ArrayDeque<byte[]> touches = new ArrayDeque<>();
    private static boolean plugged = true;
    private static Priority openBy; // null while closed
    private static int cancels; // bumped by CancelCapture, Close and reset to end a waiting Capture

    private StandInReader() {}

    /** Puts one touch of a finger (WIDTH*HEIGHT grayscale bytes) on the reader; each Capture takes one. */
    public static synchronized void putFinger(byte[] pixels) {
        if (pixels == null || pixels.length != WIDTH * HEIGHT)
            throw new IllegalArgumentException("a finger image has " + WIDTH * HEIGHT + " bytes");
        touches.add(pixels.clone());
        StandInReader.class.notifyAll();
    }

    public static synchronized void setPlugged(boolean on) {
        plugged = on;
        StandInReader.class.notifyAll();
    }

    public static synchronized boolean isPlugged() { return plugged; }

    /** Plugged in, no touches waiting, reader closed (a waiting Capture returns CANCELED). */
    public static synchronized void reset() {
        plugged = true;
        touches.clear();
        openBy = null;
        cancels++;
        StandInReader.class.notifyAll();
    }

    /** A finger-like image: whorl ridges whose centre, angle and spacing come from the seed. */
    public static byte[] sampleFinger(long seed) {
        Random r = new Random(seed);
        double cx = 20 + r.nextInt(25), cy = 20 + r.nextInt(25), a = r.nextDouble() * Math.PI, s = 5 + r.nextDouble() * 4;
        byte[] p = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                double dx = x - cx, dy = y - cy, ex = (x - 31.5) / 28, ey = (y - 31.5) / 31;
                double d = Math.hypot(dx, dy) * (1 + 0.4 * Math.cos(2 * (Math.atan2(dy, dx) - a)));
                // white outside the fingertip's outline, dark ridges inside
                p[y * WIDTH + x] = (byte) (ex * ex + ey * ey > 1 ? 255 : 127.5 + 127.5 * Math.cos(2 * Math.PI * d / s));
            }
        return p;
    }

    @Override
    public void Open(Priority p) throws UareUException {
        synchronized (StandInReader.class) {
            if (!plugged) throw new UareUException(1, "Reader unplugged");
            if (openBy == Priority.EXCLUSIVE || openBy != null && p == Priority.EXCLUSIVE)
                throw new UareUException(2, "Reader busy");
            openBy = p;
        }
    }

    @Override
    public void Close() {
        synchronized (StandInReader.class) {
            openBy = null;
            cancels++;
            StandInReader.class.notifyAll();
        }
    }

    @Override
    public Capabilities GetCapabilities() {
        Capabilities c = new Capabilities();
        c.resolutions = new int[] {500};
        return c;
    }

    @Override
    public Description GetDescription() {
        Description d = new Description();
        d.name = NAME;
        return d;
    }

    @Override
    public CaptureResult Capture(Fid.Format format, ImageProcessing proc, int resolution, int timeout) throws UareUException {
        // Format and image processing are ignored here and every capture is the same raw 64x64
        // grayscale view, unlike the U.are.U SDK, whose Capture returns the image in the requested
        // Fid format.
        CaptureResult res = new CaptureResult();
        synchronized (StandInReader.class) {
            if (openBy == null) throw new UareUException(2, "Reader not open");
            if (resolution != 500) throw new UareUException(3, "Unsupported resolution " + resolution);
            int c = cancels;
            long end = System.currentTimeMillis() + timeout;
            while (plugged && touches.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (c != cancels) res.quality = CaptureQuality.CANCELED;
                else if (timeout >= 0 && left <= 0) res.quality = CaptureQuality.TIMED_OUT;
                if (res.quality != null) return res;
                try {
                    StandInReader.class.wait(timeout < 0 ? 0 : left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    res.quality = CaptureQuality.CANCELED;
                }
            }
            if (!plugged) throw new UareUException(1, "Reader unplugged");
            byte[] px = touches.remove();
            Fid.Fiv view = new Fid.Fiv() {
                public byte[] getImageData() { return px; }
                public int getWidth() { return WIDTH; }
                public int getHeight() { return HEIGHT; }
            };
            res.image = () -> new Fid.Fiv[] {view};
            res.quality = CaptureQuality.GOOD;
        }
        return res;
    }

    @Override
    public void CancelCapture() {
        synchronized (StandInReader.class) {
            cancels++;
            StandInReader.class.notifyAll();
        }
    }
}
