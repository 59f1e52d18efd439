/*
 * Wraps a MIDP Sprite that is placed by its centre point, paced by a tick counter and animated
 * according to pose and animKind. Callers set the sprite, centre, pose, animKind and per-step
 * motion dx/dy, then call animate once per tick and paint to draw. Each move goes through
 * updateBounds, which keeps the sprite position and the cached edges in step, and overlaps
 * combines those edges with the offsets stored by setBox. reset rewinds the animation state so one
 * instance can be reused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Actor {

    public static final int STATE_STAND = 0;
    public static final int STATE_RUN = 1;
    public static final int STATE_JUMP = 2;
    public static final int STATE_FALL = 3;
    public static final int STATE_CATCH = 4;
    public static final int STATE_LAND = 5;
    public static final int STATE_SPLASH = 6;
    public static final int STATE_DEAD = 7;
    public static final int SCORE_LARGE = 10000;
    public static final int SCORE_MEDIUM = 1000;
    public static final int SCORE_HUGE = 5000;
    public static final int KIND_PERSON = 0;
    public static final int KIND_TV = 1;
    public static final int KIND_STEREO = 2;
    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_CENTER = 2;
    public static final int VARIANT_ONE = 0;
    public static final int VARIANT_TWO = 1;
    public static final int VARIANT_THREE = 2;
    public static final int PHASE_START = 0;
    public static final int PHASE_MIDDLE = 1;
    public static final int PHASE_END = 2;
    public Sprite sprite;
    public int imageIndex;
    public int centerX;
    public int centerY;
    public int speed;
    public int direction;
    public int ticksPerFrame;
    private int tickCounter;
    public int pointsValue;
    public boolean visible;
    public static final int[] LEFT_MOVE_LEFT_EDGE = {1, 0, 3, 2};
    public static final int[] LEFT_MOVE_RIGHT_EDGE = {0, 1, 2, 3};
    public static final int[] LEFT_MOVE_CENTER = {0, 1, 2, 3};
    public static final int[] RIGHT_MOVE_LEFT_EDGE = {1, 0, 3, 2};
    public static final int[] RIGHT_MOVE_RIGHT_EDGE = {0, 1, 2, 3};
    public static final int[] RIGHT_MOVE_CENTER = {1, 0, 3, 2};
    /**
     * Intro sequence for a standing person, read at animStep / 2, so each entry lasts two animate
     * calls and the 13 entries span 26 calls.
     */
    public static final int[] personFrames = {0, 2, 3, 4, 5, 4, 3, 4, 5, 4, 3, 6, 7};
    public static final int[] tvFrames = {0, 2, 3, 4, 5, 4, 3, 4, 5, 4, 3, 6, 7};
    public static final int[] stereoFrames = {0, 2, 3, 4, 5, 4, 3, 4, 5, 4, 3, 6, 7};
    /**
     * Looped after the intro while carrying is false; the index continues from animStep / 2, so at
     * animStep 26 it is 13 % 6 = 1, which is frame 9.
     */
    public static final int[] personIdleFrames = {8, 9, 10, 11, 10, 9};
    public static final int[] tvIdleFrames = {8, 9, 10, 9};
    public static final int[] stereoIdleFrames = {8, 9, 10, 9};
    public static final int[] personCarryFrames = {11, 9};
    public static final int[] tvCarryFrames = {10, 9, 8, 7, 8, 9};
    public static final int[] stereoCarryFrames = {10, 11};
    public int animKind;
    public int pose;
    public int dx;
    public int dy;
    public boolean carrying;
    public boolean landed;
    public int animStep;
    public int phase;
    /**
     * left, top, width and height change only in updateBounds and are read by overlaps, so they
     * lag behind direct writes to centerX or centerY.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    private Rect hitBox = new Rect(0, 0, 0, 0);
    private Rect otherHitBox = new Rect(0, 0, 0, 0);
    /**
     * A hit box relative to the actor's top-left corner: left and top are offsets, and right and
     * bottom act as width and height, not as edges.
     */
    public Rect bounds = new Rect(0, 0, 0, 0);

    public Actor() {
        reset();
        speed = 13;
    }

    /**
     * Drops the sprite and all three rects; setBox and overlaps dereference the rects, so they
     * cannot be used afterwards.
     */
    public void release() {
        sprite = null;
        hitBox = null;
        otherHitBox = null;
        bounds = null;
        System.gc();
    }

    /**
     * centerX, centerY, speed and pointsValue are left as they were. A pose of -1 matches neither
     * the stand nor the jump branch of animate, so a reset actor animates through the generic
     * branch.
     */
    public void reset() {
        sprite = null;
        direction = 1;
        ticksPerFrame = 0;
        tickCounter = 0;
        visible = false;
        animKind = -1;
        pose = -1;
        animStep = 0;
        dx = 0;
        dy = 0;
        carrying = false;
        landed = false;
        phase = 0;
    }

    public void paint(Graphics graphics) {
        if (visible && sprite != null) {
            updateBounds();
            sprite.paint(graphics);
        }
    }

    public void setFrame(int frame) {
        if (sprite != null) {
            sprite.setFrame(frame);
        }
    }

    /**
     * Steps once every ticksPerFrame + 1 calls: with ticksPerFrame 2 the counter goes 0, 1, 2, and
     * the third call resets it and advances the sprite; with 0 it steps on every call.
     */
    public void advanceFrame() {
        if (tickCounter < ticksPerFrame) {
            ++tickCounter;
            return;
        }
        tickCounter = 0;
        if (sprite != null) {
            sprite.nextFrame();
        }
    }

    public void reverseFrame() {
        if (tickCounter < ticksPerFrame) {
            ++tickCounter;
            return;
        }
        tickCounter = 0;
        if (sprite != null) {
            sprite.prevFrame();
        }
    }

    /**
     * Needs a non-null sprite. Integer halving rounds the corner down: width 15 at centerX 50
     * gives left 43.
     */
    public void updateBounds() {
        sprite.setPosition(centerX - sprite.getWidth() / 2, centerY - sprite.getHeight() / 2);
        width = sprite.getWidth();
        height = sprite.getHeight();
        left = centerX - width / 2;
        top = centerY - height / 2;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
        updateBounds();
    }

    public void moveBy(int offsetX, int offsetY) {
        centerX += offsetX;
        centerY += offsetY;
        updateBounds();
    }

    // plays the opening frames first, then moves every step and loops the falling frames
    public void animate() {
        // animStep grows by one at the end of every call, whatever the branch. A standing actor
        // plays its kind's intro frames; an animKind outside 0 to 2 only counts steps.
        if (pose == STATE_STAND) {
            if (animKind == KIND_PERSON) {
                if (animStep / 2 < personFrames.length) {
                    setFrame(personFrames[animStep / 2]);
                } else {
                    // From here on each call moves the actor and calls sprite directly, so sprite
                    // must be set.
                    landed = true;
                    centerX += dx;
                    centerY += dy;
                    updateBounds();
                    if (!carrying) {
                        sprite.setFrame(personIdleFrames[animStep / 2 % personIdleFrames.length]);
                    } else {
                        sprite.setFrame(personCarryFrames[animStep / 2 % personCarryFrames.length]);
                    }
                }
            } else if (animKind == KIND_TV) {
                if (animStep / 2 < tvFrames.length) {
                    setFrame(tvFrames[animStep / 2]);
                } else {
                    landed = true;
                    centerX += dx;
                    centerY += dy;
                    updateBounds();
                    if (!carrying) {
                        sprite.setFrame(tvIdleFrames[animStep / 2 % tvIdleFrames.length]);
                    } else {
                        sprite.setFrame(tvCarryFrames[animStep / 2 % tvCarryFrames.length]);
                    }
                }
            } else if (animKind == KIND_STEREO) {
                if (animStep / 2 < stereoFrames.length) {
                    setFrame(stereoFrames[animStep / 2]);
                } else {
                    landed = true;
                    centerX += dx;
                    centerY += dy;
                    updateBounds();
                    if (!carrying) {
                        sprite.setFrame(stereoIdleFrames[animStep / 2 % stereoIdleFrames.length]);
                    } else {
                        sprite.setFrame(stereoCarryFrames[animStep / 2 % stereoCarryFrames.length]);
                    }
                }
            }
        } else if (pose == STATE_JUMP) {
            // Jump shows frame 0 for animStep 0 to 3, then moves on each call while holding frame
            // 2.
            if (animStep / 2 < 2) {
                setFrame(0);
            } else {
                landed = true;
                centerX += dx;
                centerY += dy;
                updateBounds();
                sprite.setFrame(2);
            }
        } else if (animStep / 2 < 2) {
            setFrame(0);
        } else {
            landed = true;
            centerX += dx;
            centerY += dy;
            updateBounds();
        }
        ++animStep;
    }

    /**
     * Values are stored as given. overlaps adds right to left and bottom to top, so pass width and
     * height there: setBox(2, 3, 10, 12) on an actor at left 40, top 60 gives the box 42,63 to
     * 52,75.
     */
    void setBox(int left, int top, int right, int bottom) {
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
    }

    /**
     * Builds both world boxes in reused rects from the edges cached by updateBounds. Only the
     * other box's corners and centre are tested against this box, so a.overlaps(b) and
     * b.overlaps(a) can differ.
     */
    boolean overlaps(Actor other) {
        hitBox.setBounds(left + bounds.left, top + bounds.top, left + bounds.left + bounds.right, top + bounds.top + bounds.bottom);
        otherHitBox.setBounds(other.left + other.bounds.left, other.top + other.bounds.top, other.left + other.bounds.left + other.bounds.right, other.top + other.bounds.top + other.bounds.bottom);
        return hitBox.intersects(otherHitBox);
    }
}
