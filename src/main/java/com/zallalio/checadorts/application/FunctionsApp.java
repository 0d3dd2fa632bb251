/*
 * Navigation helpers bound to the activity they are built with. Each go method builds an explicit
 * intent for one screen, sets FLAG_ACTIVITY_NO_ANIMATION, calls overridePendingTransition(0, 0) on
 * that activity and starts the screen from it. The stored context must really be an Activity,
 * because every method casts it and any other context fails with ClassCastException.
 */
package com.zallalio.checadorts.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zallalio.checadorts.activities.AddEnrollmentActivity;
import com.zallalio.checadorts.activities.IdentificationAttendanceActivity;
import com.zallalio.checadorts.activities.MainAttendanceActivity;
import com.zallalio.checadorts.activities.MenuActivity;
import com.zallalio.checadorts.activities.NotHadwareActivity;

public class FunctionsApp extends Application {

    /**
     * The activity this instance was constructed with. Every go method starts from it.
     */
    private Context context;
    private boolean loggedSupervisor;

    public FunctionsApp(Context context){
        this.context = context;
    }


    /**
     * The reader name comes from the usbDeviceReader preference that MenuActivity writes, not from
     * the caller; user and nextMovimient are passed through unchanged as the extras fingerUserId
     * and nextMovimient.
     */
    public void goIdentificationActivity(int user, String nextMovimient){
        String deviceName = new SPClass(context).strGetSP("usbDeviceReader");
        Intent iIdentificationActivity = new Intent(context, IdentificationAttendanceActivity.class);

        iIdentificationActivity.putExtra("device_name", deviceName);
        iIdentificationActivity.putExtra("fingerUserId", user);
        iIdentificationActivity.putExtra("nextMovimient", nextMovimient);
        iIdentificationActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ((Activity) context).overridePendingTransition(0, 0);
        context.startActivity(iIdentificationActivity);
    }

    public void goAssistenceSystemActiviy(){
        Intent iAssistenceSystemActivity = new Intent(context, MainAttendanceActivity.class);
        iAssistenceSystemActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ((Activity) context).overridePendingTransition(0, 0);
        context.startActivity(iAssistenceSystemActivity);

    }

    /**
     * Starts a new MenuActivity, whose onCreate opens the reader picker again.
     */
    public void goMenuActivity() {
        Intent iMenuActivity = new Intent(context, MenuActivity.class);
        iMenuActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ((Activity) context).overridePendingTransition(0, 0);
        context.startActivity(iMenuActivity);
    }

    public void goAddEnrollmentActivity() {
        Intent iFingerPrintsActivity = new Intent(context, AddEnrollmentActivity.class);
        iFingerPrintsActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ((Activity) context).overridePendingTransition(0, 0);
        context.startActivity(iFingerPrintsActivity);
    }

    /**
     * MenuActivity reaches this screen whenever reader detection fails.
     */
    public void goNotHadwareActivity(){
        Intent iNotHadwareActivity = new Intent(context, NotHadwareActivity.class);
        iNotHadwareActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ((Activity) context).overridePendingTransition(0, 0);
        context.startActivity(iNotHadwareActivity);
    }
}
