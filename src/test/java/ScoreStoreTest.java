/*
 * Checks that a won race's score, its name list and the unlocked track survive a restart in the
 * same emulator, whose record stores persist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreStoreTest {

    @Test
    public void aWonRaceIsListedAndKeptWithItsUnlockedTrackAcrossARestart() throws Exception {
        GameDriver driver = new GameDriver(null);
        driver.toMainMenu(false);
        driver.winRace(0);
        int score = driver.game.race.score;
        // Star opens the submit prompt and hash declines it, which returns to the main menu.
        driver.press(GameDriver.STAR);
        driver.press(GameDriver.HASH);
        driver.menu(3);
        assertEquals(23, GameDriver.state());
        assertEquals(score, driver.game.canvas.topScores[0]);
        assertEquals(1, driver.game.canvas.maxLevel);
        int scores[] = driver.game.canvas.topScores.clone();
        String names[] = driver.game.canvas.scoreNames.clone();

        driver.restart();
        driver.toMainMenu(false);
        driver.menu(3);
        assertArrayEquals(scores, driver.game.canvas.topScores);
        assertArrayEquals(names, driver.game.canvas.scoreNames);
        // The restored level section must read back exactly as saved, and track 1 must then start.
        assertEquals("::::::lv1", driver.game.levelData);
        driver.press(GameDriver.STAR);
        driver.startRace(0, 1);
        assertEquals(1, driver.game.race.level);
    }
}
