package ms.RTM_N20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/** Starts the app as its launcher does and drives it as a player would. */
public abstract class AppTestBase
{
    @Before
    public void freshProcess()
    {
        // Globals lives as long as the process; each test starts the app anew.
        Globals.sp = null;
        Globals.NumSoundsLoaded = 0;
        Globals.bSoundsLoaded = false;
        Globals.octaves = 1;
        Globals.offset = 2;
        Globals.bAccidentals = false;
        Globals.bTraining = false;
        Globals.NoteUser = null;
        Globals.NoteSystem = null;
        Globals.level = Globals.LEVEL_GREEN;
        Globals.userSelect = 0;
        Globals.namePlayer = "Name";
        Globals.bHiscoreAlltimeValid = false;
        Globals.bHiscoreMonthlyValid = false;
    }

    /** The main menu through the manifest's launcher intent, all sounds loaded. */
    static ActivityController<ActivityMain> startMain()
    {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ms.RTM_N20");
        // setup() runs the main looper until idle, so the loading chain has finished
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup();
    }

    /** Clicks the button and starts the activity that the click asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> clickTo(Activity from, int buttonId) throws Exception
    {
        from.findViewById(buttonId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    ActivityController<ActivityGameTraining> trainingScreen;
    ActivityGameTraining training;
    KeyboardView keyboard;

    /** The training screen from the main menu's Training button. */
    ActivityGameTraining startTraining() throws Exception
    {
        trainingScreen = AppTestBase.<ActivityGameTraining>clickTo(startMain().get(), R.id.btStartTraining);
        training = trainingScreen.get();
        keyboard = training.findViewById(R.id.keyboardView);
        return training;
    }

    void click(int id)
    {
        training.findViewById(id).performClick();
    }

    /** Taps the key of the note: a black key in the black keys' height, a white one below it. */
    void tapKey(MusicNote note)
    {
        int chromatic = note.Index - Globals.offset * 12;
        if (note.Chrom != 0)
            tap(keyboard, Globals.offsetKeyboard + (chromatic + 0.5f) * Globals.breiteTastenBlack, 5);
        else
            tap(keyboard, Globals.offsetKeyboard + ((chromatic / 12) * 7 + note.Diaton + 0.5f) * Globals.breiteTasten,
                    keyboard.getHeight() - 5);
    }

    /** A right answer: the note flies to the target, then the next note comes. */
    void hit()
    {
        tapKey(Globals.NoteSystem);
        idleFor(700);
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses and releases the key at x, y. */
    static void tap(View view, float x, float y)
    {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** What the view draws, as Robolectric's canvas records it. */
    static ShadowCanvas draw(View view)
    {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    static String drawnText(View view)
    {
        ShadowCanvas canvas = draw(view);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            text.append(canvas.getDrawnTextEvent(i).text).append('|');
        return text.toString();
    }
}
