/*
 * Runs a timed note-recognition round: a random note is played and flown onto the staff view, the
 * player answers on the keyboard view, and each answered note adds points and brings the next
 * note. The Activity is itself the Runnable that the Handler reposts every DELAY_NORMAL ms, and
 * run() calls timing(), which counts down the remaining time, steps the intro and extro scale
 * animations, awards points, raises the level with a time bonus and ends the round. Most game
 * state lives in static Globals fields shared with the staff and keyboard views. At round end the
 * score is compared with the lowest entry of the downloaded alltime and monthly lists. A
 * single-thread executor sends entries to a highscore server and rebuilds both HTML lists, so work
 * queued behind a load runs only after that load is done.
 */
package ms.RTM_N20;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityGameTraining extends Activity
                                  implements View.OnClickListener, View.OnTouchListener, Html.ImageGetter, Runnable
{

    private long elapsedMillisecs;
    /**
     * Raised once per change of the displayed second. When it reaches 3 the "Bravo" hint is
     * cleared. trainingStart and a level-up reset it to 0.
     */
    private int levelRuntimeSecs = 0;  // Zaehler der Sekunden, die bisher im aktuellen Level verbracht wurden

    /**
     * Layout params of the time bar; timing() rewrites their height each second and sets it to 0
     * when idle or at the end.
     */
    private ViewGroup.LayoutParams lpTime;
    private Button btStart, btZurueck, btSaveName, btSaveNameNot, btBackToGame;
    /**
     * Index into Globals.Notes of the last note played. trainingStart sets -1 so any first note is
     * accepted, and randomNoteSystem redraws until the new index differs.
     */
    int previousNote;
    private Button btHiscoreAlltime, btHiscoreMonthly;
    /**
     * Lets only the first answer to a note start the extro. randomNoteSystem clears it and onTouch
     * sets it.
     */
    private boolean bUserEntry;

    /**
     * Reads the system property "highscore.url" and falls back to a built-in address. Each list
     * request adds game, name, points and max as query parameters.
     */
    private static final String        HIGHSCORE_SERVER_BASE_URL    = System.getProperty("highscore.url", "http://scores.example/scores");

    /**
     * Built on the loader thread and shown with Html.fromHtml, with this Activity as the
     * ImageGetter for the trophy images.
     */
    private String                     highscoresHtml_Alltime, highscoresHtml_Monthly;
    /**
     * 0 = no entry, 1 = alltime, 2 = monthly. CheckNewHighscoreEntry sets it and the save-name
     * handler reads it to pick which list to show.
     */
    private int enterHiscore;
    private TextView tvTime, tvHiscoreTitle;
    private View llGame, llHiscore, llNamensEingabe, llRightHalf;
    private Context                    context;
    private FrameLayout flTime;

    /**
     * handler drives the game loop (this) and handlerWackeln the shaking Start button, so each can
     * be cancelled on its own.
     */
    private Handler handler = new Handler(), handlerWackeln = new Handler();
    private int numTastenLoaded;
    int screenWidth, screenHeight;
    int tastenWidth, tastenHeight;
    private float density, centerX, centerY;
    private double radius, winkel;

    private RadioButton rbAccidentalsYes, rbAccidentalsNo;
    private Animation animWackeln;
    private boolean bWackeln, bTastenLoaded;

    private KeyboardView keyboardView = null;

    /**
     * hiscoreType picks the list title. pointsPerNote is the credit per finished note,
     * CREDIT_CHROM with accidentals and CREDIT_DIATON without.
     */
    private int hiscoreType = HISCORE_TYPE_ALLTIME, pointsPerNote;

    /**
     * Server game names, one per octave count; the monthly request adds a month suffix to the same
     * name.
     */
    private static final String STR_OCT_1 = "rtm_notentrainer2_oct_1";
    private static final String STR_OCT_2 = "rtm_notentrainer2_oct_2";
    private static final String STR_OCT_3 = "rtm_notentrainer2_oct_3";

    private static final int HISCORE_TYPE_NO = 0;
    /**
     * These codes equal the enterHiscore values 1 and 2, which lets the save handler copy
     * enterHiscore into hiscoreType.
     */
    private static final int HISCORE_TYPE_ALLTIME = 1;
    private static final int HISCORE_TYPE_MONTHLY = 2;

    /**
     * volatile because the loader thread writes it and the UI thread reads it in
     * CheckNewHighscoreEntry.
     */
    volatile boolean bNetworkAvailable = false;

    // Prueft, ob der Spieler in eine Highscore-Liste eingetragen werden kann
    // Rueckgabe: 1 = Alltime, 2 = Monthly, 0 = kein Eintrag
    protected int CheckNewHighscoreEntry()
    {
        int hiscorePointsAlltime, hiscorePointsMonthly;

        enterHiscore = 0;

        // A round with zero points never qualifies, and no panel is switched in that case.
        if (Globals.pointsOverall == 0)
            return 0;

        // The lists keep server order, so the last element is the lowest score shown and serves as
        // the threshold; an empty list gives 0. Example: 50 entries ending at 120, a score of 130
        // qualifies; with only 49 entries any nonzero score qualifies because cnt < 50.
        int cnt = ListPoints_Alltime.size();
        if (cnt > 0)
            hiscorePointsAlltime = ListPoints_Alltime.get(cnt - 1);
        else
            hiscorePointsAlltime=0;

        // Keine Internetverbindung, also direkt anzeigen der Highscores
        if (bNetworkAvailable == false)
        {
            // Without a network the list panel is shown directly and enterHiscore stays 0, so no
            // sound for a win is played and no name is asked for.
            llGame.setVisibility(View.GONE);
            llHiscore.setVisibility(View.VISIBLE);
            SetHiscoreTitleText();
        }
        else if (Globals.pointsOverall > hiscorePointsAlltime || cnt < 50)
        {
            llGame.setVisibility(View.GONE);
            llNamensEingabe.setVisibility(View.VISIBLE);
            enterHiscore=1;
        }


        // Monthly is checked only when alltime did not qualify, so a score good enough for both is
        // entered as alltime only.
        if (enterHiscore != 1)
        {
            cnt = ListPoints_Monthly.size();
            if (cnt > 0)
                hiscorePointsMonthly = ListPoints_Monthly.get(cnt - 1);
            else
                hiscorePointsMonthly = 0;

            // Keine Internetverbindung, also direkt anzeigen der Highscores
            if (bNetworkAvailable == false)
            {
                llGame.setVisibility(View.GONE);
                llHiscore.setVisibility(View.VISIBLE);
                SetHiscoreTitleText();
            }
            else if (Globals.pointsOverall > hiscorePointsMonthly || cnt < 50)
            {
                llGame.setVisibility(View.GONE);
                llNamensEingabe.setVisibility(View.VISIBLE);
                enterHiscore = 2;
            }
        }

        return enterHiscore;
    }


    /**
     * Returns the points of the current round, not the value stored by schreibeHiscore.
     */
    private int leseHiscore()
    {
        return Globals.pointsOverall;
    }


    private void schreibeHiscore(int newScore)
    {
        // Stored in the private "GAME" preferences; apply() queues the write without blocking the
        // UI thread.
        SharedPreferences settings = getSharedPreferences("GAME", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("HIGHSCORE", newScore);
        editor.apply();
    }


    private String leseHiscoreName()
    {
        // Gives "" when no name was saved before.
        SharedPreferences data = getSharedPreferences("GAME", 0);
        return data.getString("HIGHSCORE_NAME", "");
    }


    protected void schreibeHiscoreName()
    {
        // Must run before leseHiscoreName in the save handler, so the upload uses the name just
        // typed, trimmed of surrounding spaces.
        TextView et = findViewById(R.id.et_spielername);
        Globals.namePlayer = et.getText().toString().trim();

        SharedPreferences settings = getSharedPreferences("GAME", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("HIGHSCORE_NAME", Globals.namePlayer);
        editor.apply();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();  //Always call the superclass
    }


    /**
     * One shared instance, so removeCallbacks can cancel exactly this pending shake.
     */
    private Runnable wackelnRunnable = new WackleButton();

    private class WackleButton implements Runnable
    {
        /**
         * Plays the shake once and reposts itself every 4000 ms while bWackeln is true; clearing
         * bWackeln stops it after the current run.
         */
        public void run()
        {
            btStart.startAnimation(animWackeln);
            if (bWackeln)
                handlerWackeln.postDelayed(wackelnRunnable, 4000);
        }
    }

    // Bilder fuer die <img>-Tags im Highscore-HTML aus den Drawables laden
    @Override
    public Drawable getDrawable(String source)
    {
        // Resolves the name in the img src to a drawable of this package. Html needs bounds to lay
        // the image out, so a fixed 23 x 19 px box is set.
        int id = this.getResources().getIdentifier(source, "drawable", this.getPackageName());
        Drawable img = this.getResources().getDrawable(id);
        img.setBounds(0, 0, 23, 19);
        return img;
    }


    // Zeile "Name,Punkte" als HTML-Text formatieren
    private static String formatEntryHtml(String entry)
    {
        // Splits on every comma, with limit -1 keeping empty trailing parts, escapes each part for
        // HTML and joins them with markup that ends bold and starts red text. Example: "Anna,120"
        // becomes "Anna</b> <font color='red'>120".
        String[] parts = entry.split(",", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
                sb.append("</b> <font color='red'>");
            sb.append(TextUtils.htmlEncode(parts[i]));
        }
        return sb.toString();
    }


    /**
     * Raw response lines and their parsed scores per list. The loader thread writes them and the
     * UI thread reads the point lists.
     */
    private List<String> ListPair_Alltime = new ArrayList<String>();
    private List<Integer> ListPoints_Alltime = new ArrayList<Integer>();
    private List<String> ListPair_Monthly = new ArrayList<String>();
    private List<Integer> ListPoints_Monthly = new ArrayList<Integer>();

    // Ein Lader fuer alle Listen: seine Auftraege laufen der Reihe nach, nie zwei zugleich
    private static final ExecutorService hiscoreLoader = Executors.newSingleThreadExecutor();

    // Der Lader meldet "keine Verbindung" ueber den UI-Thread, denn nur dieser darf die Liste aendern
    private Runnable keinInternetRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Shows the no-internet text in the list view; runs on the UI thread because it is
            // posted via runOnUiThread.
            TextView tv = findViewById(R.id.hiscores);
            tv.setText(R.string.noInternet);
        }
    };

    // Sendet den Eintrag an den Highscore-Server und laedt die Alltime- und Monats-Listen im Hintergrund;
    // bNetworkAvailable setzt der Lader selbst
    private void internetHighscores(String name, int points)
    {
        Globals.debugCntCalls_InternetHiscore++;

        // The task keeps name and points. onResume and the save handler also call this with "" and
        // 0 to refresh the lists, and that request goes to the server as well.
        hiscoreLoader.execute(new Runnable()
        {
            String gameName, tempString;

            @Override
            public void run()
            {
                Globals.debugCntCalls_InternetHiscore_RunInit++;

                // The octave count is read when the task runs on the loader thread, not when it is
                // queued.
                int numOctaves = Globals.octaves;

                int pos=0, rank=1;

                // Octave counts other than 1 to 3 give an empty game name.
                if (numOctaves == 1)
                    gameName = STR_OCT_1;
                else if (numOctaves == 2)
                    gameName = STR_OCT_2;
                else if (numOctaves == 3)
                    gameName = STR_OCT_3;
                else
                    gameName = "";


                // << Alltime >>


                String url;
                try
                {
                    // Cleared before the request, so the buttons show the search text until at
                    // least one line of this list has been parsed.
                    Globals.bHiscoreAlltimeValid = false;

                    // The name is URL-encoded as UTF-8. max=50 matches the 50-entry test in
                    // CheckNewHighscoreEntry.
                    url = HIGHSCORE_SERVER_BASE_URL + "?game=" + gameName +
                            "&name=" + URLEncoder.encode(name, "utf-8") +
                            "&points=" + Integer.toString(points) +
                            "&max=50";

                    HttpURLConnection con;

                    InputStreamReader isr = null;
                    con = (HttpURLConnection)new URL(url).openConnection();

                    try
                    {
                        // Opening the stream sends the request. On failure the no-internet text is
                        // posted, the network is marked unavailable and the task returns, so the
                        // monthly load is skipped as well.
                        isr = new InputStreamReader(con.getInputStream(), "utf-8");
                    }
                    catch (IOException e2)
                    {
                        e2.printStackTrace();

                        runOnUiThread(keinInternetRunnable);
                        bNetworkAvailable = false;
                        return;
                    }

                    BufferedReader reader = new BufferedReader(isr, 2000);

                    // All lines are read before parsing, so the list holds one whole server reply.
                    ListPair_Alltime.clear();
                    tempString = reader.readLine();
                    while (tempString != null)
                    {
                        ListPair_Alltime.add(tempString);
                        tempString = reader.readLine();
                    }
                    reader.close();
                    con.disconnect();

                    // Set only after a reply was fully read.
                    bNetworkAvailable = true;

                    Globals.debugCntEntries_Alltime = ListPair_Alltime.size();

                    // if ListPair wurde geladen (nicht leer)
                    if (Globals.debugCntEntries_Alltime > 0)
                    {
                        // Vorher Liste loeschen, ansonsten werden sie doppelt angezeigt
                        ListPoints_Alltime.clear();
                    }

                    // The HTML is rebuilt from scratch on each load.
                    highscoresHtml_Alltime = "";
                    pos = 0;
                    rank = 1;

                    for (String entry : ListPair_Alltime)
                    {
                        // Zeilenformat: Name,Punkte (der Name darf Kommas enthalten)
                        pos = entry.lastIndexOf(",");

                        // lastIndexOf takes the score after the final comma: "A,B,300" has its
                        // last comma at index 3 and gives 300. A line with no comma has index -1,
                        // so the whole line is parsed; a non-number throws NumberFormatException,
                        // which ends this list's loop and keeps the entries parsed before it.
                        int p = Integer.parseInt(entry.substring(pos + 1).trim());

                        // Scores are appended in line order, keeping the last element the lowest
                        // one shown.
                        ListPoints_Alltime.add(p);

                        // Einstellige Raenge mit einem weissen X auffuellen
                        if (rank >= 10)
                            highscoresHtml_Alltime += "<b></font>" + rank + ".<img src='pokal002'> " + formatEntryHtml(entry) + "<br>";
                        else
                            highscoresHtml_Alltime += "<b></font><b><font color=0xffffff>X</b></font>" + rank + ".<img src='pokal002'> " + formatEntryHtml(entry) + "<br>";

                        // Rank numbers follow line order starting at 1.
                        rank++;

                        // Set inside the loop, so it turns true only once a line has been parsed.
                        Globals.bHiscoreAlltimeValid = true;
                    }
                }
                catch (IOException | NumberFormatException e1)
                {
                    // A read or parse error ends this list and keeps whatever was built so far;
                    // the monthly load still runs.
                    e1.printStackTrace();
                }



                // << Monthly >>


                // Monat und Jahr werden an den Spielnamen angehaengt
                String testmonth = "test" + new SimpleDateFormat("M/yyyy").format(new Date());

                // The monthly game name is the base name plus "test" plus the month without a
                // leading zero, a slash and the four-digit year.
                gameName = gameName + testmonth;

                try
                {
                    // Same steps as the alltime load, but with this name and the other trophy
                    // image.
                    Globals.bHiscoreMonthlyValid = false;

                    url = HIGHSCORE_SERVER_BASE_URL + "?game=" + gameName +
                            "&name=" + URLEncoder.encode(name, "utf-8") +
                            "&points=" + Integer.toString(points) +
                            "&max=50";

                    HttpURLConnection con;
                    InputStreamReader isr = null;
                    con = (HttpURLConnection)new URL(url).openConnection();

                    try
                    {
                        isr = new InputStreamReader(con.getInputStream(), "utf-8");
                    }
                    catch (IOException e2)
                    {
                        e2.printStackTrace();

                        runOnUiThread(keinInternetRunnable);
                        bNetworkAvailable = false;
                        // This return also skips the exit counter below.
                        return;
                    }

                    BufferedReader reader = new BufferedReader(isr, 2000);

                    ListPair_Monthly.clear();
                    tempString = reader.readLine();
                    while (tempString != null)
                    {
                        ListPair_Monthly.add(tempString);
                        tempString = reader.readLine();
                    }
                    reader.close();
                    con.disconnect();

                    // Line count of the monthly reply, used both as the debug value and as the
                    // test for clearing old scores.
                    Globals.debugCntEntries_Month = ListPair_Monthly.size();


                    // if ListPair wurde geladen (nicht leer)
                    if (Globals.debugCntEntries_Month > 0)
                    {
                        // Vorher Liste loeschen, ansonsten werden sie doppelt angezeigt
                        ListPoints_Monthly.clear();
                    }

                    highscoresHtml_Monthly = "";
                    pos = 0;
                    rank = 1;

                    // Same parsing as the alltime loop; the rank test is inverted, but the padding
                    // rule stays the same.
                    for (String entry : ListPair_Monthly)
                    {
                        // Zeilenformat: Name,Punkte (der Name darf Kommas enthalten)
                        pos = entry.lastIndexOf(",");

                        int p = Integer.parseInt(entry.substring(pos + 1).trim());

                        ListPoints_Monthly.add(p);

                        // Einstellige Raenge mit einem weissen X auffuellen
                        if (rank < 10)
                            highscoresHtml_Monthly += "<b></font><b><font color=0xffffff>X</b></font>" + rank + ".<img src='pokal003'> " + formatEntryHtml(entry) + "<br>";
                        else
                            highscoresHtml_Monthly += "<b></font>" + rank + ".<img src='pokal003'> " + formatEntryHtml(entry) + "<br>";

                        rank++;

                        Globals.bHiscoreMonthlyValid = true;
                    }
                }
                catch (IOException | NumberFormatException e1)
                {
                    e1.printStackTrace();
                }


                // Reached only when neither request failed to open its stream.
                Globals.debugCntCalls_InternetHiscore_RunExit++;

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Shake animation for the Start button, played by WackleButton.
        animWackeln = AnimationUtils.loadAnimation(this, R.anim.wackeln);

        bWackeln = true;
        numTastenLoaded = 0;
        bTastenLoaded = false;

        // Example: 2 octaves give 2 * 7 + 1 = 15 keys.
        Globals.numTasten = Globals.octaves * 7 + 1;  // inkl. hohes C

        setContentView(R.layout.game_training);

        // Kept in Globals so timing, randomNoteSystem and the keyboard view all draw against the
        // same staff.
        Globals.rastralView = findViewById(R.id.rastralView);

        if (Globals.rastralView != null)
            Globals.rastralView.init(Globals.TASK_TRAINING);
        else
            Log.i(Globals.LOGTAG, "RastralView nicht definiert!");


        // Start and target x are the fixed positions NOTE_START and NOTE_ZIEL scaled by
        // ratioPixelX; deltaX is the distance the extro covers, used for XStepForExtro.
        Globals.rastralView.startX = (int)(Globals.rastralView.ratioPixelX * Globals.NOTE_START);
        Globals.rastralView.zielX = (int)(Globals.rastralView.ratioPixelX * Globals.NOTE_ZIEL);
        Globals.rastralView.deltaX = (Globals.rastralView.zielX - Globals.rastralView.startX);

        // The staff accepts note indices from 0 to numTasten - 1.
        Globals.rastralView.noteLowest = 0;
        Globals.rastralView.noteHighest = Globals.numTasten - 1;

        flTime = findViewById(R.id.flTimeInner);
        llRightHalf = findViewById(R.id.llRightHalf);

        context = getApplicationContext();

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // screenHeight later sets the Start button text size.
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        tvTime = findViewById(R.id.tvTime);
        tvHiscoreTitle = findViewById(R.id.tvHiscoreTitle);

        llGame = findViewById(R.id.llGame);
        // Only the game panel is visible at first; the name-entry and list panels are hidden.
        llGame.setVisibility(View.VISIBLE);
        llNamensEingabe = findViewById(R.id.llEnterName);
        llNamensEingabe.setVisibility(View.GONE);
        llHiscore = findViewById(R.id.llHiscore);
        llHiscore.setVisibility(View.GONE);

        rbAccidentalsNo = findViewById(R.id.rbAccidentalsNo);
        rbAccidentalsNo.setOnClickListener(this);
        // Both radios mirror Globals.bAccidentals, and onClick unchecks the opposite one by hand.
        rbAccidentalsNo.setChecked(!Globals.bAccidentals);
        rbAccidentalsYes = findViewById(R.id.rbAccidentalsYes);
        rbAccidentalsYes.setOnClickListener(this);
        rbAccidentalsYes.setChecked(Globals.bAccidentals);

        btZurueck = findViewById(R.id.btBack);
        btZurueck.setOnClickListener(this);
        btStart = findViewById(R.id.btStart);
        btStart.setOnClickListener(this);
        btHiscoreAlltime = findViewById(R.id.btHiscore);
        btHiscoreAlltime.setOnClickListener(this);
        btHiscoreMonthly = findViewById(R.id.btHiscoreMonthly);
        btHiscoreMonthly.setOnClickListener(this);
        btSaveName = findViewById(R.id.btSaveName);
        btSaveName.setOnClickListener(this);
        btSaveNameNot = findViewById(R.id.btSaveNameNot);
        btSaveNameNot.setOnClickListener(this);
        btBackToGame = findViewById(R.id.btBackToGame);
        btBackToGame.setOnClickListener(this);

        enterHiscore = 0;

        // Points start at zero for the new screen.
        Globals.pointsOverall = 0;
        Globals.pointsLevel = 0;

        keyboardView = findViewById(R.id.keyboardView);
        // The keyboard view gets the staff view; its touches come through onTouch in this class.
        keyboardView.init(Globals.rastralView);
        keyboardView.setOnTouchListener(this);

        Globals.bGameOver = false;

    }


    @Override
    protected void onResume()
    {
        // Resuming always returns to the idle state, so timing() only shows hints until Start is
        // pressed.
        Globals.bTraining = false;

        // Punkte
        if (rbAccidentalsYes.isChecked())
            pointsPerNote = Globals.CREDIT_CHROM;
        else
            pointsPerNote = Globals.CREDIT_DIATON;

        super.onResume();

        flTime = findViewById(R.id.flTimeInner);
        llRightHalf = findViewById(R.id.llRightHalf);

        // The start hint is shown and timing() clears it 3000 ms after timeUserInfoStart.
        Globals.strUserInfo = getString(R.string.pressStart);
        Globals.bUserInfo=true;
        Globals.timeUserInfoStart = System.currentTimeMillis();

        // Loads both lists with an empty name and zero points, so thresholds and HTML are ready
        // before a round ends.
        internetHighscores("", 0);

        // Spielername in die Eingabe einsetzen
        ((TextView)findViewById(R.id.et_spielername)).setText(Globals.namePlayer);

        // Startet die Spielschleife (run() -> timing())
        handler.postDelayed(this, Globals.DELAY_NORMAL);
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        handler.removeCallbacks(this);  // onResume startet die Spielschleife wieder
        Globals.strUserInfo = "";       // ohne die Schleife bliebe der Hinweis stehen, auch im freien Spiel
        // Stops a pending shake; it starts again only when something reposts it.
        handlerWackeln.removeCallbacks(wackelnRunnable);
    }


    protected void trainingStart()
    {
        // Each round starts at the green level, and the time bar takes that level's colour.
        Globals.level = Globals.LEVEL_GREEN;

        flTime.setBackgroundColor(Globals.LEVEL_COLOR[Globals.level]);

        Globals.bTraining = true;
        Globals.bGameOver = false;

        keyboardView.invalidate();

        // timeLastFrame equals the start time, so the first frame subtracts only the time since
        // Start.
        Globals.startTime = System.currentTimeMillis();
        Globals.timeLastFrame = Globals.startTime;

        levelRuntimeSecs = 0;

        // timeRest counts down in milliseconds; secsRest holds the last whole second, which
        // timing() compares against.
        Globals.timeRest = Globals.GAMEMILLIS;
        Globals.secsRest = Globals.REFSECS;


        // -1 matches no note index, so the first note is never redrawn.
        previousNote = -1;

        // Locks the radios, Back and list buttons and turns Start into Stop.
        EnableButtonsForGame(false);

        // randomNoteSystem does not touch points, so resetting them after it gives the same
        // result.
        randomNoteSystem(Globals.octaves);
        Globals.pointsOverall = 0;
        Globals.pointsLevel = 0;

        Globals.strUserInfo="";
        Globals.bUserInfo=false;

        // Stops the shake for the whole round.
        handlerWackeln.removeCallbacks(wackelnRunnable);
        bWackeln = false;

        // Touch counters restart for each round.
        Globals.numActionUp = 0;
        Globals.numActionDown = 0;

    }


    protected void trainingStop(boolean bCancelled)
    {
        // The hint text depends on whether the player cancelled or time ran out.
        if (bCancelled)
            Globals.strUserInfo=getString(R.string.trainingCanceled);
        else
            Globals.strUserInfo=getString(R.string.timeUp);

        // Starts the 3000 ms lifetime of that hint.
        Globals.timeUserInfoStart = System.currentTimeMillis();
        Globals.bUserInfo=true;

        Globals.bTraining = false;
        Globals.bGameOver = true;

        // Both views are redrawn at once to show the round-over state.
        Globals.rastralView.invalidate();
        keyboardView.invalidate();

        // Allows shaking again, but it resumes only when a later action posts wackelnRunnable.
        bWackeln = true;

        enterHiscore = 0;
        // Only a completed round is checked for a list entry. The win sound plays when it
        // qualifies, dingdong when it does not (including with no network), and the cancel sound
        // on a cancel.
        if (bCancelled == false)
        {
            enterHiscore = CheckNewHighscoreEntry();

            if (enterHiscore != 0)
                Globals.sp.play(Globals.GetSoundID(Globals.SOUND_WIN), 1, 1, 0, 0, 1);
            else
                Globals.sp.play(Globals.GetSoundID(Globals.SOUND_DINGDONG), 1, 1, 0, 0, 1);
        }
        else
            // Abbruch
            Globals.sp.play(Globals.GetSoundID(Globals.SOUND_CANCEL), 1, 1, 0, 0, 1);


        // Unlocks the controls, which also turns the Stop button back into Start.
        EnableButtonsForGame(true);

    }


    protected void EnableButtonsForGame(boolean enable)
    {
        // setTextSize takes sp units. Example: a height of 1080 gives 1080 / 35 = 30 when idle and
        // 1080 / 50 = 21 during a round, by integer division.
        if (enable)  // Spielende
        {
            rbAccidentalsNo.setEnabled(true);
            rbAccidentalsYes.setEnabled(true);

            btStart.setTextSize(screenHeight / 35); // Spielende
            btStart.setText(R.string.start);

            btZurueck.setEnabled(true);
            btZurueck.setTextColor(ContextCompat.getColor(context, R.color.mycol_buttonText));

            btHiscoreAlltime.setEnabled(true);
            btHiscoreAlltime.setTextColor(ContextCompat.getColor(context, R.color.mycol_buttonText));
            // The trophy icons switch between grey background when idle and gold background during
            // a round.
            btHiscoreAlltime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pokalgold_bggrey, 0, 0, 0);

            btHiscoreMonthly.setEnabled(true);
            btHiscoreMonthly.setTextColor(ContextCompat.getColor(context, R.color.mycol_buttonText));
            btHiscoreMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pokalsilber_bggrey, 0, 0, 0);


            // Redraws the right half after the control changes.
            llRightHalf.invalidate();
        }
        else
        {
            rbAccidentalsNo.setEnabled(false);
            rbAccidentalsYes.setEnabled(false);

            btStart.setTextSize(screenHeight / 50); // Spielstart
            btStart.setText(R.string.stop);

            btZurueck.setEnabled(false);
            btZurueck.setTextColor(ContextCompat.getColor(context, R.color.mycol_buttonDisabled));

            btHiscoreAlltime.setEnabled(false);
            btHiscoreAlltime.setTextColor(ContextCompat.getColor(context, R.color.mycol_buttonDisabled));
            btHiscoreAlltime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pokalgold_bggold, 0, 0, 0);

            btHiscoreMonthly.setEnabled(false);
            btHiscoreMonthly.setTextColor(ContextCompat.getColor(context, R.color.mycol_buttonDisabled));
            btHiscoreMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pokalsilber_bggold, 0, 0, 0);

        }
    }


    // Stammton-Index (0 = c, 1 = d, ...) in Halbton-Index umrechnen
    int getTonFromStammton(int nStammton)
    {
        int i = 0;

        // Maps the position within the octave to its semitone in the C major scale, then adds 12
        // per full octave and Globals.offset octaves. Example: 9 with offset 0 gives 9 % 7 = 2, so
        // e = 4, plus 9 / 7 = 1 octave, so 16.
        switch(nStammton % 7)
        {
            case 0:  i = 0; break;  // c
            case 1:  i = 2; break;  // d
            case 2:  i = 4; break;  // e
            case 3:  i = 5; break;  // f
            case 4:  i = 7; break;  // g
            case 5:  i = 9; break;  // a
            case 6: i = 11; break;  // h
        }

        return i +
            nStammton / 7 * 12 +  // 12 Halbtoene je Oktave
            Globals.offset * 12;
    }



    void randomNoteSystem(int octaves)
    {
        // A new Random on each call.
        Random rScale = new Random();
        int iCurrentNote;

        // With accidentals the draw covers octaves * 12 + 1 semitones, top C included, shifted by
        // Globals.offset octaves; without them it covers octaves * 7 + 1 scale tones, converted to
        // semitones.
        if (Globals.bAccidentals)
        {
            // 12 Halbtöne je Oktave
            iCurrentNote = rScale.nextInt(octaves * 12 + 1);

            iCurrentNote = iCurrentNote + Globals.offset * 12;

            // Redraws until the note differs from the one before.
            while (iCurrentNote == previousNote)
            {
                iCurrentNote = rScale.nextInt(octaves * 12 + 1);
                iCurrentNote = iCurrentNote + Globals.offset * 12;
            }
        }
        else
        {
            // 7 Stammtöne je Oktave
            iCurrentNote = rScale.nextInt(octaves * 7 + 1);
            // Example with 1 octave: a draw of 7 is the top c, 12 semitones above the base.
            iCurrentNote = getTonFromStammton(iCurrentNote);
            // nicht zweimal dieselbe Note hintereinander
            while (iCurrentNote == previousNote)
                iCurrentNote = getTonFromStammton(rScale.nextInt(octaves * 7 + 1));
        }

        // Notes is indexed by semitone; the sample is played at that note's own rate.
        Globals.sp.play(Globals.Notes[iCurrentNote].Track, 1, 1, 0, 0, Globals.Notes[iCurrentNote].Rate);

        // NoteSystem refers to the entry in Notes, so the x and y set below change that shared
        // entry.
        Globals.NoteSystem = Globals.Notes[iCurrentNote];
        previousNote = iCurrentNote;

        Globals.NoteSystem.x = Globals.rastralView.startX;
        // Each scale step lifts the note 10 units above lowestNoteY before scaling. Example:
        // Diaton 3 is 30 units up.
        Globals.NoteSystem.y = (int)(Globals.rastralView.ratioPixelX * (Globals.rastralView.lowestNoteY - Globals.NoteSystem.Diaton * 10));

        // Startposition fuer Noten-Animation
        Globals.curAddY = Globals.FALLHOEHE;
        // The intro starts FALLHOEHE above the target with no sideways offset.
        Globals.curAddX = 0;
        // The intro needs (MAX_SCALE_INTRO - 1) / SCALE_STEP_INTRO frames to shrink to 1, and this
        // step spreads FALLHOEHE over them. Example: a maximum of 3 and steps of 0.1 give 20
        // frames, so a height of 200 falls 10 per frame.
        Globals.YStepForIntro = (Globals.FALLHOEHE / ((Globals.MAX_SCALE_INTRO - 1.0f) / Globals.SCALE_STEP_INTRO));
        // The extro spreads deltaX over its frames in the same way, so the note reaches the target
        // x as its scale reaches MAX_SCALE_EXTRO.
        Globals.XStepForExtro = (Globals.rastralView.deltaX / ((Globals.MAX_SCALE_EXTRO - 1.0f) / Globals.SCALE_STEP_EXTRO));

        // userSelect stays 0 until the keyboard analysis marks an answer; this and bUserEntry
        // re-arm the answer for the new note.
        Globals.userSelect = 0;
        Globals.bAnimIntro=true;
        Globals.scaleNote = Globals.MAX_SCALE_INTRO;
        bUserEntry = false;

    }


    // "Dauerschleife"
    void timing()
    {
        // Once the hint is older than 3000 ms it is cleared, and the keyboard is redrawn on each
        // frame after that.
        if (System.currentTimeMillis() - Globals.timeUserInfoStart > 3000)
        {
            Globals.strUserInfo="";
            Globals.bUserInfo=false;
            keyboardView.invalidate();
        }


        // Reposted before any return, so the loop keeps running while idle; only onPause, Back or
        // btBack removes it.
        handler.postDelayed(this, Globals.DELAY_NORMAL);

        // Abbruch, wenn Training nicht läuft
        if (Globals.bTraining == false)
        {
            // When idle the time bar is held at height 0.
            lpTime = flTime.getLayoutParams();
            // Endstand
            lpTime.height = 0;

            return;
        }


        // ab jetzt: Training läuft

        Globals.curTime = System.currentTimeMillis();
        // The real frame gap is subtracted, so timeRest follows the wall clock whatever delay the
        // Handler adds.
        Globals.timeDiffFrame = Globals.curTime - Globals.timeLastFrame;
        Globals.timeRest -= Globals.timeDiffFrame;

        Globals.timeLastFrame = Globals.curTime;


        // Whole seconds left. Example: 59400 ms is 59, and at 58999 ms it becomes 58, which counts
        // as one new second.
        long nSecondsCurrent = Globals.timeRest / 1000;
        if (nSecondsCurrent != Globals.secsRest)
        {
            levelRuntimeSecs++;

            if (levelRuntimeSecs == 3)
            {
                // "Bravo" wird beim Levelup eingeblendet,
                // nach 3 Sekunden aber wieder abgeblendet
                Globals.strUserInfo="";
                Globals.bUserInfo=false;
                Globals.bBravoBlinkAction = false;

                keyboardView.invalidate();
            }

            Globals.secsRest = nSecondsCurrent;

            // Clears the time text.
            tvTime.setText("");

            // Zeitbalken proportional zur Restzeit
            lpTime = flTime.getLayoutParams();
            // The bar height is the container height times seconds left over 60. Example: 30 s in
            // a 600 px half gives 300 px.
            lpTime.height = (int)(llRightHalf.getHeight() * nSecondsCurrent / 60.0);

        }

        // Zeit vorbei
        if (Globals.secsRest < 1)
        {
            // Keeps the seconds value from going negative.
            if(Globals.secsRest<0) Globals.secsRest=0;

            // The round ends only when no animation is running, so a note in flight can still be
            // finished and scored.
            if (Globals.bAnimIntro == false && Globals.bAnimExtro == false)
            {
                trainingStop(false);

                // Endstand
                lpTime = flTime.getLayoutParams();
                lpTime.height = 0;

                return;
            }
        }



        if (Globals.bAnimIntro)
        {
            // The intro shrinks the note toward scale 1 and lowers it step by step; at scale 1 or
            // below the scale is clamped and the note waits for an answer.
            Globals.scaleNote -= Globals.SCALE_STEP_INTRO;
            Globals.curAddY -= Globals.YStepForIntro;

            if (Globals.scaleNote <= 1.0f)
            {
                Globals.scaleNote = 1.0f;
                Globals.bAnimIntro=false;
            }
        }
        else if (Globals.bAnimExtro)
        {
            // The extro grows the note and moves it right until MAX_SCALE_EXTRO; only onTouch
            // starts an extro.
            Globals.scaleNote += Globals.SCALE_STEP_EXTRO;
            Globals.curAddX += Globals.XStepForExtro;

            if (Globals.scaleNote >= Globals.MAX_SCALE_EXTRO)
            {
                // Reset for the next note.
                Globals.scaleNote = 1.0f;

                // Points are added when the extro finishes.
                Globals.pointsOverall += pointsPerNote;

                Globals.pointsLevel += pointsPerNote;

                // Levelup mit Zeitbonus
                if (Globals.level < 3 && Globals.pointsLevel >= pointsPerNote *25)
                {
                    // "Bravo" blinken lassen
                    Globals.bBravoBlinkAction = true;
                    // A level-up happens below level 3 once 25 notes' worth of level points are
                    // collected. Example: a credit of 10 needs 250.
                    Globals.bBravoBlinking = true;
                    Globals.lastBlinkTime = System.currentTimeMillis();


                    // Neue Level-Runtime fuer Sekunden-Zaehler
                    levelRuntimeSecs=0;

                    // The bonus is taken from the entry of the level being left and added to both
                    // startTime and timeRest, then the level is raised, so LEVEL_COLOR needs
                    // entries 0 to 3.
                    Globals.startTime += Globals.TIMEBONUS_MILLISECS[Globals.level];
                    Globals.timeRest += Globals.TIMEBONUS_MILLISECS[Globals.level];
                    Globals.level++;

                    // Level points restart for the next level-up.
                    Globals.pointsLevel = 0;

                    Globals.strUserInfo = getString(R.string.bravo);
                    Globals.timeUserInfoStart = System.currentTimeMillis();
                    Globals.bUserInfo = true;

                    keyboardView.invalidate();

                    // The bar takes the new level's colour.
                    flTime.setBackgroundColor(Globals.LEVEL_COLOR[Globals.level]);


                }

                // Ends the extro; with no time left and no animation running, the next frame ends
                // the round.
                Globals.bAnimExtro=false;

                // Naechste Note abspielen, solange noch Zeit bleibt
                if (Globals.timeRest > 0)
                    randomNoteSystem(Globals.octaves);
            }
        }

        // Redraws the staff on each running frame.
        Globals.rastralView.invalidate();

    }


    // wird durch > handler.postDelayed(this, Globals.DELAY_NORMAL) < aufgerufen
    @Override
    public void run()
    {
        timing();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back stops the loop before finishing; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            handler.removeCallbacks(this);

            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v)
    {
        TextView tv;

        // Dispatches on the id of the clicked view.
        switch (v.getId())
        {
            case R.id.btBack:

                // Same as the Back key.
                handler.removeCallbacks(this);
                finish();
                break;

            case R.id.btStart:

                // Start and Stop share one button: it starts a round when idle and cancels it when
                // running.
                if (Globals.bTraining == false)
                    trainingStart();
                else
                    trainingStop(true);  // Abbruch

                break;

            // Namenseingabe wurde abgebrochen
            case R.id.btBackToGame:

                // Leaving the name entry returns to the game panel and shakes Start after 100 ms.
                llNamensEingabe.setVisibility(View.GONE);
                llGame.setVisibility(View.VISIBLE);

                handlerWackeln.postDelayed(wackelnRunnable, 100);
                bWackeln = true;

                break;

            case R.id.btSaveName:

                // Saves score and name first, so the upload below reads the stored name.
                schreibeHiscore(Globals.pointsOverall);
                schreibeHiscoreName();  // Spielername ueberschreiben, falls geaendert

                llNamensEingabe.setVisibility(View.GONE);
                // enterHiscore 1 or 2 equals the matching type code, so the title matches the list
                // entered.
                hiscoreType = enterHiscore;

                // Queues the upload on the loader; the loader fills both lists from the replies.
                internetHighscores(leseHiscoreName(), leseHiscore());

                SetHiscoreTitleText();
                tv = findViewById(R.id.hiscores);
                // Shows the search text until the queued display task runs.
                tv.setText(R.string.searchHiscore);  // bis die Liste mit dem Eintrag kommt

                // Die Liste zeigen, sobald der Lader den Eintrag gesendet hat (ohne die Anzeige anzuhalten)
                hiscoreLoader.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Queued behind the upload on the single-thread loader, so it runs only
                        // after the upload task is done, then moves to the UI thread to touch
                        // views.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Die Antwort auf den Eintrag enthaelt ihn schon
                                TextView tv = findViewById(R.id.hiscores);

                                // Shows the list that was entered, or a fixed text if that list
                                // could not be parsed.
                                if (enterHiscore == 1)
                                {
                                    if (Globals.bHiscoreAlltimeValid)
                                        tv.setText(Html.fromHtml(highscoresHtml_Alltime, ActivityGameTraining.this, null));
                                    else
                                        tv.setText("No Hiscore available");
                                }
                                else  // Monthly
                                {
                                    if (Globals.bHiscoreMonthlyValid)
                                        tv.setText(Html.fromHtml(highscoresHtml_Monthly, ActivityGameTraining.this, null));
                                    else
                                        tv.setText("No Hiscore available");
                                }

                                // Listen neu laden
                                // (erst nach der Anzeige, denn der Lader setzt die Listen zurueck)
                                internetHighscores("", 0);

                                // The list panel appears only once its text is set;
                                // CheckNewHighscoreEntry had already hidden the game panel.
                                llHiscore.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });

                break;

            case R.id.btSaveNameNot:

                // Declining a name entry works like leaving it: the game panel returns and Start
                // shakes again.
                llNamensEingabe.setVisibility(View.GONE);
                llGame.setVisibility(View.VISIBLE);

                handlerWackeln.postDelayed(wackelnRunnable, 100);
                bWackeln = true;
                break;

            // Best Score ALL TIME
            case R.id.btHiscore:

                Globals.debugCntCalls_Hiscore_BtAlltime++;

                // Shows the cached alltime HTML if it is valid, otherwise the search text; no new
                // load is started here.
                hiscoreType = HISCORE_TYPE_ALLTIME;

                SetHiscoreTitleText();

                llGame.setVisibility(View.GONE);

                handlerWackeln.removeCallbacks(wackelnRunnable);
                bWackeln = false;

                tv = findViewById(R.id.hiscores);

                if (Globals.bHiscoreAlltimeValid)
                    tv.setText(Html.fromHtml(highscoresHtml_Alltime, this, null));
                else
                    tv.setText(R.string.searchHiscore);

                llHiscore.setVisibility(View.VISIBLE);

                break;

            case R.id.btHiscoreMonthly:

                Globals.debugCntCalls_Hiscore_BtMonth++;

                // Same as the alltime button, but for the monthly list.
                hiscoreType = HISCORE_TYPE_MONTHLY;
                SetHiscoreTitleText();

                llGame.setVisibility(View.GONE);

                handlerWackeln.removeCallbacks(wackelnRunnable);
                bWackeln = false;

                tv = findViewById(R.id.hiscores);

                if (Globals.bHiscoreMonthlyValid)
                    tv.setText(Html.fromHtml(highscoresHtml_Monthly, this, null));
                else
                    tv.setText(R.string.searchHiscore);

                llHiscore.setVisibility(View.VISIBLE);

                break;

            case R.id.rbAccidentalsNo:
                // Accidentals change only while idle, since the radios are disabled during a
                // round. Each radio updates the global, shows a hint, unchecks the other and sets
                // the credit per note.
                Globals.bAccidentals = false;
                Globals.strUserInfo = getString(R.string.infoAccidentalsNo);
                Globals.timeUserInfoStart = System.currentTimeMillis();
                Globals.bUserInfo = true;
                keyboardView.invalidate();
                rbAccidentalsYes.setChecked(false);

                pointsPerNote = Globals.CREDIT_DIATON;

                break;

            case R.id.rbAccidentalsYes:
                Globals.bAccidentals = true;
                Globals.strUserInfo = getString(R.string.infoAccidentalsYes);
                Globals.timeUserInfoStart = System.currentTimeMillis();
                Globals.bUserInfo = true;
                keyboardView.invalidate();
                rbAccidentalsNo.setChecked(false);

                pointsPerNote = Globals.CREDIT_CHROM;

                break;

        }
    }

    public void SetHiscoreTitleText()
    {
        // The title depends on list type and octave count; counts other than 1 to 3 leave the
        // title unchanged.
        if (hiscoreType == HISCORE_TYPE_ALLTIME)
        {
            switch (Globals.octaves)
            {
                case 1:
                    tvHiscoreTitle.setText(R.string.hiscore1);
                    break;
                case 2:
                    tvHiscoreTitle.setText(R.string.hiscore2);
                    break;
                case 3:
                    tvHiscoreTitle.setText(R.string.hiscore3);
                    break;
            }
        }
        else
        {
            switch (Globals.octaves)
            {
                case 1:
                    tvHiscoreTitle.setText(R.string.hiscoreMonthly1);
                    break;
                case 2:
                    tvHiscoreTitle.setText(R.string.hiscoreMonthly2);
                    break;
                case 3:
                    tvHiscoreTitle.setText(R.string.hiscoreMonthly3);
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        // While idle, touches are consumed and ignored.
        if (Globals.bTraining == false)
            return true;

        if (v == keyboardView)
        {
            // The position and action go into keyboardView fields, which analyzeTouch reads.
            keyboardView.touchX = event.getX();
            keyboardView.touchY = event.getY();

            // Only DOWN and UP change the pressed state; other actions such as moves update only
            // the position.
            keyboardView.touchState = event.getAction();
            // Ein abgebrochener Touch gilt als Loslassen
            if (keyboardView.touchState == MotionEvent.ACTION_CANCEL)
                keyboardView.touchState = MotionEvent.ACTION_UP;

            if (keyboardView.touchState == MotionEvent.ACTION_DOWN)
            {
                // Time of the press, kept in Globals.
                Globals.timeClick = new Date().getTime();
                keyboardView.bTouched = true;
                Globals.bTasteAktiv  = true;

                Globals.numActionDown++;

            }
            else if (keyboardView.touchState == MotionEvent.ACTION_UP)
            {
                keyboardView.bTouched = false;
                Globals.bTasteAktiv  = false;
                // Releasing clears the user's note.
                Globals.NoteUser = null;

                Globals.numActionUp++;

            }

            // The analysis may set Globals.userSelect, which the check below reads.
            keyboardView.analyzeTouch();
            keyboardView.invalidate();

            // if note was hit or missed
            if (Globals.userSelect == 1 && bUserEntry == false)
            {
                // Starts the extro at most once per note, since bUserEntry stays true until the
                // next note.
                Globals.bAnimExtro = true;
                bUserEntry = true;
            }
        }
        // Always returns true, so every touch on this listener is consumed.
        return true;
    }

}
