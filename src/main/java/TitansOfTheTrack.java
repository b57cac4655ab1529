import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the two canvases and the shared pieces they read, restores the kept
 * scores and runs the game loop. Both canvases advance only inside paint(), so the loop repaints
 * the race while the menu canvas's subState is 2 and the menu canvas otherwise.
 */
public final class TitansOfTheTrack extends MIDlet implements Runnable {
    /**
     * Menu state shared by both canvases. 0 is the splash screen.
     */
    static int state;
    Display display;
    GameCanvas canvas;
    RaceState race;
    /**
     * The game area is the top 360x360 of the screen; y 360 to 640 holds the keypad.
     */
    int screenWidth = 360;
    int screenHeight = 360;
    /**
     * 0 is sound on, 1 sound off.
     */
    int soundState;
    Player player;
    GameFont highlightFont;
    GameFont textFont;
    String levelData;
    NameForm nameForm;
    GlobalScoreboard globalScoreboard;
    private boolean running;

    public void startApp() {
        // startApp runs again after a pause. An existing display means setup is done, so only the
        // first call builds.
        if (display != null)
            return;
        state = 0;
        display = Display.getDisplay(this);
        highlightFont = new GameFont(0xffffff, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        textFont = new GameFont(0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            // -1 repeats the tune without end.
            player.setLoopCount(-1);
        } catch (Exception exception) {
            // A missing or unplayable tune is only printed, and the game runs on.
            exception.printStackTrace();
        }
        canvas = new GameCanvas(this);
        race = new RaceState(this);
        canvas.setFullScreenMode(true);
        race.setFullScreenMode(true);
        nameForm = new NameForm(this);
        globalScoreboard = new GlobalScoreboard(this);
        // This must come after the canvas exists, because it writes into canvas.scoreNames and
        // canvas.topScores.
        restoreScores();
        display.setCurrent(canvas);
        running = true;
        (new Thread(this)).start();
    }

    /**
     * Reads back the string that GameCanvas.saveScores keeps: each name and score ends at its own
     * separator, in the order saveScores writes them, and the level section follows "$".
     */
    private void restoreScores() {
        String data = ScoreStore.load();
        if (data == null)
            return;
        // There are twelve separators. Even positions end a name and odd ones a score, so i / 2 is
        // the slot 0-5. Example: "Ann@9000/..." puts Ann and 9000 in slot 0.
        String separators = "@/*~^()!#%&$";
        int start = 0;
        for (int i = 0; i < separators.length(); i++) {
            // Each search starts after the previous separator. A name containing its own separator
            // would end early and shift every later field.
            int end = data.indexOf(separators.charAt(i), start);
            if (i % 2 == 0)
                canvas.scoreNames[i / 2] = data.substring(start, end);
            else
                canvas.topScores[i / 2] = Integer.parseInt(data.substring(start, end));
            start = end + 1;
        }
        levelData = data.substring(start);
        // The level is the number after "lv"; "::::::lv1" gives 1.
        canvas.maxLevel = Integer.parseInt(levelData.substring(levelData.indexOf("lv") + 2));
    }

    public void run() {
        while (running) {
            // Only one canvas repaints per tick, and since both advance in paint, only that one
            // moves.
            if (canvas.subState == 2)
                race.repaint();
            else
                canvas.repaint();
            try {
                // A 50 ms pause allows at most 20 frames a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The loop thread stops after its current sleep.
        running = false;
    }
}
