/**
 * A mutable integer coordinate pair; the no-argument form starts at (-1, -1), and isAt compares
 * both axes exactly.
 */
public class Point {

    public int posX;
    public int posY;

    Point(Point other) {
        posX = other.posX;
        posY = other.posY;
    }

    Point() {
        posX = -1;
        posY = -1;
    }

    Point(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    boolean isAt(Point other) {
        return other.posX == posX && other.posY == posY;
    }
}
