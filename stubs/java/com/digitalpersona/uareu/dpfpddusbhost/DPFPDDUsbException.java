// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): USB permission check failure.
package com.digitalpersona.uareu.dpfpddusbhost;

public class DPFPDDUsbException extends Exception {
    public DPFPDDUsbException(String message) { super(message); }
}
