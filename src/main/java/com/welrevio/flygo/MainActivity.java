/*
 * Runs a vehicle power test on one screen of stacked panels. The ModuloBt service starts once
 * Bluetooth and location permissions are granted, and the activity polls its static speed, rpm and
 * connection fields. The user enters car and tyre data. One background task then averages the gear
 * ratio while the car holds about 40 km/h, and a second one turns speed gains during an
 * acceleration run into power and torque curves. Results can be charted, shared as an image,
 * uploaded with the phone number read in onResume, or listed and compared with earlier runs.
 */
package com.welrevio.flygo;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.anastr.speedviewlib.ImageLinearGauge;
import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener{
    /**
     * Upload endpoint. saveMap appends every test field to it as a query parameter and treats any
     * response containing "1" as a successful save.
     */
    private static String url2 = "http://flygo-maps.example/appFlyGo/mappaAdd.php?";

    /**
     * Listing endpoint used by getMappe, with the phone number, a search string and a tipo of 0 or
     * 1 appended as parameters.
     */
    private static String url = "http://flygo-maps.example/appFlyGo/mappe.php?";
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not compare it
     * and judges only the grant results.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Service intent built in onCreate. avviaModulo starts it and onDestroy stops it, so it must
     * exist before either of them runs.
     */
    private Intent intent;


    private EditText targaInput;
    private EditText marcaInput;
    private EditText modelloInput;
    private EditText cilindrataInput;
    private EditText massaInput;
    private EditText litriInput;
    private View mProgressView;
    private TextView rapporto_marcia;
    private Spinner spinner;
    private TextView potenza_txt;
    private TextView giri_potenza;
    private TextView potenza_txt_grafico;
    private TextView coppia_txt_grafico;
    private TextView giri_potenza_grafico;
    private TextView giri_coppia_grafico;
    private TextView potenza_txt_grafico2;
    private TextView giri_potenza_grafico2;
    private TextView coppia_txt_grafico2;
    private TextView giri_coppia_grafico2;
    private TextView potenza_txt_grafico3;
    private TextView giri_potenza_grafico3;
    private TextView coppia_txt_grafico3;
    private TextView giri_coppia_grafico3;

    /**
     * Tyre width, sidewall percentage and rim size as typed in the form. calcolaRapporto combines
     * them into raggio.
     */
    private double larghezza_pneumatico;
    private double altezza_pneumatico;
    private double raggio_pneumatico;
    /**
     * Wheel radius derived in calcolaRapporto. calcolaPotenza reuses it to turn force at the tyre
     * into wheel torque.
     */
    private double raggio;
    /**
     * Car mass plus 0.8 per litre of fuel, set when the data form is accepted. saveMap subtracts
     * the fuel share again before the upload.
     */
    private double massa_auto;
    /**
     * Test name typed in the save dialog. It is volatile because the dialog sets it on the UI
     * thread while saveMap's background thread polls it until it is no longer null.
     */
    private volatile String nome;
    private String marca;
    private String modello;
    private String cilindrata;
    /**
     * Capture mode read by creaTestImg, either "salva" or "condividi". The touch handler that
     * posts the runnable sets it.
     */
    private String tipoconivisione;
    private EditText larghezza_pn;
    private EditText altezza_pn;
    private EditText raggio_pn;

    private TextView conto;

    private Animation animTranslateVisible;
    private Animation animTranslateGone;
    private Animation animTranslateLeft;
    private Animation animTranslateLeftGone;
    private Animation animScala;

    private ImageSpeedometer km_h, rpm;
    private ImageSpeedometer km_h2, rpm2;
    private ImageLinearGauge progressBar;
    private TextView targaArchivio, rowNome, rowNomeL, rowPneu, rowLista, nomeArchivio, marcaArchivio, modelloArchivio, marcaArchivio2, modelloArchivio2, cilindrataArchivio, cilindrataArchivio2, p1Archivio, p2Archivio, p3Archivio, massaArchivio, litriArchivio, dataArchivio;
    private ImageButton start,next,avvia,auto,seconda,terza,ripeti,ripetiTest,next2,prev2, info,prev,grafico,archivio,archivio2, condividi,condividi2,salva;
    private ImageView logo;
    private ImageView spazio;
    private ListView ml;
    /**
     * Current voice prompt. Each show method and each measurement task replaces it, and hiding a
     * panel stops whichever prompt it holds at that moment.
     */
    private MediaPlayer ring=null;
    private double potenza_max;
    private double coppia_motore_max;
    private double giri_potenza_max;
    private double giri_coppia_motore_max;
    /**
     * Average engine-to-wheel ratio from calcolaRapporto. 0 means fewer than 20 valid samples were
     * gathered. calcolaPotenza divides by it to get engine torque and power.
     */
    private Double gear_ratio_m;
    /**
     * compilato is true only when every data field passed validation. acquisisci keeps the gear
     * sampling loop running; showMarcia and showGear switch it.
     */
    private boolean compilato,acquisisci;
    /**
     * seriesString and seriesString2 hold the current run as "rpm_power:" and "rpm_torque:" pairs.
     * potenzaSerie and coppiaSerie hold the same format for a map opened from the archive, and
     * phone is sent with every server call.
     */
    private String targa,seriesString,seriesString2,potenzaSerie,coppiaSerie,phone;

    private int heightIV;
    private LineChart graph,graph2,graphC,graph2C;
    private EditText cerca;
    /**
     * Set by creaTestImg to cache/images/image.png after a capture.
     */
    private File imagMap;
    private TextView ricerca;

    private LinearLayout connessione,home,dati,marcia,gear,calcoloRap,messAcc,power,calcoloPow,lista_mappe,rowButton,rowButton2,rowDT,rowDTL,rowPneuL,rowML,rowMLL;
    private FrameLayout footer;
    private ScrollView calcoloGraph,visGraph;
    /**
     * Chart points shared by calcolaPotenza and getMappa. Each task replaces these lists before
     * filling them, so the most recently started task owns them.
     */
    private List<Entry> series,series2,seriesC,series2C;
    /**
     * Countdown value for showPower. It counts down from 3 to 0 and is reset to 3 when the
     * countdown finishes.
     */
    private int counter=3;
    /**
     * Number of gear samples collected so far, from 0 to 20. mUpdateRpm scales it onto the
     * progress gauge.
     */
    private int pecentuale=0;
    private ConstraintLayout main;
    /**
     * Rows of the most recent getMappe response. List clicks and spinner selections index into it
     * by position.
     */
    private ArrayList<HashMap<String, String>> mapList;
    private LinearLayout viewEsempio;
    /**
     * Test names from the latest getMappe response, in the same order as mapList. They become the
     * comparison spinner's entries.
     */
    private static String[] paths;

    /**
     * Wires every panel, chart and button, starts the service when permissions allow, and starts
     * the mUpdateRpm polling loop. The touch handlers and runnables read the view fields directly,
     * so every lookup here must succeed before they fire.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on while this activity is in front, including during measurement runs
        // with no touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);




        // Intent for ModuloBt carrying the FLYGO device name as an extra. The same intent object
        // is later used to stop the service.
        intent = new Intent(this, ModuloBt.class);
        intent.putExtra(ModuloBt.EXTRAS_DEVICE_NAME, "FLYGO");
        // senza permessi ModuloBt parte da onRequestPermissionsResult, quando sono concessi
        if (checkAndRequestPermissions()) {
            avviaModulo();
        }

        spinner=findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        ml = (ListView) findViewById(R.id.map_list);
        ml.setOnItemClickListener(this);
        cerca = (EditText) findViewById(R.id.cerca);
        // Each keystroke in the search box starts a fresh tipo 0 query with the whole current
        // text. Several requests can be in flight at once, and whichever finishes last fills the
        // list.
        cerca.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                Log.i("FlyGo-LOG","Cerca: "+cerca.getText());
                new getMappe(ml,0).execute(cerca.getText().toString());
            }
        });
        logo=findViewById(R.id.logo);

        spazio = (ImageView) findViewById(R.id.spazio);




        // Leaves the archived map view and reopens the data form, which onItemClick already filled
        // from that map, so a new test can run with the same car values.
        ripetiTest=(ImageButton) findViewById(R.id.ripetiTest);
        ripetiTest.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showMap(false);
                        showDati(true);
                        break;
                }
                return false;
            }
        });

        // On press, enlarges the results scroll view, collapses the logo and hides the buttons and
        // spacer so only the charts are drawn. It then posts creaTestImg in salva mode, which
        // renders the content and restores the layout afterwards.
        salva=(ImageButton) findViewById(R.id.salva);
        salva.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LinearLayout.LayoutParams paramsVC = (LinearLayout.LayoutParams)calcoloGraph.getLayoutParams();
                        paramsVC.weight = 1.0f;
                        calcoloGraph.setLayoutParams(paramsVC);
                        calcoloGraph.scrollTo(0, 0);

                        LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams)logo.getLayoutParams();
                        paramsL.weight = 0.0f;
                        logo.setLayoutParams(paramsL);
                        logo.setImageResource(R.drawable.ic_logo_bianco);
                        spazio.setVisibility(View.GONE);
                        rowButton.setVisibility(View.GONE);
                        main.setBackgroundResource(R.drawable.sfondonero);
                        tipoconivisione="salva";
                        // Posting instead of calling directly lets this touch event return first,
                        // so the layout changes above are requested before the capture runs.
                        main.postDelayed( creaTestImg, 0);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });
        // Share action for an archived map. It shrinks the labels, sizes both comparison charts to
        // a quarter of the scroll view height and hides every detail row so the main layout fits
        // one screenshot, then posts creaTestImg in condividi mode.
        condividi2=(ImageButton) findViewById(R.id.condividi2);
        condividi2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LinearLayout.LayoutParams paramsV = (LinearLayout.LayoutParams)visGraph.getLayoutParams();
                        paramsV.weight = 0.9f;
                        visGraph.setLayoutParams(paramsV);
                        visGraph.scrollTo(0, 0);

                        LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams)logo.getLayoutParams();
                        paramsL.weight = 0.1f;
                        logo.setLayoutParams(paramsL);
                        logo.setImageResource(R.drawable.ic_logo_bianco);

                        potenza_txt_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                        giri_potenza_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                        potenza_txt_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                        giri_potenza_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                        LinearLayout.LayoutParams paramsGC = (LinearLayout.LayoutParams)graphC.getLayoutParams();
                        // Example: a visible scroll view height of 1600 pixels gives each
                        // comparison chart 400 pixels.
                        paramsGC.height = (int) (visGraph.getHeight()*.25);
                        graphC.setLayoutParams(paramsGC);

                        coppia_txt_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                        giri_coppia_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                        coppia_txt_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                        giri_coppia_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                        LinearLayout.LayoutParams paramsGC2 = (LinearLayout.LayoutParams)graph2C.getLayoutParams();
                        paramsGC2.height = (int) (visGraph.getHeight()*.25);
                        graph2C.setLayoutParams(paramsGC2);

                        rowLista.setVisibility(View.GONE);spinner.setVisibility(View.GONE);
                        rowNome.setVisibility(View.GONE);rowNomeL.setVisibility(View.GONE);rowPneu.setVisibility(View.GONE);rowDT.setVisibility(View.GONE);rowDTL.setVisibility(View.GONE);rowPneuL.setVisibility(View.GONE);rowML.setVisibility(View.GONE);rowMLL.setVisibility(View.GONE);
                        nomeArchivio.setVisibility(View.GONE);dataArchivio.setVisibility(View.GONE);targaArchivio.setVisibility(View.GONE);marcaArchivio.setVisibility(View.GONE);p1Archivio.setVisibility(View.GONE);p2Archivio.setVisibility(View.GONE);p3Archivio.setVisibility(View.GONE);litriArchivio.setVisibility(View.GONE);massaArchivio.setVisibility(View.GONE);

                        spazio.setVisibility(View.GONE);rowButton2.setVisibility(View.GONE);
                        main.setBackgroundResource(R.drawable.sfondonero);
                        tipoconivisione="condividi";
                        main.postDelayed( creaTestImg, 0);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });
        // Share action for the current run. It gives the results view 0.9 of the weight, sizes
        // each chart to 29 percent of the view height and hides the buttons, because condividi
        // captures only what is on screen.
        condividi=(ImageButton) findViewById(R.id.condividi);
        condividi.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        LinearLayout.LayoutParams paramsC = (LinearLayout.LayoutParams)calcoloGraph.getLayoutParams();
                        paramsC.weight = 0.9f;
                        calcoloGraph.setLayoutParams(paramsC);
                        calcoloGraph.scrollTo(0, 0);

                        LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams)logo.getLayoutParams();
                        paramsL.weight = 0.1f;
                        logo.setLayoutParams(paramsL);
                        logo.setImageResource(R.drawable.ic_logo_bianco);

                        LinearLayout.LayoutParams paramsG1 = (LinearLayout.LayoutParams)graph.getLayoutParams();
                        paramsG1.height = (int) (calcoloGraph.getHeight()*.29);
                        graph.setLayoutParams(paramsG1);

                        LinearLayout.LayoutParams paramsG2 = (LinearLayout.LayoutParams)graph2.getLayoutParams();
                        paramsG2.height = (int) (calcoloGraph.getHeight()*.29);
                        graph2.setLayoutParams(paramsG2);

                        spazio.setVisibility(View.GONE);rowButton.setVisibility(View.GONE);
                        main.setBackgroundResource(R.drawable.sfondonero);
                        tipoconivisione="condividi";
                        main.postDelayed( creaTestImg, 0);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });


        // Preloads a prompt so ring already holds a player when a show method calls stop before
        // any other sound was created.
        ring=MediaPlayer.create(this,R.raw.mess4);
        viewEsempio=(LinearLayout)findViewById(R.id.viewEsempio);
        // Tapping the example overlay hides it; the info button shows it again.
        viewEsempio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        viewEsempio.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });

        // All four charts share the same styling: primary-colour axis labels, X axis at the
        // bottom, both axes starting at 0, and no right axis, description or legend. The C charts
        // show archived comparisons; the plain ones show the current run.
        graph = (LineChart) findViewById(R.id.potenzaGV);
        graph.getXAxis().setTextColor(getResources().getColor(R.color.colorPrimary));
        graph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        graph.getXAxis().setAxisMinimum(0f);
        graph.getAxisLeft().setAxisMinimum(0f);
        graph.getAxisLeft().setTextColor(getResources().getColor(R.color.colorPrimary));
        graph.getAxisRight().setEnabled(false);
        graph.getDescription().setEnabled(false);
        graph.getLegend().setEnabled(false);
        graph.setDrawBorders(false);
        graph.setDoubleTapToZoomEnabled(false);
        graph.setAutoScaleMinMaxEnabled(true);
        graph.getAxisRight().setEnabled(false);

        graph2 = (LineChart) findViewById(R.id.coppiaGV);
        graph2.getXAxis().setTextColor(getResources().getColor(R.color.colorPrimary));
        graph2.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        graph2.getXAxis().setAxisMinimum(0f);
        graph2.getAxisLeft().setAxisMinimum(0f);
        graph2.getAxisLeft().setTextColor(getResources().getColor(R.color.colorPrimary));
        graph2.getAxisRight().setEnabled(false);
        graph2.getDescription().setEnabled(false);
        graph2.getLegend().setEnabled(false);
        graph2.setDrawBorders(false);
        graph2.setPinchZoom(false);
        graph2.setAutoScaleMinMaxEnabled(true);

        graphC = (LineChart) findViewById(R.id.potenzaGVC);
        graphC.getXAxis().setTextColor(getResources().getColor(R.color.colorPrimary));
        graphC.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        graphC.getXAxis().setAxisMinimum(0f);
        graphC.getAxisLeft().setAxisMinimum(0f);
        graphC.getAxisLeft().setTextColor(getResources().getColor(R.color.colorPrimary));
        graphC.getAxisRight().setEnabled(false);
        graphC.getDescription().setEnabled(false);
        graphC.getLegend().setEnabled(false);
        graphC.setDrawBorders(false);
        graphC.setDoubleTapToZoomEnabled(false);
        graphC.setAutoScaleMinMaxEnabled(true);
        graphC.getAxisRight().setEnabled(false);

        graph2C = (LineChart) findViewById(R.id.coppiaGVC);
        graph2C.getXAxis().setTextColor(getResources().getColor(R.color.colorPrimary));
        graph2C.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        graph2C.getXAxis().setAxisMinimum(0f);
        graph2C.getAxisLeft().setAxisMinimum(0f);
        graph2C.getAxisLeft().setTextColor(getResources().getColor(R.color.colorPrimary));
        graph2C.getAxisRight().setEnabled(false);
        graph2C.getDescription().setEnabled(false);
        graph2C.getLegend().setEnabled(false);
        graph2C.setDrawBorders(false);
        graph2C.setPinchZoom(false);
        graph2C.setAutoScaleMinMaxEnabled(true);

        ricerca = (TextView)findViewById(R.id.ricerca);
        potenza_txt = (TextView)findViewById(R.id.potenza);
        giri_potenza = (TextView)findViewById(R.id.giri_potenza);

        potenza_txt_grafico = (TextView)findViewById(R.id.potenzaGrafico);
        giri_potenza_grafico = (TextView)findViewById(R.id.giri_potenza_grafico);
        coppia_txt_grafico = (TextView)findViewById(R.id.coppiaGrafico);
        giri_coppia_grafico = (TextView)findViewById(R.id.giri_coppia_grafico);

        potenza_txt_grafico2 = (TextView)findViewById(R.id.potenzaGrafico2);
        giri_potenza_grafico2 = (TextView)findViewById(R.id.giri_potenza_grafico2);
        coppia_txt_grafico2 = (TextView)findViewById(R.id.coppiaGrafico2);
        giri_coppia_grafico2 = (TextView)findViewById(R.id.giri_coppia_grafico2);

        potenza_txt_grafico3 = (TextView)findViewById(R.id.potenzaGrafico3);
        giri_potenza_grafico3 = (TextView)findViewById(R.id.giri_potenza_grafico3);
        coppia_txt_grafico3 = (TextView)findViewById(R.id.coppiaGrafico3);
        giri_coppia_grafico3 = (TextView)findViewById(R.id.giri_coppia_grafico3);

        rapporto_marcia = (TextView)findViewById(R.id.rapporto_marcia);
        rpm = (ImageSpeedometer) findViewById(R.id.rpmView);
        km_h = (ImageSpeedometer) findViewById(R.id.speedView);
        rpm2 = (ImageSpeedometer) findViewById(R.id.rpmView2);
        km_h2 = (ImageSpeedometer) findViewById(R.id.speedView2);
        progressBar = (ImageLinearGauge) findViewById(R.id.progressBar);

        targaArchivio=(TextView)findViewById(R.id.targaArchivio);
        rowNome=(TextView)findViewById(R.id.rowNome);
        rowNomeL=(TextView)findViewById(R.id.rowNomeL);
        rowPneu=(TextView)findViewById(R.id.rowPneu);
        rowLista=(TextView)findViewById(R.id.rowLista);
        nomeArchivio=(TextView)findViewById(R.id.nomeArchivio);
        marcaArchivio=(TextView)findViewById(R.id.marcaArchivio);
        modelloArchivio=(TextView)findViewById(R.id.modelloArchivio);
        cilindrataArchivio=(TextView)findViewById(R.id.cilindrataArchivio);
        marcaArchivio2=(TextView)findViewById(R.id.marcaArchivio2);
        modelloArchivio2=(TextView)findViewById(R.id.modelloArchivio2);
        cilindrataArchivio2=(TextView)findViewById(R.id.cilindrataArchivio2);
        p1Archivio=(TextView)findViewById(R.id.p1Archivio);
        p2Archivio=(TextView)findViewById(R.id.p2Archivio);
        p3Archivio=(TextView)findViewById(R.id.p3Archivio);
        massaArchivio=(TextView)findViewById(R.id.massaArchivio);
        litriArchivio=(TextView)findViewById(R.id.litriArchivio);
        targaInput=(EditText) findViewById(R.id.targa);
        marcaInput=(EditText) findViewById(R.id.marca);
        modelloInput=(EditText) findViewById(R.id.modello);
        cilindrataInput=(EditText) findViewById(R.id.cilindrata);
        massaInput=(EditText) findViewById(R.id.massa);
        litriInput=(EditText) findViewById(R.id.litricarburante);
        dataArchivio=(TextView)findViewById(R.id.dataArchivio);


        mProgressView = findViewById(R.id.loading);

        km_h.setWithTremble(false);
        rpm.setWithTremble(false);
        km_h2.setWithTremble(false);
        rpm2.setWithTremble(false);
        progressBar.setWithTremble(false);
        // Starts the polling loop on the rpm view's message queue. The loop reposts itself every
        // Costanti.SHOW_PERIOD, so it keeps running as long as the view's queue does.
        rpm.postDelayed( mUpdateRpm, 0);
        main=(ConstraintLayout)findViewById(R.id.main);
        connessione=(LinearLayout)findViewById(R.id.connessione);
        home=(LinearLayout)findViewById(R.id.home);
        rowDT=(LinearLayout)findViewById(R.id.rowDT);
        rowDTL=(LinearLayout)findViewById(R.id.rowDTL);
        rowPneuL=(LinearLayout)findViewById(R.id.rowPneuL);
        rowML=(LinearLayout)findViewById(R.id.rowML);
        rowMLL=(LinearLayout)findViewById(R.id.rowMLL);
        footer=(FrameLayout)findViewById(R.id.footer);
        dati=(LinearLayout)findViewById(R.id.dati);
        marcia=(LinearLayout)findViewById(R.id.marcia);
        gear=(LinearLayout)findViewById(R.id.gear);
        calcoloRap=(LinearLayout)findViewById(R.id.calcoloRap);
        messAcc=(LinearLayout)findViewById(R.id.messAcc);
        power=(LinearLayout)findViewById(R.id.power);
        calcoloPow=(LinearLayout)findViewById(R.id.calcoloPow);
        calcoloGraph=(ScrollView)findViewById(R.id.calcoloGraph);
        visGraph=(ScrollView)findViewById(R.id.visGraph);
        lista_mappe=(LinearLayout)findViewById(R.id.lista_map);
        rowButton=(LinearLayout)findViewById(R.id.rowButton);
        rowButton2=(LinearLayout)findViewById(R.id.rowButton2);

        larghezza_pn=(EditText)findViewById(R.id.larghezza_pn);
        // Moves focus to the next tyre field once the width has three characters. altezza moves on
        // after two characters, following the usual width/profile/rim tyre code.
        larghezza_pn.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (larghezza_pn.getText().toString().length() == 3)
                {
                    altezza_pn.requestFocus();
                }
            }
        });

        altezza_pn=(EditText)findViewById(R.id.altezza_pn);
        altezza_pn.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (altezza_pn.getText().toString().length() == 2)
                {
                    raggio_pn.requestFocus();
                }
            }
        });

        raggio_pn=(EditText)findViewById(R.id.raggio_pn);

        conto=(TextView)findViewById(R.id.conto);

        //ANIMAZIONI INIZIALI
        animTranslateVisible = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animazione_translate_bottom_visible);
        animTranslateGone = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animazione_translate_bottom_gone);
        animTranslateLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animazione_translate_left);
        animTranslateLeftGone = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animazione_translate_left_gone);
        animScala = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animazione_scala);

        // White status bar with the light-status-bar flag for dark icons. setStatusBarColor needs
        // Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Archive button on the connection panel. It opens the saved map list with an empty search
        // string, so archived maps can be browsed without a device link.
        archivio2=(ImageButton) findViewById(R.id.archivio2);
        archivio2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showConnessione(false);
                        showFooter(false);
                        showLista(true);
                        new getMappe(ml,0).execute("");
                        break;
                }
                return false;
            }
        });

        // Same as archivio2, but leaving from the home panel instead of the connection panel.
        archivio=(ImageButton) findViewById(R.id.archivio);
        archivio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showHome(false);
                        showFooter(false);
                        showLista(true);
                        new getMappe(ml,0).execute("");
                        break;
                }
                return false;
            }
        });

        info=(ImageButton) findViewById(R.id.info);
        info.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        viewEsempio.setVisibility(View.VISIBLE);
                        break;
                }
                return false;
            }
        });

        // Starts a test by moving from home to the data form, which also plays the form's voice
        // prompt.
        start=(ImageButton) findViewById(R.id.start);
        start.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showHome(false);
                        showFooter(false);
                        showDati(true);
                        break;
                }
                return false;
            }
        });


        // Validates the form top to bottom, storing each value and flagging empty fields with an
        // error. compilato decides whether the gear selection panel opens.
        next=(ImageButton) findViewById(R.id.next);
        next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        EditText etT = (EditText) findViewById(R.id.targa);
                        // compilato is first assigned here, so a filled plate resets it to true
                        // even after an earlier failed attempt.
                        if(!TextUtils.isEmpty(etT.getText()))
                        {
                            targa = etT.getText().toString();
                            compilato=true;
                        }
                        else
                        {
                            etT.setError("Inserire la targa");
                            compilato=false;
                        }

                        EditText etMr = (EditText) findViewById(R.id.marca);
                        if(!TextUtils.isEmpty(etMr.getText()))
                        {
                            marca = etMr.getText().toString();
                        }
                        else
                        {
                            etMr.setError("Inserire la marca");
                            compilato = false;
                        }

                        EditText etMo = (EditText) findViewById(R.id.modello);
                        if(!TextUtils.isEmpty(etMo.getText()))
                        {
                            modello= etMo.getText().toString();
                        }
                        else
                        {
                            etMo.setError("Inserire il modello");
                            compilato =false;
                        }

                        EditText etC = (EditText) findViewById(R.id.cilindrata);
                        if(!TextUtils.isEmpty(etC.getText()))
                        {
                            cilindrata= etC.getText().toString();
                        }
                        else
                        {
                            etC.setError("Inserire la cilindrata");
                            compilato =false;
                        }

                        EditText etL = (EditText) findViewById(R.id.larghezza_pn);
                        if(!TextUtils.isEmpty(etL.getText()))
                        {
                            // Parsed as a number because the tyre sizes feed the radius formula in
                            // calcolaRapporto.
                            larghezza_pneumatico=Double.parseDouble(etL.getText()+"");
                        }
                        else
                        {
                            etL.setError("Inserire larghezza pneumatico");
                            compilato =false;
                        }


                        EditText etA = (EditText) findViewById(R.id.altezza_pn);
                        // From here on, a field is read only if every earlier field passed.
                        // Otherwise it is also marked with an error even when filled, so after one
                        // failure each later field from here shows a message.
                        if(!TextUtils.isEmpty(etA.getText()) && compilato)
                        {
                            altezza_pneumatico=Double.parseDouble(etA.getText()+"");
                        }
                        else
                        {
                            etA.setError("Inserire altezza pneumatico");
                            compilato =false;
                        }

                        EditText etR = (EditText) findViewById(R.id.raggio_pn);
                        if(!TextUtils.isEmpty(etR.getText()) && compilato)
                        {
                            raggio_pneumatico=Double.parseDouble(etR.getText()+"");
                        }
                        else
                        {
                            etR.setError("Inserire raggio pneumatico");
                            compilato =false;
                        }

                        EditText etM = (EditText) findViewById(R.id.massa);
                        if(!TextUtils.isEmpty(etM.getText()) && compilato)
                        {
                            massa_auto=Double.parseDouble(etM.getText()+"");
                        }
                        else
                        {
                            etM.setError("Inserire massa auto");
                            compilato =false;
                        }

                        EditText etLi = (EditText) findViewById(R.id.litricarburante);
                        if(!TextUtils.isEmpty(etLi.getText()) && compilato)
                        {
                            String litri=etLi.getText()+"";
                            // Adds 0.8 per litre of fuel to the mass. For example, 1200 with 40
                            // litres gives 1232.
                            massa_auto=massa_auto+Double.parseDouble(litri)*0.8;
                        }
                        else
                        {
                            etLi.setError("Inserire litri carburante");
                            compilato =false;
                        }

                        // Only a fully valid form moves on; otherwise the field errors stay
                        // visible on the data panel.
                        if(compilato){
                            showDati(false);
                            showMarcia(true);
                        }
                        break;
                }
                return false;
            }
        });

        // Moves from the gear result panel to the acceleration prompt, keeping gear_ratio_m for
        // the coming power run.
        next2=(ImageButton) findViewById(R.id.next2);
        next2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showRisGear(false);
                        showMessAcc(true);
                        break;
                }
                return false;
            }
        });
        // Goes back from the gear result to the gear choice panel, where a new ratio can be
        // measured.
        prev=(ImageButton) findViewById(R.id.prev);
        prev.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showRisGear(false);
                        showMarcia(true);
                        break;
                }
                return false;
            }
        });
        // Goes back from the acceleration prompt to the gear result panel.
        prev2=(ImageButton) findViewById(R.id.prev2);
        prev2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showMessAcc(false);
                        showRisGear(true);
                        break;
                }
                return false;
            }
        });
        // Starts the power run. showPower runs the audible countdown and then launches
        // calcolaPotenza.
        avvia=(ImageButton) findViewById(R.id.avvia);
        avvia.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showMessAcc(false);
                        showPower(true);
                        break;
                }
                return false;
            }
        });
        // Repeats the acceleration from the prompt panel. The measured gear ratio and car data
        // stay as they are.
        ripeti=(ImageButton) findViewById(R.id.ripeti);
        ripeti.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showRisPower(false);
                        showMessAcc(true);
                        break;
                }
                return false;
            }
        });
        // Opens the chart view of the current run. Its charts were filled when calcolaPotenza
        // finished.
        grafico=(ImageButton) findViewById(R.id.grafico);
        grafico.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showRisPower(false);
                        showCalcoloGrafico(true);
                        break;
                }
                return false;
            }
        });
        // terza, seconda and auto all run the same measurement; the chosen button is not stored,
        // only the ratio measured while driving. showMarcia(false) sets acquisisci to true before
        // sampling starts, and pecentuale restarts at 0 so the gauge starts empty.
        terza=(ImageButton) findViewById(R.id.terza);
        terza.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showMarcia(false);
                        showGear(true);
                        pecentuale=0;
                        new calcolaRapporto().execute();
                        break;
                }
                return false;
            }
        });
        seconda=(ImageButton) findViewById(R.id.seconda);
        seconda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showMarcia(false);
                        showGear(true);
                        pecentuale=0;
                        new calcolaRapporto().execute();
                        break;
                }
                return false;
            }
        });
        auto=(ImageButton) findViewById(R.id.auto);
        auto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showMarcia(false);
                        showGear(true);
                        pecentuale=0;
                        new calcolaRapporto().execute();
                        break;
                }
                return false;
            }
        });

    }
    //ALERTDIALOG

    public void showSimpleDialog(String title, String messaggio) {
        //Create the Dialog here

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);


        // Modal dialog whose only button just closes it. It is used for save outcomes and
        // connection failures.
        builder.setCancelable(false);
        builder.setTitle(title);

        builder.setMessage(messaggio);
        builder.setPositiveButton("OK!!!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        builder.create().show();
    }


    //SALVA MAPPA

    private Runnable creaTestImg = new Runnable() {
        // Captures the results into cache/images/image.png, then either shares the file
        // (condividi) or uploads the test (salva). Afterwards it restores the layout the touch
        // handlers changed for the capture.
        @Override
        public void run() {
            Bitmap b = null;
            ScrollView background2;
            // salva draws the child of whichever results view is showing into a bitmap twice its
            // size, so content scrolled out of view is included. For example, a 1080 by 3000 child
            // becomes a 2160 by 6000 image.
            if(tipoconivisione.equalsIgnoreCase("salva")){
                if(visGraph.getVisibility()==View.VISIBLE){
                     background2 = (ScrollView) findViewById(R.id.visGraph);
                }
                else{
                     background2 = (ScrollView) findViewById(R.id.calcoloGraph);
                }
                Bitmap mBitmap = Bitmap.createBitmap(
                        background2.getChildAt(0).getWidth()*2,
                        background2.getChildAt(0).getHeight()*2,
                        Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(mBitmap);
                mCanvas.scale(2,2);
                background2.getChildAt(0).draw(mCanvas);
                b = mBitmap;
            }
            else if(tipoconivisione.equalsIgnoreCase("condividi")){
                // condividi takes the drawing cache of the whole main layout, so only what is
                // currently on screen ends up in the image.
                ConstraintLayout background = (ConstraintLayout) findViewById(R.id.main);
                background.setDrawingCacheEnabled(true);
                background.buildDrawingCache();
                b = background.getDrawingCache();
            }

            try {
                File cachePath = new File(getApplicationContext().getCacheDir(), "images");
                cachePath.mkdirs(); // don't forget to make the directory
                FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both modes write the same file, so each capture replaces the previous image.
            File imagePath = new File(getApplicationContext().getCacheDir(), "images");
            imagMap = new File(imagePath, "image.png");

            if(tipoconivisione.equalsIgnoreCase("condividi")){
                // getUriForFile requires the file to lie under a path declared for this
                // FileProvider authority.
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.welrevio.flygo.fileprovider", imagMap);
                if (contentUri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The read-permission flag lets whichever app the user picks open the cached
                    // file through the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setType("image/png");
                    startActivity(Intent.createChooser(shareIntent, "FLYGO"));
                }
            }

            else if(tipoconivisione.equalsIgnoreCase("salva")){
                // saveMap uploads the numeric test data and asks for a name; the image stays in
                // the cache.
                new saveMap().execute();
            }

            // Restores the normal weights, text sizes, chart heights, detail rows, buttons and
            // background in both modes, after the capture and the share or upload start.
            LinearLayout.LayoutParams paramsC = (LinearLayout.LayoutParams)calcoloGraph.getLayoutParams();
            paramsC.weight = 0.75f;
            calcoloGraph.setLayoutParams(paramsC);
            calcoloGraph.scrollTo(0, 0);

            LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams)logo.getLayoutParams();
            paramsL.weight = 0.15f;
            logo.setLayoutParams(paramsL);
            logo.setImageResource(R.drawable.ic_logo);

            LinearLayout.LayoutParams paramsV = (LinearLayout.LayoutParams)visGraph.getLayoutParams();
            paramsV.weight = 0.9f;
            visGraph.setLayoutParams(paramsV);
            visGraph.scrollTo(0, 0);

            LinearLayout.LayoutParams paramsG1 = (LinearLayout.LayoutParams)graph.getLayoutParams();
            paramsG1.height = (int) getApplicationContext().getResources().getDisplayMetrics().density*250;
            graph.setLayoutParams(paramsG1);

            LinearLayout.LayoutParams paramsG2 = (LinearLayout.LayoutParams)graph2.getLayoutParams();
            paramsG2.height = (int) getApplicationContext().getResources().getDisplayMetrics().density*250;
            graph2.setLayoutParams(paramsG2);

            potenza_txt_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
            giri_potenza_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
            potenza_txt_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
            giri_potenza_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);

            LinearLayout.LayoutParams paramsGC = (LinearLayout.LayoutParams)graphC.getLayoutParams();
            paramsGC.height = (int) getApplicationContext().getResources().getDisplayMetrics().density*250;
            graphC.setLayoutParams(paramsGC);

            coppia_txt_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
            giri_coppia_grafico2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
            coppia_txt_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
            giri_coppia_grafico3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);

            LinearLayout.LayoutParams paramsGC2 = (LinearLayout.LayoutParams)graph2C.getLayoutParams();
            paramsGC2.height = (int) getApplicationContext().getResources().getDisplayMetrics().density*250;
            graph2C.setLayoutParams(paramsGC2);

            rowLista.setVisibility(View.VISIBLE);spinner.setVisibility(View.VISIBLE);
            rowNome.setVisibility(View.VISIBLE);rowNomeL.setVisibility(View.VISIBLE);rowPneu.setVisibility(View.VISIBLE);rowDT.setVisibility(View.VISIBLE);rowDTL.setVisibility(View.VISIBLE);rowPneuL.setVisibility(View.VISIBLE);rowML.setVisibility(View.VISIBLE);rowMLL.setVisibility(View.VISIBLE);
            nomeArchivio.setVisibility(View.VISIBLE);targaArchivio.setVisibility(View.VISIBLE);dataArchivio.setVisibility(View.VISIBLE);marcaArchivio.setVisibility(View.VISIBLE);p1Archivio.setVisibility(View.VISIBLE);p2Archivio.setVisibility(View.VISIBLE);p3Archivio.setVisibility(View.VISIBLE);litriArchivio.setVisibility(View.VISIBLE);massaArchivio.setVisibility(View.VISIBLE);
            spazio.setVisibility(View.VISIBLE);rowButton.setVisibility(View.VISIBLE);rowButton2.setVisibility(View.VISIBLE);
            main.setBackgroundResource(R.drawable.sfondo);
        }
    };


    //AGGIORNAMENTO INDICATORI E STATO DELLA CONNESSIONE
    private Runnable mUpdateRpm = new Runnable() {
        // Runs every Costanti.SHOW_PERIOD on the UI thread, unless an archive list or archived map
        // is showing. When connected with a known phone number it moves the gauges; otherwise it
        // brings back the connection panel and hides whichever test panel was open.
        @Override
        public void run() {
            if(lista_mappe.getVisibility()==View.GONE && visGraph.getVisibility()==View.GONE) {
                // Both conditions are needed. phone comes from getPhone, so the home panel stays
                // hidden until the number is known.
                if (ModuloBt.connesso && !TextUtils.isEmpty(phone)) {
                    // A still-visible connection panel means the link has just come up, so this
                    // switches once to home with its footer.
                    if(connessione.getVisibility()==View.VISIBLE){
                        showConnessione(false);
                        if(footer.getVisibility()==View.GONE){
                            showFooter(true);
                        }
                        showHome(true);
                    }

                    // Maps the 0 to 20 gear samples onto 0 to 100; for example, 7 samples give 35.
                    int posizioneBarra = pecentuale * 100 / 20;

                    progressBar.speedTo(posizioneBarra, 0);
                    rpm.speedTo(ModuloBt.rpm, 0);
                    km_h.speedTo(ModuloBt.km_h, 0);
                    rpm2.speedTo(ModuloBt.rpm, 0);
                    km_h2.speedTo(ModuloBt.km_h, 0);
                } else {
                    // Shown once per disconnect. Later ticks see it visible and do not restart its
                    // animation.
                    if(connessione.getVisibility()==View.GONE){
                        showConnessione(true);
                    }

                    if(footer.getVisibility()==View.GONE){
                        showFooter(true);
                    }

                    // Only the first visible panel in this order is hidden per tick. The checks
                    // repeat on every tick, so any other panel still showing is hidden on a later
                    // one.
                    if (home.getVisibility() == View.VISIBLE) {
                        showHome(false);
                    }
                    else if (dati.getVisibility() == View.VISIBLE) {
                        showDati(false);
                    }
                    else if (marcia.getVisibility() == View.VISIBLE) {
                        showMarcia(false);
                    }
                    else if (gear.getVisibility() == View.VISIBLE) {
                        showGear(false);
                    }
                    else if (calcoloRap.getVisibility() == View.VISIBLE) {
                        showRisGear(false);
                    }
                    else if (messAcc.getVisibility() == View.VISIBLE) {
                        showMessAcc(false);
                    }
                    else if (power.getVisibility() == View.VISIBLE) {
                        showPower(false);
                    }
                    else if (calcoloPow.getVisibility() == View.VISIBLE) {
                        showRisPower(false);
                    }
                    else if (calcoloGraph.getVisibility() == View.VISIBLE) {
                        showCalcoloGrafico(false);
                    }
                }
            }
            // Reposts itself on every tick, including while the archive is open, so polling
            // resumes when the archive is closed.
            rpm.postDelayed(this, Costanti.SHOW_PERIOD);
        }
    };
    /**
     * Spinner choice. It compares the map opened in onItemClick (potenzaSerie, coppiaSerie) with
     * the selected row of mapList. The spinner is filled only in onItemClick, so both series exist
     * by the time this runs.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
        new getMappa(potenzaSerie, coppiaSerie, mapList.get(i).get("potenza"), mapList.get(i).get("coppia")).execute();
    }

    /**
     * Builds the two comparison charts from stored series strings. The first pair is the opened
     * map, drawn red; the second is the spinner choice, drawn white. Each curve is reduced to
     * three points: first usable sample, peak and last sample.
     */
    private class getMappa extends AsyncTask<Void, Void, Void> {
        /**
         * Axis bounds shared between the background pass and onPostExecute.
         */
        Float potenza_min_g,rpm_min, coppia_min_g,rpm_max;
        String[] potenzaA,coppiaA,potenzaA2, coppiaA2;

        /**
         * Splits each "rpm_value:..." string into samples and replaces the activity's chart lists.
         * It runs on the UI thread when the task is created, before doInBackground starts.
         */
        public getMappa(String potenza, String coppia,String potenza2,String coppia2) {
            potenzaA=potenza.split(":");
            coppiaA=coppia.split(":");
            potenzaA2=potenza2.split(":");
            coppiaA2=coppia2.split(":");
            series = new ArrayList<>();
            series2 = new ArrayList<>();
            seriesC = new ArrayList<>();
            series2C = new ArrayList<>();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            float p_max_g=0,rp_max_g=0,c_max_g=0,rc_max_g=0,p_max_g2=0,c_max_g2=0;
            //ESTRAGGO VALORI GRAFICO
            //ANTEPRIMA
            for (int x=0; x <= potenzaA.length-1; x++) {
                // Finds the peak power and torque of the opened map together with the rpm where
                // each occurs. The comparison is strict, so ties keep the earlier sample.
                float potenza_g=Float.parseFloat((potenzaA[x].split("_"))[1]);
                float coppia_g=Float.parseFloat((coppiaA[x].split("_"))[1]);
                float rpm_g=Float.parseFloat((potenzaA[x].split("_"))[0]);

                if(p_max_g<potenza_g){
                    p_max_g=potenza_g;
                    rp_max_g=rpm_g;

                }
                if(c_max_g<coppia_g){
                    c_max_g=coppia_g;
                    rc_max_g=rpm_g;
                }
            }
            // Index 1, not 0, is the first point. In series built by calcolaPotenza, the first
            // sample is recorded before any speed difference exists and holds 0, so a string needs
            // at least two samples.
            potenza_min_g=Float.parseFloat((potenzaA[1].split("_"))[1]);
            coppia_min_g=Float.parseFloat((coppiaA[1].split("_"))[1]);
            rpm_min=Float.parseFloat((potenzaA[1].split("_"))[0]);
            rpm_max=Float.parseFloat((potenzaA[potenzaA.length-1].split("_"))[0]);

            // Three-point curve: start, peak and end. For example, samples 1500_0, 1800_20,
            // 3200_85 and 5000_70 give (1800,20), (3200,85) and (5000,70).
            series.add(new Entry(rpm_min, potenza_min_g));
            series.add(new Entry(rp_max_g, p_max_g));
            potenza_min_g=Float.parseFloat((potenzaA[potenzaA.length-1].split("_"))[1]);
            series.add(new Entry(rpm_max, potenza_min_g));

            series2.add(new Entry(rpm_min, coppia_min_g));
            series2.add(new Entry(rc_max_g, c_max_g));
            coppia_min_g=Float.parseFloat((coppiaA[coppiaA.length-1].split("_"))[1]);
            series2.add(new Entry(rpm_max, coppia_min_g));

//GRAFICO
            for (int x=0; x <= potenzaA2.length-1; x++) {
                // Same extraction for the spinner map. rp_max_g and rc_max_g are reused, but the
                // new maxima start from 0, so the first positive sample overwrites them.
                float potenza_g=Float.parseFloat((potenzaA2[x].split("_"))[1]);
                float coppia_g=Float.parseFloat((coppiaA2[x].split("_"))[1]);
                float rpm_g=Float.parseFloat((potenzaA2[x].split("_"))[0]);

                if(p_max_g2<potenza_g){
                    p_max_g2=potenza_g;
                    rp_max_g=rpm_g;

                }
                if(c_max_g2<coppia_g){
                    c_max_g2=coppia_g;
                    rc_max_g=rpm_g;
                }
            }
            potenza_min_g=Float.parseFloat((potenzaA2[1].split("_"))[1]);
            coppia_min_g=Float.parseFloat((coppiaA2[1].split("_"))[1]);
            rpm_min=Float.parseFloat((potenzaA2[1].split("_"))[0]);
            rpm_max=Float.parseFloat((potenzaA2[potenzaA2.length-1].split("_"))[0]);

            seriesC.add(new Entry(rpm_min, potenza_min_g));
            seriesC.add(new Entry(rp_max_g, p_max_g2));
            potenza_min_g=Float.parseFloat((potenzaA2[potenzaA2.length-1].split("_"))[1]);
            seriesC.add(new Entry(rpm_max, potenza_min_g));

            series2C.add(new Entry(rpm_min, coppia_min_g));
            series2C.add(new Entry(rc_max_g, c_max_g2));
            coppia_min_g=Float.parseFloat((coppiaA2[coppiaA2.length-1].split("_"))[1]);
            series2C.add(new Entry(rpm_max, coppia_min_g));

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            //ANTEPRIMA
            //ESTRAGGO VALORI MASSIMI NEL GRAFICO
            float p_max=0,c_max=0;
            // Labels are rewritten at each new maximum, so they end up showing the peak and its
            // rpm, both truncated to whole numbers.
            for (int x=0; x <= potenzaA.length-1; x++) {
                float potenza=Float.parseFloat((potenzaA[x].split("_"))[1]);
                float coppia=Float.parseFloat((coppiaA[x].split("_"))[1]);
                float rpm=Float.parseFloat((potenzaA[x].split("_"))[0]);

                if(p_max<potenza){
                    p_max=potenza;
                    potenza_txt_grafico2.setText(((int) potenza)+" Cv");
                    giri_potenza_grafico2.setText("a "+((int) rpm)+" Rpm");
                }
                if(c_max<coppia){
                    c_max=coppia;
                    coppia_txt_grafico2.setText(((int) coppia)+" Nm");
                    giri_coppia_grafico2.setText("a "+((int) rpm)+" Rpm");
                }
            }
            //ESTRAGGO VALORI MINIMI SUL GRAFICO
            if (Float.parseFloat((potenzaA[1].split("_"))[1]) < Float.parseFloat(((potenzaA2[1].split("_"))[1]))) {
                // Axis bounds cover both maps: the lower first-sample power, the lower start rpm
                // and the higher end rpm. For example, starts at 1500 and 1700 rpm give an X axis
                // beginning at 1400.
                potenza_min_g=Float.parseFloat((potenzaA[1].split("_"))[1]);
            }
            else{
                potenza_min_g=Float.parseFloat(((potenzaA2[1].split("_"))[1]));
            }

            if (Float.parseFloat((potenzaA[1].split("_"))[0]) < Float.parseFloat(((potenzaA2[1].split("_"))[0]))) {
                rpm_min=Float.parseFloat((potenzaA[1].split("_"))[0]);
            }
            else{
                rpm_min=Float.parseFloat(((potenzaA2[1].split("_"))[0]));
            }

            if (Float.parseFloat((potenzaA[potenzaA.length-1].split("_"))[0]) > Float.parseFloat(((potenzaA2[potenzaA2.length-1].split("_"))[0]))) {
                rpm_max=Float.parseFloat((potenzaA[potenzaA.length-1].split("_"))[0]);
            }
            else{
                rpm_max=Float.parseFloat(((potenzaA2[potenzaA2.length-1].split("_"))[0]));
            }

//ESTRAGGO VALORI MASSIMI NEL GRAFICO
            float p_max2=0,c_max2=0;
            // Same label pass for the spinner map, filling the third set of labels next to the
            // opened map's second set.
            for (int x=0; x <= potenzaA2.length-1; x++) {
                float potenza2=Float.parseFloat((potenzaA2[x].split("_"))[1]);
                float coppia2=Float.parseFloat((coppiaA2[x].split("_"))[1]);
                float rpm2=Float.parseFloat((potenzaA2[x].split("_"))[0]);

                if(p_max2<potenza2){
                    p_max2=potenza2;
                    potenza_txt_grafico3.setText(((int) potenza2)+" Cv");
                    giri_potenza_grafico3.setText("a "+((int) rpm2)+" Rpm");
                }
                if(c_max2<coppia2){
                    c_max2=coppia2;
                    coppia_txt_grafico3.setText(((int) coppia2)+" Nm");
                    giri_coppia_grafico3.setText("a "+((int) rpm2)+" Rpm");
                }
            }

//ESTRAGGO VALORI GRAFICO
            //ESTRAGGO VALORI MINIMI SUL GRAFICO
            if (Float.parseFloat((coppiaA[1].split("_"))[1]) < Float.parseFloat(((coppiaA2[1].split("_"))[1]))) {
                // Lower bound for the torque axis, taken as the smaller first-sample torque of the
                // two maps.
                coppia_min_g=Float.parseFloat((coppiaA[1].split("_"))[1]);
            }
            else{
                coppia_min_g=Float.parseFloat(((coppiaA2[1].split("_"))[1]));
            }

//GRAFICO
            LineDataSet lineDataSetC = new LineDataSet(series, "Potenza");
            // Opened-map power curve in red, smoothed horizontally and drawn without point
            // markers.
            lineDataSetC.setColor(Color.RED);
            lineDataSetC.setDrawCircleHole(false);
            lineDataSetC.setDrawCircles(false);
            lineDataSetC.setValueTextColor(Color.RED);
            lineDataSetC.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            lineDataSetC.setLineWidth(3f);


            LineDataSet lineDataSetC2CA = new LineDataSet(seriesC, "Potenza2");
            lineDataSetC2CA.setColor(Color.WHITE);
            lineDataSetC2CA.setDrawCircleHole(false);
            lineDataSetC2CA.setDrawCircles(false);
            lineDataSetC2CA.setValueTextColor(Color.WHITE);
            lineDataSetC2CA.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            lineDataSetC2CA.setLineWidth(3f);


            // The white comparison set is passed first, so the red opened-map curve is drawn on
            // top of it.
            LineData lineDataC = new LineData(lineDataSetC2CA,lineDataSetC);
            // 100 rpm of margin on each side and 10 units below the smaller start value keep both
            // curves clear of the chart border.
            graphC.getXAxis().setAxisMinimum(rpm_min-100);
            graphC.getXAxis().setAxisMaximum(rpm_max+100);
            graphC.getAxisLeft().setAxisMinimum(potenza_min_g-10);
            graphC.setData(lineDataC);
            graphC.invalidate();

//GRAFICO
            LineDataSet lineDataSetC2 = new LineDataSet(series2, "Coppia");
            lineDataSetC2.setColor(Color.RED);
            lineDataSetC2.setDrawCircleHole(false);
            lineDataSetC2.setDrawCircles(false);
            lineDataSetC2.setValueTextColor(Color.RED);
            lineDataSetC2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            lineDataSetC2.setLineWidth(3f);

            LineDataSet lineDataSetC2CA2 = new LineDataSet(series2C, "Coppia2");
            lineDataSetC2CA2.setColor(Color.WHITE);
            lineDataSetC2CA2.setDrawCircleHole(false);
            lineDataSetC2CA2.setDrawCircles(false);
            lineDataSetC2CA2.setValueTextColor(Color.WHITE);
            lineDataSetC2CA2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            lineDataSetC2CA2.setLineWidth(3f);

            // Torque chart built the same way, with its left axis starting 10 below the smaller
            // first torque.
            LineData lineData2C = new LineData(lineDataSetC2CA2,lineDataSetC2);
            graph2C.getXAxis().setAxisMinimum(rpm_min-100);
            graph2C.getXAxis().setAxisMaximum(rpm_max+100);
            graph2C.getAxisLeft().setAxisMinimum(coppia_min_g-10);
            graph2C.setData(lineData2C);
            graph2C.invalidate();
        }
    }

    /**
     * Returns true when nothing needs asking: below Marshmallow, or all three permissions already
     * granted. Otherwise it requests the missing ones and returns false, leaving avviaModulo to
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permessoBluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
            int permessoPosizione = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            // INTERNET is a normal permission granted at install, so it is usually already granted
            // and rarely joins the request list.
            int permessoInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (permessoBluetooth != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
            }
            if (permessoPosizione != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permessoInternet != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.INTERNET);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the service only if the result is non-empty and every requested permission was
     * granted. An empty array, as on a cancelled request, counts as refusal, and the service then
     * stays stopped until the activity is created again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean concessi = grantResults.length > 0;
        for (int esito : grantResults) {
            concessi = concessi && esito == PackageManager.PERMISSION_GRANTED;
        }
        if (concessi) {
            avviaModulo();
        }
    }

    /**
     * From Oreo on, startForegroundService is needed for a service started from here. The service
     * must then call startForeground shortly after starting.
     */
    private void avviaModulo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Measures the overall ratio between engine rpm and wheel rpm. It samples ModuloBt once a
     * second while speed stays between 38 and 42 km/h and averages 20 such samples.
     */
    private class calcolaRapporto extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous ratio on screen before sampling starts.
            rapporto_marcia.setText("0.0");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(compilato){
                // Wheel radius in metres: tyre diameter in millimetres divided by 2000. The
                // diameter is the rim in inches times 25.4, plus two sidewalls of width times the
                // aspect ratio. For a 205/55 R16 tyre: 205*1.1 + 16*25.4 = 631.9, so raggio is
                // about 0.316.
                raggio=(larghezza_pneumatico * ((altezza_pneumatico / 100d) * 2d) + raggio_pneumatico * 25.4) / (1000d * 2d);

                // One slot per sample; all 20 must be filled for a result.
                Double[] valori_m=new Double[20];
                for (int b=0; b < valori_m.length; b++) {
                    valori_m[b]=0D;
                }
                // t1 paces the success prompt, t2 marks the last valid sample, and t3 paces the
                // too-slow or too-fast prompt.
                long t1 = System.currentTimeMillis();
                long t2 = System.currentTimeMillis();
                long t3 = System.currentTimeMillis();

                int cont_m=0;
                // Ends early if the link drops or acquisisci turns false, which showGear(false)
                // and showMarcia(true) do when the user leaves the panel.
                while (cont_m < valori_m.length && ModuloBt.connesso && acquisisci) {
                    Double velocita=((double)ModuloBt.km_h);
                    Double giri=((double)ModuloBt.rpm);
                    // Wheel rpm from speed: km/h divided by the radius times 0.377. For example,
                    // 40 km/h with radius 0.316 gives 40/0.1191, about 336 wheel rpm. At 2500
                    // engine rpm, the sample stored below is about 7.44.
                    Double rapporto_m=velocita/(raggio*0.377d);

                    // dopo 5 secondi senza letture valide la raccolta riparte da zero
                    if(System.currentTimeMillis() - t2 >= 5000) {
                        t2 = System.currentTimeMillis();
                        cont_m=0;
                    } else if(velocita < 38 || velocita > 42){
                        if(System.currentTimeMillis() - t3 >= 7000) {
                            if(velocita < 38){
                                ring = MediaPlayer.create(MainActivity.this, R.raw.inferiore);
                            }
                            else{
                                ring = MediaPlayer.create(MainActivity.this, R.raw.superiore);
                            }
                            ring.start();
                            t3 = System.currentTimeMillis();
                        }
                    } else{
                        t2 = System.currentTimeMillis();
                        // Engine rpm per wheel rpm. pecentuale mirrors the count so mUpdateRpm can
                        // show progress.
                        valori_m[cont_m] = giri/rapporto_m;
                        cont_m++;
                        pecentuale=cont_m;
                        try {
                            // One sample per second, so 20 valid samples take at least 20 seconds
                            // of steady driving.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // The success prompt repeats at most every 7 seconds while valid samples
                        // keep coming.
                        if(System.currentTimeMillis() - t1 >= 7000) {
                            ring=MediaPlayer.create(MainActivity.this,R.raw.esatta);
                            ring.start();
                            t1 = System.currentTimeMillis();
                        }
                    }

                }

                // Reset to 0 first, so a partial run reports an error rather than a ratio from an
                // earlier run.
                gear_ratio_m=0D;
                if(cont_m==valori_m.length){
                    double somma_m=0;
                    for (double val : valori_m) {
                        somma_m=somma_m + val;
                    }
                    // Plain mean of all 20 samples.
                    gear_ratio_m=somma_m / valori_m.length;
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Results are shown only while connected; otherwise mUpdateRpm brings back the
            // connection panel instead.
            if (ModuloBt.connesso) {
                // An incomplete form sends the user back to the data panel instead of showing a
                // result.
                if(!compilato){
                    showDati(true);
                    showGear(false);
                    rapporto_marcia.setText("0");
                }
                else{
                    // 0 marks an interrupted or incomplete sampling run. The progress panel stays
                    // open and shows Error.
                    if (gear_ratio_m == 0D) {
                        rapporto_marcia.setText("Error ");
                    } else {
                        showGear(false);
                        showRisGear(true);
                        // Three decimals, so 7.4423 shows as 7.442. String.format uses the default
                        // locale, so the decimal separator may be a comma.
                        rapporto_marcia.setText(String.format("%.3f", gear_ratio_m));
                    }
                }
            }
        }
    }

    //BACK
    @Override
    public void onBackPressed() {
        // Back moves one step along the panel chain, decided by the first visible panel in this
        // order. Panels without a branch, such as home or the result panels, ignore back, and the
        // activity is not closed from here.
        if (calcoloGraph.getVisibility() == View.VISIBLE) {
            showCalcoloGrafico(false);
            showRisPower(true);
        }
        else if (dati.getVisibility() == View.VISIBLE) {
            showDati(false);
            showHome(true);
            showFooter(true);
        }
        else if (marcia.getVisibility() == View.VISIBLE) {
            showMarcia(false);
            showDati(true);
        }
        else if (gear.getVisibility() == View.VISIBLE) {
            showGear(false);
            showMarcia(true);
        }
        else if (power.getVisibility() == View.VISIBLE) {
            showPower(false);
            showMessAcc(true);
        }
        else if (calcoloGraph.getVisibility() == View.VISIBLE) {
            showPower(true);
            showCalcoloGrafico(true);
        }
        else if (lista_mappe.getVisibility() == View.VISIBLE) {
            showLista(false);
            showHome(true);
            showFooter(true);
        }
        else if (visGraph.getVisibility() == View.VISIBLE) {
            showLista(true);
            showMap(false);
        }
    }



    //CLOSE
    @Override
    public void onDestroy()
    {
        // Stops the service, then ends the whole process, so the static fields of ModuloBt do not
        // carry over into the next launch.
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopService(intent);
        } else {
            stopService(intent);
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onResume()
    {
        // Reads the phone number on every resume. mUpdateRpm waits for it before leaving the
        // connection panel.
        super.onResume();
        new getPhone().execute();
    }

    /**
     * Loads the phone number from the private config file. If the file is missing, it asks for the
     * number through two dialogs on the UI thread while this background thread waits.
     */
    private class getPhone extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.i("FlyGo-LOG","File creato: config");
            try {
                // openFileInput reads from the app's private files directory. A missing file
                // raises FileNotFoundException, which leads to the dialog branch below.
                FileInputStream inputStream = openFileInput("config");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String str = "";
                // Lines are joined without separators, so a one-line file yields the stored number
                // as it was written.
                while ((str = bufferedReader.readLine())!= null) {
                    stringBuilder.append(str);
                }
                bufferedReader.close();
                phone=stringBuilder.toString();
                Log.i("FlyGo-LOG", "Telefono: "+stringBuilder.toString());

            } catch (FileNotFoundException e) {
                // Shared with the dialog callbacks; an empty string means nothing has been
                // confirmed yet.
                final AtomicReference<String> phon = new AtomicReference<>("");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // First dialog collects the number. Its OK opens a second dialog that
                        // confirms it.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.myDialog);
                        View mView = getLayoutInflater().inflate(R.layout.alert_dialog, null);
                        builder.setView(mView);

                        final EditText input = (EditText) mView.findViewById(R.id.input);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                final AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this, R.style.myDialog);
                                View mView = getLayoutInflater().inflate(R.layout.alert_dialog, null);
                                builder2.setView(mView);

                                ((TextView)mView.findViewById(R.id.titolo)).setText("CONFERMA IL TUO NUMERO DI TELEFONO");
                                final EditText input2 = (EditText) mView.findViewById(R.id.input);
                                // The second dialog shows the typed value in upper case for
                                // confirmation.
                                input2.setText(input.getText().toString().toUpperCase());

                                builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog2, int which2) {
                                        // An empty confirmation reopens the first dialog instead
                                        // of saving, and the background thread keeps waiting.
                                        if (input2.getText().toString().isEmpty()) {
                                            ((AlertDialog) dialog).show();
                                            return;
                                        }
                                        phon.set(input2.getText().toString().toUpperCase());
                                        FileOutputStream fos = null;
                                        try {
                                            // Saved only after confirmation; later launches read
                                            // the file instead of asking again.
                                            fos = openFileOutput("config", Context.MODE_PRIVATE);
                                            fos.write(phon.get().getBytes());
                                            fos.close();

                                        } catch (FileNotFoundException e2) {
                                            e2.printStackTrace();
                                        } catch (IOException e3) {
                                            e3.printStackTrace();
                                        }

                                    }
                                });

                                // Not cancelable, so back or an outside tap cannot close the
                                // dialog without an answer.
                                final AlertDialog dialog2 = builder2.create();
                                dialog2.setCancelable(false);
                                Window window2 = dialog2.getWindow();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    window2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                }
                                dialog2.show();
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        Window window = dialog.getWindow();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                        dialog.show();
                    }
                });
                // Polls every 100 ms until the confirmation sets a non-empty value; doInBackground
                // does not return before that.
                while(phon.get().equals("")){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Copies the confirmed number into phone for mUpdateRpm and the server calls.
                phone=phon.get();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Once the number is known, the connection panel shows that the device search is
            // running.
            ricerca.setText("Ricerca FlyGo in corso...");
        }
    }

    /**
     * Estimates engine power and torque during an acceleration run by reading ModuloBt once a
     * second. Each speed gain becomes a force on the car's mass, and the radius and gear ratio
     * turn that force into engine torque.
     */
    private class calcolaPotenza extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Copies the form values to the result labels and empties both series strings and
            // lists before the run.
            marcaArchivio.setText(marca);
            modelloArchivio.setText(modello);
            cilindrataArchivio.setText(cilindrata);
            seriesString="";

            series = new ArrayList<>();

            seriesString2="";

            series2 = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Peaks start at 0, so only positive values are recorded as maxima.
            potenza_max=0;
            coppia_motore_max=0;
            giri_potenza_max=0;
            giri_coppia_motore_max=0;

            // velocita_m_prec starts at 0, which the check below treats as having no earlier
            // reading. Any reading that follows a zero speed is therefore skipped as well.
            Double velocita_m,velocita_m_prec=0d;

            int cont_m=0;
            double rpm_prec=0,giri,potenza=0,coppia_m=0;
            // la misura prosegue finche' i giri del motore aumentano
            while (rpm_prec<(giri=ModuloBt.rpm)) {

                // Converts km/h to m/s.
                velocita_m = ModuloBt.km_h / 3.6D;

                // The first reading only sets the previous speed; a speed difference exists from
                // the second reading on.
                if(velocita_m_prec>0){

                    // Readings are one second apart, so the speed gain in m/s is the acceleration,
                    // and force is mass times that gain. For example, 1232 gaining 1 m/s gives
                    // 1232 N.
                    double forza = ((velocita_m - velocita_m_prec) * massa_auto);
                    double coppia_ruota = (raggio * forza);
                    coppia_m=(coppia_ruota / gear_ratio_m);
                    // Engine torque times rpm over 9550 gives kW; times 1000 gives W; over 745.7
                    // gives horsepower. For example, wheel torque 389 (1232 N at radius 0.316),
                    // ratio 7.44 and 3000 rpm give 389*3000/7.44/9550, about 16.4 kW or 22 Cv.
                    potenza=((coppia_ruota * giri)/gear_ratio_m)/9550 * 1000/745.69987158227D;


                    if(potenza>potenza_max){
                        potenza_max=potenza;
                        giri_potenza_max=giri;
                    }

                    if(coppia_m>coppia_motore_max){
                        coppia_motore_max=coppia_m;
                        giri_coppia_motore_max=giri;
                    }

                    // Only the second computed sample enters the chart during the run. The peak
                    // and last points are added after the loop, giving a three-point curve.
                    if(cont_m==1){
                        float potenza_L=(float)potenza;
                        float coppia_L=(float)coppia_m;
                        float rpm_L=(float)giri;

                        series.add(new Entry(rpm_L, potenza_L));
                        series2.add(new Entry(rpm_L, coppia_L));
                    }

                    cont_m++;
                }

                try{
                    // Every reading is appended, including the first with power 0. onPostExecute
                    // and getMappa therefore start reading from index 1.
                    seriesString=seriesString+(float)giri+"_"+(float)potenza+":";
                    seriesString2=seriesString2+(float)giri+"_"+(float)coppia_m+":";

                }
                catch (IllegalArgumentException e){

                }

                try {
                    // Sets the one-second sampling interval that the force formula relies on.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                velocita_m_prec=velocita_m;
                // rpm_prec keeps the last rpm, so the loop ends at the first reading that is equal
                // to or lower than the one before.
                rpm_prec=giri;
            }

            // Peak point, then the final point at the last rising rpm with the last computed
            // value. If the loop ran once, these are zeros, and onPostExecute reports the run as
            // an error anyway.
            series.add(new Entry((float)giri_potenza_max, (float)potenza_max));

            series.add(new Entry((float) rpm_prec, (float)potenza));

            series2.add(new Entry((float)giri_coppia_motore_max, (float)coppia_motore_max));

            series2.add(new Entry((float) rpm_prec, (float)coppia_m));

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // servono due letture: la prima non ha ancora una velocita' precedente
            if (ModuloBt.connesso && seriesString.split(":").length < 2) {
                showProgress(false);
                conto.setText("Error ");
            } else if (ModuloBt.connesso) {
                showProgress(false);
                showPower(false);
                showRisPower(true);
                potenza_txt.setText((((int) potenza_max) + " Cv"));
                giri_potenza.setText("a " + ((int) giri_potenza_max) + " Rpm");

                potenza_txt_grafico.setText((((int) potenza_max) + " Cv"));
                giri_potenza_grafico.setText("a " + ((int) giri_potenza_max) + " Rpm");

                coppia_txt_grafico.setText((((int) coppia_motore_max) + " Nm"));
                giri_coppia_grafico.setText("a " + ((int) giri_coppia_motore_max) + " Rpm");

                // Axis bounds come from the second stored sample and the last one. For example,
                // "1500.0_0.0:1800.0_15.2:4200.0_60.1:" gives an X axis from 1700 to 4300.
                float rpm_min=Float.parseFloat((seriesString.split(":")[1].split("_"))[0]);
                float rpm_max=Float.parseFloat((seriesString.split(":")[seriesString.split(":").length-1].split("_"))[0]);

                float potenza_min=Float.parseFloat((seriesString.split(":")[1].split("_"))[1]);
                float coppia_min=Float.parseFloat((seriesString2.split(":")[1].split("_"))[1]);

                LineDataSet lineDataSet = new LineDataSet(series, "Potenza");
                lineDataSet.setColor(Color.RED);
                lineDataSet.setValueTextColor(Color.RED);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawCircleHole(false);
                lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                lineDataSet.setLineWidth(3f);



                LineData lineData = new LineData(lineDataSet);
                graph.getXAxis().setAxisMinimum(rpm_min-100);
                graph.getXAxis().setAxisMaximum(rpm_max+100);
                graph.getAxisLeft().setAxisMinimum(potenza_min-10);
                graph.setData(lineData);
                graph.invalidate();


                LineDataSet lineDataSet2 = new LineDataSet(series2, "Coppia");
                lineDataSet2.setColor(Color.RED);
                lineDataSet2.setValueTextColor(Color.RED);
                lineDataSet2.setDrawCircles(false);
                lineDataSet2.setDrawCircleHole(false);
                lineDataSet2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                lineDataSet2.setLineWidth(3f);

                LineData lineData2 = new LineData(lineDataSet2);
                graph2.getXAxis().setAxisMinimum(rpm_min-100);
                graph2.getXAxis().setAxisMaximum(rpm_max+100);
                graph2.getAxisLeft().setAxisMinimum(coppia_min-10);
                graph2.setData(lineData2);
                graph2.invalidate();
            }
        }
    }

    /**
     * Each show method pairs setVisibility with an enter or exit animation; below Honeycomb only
     * the visibility changes.
     */
    private void showLista(boolean v) { //VISUALIZZA LA LISTA DELLE MAPPE SALVATE NEL DATABASE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            lista_mappe.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                lista_mappe.startAnimation(animTranslateVisible);
            }
            else{
                lista_mappe.startAnimation(animTranslateGone);
            }

        } else {
            lista_mappe.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Connection panel, toggled by mUpdateRpm as the link comes and goes.
     */
    private void showConnessione(boolean v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            connessione.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                connessione.startAnimation(animTranslateVisible);
            }
            else{
                connessione.startAnimation(animTranslateGone);
            }

        } else {
            connessione.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }
    private void showHome(boolean v) { //VISUALIZZA LA HOME
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            home.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                home.startAnimation(animTranslateVisible);
            }
            else{
                home.startAnimation(animTranslateGone);
            }

        } else {
            home.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }
    private void showFooter(boolean v) { //VISUALIZZA IL FOOTER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            footer.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                footer.startAnimation(animTranslateVisible);
            }
            else{
                footer.startAnimation(animTranslateGone);
            }

        } else {
            footer.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Besides the panel, plays the form prompt on show and stops the current prompt on hide. stop
     * acts on whatever ring last held, which may be a different sound.
     */
    private void showDati(boolean v) { //VISUALIZZA L'INSERIMENTO DEI DATI (TARGA, CILINDRATA, ECC...ECC...)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dati.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                dati.startAnimation(animTranslateVisible);
            }
            else{
                dati.startAnimation(animTranslateLeftGone);
            }

        } else {
            dati.setVisibility(v ? View.VISIBLE : View.GONE);
        }
        if(v){
            ring=MediaPlayer.create(MainActivity.this,R.raw.mess4);
            ring.start();
        }
        else{
            ring.stop();
        }
    }
    private void showMarcia(boolean v) { //VISUALIZZA LA LETTURA DEL RAPPORTO DI MARCIA
        // Showing the gear choice stops any running sampling loop; hiding it lets the next
        // calcolaRapporto run.
        acquisisci=!v;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            marcia.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                marcia.startAnimation(animTranslateLeft);
            }
            else{
                marcia.startAnimation(animTranslateLeftGone);
            }

        } else {
            marcia.setVisibility(v ? View.VISIBLE : View.GONE);
        }
        if(v){
            ring=MediaPlayer.create(MainActivity.this,R.raw.mess3);
            ring.start();
        }
        else{
            ring.stop();
        }
    }
    private void showGear(boolean v) { //VISUALIZZA LO STATO D'AVANZAMENTO DELLA LETTURA DEL RAPPORTO DI MARCIA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gear.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                gear.startAnimation(animTranslateLeft);
            }
            else{
                gear.startAnimation(animTranslateLeftGone);
            }

        } else {
            gear.setVisibility(v ? View.VISIBLE : View.GONE);
        }
        if(v){
            ring=MediaPlayer.create(MainActivity.this,R.raw.mess1);
            ring.start();
        }
        else{
            ring.stop();
            // Leaving the progress panel makes calcolaRapporto's loop stop at its next check.
            acquisisci = false;
        }
    }
    private void showRisGear(boolean v) { //VISUALIZZA I RISULTATI DELLA LETTURA DEL RAPPORTO DI MARCIA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            calcoloRap.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                calcoloRap.startAnimation(animTranslateLeft);
            }
            else{
                calcoloRap.startAnimation(animTranslateLeftGone);
            }

        } else {
            calcoloRap.setVisibility(v ? View.VISIBLE : View.GONE);
        }
        if(v){
            ring=MediaPlayer.create(MainActivity.this,R.raw.successo);
            ring.start();
        }
        else{
            ring.stop();
        }
    }
    private void showMessAcc(boolean v) { //VISUALIZZA IL MESSAGGIO PRIMA DELL'ACCELERAZIONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            messAcc.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                messAcc.startAnimation(animTranslateLeft);
            }
            else{
                messAcc.startAnimation(animTranslateLeftGone);
            }

        } else {
            messAcc.setVisibility(v ? View.VISIBLE : View.GONE);
        }
        if(v){
            ring=MediaPlayer.create(MainActivity.this,R.raw.mess2);
            ring.start();
        }
        else{
            ring.stop();
        }
    }
    private void showPower(boolean v) { //VISUALIZZA LO STATO D'AVANZAMENTO DELLA LETTURA DELLA FORZA DEL MOTORE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            power.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                power.startAnimation(animTranslateLeft);
            }
            else{
                power.startAnimation(animTranslateLeftGone);
            }

        } else {
            power.setVisibility(v ? View.VISIBLE : View.GONE);
        }
        if(v){
            // Countdown before the run. Each tick plays and shows the current counter and lowers
            // it; once the counter reaches 0, the tick shows GO and the loading view instead.
            // onFinish restores the counter to 3 and starts calcolaPotenza.
            new CountDownTimer(4000, 1000) {

                public void onTick(long millisUntilFinished) {
                    if(counter==0){
                        ring=MediaPlayer.create(MainActivity.this,R.raw.go);
                        conto.setText("GO");
                        showProgress(true);
                    }
                    else{
                        switch (counter) {
                            case 1:
                                ring=MediaPlayer.create(MainActivity.this,R.raw.uno);
                                break;
                            case 2:
                                ring=MediaPlayer.create(MainActivity.this,R.raw.due);
                                break;
                            case 3:
                                ring=MediaPlayer.create(MainActivity.this,R.raw.tre);
                                break;
                        }
                        conto.setText(String.valueOf(counter));
                        counter--;
                    }
                    conto.startAnimation(animScala);
                    ring.start();
                }

                public void onFinish() {
                    counter=3;
                    new calcolaPotenza().execute();
                }
            }.start();
        }
        else{
            ring.stop();
        }
    }
    private void showRisPower(boolean v) { //VISUALIZZA I RISULTATI DELLA LETTURA DELLA FORZA DEL MOTORE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            calcoloPow.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                calcoloPow.startAnimation(animTranslateLeft);
            }
            else{
                calcoloPow.startAnimation(animTranslateLeftGone);
            }

        } else {
            calcoloPow.setVisibility(v ? View.VISIBLE : View.GONE);
        }
        if(v){
            ring=MediaPlayer.create(MainActivity.this,R.raw.successo);
            ring.start();
        }
        else{
            ring.stop();
        }
    }
    private void showCalcoloGrafico(boolean v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            calcoloGraph.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                calcoloGraph.startAnimation(animTranslateLeft);
            }
            else{
                calcoloGraph.startAnimation(animTranslateLeftGone);
            }

        } else {
            calcoloGraph.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }
    private void showMap(boolean v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            visGraph.setVisibility(v ? View.VISIBLE : View.GONE);
            if(v){
                visGraph.startAnimation(animTranslateLeft);
            }
            else{
                visGraph.startAnimation(animTranslateLeftGone);
            }

        } else {
            visGraph.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * The same scale animation runs for both show and hide.
     */
    private void showProgress(boolean v) { //VISUALIZZA LO STATO DI CARICAMENTO DELLA LETTURA DELLA FORZA DEL MOTORE
        mProgressView.setVisibility(v ? View.VISIBLE : View.GONE);
        if(v){
            mProgressView.startAnimation(animScala);
        }
        else{
            mProgressView.startAnimation(animScala);
        }
    }

    /**
     * Nothing to do when the spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Asks for a test name, then uploads the current run and car data to url2 and reports the
     * outcome in a dialog.
     */
    private class saveMap extends AsyncTask<Void, Void, Void> {
        Double massa_netta;
        String litri;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            EditText etLi = (EditText) findViewById(R.id.litricarburante);
            litri=etLi.getText()+"";
            // Removes the fuel share added in the form, so the server receives the mass without
            // fuel. For example, 1232 with 40 litres gives back 1200.
            massa_netta=massa_auto-Double.parseDouble(litri)*0.8;
            // null means no name has been entered yet; doInBackground waits until the dialog sets
            // it.
            nome=null;

            // Called from onPreExecute, which is already on the UI thread, so the dialog is built
            // right away.
            runOnUiThread(new Runnable() {
                public void run() {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.myDialog);
                    View mView = getLayoutInflater().inflate(R.layout.alert_dialog, null);
                    ((TextView)mView.findViewById(R.id.titolo)).setText("INSERISCI IL NOME DEL TEST");
                    builder.setView(mView);
                    final EditText input = (EditText) mView.findViewById(R.id.input);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nome = input.getText().toString().toUpperCase();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    Window window = dialog.getWindow();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    dialog.show();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The OK button sets nome, possibly to an empty string, which also ends this wait.
            while(nome==null){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            HttpHandler sh = new HttpHandler();
            // Text values are upper-cased and URI-encoded. Numbers and the two series strings are
            // appended as they are.
            String jsonStr = sh.makeServiceCall(url2+"targa="+Uri.encode(targa.toUpperCase())+"&phone="+Uri.encode(phone.toUpperCase())+"&nome="+Uri.encode(nome.toUpperCase())+"&marca="+Uri.encode(marca.toUpperCase())+"&modello="+Uri.encode(modello.toUpperCase())+"&cilindrata="+Uri.encode(cilindrata.toUpperCase())+"&p1="+(larghezza_pneumatico)+"&p2="+(altezza_pneumatico)+"&p3="+(raggio_pneumatico)+"&massa="+(massa_netta)+"&litri="+Uri.encode(litri.toUpperCase())+"&potenza="+(seriesString)+"&coppia="+(seriesString2));
            Log.i("FlyGo-LOG","Url: "+url2+"targa="+(targa.toUpperCase())+"&phone="+(phone.toUpperCase())+"&nome="+(nome.toUpperCase())+"&marca="+(marca.toUpperCase())+"&modello="+(modello.toUpperCase())+"&cilindrata="+(cilindrata.toUpperCase())+"&p1="+(larghezza_pneumatico)+"&p2="+(altezza_pneumatico)+"&p3="+(raggio_pneumatico)+"&massa="+(massa_netta)+"&litri="+(litri.toUpperCase())+"&potenza="+(seriesString)+"&coppia="+(seriesString2));
            Log.i("FlyGo-LOG","Response from url: " + jsonStr);
            if (jsonStr != null) {
                // Any response containing the character 1 counts as saved. A null response shows
                // no dialog at all.
                if(jsonStr.contains("1")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showSimpleDialog(getResources().getString(R.string.salva_si), getResources().getString(R.string.salva_si_desc));
                        }
                    });
                }
                else{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showSimpleDialog(getResources().getString(R.string.salva_no), getResources().getString(R.string.salva_no_desc));
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Fetches saved maps for this phone from url and shows them in the given ListView. tipo 0 is a
     * list by plate, filtered by a search string; tipo 1 is the tests of one plate, with the plate
     * as the search string.
     */
    private class getMappe extends AsyncTask<String, Void, ArrayList> {
        ListView ml;
        int tipo;

        /**
         * tipo is fixed per task and decides both the query parameter and the row layout.
         */
        public getMappe(ListView ml, int tipo) {
            this.ml = ml;
            this.tipo = tipo;
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            ArrayList<HashMap<String, String>> mapList =new ArrayList<>();

            HttpHandler sh = new HttpHandler();
            // phone must already be set by getPhone. The phone and search text are URI-encoded
            // before being appended.
            String jsonStr = sh.makeServiceCall(url+"phone="+Uri.encode(phone)+"&cerca="+Uri.encode(params[0])+"&tipo="+tipo);
            Log.i("FlyGo-LOG",url+"phone="+phone+"&cerca="+params[0]+"&tipo="+tipo);
            if (jsonStr != null) {
                try {
                    // Parsing stops at the first malformed element, and rows read before it are
                    // still returned.
                    JSONArray JS = new JSONArray(jsonStr);
                    // paths is rebuilt for every response, aligned by index with the returned
                    // rows, and becomes the spinner's entries in onItemClick.
                    paths = new String[JS.length()];

                    for (int i = 0; i < JS.length(); i++) {
                        final JSONObject c = JS.getJSONObject(i);
                        String targa = c.getString("targa");

                        String data = c.getString("data");

                        // Server timestamps are rewritten from year-month-day to
                        // day.month.two-digit-year form. If parsing fails, the raw text is kept.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdfNewFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                        Date dateObj = null;
                        try {
                            dateObj = sdf.parse(data);
                            data = sdfNewFormat.format(dateObj);
                            System.out.println("jsonData : " + dateObj + " Current Date : " + data + " ");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String map = c.getString("n_map");

                        String nome_m = c.getString("nome");

                        paths[i]=nome_m;

                        String marca = c.getString("marca");

                        String modello = c.getString("modello");
                        String cilindrata = c.getString("cilindrata");
                        String p1 = c.getString("p1");
                        String p2 = c.getString("p2");
                        String p3 = c.getString("p3");
                        String massa = c.getString("massa");
                        String litri = c.getString("litri");

                        String potenza = c.getString("potenza");
                        String coppia = c.getString("coppia");

                        HashMap<String, String> map_m = new HashMap<>();
                        map_m.put("n_map", map);
                        map_m.put("targa", targa);
                        map_m.put("data", data);
                        map_m.put("nome", nome_m);
                        map_m.put("marca", marca);
                        map_m.put("modello", modello);
                        map_m.put("cilindrata", cilindrata);
                        map_m.put("p1", p1);
                        map_m.put("p2", p2);
                        map_m.put("p3", p3);
                        map_m.put("massa", massa);
                        map_m.put("litri", litri);
                        map_m.put("potenza", potenza);
                        map_m.put("coppia", coppia);

                        mapList.add(map_m);


                    }
                } catch (final JSONException e) {

                }
            } else {
                // A null response returns an empty list after showing a connection dialog and a
                // toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSimpleDialog(getResources().getString(R.string.connessione), getResources().getString(R.string.connessione_desc));
                        Toast.makeText(getApplicationContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
            return mapList;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            super.onPostExecute(result);
                SimpleAdapter adapter;
                // tipo 0 rows show the plate in the second column; tipo 1 rows show the test name
                // in the same view.
                if(tipo==0){
                     adapter = new SimpleAdapter(MainActivity.this, result,
                            R.layout.listitem_mappe, new String[]{"data", "targa",
                            "marca", "modello", "cilindrata"}, new int[]{R.id.data_list,
                            R.id.targa_list, R.id.marca_list, R.id.modello_list, R.id.cilindrata_list});
                }
                else{
                     adapter = new SimpleAdapter(MainActivity.this, result,
                            R.layout.listitem_mappe, new String[]{"data", "nome",
                            "marca", "modello", "cilindrata"}, new int[]{R.id.data_list,
                            R.id.targa_list, R.id.marca_list, R.id.modello_list, R.id.cilindrata_list});
                }


                // Replaced only here, on the UI thread, so clicks index the list that is currently
                // displayed.
                mapList = result;
                ml.setAdapter(adapter);
        }
    }

    /**
     * A row whose n_map is not "1" lists the tests of that plate with tipo 1. A row with n_map "1"
     * opens the map, fills the archive labels and the data form with its values, and fills the
     * comparison spinner.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        if (!mapList.get(position).get("n_map").equalsIgnoreCase("1")) {
            new getMappe(ml,1).execute(mapList.get(position).get("targa"));
        } else {
            showLista(false);
            showMap(true);

            dataArchivio.setText(mapList.get(position).get("data"));
            targaArchivio.setText(mapList.get(position).get("targa"));
            nomeArchivio.setText(mapList.get(position).get("nome"));
            p1Archivio.setText(mapList.get(position).get("p1"));
            p2Archivio.setText(mapList.get(position).get("p2"));
            p3Archivio.setText(mapList.get(position).get("p3"));
            massaArchivio.setText(mapList.get(position).get("massa"));
            litriArchivio.setText(mapList.get(position).get("litri"));

            // Copies the map's car data into the form so ripetiTest can start a new run with the
            // same values.
            targaInput.setText(mapList.get(position).get("targa"));
            marcaInput.setText(mapList.get(position).get("marca"));
            modelloInput.setText(mapList.get(position).get("modello"));
            cilindrataInput.setText(mapList.get(position).get("cilindrata"));
            marcaArchivio2.setText(mapList.get(position).get("marca"));
            modelloArchivio2.setText(mapList.get(position).get("modello"));
            cilindrataArchivio2.setText(mapList.get(position).get("cilindrata"));

            larghezza_pn.setText(mapList.get(position).get("p1"));
            altezza_pn.setText(mapList.get(position).get("p2"));
            raggio_pn.setText(mapList.get(position).get("p3"));
            massaInput.setText(mapList.get(position).get("massa"));
            litriInput.setText(mapList.get(position).get("litri"));


            // Series of the opened map; getMappa compares the spinner choice against them.
            potenzaSerie=mapList.get(position).get("potenza");
            coppiaSerie=mapList.get(position).get("coppia");

            // The spinner lists the names from the same response that produced mapList, so a
            // spinner position matches a mapList row.
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, paths);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Selecting the clicked position makes the spinner report it, so the first comparison
            // drawn is the map against itself.
            spinner.setSelection(position);
        }
    }

}
