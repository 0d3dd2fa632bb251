/*
 * Runs one fingerprint check for one employee and then records the attendance movement the
 * employee picks. onCreate reads the intent extras and opens the reader. It loads the employee's
 * profile and stored templates from Realm, decodes them into a gallery, and starts a background
 * loop that captures, identifies and sets statusAuth and a sound. UpdateGUI runs on the UI thread
 * and turns that shared state into images, texts and the set of movement options that
 * nextMovimient allows. Tapping an option opens a confirm dialog and then a delayed check that
 * calls a stored procedure. Leaving through onBackPressed stops the loop, closes the reader and
 * returns the device name.
 */
package com.zallalio.checadorts.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.FunctionsApp;
import com.zallalio.checadorts.application.Globals;
import com.zallalio.checadorts.application.SPClass;
import com.zallalio.checadorts.models.Fingerprints;
import com.zallalio.checadorts.models.UserData;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Base64;

/**
 * Must be started with extras device_name, fingerUserId and nextMovimient, because
 * initializeActivity reads them without a null check. It always finishes with RESULT_OK and a
 * device_name extra.
 */
public class IdentificationAttendanceActivity extends AppCompatActivity {

    SPClass spClass  = new SPClass(this);
    FunctionsApp functionsapp = new FunctionsApp(this);
    BaseApp baseApp = new BaseApp(this);

    /*  Engine, dpi and others */
    private TextView m_selectedDevice;
    /**
     * Reader name taken from the extras. It is cleared to an empty string when opening or
     * capturing fails, and it is returned to the caller in onBackPressed.
     */
    private String m_deviceName = "";
    private Button m_back;
    private TextView m_title;
    private View popupInputDialogView;
    private ImageView m_imgView;
    private TextView m_text;
    /**
     * Header text, written to m_text by every UpdateGUI call unless globalError replaces it.
     */
    private String m_textString;
    private TextView m_text_conclusion;
    /**
     * Result message written by the capture thread and shown by UpdateGUI on the UI thread.
     */
    private String m_text_conclusionString;
    /**
     * Emptied at the start of each capture and filled when an engine step throws. When it is not
     * empty, the conclusion text shows it instead of the match message.
     */
    private String m_enginError;
    /**
     * Assigned only by the outer catch of the capture loop and never reset, so once set, every
     * later UpdateGUI shows it in the header.
     */
    private String globalError = null;
    /**
     * Opened with exclusive priority in onCreate; onBackPressed cancels any pending capture and
     * closes it.
     */
    private Reader m_reader = null;
    /**
     * First resolution reported by the reader, passed to every Capture call.
     */
    private int m_DPI = 0;
    /**
     * Starts as the black placeholder and is replaced by the image of each capture the engine
     * processes.
     */
    private Bitmap m_bitmap = null;
    /**
     * Stop flag for the capture loop. onBackPressed sets it before cancelling, so the exception
     * that cancel causes is told apart from a real failure.
     */
    private boolean m_reset = false;
    private Engine m_engine = null;
    /**
     * Candidates from the last Identify; each fmd_index points into m_fmds_temp.
     */
    private Engine.Candidate[] results = null;
    private Fmd m_fmd1 = null;
    private Fmd m_fmd2 = null;
    private Fmd m_fmd3 = null;
    private Fmd m_fmd4 = null;
    private boolean m_first = true;
    /**
     * -1 means Identify returned no candidate; any other value comes from Compare against the best
     * candidate.
     */
    private int m_score = -1;
    private Reader.CaptureResult cap_result = null;
    /**
     * Gallery of this employee's decoded templates, built once in onCreate and read by the capture
     * thread on every Identify.
     */
    Fmd[] m_fmds_temp;
    /**
     * Slots for up to ten decoded templates, filled in the order of the fingerprint query; only
     * the first min(countFingers, 10) are assigned.
     */
    Fmd decodedTemplate = null;
    Fmd decodedTemplate2 = null;
    Fmd decodedTemplate3 = null;
    Fmd decodedTemplate4 = null;
    Fmd decodedTemplate5 = null;
    Fmd decodedTemplate6 = null;
    Fmd decodedTemplate7 = null;
    Fmd decodedTemplate8 = null;
    Fmd decodedTemplate9 = null;
    Fmd decodedTemplate10= null;
    /**
     * Confirm dialog, kept in a field so the Cancel button can close it; each
     * showDialogConfirmMovimient replaces it.
     */
    AlertDialog alert;

    // /  Realm variables /
    private Realm realm;

