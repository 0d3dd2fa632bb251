// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): a captured fingerprint image
// (views of 8-bit grayscale pixels).
package com.digitalpersona.uareu;

public interface Fid {
    Fiv[] getViews();

    enum Format { ANSI_381_2004, ISO_19794_4_2005 }

    interface Fiv {
        byte[] getImageData();
        int getWidth();
        int getHeight();
    }
}
