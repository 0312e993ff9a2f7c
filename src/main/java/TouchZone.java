/*
 * Models touch hit regions and maps a touch point plus an action code to a result value. A leaf
 * zone (mode 0) tests a rectangle, an inscribed circle or an inscribed diamond. A container zone
 * (mode 1) keeps children in a Vector, their combined bounding box in state[0..3] and the index of
 * the last child hit in state[4]. actionAt calls contains first, and for containers it passes the
 * touch to the child that contains just recorded, so those two steps must stay in that order. The
 * static flags are shared by all zones.
 */
import java.util.Vector;

public final class TouchZone {
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean active;
    private int shape;
    private int mode;
    int regionId;
    private int[] state;
    Vector children;
    int group;
    private int actionA;
    private int actionB;
    private int actionC;
    public static boolean soundOn;
    public static boolean softKeyTouched;
    public static boolean leftKeyTouched;
    public static boolean rightKeyTouched;

    /**
     * Leaf constructor: it keeps the geometry, shape, group, three action codes and region.
     */
    public TouchZone(int kind, int x, int y, int width, int height, int shape, int group, int actionA, int actionB, int actionC, int region) {
        this.mode = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.active = true;
        this.shape = shape;
        this.group = group;
        this.actionA = actionA;
        this.actionB = actionB;
        this.actionC = actionC;
        this.regionId = region;
    }

    /**
     * Container constructor: its geometry comes from children added through addChild, and all five
     * state slots start at -1, meaning the box is unset and no child has been hit yet.
     */
    public TouchZone(int kind, int group, int actionA, int actionB, int actionC, int region) {
        this.children = new Vector();
        this.mode = 1;
        this.active = true;
        this.group = group;
        this.actionB = actionB;
        this.actionA = actionA;
        this.actionC = actionC;
        this.state = new int[5];
        //left top right bottom selected child
        for (int i=0;i<5;i++)
            this.state[i] = -1;
        this.regionId = region;
    }

