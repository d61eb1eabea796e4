/*
 * Robolectric tests drive the note-training screen through clicks, key taps and simulated time,
 * then read the shared Globals state, the views and the SoundPool shadow to check the results.
 * Each test first calls startTraining. The tests cover how a note falls onto the staff, scoring,
 * level-ups, the time bar and game end, the accidentals switch, leaving the screen, and the range
 * of random notes.
 */
package ms.RTM_N20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest extends AppTestBase
{
    /**
     * Thirteen samples, one for each block of four consecutive note indices; wasPlayed picks the
     * sample with Index / 4.
     */
    static final int[] SAMPLES = { R.raw.c1wav36, R.raw.e1wav40, R.raw.gis1wav44, R.raw.c2wav48, R.raw.e2wav52,
            R.raw.gis2wav56, R.raw.c3wav60, R.raw.e3wav64, R.raw.gis3wav68, R.raw.c4wav72, R.raw.e4wav76,
            R.raw.gis4wav80, R.raw.c5wav84 };

    /**
     * True if the note's sample was played at exactly the note's rate. For example, Index 24
     * selects SAMPLES[6], R.raw.c3wav60, and then one of its playbacks must match note.Rate.
     */
    static boolean wasPlayed(MusicNote note)
    {
        for (org.robolectric.shadows.ShadowSoundPool.Playback p : shadowOf(Globals.sp).getResourcePlaybacks(SAMPLES[note.Index / 4]))
            if (p.rate == note.Rate)
                return true;
        return false;
    }

    @Test
    public void startPlaysANoteThatFallsOntoTheStaff() throws Exception
    {
        startTraining();
        assertTrue(drawnText(keyboard).contains(training.getString(R.string.pressStart)));
        trainingScreen.pause().resume();  // one game loop after a pause, not two
        click(R.id.btStart);

        MusicNote note = Globals.NoteSystem;
        // The first note must lie in index range 24 to 36, which maps to SAMPLES[6] through
        // SAMPLES[9].
        assertTrue(note.Index >= 24 && note.Index <= 36);
        assertTrue(wasPlayed(note));
        assertEquals(Globals.FALLHOEHE, Globals.curAddY, 0);
        assertEquals(Globals.MAX_SCALE_INTRO, Globals.scaleNote, 0);
        assertEquals(training.getString(R.string.stop), ((Button) training.findViewById(R.id.btStart)).getText().toString());
        for (int id : new int[] { R.id.btBack, R.id.rbAccidentalsNo, R.id.rbAccidentalsYes, R.id.btHiscore, R.id.btHiscoreMonthly })
            assertFalse(training.findViewById(id).isEnabled());

        // At 100 ms the note is partway down its fall, and by 300 ms it has landed at offset 0 and
        // scale 1 and is drawn as one oval.
        idleFor(100);
        assertTrue(Globals.curAddY > 0 && Globals.curAddY < Globals.FALLHOEHE);
        idleFor(200);
        assertEquals(0, Globals.curAddY, 0.01);
        assertEquals(1, Globals.scaleNote, 0);
        // Exactly one oval is drawn on the staff view, which is the landed note.
        assertEquals(1, draw(training.findViewById(R.id.rastralView)).getOvalPaintHistoryCount());
    }

    @Test
    public void aRightKeyScoresAndAWrongKeyCosts() throws Exception
    {
        startTraining();
        click(R.id.btStart);
        idleFor(300);

        MusicNote first = Globals.NoteSystem;
        tapKey(first);
        assertTrue(drawnText(keyboard).contains(Globals.strBravo));
        idleFor(200);
        assertTrue(Globals.bAnimExtro);
        assertTrue(Globals.curAddX > 0);
        idleFor(500);
        // One correct note with accidentals off adds 10 points, and the next note is a new
        // MusicNote instance.
        assertEquals(10, Globals.pointsOverall);
        assertNotSame(first, Globals.NoteSystem);
        assertEquals(0, Globals.curAddX, 0);

        // A wrong key costs 10 points, but never below 0
        MusicNote wrong = Globals.Notes[Globals.NoteSystem.Index == 24 ? 26 : 24];
        tapKey(wrong);
        assertTrue(drawnText(keyboard).contains(Globals.strTryAgain));
        // The score starts at 10 and the wrong tap subtracts 10, giving 0. The second wrong tap
        // must leave it at 0.
        assertEquals(0, Globals.pointsOverall);
        tapKey(wrong);
        assertEquals(0, Globals.pointsOverall);
        assertEquals(-1, Globals.userSelect);
    }

    @Test
    public void twentyFiveRightNotesBringTheNextLevelAndItsBonus() throws Exception
    {
        startTraining();
        click(R.id.btStart);
        for (int i = 0; i < 24; i++)
            hit();
        // After 24 correct notes the game is still on the first level.
        assertEquals(Globals.LEVEL_GREEN, Globals.level);
        long rest = Globals.timeRest;

        hit();
        assertEquals(Globals.LEVEL_BLUE, Globals.level);
        // Compared with the value saved before the hit, the remaining time drops by 700 ms and
        // gains the first bonus, within 100 ms.
        assertEquals(rest - 700 + Globals.TIMEBONUS_MILLISECS[0], Globals.timeRest, 100);
        assertEquals(0, Globals.pointsLevel);
        // 25 hits at 10 points each give 250. The level points reset to 0 while the overall points
        // carry over.
        assertEquals(250, Globals.pointsOverall);
        assertEquals(Globals.LEVEL_COLOR[1], ((ColorDrawable) training.findViewById(R.id.flTimeInner).getBackground()).getColor());
        assertTrue(Globals.bBravoBlinkAction);
        assertEquals(Globals.strBravo, Globals.strUserInfo);
    }

    @Test
    public void theTimeBarRunsDownAndTheGameEnds() throws Exception
    {
        startTraining();
        View bar = training.findViewById(R.id.flTimeInner);
        int full = training.findViewById(R.id.llRightHalf).getHeight();
        click(R.id.btStart);

        // Just under 15 s after Start, 45 of 60 seconds remain. The bar height scales with that,
        // so a 600 px panel gives 450 px.
        idleFor(14990);
        assertEquals(45, Globals.secsRest);
        assertEquals((int) (full * 45 / 60.0), bar.getLayoutParams().height);
        assertEquals(bar.getLayoutParams().height, bar.getHeight());

        // This wait takes the total past 60 s, so the game ends, plays the ding-dong sound once
        // and re-enables the buttons.
        idleFor(46000);
        assertFalse(Globals.bTraining);
        assertEquals(training.getString(R.string.timeUp), Globals.strUserInfo);
        assertEquals(1, shadowOf(Globals.sp).getResourcePlaybacks(R.raw.snd_dingdong_44100_16).size());
        assertEquals(0, bar.getLayoutParams().height);
        assertEquals(training.getString(R.string.start), ((Button) training.findViewById(R.id.btStart)).getText().toString());
        assertTrue(training.findViewById(R.id.btBack).isEnabled());
        assertTrue(training.findViewById(R.id.btHiscore).isEnabled());

        // Stop ends a game at once
        click(R.id.btStart);
        assertTrue(Globals.bTraining);
        click(R.id.btStart);
        assertFalse(Globals.bTraining);
        assertEquals(training.getString(R.string.trainingCanceled), Globals.strUserInfo);
        assertEquals(1, shadowOf(Globals.sp).getResourcePlaybacks(R.raw.snd_cancel_44100_16).size());
        assertTrue(training.findViewById(R.id.rbAccidentalsYes).isEnabled());
    }

    @Test
    public void theAccidentalsButtonsChooseThePoolAndThePoints() throws Exception
    {
        startTraining();
        click(R.id.rbAccidentalsYes);
        assertTrue(Globals.bAccidentals);
        assertEquals(training.getString(R.string.infoAccidentalsYes), Globals.strUserInfo);
        click(R.id.btStart);
        hit();
        // With accidentals on, a hit is worth 20 points instead of 10.
        assertEquals(20, Globals.pointsOverall);
        click(R.id.btStart);

        click(R.id.rbAccidentalsNo);
        assertFalse(Globals.bAccidentals);
        assertFalse(((android.widget.RadioButton) training.findViewById(R.id.rbAccidentalsYes)).isChecked());
        assertEquals(training.getString(R.string.infoAccidentalsNo), Globals.strUserInfo);
        click(R.id.btStart);
        hit();
        assertEquals(10, Globals.pointsOverall);
    }

    @Test
    public void backButtonAndBackKeyLeaveForTheMenu() throws Exception
    {
        startTraining();
        click(R.id.btBack);
        assertTrue(training.isFinishing());

        startTraining();
        // The back key is consumed with true and closes the activity just as the Back button does.
        assertTrue(training.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(training.isFinishing());
    }

    @Test
    public void notesComeFromTheChosenRangeAndNeverTwiceInARow() throws Exception
    {
        // Two octaves from offset 1 set the allowed index range to 12 through 36.
        Globals.octaves = 2;
        Globals.offset = 1;
        startTraining();
        for (boolean accidentals : new boolean[] { false, true })
        {
            Globals.bAccidentals = accidentals;
            Set<Integer> seen = new HashSet<>();
            // Starting at -1 lets the first draw pass the no-repeat check.
            int previous = -1;
            for (int i = 0; i < 400; i++)
            {
                training.randomNoteSystem(Globals.octaves);
                int index = Globals.NoteSystem.Index;
                assertTrue(index >= 12 && index <= 36);
                assertNotEquals(previous, index);
                assertTrue(accidentals || Globals.NoteSystem.Chrom == 0);
                seen.add(index);
                previous = index;
            }
            // Over 400 draws, all 25 indices in the range should appear, or only the 15 with Chrom
            // 0 when accidentals are off.
            assertEquals(accidentals ? 25 : 15, seen.size());
        }
    }
}
