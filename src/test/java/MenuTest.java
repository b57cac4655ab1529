/*
 * Plays the menu flow from launch through GameDriver and checks the shared state number after each
 * step. The tests cover the splash reaching the sound prompt, the intro, wrap-around and info
 * screens in the main menu, starting and stopping the music, and exit. Each test builds a fresh
 * driver, which first ends any game still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void startShowsTheSplashThenTheSoundPromptTheIntroAndTheMainMenu() throws Exception {
        GameDriver driver = new GameDriver(null);
        // Right after launch, and before any frame has filled the splash bar, the state must still
        // be 0.
        assertEquals(0, GameDriver.state());
        driver.waitFor("the splash bar to fill", () -> GameDriver.state() == 101);
        driver.press(GameDriver.STAR);
        assertEquals(1, GameDriver.state());
        driver.press(GameDriver.FIVE);
        driver.waitFor("the main menu", () -> GameDriver.state() == 2);
    }

    @Test
    public void mainMenuWrapsAndOpensItsInfoScreens() throws Exception {
        GameDriver driver = new GameDriver(null);
        driver.toMainMenu(true);
        driver.press(GameDriver.UP);
        // Up from the first item wraps to index 6, and down from there wraps back to 0.
        assertEquals(6, GameDriver.get(driver.game.canvas, "mainSelection"));
        driver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.get(driver.game.canvas, "mainSelection"));
        // Each pair is a menu item and the state it opens; star must return to the main menu,
        // state 2, before the next item is chosen.
        int screens[][] = {{1, 21}, {3, 23}, {5, 25}};
        for (int i = 0; i < screens.length; i++) {
            driver.menu(screens[i][0]);
            assertEquals(screens[i][1], GameDriver.state());
            driver.press(GameDriver.STAR);
            assertEquals(2, GameDriver.state());
        }
    }

    @Test
    public void soundPromptAndMenuStartAndStopTheMusic() throws Exception {
        GameDriver driver = new GameDriver(null);
        driver.toMainMenu(true);
        Player player = driver.game.player;
        assertEquals(Player.STARTED, player.getState());
        // Item 2 stops the music to PREFETCHED; it must stay stopped over later frames until five
        // starts it again.
        driver.menu(2);
        assertEquals(Player.PREFETCHED, player.getState());
        driver.frames(5);
        assertEquals(Player.PREFETCHED, player.getState());
        driver.press(GameDriver.FIVE);
        assertEquals(Player.STARTED, player.getState());

        // A second launch that answers the prompt with hash must not have the player running once
        // the menu is up.
        driver = new GameDriver(null);
        driver.toMainMenu(false);
        driver.frames(5);
        assertNotEquals(Player.STARTED, driver.game.player.getState());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver driver = new GameDriver(null);
        driver.toMainMenu(true);
        driver.press(GameDriver.UP);
        driver.press(GameDriver.FIVE);
        driver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != driver.game);
        // The state that exit left is still readable after the MIDlet has gone.
        assertEquals(26, GameDriver.state());
    }
}