    // / General variables /
    ProgressDialog barLoading;
    /**
     * Rebound to the buttons of each newly inflated confirm dialog.
     */
    Button btnOk, btnCancel;
    /**
     * statusAuth drives UpdateGUI: 1 waiting (gray), 2 verified (green), 3 rejected (red). nUser
     * comes from shared preferences and fingerUserId from the extras.
     */
    int countFingers, nUser, fingerUserId, statusAuth, soundEffect;
    /**
     * nextMovimient decides which options controlOptions enables. nameMovimientDB is set by
     * optionClicked and is what saveMovimientDB sends; it starts as "Sin Registrar".
     */
    String namePerson, base64Photo, nextMovimient, nameMovimientDB = "Sin Registrar";

    // / Layouts /
    LinearLayout layoutTexts, layoutMovimient, layoutEntryTurn, layoutExitFood, layoutExitPermission, layoutExitTurn, layoutEntryFood, layoutEntryPermission;

    // / TextViews/
    TextView txtName, txtTitleDepartment, txtTitleJob, txtViewTextConfirm;
    TextView txtEntryTurn, txtExitTurn, txtExitFood, txtEntryFood, txtExitPermission, txtEntryPermission;

    // / ImageViews /
    ImageView imgBigEntryTurn, imgBigExitTurn, imgBigExitFood, imgBigEntryFood, imgBigExitPermission, imgBigEntryPermission;
    /**
     * imgStatus shows the gray, green or red fingerprint for statusAuth.
     */
    ImageView imgPhoto, imgStatus, imgFinger;

    // / Media Players /
    MediaPlayer ring;

    // / Realm Objects /
    RealmResults<UserData> usersData;
    /**
     * Templates of the employee, each holding a Base64 template string.
     */
    RealmResults<Fingerprints> fingerprints;

    /**
     * Reads the extras, binds the finger image and the two text views that UpdateGUI writes, and
     * draws them once. It runs from onCreate and again from onConfigurationChanged, so it must
     * only touch views that exist in activity_identification.
     */
    private void initializeActivity()
    {
        m_enginError = "";
        // getExtras() is dereferenced directly, so launching without extras throws here.
        m_deviceName = getIntent().getExtras().getString("device_name");
        fingerUserId = getIntent().getExtras().getInt("fingerUserId");
        nextMovimient = getIntent().getExtras().getString("nextMovimient");

        // The placeholder is decoded only while no bitmap exists, so a configuration change keeps
        // showing the last captured image.
        if (m_bitmap == null)
        {
            m_bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.black);
        }

