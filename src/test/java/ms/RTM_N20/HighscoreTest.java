/*
 * Checks the training screen's high-score lists against a local HighscoreServer on
 * HighscoreServer.PORT. Tests fill the server's lists over HTTP, open training, and tap the panels
 * as a finger would; then they read the title, the list text, the trophy images and which panel
 * lies on top. List loads finish off the main thread, so waitFor polls while running the main
 * looper. Globals.debugCntCalls_InternetHiscore_RunExit counts finished loads and tells when one
 * has come. Each test that starts a server stops it afterwards, and one test runs without it to
 * check what the screen does with no network.
 */
package ms.RTM_N20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import highscore.HighscoreServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighscoreTest extends AppTestBase
{
    static final String ALLTIME = "rtm_notentrainer2_oct_1";
    /**
     * The monthly list's game key carries the current month and year, so entries from another
     * month go under another key.
     */
    static final String MONTHLY = ALLTIME + "test" + new SimpleDateFormat("M/yyyy").format(new Date());

    HighscoreServer server;

    @After
    public void stopServer()
    {
        // Stops the server after each test that started one, so no later test finds it still
        // running.
        if (server != null)
            server.stop();
    }

    /** Sends an entry to the stand-in and returns the list it answers. */
    static String send(String game, String name, int points) throws Exception
    {
        // max=50 asks for up to 50 entries. As the expected answers show, the reply has one line
        // per entry, name and points joined by a comma, highest first.
        try (InputStream in = new URL("http://127.0.0.1:" + HighscoreServer.PORT + "/scores?game=" + URLEncoder.encode(game, "utf-8")
                + "&name=" + URLEncoder.encode(name, "utf-8") + "&points=" + points + "&max=50").openStream())
        {
            return new String(in.readAllBytes(), "utf-8");
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 250 rounds of 20 ms, about five seconds; each round runs the main looper so that
        // posted results reach the views.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
        // One more round runs whatever the met condition has set going on the main looper.
        idle();
    }

    /** The training screen, once both lists have come. */
    void openTraining() throws Exception
    {
        // Counter value before the screen starts; the screen's own load must push it past this.
        int loaded = Globals.debugCntCalls_InternetHiscore_RunExit;
        startTraining();
        waitFor(() -> Globals.debugCntCalls_InternetHiscore_RunExit > loaded);
    }

    void playAGameWithPoints()
    {
        // Start is tapped through the window, so a panel lying over it would take the tap instead.
        tapOn(R.id.btStart);
        // One right answer; the saved high score of 10 later shows what it is worth.
        hit();
        // Runs the main looper past the end of the game, so the game ends and the score is checked
        // against the lists.
        idleFor(61000);
    }

    String title()
    {
        return ((TextView) training.findViewById(R.id.tvHiscoreTitle)).getText().toString();
    }

    String list()
    {
        return ((TextView) training.findViewById(R.id.hiscores)).getText().toString();
    }

    List<String> trophies()
    {
        // The list text carries the trophy pictures as ImageSpans, and their source names tell
        // which trophy each entry got.
        Spanned text = (Spanned) ((TextView) training.findViewById(R.id.hiscores)).getText();
        List<String> sources = new ArrayList<>();
        for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class))
            sources.add(image.getSource());
        return sources;
    }

    /** The panel that the player sees: the last visible one in its FrameLayout. */
    int onTop()
    {
        // The panels are siblings in one FrameLayout, where a later visible child draws over the
        // earlier ones.
        ViewGroup place = (ViewGroup) training.findViewById(R.id.llGame).getParent();
        int top = 0;
        // Of the visible children, the last one found is taken as the one on top.
        for (int i = 0; i < place.getChildCount(); i++)
            if (place.getChildAt(i).getVisibility() == View.VISIBLE)
                top = place.getChildAt(i).getId();
        return top;
    }

    /** Taps the screen at the middle of the view, as a finger does: the window decides what gets the tap. */
    void tapOn(int id)
    {
        View view = training.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The decor view routes the tap to whatever lies on top at that point, so a covered button
        // gets no tap.
        tap(training.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        idle();
    }

    @Test
    public void theListsTheGameAndTheNameEntryTakeTurnsByTaps() throws Exception
    {
        // Two all-time entries, one with a comma in its name, and one monthly entry.
        server = new HighscoreServer(HighscoreServer.PORT);
        send(ALLTIME, "Lee, Ann", 30);
        send(ALLTIME, "Bo", 50);
        send(MONTHLY, "Cleo", 20);
        openTraining();

        tapOn(R.id.btHiscore);
        assertEquals(R.id.llHiscore, onTop());
        assertEquals(training.getString(R.string.hiscore1), title());
        // (?s) lets the pattern span lines; \W* skips the non-word characters where the trophy
        // picture sits before each name, and \W+ skips the comma inside the name.
        assertTrue(list(), list().matches("(?s)X1.\\W*Bo 50\\s*X2.\\W*Lee\\W+Ann 30\\s*"));
        // Both all-time entries show the same trophy picture.
        assertEquals(List.of("pokal002", "pokal002"), trophies());

        tapOn(R.id.btBackToGame);
        assertEquals(R.id.llGame, onTop());
        tapOn(R.id.btHiscoreMonthly);
        assertEquals(R.id.llHiscore, onTop());
        assertEquals(training.getString(R.string.hiscoreMonthly1), title());
        assertTrue(list(), list().matches("(?s)X1.\\W*Cleo 20\\s*"));
        assertEquals(List.of("pokal003"), trophies());

        // Back to the game, Start, and at time up the score makes the list: the name entry lies on top
        tapOn(R.id.btBackToGame);
        playAGameWithPoints();
        assertEquals(R.id.llEnterName, onTop());
        // A score that makes a list plays the applause once.
        assertEquals(1, shadowOf(Globals.sp).getResourcePlaybacks(R.raw.snd_applause_44100_16).size());
        TextView name = training.findViewById(R.id.et_spielername);
        assertEquals("Name", name.getText().toString());
        name.setText("Lena");
        int loaded = Globals.debugCntCalls_InternetHiscore_RunExit;
        long tapped = System.nanoTime();
        tapOn(R.id.btSaveName);
        // Saving must come back within a second; the upload finishes later, and waitFor picks up
        // the new list.
        assertTrue(System.nanoTime() - tapped < 1_000_000_000L);  // the screen doesn't wait for the server
        waitFor(() -> list().contains("Lena"));

        SharedPreferences game = training.getSharedPreferences("GAME", 0);
        // The local best score and its name are kept in the GAME preferences.
        assertEquals(10, game.getInt("HIGHSCORE", 0));
        assertEquals("Lena", game.getString("HIGHSCORE_NAME", ""));
        // Reading the list back: the new entry of 10 points comes third, ordered by points.
        assertEquals("Bo,50\nLee, Ann,30\nLena,10\n", send(ALLTIME, "", 0));
        assertEquals(R.id.llHiscore, onTop());
        assertTrue(list(), list().matches("(?s).*X3.\\W*Lena 10\\s*"));
        // Two more finished loads after the save must come before the test goes on.
        waitFor(() -> Globals.debugCntCalls_InternetHiscore_RunExit >= loaded + 2);

        tapOn(R.id.btBackToGame);
        tapOn(R.id.btStart);
        // Start brings the game panel back over the list panel.
        assertEquals(R.id.llGame, onTop());
        assertTrue(Globals.bTraining);

        // The next name entry offers the name used last
        openTraining();
        assertEquals("Lena", ((TextView) training.findViewById(R.id.et_spielername)).getText().toString());
    }

    @Test
    public void dontSaveBringsTheGameBackAndSavesNothing() throws Exception
    {
        server = new HighscoreServer(HighscoreServer.PORT);
        openTraining();
        playAGameWithPoints();
        assertEquals(R.id.llEnterName, onTop());
        tapOn(R.id.btSaveNameNot);
        // Not saving hides the name entry and shows the game again, and the server's all-time list
        // stays empty.
        assertEquals(R.id.llGame, onTop());
        assertEquals("", send(ALLTIME, "", 0));
    }

    @Test
    public void withoutTheServerTheListSaysSoAndTheAppGoesOn() throws Exception
    {
        // Any exception thrown on any thread, load threads included, is collected instead of
        // ending the run; the test fails at its end if one came.
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        startTraining();
        String noInternet = training.getString(R.string.noInternet);
        // With no server, the list shows the no-internet text once the load has failed.
        waitFor(() -> list().equals(noInternet));

        playAGameWithPoints();
        // The game's end shows the list panel, still saying no internet, and plays the dingdong
        // once.
        assertEquals(R.id.llHiscore, onTop());
        assertEquals(noInternet, list());
        assertEquals(1, shadowOf(Globals.sp).getResourcePlaybacks(R.raw.snd_dingdong_44100_16).size());

        tapOn(R.id.btBackToGame);
        assertEquals(R.id.llGame, onTop());
        tapOn(R.id.btHiscore);
        // Opening the list again starts a new search, whose text stays until a load finishes.
        assertEquals(training.getString(R.string.searchHiscore), list());

        // The server comes, its list is on the screen, then it goes and a new load finds none
        server = new HighscoreServer(HighscoreServer.PORT);
        send(ALLTIME, "Ann", 30);
        send(ALLTIME, "Bo", 20);
        int loaded = Globals.debugCntCalls_InternetHiscore_RunExit;
        // Pausing and resuming the screen starts a new load, which the counter then shows has
        // finished.
        trainingScreen.pause().resume();
        waitFor(() -> Globals.debugCntCalls_InternetHiscore_RunExit > loaded);
        click(R.id.btHiscore);
        assertTrue(list(), list().contains("Bo 20"));
        idleFor(100);
        server.stop();
        trainingScreen.pause().resume();
        // The failed load clears bNetworkAvailable, and the list goes back to the no-internet
        // text.
        waitFor(() -> !training.bNetworkAvailable);
        assertEquals(noInternet, list());
        // Restores the default handler before the check, so a failing assert leaves no handler
        // behind.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void anEntryGoesToTheAllTimeListFirstElseToTheMonthlyOne() throws Exception
    {
        server = new HighscoreServer(HighscoreServer.PORT);
        // Both lists fill up to 50 entries: the all-time list with 100 to 149 points, the monthly
        // list with 50 to 99.
        for (int i = 0; i < 50; i++)
        {
            send(ALLTIME, "A" + i, 100 + i);
            send(MONTHLY, "M" + i, 50 + i);
        }
        openTraining();

        // Expected results: 0 points enter nothing; 120 beats the all-time lowest of 100, giving
        // 1; 100 only ties it but beats the monthly lowest of 50, giving 2; 40 beats neither,
        // giving 0.
        int[][] pointsAndList = { { 0, 0 }, { 120, 1 }, { 100, 2 }, { 40, 0 } };
        for (int[] c : pointsAndList)
        {
            Globals.pointsOverall = c[0];
            assertEquals("points " + c[0], c[1], training.CheckNewHighscoreEntry());
        }
    }
}
