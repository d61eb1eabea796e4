/*
 * Drives free play from start to finish. It picks the octaves and the range in the main menu,
 * opens the free-play screen through its button, then touches the keyboard and checks what sounds,
 * what the keyboard draws and what the staff draws. startFreePlay must run first in each test,
 * because it fills the keyboard and staff fields that the helpers and asserts read. Touch
 * coordinates are built from Globals.offsetKeyboard and the key widths that the screen computed.
 * Played notes are read back from Robolectric's shadow SoundPool, by sample resource.
 */
package ms.RTM_N20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class FreePlayTest extends AppTestBase
{
    /**
     * Filled by startFreePlay; it hides the field of the same name in AppTestBase, which only
     * startTraining fills.
     */
    KeyboardView keyboard;
    RastralView staff;

    /** Free play from the main menu, with the octaves button and the range quarter chosen there. */
    ActivityGameFree startFreePlay(int octavesButton, float rangeQuarter) throws Exception
    {
        // startMain has already run the loading to the end, so the menu's game buttons are
        // enabled.
        ActivityMain main = startMain().get();
        // The octave buttons act on the touch-down itself, as MainMenuTest shows, so no release is
        // sent.
        touch(main.findViewById(octavesButton), MotionEvent.ACTION_DOWN, 1, 1);
        CustomView5C range = main.findViewById(R.id.cvAll5C);
        // The tap's height, as a fraction of the range view, picks Globals.offset: with one octave
        // 0.4 gives offset 2, with three octaves 0.6 gives offset 1.
        touch(range, MotionEvent.ACTION_DOWN, 5, range.getHeight() * rangeQuarter);
        // clickTo builds the activity that the button's click asked for, with that click's intent.
        ActivityGameFree free = AppTestBase.<ActivityGameFree>clickTo(main, R.id.btStartFreeGame).get();
        keyboard = free.findViewById(R.id.keyboardView);
        staff = free.findViewById(R.id.rastralView);
        return free;
    }

    float whiteKeyX(int key)
    {
        // Centre of the white key counted from the left; for example key 7 lies 7.5 key widths
        // right of the keyboard's left margin.
        return Globals.offsetKeyboard + (key + 0.5f) * Globals.breiteTasten;
    }

    static List<ShadowSoundPool.Playback> played(int sample)
    {
        // Globals.sp is the SoundPool the menu loaded; its shadow keeps each play of a sample
        // together with its rate.
        return shadowOf(Globals.sp).getResourcePlaybacks(sample);
    }

    @Test
    public void freePlayShowsStaffAndKeysPlaysAndGoesBack() throws Exception
    {
        ActivityGameFree free = startFreePlay(R.id.tbOctaves1, 0.4f);

        String keys = draw(keyboard).getDescription();
        // One octave draws 7 + 1 = 8 unpressed white-key pictures, counted as the pieces between
        // occurrences of the drawable name.
        assertEquals(Globals.octaves * 7 + 1, keys.split("drawable/unpressed_").length - 1);
        // The last key drawn is the closing c, scaled to the computed key width.
        assertTrue(keys.trim().endsWith("unpressed_c_pur scaled to " + (int) Globals.breiteTasten + " x 235 with filter true at (280,0)"));
        // With no key held, the staff draws only its five lines and no ledger lines.
        assertEquals(5, draw(staff).getLinePaintHistoryCount());

        tap(keyboard, whiteKeyX(0), keyboard.getHeight() - 5);
        // With offset 2 the lowest key is a c that plays its sample unchanged, at rate 1.
        assertEquals(1.0f, played(R.raw.c3wav60).get(0).rate, 0);

        // Zurück goes back to the menu that free play came from, and starts no other
        free.findViewById(R.id.btBack).performClick();
        assertTrue(free.isFinishing());
        assertNull(shadowOf(free).getNextStartedActivity());
    }

    @Test
    public void aTouchPlaysTheNoteOfItsKey() throws Exception
    {
        startFreePlay(R.id.tbOctaves1, 0.4f);
        // Five pixels above the bottom lies only the white keys' part, below the black keys.
        float low = keyboard.getHeight() - 5;

        touch(keyboard, MotionEvent.ACTION_DOWN, whiteKeyX(0), low);
        // Offset 2 makes the first white key Notes[2 * 12].
        assertSame(Globals.Notes[24], Globals.NoteUser);
        assertTrue(draw(keyboard).getDescription().contains("drawable/pressed_c scaled"));

        // Slide into the black keys' height just right of the c/d border: cis
        touch(keyboard, MotionEvent.ACTION_MOVE, Globals.offsetKeyboard + Globals.breiteTasten + 2, 5);
        assertSame(Globals.Notes[25], Globals.NoteUser);
        // The black key plays the same sample one semitone higher, so its rate is the twelfth root
        // of two.
        assertEquals(1.0594631f, played(R.raw.c3wav60).get(1).rate, 0);
        assertTrue(draw(keyboard).getDescription().contains("schwarze_taste"));

        // Sliding within the key plays nothing new
        touch(keyboard, MotionEvent.ACTION_MOVE, Globals.offsetKeyboard + Globals.breiteTasten + 4, 6);
        // Still two plays, because the move stayed on the cis key.
        assertEquals(2, played(R.raw.c3wav60).size());

        touch(keyboard, MotionEvent.ACTION_UP, Globals.offsetKeyboard + Globals.breiteTasten + 4, 6);
        // Releasing clears the held note, and the keyboard then draws every key unpressed.
        assertNull(Globals.NoteUser);
        String released = draw(keyboard).getDescription();
        assertFalse(released.contains("schwarze_taste") || released.contains("drawable/pressed_"));

        tap(keyboard, whiteKeyX(7), low);
        // Key 7 is the next c, Notes[36], which has its own sample.
        assertEquals(1, played(R.raw.c4wav72).size());

        // Left and right of the keys nothing plays
        tap(keyboard, -1, low);
        tap(keyboard, Globals.offsetKeyboard + Globals.numTasten * Globals.breiteTasten + 1, low);
        // The counts are the same as before the two taps outside the keys.
        assertEquals(2, played(R.raw.c3wav60).size());
        assertEquals(1, played(R.raw.c4wav72).size());
        assertNull(Globals.NoteUser);
    }

    @Test
    public void theOffsetMovesTheKeysUp() throws Exception
    {
        // Three octaves from offset 1: the last key is Notes[48], the first Notes[12]
        startFreePlay(R.id.tbOctaves3, 0.6f);
        assertEquals(1, Globals.offset);
        // Three octaves give 3 * 7 + 1 = 22 white keys.
        assertEquals(22, Globals.numTasten);

        // Key 21 is the top c, three octaves above Notes[12]: 12 + 3 * 12 = 48.
        touch(keyboard, MotionEvent.ACTION_DOWN, whiteKeyX(21), keyboard.getHeight() - 5);
        assertSame(Globals.Notes[48], Globals.NoteUser);
        assertEquals(1, played(R.raw.c5wav84).size());
        // Sliding onto another key plays that key's note at once, with no new touch-down.
        touch(keyboard, MotionEvent.ACTION_MOVE, whiteKeyX(0), keyboard.getHeight() - 5);
        assertSame(Globals.Notes[12], Globals.NoteUser);
        assertEquals(1, played(R.raw.c2wav48).size());
    }

    @Test
    public void theStaffShowsTheHeldNoteAtItsPitch() throws Exception
    {
        startFreePlay(R.id.tbOctaves3, 0.6f);

        // Keys 0, 7 and 21 are the c's of offset 1, Notes[12], Notes[24] and Notes[48], which sit
        // at diatonic steps 0, 7 and 21 on the staff.
        touch(keyboard, MotionEvent.ACTION_DOWN, whiteKeyX(0), keyboard.getHeight() - 5);
        ShadowCanvas lowC = draw(staff);
        touch(keyboard, MotionEvent.ACTION_MOVE, whiteKeyX(7), keyboard.getHeight() - 5);
        ShadowCanvas middleC = draw(staff);
        touch(keyboard, MotionEvent.ACTION_MOVE, whiteKeyX(21), keyboard.getHeight() - 5);
        ShadowCanvas topC = draw(staff);

        // Each c has its name, an octave is seven steps of 10 units, and all fit in the view
        assertEquals("c", lowC.getDrawnTextEvent(0).text);
        // The name is drawn a fixed distance below the note head, so the names' y values differ as
        // the heads' do: 7 steps of 10 units from the low c to the middle c, and 14 steps from the
        // middle c to the top c.
        assertEquals(70 * staff.ratioPixelX, lowC.getDrawnTextEvent(0).y - middleC.getDrawnTextEvent(0).y, 0.01);
        assertEquals(140 * staff.ratioPixelX, middleC.getDrawnTextEvent(0).y - topC.getDrawnTextEvent(0).y, 0.01);
        assertTrue(topC.getDrawnOval(0).oval.top > 0);
        assertTrue(lowC.getDrawnOval(0).oval.bottom < staff.getHeight());
        // Ledger lines: one below the five lines for the low c, five above them for the top c
        assertEquals(5 + 1, lowC.getLinePaintHistoryCount());
        // Ledger lines fall every two steps: step 0 gives one line at 0, and step 21 gives five,
        // at 12, 14, 16, 18 and 20.
        assertEquals(5 + 5, topC.getLinePaintHistoryCount());

        // A black key: the sharp beside the note, the name after it
        touch(keyboard, MotionEvent.ACTION_MOVE, Globals.offsetKeyboard + Globals.breiteTastenBlack * 1.5f, 5);
        // For a black key the accidental is drawn first, then the name; drawnText ends each text
        // with a bar.
        assertEquals("#|cis|", drawnText(staff));

        touch(keyboard, MotionEvent.ACTION_UP, 1, 1);
        // After the release the staff draws no text and no note head.
        assertEquals("", drawnText(staff));
        assertEquals(0, draw(staff).getOvalPaintHistoryCount());
    }
}
