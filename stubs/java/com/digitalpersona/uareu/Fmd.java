// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): a fingerprint template
// (header "FMR\0 20\0" and features made by the stand-in engine, see UareUGlobal).
package com.digitalpersona.uareu;

public interface Fmd {
    byte[] getData();
    Format getFormat();

    enum Format { ANSI_378_2004, ISO_19794_2_2005 }
}
