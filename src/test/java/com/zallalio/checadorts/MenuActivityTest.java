/*
 * Exercises MenuActivity's start and reader handling under Robolectric without the servers. On
 * setup the menu starts GetReaderActivity, and the result picked there decides whether the reader
 * name is saved in SPClass or NotHadwareActivity opens. Robolectric never launches started
 * activities, so each test takes the intent from the menu's shadow, builds the target activity
 * itself and feeds its result back with receiveResult.
 */
package com.zallalio.checadorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.StandInReader;
import com.zallalio.checadorts.activities.GetReaderActivity;
import com.zallalio.checadorts.activities.MenuActivity;
import com.zallalio.checadorts.activities.NotHadwareActivity;
import com.zallalio.checadorts.application.Globals;
import com.zallalio.checadorts.application.SPClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Before
    public void setUp() {
        // StandInReader keeps its state in static fields, which outlive each test, so it is
        // plugged in, closed and emptied of touches before every one.
        StandInReader.reset();
    }

    /** Picks the stand-in reader on the picker that the menu opened and hands the result back. */
    static void pickReader(MenuActivity menu) {
        // This must be the first start still queued on the menu; a test that already consumed the
        // launch start triggers the picker again before calling this.
        Intent picker = shadowOf(menu).getNextStartedActivity();
        assertEquals(GetReaderActivity.class.getName(), picker.getComponent().getClassName());
        GetReaderActivity readers = Robolectric.buildActivity(GetReaderActivity.class, picker).setup().get();
        ((LinearLayout) readers.findViewById(R.id.layoutReaders)).getChildAt(0).performClick();
        assertTrue(readers.isFinishing());
        // receiveResult delivers the picker's result code and data to the menu as the system would
        // on return.
        shadowOf(menu).receiveResult(picker, shadowOf(readers).getResultCode(), shadowOf(readers).getResultIntent());
    }

    @Test
    public void startSavesCheckedReader() throws Exception {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        pickReader(menu);

        // A checked reader is expected to toast its name, store it under usbDeviceReader and start
        // no further screen.
        assertEquals("Device: " + StandInReader.NAME, ShadowToast.getTextOfLatestToast());
        assertEquals(StandInReader.NAME, new SPClass(menu).strGetSP("usbDeviceReader"));
        assertNull(shadowOf(menu).getNextStartedActivity());
        // the check closed the reader again, so the next screen can open it
        Reader reader = Globals.getInstance().getReader(StandInReader.NAME, menu);
        // StandInReader.Open with EXCLUSIVE throws "Reader busy" while any priority still holds
        // the reader, so this line is the real assertion.
        reader.Open(Reader.Priority.EXCLUSIVE);
        reader.Close();

        // The menu is expected to hold exactly one receiver for the USB permission action and drop
        // it on destroy; a leak would leave the count at 1.
        Intent permission = new Intent("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION");
        assertEquals(1, shadowOf(menu.getApplication()).getReceiversForIntent(permission).size());
        controller.destroy();
        assertEquals(0, shadowOf(menu.getApplication()).getReceiversForIntent(permission).size());
    }

    @Test
    public void readerSettingsPickReplacesSavedName() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Drops the picker started at launch so the next read sees the one the settings tile
        // starts.
        shadowOf(menu).getNextStartedActivity();
        new SPClass(menu).strSetSP("usbDeviceReader", "Lector anterior");

        menu.findViewById(R.id.layoutSettingsHadware).performClick();
        pickReader(menu);

        assertEquals(StandInReader.NAME, new SPClass(menu).strGetSP("usbDeviceReader"));
    }

    @Test
    public void noReaderShowsNotHadwareThenMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Intent picker = shadowOf(menu).getNextStartedActivity();
        // A cancelled pick with no data is expected to send the menu to NotHadwareActivity.
        shadowOf(menu).receiveResult(picker, Activity.RESULT_CANCELED, null);
        Intent notHadware = shadowOf(menu).getNextStartedActivity();
        assertEquals(NotHadwareActivity.class.getName(), notHadware.getComponent().getClassName());

        NotHadwareActivity screen = Robolectric.buildActivity(NotHadwareActivity.class, notHadware).setup().get();
        screen.findViewById(R.id.btnGoMenu).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unpluggedReaderShowsNotHadware() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Intent picker = shadowOf(menu).getNextStartedActivity();
        GetReaderActivity readers = Robolectric.buildActivity(GetReaderActivity.class, picker).setup().get();
        ((LinearLayout) readers.findViewById(R.id.layoutReaders)).getChildAt(0).performClick();
        // The pick is made while plugged and the reader is unplugged before the result arrives, so
        // the menu's check of the reader fails.
        StandInReader.setPlugged(false);
        shadowOf(menu).receiveResult(picker, shadowOf(readers).getResultCode(), shadowOf(readers).getResultIntent());

        assertEquals(NotHadwareActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // A fresh picker built while unplugged lists no reader and shows the none-found text.
        GetReaderActivity empty = Robolectric.buildActivity(GetReaderActivity.class, picker).setup().get();
        assertEquals("No se encontró ningún lector de huellas.", ((TextView) empty.findViewById(R.id.txtViewText)).getText().toString());
    }

    @Test
    public void exitFinishesApp() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.layoutExit).performClick();
        assertTrue(menu.isFinishing());
    }
}
