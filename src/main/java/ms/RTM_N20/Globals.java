/*
 * Keeps the whole game's shared state in static fields: level, score and timer values, layout
 * numbers, paints, the key table and a SoundPool with its sample IDs. Init must run first, because
 * it creates the Notes and SoundId arrays, the pool and the paints that the other methods rely on.
 * LoadSound is then called once for each sound index 0 to 15, and InitMusicNotes builds 49 notes
 * from whatever IDs SoundId holds at that moment. GetSoundID reads those IDs back. CleanUp
 * releases the pool, so a later Init builds a new one.
 */
package ms.RTM_N20;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.TextPaint;

/**
 * Has no instance state; every member is static, so all callers read and write one shared copy of
 * each value.
 */
public class Globals
{
    /**
     * The level values 0 to 3 double as array indices into LEVEL_COLOR, levelPaint and
     * levelTextPaint, so GREEN (0) maps to 0xFF00C000 and BLACK (3) to Color.BLACK; the
     * declaration order here is not the numeric order.
     */
    public static final int LEVEL_BLUE = 1;
    public static final int LEVEL_GREEN = 0;
    public static final int LEVEL_RED = 2;
    public static final int LEVEL_BLACK = 3;

    // ----------------------------------------------------
    // NumKeys
    public static final int CREDIT_DIATON = 10;
    public static final int CREDIT_CHROM = 20;

    // ----------------------------------------------------
    // Values for User Game/Training
    public static final int TASK_FREE = 1;
    public static final int TASK_TRAINING = 2;

    // ----------------------------------------------------
    // Sound's
    public static final int SOUND_DINGDONG = 13;
    /**
     * These three IDs follow the 13 note samples held at 0 to 12, match cases 13 to 15 in
     * LoadSound, and stay below MAX_SOUNDS, so GetSoundID accepts them.
     */
    public static final int SOUND_WIN      = 14;
    public static final int SOUND_CANCEL   = 15;

    // ----------------------------------------------------
    public static final String LOGTAG = "**** MYLOG ****";
    public static boolean bLog = false;

    // ----------------------------------------------------

    public static int [] LEVEL_COLOR = { 0xFF00C000, Color.BLUE, Color.RED, Color.BLACK};
    /**
     * The alpha byte 0x40 is 64 of 255, about 25 percent opaque; Init copies this value into
     * paintTP.
     */
    public static int colorTP = 0x40FFD000;  // AA RR GG BB
    public static Paint paintTP = new Paint();

    /**
     * Four entries, one for each of the four level constants, counting down in 10000 ms steps from
     * 30000 to 0.
     */
    public static int [] TIMEBONUS_MILLISECS = { 30000, 20000, 10000, 0};
    public static final int TIMEBONUS_POINTS = 500;

    // ----------------------------------------------------
    private static final int MAX_STREAM = 5;           // For SoundPool.
    /**
     * Length of Notes; InitMusicNotes fills every slot, 0 to 48.
     */
    private static final int MAX_NOTES = 49;           // All.
    /**
     * Length of SoundId, and also the number of LoadSound calls after which bSoundsLoaded becomes
     * true.
     */
    public static final int MAX_SOUNDS = 16;           // Only available sounds.
    /**
     * Holds the IDs returned by sp.load: slots 0 to 12 are note samples and slots 13 to 15 are
     * effect sounds.
     */
    private static int [] SoundId;
    /**
     * Created by Init only while null, and released and set back to null by CleanUp.
     */
    public static SoundPool sp;

    public static int numTasten;
    public static int task;
    public static Tonart [] tonart;
    /**
     * Init sets this to tonart[4], but only on the call that creates the tonart table.
     */
    public static Tonart curTonart;

    public static MusicNote NoteUser;
    public static MusicNote NoteSystem;
    public static MusicNote [] Notes;

    public static float XStepForExtro;
    public static float YStepForIntro;
    public static long secsRest = 0;
    public static int level = LEVEL_GREEN;
    public static String strUserInfo = "";
    public static String strDebugTouch = "";
    public static int numActionDown = 0;
    public static int numActionUp = 0;

    public static String namePlayer = "Name";

    public static long timeDiffFrame;
    public static long timeLastFrame = 0;
    public static long lastBlinkTime = 0;
    public static long BLINK_INTERVALL = 100L;

    public static long timeClick = 0;
    public static int offset = 2;
    public static int octaves = 1;

    public static RastralView rastralView;

