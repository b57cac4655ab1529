/*
 * Runs the game against an in-process score server on a free local port, or against a port where
 * nothing listens. The tests send the score, decline to send it, and read the global scorecard.
 * request talks to the same server directly, both to seed scores and to read what the game posted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ScoreSubmissionTest {
    private GameDriver driver;

    /** The address of a free port on this machine; with startServer, the stand-in listens there. */
    private static String address(boolean startServer) throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; the socket is closed at once, so the
        // port is free again when the server or the game uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With startServer false nothing listens on the port, so the game's connection fails.
        if (startServer)
            ScoreServer.main(new String[]{String.valueOf(port)});
        return "http://localhost:" + port + "/scores";
    }

    private static String request(String address, String postBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Without a body this is a GET; with setDoOutput and a body, HttpURLConnection sends a
        // POST.
        if (postBody != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postBody.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            for (int b = in.read(); b != -1; b = in.read())
                bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Opens item 4 (state 24), and hash there shows the global scoreboard. The lines are read once
     * mode drops to 0, then Back must return to the main menu.
     */
    private String[] scorecard() throws Exception {
        driver.menu(4);
        assertEquals(24, GameDriver.state());
        driver.press(GameDriver.HASH);
        assertSame(driver.game.globalScoreboard, driver.display().getCurrent());
        driver.waitFor("the scorecard", () -> driver.game.globalScoreboard.mode == 0);
        String lines[] = (String[]) GameDriver.field(driver.game.globalScoreboard, "lines");
        driver.command();
        assertSame(driver.game.canvas, driver.display().getCurrent());
        assertEquals(2, GameDriver.state());
        return lines;
    }

    @Test
    public void yesSubmitsTheScoreUnderTheEnteredName() throws Exception {
        String address = address(true);
        driver = new GameDriver(address);
        driver.toMainMenu(false);
        driver.winRace(0);
        int score = driver.game.race.score;
        driver.press(GameDriver.STAR);
        assertEquals(10, GameDriver.state());
        // The second star chooses yes, which shows the name form instead of the menu.
        driver.press(GameDriver.STAR);
        assertSame(driver.game.nameForm, driver.display().getCurrent());
        ((TextField) GameDriver.field(driver.game.nameForm, "nameField")).setString("Ann");
        driver.command();
        driver.waitFor("the main menu", () -> GameDriver.state() == 2);
        // The game submits on its own thread, so the server is polled until its list is exactly
        // "Ann <score>" and a newline.
        driver.waitFor("the submission", () -> {
            try {
                return request(address, null).equals("Ann " + score + "\n");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        driver.menu(3);
        assertEquals(score, driver.game.canvas.topScores[0]);
        assertTrue(driver.game.canvas.topScores[1] < score);
        // The entered name fills slot 5, as state 18 does after the form.
        assertEquals("Ann", driver.game.canvas.scoreNames[5]);
    }

    @Test
    public void noOnThePromptReturnsToTheMenuAndSendsNothing() throws Exception {
        String address = address(true);
        driver = new GameDriver(address);
        driver.toMainMenu(false);
        driver.winRace(0);
        driver.press(GameDriver.STAR);
        driver.press(GameDriver.HASH);
        assertEquals(2, GameDriver.state());
        // Gives a stray submission time to reach the server; an empty list proves nothing was
        // posted.
        Thread.sleep(500);
        assertEquals("", request(address, null));
    }

    @Test
    public void globalScorecardListsTheServersScores() throws Exception {
        String address = address(true);
        // Bodies are posted as "<score> <name>" and listed back highest first as "<name> <score>".
        request(address, "8000 Ann");
        request(address, "9000 Bob");
        driver = new GameDriver(address);
        driver.toMainMenu(false);
        assertArrayEquals(new String[]{"Bob 9000", "Ann 8000"}, scorecard());
    }

    @Test
    public void globalScorecardShowsTheErrorWhenTheServerIsDown() throws Exception {
        driver = new GameDriver(address(false));
        driver.toMainMenu(false);
        assertArrayEquals(new String[]{"Could not reach the score server."}, scorecard());
    }
}
