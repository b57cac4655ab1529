/**
 * Hit testing for the on-screen keypad.
 */
final class Bounds {

    /**
     * Whether the point px,py lies inside the rectangle with top-left corner x,y and size w x h.
     */
    static boolean contains(int px, int py, int x, int y, int w, int h) {
        // Half-open bounds: x and y count as inside, but x + w and y + h do not.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