    public final boolean contains(int x, int y) {
        if (!this.active) {
            return false;
        }
        if (this.mode != 0 && this.mode != 2) {
            if (this.mode == 1) {
                // Clears soundOn for touch states 1 and 3 before testing, so a rectangular child
                // narrower than 234 can set it again on a hit.
                if (Controller.touchState == 1 || Controller.touchState == 3) {
                    soundOn = false;
                }
                // Points outside the children's combined box fail early; before any addChild,
                // every side of the box is -1, so no non-negative point passes.
                if (x < this.state[0] || x > this.state[2] || y < this.state[1] || y > this.state[3]) {
                    return false;
                }
                // Children are tried from the last added to the first, so where two overlap the
                // later child wins.
                for (int i = this.children.size() - 1; i >= 0; --i) {
                    TouchZone child = (TouchZone)this.children.elementAt(i);
                    if (child.contains(x, y)) {
                        this.state[4] = i;
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        if (this.shape == 0) {
            // Edges count as inside, so a zone at x 10 with width 20 accepts x from 10 to 30.
            if (x >= this.x && x <= this.x + this.width && y >= this.y && y <= this.y + this.height) {
                if (this.width < 234) {
                    soundOn = true;
                }
                return true;
            }
        } else {
            if (this.shape == 1) {
                int centerX = this.x + (this.width >> 1);
                int centerY = this.y + (this.height >> 1);
                int dx = x - centerX;
                int dy = y - centerY;
                // The radius is half the width, and the height is used only to find the centre, so
                // a 20 by 40 zone accepts points within 10 of its centre.
                if (dx * dx + dy * dy - (this.width >> 1) * (this.width >> 1) <= 0) {
                    return true;
                }
            } else if (this.shape == 2) {
                int centerX = this.x + (this.width >> 1);
                int centerY = this.y + (this.height >> 1);
                // dx becomes the horizontal distance to the nearer side edge and y the vertical
                // distance from the centre, so the strict test width*y < dx*height keeps the
                // diamond whose corners touch the box sides. Example: for a box at 0,0 sized 20 by
                // 20, point 10,5 gives dx 10 and y 5, and 100 < 200 hits; point 2,2 gives dx 2 and
                // y 8, and 160 > 40 misses.
                int dx = x > centerX ? this.width + this.x - x : x - this.x;
                if (y > centerY) {
                    y = (this.height >> 1) - this.height - this.y + y;
                } else {
                    y = (this.height >> 1) - y + this.y;
                }
                if (this.width * y - dx * this.height < 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns actionA, actionB or actionC for action 1, 2 or 3 when the point is inside, and -1
     * for other actions, for misses and for mode -1. A container also asks the child that contains
     * just recorded, and that child's result replaces the container's unless it is -1.
     */
    public final int actionAt(int x, int y, int action) {
        if (this.mode == -1)
            return -1;

        int result = -1;
        if (this.contains(x, y)) {
            switch(action) {
                case 1: {
                    result = this.actionA;
                    if (this.mode == 2) {
                        if (this.state[0] == 1) {
                            this.state[10] = this.state[this.sector(x, y) + 2];
                        }
                        result = this.state[10];
                    }
                    break;
                }
                case 2: {
                    result = this.actionB;
                    break;
                }
                case 3: {
                    result = this.actionC;
                    if (this.mode == 2) {
                        if (this.state[0] == 1) {
                            this.state[10] = this.state[this.sector(x, y) + 2];
                        }
                        result = this.state[10];
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            if (this.mode == 1) {
                TouchZone child = (TouchZone)this.children.elementAt(this.state[4]);
                int childResult = child.actionAt(x, y, action);
                if (childResult != -1)
                    result = childResult;
            }
            return result;
        } else if (this.mode == 2) {
            if (action == 3)
                this.state[10] = -1;
        }
        return -1;
    }

    /**
     * Splits the plane through the zone's centre with two lines for each slope, comparing 16.16
     * fixed-point slope products with dy shifted left 16. The four sign tests give a sector number
     * from 0 to 7. dy is measured upward, so points above the centre have positive dy.
     */
    private int sector(int x, int y) {
        int dx = x - (this.x + (this.width >> 1));
        int dy = this.y + (this.height >> 1) - y;
        int cotPlus = dx * this.cotSlope() + (dy << 16);
        int cotMinus = dx * this.cotSlope() - (dy << 16);
        int tanMinus = dx * this.tanSlope() - (dy << 16);
        int tanPlus = dx * this.tanSlope() + (dy << 16);
        if (cotPlus >= 0) {
            if (cotMinus >= 0) {
                if (tanMinus >= 0) {
                    if (tanPlus >= 0) return 1;
                    return 7;
                }
                return 6;
            }
            return 2;
        }
        if (cotMinus >= 0) return 3;
        if (tanMinus >= 0) return 5;
        if (tanPlus >= 0) return 4;
        return 0;
    }

    /**
     * Returns the tangent of half of state[1] degrees scaled by 65536, with a fixed value when
     * state[1] is 50.
     */
    private int tanSlope() {
        if (this.state[1] == 50) {
            return 30560;
        }
        double value = Math.toRadians(this.state[1] >> 1);
        value = Math.tan(value) * 65536;
        return ((int)value);
    }

    /**
     * Uses the same scaling for the angle (state[1] >> 1) + 90 - state[1], with its own fixed
     * value when state[1] is 50.
     */
    private int cotSlope() {
        if (this.state[1] == 50) {
            return 140542;
        }
        double value = Math.toRadians((this.state[1] >> 1) + 90 - this.state[1]);
        value = Math.tan(value) * 65536;
        return ((int)value);
    }

    /**
     * Grows the container's box to cover the new child, where -1 marks a side that is still unset;
     * a first child at 10,20 sized 30 by 40 sets the box to 10,20 through 40,60. Returns the
     * child's index, which getSelectedIndex reports after a hit on that child. children exists
     * only for containers, so calling this on a leaf zone throws NullPointerException.
     */
    public final int addChild(int x, int y, int width, int height, int shape, int group, int actionA, int actionB, int actionC) {
        int bottom = y + height;
        int right = x + width;
        if (x < this.state[0] || this.state[0] == -1) {
            this.state[0] = x;
        }

        if (y < this.state[1] || this.state[1] == -1) {
            this.state[1] = y;
        }

        if (right > this.state[2] || this.state[2] == -1) {
            this.state[2] = right;
        }

        if (bottom > this.state[3] || this.state[3] == -1) {
            this.state[3] = bottom;
        }

        TouchZone zone = new TouchZone(0, x, y, width, height, shape, group, actionA, actionB, actionC, 0);
        this.children.addElement(zone);
        return this.children.size() - 1;
    }

    /**
     * Index of the child last hit in contains, or -1 before any hit; leaf zones always give -1.
     */
    public final int getSelectedIndex() {
        if (this.mode == 1) {
            return this.state[4];
        }
        return -1;
    }

    /**
     * Puts a state of 0 to 3 into the low two bits below the action, e.g. action 5 and state 2
     * give 22; any other state gives 0.
     */
    public static int packState(int action, int state) {
        if (state < 0 || state > 3) {
            return 0;
        }
        return action << 2 | state;
    }
}
