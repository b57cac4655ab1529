/*
 * Plays whole races through GameDriver and checks the race canvas's private fields by reflection.
 * The tests cover choosing a runner and a track, refusing a locked track, the tap-counting energy,
 * fuel, the lap and win rules, and a loss on an empty tank. They also cover pausing, the pause
 * menu's four exits and keypad taps. Most steps depend on the state the step before left, so their
 * order matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest {
    private GameDriver driver;

    /**
     * Reads a private int field of the race canvas by name.
     */
    private int race(String field) {
        return GameDriver.get(driver.game.race, field);
    }

    @Test
    public void startGameChoosesRunnerAndTrackAndRefusesALockedTrack() throws Exception {
        driver = new GameDriver(null);
        driver.toMainMenu(true);
        driver.menu(0);
        assertEquals(20, GameDriver.state());
        // Right and then down pick runner 3 on the 2x2 grid, and hash moves on to the track
        // choice, state 30.
        driver.press(GameDriver.RIGHT);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.HASH);
        assertEquals(30, GameDriver.state());
        driver.press(GameDriver.RIGHT);
        // After one right the preview pixel shows the colour the test expects for track 1, which
        // is locked on a fresh store.
        assertEquals(0x606060, GameDriver.pixel(180, 195));
        // Neither hash nor five starts a race on the locked track; the state stays 30.
        driver.press(GameDriver.HASH);
        driver.press(GameDriver.FIVE);
        assertEquals(30, GameDriver.state());
        // Three rights in all wrap the three tracks back to track 0, whose preview colour differs.
        driver.press(GameDriver.RIGHT);
        driver.press(GameDriver.RIGHT);
        assertEquals(0x80c0ff, GameDriver.pixel(180, 195));
        driver.press(GameDriver.HASH);
        driver.waitForRace("the race");
        assertEquals(0, driver.game.race.level);
        assertEquals(3, driver.game.race.selectedRunner);
    }

    @Test
    public void eachTrackRacesFiveLapsAndAWinUnlocksTheNext() throws Exception {
        driver = new GameDriver(null);
        driver.toMainMenu(false);
        driver.menu(0);
        // Runner and track both equal level, and each loop depends on the win before it having
        // unlocked this track.
        for (int level = 0; level < 3; level++) {
            driver.chooseRace(level, level);
            assertEquals(level, driver.game.race.level);
            assertEquals(level, driver.game.race.selectedRunner);

            // Only releases are sent; twenty releases of the same key must add at most 1 to the
            // energy.
            for (int i = 0; i < 20; i++)
                driver.display().keyReleased(GameDriver.LEFT);
            driver.sync();
            assertTrue("the same side twice adds nothing", driver.energy() <= 1);
            // Alternating releases of 6 and 4, twenty in all, must raise the energy to at least
            // 15.
            for (int i = 0; i < 20; i++)
                driver.display().keyReleased(i % 2 == 0 ? GameDriver.RIGHT : GameDriver.LEFT);
            driver.sync();
            assertTrue("4 and 6 in turn raise the energy", driver.energy() >= 15);
            int energy = driver.energy();
            driver.frames(30);
            assertTrue("energy drains", driver.energy() < energy);
            assertTrue("fuel drains", race("fuelLeft") < 25000);
            // Indices (level+1)%4 and (level+2)%4 are rivals of the player's runner; at level 2
            // they are runners 3 and 0.
            int rivals[] = GameDriver.ints(driver.game.race, "runnerX");
            assertTrue("the computer runners move", rivals[(level + 1) % 4] != 0 && rivals[(level + 2) % 4] != 0);

            driver.drive(25, () -> race("lapCount") == 1);
            assertEquals("checkpoint banner", 1, race("raceStatus"));
            assertTrue("refuelled", race("fuelLeft") > 20000);
            // Waits over a second of wall time with no frames, so the clock fields must read at
            // least one second.
            Thread.sleep(1100);
            assertTrue("the clock runs", driver.game.race.minutes * 60 + driver.game.race.seconds >= 1);
            driver.drive(25, () -> race("raceStatus") == 2);
            assertEquals(5, race("lapCount"));
            // The score is 9999 less minutes times 100 less seconds; a 1:23 race gives 9999 - 100
            // - 23 = 9876.
            assertEquals(9999 - driver.game.race.minutes * 100 - driver.game.race.seconds, driver.game.race.score);

            driver.press(GameDriver.FIVE);
            driver.waitFor("the result screen", () -> GameDriver.state() == 9);
            // A win unlocks the next track, but maxLevel stops at 2, the last of the three.
            assertEquals(Math.min(level + 1, 2), driver.game.canvas.maxLevel);
            // Hash on the result screen reruns the same track from zero distance.
            driver.press(GameDriver.HASH);
            driver.waitForRace("the race again");
            assertEquals(level, driver.game.race.level);
            assertEquals(0, race("distanceRun"));
            driver.press(GameDriver.STAR);
            driver.waitFor("the pause menu", () -> GameDriver.state() == 100);
            // The pause menu's second item returns to the runner choice, state 20, which the next
            // loop iteration starts from.
            driver.press(GameDriver.DOWN);
            driver.press(GameDriver.FIVE);
            assertEquals(20, GameDriver.state());
        }
    }

    @Test
    public void anEmptyTankLosesWithScoreZero() throws Exception {
        driver = new GameDriver(null);
        driver.toMainMenu(false);
        driver.startRace(0, 0);
        // Holding the energy near 40 burns fuel until the tank empties before the first lap;
        // status 3 is that loss.
        driver.drive(40, () -> race("raceStatus") == 3);
        assertEquals(0, race("lapCount"));
        assertEquals(0, driver.game.race.score);
        driver.press(GameDriver.FIVE);
        driver.waitFor("the result screen", () -> GameDriver.state() == 9);
        // A lost race unlocks nothing and puts no score into any of the six slots.
        assertEquals(0, driver.game.canvas.maxLevel);
        assertArrayEquals(new int[6], driver.game.canvas.topScores);
    }

    @Test
    public void hashPausesAndStarOpensThePauseMenu() throws Exception {
        driver = new GameDriver(null);
        driver.toMainMenu(false);
        driver.startRace(0, 0);
        driver.drive(20, () -> race("distanceRun") > 1000);
        // Hash freezes distanceRun over 20 frames, and a second hash lets it grow again.
        driver.press(GameDriver.HASH);
        int distance = race("distanceRun");
        driver.frames(20);
        assertEquals(distance, race("distanceRun"));
        driver.press(GameDriver.HASH);
        driver.frames(5);
        assertTrue(race("distanceRun") > distance);
        // showing the race again while it is shown, as two paints of state 7778 do, keeps it going
        driver.game.display.setCurrent(driver.game.race);
        driver.frames(5);
        assertFalse((Boolean) GameDriver.field(driver.game.race, "paused"));

        driver.press(GameDriver.STAR);
        driver.waitFor("the pause menu", () -> GameDriver.state() == 100);
        int kept = race("distanceRun");
        // Five on the first pause-menu item resumes the race without losing the distance already
        // run.
        driver.press(GameDriver.FIVE);
        driver.waitForRace("the same race");
        assertTrue(race("distanceRun") >= kept);

        driver.press(GameDriver.STAR);
        driver.waitFor("the pause menu", () -> GameDriver.state() == 100);
        kept = race("distanceRun");
        // The third item goes to the main menu, whose first item now reads Continue and resumes
        // the same race.
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.FIVE);
        assertEquals(2, GameDriver.state());
        assertEquals("Continue", ((String[]) GameDriver.field(driver.game.canvas, "mainMenuItems"))[0]);
        driver.press(GameDriver.FIVE);
        driver.waitForRace("the same race");
        assertTrue(race("distanceRun") >= kept);

        driver.press(GameDriver.STAR);
        driver.waitFor("the pause menu", () -> GameDriver.state() == 100);
        // The second item returns to the runner choice, and the new race starts at lap 0.
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.FIVE);
        assertEquals(20, GameDriver.state());
        driver.chooseRace(0, 0);
        assertEquals(0, race("lapCount"));
        driver.press(GameDriver.STAR);
        driver.waitFor("the pause menu", () -> GameDriver.state() == 100);
        // Up from the first pause-menu item wraps to the last one, which ends the MIDlet.
        driver.press(GameDriver.UP);
        driver.press(GameDriver.FIVE);
        driver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != driver.game);
    }

    @Test
    public void tapsOnTheKeypadActAsKeys() throws Exception {
        driver = new GameDriver(null);
        driver.toMainMenu(false);
        // Taps on the keypad below y 360 act as keys: this one moves the selection down, and a tap
        // in the game area changes nothing.
        driver.tap(225, 465);
        assertEquals(1, GameDriver.get(driver.game.canvas, "mainSelection"));
        driver.tap(180, 100);
        assertEquals(1, GameDriver.get(driver.game.canvas, "mainSelection"));
        // The top-middle key acts as five and opens item 1's screen; the top-left key acts as star
        // and returns.
        driver.tap(180, 395);
        assertEquals(21, GameDriver.state());
        driver.tap(45, 395);
        assertEquals(2, GameDriver.state());
        driver.tap(36, 605);
        assertEquals(20, GameDriver.state());
        driver.tap(315, 395);
        driver.tap(315, 395);
        driver.waitForRace("the race");
        // Alternating taps at x 45 and x 315 on the y 465 row raise the energy as 4 and 6 do.
        for (int i = 0; i < 10; i++)
            driver.tap(i % 2 == 0 ? 45 : 315, 465);
        assertTrue(driver.energy() > 0);
        driver.tap(315, 395);
        assertTrue((Boolean) GameDriver.field(driver.game.race, "paused"));
        // A tap delivers both press and release, so no key is left held afterwards.
        assertFalse(driver.game.canvas.keyHeld);
    }
}
