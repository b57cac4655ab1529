/*
 * Pairs one colour with one device font, so each drawString call sets both on the Graphics before
 * drawing and overrides whatever colour and font were set there before.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour, drawn with the device font.
 */
final class GameFont {
    private int colour;
    private Font font;

    GameFont(int colour, Font font) {
        this.colour = colour;
        this.font = font;
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(colour);
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }
}
