/*
 * Runs a three-step fingerprint enrollment screen. The operator types a user number of up to four
 * digits on an on-screen keypad, and a stored procedure checks it on the server. After the
 * operator confirms the person, their saved fingers are downloaded into Realm and shown green on
 * two hand diagrams. Picking a finger and pressing next sets threadRunning and starts a thread in
 * which the DigitalPersona engine builds an ANSI 378 enrollment template from reader captures that
 * EnrollmentCallback supplies. The callback hands each finished template to the UI thread through
 * m_enrollment_fmd_to_send and UpdateGUI, which stores it Base64-encoded in Realm, uploads every
 * pending row, clears that table and reloads the finger colors. Server steps go through
 * backgroundProcess, which dispatches by name after a one-second delay and a connectivity check;
 * threadRunning is set by thirdStep and cleared by initializeProcess, secondStep, saveLocalFMD,
 * onBackPressed and the capture error path.
 */
package com.zallalio.checadorts.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUGlobal;
import com.zallalio.checadorts.R;
import com.zallalio.checadorts.application.BaseApp;
import com.zallalio.checadorts.application.ConnectionClass;
import com.zallalio.checadorts.application.FunctionsApp;
import com.zallalio.checadorts.application.Globals;
import com.zallalio.checadorts.application.SPClass;
import com.zallalio.checadorts.models.Fingerprints;
import com.zallalio.checadorts.models.Fingers;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

/**
 * Keeps all enrollment state in fields shared by two threads: the UI thread runs the activity
 * methods, and the enrollment thread runs startThreadEnroll's loop and EnrollmentCallback.GetFmd.
 */
public class AddEnrollmentActivity extends AppCompatActivity implements RealmChangeListener<RealmResults<Fingers>> {

    /**
     * Prompts shown in txtViewText: txtFirst on the keypad step, txtSecond on the hand step,
     * txtThird while capturing, and txtThirdNext after each capture while a template is still
     * incomplete.
     */
    String txtHardwareDisconnect = "El detector de Huellas no está conectado, vuelve y reconfigura de nueva el hadware.";
    String txtFirst = "Para comenzar, escribe el usuario de la persona y confirma su nombre.";
    String txtSecond = "Selecciona el dedo a registrar.\nLos dedos de color verde ya han sido guardados, pero puedes remplazarlos. Se pintará de color azul el dedo que selecciones.\n";
    String txtThird = "Coloque el dedo seleccionado en el detector hasta que se muestre una alerta de confirmación.";
    String txtThirdNext = "Continúe colocando el dedo seleccionado en el detector hasta que se muestre una alerta de confirmación.";

    /**
     * Display labels for finger numbers 1 to 10, read by setTextFingerSelected; the same numbers
     * are what fingerSelected holds and what paintColorFinger and clickedFinger take.
     */
    String finger1 ="Pulgar Izquierdo";
    String finger2 = "Índice Izquierdo";
    String finger3 = "Medio Izquierdo";
    String finger4 = "Anular Izquierdo";
    String finger5 = "Meñique Izquierdo";
    String finger6 = "Meñique Derecho";
    String finger7 = "Anular Derecho";
    String finger8 = "Medio Derecho";
    String finger9 = "Índice Derecho";
    String finger10 = "Pulgar Derecho";

    /**
     * strUser is the keypad buffer of at most four digits; nUser comes from the preference "user"
     * and goes into each downloaded Fingers row; nUserSaved is the number the server lookup
     * returns and keys every Realm query and upload; fingerSelected is 0 for none, else 1 to 10.
     */
    String strUser = "";
    int nUser, nUserSaved = 0, fingerSelected = 0;

    //Variables del DP SDK
    String DPusbDeviceName = "";
    /**
     * Opened in initializeDPSDK; if that fails it can stay null, and the CancelCapture and Close
     * calls on it sit inside try blocks.
     */
    private Reader DPReader = null;
    /**
     * First resolution the reader reports; GetFmd passes it to every Capture call.
     */
    private int DPDPI = 0;
    private Engine DPEngine = null;
    /**
     * Written on the UI thread and read by both capture loops; clearing it ends the
     * startThreadEnroll loop before its next round and the GetFmd loop at its next check.
     */
    private boolean threadRunning = false;
    /**
     * Captures that produced features in the current enrollment round; reset to 0 when a round
     * finishes or throws, so a nonzero value with no finished template means a round is in
     * progress.
     */
    private int m_current_fmds_count = 0;
    /**
     * Set by the enrollment thread when CreateEnrollmentFmd returns; the next GetFmd call moves it
     * to m_enrollment_fmd_to_send and clears it.
     */
    private Fmd m_enrollment_fmd = null;
    /**
     * Handoff slot read by UpdateGUI on the UI thread; saveLocalFMD nulls it after the write so
     * one template is stored once.
     */
    private Fmd m_enrollment_fmd_to_send = null;
    private boolean DPSuccess = false;
    /**
     * Byte length of the last finished template.
     */
    private int m_templateSize = 0;
    /**
     * m_textString is computed by GetFmd off the UI thread and shown by UpdateGUI; m_enginError
     * holds the last feature-extraction error, empty when the last extraction worked.
     */
    private String m_textString = txtFirst, m_enginError = "", m_text_conclusionString;
    private Reader.CaptureResult cap_result = null;
    /**
     * Starts true and is set false, never back, by the first capture that falls inside an
     * unfinished round; until then GetFmd hands no template over.
     */
    private boolean m_first = true;