    // ----------------------------------------------------
    public static float breiteTasten = 0.f;
    public static float breiteTastenBlack = 0.f;
    public static float offsetNoten = 0.f;
    public static int offsetKeyboard;
    public static float scaleNote;          // SollTon

    public static float FALLHOEHE = 100.f;
    public static float spaceXAvailable;

    public static float MAX_SCALE_INTRO = 11.f;
    public static float SCALE_STEP_INTRO = 1.f;
    public static float MAX_SCALE_EXTRO = 11.f;
    public static float SCALE_STEP_EXTRO = 0.5f;

    public static long startTime;
    public static long curTime;
    public static final int REFSECS = 60;
    public static long timeRest;
    public static int pointsOverall;
    public static int pointsLevel;
    /**
     * 60 reference seconds times 1000, so 60000 ms.
     */
    public static final int GAMEMILLIS = REFSECS * 1000;

    public static boolean bTraining = false;
    public static boolean bTasteAktiv = false;

    public static final int NOTE_START = 128;
    public static final int NOTE_ZIEL = 344;
    public static final int GLAS_BREITE = 80;

    public static long curBlinkTime = 0;
    public static boolean bBravoBlinkAction = false;
    public static boolean bBravoBlinking = false;

    public static final int DELAY_NORMAL = 20;

    public static final int PENALTY = 10;

    public static boolean bGameOver = false;
    public static boolean bAccidentals = false;

    public static float curAddY = 0.0f;
    public static float curAddX = 0.0f;

    public static Paint [] levelPaint;
    public static TextPaint [] levelTextPaint;

    public static boolean bHiscoreMonthlyValid = false;
    public static boolean bHiscoreAlltimeValid = false;

    public static boolean bAnimIntro = false;
    public static boolean bAnimExtro = false;
    public static boolean bSoundsLoaded = false;
    public static int NumSoundsLoaded = 0;
    public static boolean bUserInfo = false;
    public static long timeUserInfoStart = 0;

    public static int debugCntCalls_InternetHiscore = 0;
    public static int debugCntEntries_Month = 0;
    public static int debugCntEntries_Alltime = 0;
    public static int debugCntCalls_Hiscore_BtMonth = 0;
    public static int debugCntCalls_Hiscore_BtAlltime = 0;
    public static int debugCntCalls_InternetHiscore_RunInit = 0;
    public static int debugCntCalls_InternetHiscore_RunExit = 0;

    /**
     * The player's answer to NoteSystem: 1 = hit, -1 = miss, 0 = a new note, not answered yet.
     */
    public static int userSelect = 0;

    public static String strBravo = "";
    public static String strTryAgain = "";

    /**
     * Looks up a pool ID by sound index; any index outside 0 to 15 gives 0 instead of throwing.
     * For a valid index SoundId must already exist, so Init has to run first.
     */
    public static int GetSoundID( int aNoteId )
    {
        if( ( aNoteId >= 0) && ( aNoteId < Globals.MAX_SOUNDS))
            return SoundId[ aNoteId];

        return 0;
    }

