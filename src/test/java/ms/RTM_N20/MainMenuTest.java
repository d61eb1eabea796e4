/*
 * Checks the main menu. It covers the step-by-step sound loading that comes before the game
 * buttons are enabled, and the octave buttons and range picture that together set Globals.octaves
 * and Globals.offset. It also checks the help screen and the back key, which ends the menu and
 * frees the sounds. Each test starts the menu from the manifest's launcher intent and reads the
 * shared Globals, which AppTestBase resets before every test.
 */
package ms.RTM_N20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTestBase
{
    @Test
    public void loadsTheSoundsStepByStepThenEnablesTheGames()
    {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ms.RTM_N20");
        // Created and resumed but not yet visible, so the loading steps can run one looper task at
        // a time.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launcher)
                .create().start().postCreate(null).resume();
        ActivityMain main = controller.get();
        // One task can load a sound; the loop stops at half of the 16.
        while (Globals.NumSoundsLoaded < 8)
            shadowOf(Looper.getMainLooper()).runOneTask();

        // The range picture shows loading progress as loaded over total.
        assertTrue(drawnText(main.findViewById(R.id.cvAll5C)).contains("8 / 16"));
        assertFalse(main.findViewById(R.id.btStartFreeGame).isEnabled());
        assertFalse(main.findViewById(R.id.btStartTraining).isEnabled());

        // Making the window visible and idling lets the rest of the loading run to its end.
        controller.visible();
        idle();

        assertTrue(Globals.bSoundsLoaded);
        // Every sample must get its own nonzero ID, so the set holds 16 distinct values.
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < Globals.MAX_SOUNDS; i++)
            ids.add(Globals.GetSoundID(i));
        assertEquals(16, ids.size());
        assertFalse(ids.contains(0));
        assertTrue(main.findViewById(R.id.btStartFreeGame).isEnabled());
        assertTrue(main.findViewById(R.id.btStartTraining).isEnabled());
        // Each note plays its own sample: Notes[36] is the c of the fourth sample
        Globals.sp.play(Globals.Notes[36].Track, 1, 1, 0, 0, Globals.Notes[36].Rate);
        assertTrue(shadowOf(Globals.sp).wasResourcePlayed(R.raw.c4wav72));
    }

    @Test
    public void octaveButtonsSetTheOctavesAndKeepTheRange()
    {
        ActivityMain main = startMain().get();
        Button one = main.findViewById(R.id.tbOctaves1);
        Button two = main.findViewById(R.id.tbOctaves2);
        Button three = main.findViewById(R.id.tbOctaves3);
        assertTrue(one.isPressed());
        // An offset too high for two or three octaves, to check that the buttons lower it.
        Globals.offset = 3;

        touch(two, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(2, Globals.octaves);
        // Two octaves lower offset 3 to 2, three lower it to 1, and going back to one octave keeps
        // 1.
        assertEquals(2, Globals.offset);
        assertTrue(two.isPressed());
        // The octave buttons act as a group: only the one touched last stays pressed.
        assertFalse(one.isPressed());

        touch(three, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(3, Globals.octaves);
        assertEquals(1, Globals.offset);
        assertTrue(three.isPressed());
        assertFalse(two.isPressed());

        touch(one, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(1, Globals.octaves);
        assertEquals(1, Globals.offset);
        assertTrue(one.isPressed());
        assertFalse(three.isPressed());
    }

    @Test
    public void aTapInTheRangePictureChoosesTheOffsetAndDrawsTheBand()
    {
        ActivityMain main = startMain().get();
        CustomView5C range = main.findViewById(R.id.cvAll5C);
        int h = range.getHeight();

        touch(range, MotionEvent.ACTION_DOWN, 5, h * 0.1f);
        assertEquals(3, Globals.offset);
        ShadowCanvas canvas = draw(range);
        // The picture works in units of a 324-unit-high reference, scaled to the view's height.
        float f = h / 324f;
        // With one octave and offset 3 the band runs from 290 - 210 - 70 = 10 to 310 - 210 = 100
        // units, at 70 units per octave.
        assertEquals((290 - 3 * 70 - 70) * f, canvas.getLastDrawnRect().rect.top, 0.01);
        assertEquals((310 - 3 * 70) * f, canvas.getLastDrawnRect().rect.bottom, 0.01);

        touch(range, MotionEvent.ACTION_DOWN, 5, h * 0.9f);
        // The bottom of the picture gives the lowest offset.
        assertEquals(0, Globals.offset);

        // Two octaves reach no higher than offset 2, three no higher than 1
        Globals.octaves = 2;
        touch(range, MotionEvent.ACTION_DOWN, 5, h * 0.1f);
        assertEquals(2, Globals.offset);
        Globals.octaves = 3;
        touch(range, MotionEvent.ACTION_DOWN, 5, h * 0.3f);
        assertEquals(1, Globals.offset);
    }

    @Test
    public void helpShowsTheTextAndItsButtonBringsTheMenuBack() throws Exception
    {
        ActivityMain main = startMain().get();
        ActivityHelp help = AppTestBase.<ActivityHelp>clickTo(main, R.id.btHelp).get();

        TextView text = help.findViewById(R.id.tvHelpText01);
        assertEquals(help.getText(R.string.helpText).toString(), text.getText().toString());
        // Guards that the text shown is the full help resource, not an empty one.
        assertTrue(text.getText().length() > 200);

        // The read button closes help and starts no new activity, so the menu below comes back.
        help.findViewById(R.id.btHelpRead).performClick();
        assertTrue(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void theBackKeyFinishesTheMenuAndReleasesTheSounds()
    {
        ActivityController<ActivityMain> controller = startMain();

        // onKeyDown returns true, so the menu itself handles the back key.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(controller.get().isFinishing());

        // Destroying the menu releases the SoundPool and resets the loaded count, so a new start
        // loads everything again.
        controller.pause().stop().destroy();
        assertNull(Globals.sp);
        assertEquals(0, Globals.NumSoundsLoaded);
    }
}
