// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): USB permission for a reader.
// The simulated reader's permission counts as already granted while it is plugged in.
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;
import com.digitalpersona.uareu.StandInReader;

public class DPFPDDUsbHost {
    /** True when permission is granted; throws when no such reader is plugged in. */
    public static boolean DPFPDDUsbCheckAndRequestPermissions(Context ctx, PendingIntent pi, String deviceName) throws DPFPDDUsbException {
        // The pending intent is never sent here, while the SDK asks the user through it when
        // permission is missing.
        if (!StandInReader.NAME.equals(deviceName) || !StandInReader.isPlugged())
            throw new DPFPDDUsbException("No USB reader named " + deviceName);
        return true;
    }
}
