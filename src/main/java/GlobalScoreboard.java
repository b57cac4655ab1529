/*
 * Fetches the global score list over HTTP on its own thread and paints it as centred lines under a
 * title. showNotify starts a fetch only while mode is 1 and shows a loading line in the meantime.
 * run reads the reply as UTF-8 characters, splits it at each newline, and then swaps in the new
 * array. Whether the fetch works or fails, run clears mode and asks for a repaint. Any exception
 * on the way replaces the list with one error line.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The global scorecard. The score server named by the JAD property Score-URL answers a GET with
 * lines "<name> <score>", highest first; they are listed as they come. Back returns to the menu
 * canvas.
 */
final class GlobalScoreboard extends Canvas implements Runnable, CommandListener {
    private TitansOfTheTrack game;
    /**
     * 1 makes the next show fetch the list; the fetch sets it back to 0 when it ends.
     */
    int mode;
    /**
     * Starts empty, so a paint before any fetch draws only the title.
     */
    private String lines[] = {};

    GlobalScoreboard(TitansOfTheTrack titans) {
        game = titans;
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    protected void showNotify() {
        if (mode == 1) {
            lines = new String[]{"Loading..."};
            (new Thread(this)).start();
        }
    }

    public void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(game.getAppProperty("Score-URL"));
            connection.setRequestMethod(HttpConnection.GET);
            InputStreamReader reader = new InputStreamReader(connection.openInputStream(), "UTF-8");
            Vector list = new Vector();
            StringBuffer line = new StringBuffer();
            // Only '\n' ends a line, so a '\r' before it stays part of that line's text.
            for (int c = reader.read(); c != -1; c = reader.read())
                if (c != '\n') {
                    line.append((char) c);
                } else {
                    list.addElement(line.toString());
                    line.setLength(0);
                }
            // Keeps text after the last newline; an empty body leaves the list empty.
            if (line.length() > 0)
                list.addElement(line.toString());
            reader.close();
            String fetched[] = new String[list.size()];
            list.copyInto(fetched);
            // The array is built in full before this one assignment, so paint sees either the old
            // list or the complete new one.
            lines = fetched;
        } catch (Exception exception) {
            lines = new String[]{"Could not reach the score server."};
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
            }
        }
        // Cleared on both success and failure, so showing the canvas again does not fetch again
        // until mode is set back to 1.
        mode = 0;
        repaint();
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Anchor 17 is HCENTER | TOP; lines start at y 40 and are 20 pixels apart, so index 2 sits
        // at y 80.
        game.textFont.drawString(graphics, "Global Scorecard", getWidth() / 2, 10, 17);
        for (int i = 0; i < lines.length; i++)
            game.textFont.drawString(graphics, lines[i], getWidth() / 2, 40 + i * 20, 17);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command on this canvas, here only Back, shows the menu canvas again.
        game.display.setCurrent(game.canvas);
    }
}
