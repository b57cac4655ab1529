import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the real MIDlet in MicroEmulator's headless host on a 360x640 device and plays it as a user
 * does: keys, taps and commands go through the emulator's display.
 */
class GameDriver {
    /**
     * MIDP key codes match ASCII: '*' 42, '#' 35, '5' 53. 2, 8, 4 and 6 act as up, down, left and
     * right.
     */
    static final int STAR = 42, HASH = 35, FIVE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
    TitansOfTheTrack game;

    /** Starts the game with the project's JAD, its Score-URL replaced when scoreUrl is given. */
    GameDriver(String scoreUrl) throws Exception {
        // A game left from an earlier test would otherwise keep painting into the new emulator.
        endGame();
        String jad = "TitansOfTheTrack.jad";
        if (scoreUrl != null) {
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            try (FileWriter out = new FileWriter(file)) {
                // Only the Score-URL line changes; every other JAD property stays as the project's
                // file has it.
                out.write(new String(Files.readAllBytes(Paths.get(jad)), "UTF-8").replaceAll("Score-URL: .*", "Score-URL: " + scoreUrl));
            }
            jad = file.getPath();
        }
        // A 360x640 screen holds the 360x360 game area with the keypad below it.
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "360", "640", "TitansOfTheTrack", "--propertiesjad", jad});
        game = (TitansOfTheTrack) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet again in the same emulator, as a phone does; its record stores stay. */
    void restart() throws Exception {
        endGame();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = (TitansOfTheTrack) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running game's loop, which would otherwise paint on while the next one starts. */
    private static void endGame() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof TitansOfTheTrack) {
            ((TitansOfTheTrack) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
            // This gives the loop time to leave its 50 ms sleep and stop.
            Thread.sleep(200);
        }
    }

    DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Waits until the display has handled every event queued so far, while the MIDlet runs. */
    void sync() {
        DisplayAccess access = display();
        if (access == null)
            return;
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch drops once they are
        // handled.
        access.getDisplay().callSerially(done::countDown);
        try {
            // A stuck display lets the test go on after 5 seconds instead of hanging.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** One paint of the current screen; the game advances only inside paint. None once it ended. */
    void frame() {
        DisplayAccess access = display();
        Displayable current = access == null ? null : access.getCurrent();
        // A Form paints nothing, so only a Canvas is repainted, but sync still flushes queued
        // events.
        if (current instanceof Canvas)
            ((Canvas) current).repaint();
        sync();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++)
            frame();
    }

    void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        // Three frames let the game act on the key, since it reads input inside paint.
        frames(3);
    }

    void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        frames(3);
    }

    /** Runs the first command of the current screen, as its soft key does. */
    void command() throws Exception {
        Displayable current = display().getCurrent();
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        display().commandAction((Command) ((Vector) commands.invoke(current)).elementAt(0), current);
        frames(3);
    }

    void waitFor(String what, BooleanSupplier condition) throws Exception {
        // This gives up after 10 seconds and paints a frame between checks so the game keeps
        // moving.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (condition.getAsBoolean())
                return;
            frame();
        }
        fail("timed out waiting for " + what);
    }

    static int state() {
        return TitansOfTheTrack.state;
    }

    /** From the start: answers the sound prompt and opens the main menu from the intro. */
    void toMainMenu(boolean sound) throws Exception {
        waitFor("the sound prompt", () -> state() == 101);
        press(sound ? STAR : HASH);
        waitFor("the intro", () -> state() == 1);
        press(FIVE);
        // A set menuImage shows the menu has finished loading, not just that the state reached 2.
        waitFor("the main menu", () -> state() == 2 && game.canvas.menuImage != null);
    }

    /** Moves down the main menu from its first item and selects item. */
    void menu(int item) {
        for (int i = 0; i < item; i++)
            press(DOWN);
        press(FIVE);
    }

    /** From the main menu: Start Game, runner 0-3 on the 2x2 grid, then track 0-2. */
    void startRace(int runner, int track) throws Exception {
        menu(0);
        chooseRace(runner, track);
    }

    /** From the runner choice: runner 0-3 on the 2x2 grid, then track 0-2. */
    void chooseRace(int runner, int track) throws Exception {
        // Odd runners sit on the right and runners 2 and 3 on the bottom row. Example: runner 3
        // takes RIGHT then DOWN.
        if (runner % 2 == 1)
            press(RIGHT);
        if (runner >= 2)
            press(DOWN);
        press(HASH);
        for (int i = 0; i < track; i++)
            press(RIGHT);
        press(HASH);
        waitForRace("the race");
    }

    /** Waits until the race canvas is shown and racing (its state 0). */
    void waitForRace(String what) throws Exception {
        waitFor(what, () -> game.canvas.subState == 2 && game.race.state == 0 && display().getCurrent() == game.race);
    }

    /** From the main menu: wins a race on the track and opens the result screen. */
    void winRace(int track) throws Exception {
        startRace(0, track);
        // The race tests treat raceStatus 2 as a won race.
        drive(25, () -> get(game.race, "raceStatus") == 2);
        press(FIVE);
        waitFor("the result screen", () -> state() == 9);
    }

    int energy() throws Exception {
        return ints(game.race, "runnerEnergy")[game.race.selectedRunner];
    }

    /** Plays the race, pressing 4 and 6 in turn to hold the player's energy near target, until done. */
    void drive(int target, BooleanSupplier done) throws Exception {
        int key = LEFT;
        // Pressing the same side twice adds nothing, so the keys alternate. Keys are pressed only
        // below target, and 20000 frames bound a race that never ends.
        for (int i = 0; i < 20000 && !done.getAsBoolean(); i++) {
            if (energy() < target) {
                display().keyPressed(key);
                display().keyReleased(key);
                key = key == LEFT ? RIGHT : LEFT;
            }
            frame();
        }
        if (!done.getAsBoolean())
            fail("the race did not get there");
    }

    static int get(Object owner, String name) {
        // The field must be an int; any other type fails the cast.
        return (Integer) field(owner, name);
    }

    static int[] ints(Object owner, String name) {
        return (int[]) field(owner, name);
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The colour of one pixel of the emulator's screen. */
    static int pixel(int x, int y) {
        int rgb[] = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