    /**
     * Each shared object is created only while its field is null, so repeated calls keep the
     * existing key table, notes, sample IDs and pool. bSoundsLoaded is cleared on every call,
     * while NumSoundsLoaded is reset only by CleanUp.
     */
    public static void Init()
    {
        bSoundsLoaded = false;

        if( null == tonart)
        {
            // Entry 0 is all zeros; entries 1 to 6 each set one more of the seven values to 1, in
            // positions 3, 0, 4, 1, 5, 2, and entries 7 to 12 each set one more to -1, in the
            // reverse order 6, 2, 5, 1, 4, 0.
            tonart = new Tonart[13];

            tonart[ 0] = new Tonart( 0, 0, 0, 0, 0, 0, 0);
            tonart[ 1] = new Tonart( 0, 0, 0, 1, 0, 0, 0);
            tonart[ 2] = new Tonart( 1, 0, 0, 1, 0, 0, 0);
            tonart[ 3] = new Tonart( 1, 0, 0, 1, 1, 0, 0);
            tonart[ 4] = new Tonart( 1, 1, 0, 1, 1, 0, 0);
            tonart[ 5] = new Tonart( 1, 1, 0, 1, 1, 1, 0);
            tonart[ 6] = new Tonart( 1, 1, 1, 1, 1, 1, 0);
            tonart[ 7] = new Tonart( 0, 0, 0, 0, 0, 0, -1);
            tonart[ 8] = new Tonart( 0, 0, -1, 0, 0, 0, -1);
            tonart[ 9] = new Tonart( 0, 0, -1, 0, 0, -1, -1);
            tonart[10] = new Tonart( 0, -1, -1, 0, 0, -1, -1);
            tonart[11] = new Tonart( 0, -1, -1, 0, -1, -1, -1);
            tonart[12] = new Tonart( -1, -1, -1, 0, -1, -1, -1);

            // Entry 4 has positions 0, 1, 3 and 4 set to 1.
            curTonart = tonart[4];                              // Default key.
        }

        if( null == Notes)
            Notes = new MusicNote[MAX_NOTES];

        if( null == SoundId)
            SoundId = new int[MAX_SOUNDS];

        // Build SoundPool's attributes and initialize it.
        if( null == sp)
        {
            // SoundPool.Builder and AudioAttributes exist only from API level 21, so older devices
            // fall back to the deprecated constructor with a stream type.
            if (Build.VERSION.SDK_INT >= 21)
            {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                sp = new SoundPool.Builder()
                        .setMaxStreams(MAX_STREAM)
                        .setAudioAttributes(aa)
                        .build();
            }
            else
            {
                // Up to MAX_STREAM (5) sounds can play at once; the third argument is the
                // sample-rate-converter quality, and 0 is the default.
                sp = new SoundPool( MAX_STREAM, AudioManager.STREAM_MUSIC, 0);
            }
        }

        // Runs on every call, so paintTP always carries colorTP even after the pool and arrays
        // already exist.
        paintTP.setColor(colorTP);

        // Allocated here, but its four Paint objects are created only inside the levelTextPaint
        // block below, the first time that array is null.
        if( null == levelPaint)
            levelPaint = new Paint[4];      // See Globals.LEVEL_.. parameters.

        if( null == levelTextPaint)
        {
            levelTextPaint = new TextPaint[4];        // See Globals.LEVEL_.. parameters.

            // The bound 4 equals the length of LEVEL_COLOR and the number of level constants, so
            // index i gets the color of level i.
            for( int i = 0; i < 4; i++)
            {
                levelPaint[i] = new Paint();
                levelPaint[i].setColor(LEVEL_COLOR[i]);
                levelPaint[i].setFakeBoldText(true);
                // Built from levelPaint[i], so it starts with the same color and fake-bold
                // setting.
                levelTextPaint[i] = new TextPaint( levelPaint[i]);
            }
        }
    }

