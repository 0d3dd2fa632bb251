// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): a fingerprint reader, as the app
// opens, captures from and closes it. StandInReader is the one simulated reader.
package com.digitalpersona.uareu;

public interface Reader {
    enum Priority { COOPERATIVE, EXCLUSIVE }
    enum ImageProcessing { IMG_PROC_DEFAULT, IMG_PROC_PIV }
    enum CaptureQuality { GOOD, TIMED_OUT, CANCELED } // only those the stand-in gives

    class CaptureResult { public Fid image; public CaptureQuality quality; }
    class Capabilities { public int[] resolutions; }
    class Description { public String name; }

    void Open(Priority p) throws UareUException;
    void Close() throws UareUException;
    Capabilities GetCapabilities();
    Description GetDescription();
    /** Blocks until a finger is read, CancelCapture/Close, or timeout ms pass (-1: no timeout). */
    CaptureResult Capture(Fid.Format format, ImageProcessing proc, int resolution, int timeout) throws UareUException;
    void CancelCapture() throws UareUException;
}