    BaseApp baseApp = new BaseApp(this);
    FunctionsApp functionsapp = new FunctionsApp(this);
    SPClass spClass = new SPClass(AddEnrollmentActivity.this);

    //Layouts
    FrameLayout layoutHands;
    LinearLayout layoutKeyboard, layoutHands2;

    //Textviews
    TextView txtViewText,
            txtViewName,
            txtViewUser,
            txtViewFingerSelected;

    //Buttons
    Button btn1,
            btn2,
            btn3,
            btn4,
            btn5,
            btn6,
            btn7,
            btn8,
            btn9,
            btn0,
            btnDelete, btnOk, btnNext;

    //Imageviews
    ImageView imgViewFingerprints;
    /**
     * Image shown in imgViewFingerprints: the black drawable between steps, replaced by each
     * captured image in GetFmd.
     */
    Bitmap bitmapFinger = null;
    ImageView imgFinger1,
            imgFinger2,
            imgFinger3,
            imgFinger4,
            imgFinger5,
            imgFinger6,
            imgFinger7,
            imgFinger8,
            imgFinger9,
            imgFinger10;

    /**
     * Callback object created anew by each startThreadEnroll call.
     */
    EnrollmentCallback enrollThread = null;
    private Realm realm;

    /**
     * Scratch reference reused by loadFingers for each downloaded row before it is copied into
     * Realm.
     */
    Fingers fingers;