        m_imgView = findViewById(R.id.imgFinger);
        m_imgView.setImageBitmap(m_bitmap);
        m_text = findViewById(R.id.txtTitleHead);
        m_text_conclusion = findViewById(R.id.txtTitleText);
        UpdateGUI();
        // Every Capture call in the loop reads this shared setting.
        Globals.DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identification);

        // Set before initializeActivity so its first UpdateGUI already shows the prompt.
        m_textString = "Coloca el dedo en el lector";
        // Realm.init must run before getDefaultInstance or no default configuration exists.
        Realm.init(this);
        realm = Realm.getDefaultInstance();

        // / TextViews /
        txtName = findViewById(R.id.txtTitleUser);

        // / Images /
        imgPhoto = findViewById(R.id.imgPhoto);
        imgStatus = findViewById(R.id.imgStatus);
        imgFinger = findViewById(R.id.imgFinger);

        // / Text /
        txtTitleJob = findViewById(R.id.txtTitleJob);
        txtTitleDepartment = findViewById(R.id.txtTitleDepartment);

        // / Layouts /
        layoutTexts = findViewById(R.id.layoutTexts);
        layoutMovimient = findViewById(R.id.layoutMovimient);
        layoutEntryTurn = findViewById(R.id.layoutEntryTurn);
        layoutExitFood = findViewById(R.id.layoutExitFood);
        layoutExitPermission = findViewById(R.id.layoutExitPermission);
        layoutExitTurn = findViewById(R.id.layoutExitTurn);
        layoutEntryFood = findViewById(R.id.layoutEntryFood);
        layoutEntryPermission = findViewById(R.id.layoutEntryPermission);

        // / Images /
        imgBigEntryTurn = findViewById(R.id.imgBigEntryTurn);
        imgBigExitTurn = findViewById(R.id.imgBigExitTurn);
        imgBigExitFood = findViewById(R.id.imgBigExitFood);
        imgBigEntryFood = findViewById(R.id.imgBigEntryFood);
        imgBigExitPermission = findViewById(R.id.imgBigExitPermission);
        imgBigEntryPermission = findViewById(R.id.imgBigEntryPermission);

        // / TextViews /
        txtEntryTurn = findViewById(R.id.txtEntryTurn);
        txtExitTurn = findViewById(R.id.txtExitTurn);
        txtExitFood = findViewById(R.id.txtExitFood);
        txtEntryFood = findViewById(R.id.txtEntryFood);
        txtExitPermission = findViewById(R.id.txtExitPermission);
        txtEntryPermission = findViewById(R.id.txtEntryPermission);

        // / User ID /
        nUser = spClass.intGetSP("user");
        // Starts in the waiting state so the first UpdateGUI shows the gray fingerprint and no
        // options.
        statusAuth = 1;


        // / Start no visible Layouts /
        visibilityLayouts(0);

        // / Start with disabled the options /
        disabledOptions();

        // / Dp Code
        initializeActivity();
        try
        {
            // Any failure in these four steps lands in the catch, including a reader name that
            // Globals cannot resolve.
            m_reader = Globals.getInstance().getReader(m_deviceName, getApplicationContext());
            m_reader.Open(Reader.Priority.EXCLUSIVE);
            m_DPI = Globals.GetFirstDPI(m_reader);
            m_engine = UareUGlobal.GetEngine();
        }
        catch (Exception e)
        {
            Log.w("UareUSampleJava", "error during init of reader");
            m_deviceName = "";
            baseApp.showToast("Se está terminando de configurar el dispositivo, inténtalo de nuevo.");
            // This return skips template loading, the capture thread, the option listeners and the
            // MediaPlayer, leaving only the toast and the views.
            return;
        }

        try
        {
            // / Realm databases /
            if (getIntent().getExtras() != null)
            {
                realm = Realm.getDefaultInstance();
                // Sorted by fecha_registro descending, so get(0) below is the most recent record
                // for this employee and user_id.
                usersData = realm.where(UserData.class).equalTo("usuario", fingerUserId).sort("fecha_registro", Sort.DESCENDING).equalTo("user_id", nUser).findAll();

                int countUsers = usersData.size();
                // No profile row: a toast and finish() are requested, and onCreate carries on with
                // the fingerprint query.
                if (countUsers == 0)
                {
                    baseApp.showToast("No existe información de este usuario, por favor, vuelve e inténtalo de nuevo.");
                    finish();
                }
                else
                {
                    // Get name and others data from Realm
                    txtName.setText("Hola, \n" + usersData.get(0).getNombre().trim());
                    txtTitleJob.setText(usersData.get(0).getNombre_puesto().trim());
                    txtTitleDepartment.setText(usersData.get(0).getNombre_departamento().trim());

                    // Get image
                    if (!usersData.get(0).getImagen64().isEmpty())
                    {
                        // The decoded photo is scaled to 150x150 and clipped to a circle.
                        RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(baseApp.getBitmapBase64(usersData.get(0).getImagen64()), 150, 150, true));
                        mDrawable.setCircular(true);
                        imgPhoto.setImageDrawable(mDrawable);
                    }
                }
            }
            else
            {
                // Only reached when there are no extras, which initializeActivity would already
                // have failed on.
                namePerson = "";
                base64Photo = "";
            }
        }
        catch (Exception ex)
        {
            baseApp.showAlertDialog("error", "Ocurrió un error", "Reporta el siguiente error al dpto de Sistemas " + ex, true);
        }


        try
        {
            // / Gets Fingerprints /
            if (fingerUserId != 0)
            {
                fingerprints = realm.where(Fingerprints.class).equalTo("usuario", fingerUserId).findAll();
            }
            else
            {
                fingerprints = realm.where(Fingerprints.class).equalTo("usuario", 1).findAll();
            }
            // The count picks the switch case below; for example 3 fills decodedTemplate to
            // decodedTemplate3 and a three-element gallery.
            countFingers = fingerprints.size();

            if (countFingers == 0)
            {
                baseApp.showToast("No existe información de este usuario, por favor, vuelve e inténtalo de nuevo.");
                // onBackPressed cancels and closes the just-opened reader and returns to the
                // caller; the return keeps the capture thread from starting.
                onBackPressed();
                return;
            }
            else
            {
                // java.util.Base64 exists only from API 26, so decoding is limited to Oreo and
                // above; below that m_fmds_temp is not built here.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    try
                    {
                        // Each case Base64-decodes a stored template and imports it as ANSI 378,
                        // the same format CreateFmd uses for live captures, so Identify compares
                        // like with like.
                        switch (countFingers)
                        {
                            case 1:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate};
                                break;

                            case 2:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2};
                                break;

                            case 3:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3};
                                break;

                            case 4:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4};
                                break;

                            case 5:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                decodedTemplate5 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(4).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4, decodedTemplate5};
                                break;

                            case 6:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                decodedTemplate5 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(4).getPlantilla64()));
                                decodedTemplate6 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(5).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4, decodedTemplate5, decodedTemplate6};
                                break;

                            case 7:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                decodedTemplate5 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(4).getPlantilla64()));
                                decodedTemplate6 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(5).getPlantilla64()));
                                decodedTemplate7 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(6).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4, decodedTemplate5, decodedTemplate6, decodedTemplate7};
                                break;

                            case 8:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                decodedTemplate5 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(4).getPlantilla64()));
                                decodedTemplate6 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(5).getPlantilla64()));
                                decodedTemplate7 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(6).getPlantilla64()));
                                decodedTemplate8 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(7).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4, decodedTemplate5, decodedTemplate6, decodedTemplate7, decodedTemplate8};
                                break;

                            case 9:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                decodedTemplate5 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(4).getPlantilla64()));
                                decodedTemplate6 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(5).getPlantilla64()));
                                decodedTemplate7 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(6).getPlantilla64()));
                                decodedTemplate8 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(7).getPlantilla64()));
                                decodedTemplate9 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(8).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4, decodedTemplate5, decodedTemplate6, decodedTemplate7, decodedTemplate8, decodedTemplate9};
                                break;

                            case 10:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                decodedTemplate5 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(4).getPlantilla64()));
                                decodedTemplate6 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(5).getPlantilla64()));
                                decodedTemplate7 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(6).getPlantilla64()));
                                decodedTemplate8 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(7).getPlantilla64()));
                                decodedTemplate9 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(8).getPlantilla64()));
                                decodedTemplate10 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(9).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4, decodedTemplate5, decodedTemplate6, decodedTemplate7, decodedTemplate8, decodedTemplate9, decodedTemplate10};
                                break;

                            // More than ten stored templates: only the first ten enter the
                            // gallery, for example 12 rows give a ten-element array.
                            default:
                                decodedTemplate = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(0).getPlantilla64()));
                                decodedTemplate2 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(1).getPlantilla64()));
                                decodedTemplate3 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(2).getPlantilla64()));
                                decodedTemplate4 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(3).getPlantilla64()));
                                decodedTemplate5 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(4).getPlantilla64()));
                                decodedTemplate6 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(5).getPlantilla64()));
                                decodedTemplate7 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(6).getPlantilla64()));
                                decodedTemplate8 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(7).getPlantilla64()));
                                decodedTemplate9 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(8).getPlantilla64()));
                                decodedTemplate10 = obtenerHuellaFmd(Base64.getDecoder().decode(fingerprints.get(9).getPlantilla64()));
                                m_fmds_temp = new Fmd[]{decodedTemplate, decodedTemplate2, decodedTemplate3, decodedTemplate4, decodedTemplate5, decodedTemplate6, decodedTemplate7, decodedTemplate8, decodedTemplate9, decodedTemplate10};
                                break;
                        }
                    }
                    catch (UareUException e)
                    {
                        // If any import throws, the switch stops at that template and m_fmds_temp
                        // is not assigned by this run.
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            baseApp.showAlert("Error", "Error: " + ex);
        }


        // Capture blocks, so it runs on its own thread; results reach the views only through
        // runOnUiThread at the end of each pass.
        new Thread(() ->
        {
            // Cleared at start so the loop runs until onBackPressed or a failed capture sets it.
            m_reset = false;

            while (!m_reset)
            {
                try
                {
                    try
                    {
                        // A timeout of -1 waits without limit for a finger; only a capture or
                        // CancelCapture ends the wait.
                        cap_result = m_reader.Capture(Fid.Format.ANSI_381_2004, Globals.DefaultImageProcessing, m_DPI, -1);
                    }
                    catch (Exception ex)
                    {
                        // An exception while m_reset is still false means capture failed on its
                        // own. The device name is cleared and the activity leaves through
                        // onBackPressed. When m_reset is already true, the exception comes from
                        // CancelCapture and is ignored. Either way no earlier capture is used again.
                        cap_result = null;
                        if (!m_reset)
                        {
                            Log.w("UareUSampleJava", "error during capture: " + ex.toString());
                            m_deviceName = "";
                            onBackPressed();
                        }
                    }

                    // A pass with no image skips processing and UpdateGUI and goes straight back
                    // to waiting.
                    if (cap_result == null || cap_result.image == null) continue;

                    try
                    {
                        m_enginError = "";
                        // Only the first view of the captured image is shown, converted from raw
                        // pixels with its own width and height.
                        m_bitmap = Globals.GetBitmapFromRaw(cap_result.image.getViews()[0].getImageData(),
                                cap_result.image.getViews()[0].getWidth(),
                                cap_result.image.getViews()[0].getHeight());

                        // The live template uses ANSI 378, the format the stored gallery was
                        // imported in.
                        Fmd m_temp = m_engine.CreateFmd(cap_result.image, Fmd.Format.ANSI_378_2004);

                        // Searches the whole gallery with threshold 100000 and returns at most 2
                        // candidates, best first.
                        results = m_engine.Identify(m_temp, 0, m_fmds_temp, 100000, 2);
                        if (results.length != 0)
                        {
                            // Compares the live template with the best candidate's gallery entry.
                            // Only the -1 sentinel is tested below, so verification depends on
                            // Identify returning a candidate.
                            m_score = m_engine.Compare(m_fmds_temp[results[0].fmd_index], 0, m_temp, 0);
                        }
                        else
                        {
                            m_score = -1;
                        }

                        // The quality text is shown only when a later step throws; otherwise one
                        // of the two messages below replaces it.
                        m_text_conclusionString = Globals.QualityToString(cap_result);
                        DecimalFormat decFormat = new DecimalFormat("##.######");

                        // Verified moves statusAuth to 2, so UpdateGUI shows the movement options;
                        // a miss moves it to 3 and hides them.
                        if (m_score != -1)
                        {
                            m_text_conclusionString = "El usuario fue verificado con éxito";
                            statusAuth = 2;
                            // The previous player is stopped and released before a new one is
                            // created, so only one MediaPlayer is held at a time.
                            ring.stop();
                            ring.release();
                            ring = MediaPlayer.create(this, R.raw.correct);
                            ring.start();
                        }
                        else
                        {
                            m_text_conclusionString = "La huella ingresada no coincide con ninguna del usuario.";
                            statusAuth = 3;
                            ring.stop();
                            ring.release();
                            ring = MediaPlayer.create(this, R.raw.denied);
                            ring.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any engine or sound failure is kept as text; statusAuth keeps its last
                        // value because the assignment above may not have run.
                        m_enginError = ex.toString();
                        Log.w("UareUSampleJava", "Engine error: " + ex.toString());
                    }

                    // An engine error overrides whatever conclusion text was set in this pass.
                    if (!m_enginError.isEmpty())
                    {
                        m_text_conclusionString = "Engine: " + m_enginError;
                    }
                }
                catch (Exception ex)
                {
                    // Failures outside the inner handlers are kept and shown as the global error
                    // on every later UpdateGUI.
                    globalError = ex.toString();
                }

                // Views may only be touched on the UI thread, so the refresh is posted there after
                // every processed capture.
                runOnUiThread(this::UpdateGUI);
            }
        }).start();


        // Each option passes a fixed key that optionClicked maps to a label and a stored-procedure
        // movement name.
        layoutEntryTurn.setOnClickListener(v -> optionClicked("entryTurn"));

        layoutExitFood.setOnClickListener(v -> optionClicked("exitFood"));

        layoutExitPermission.setOnClickListener(v -> optionClicked("exitPermission"));

        layoutExitTurn.setOnClickListener(v -> optionClicked("exitTurn"));

        layoutEntryFood.setOnClickListener(v -> optionClicked("entryFood"));

        layoutEntryPermission.setOnClickListener(v -> optionClicked("entryPermission"));

        // Created but not started, so the first verdict in the capture loop has a player to stop
        // and release.
        ring = MediaPlayer.create(this, R.raw.correct);
    }

    /**
     * Imports raw ANSI 378 template bytes as an Fmd, keeping the same format on input and output;
     * import errors surface as UareUException.
     */
    public Fmd obtenerHuellaFmd(byte[] huella) throws UareUException
    {
        return UareUGlobal.GetImporter().ImportFmd(huella, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
    }

    /**
     * Copies the shared capture state into the views and then applies statusAuth. Must run on the
     * UI thread; the capture thread posts it after every processed capture.
     */
    public void UpdateGUI()
    {
        m_imgView.setImageBitmap(m_bitmap);
        m_imgView.invalidate();
        m_text_conclusion.setText(m_text_conclusionString);
        m_text.setText(m_textString);

        // The global error replaces the header prompt just written above.
        if (globalError != null)
            m_text.setText("Error global:" + globalError);

        // Any value other than 1, 2 or 3 leaves the status image and options as they are.
        switch (statusAuth)
        {
            case 1:
                imgStatus.setImageResource(R.drawable.fingerprint_gray);
                break;

            case 2:
                imgStatus.setImageResource(R.drawable.fingerprint_green);
                visibilityLayouts(1);
                // All options are disabled first, so controlOptions enables exactly the set for
                // nextMovimient and nothing left over from before.
                disabledOptions();
                controlOptions();
                break;

            case 3:
                imgStatus.setImageResource(R.drawable.fingerprint_red);
                // A rejected scan after a verified one hides the options layout and withdraws all
                // options again.
                visibilityLayouts(0);
                disabledOptions();
                break;
        }
    }

    /**
     * 0 shows the greeting texts and hides the movement options, 1 does the opposite, and any
     * other value changes nothing.
     */
    public void visibilityLayouts(int status)
    {
        if (status == 0)
        {
            layoutTexts.setVisibility(View.VISIBLE);
            layoutMovimient.setVisibility(View.GONE);
        }
        else if (status == 1)
        {
            layoutTexts.setVisibility(View.GONE);
            layoutMovimient.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables or disables one movement option by its key, switching clickability, icon and text
     * color together. Unknown keys fall to the default and change nothing.
     */
    public void layoutMovimientStatus(String movimient, boolean status)
    {
        try
        {

            switch (movimient)
            {
                case "entryTurn":

                    if (status)
                    {
                        layoutEntryTurn.setClickable(true);
                        imgBigEntryTurn.setImageResource(R.drawable.icobig_pass);
                        txtEntryTurn.setTextColor(getResources().getColor(R.color.black));
                    }
                    else
                    {
                        layoutEntryTurn.setClickable(false);
                        imgBigEntryTurn.setImageResource(R.drawable.icobig_pass_disabled);
                        txtEntryTurn.setTextColor(getResources().getColor(R.color.gray));
                    }
                    break;

                case "exitFood":

                    if (status)
                    {
                        layoutExitFood.setClickable(true);
                        imgBigExitFood.setImageResource(R.drawable.icobig_food);
                        txtExitFood.setTextColor(getResources().getColor(R.color.black));
                    }
                    else
                    {
                        layoutExitFood.setClickable(false);
                        imgBigExitFood.setImageResource(R.drawable.icobig_food_disabled);
                        txtExitFood.setTextColor(getResources().getColor(R.color.gray));
                    }
                    break;

                case "exitPermission":

                    if (status)
                    {
                        layoutExitPermission.setClickable(true);
                        imgBigExitPermission.setImageResource(R.drawable.icobig_exit);
                        txtExitPermission.setTextColor(getResources().getColor(R.color.black));
                    }
                    else
                    {
                        layoutExitPermission.setClickable(false);
                        imgBigExitPermission.setImageResource(R.drawable.icobig_exit_disabled);
                        txtExitPermission.setTextColor(getResources().getColor(R.color.gray));
                    }
                    break;

                case "exitTurn":

                    if (status)
                    {
                        layoutExitTurn.setClickable(true);
                        imgBigExitTurn.setImageResource(R.drawable.icobig_exit2);
                        txtExitTurn.setTextColor(getResources().getColor(R.color.black));
                    }
                    else
                    {
                        layoutExitTurn.setClickable(false);
                        imgBigExitTurn.setImageResource(R.drawable.icobig_exit2_disabled);
                        txtExitTurn.setTextColor(getResources().getColor(R.color.gray));
                    }
                    break;

                case "entryFood":

                    if (status)
                    {
                        layoutEntryFood.setClickable(true);
                        imgBigEntryFood.setImageResource(R.drawable.icobig_entry2);
                        txtEntryFood.setTextColor(getResources().getColor(R.color.black));
                    }
                    else
                    {
                        layoutEntryFood.setClickable(false);
                        imgBigEntryFood.setImageResource(R.drawable.icobig_entry2_disabled);
                        txtEntryFood.setTextColor(getResources().getColor(R.color.gray));
                    }
                    break;

                case "entryPermission":

                    if (status)
                    {
                        layoutEntryPermission.setClickable(true);
                        imgBigEntryPermission.setImageResource(R.drawable.icobig_entry);
                        txtEntryPermission.setTextColor(getResources().getColor(R.color.black));
                    }
                    else
                    {
                        layoutEntryPermission.setClickable(false);
                        imgBigEntryPermission.setImageResource(R.drawable.icobig_entry_disabled);
                        txtEntryPermission.setTextColor(getResources().getColor(R.color.gray));
                    }
                    break;
                // Unknown keys, such as a misspelled one, are silently ignored.
                default:

                    break;
            }
        }
        catch (Exception ex)
        {
            baseApp.showAlert("Error", "Ocurrió un error, repórtalo: " + ex);
        }

    }

    /**
     * Enables the options allowed by nextMovimient, after disabledOptions has cleared them all.
     * For example "Salida_Comida" enables permission exit, food exit and turn exit;
     * "Entrada_Turno" enables only turn entry; "Entrada_Permiso" enables only permission entry. A
     * null nextMovimient throws on equals and ends in the toast.
     */
    public void controlOptions()
    {
        try
        {
            // Next movimient is a permission entry: enable the permission entry option
            if (nextMovimient.equals("Entrada_Permiso"))
            {
                layoutMovimientStatus("entryPermission", true);
            }
            // Next movimient is a turn entry: no permission option is enabled
            else if (nextMovimient.equals("Entrada_Turno"))
            {
            }
            // Any other movimient: enable the permission exit option
            else
            {
                layoutMovimientStatus("exitPermission", true);
            }


            // Adds the regular movement options on top of the permission option chosen above;
            // values not listed add nothing.
            switch (nextMovimient)
            {
                case "Salida_Comida":
                    layoutMovimientStatus("exitFood", true);
                    layoutMovimientStatus("exitTurn", true);
                    break;

                case "Salida_Turno":
                    layoutMovimientStatus("exitTurn", true);
                    break;

                case "Entrada_Comida":
                    layoutMovimientStatus("entryFood", true);
                    break;

                case "Entrada_Turno":
                    layoutMovimientStatus("entryTurn", true);
                    break;

            }
        }
        catch (Exception e)
        {
            baseApp.showToast("Ocurrió un error");
        }

    }

    /**
     * Puts all six options into their disabled look and non-clickable state.
     */
    public void disabledOptions()
    {
        try
        {
            layoutMovimientStatus("entryTurn", false);
            layoutMovimientStatus("exitFood", false);
            layoutMovimientStatus("exitPermission", false);
            layoutMovimientStatus("exitTurn", false);
            layoutMovimientStatus("entryFood", false);
            layoutMovimientStatus("entryPermission", false);
        }
        catch (Exception ex)
        {
            baseApp.showToast("Ocurrió el error: " + ex);
        }
    }

    /**
     * Maps an option key to the label shown in the dialog and stores the movement name in
     * nameMovimientDB for the later save. An unknown key gives "Sin Registrar" for both.
     */
    public void optionClicked(String option)
    {
        String textAlert;

        switch (option)
        {
            case "entryTurn":
                textAlert = "Entrada turno";
                nameMovimientDB = "Entrada_Turno";
                break;

            case "exitFood":
                textAlert = "Salida comida";
                nameMovimientDB = "Salida_Comida";
                break;


            case "exitPermission":
                textAlert = "Salida permiso";
                nameMovimientDB = "Salida_Permiso";
                break;

            case "exitTurn":
                textAlert = "Salida turno";
                nameMovimientDB = "Salida_Turno";
                break;

            case "entryFood":
                textAlert = "Entrada comida";
                nameMovimientDB = "Entrada_Comida";
                break;

            case "entryPermission":
                textAlert = "Entrada permiso";
                nameMovimientDB = "Entrada_Permiso";
                break;

            default:
                textAlert = "Sin Registrar";
                nameMovimientDB = "Sin Registrar";
                break;
        }

        // The save itself waits for the OK button of this dialog.
        showDialogConfirmMovimient(textAlert);
    }

    /**
     * Inflates a new confirm dialog on every call and stores it in alert so Cancel can close it.
     * OK starts the delayed save, which reads nameMovimientDB as optionClicked left it.
     */
    public void showDialogConfirmMovimient(String textAlert)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customLayout  = getLayoutInflater().inflate(R.layout.dialog_confirm_movimient, null);
        builder.setView(customLayout);

        txtViewTextConfirm = customLayout.findViewById(R.id.txtViewTextConfirm);
        btnOk = customLayout.findViewById(R.id.btnOk);
        btnCancel = customLayout.findViewById(R.id.btnCancel);

        txtViewTextConfirm.setText("Has seleccionado " + textAlert + ", ¿desea continuar?");

        // OK does not close this dialog itself; the save path leaves the activity on success.
        btnOk.setOnClickListener(view -> backgroundProcess("saveMovimientDB"));
        btnCancel.setOnClickListener(view -> alert.cancel());

        // Created after the listeners are set; the Cancel lambda reads alert only when tapped, by
        // which time it holds this dialog.
        alert = builder.create();
        alert.show();
    }

    /**
     * Sends the employee id and the movement name to the stored procedure and reads its "exito"
     * column. A 1 shows a toast and leaves through onBackPressed; any other value shows an error
     * alert. Expects barLoading to exist, as backgroundProcess creates it first.
     */
    public void saveMovimientDB(String option)
    {
        try
        {
            // Only an empty name is rejected here; "Sin Registrar" from an unknown option is sent
            // like any other.
            if (option.equals(""))
            {
                baseApp.showAlert("Error", "Ocurrió un error al obtener la opción seleccionada, inténtalo de nuevo.");
            }
            else
            {
                // A null statement means the helper could not prepare the call.
                PreparedStatement loComando = baseApp.execute_SP("EXECUTE ERP_CIE.dbo.Guarda_Movimiento_Personal ?, ?");
                if (loComando == null)
                {
                    baseApp.showToast("Error al Crear SP Guarda_Movimiento_Personal");
                }
                else
                {
                    try
                    {
                        // Parameter 1 is the employee id from the extras and parameter 2 the
                        // movement name, in the procedure's parameter order.
                        loComando.setInt(1, fingerUserId);
                        loComando.setString(2, option);

                        ResultSet Datos = loComando.executeQuery();
                        // Every returned row is checked, so several rows would give several toasts
                        // or alerts.
                        while (Datos.next())
                        {
                            if (Datos.getInt("exito") == 1)
                            {
                                baseApp.showToast("Movimiento guardado con éxito");
                                // Success leaves the screen at once, which also cancels capture
                                // and closes the reader.
                                onBackPressed();
                            }
                            else
                            {
                                baseApp.showAlert("Error al guardar", "Ocurrió un error al guardar el movimiento");
                            }
                        }

                        // Closes the progress dialog here; backgroundProcess calls dismiss again
                        // after this returns.
                        if (barLoading.isShowing())
                        {
                            barLoading.dismiss();
                        }
                    }
                    catch (Exception ex)
                    {
                        baseApp.showAlert("Error", "Error en SP Guarda_Movimiento_Personal, reporta el siguiente error al departamento de Sistemas: " + ex);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            baseApp.showAlert("Error", "Ocurrió un error al guardar el movimiento: " + ex);
        }
    }

    /**
     * Shows a non-cancellable progress dialog and, after a delay, checks the server and network
     * before running the named process. Only "saveMovimientDB" is handled; any other name does
     * nothing beyond showing and closing the progress dialog.
     */
    public void backgroundProcess(String process)
    {
        barLoading = new ProgressDialog(this);
        barLoading.setMessage("Espera unos momentos...");
        barLoading.setCancelable(false);
        barLoading.show();

        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper with a 1000 ms delay lets the progress dialog draw before the
        // blocking work runs on the UI thread.
        handler.postDelayed(() -> {
            try
            {
                // The server check comes first, so the network-off message appears only when the
                // server check passes.
                if (baseApp.verifyServerConnection())
                {
                    if (baseApp.isOnline(this))
                    {
                        switch (process)
                        {
                            case "saveMovimientDB":
                                saveMovimientDB(nameMovimientDB);
                                break;
                        }
                    }
                    else
                    {
                        baseApp.showAlertDialog("error", "Error al cargar", "Prende tu señal de datos o conéctate a una red WIFI para poder descargar los datos", true);
                    }
                }
                else
                {
                    baseApp.showAlertDialog("error", "Error al cargar", "No hay conexión al Servidor, reconfigura los datos de conexión e inténtalo de nuevo.", true);
                }
            }
            catch (Exception ex)
            {
                baseApp.showAlert("Error", "Ocurrió un error al cargar los Datos, reporta el siguiente error al Dpto de Sistemas: " + ex);
            }

            // Always reached after the try block, so the progress dialog is closed on success,
            // failure and unmatched process names.
            barLoading.dismiss();
        }, 1000);
    }

    /**
     * Single exit path, also called by the capture thread and the save flow. It stops the loop,
     * releases the reader and returns device_name to the caller.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            // Set before CancelCapture so the capture thread reads the resulting exception as a
            // cancel and does not call onBackPressed again.
            m_reset = true;
            try
            {
                m_reader.CancelCapture();
            }
            catch (Exception ex)
            {
            }
            // Close runs even when cancelling failed, because that exception is swallowed above; a
            // failing Close only logs.
            m_reader.Close();
        }
        catch (Exception e)
        {
            Log.w("UareUSampleJava", "error during reader shutdown");
        }
        Intent resultIntent = new Intent();
        // An empty name here tells the caller that opening or capturing failed.
        resultIntent.putExtra("device_name", m_deviceName);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Runs instead of recreation when the activity handles the change itself. The layout is
     * inflated again, and initializeActivity rebinds the finger image and texts that UpdateGUI
     * writes, then redraws them from the kept state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        //not the whole activity will be re-created
        setContentView(R.layout.activity_identification);
        initializeActivity();
    }
}
