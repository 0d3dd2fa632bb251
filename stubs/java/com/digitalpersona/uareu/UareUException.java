// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): the SDK's error. Stand-in codes:
// 1 reader unplugged, 2 reader busy or not open, 3 bad parameter or template.
package com.digitalpersona.uareu;

public class UareUException extends Exception {
    private final int code;

    public UareUException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() { return code; }
}