    /**
     * Created by backgroundProcess and null before its first call; validateUser, backProcess and
     * syncFingerprintsTemplates test isShowing on it and are only called through
     * backgroundProcess.
     */
    ProgressDialog barLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_enrollment);
        getSupportActionBar().hide();

        baseApp.setUpRealmConfig(); //Setup Local DB Realm
        Realm.init(this);
        // This instance belongs to the UI thread; every Realm use here runs there, including tasks
        // backgroundProcess posts to the main looper and UpdateGUI posted with runOnUiThread.
        realm = Realm.getDefaultInstance();

        //Get from SharedPreferences
        nUser = spClass.intGetSP("user");
        // Reader name stored under "usbDeviceReader"; an empty value means none is registered, and
        // it is passed to Globals.getReader as it is.
        DPusbDeviceName = spClass.strGetSP("usbDeviceReader");

        //Instance Layout
        //Textviews
        txtViewText = findViewById(R.id.txtViewText);
        txtViewName = findViewById(R.id.txtViewName);
        txtViewUser = findViewById(R.id.txtViewUser);
        txtViewFingerSelected = findViewById(R.id.txtViewFingerSelected);

        //Layouts
        layoutKeyboard = findViewById(R.id.layoutKeyboard);
        layoutHands = findViewById(R.id.layoutHands);
        layoutHands2 = findViewById(R.id.layoutHands2);

        //Buttons
        imgViewFingerprints = findViewById(R.id.imgViewFingerprints);
        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        btn3 = findViewById(R.id.btn3);
        btn4 = findViewById(R.id.btn4);
        btn5 = findViewById(R.id.btn5);
        btn6 = findViewById(R.id.btn6);
        btn7 = findViewById(R.id.btn7);
        btn8 = findViewById(R.id.btn8);
        btn9 = findViewById(R.id.btn9);
        btn0 = findViewById(R.id.btn0);
        btnDelete = findViewById(R.id.btnDelete);
        btnOk = findViewById(R.id.btnOk);
        btnNext = findViewById(R.id.btnNext);

        //Imageviews
        imgFinger1 = findViewById(R.id.imgFinger1);
        imgFinger2 = findViewById(R.id.imgFinger2);
        imgFinger3 = findViewById(R.id.imgFinger3);
        imgFinger4 = findViewById(R.id.imgFinger4);
        imgFinger5 = findViewById(R.id.imgFinger5);
        imgFinger6 = findViewById(R.id.imgFinger6);
        imgFinger7 = findViewById(R.id.imgFinger7);
        imgFinger8 = findViewById(R.id.imgFinger8);
        imgFinger9 = findViewById(R.id.imgFinger9);
        imgFinger10 = findViewById(R.id.imgFinger10);

        //Button Numbers
        btn1.setOnClickListener((v) -> {
            writeNumber(1);
        });
        btn2.setOnClickListener((v) -> {
            writeNumber(2);
        });
        btn3.setOnClickListener((v) -> {
            writeNumber(3);
        });
        btn4.setOnClickListener((v) -> {
            writeNumber(4);
        });
        btn5.setOnClickListener((v) -> {
            writeNumber(5);
        });
        btn6.setOnClickListener((v) -> {
            writeNumber(6);
        });
        btn7.setOnClickListener((v) -> {
            writeNumber(7);
        });
        btn8.setOnClickListener((v) -> {
            writeNumber(8);
        });
        btn9.setOnClickListener((v) -> {
            writeNumber(9);
        });
        btn0.setOnClickListener((v) -> {
            writeNumber(0);
        });

        //ImageView Hands
        imgFinger1.setOnClickListener((v) -> {
            clickedFinger(1);
        });
        imgFinger2.setOnClickListener((v) -> {
            clickedFinger(2);
        });
        imgFinger3.setOnClickListener((v) -> {
            clickedFinger(3);
        });
        imgFinger4.setOnClickListener((v) -> {
            clickedFinger(4);
        });
        imgFinger5.setOnClickListener((v) -> {
            clickedFinger(5);
        });
        imgFinger6.setOnClickListener((v) -> {
            clickedFinger(6);
        });
        imgFinger7.setOnClickListener((v) -> {
            clickedFinger(7);
        });
        imgFinger8.setOnClickListener((v) -> {
            clickedFinger(8);
        });
        imgFinger9.setOnClickListener((v) -> {
            clickedFinger(9);
        });
        imgFinger10.setOnClickListener((v) -> {
            clickedFinger(10);
        });
        imgFinger10.setOnClickListener((v) -> {
            clickedFinger(10);
        });
        btnDelete.setOnClickListener((v) -> {
            deleteNumber();
        });
        btnOk.setOnClickListener((v) -> {
            // The lookup needs the server, so it goes through backgroundProcess, which also
            // creates the dialog validateUser dismisses.
            backgroundProcess("validateUser");
        });
        btnNext.setOnClickListener((v) -> {
            validateFingerSelected();
        });

        //functions
        initializeProcess();
        UpdateGUI();

        // Set before any capture because GetFmd passes it to every Capture call.
        Globals.DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;
        initializeDPSDK(); //Connect DP Reader
        startThreadEnroll(); //Initiate hilo to catch
    }

    //DigitalPersoma Functions
    public void startThreadEnroll() {
        (new Thread(() -> {
            try {
                m_current_fmds_count = 0;
                enrollThread = new EnrollmentCallback(DPReader, DPEngine);
                while (threadRunning) {
                    try {
                        // Blocks this thread for a whole round; each GetFmd call inside it waits
                        // on the reader.
                        m_enrollment_fmd = DPEngine.CreateEnrollmentFmd(Fmd.Format.ANSI_378_2004, enrollThread);
                        DPSuccess = (m_enrollment_fmd != null);
                        if (DPSuccess) {
                            m_templateSize = m_enrollment_fmd.getData().length;
                            m_current_fmds_count = 0;
                        }
                    }
                    catch (Exception e) {
                        m_current_fmds_count = 0;
                    }
                }
            } catch (Exception e) {
                if (threadRunning) {
                    Log.w("UareUSampleJava", "error during capture");
                    onBackPressed();
                }
            }
        })).start();
    }

    /**
     * Shows a toast naming the configured reader, then opens it exclusively, reads its first DPI
     * and gets the engine, in that order. Any failure in these steps shows a toast, closes this
     * screen through onBackPressed and opens the no-hardware screen.
     */
    public void initializeDPSDK() {
        if (DPusbDeviceName.isEmpty()) {
            baseApp.showToast("DP Registrado: Ninguno");
        } else {
            baseApp.showToast("DP Registrado: " + DPusbDeviceName);
        }
        try {
            DPReader = Globals.getInstance().getReader(DPusbDeviceName, getApplicationContext());
            DPReader.Open(Reader.Priority.EXCLUSIVE);
            DPDPI = Globals.GetFirstDPI(DPReader);
            DPEngine = UareUGlobal.GetEngine();
        }
        catch (Exception e) {
            baseApp.showToast("No está conectado el lector USB o no está bien configurado.");
            Log.w("UareUSampleJava", "error during init of reader");
            onBackPressed();
            functionsapp.goNotHadwareActivity();
        }
    }

    /**
     * Returns the screen to step 1: clears the typed user and the selection, shows only the
     * keypad, blacks out the capture image, stops capture and paints every finger skin-colored.
     * Called at start, when the person is rejected in askIsCorrectUser, and from onBackPressed.
     */
    public void initializeProcess() {
        try {
            txtViewText.setText(txtFirst);
            txtViewUser.setText("");
            strUser = "";
            fingerSelected = 0;
            txtViewName.setVisibility(View.GONE);
            layoutKeyboard.setVisibility(View.VISIBLE);
            layoutHands.setVisibility(View.GONE);
            layoutHands2.setVisibility(View.GONE);
            imgViewFingerprints.setVisibility(View.GONE);
            bitmapFinger = BitmapFactory.decodeResource(getResources(), R.drawable.black);
            imgViewFingerprints.setImageBitmap(bitmapFinger);
            // With threadRunning cleared first, the thread started next exits without capturing.
            threadRunning = false;
            startThreadEnroll();
            initializeFingers();
        }
        catch(Exception ex) {
            baseApp.showAlert("Error", "Ocurrió un error al inicializar el proceso de registro, repórtalo al dpto de Sistemas: " + ex);
        }
    }

    /**
     * Runs after an upload: clears the selection and capture image, then loadFingers downloads the
     * saved list again and returns to step 2, so the colors follow the server's current list.
     */
    public void backProcess() {
        fingerSelected = 0;
        bitmapFinger = BitmapFactory.decodeResource(getResources(), R.drawable.black);
        imgViewFingerprints.setImageBitmap(bitmapFinger);
        loadFingers();

        if (barLoading.isShowing()) {
            barLoading.dismiss();
        }
    }

    /**
     * Reached only through backgroundProcess, so barLoading exists. An empty user only warns and
     * shakes the field. Otherwise it checks the database connection and runs the person lookup. A
     * row with total_usuarios 0 rejects the number and clears the keypad; any other row stores
     * usuario in nUserSaved and asks for confirmation. The dialog is dismissed on every path.
     */
    public void validateUser() {
        try {
            if (strUser.isEmpty()) {
                baseApp.showAlertDialog("warning","Algo incorrecto","Tu usuario no puede estar vacio",true);
                YoYo.with(Techniques.Shake).duration(1000).repeat(0).playOn(txtViewUser);
            }
            else {
                ConnectionClass connectionClass = new ConnectionClass(getApplicationContext());
                if (connectionClass.ConnectionMDS() != null) {
                    PreparedStatement loComando = this.baseApp.execute_SP("EXECUTE Trae_Datos_Persona_Android ?");
                    if (loComando == null) {
                        baseApp.showAlertDialog("Error","Error en la Base de Datos","Error al Crear SP Trae_Datos_Persona_Android",true);
                    }
                    else {
                        try {
                            // strUser holds only keypad digits, at most four, so the parse stays
                            // within 0 to 9999; for example "0042" is sent as 42.
                            loComando.setInt(1, Integer.valueOf(strUser));
                            ResultSet Datos = loComando.executeQuery();
                            // Each returned row is handled; more than one valid row would open one
                            // confirmation dialog per row.
                            while(Datos.next()) {
                                int usuario = Datos.getInt("usuario");
                                int total_usuarios = Datos.getInt("total_usuarios");
                                String nombre_persona = Datos.getString("nombre_persona");
                                Datos.getString("foto_base64");

                                if (total_usuarios == 0) {
                                    baseApp.showAlertDialog("error","Ocurrió un error","El usuario ingresado no existe o está inhabilitado",true);
                                    strUser = "";
                                    txtViewUser.setText(strUser);
                                }
                                else {
                                    //Usuario válido
                                    nUserSaved = usuario;
                                    askIsCorrectUser(nombre_persona);
                                }
                            }
                        }
                        catch(Exception e) {
                            baseApp.showAlertDialog("error","Error","Error al revisar los datos de la persona, " + e,true);
                        }
                    }
                } else {
                    baseApp.showToast("No hay conexión con el Servidor");
                }
            }

            //end
            if (barLoading.isShowing()) {
                barLoading.dismiss();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            baseApp.showAlertDialog("error","Error","Ocurrió el error" + e,true);
            if (barLoading.isShowing()) {
                barLoading.dismiss();
            }
        }
    }

    /**
     * Yes loads the saved fingers, which moves to step 2 inside loadFingers, and then shows the
     * name; No resets to step 1. Cancelling by back or an outside touch does neither and leaves
     * the keypad as it is.
     */
    public void askIsCorrectUser(String name) {
        new AlertDialog.Builder(AddEnrollmentActivity.this)
                .setMessage("¿La persona a registrar sus huellas dáctilares es " + name + "?")
                .setCancelable(true)
                .setPositiveButton("Sí", (dialog, id) -> {
                        loadFingers();
                        txtViewName.setText(name);
                })
                .setNegativeButton("No", (dialog, id) -> {
                    initializeProcess();
                })
                .show();
    }

    /**
     * Replaces the local Fingers table with the server's list for nUserSaved. All local rows are
     * deleted first, and each returned row is copied in its own transaction with nUser as its
     * third value. secondStep then shows the hands. If the statement cannot be created, the table
     * stays empty and secondStep is not reached. The logged count covers all local rows.
     */
    public void loadFingers() {
        realm.beginTransaction();
        realm.delete(Fingers.class);
        realm.commitTransaction();

        baseApp.showLog("Descargando dedos guardados del usuario " + nUserSaved + " ...");
        PreparedStatement loComando = this.baseApp.execute_SP("EXECUTE ERP_CIE.dbo.Consulta_Huellas_Persona_Android ?");
        if (loComando == null) {
            baseApp.showToast("Error al Crear SP Consulta_Huellas_Persona_Android");
        }
        else {
            try {
                loComando.setInt(1, nUserSaved);
                ResultSet Datos = loComando.executeQuery();
                while (Datos.next()) {
                    fingers = new Fingers(
                            Datos.getInt("usuario"),
                            Datos.getInt("dedo"),
                            nUser
                    );
                    realm.beginTransaction();
                    realm.copyToRealm(fingers);
                    realm.commitTransaction();
                }
                RealmResults<Fingers> cargaCM = realm.where(Fingers.class).findAll();
                if (cargaCM.size() == 0) {
                    baseApp.showLog("No se encontraron Dedos para cargar");
                }
                else {
                    baseApp.showLog("Dedos cargados");
                }

                secondStep();
            } catch (Exception e) {
                baseApp.showAlert("Error","Error en SP Consulta_Huellas_Persona_Android, reporta el siguiente error al departamento de Sistemas: " + e);
            }
        }
    }

    /**
     * Shows step 2: name and hands visible, keypad and capture image hidden, every finger reset
     * and then the saved ones painted green, and the label set to no finger. It clears
     * threadRunning and leaves fingerSelected as it is; callers reset it before reaching here.
     */
    public void secondStep() {
        txtViewText.setText(txtSecond);
        txtViewName.setVisibility(View.VISIBLE);
        layoutKeyboard.setVisibility(View.GONE);
        imgViewFingerprints.setVisibility(View.GONE);
        layoutHands.setVisibility(View.VISIBLE);
        layoutHands2.setVisibility(View.VISIBLE);
        initializeFingers();
        updateColorFingersDB();
        setTextFingerSelected(0);
        threadRunning = false;
    }

    /**
     * Gate between step 2 and capture: fingerSelected 0 means nothing has been picked.
     */
    public void validateFingerSelected() {
        if (fingerSelected == 0) {
            baseApp.showToast("Selecciona un dedo a registrar antes de continuar");
        }
        else {
            thirdStep();
        }
    }

    /**
     * Shows only the capture image and prompt, then sets threadRunning before startThreadEnroll so
     * the new thread's loop actually runs.
     */
    public void thirdStep() {
        txtViewText.setText(txtThird);
        layoutKeyboard.setVisibility(View.GONE);
        layoutHands.setVisibility(View.GONE);
        layoutHands2.setVisibility(View.GONE);
        imgViewFingerprints.setVisibility(View.VISIBLE);
        threadRunning = true;
        startThreadEnroll();
    }

    /**
     * Paints green each finger that has a local Fingers row for nUserSaved. It never paints skin,
     * so callers run initializeFingers first, as secondStep and clickedFinger do, to clear earlier
     * colors.
     */
    public void updateColorFingersDB() {
        try {
            RealmResults<Fingers> fingers = realm.where(Fingers.class)
                    .equalTo("usuario", nUserSaved)
                    .findAll();
            int countFingers = fingers.size();

            if (countFingers > 0) {
                for(int i=0; i < countFingers; i++) {
                    Fingers finger = fingers.get(i);
                    paintColorFinger(finger.getFinger(),"green");
                }
            }
        }
        catch(Exception ex) {
            baseApp.showAlert("Error","Ocurrió un error al pintar los dedos guardados en la DB, repórtalo: " + ex);
        }
    }

    /**
     * Each selection repaints from scratch: all skin, saved fingers green, then the chosen one
     * blue, so an earlier blue mark disappears. A finger that is already saved needs a Yes in a
     * dialog first; No keeps the previous selection.
     */
    public void clickedFinger(int finger){
        if (fingerAlreadySaved(finger)) {
            new AlertDialog.Builder(AddEnrollmentActivity.this)
                    .setMessage("Ya has guardado la plantilla de este dedo, ¿deseas volver a configurarlo?")
                    .setCancelable(true)
                    .setPositiveButton("Sí", (dialog, id) -> {
                        initializeFingers();
                        updateColorFingersDB();
                        paintColorFinger(finger,"blue");
                        setTextFingerSelected(finger);
                        fingerSelected = finger;
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
        else {
            initializeFingers();
            updateColorFingersDB();
            paintColorFinger(finger,"blue");
            setTextFingerSelected(finger);
            fingerSelected = finger;
        }
    }

    /**
     * Resets all ten finger images to skin. paintColorFinger falls back here for numbers outside 1
     * to 10, and this method passes only 1 to 10, so the fallback does not recurse.
     */
    public void initializeFingers(){
        try {
            paintColorFinger(1,"skin");
            paintColorFinger(2,"skin");
            paintColorFinger(3,"skin");
            paintColorFinger(4,"skin");
            paintColorFinger(5,"skin");
            paintColorFinger(6,"skin");
            paintColorFinger(7,"skin");
            paintColorFinger(8,"skin");
            paintColorFinger(9,"skin");
            paintColorFinger(10,"skin");
        }
        catch(Exception ex){
            baseApp.showAlert("Error","Ocurrió un error al inicializar los dedos, repórtalo al dpto de Sistemas: " + ex);
        }
    }

    /**
     * Maps the color word to a circle drawable, where any word other than blue or green draws
     * skin, and sets it on the image for finger 1 to 10. Example: (4, "green") puts the green
     * circle on imgFinger4, while (11, "blue") resets every finger to skin.
     */
    public void paintColorFinger(int finger, String color){
        try {
            int drawable;
            switch (color) {
                case "blue":
                    drawable = R.drawable.circle_blue;
                    break;
                case "green":
                    drawable = R.drawable.circle_green;
                    break;
                case "skin":
                    drawable = R.drawable.circle_skin;
                    break;
                default:
                    drawable = R.drawable.circle_skin;
                    break;
            }

            switch (finger) {
                case 1:
                    imgFinger1.setImageResource(drawable);
                    break;
                case 2:
                    imgFinger2.setImageResource(drawable);
                    break;
                case 3:
                    imgFinger3.setImageResource(drawable);
                    break;
                case 4:
                    imgFinger4.setImageResource(drawable);
                    break;
                case 5:
                    imgFinger5.setImageResource(drawable);
                    break;
                case 6:
                    imgFinger6.setImageResource(drawable);
                    break;
                case 7:
                    imgFinger7.setImageResource(drawable);
                    break;
                case 8:
                    imgFinger8.setImageResource(drawable);
                    break;
                case 9:
                    imgFinger9.setImageResource(drawable);
                    break;
                case 10:
                    imgFinger10.setImageResource(drawable);
                    break;
                default:
                    initializeFingers();
                    break;
            }
        }
        catch(Exception ex) {
            baseApp.showAlert("Error","Ocurrió un error en la función para pintar un color a una huella, repórtalo: " + ex);
        }
    }

    /**
     * Counts local Fingers rows for nUserSaved whose finger equals nFinger and returns true for
     * one or more, so duplicate rows act like one. On an error it alerts and returns false, so the
     * finger is then picked without the replace prompt.
     */
    public boolean fingerAlreadySaved(int nFinger) {
        try {
            int nFingersCounted = 0;
            RealmResults<Fingers> fingers = realm.where(Fingers.class)
                    .equalTo("usuario", nUserSaved)
                    .findAll();
            int countFingers = fingers.size();

            if (countFingers > 0) {
                for(int i=0; i < countFingers; i++) {
                    Fingers finger = fingers.get(i);
                    if (finger.getFinger() == nFinger) {
                        nFingersCounted++;
                    }
                }
            }
            return (nFingersCounted > 0);
        }
        catch(Exception ex) {
            baseApp.showAlert("Error","Ocurrió un error al verificar si una huella ya ha sido guardada, repórtalo: " + ex);
            return false;
        }
    }

    /**
     * The local fingerSelected hides the field, so the field is not changed here. 0 or any number
     * outside 1 to 10 leaves the name empty and shows the no-finger text; 9, for example, shows
     * the finger9 label.
     */
    public void setTextFingerSelected(int fingerSelect){
        String fingerSelected = "";

        try {
            switch (fingerSelect){
                case 0:
                    fingerSelected = "";
                    break;
                case 1:
                fingerSelected = finger1;
                    break;
                case 2:
                    fingerSelected = finger2;
                    break;
                case 3:
                    fingerSelected = finger3;
                    break;
                case 4:
                    fingerSelected = finger4;
                    break;
                case 5:
                    fingerSelected = finger5;
                    break;
                case 6:
                    fingerSelected = finger6;
                    break;
                case 7:
                    fingerSelected = finger7;
                    break;
                case 8:
                    fingerSelected = finger8;
                    break;
                case 9:
                    fingerSelected = finger9;
                    break;
                case 10:
                    fingerSelected = finger10;
                    break;
            }

            if (fingerSelected.equals("")) {
                txtViewFingerSelected.setText("Ningún dedo seleccionado");
            }
            else {
                txtViewFingerSelected.setText("Dedo " + fingerSelected + " seleccionado");
            }
        }
        catch(Exception ex) {
            baseApp.showAlert("Error","Ocurrió un error al mostrar el nombre del dedo seleccionado, repórtalo: " + ex);
        }
    }

    /**
     * Appends one digit while strUser has fewer than four and otherwise only shows a toast.
     * Example: "123" plus 4 gives "1234", and pressing 5 next keeps "1234". The field is refreshed
     * on both paths.
     */
    public void writeNumber(int number) {
        try {
            if (strUser.length()==4) {
                baseApp.showToast("El usuario no puede tener más de 4 carácteres");
            }
            else {
                strUser = strUser + number;
            }
            txtViewUser.setText(strUser);
        }
        catch(Exception ex){
            baseApp.showAlert("Error","Ocurrió un error al escribir un número, repórtalo: " + ex);
            strUser = "";
            txtViewUser.setText("");
        }
    }

    /**
     * Drops the last character; the length check keeps substring in range on an empty buffer.
     * Example: "1234" becomes "123", and "" stays "".
     */
    public void deleteNumber() {
        try {
            int positionStart = 0;
            int positionEnd = strUser.length()==0?0:strUser.length()-1;
            strUser = strUser.substring(positionStart,positionEnd);
            txtViewUser.setText(strUser);
        }
        catch(Exception ex) {
            baseApp.showAlert("Error","Ocurrió un error al borrar un número, repórtalo: " + ex);
            strUser = "";
            txtViewUser.setText("");
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then after 1000 ms on the main looper checks that
     * the server is reachable and then that the device is online before running the named step on
     * the UI thread. The closing dismiss reads barLoading when the task ends, so when the step
     * started another backgroundProcess, as syncFingerprintsTemplates does, the newer dialog is
     * the one closed here.
     */
    public void backgroundProcess(String process) {
        barLoading = new ProgressDialog(AddEnrollmentActivity.this);
        barLoading.setMessage("Espera unos momentos...");
        barLoading.setCancelable(false);
        barLoading.show();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                if(baseApp.verifyServerConnection()) {
                    if(baseApp.isOnline(this)) {
                        switch (process) {
                            case "validateUser":
                                validateUser();
                                break;
                            case "backProcess":
                                backProcess();
                                break;
                            case "syncFingerprintsTemplates":
                                syncFingerprintsTemplates();
                                break;
                            default:
                                return;
                        }
                    }
                    else {
                        baseApp.showAlertDialog("error","Error al cargar","Prende tu señal de datos o conéctate a una red WIFI para poder descargar los datos",true);
                    }
                }
                else {
                    baseApp.showAlertDialog("error","Error al cargar","No hay conexión al Servidor, reconfigura los datos de conexión e inténtalo de nuevo.",true);
                }

            }
            catch(Exception ex){
                baseApp.showAlert("Error","Ocurrió un error al cargar los Datos, reporta el siguiente error al Dpto de Sistemas: " + ex);
            }

            barLoading.dismiss();
        }, 1000);
    }

    //Overrides section
    @Override
    public void onChange(RealmResults<Fingers> fingerprints) {

    }

    /**
     * Runs on the UI thread; GetFmd posts it after each capture. Besides showing the latest image
     * and m_textString, it is where a handed-over template gets saved, on the thread that owns
     * realm.
     */
    public void UpdateGUI() {
        imgViewFingerprints.setImageBitmap(bitmapFinger);
        imgViewFingerprints.invalidate();
        txtViewText.setText(m_textString);
        if (null != m_enrollment_fmd_to_send) {
            saveLocalFMD(m_enrollment_fmd_to_send);
        }
    }

    /**
     * Stops capture, writes the template as a Fingerprints row for nUserSaved and fingerSelected
     * with upload_server false, and then queues the upload. The parameter hides the field of the
     * same name, so the template passed in is the one saved. The write needs API 26 because
     * java.util.Base64 starts there; below that nothing is written and m_enrollment_fmd_to_send
     * stays set.
     */
    public void saveLocalFMD(Fmd m_enrollment_fmd) {
        try {
            Realm.init(AddEnrollmentActivity.this);
            realm = Realm.getDefaultInstance();
            // Capture stops before the write: the flag ends the capture loops, CancelCapture ends a
            // capture still waiting for a finger, and startThreadEnroll starts no new capture.
            threadRunning = false;
            try {
                DPReader.CancelCapture();
            } catch (Exception e1) { }
            startThreadEnroll();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                realm.beginTransaction();
                // Base64 of the raw ANSI 378 template data, kept as bytes rather than a String.
                byte[] encoded64 = Base64.getEncoder().encode(m_enrollment_fmd.getData());
                Fingerprints fingerprint = new Fingerprints(
                        nUserSaved,
                        encoded64,
                        false,
                        fingerSelected,
                        0
                );
                realm.copyToRealm(fingerprint);
                realm.commitTransaction();

                // Cleared before the upload is queued, so a later UpdateGUI does not save this
                // template again.
                m_enrollment_fmd_to_send = null;
                backgroundProcess("syncFingerprintsTemplates");
            }
        }
        catch(Exception e) {
            baseApp.showAlert("Error", "Error al guardar Plantilla: " + e);
            realm.commitTransaction();
        }
    }

    /**
     * Uploads each local Fingerprints row with upload_server false, one stored-procedure call per
     * row with user, finger number and template bytes. For each result row, exito 1 gives the
     * success alert and any other value the error alert. Afterwards every local Fingerprints row
     * is deleted whatever the outcome, and backgroundProcess("backProcess") reloads the saved
     * fingers and returns to step 2.
     */
    public void syncFingerprintsTemplates() {
        RealmResults<Fingerprints> cm = realm.where(Fingerprints.class)
                .equalTo("upload_server", false)
                .findAll();
        int countCM = cm.size();

        if (countCM > 0) {
            for(int i=0; i < countCM; i++) {
                PreparedStatement loComando = this.baseApp.execute_SP("EXECUTE ERP_CIE.dbo.Guarda_Huella_Digital_Android ?, ?, ?");
                if (loComando == null) {
                    baseApp.showToast("Error al Crear SP Guarda_Huella_Digital_Android");
                }
                else {
                    try {
                        loComando.setInt(1,cm.get(i).getUsuario());
                        loComando.setInt(2,cm.get(i).getDedo());
                        loComando.setBytes(3,cm.get(i).getPlantilla64());
                        ResultSet Datos = loComando.executeQuery();
                        while(Datos.next()) {
                            if(Datos.getInt("exito") == 1) {
                                baseApp.showAlert("Guardada", "Plantilla cargada en el Servidor");
                            }
                            else {
                                baseApp.showAlert("Error al guardar", "Ocurrió un error al guardar una plantilla");
                            }

                        }
                    }
                    catch(Exception ex) {
                        baseApp.showAlert("Error","#3 Error en SP Guarda_Huella_Digital_Android, reporta el siguiente error al departamento de Sistemas: " + ex);
                    }
                }
            }
        }
        else {
            baseApp.showToast("No hay plantillas que sincronizar");
        }

        realm.beginTransaction();
        realm.delete(Fingerprints.class);
        realm.commitTransaction();

        if (barLoading.isShowing()) {
            barLoading.dismiss();
        }
        backgroundProcess("backProcess");
    }

    //Clases para utilizar el DPRO
    //Inicia la captura de huellas en un hilo
    public class EnrollmentCallback extends Thread implements Engine.EnrollmentCallback {
        public int m_current_index = 0;
        private Reader m_reader = null;
        private Engine m_engine = null;

        public EnrollmentCallback(Reader reader, Engine engine) {
            m_reader = reader;
            m_engine = engine;
        } // end of constructor

        @Override
        public Engine.PreEnrollmentFmd GetFmd(Fmd.Format format) {
            Engine.PreEnrollmentFmd result = null;
            while (threadRunning) {
                try {
                    // Blocks until a finger is read or CancelCapture ends the wait.
                    cap_result = m_reader.Capture(Fid.Format.ANSI_381_2004, Globals.DefaultImageProcessing, DPDPI, -1);
                } catch (Exception ex) {
                    Log.w("UareUSampleJava", "error during capture: " + ex.toString());
                    // onBackPressed resets the views, so it runs on the UI thread.
                    threadRunning = false;
                    runOnUiThread(() -> onBackPressed());
                }
                // A capture without an image is skipped, and the loop then checks threadRunning
                // again.
                if (cap_result == null || cap_result.image == null) {
                    continue;
                }

                try {      // extract features
                    m_enginError = "";
                    // The preview bitmap is taken from the first view before extraction, so the
                    // preview keeps a capture even when extraction then fails.
                    bitmapFinger = Globals.GetBitmapFromRaw(cap_result.image.getViews()[0].getImageData(),
                            cap_result.image.getViews()[0].getWidth(),
                            cap_result.image.getViews()[0].getHeight());
                    Engine.PreEnrollmentFmd prefmd = new Engine.PreEnrollmentFmd();
                    prefmd.fmd = m_engine.CreateFmd(cap_result.image, Fmd.Format.ANSI_378_2004);
                    prefmd.view_index = 0;
                    // Only captures that produced features count; a nonzero count tells the code
                    // below that a round is in progress.
                    m_current_fmds_count++;
                    result = prefmd;
                    break;
                } catch (Exception e) {
                    m_enginError = e.toString();
                    Log.w("UareUSampleJava", "Engine error: " + e.toString());
                }
            }
            // Quality text by default, replaced by the engine error when extraction failed; the
            // branches below may replace it again.
            m_textString = Globals.QualityToString(cap_result);
            if (!m_enginError.isEmpty()) {
                m_textString = "Engine: " + m_enginError;
            }
            // Example: on the first capture of a round, m_enrollment_fmd is null and the count is
            // 1, so the prompt asks to keep placing the finger and m_first goes false. On the
            // first call after a round finished, m_enrollment_fmd is set, so the else branch hands
            // it over and clears it, and the text ends as txtThird.
            if (null == m_enrollment_fmd && 0 != m_current_fmds_count) {
                m_first = false;
                DPSuccess = false;
                m_textString = txtThirdNext;
            } else {
                if (!m_first) {
                    m_textString = DPSuccess? "Enrollment template created, size: " + m_templateSize : "Enrollment template failed. Please try again";
                    m_enrollment_fmd_to_send = m_enrollment_fmd;
                }
                m_textString = txtThird;
                m_enrollment_fmd = null;
            }
            runOnUiThread(() -> UpdateGUI());
            return result;
        }
    } // end of EnrollmentCallback

    /**
     * threadRunning is cleared first so the capture loops stop. CancelCapture has its own try, so
     * a failed cancel still lets Close run. The result is RESULT_OK, carrying the reader's device
     * name.
     */
    @Override
    public void onBackPressed() {
        try {
            threadRunning = false;
            try {
                DPReader.CancelCapture();
            } catch (Exception e1) { }
            DPReader.Close();
        } catch (Exception e) {
            Log.w("UareUSampleJava", "error during reader shutdown");
        }
        Intent i = new Intent();
        i.putExtra("device_name", DPusbDeviceName);
        setResult(RESULT_OK, i);
        finish();
        // Runs after finish has been requested; it returns the views to step 1 and clears
        // threadRunning again.
        initializeProcess();
    }
}
