// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): rebuilds a template from its bytes.
package com.digitalpersona.uareu;

public interface Importer {
    Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) throws UareUException;
}
