// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): entry points, with the stand-in
// engine (template = "FMR\0 20\0" + the image's 2x2-averaged pixels, 32x32 bytes; Compare =
// mean absolute difference scaled to 0..Integer.MAX_VALUE) and importer.
package com.digitalpersona.uareu;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class UareUGlobal {
    private static final byte[] HEADER = {'F', 'M', 'R', 0, ' ', '2', '0', 0};
    private static final int W = StandInReader.WIDTH / 2, N = W * (StandInReader.HEIGHT / 2), SIZE = HEADER.length + N;
    private static final int SAMPLES = 4; // samples per enrollment

    public static Engine GetEngine() { return ENGINE; }

    public static Importer GetImporter() {
        // The from format is ignored and the bytes are only checked, not converted, while the
        // SDK's importer converts the template between the two formats.
        return (data, from, to) -> fmd(features(data), to);
    }

    /** Empty until GetReaders() is called, as with the real SDK. */
    public static ReaderCollection GetReaderCollection(Context ctx) throws UareUException {
        return new Readers();
    }

    private static class Readers extends ArrayList<Reader> implements ReaderCollection {
        @Override
        public void GetReaders() {
            clear();
            if (StandInReader.isPlugged()) add(StandInReader.READER);
        }
    }

    private static Fmd fmd(byte[] data, Fmd.Format f) {
        return new Fmd() {
            public byte[] getData() { return data; }
            public Format getFormat() { return f; }
        };
    }

    /** A copy of the template bytes, checked to be one of this engine's templates. */
    private static byte[] features(byte[] d) throws UareUException {
        if (d == null || d.length != SIZE || !Arrays.equals(d, 0, HEADER.length, HEADER, 0, HEADER.length))
            throw new UareUException(3, "Invalid FMD");
        return d.clone();
    }

    private static byte[] features(Fmd f) throws UareUException {
        if (f == null) throw new UareUException(3, "No FMD");
        return features(f.getData());
    }

    private static final Engine ENGINE = new Engine() {
        @Override
        public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
            // The format argument only labels the result here, and the bytes are always this
            // engine's template, while the SDK extracts minutiae in the requested format.
            Fid.Fiv v = fid == null ? null : fid.getViews()[0];
            byte[] px = v == null ? null : v.getImageData(), d = Arrays.copyOf(HEADER, SIZE);
            if (px == null || v.getWidth() != 2 * W || px.length != 4 * N) throw new UareUException(3, "Invalid FID");
            for (int i = 0; i < N; i++) {
                int p = i / W * 4 * W + i % W * 2; // top-left pixel of the 2x2 block
                int sum = (px[p] & 255) + (px[p + 1] & 255) + (px[p + 2 * W] & 255) + (px[p + 2 * W + 1] & 255);
                d[HEADER.length + i] = (byte) ((sum + 2) / 4);
            }
            return fmd(d, format);
        }

        @Override
        public Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback cb) throws UareUException {
            int[] sum = new int[N];
            for (int n = 0; n < SAMPLES; n++) {
                PreEnrollmentFmd p = cb.GetFmd(format);
                if (p == null) return null;
                byte[] d = features(p.fmd);
                for (int i = 0; i < N; i++) sum[i] += d[HEADER.length + i] & 255;
            }
            byte[] d = Arrays.copyOf(HEADER, SIZE);
            for (int i = 0; i < N; i++) d[HEADER.length + i] = (byte) ((sum[i] + SAMPLES / 2) / SAMPLES);
            return fmd(d, format);
        }

        @Override
        public int Compare(Fmd a, int viewA, Fmd b, int viewB) throws UareUException {
            // The view indexes are ignored here, while the SDK uses them to pick one view of a
            // multi-view template.
            byte[] x = features(a), y = features(b);
            long diff = 0;
            for (int i = HEADER.length; i < SIZE; i++) diff += Math.abs((x[i] & 255) - (y[i] & 255));
            return (int) ((diff * Integer.MAX_VALUE + N * 255L / 2) / (N * 255L));
        }

        @Override
        public Candidate[] Identify(Fmd probe, int view, Fmd[] candidates, int threshold, int candidateCount) throws UareUException {
            if (candidates == null) throw new UareUException(3, "No candidates");
            int[] score = new int[candidates.length];
            List<Integer> hits = new ArrayList<>();
            for (int i = 0; i < candidates.length; i++)
                if ((score[i] = Compare(probe, view, candidates[i], 0)) < threshold) hits.add(i);
            hits.sort(Comparator.comparingInt(i -> score[i]));
            Candidate[] out = new Candidate[Math.min(candidateCount, hits.size())];
            for (int k = 0; k < out.length; k++) {
                out[k] = new Candidate();
                out[k].fmd_index = hits.get(k);
            }
            return out;
        }
    };
}