    /**
     * Needs Init to have allocated Notes, because a null array skips the guard and the first
     * assignment then throws. Each note stores the SoundId value current at this call, and the
     * guard stops any later rebuild, so LoadSound for indices 0 to 12 must come first.
     */
    public static void InitMusicNotes(Context aAppContext )
    {
        if( (null != Notes) && (null != Notes[0]) )
            return;                                    // Called only once.

        Resources resources = aAppContext.getResources();

        // Each sample covers four semitones. It plays as recorded (1.0) and is then pitched up by
        // 2^(1/12) = 1.0594631, 2^(2/12) = 1.122462 and 2^(3/12) = 1.1892071. Note n uses
        // SoundId[n / 4]; for example, note 30 uses sample 7 at 1.122462.
        Notes[0]  = new MusicNote( resources.getString(R.string.tonC),    0, 0, 0, SoundId[0], 1.f);
        Notes[1]  = new MusicNote( resources.getString(R.string.tonCis),  1, 0, 1, SoundId[0], 1.0594631f);
        // In each group of twelve, the third argument runs 0 to 6 and the fourth is -1, 0 or 1.
        // Neighbors can share the third value: C and Cis both have 0, with Cis marked 1, while Es
        // uses 2 with -1, the same 2 that E has with 0.
        Notes[2]  = new MusicNote( resources.getString(R.string.tonD),    2, 1, 0, SoundId[0], 1.122462f);
        Notes[3]  = new MusicNote( resources.getString(R.string.tonEs),   3, 2,-1, SoundId[0], 1.1892071f);
        Notes[4]  = new MusicNote( resources.getString(R.string.tonE),    4, 2, 0, SoundId[1], 1.f);
        Notes[5]  = new MusicNote( resources.getString(R.string.tonF),    5, 3, 0, SoundId[1], 1.0594631f);
        Notes[6]  = new MusicNote( resources.getString(R.string.tonFis),  6, 3, 1, SoundId[1], 1.122462f);
        Notes[7]  = new MusicNote( resources.getString(R.string.tonG),    7, 4, 0, SoundId[1], 1.1892071f);
        Notes[8]  = new MusicNote( resources.getString(R.string.tonGis),  8, 4, 1, SoundId[2], 1.f);
        Notes[9]  = new MusicNote( resources.getString(R.string.tonA),    9, 5, 0, SoundId[2], 1.0594631f);
        Notes[10] = new MusicNote( resources.getString(R.string.tonBe),  10, 6,-1, SoundId[2], 1.122462f);
        Notes[11] = new MusicNote( resources.getString(R.string.tonH),   11, 6, 0, SoundId[2], 1.1892071f);

        // Each later group of twelve repeats the first: the index is 12 higher and the sample
        // slots are three higher, so notes 12 to 23 use SoundId[3] to SoundId[5].
        Notes[12] = new MusicNote( resources.getString(R.string.tonC),   12, 0, 0, SoundId[3], 1.f);
        Notes[13] = new MusicNote( resources.getString(R.string.tonCis), 13, 0, 1, SoundId[3], 1.0594631f);
        Notes[14] = new MusicNote( resources.getString(R.string.tonD),   14, 1, 0, SoundId[3], 1.122462f);
        Notes[15] = new MusicNote( resources.getString(R.string.tonEs),  15, 2,-1, SoundId[3], 1.1892071f);
        Notes[16] = new MusicNote( resources.getString(R.string.tonE),   16, 2, 0, SoundId[4], 1.f);
        Notes[17] = new MusicNote( resources.getString(R.string.tonF),   17, 3, 0, SoundId[4], 1.0594631f);
        Notes[18] = new MusicNote( resources.getString(R.string.tonFis), 18, 3, 1, SoundId[4], 1.122462f);
        Notes[19] = new MusicNote( resources.getString(R.string.tonG),   19, 4, 0, SoundId[4], 1.1892071f);
        Notes[20] = new MusicNote( resources.getString(R.string.tonGis), 20, 4, 1, SoundId[5], 1.f);
        Notes[21] = new MusicNote( resources.getString(R.string.tonA),   21, 5, 0, SoundId[5], 1.0594631f);
        Notes[22] = new MusicNote( resources.getString(R.string.tonBe),  22, 6,-1, SoundId[5], 1.122462f);
        Notes[23] = new MusicNote( resources.getString(R.string.tonH),   23, 6, 0, SoundId[5], 1.1892071f);

        Notes[24] = new MusicNote( resources.getString(R.string.tonC),   24, 0, 0, SoundId[6], 1.f);
        Notes[25] = new MusicNote( resources.getString(R.string.tonCis), 25, 0, 1, SoundId[6], 1.0594631f);
        Notes[26] = new MusicNote( resources.getString(R.string.tonD),   26, 1, 0, SoundId[6], 1.122462f);
        Notes[27] = new MusicNote( resources.getString(R.string.tonEs),  27, 2,-1, SoundId[6], 1.1892071f);
        Notes[28] = new MusicNote( resources.getString(R.string.tonE),   28, 2, 0, SoundId[7], 1.f);
        Notes[29] = new MusicNote( resources.getString(R.string.tonF),   29, 3, 0, SoundId[7], 1.0594631f);
        Notes[30] = new MusicNote( resources.getString(R.string.tonFis), 30, 3, 1, SoundId[7], 1.122462f);
        Notes[31] = new MusicNote( resources.getString(R.string.tonG),   31, 4, 0, SoundId[7], 1.1892071f);
        Notes[32] = new MusicNote( resources.getString(R.string.tonGis), 32, 4, 1, SoundId[8], 1.f);
        Notes[33] = new MusicNote( resources.getString(R.string.tonA),   33, 5, 0, SoundId[8], 1.0594631f);
        Notes[34] = new MusicNote( resources.getString(R.string.tonBe),  34, 6,-1, SoundId[8], 1.122462f);
        Notes[35] = new MusicNote( resources.getString(R.string.tonH),   35, 6, 0, SoundId[8], 1.1892071f);

        Notes[36] = new MusicNote( resources.getString(R.string.tonC),   36, 0, 0, SoundId[9], 1.f);
        Notes[37] = new MusicNote( resources.getString(R.string.tonCis), 37, 0, 1, SoundId[9], 1.0594631f);
        Notes[38] = new MusicNote( resources.getString(R.string.tonD),   38, 1, 0, SoundId[9], 1.122462f);
        Notes[39] = new MusicNote( resources.getString(R.string.tonEs),  39, 2,-1, SoundId[9], 1.1892071f);
        Notes[40] = new MusicNote( resources.getString(R.string.tonE),   40, 2, 0, SoundId[10], 1.f);
        Notes[41] = new MusicNote( resources.getString(R.string.tonF),   41, 3, 0, SoundId[10], 1.0594631f);
        Notes[42] = new MusicNote( resources.getString(R.string.tonFis), 42, 3, 1, SoundId[10], 1.122462f);
        Notes[43] = new MusicNote( resources.getString(R.string.tonG),   43, 4, 0, SoundId[10], 1.1892071f);
        Notes[44] = new MusicNote( resources.getString(R.string.tonGis), 44, 4, 1, SoundId[11], 1.f);
        Notes[45] = new MusicNote( resources.getString(R.string.tonA),   45, 5, 0, SoundId[11], 1.0594631f);
        Notes[46] = new MusicNote( resources.getString(R.string.tonBe),  46, 6,-1, SoundId[11], 1.122462f);
        Notes[47] = new MusicNote( resources.getString(R.string.tonH),   47, 6, 0, SoundId[11], 1.1892071f);

        // The single note of the last group uses sample 12 at its recorded pitch, so samples 0 to
        // 12 are each used at least once.
        Notes[48] = new MusicNote( resources.getString(R.string.tonC),   48,0,0, SoundId[12], 1.f);
    }

