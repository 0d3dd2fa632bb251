// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): the list of attached readers.
package com.digitalpersona.uareu;

import java.util.List;

public interface ReaderCollection extends List<Reader> {
    /** Refreshes the list: the simulated reader while it is plugged in, else none. */
    void GetReaders() throws UareUException;
}
