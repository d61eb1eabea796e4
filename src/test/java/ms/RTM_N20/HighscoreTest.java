package ms.RTM_N20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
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
    static final String MONTHLY = ALLTIME + "test" + new SimpleDateFormat("M/yyyy").format(new Date());

    HighscoreServer server;

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop();
    }

    /** Sends an entry to the stand-in and returns the list it answers. */
    static String send(String game, String name, int points) throws Exception
    {
        try (InputStream in = new URL("http://127.0.0.1:" + HighscoreServer.PORT + "/scores?game=" + URLEncoder.encode(game, "utf-8")
                + "&name=" + name + "&points=" + points + "&max=50").openStream())
        {
            return new String(in.readAllBytes(), "utf-8");
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
        idle();
    }

    /** The training screen, once both lists have come. */
    void openTraining() throws Exception
    {
        int loaded = Globals.debugCntCalls_InternetHiscore_RunExit;
        startTraining();
        waitFor(() -> Globals.debugCntCalls_InternetHiscore_RunExit > loaded);
    }

    void playAGameWithPoints()
    {
        click(R.id.btStart);
        hit();
        idleFor(61000);
    }

    String list()
    {
        return ((TextView) training.findViewById(R.id.hiscores)).getText().toString();
    }

    List<String> trophies()
    {
        Spanned text = (Spanned) ((TextView) training.findViewById(R.id.hiscores)).getText();
        List<String> sources = new ArrayList<>();
        for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class))
            sources.add(image.getSource());
        return sources;
    }

    boolean shown(int id)
    {
        return training.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theButtonsShowTheListsThatOpeningLoaded() throws Exception
    {
        server = new HighscoreServer(HighscoreServer.PORT);
        send(ALLTIME, "Ann", 30);
        send(ALLTIME, "Bo", 50);
        send(MONTHLY, "Cleo", 20);
        openTraining();

        click(R.id.btHiscore);
        assertTrue(shown(R.id.llHiscore));
        assertEquals(training.getString(R.string.hiscore1), ((TextView) training.findViewById(R.id.tvHiscoreTitle)).getText().toString());
        assertTrue(list(), list().matches("(?s)X1.\\W*Bo 50\\s*X2.\\W*Ann 30\\s*"));
        assertEquals(List.of("pokal002", "pokal002"), trophies());

        click(R.id.btHiscoreMonthly);
        assertEquals(training.getString(R.string.hiscoreMonthly1), ((TextView) training.findViewById(R.id.tvHiscoreTitle)).getText().toString());
        assertTrue(list(), list().matches("(?s)X1.\\W*Cleo 20\\s*"));
        assertEquals(List.of("pokal003"), trophies());
    }

    @Test
    public void aScoreThatMakesTheListIsEnteredUnderTheLastName() throws Exception
    {
        server = new HighscoreServer(HighscoreServer.PORT);
        send(ALLTIME, "Bo", 50);
        send(ALLTIME, "Ann", 5);
        openTraining();
        playAGameWithPoints();

        assertTrue(shown(R.id.llEnterName));
        assertEquals(1, shadowOf(Globals.sp).getResourcePlaybacks(R.raw.snd_applause_44100_16).size());
        TextView name = training.findViewById(R.id.et_spielername);
        assertEquals("Name", name.getText().toString());
        name.setText("Lena");
        click(R.id.btSaveName);

        SharedPreferences game = training.getSharedPreferences("GAME", 0);
        assertEquals(10, game.getInt("HIGHSCORE", 0));
        assertEquals("Lena", game.getString("HIGHSCORE_NAME", ""));
        assertEquals("Bo,50\nLena,10\nAnn,5\n", send(ALLTIME, "", 0));
        assertTrue(shown(R.id.llHiscore));
        assertTrue(list(), list().matches("(?s).*X2.\\W*Lena 10\\s*X3.*"));

        // The next name entry offers the name used last
        openTraining();
        assertEquals("Lena", ((TextView) training.findViewById(R.id.et_spielername)).getText().toString());
    }

    @Test
    public void dontSaveAndBackToGameBringTheGameBack() throws Exception
    {
        server = new HighscoreServer(HighscoreServer.PORT);
        openTraining();
        for (int button : new int[] { R.id.btSaveNameNot, R.id.btBackToGame })
        {
            playAGameWithPoints();
            assertTrue(shown(R.id.llEnterName));
            click(button);
            assertTrue(shown(R.id.llGame));
            assertEquals(View.GONE, training.findViewById(R.id.llEnterName).getVisibility());
        }
        assertEquals("", send(ALLTIME, "", 0));
    }

    @Test
    public void withoutTheServerTheListSaysSoAndTheAppGoesOn() throws Exception
    {
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        startTraining();
        String noInternet = training.getString(R.string.noInternet);
        waitFor(() -> list().equals(noInternet));

        playAGameWithPoints();
        assertTrue(shown(R.id.llHiscore));
        assertEquals(noInternet, list());
        assertEquals(1, shadowOf(Globals.sp).getResourcePlaybacks(R.raw.snd_dingdong_44100_16).size());

        click(R.id.btHiscore);
        assertEquals(training.getString(R.string.searchHiscore), list());
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void anEntryGoesToTheAllTimeListFirstElseToTheMonthlyOne() throws Exception
    {
        server = new HighscoreServer(HighscoreServer.PORT);
        for (int i = 0; i < 50; i++)
        {
            send(ALLTIME, "A" + i, 100 + i);
            send(MONTHLY, "M" + i, 50 + i);
        }
        openTraining();

        int[][] pointsAndList = { { 0, 0 }, { 120, 1 }, { 100, 2 }, { 40, 0 } };
        for (int[] c : pointsAndList)
        {
            Globals.pointsOverall = c[0];
            assertEquals("points " + c[0], c[1], training.CheckNewHighscoreEntry());
        }
    }
}