    /**
     * Needs sp and SoundId from Init. SoundPool.load returns an ID right away and decodes in the
     * background, so the flag set below counts calls, not finished loads.
     */
    public static void LoadSound( Context aAppContext, int aSoundId )
    {
        switch( aSoundId)
        {
            // Each note sample is stored at the slot that the notes read as SoundId[n / 4]; the
            // priority argument 0 is the value SoundPool documents for load.
            case 0:  SoundId[ 0] = sp.load( aAppContext, R.raw.c1wav36,    0); break;
            case 1:  SoundId[ 1] = sp.load( aAppContext, R.raw.e1wav40,    0); break;
            case 2:  SoundId[ 2] = sp.load( aAppContext, R.raw.gis1wav44,  0); break;
            case 3:  SoundId[ 3] = sp.load( aAppContext, R.raw.c2wav48,    0); break;
            case 4:  SoundId[ 4] = sp.load( aAppContext, R.raw.e2wav52,    0); break;
            case 5:  SoundId[ 5] = sp.load( aAppContext, R.raw.gis2wav56,  0); break;
            case 6:  SoundId[ 6] = sp.load( aAppContext, R.raw.c3wav60,    0); break;
            case 7:  SoundId[ 7] = sp.load( aAppContext, R.raw.e3wav64,    0); break;
            case 8:  SoundId[ 8] = sp.load( aAppContext, R.raw.gis3wav68,  0); break;
            case 9:  SoundId[ 9] = sp.load( aAppContext, R.raw.c4wav72,    0); break;
            case 10: SoundId[10] = sp.load( aAppContext, R.raw.e4wav76,    0); break;
            case 11: SoundId[11] = sp.load( aAppContext, R.raw.gis4wav80,  0); break;
            case 12: SoundId[12] = sp.load( aAppContext, R.raw.c5wav84,    0); break;
            // Slots 13 to 15 line up with SOUND_DINGDONG, SOUND_WIN and SOUND_CANCEL.
            case 13: SoundId[13] = sp.load( aAppContext, R.raw.snd_dingdong_44100_16, 0); break;
            case 14: SoundId[14] = sp.load( aAppContext, R.raw.snd_applause_44100_16, 0); break;
            case 15: SoundId[15] = sp.load( aAppContext, R.raw.snd_cancel_44100_16,   0); break;

            // -----------------------------------------------------------------------------------
            default: break;  // Do nothing.
        }

        // The counter also rises for an index that matches no case, so any 16 calls set
        // bSoundsLoaded, even with repeated or out-of-range indices.
        NumSoundsLoaded++;
        if( NumSoundsLoaded >= MAX_SOUNDS)
            bSoundsLoaded = true;                      // Finished.
    }

    /**
     * sp must be non-null, so each call needs an Init before it; a second call in a row throws.
     * Only the counter is reset here; Init clears bSoundsLoaded.
     */
    public static void CleanUp()
    {
        sp.release();
        sp = null;

        NumSoundsLoaded = 0;
    }
}
