/*
 * Represents an axis-aligned rectangle stored as edge coordinates. It offers size, inclusive point
 * containment, an overlap test that samples points and is used for collisions, and a filled debug
 * draw.
 */
import javax.microedition.lcdui.Graphics;

public class Rect {

    public int left;
    public int top;
    public int right;
    public int bottom;

    Rect(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
    }

    Rect(Rect other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void copyFrom(Rect other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public int area() {
        return (bottom - top) * (right - left);
    }

    public boolean contains(int x, int y) {
        // Edges are inclusive: with right at 10, x = 10 counts as inside.
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }
        return false;
    }

    // true when a corner or the centre of the other rectangle lies inside this one
    public boolean intersects(Rect other) {
        // The single | runs all five tests. Crossing rectangles can be missed: for this 4,0 to
        // 6,10 and other 0,4 to 20,6, no corner lies inside and the centre 10,5 is outside, so the
        // result is false.
        return contains(other.left, other.top)
                | contains(other.left, other.bottom)
                | contains(other.right, other.bottom)
                | contains(other.right, other.top)
                | contains(other.left + other.width() / 2, other.top + other.height() / 2);
    }

    public void draw(Graphics graphics) {
        graphics.setColor(16716032);
        graphics.fillRect(left, top, right - left, bottom - top);
        graphics.drawRect(left, top, right - left, bottom - top);
    }
}
