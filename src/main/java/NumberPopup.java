/*
 * Shows battle numbers and short texts. A sprite-bound popup either skips straight to state 6 or
 * runs an effects animation in state 4. Each isDone call advances it, marks its dirty area and,
 * when the animation ends, sets the shared finished flag and moves to state 5, then drops the
 * sprite and waits in state 6. paint draws the digits only in state 4. A text popup either
 * animates its characters in a wave (layoutRows) or follows a BattleEffect's point (trackTarget),
 * and it is drawn twice, offset by one pixel. The static digits and effects layouts must be set
 * before any animated popup is built or painted.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberPopup extends BaseScreen implements Focusable {
    /**
     * Shared by every popup; this class only sets it to true, when an animation ends or is
     * skipped. States 5 and 6 report it as done.
     */
    static boolean finished = false;
    /**
     * Digit frames: 0 to 9 for digitSize 0, 10 to 19 for size 1, 20 to 29 for larger sizes.
     */
    static Layout digits = null;
    static Layout effects = null;
    /**
     * When set, the number is placed from the mirrored animator bounds, 20 pixels further left,
     * and the dirty area widens to the right instead of the left.
     */
    private boolean reverse;
    private int value = 0;
    private int digitSize = 0;
    /**
     * Dirty rectangle reused each frame; in text modes it covers one character at a time.
     */
    private int[] bounds = null;
    /**
     * Position of the view sprite, copied fresh each frame; paint may shift it left so the number
     * fits the screen.
     */
    private int[] offset = null;
    private int color = 0;
    Sprite view = null;
    Sprite animator = null;
    private TextLayout layout = null;

    /**
     * The source and ignored arguments are unused, so this always builds a size-1, non-reversed
     * popup.
     */
    NumberPopup(Sprite sprite, int source, int value, int ignored, int color) {
        setup(sprite, value, 1, false, color);
    }

    NumberPopup(Sprite sprite, int source, int value, int digitSize, boolean reverse, int color) {
        setup(sprite, value, digitSize, reverse, color);
    }

    NumberPopup(int textId, int centerX, int centerY) {
        this.layout = new TextLayout();
        this.layout.buffer = new char[16];
        this.layout.positions = new int[16];
        this.layout.widths = new int[16];
        this.bounds = new int[4];
        this.layout.length = Game.text.copyLine(textId, this.layout.buffer, 0);
        // The text is centred on centerX but never starts left of x = 3.
        this.layout.left = centerX - ((this.layout.length * this.layout.letterSpacing) / 2);
        if (this.layout.left < 3) {
            this.layout.left = 3;
        }
        // layout.right holds the resting y, half a line height above centerY; the wave animation
        // lifts characters from it.
        this.layout.right = centerY - (this.layout.lineHeight / 2);
        this.layout.letterSpacing = 6;
        // The first call marks the initial dirty areas and starts the frame count in layout.width.
        layoutRows();
    }

    NumberPopup(int textId, BattleEffect source) {
        this.layout = new TextLayout();
        this.layout.buffer = new char[16];
        this.layout.positions = new int[16];
        this.layout.widths = new int[16];
        this.bounds = new int[4];
        this.layout.length = Game.text.copyLine(textId, this.layout.buffer, 0);
        // Follows the effect's target point with alignment 3; trackTarget places it at once so the
        // first paint has a position.
        this.layout.target = source;
        this.layout.align = 3;
        trackTarget();
    }

    private void setup(Sprite sprite, int value, int digitSize, boolean reverse, int color) {
        this.reverse = reverse;
        this.color = color;
        // Some actions show no animated popup and finish at once
        boolean animate = true;
        int command = BattleScreen.actionType();
        int side = BattleScreen.currentSide();
        // With side 0, command 1 checks the focused skill and command 3 the focused item; with
        // side 1 the acting enemy's action is checked. Skill style 3, item style 4 or kind 3
        // skips the animation and jumps straight to state 6.
        if (1 == command && side == 0) {
            int index = BattleScreen.getSkillList().getFocus();
            if (Game.skills.styleOf(index) == 3) {
                animate = false;
                finished = true;
            }
        } else if (3 == command && side == 0) {
            int index = BattleScreen.getItemDialog().getFocus();
            if (Game.items.styleOf(index) == 4) {
                animate = false;
                finished = true;
            }
        } else if (side == 1) {
            int actor = BattleScreen.actingEnemy();
            Board enemies = BattleScreen.getEnemyBoard();
            if (enemies.getSlot(actor).current().getKind() == 3) {
                animate = false;
                finished = true;
            }
        }
        if (animate) {
            try {
                this.digitSize = digitSize;
                this.value = value;
                // State 4 is the animated phase; state 6 is the waiting state that the skipped
                // branch below enters directly.
                setState(4);
                this.view = sprite;
                // The animator sprite uses the static effects layout.
                this.animator = new Sprite(effects, 0, 0);
                this.bounds = new int[4];
                this.offset = new int[2];
                // Colours 1 and 3 use animator animation 1; every other colour uses animation 0.
                if (this.color != 1 && this.color != 3) {
                    this.animator.setAnimChecked(0);
                } else {
                    this.animator.setAnimChecked(1);
                }
                this.animator.computeBounds();
            } catch (Exception e) {
            }
        } else {
            try {
                this.digitSize = digitSize;
                this.value = value;
                this.view = sprite;
                setState(6);
                this.bounds = new int[4];
                this.offset = new int[2];
            } catch (Exception e2) {
            }
        }
    }

    public final void onStart() {
    }

    /**
     * Text popups are handled first. A popup with no view, including one that has been released,
     * counts as done.
     */
    public final boolean isDone() {
        if (this.layout != null) {
            if (this.layout.target == null) {
                return layoutRows();
            }
            return trackTarget();
        }
        if (this.view == null) {
            return true;
        }
        NumberPopup me = this;
        int state = getState();
        me.view.copyPosTo(me.offset);
        boolean done = false;
        switch (state) {
            case 4:
                me.view.copyPosTo(me.offset);
                me.animator.copyBounds(me.bounds);
                String valStr = String.valueOf(me.value);
                int textWidth = 0;
                // The digits sit 24 pixels above the top of the animator bounds measured at the
                // view position.
                int bottomOffset = (me.bounds[1] + me.offset[1]) - 24;
                // Characters other than digits, such as a minus sign, are skipped. For example,
                // 125 at digitSize 1 uses frames 11, 12 and 15 and sums their widths.
                for (int i = 0; i < valStr.length(); i++) {
                    char curChar = valStr.charAt(i);
                    if (curChar >= '0' && curChar <= '9') {
                        int drawIdx = curChar - '0';
                        if (me.digitSize > 1) {
                            drawIdx += 20;
                        } else if (me.digitSize > 0) {
                            drawIdx += 10;
                        }
                        textWidth += digits.getWidth(drawIdx);
                    }
                }
                // Not reversed, the area starts the text width left of the view x; reversed, it
                // extends that far right. The edges are then swapped if needed so markDirty gets
                // left at most right and top at most bottom.
                if (!me.reverse) {
                    me.bounds[0] = me.offset[0] + (textWidth * -1);
                } else {
                    me.bounds[0] = me.offset[0] + me.bounds[0];
                    me.bounds[2] += textWidth;
                }
                me.bounds[3] += bottomOffset;
                if (me.bounds[0] > me.bounds[2]) {
                    int temp = me.bounds[0];
                    me.bounds[0] = me.bounds[2];
                    me.bounds[2] = temp;
                }
                if (me.bounds[1] > me.bounds[3]) {
                    int temp = me.bounds[1];
                    me.bounds[1] = me.bounds[3];
                    me.bounds[3] = temp;
                }
                BattleScreen.markDirty(me.bounds);
                me.animator.advanceFrame();
                me.animator.computeBounds();
                // When the animation finishes, the next call goes through state 5, which drops the
                // view and settles in state 6.
                if (me.animator.isAnimFinished()) {
                    finished = true;
                    me.setState(5);
                }
                break;
            case 5:
                me.view = null;
                me.setState(6);
                // Because finished is static, a popup reports done once any popup has set it.
                done = finished;
                break;
            case 6:
                done = finished;
                break;
        }
        return done;
    }

    // Lets the characters rise and fall one after another
    private boolean layoutRows() {
        int frame;
        // layout.width counts frames. Each character bounces for cycle frames and starts font
        // frames after the one before it. For example, lineHeight 12 and step 3 give cycle 8, and
        // length 4 with font 2 gives span 3 * 2 + 8 = 14.
        int cycle = (this.layout.lineHeight << 1) / this.layout.step;
        int span = ((this.layout.length - 1) * this.layout.font) + cycle;
        if (this.layout.width > span) {
            frame = this.layout.width % span;
        } else {
            frame = this.layout.width;
        }
        int y = this.layout.right;
        for (int i = 0; i < this.layout.length; i++) {
            int charFrame = frame - (this.layout.font * i);
            // Once the frame count passes span the wave is over and the method returns true.
            if (this.layout.width > span) {
                return true;
            }
            // A character rises step pixels per frame until it reaches lineHeight, then comes back
            // down. With step 3 and lineHeight 12, charFrame 2 is 6 up, charFrame 4 is 12 up, and
            // charFrame 6 is 6 up again.
            if (charFrame >= 0 && charFrame < cycle) {
                if (charFrame * this.layout.step <= this.layout.lineHeight) {
                    y = this.layout.right - (charFrame * this.layout.step);
                } else {
                    y = (this.layout.right - this.layout.lineHeight) + ((charFrame - (cycle >>> 1)) * this.layout.step);
                }
            }
            // widths[i] stores the character's y and positions[i] its x, taken from the width of
            // the text before it.
            this.layout.widths[i] = y;
            this.layout.positions[i] = this.layout.left + TextMeasure.stringWidth(this.layout.buffer, 0, i);
            this.bounds[0] = this.layout.positions[i];
            this.bounds[1] = this.layout.widths[i];
            this.bounds[2] = this.layout.positions[i] + TextMeasure.stringWidth(this.layout.buffer, i, 1);
            this.bounds[3] = this.layout.widths[i] + this.layout.lineHeight;
            BattleScreen.markDirty(this.bounds);
        }
        this.layout.width++;
        return false;
    }

    private boolean trackTarget() {
        if (this.layout.target.isDone()) {
            return true;
        }
        int[] point = this.layout.target.getTargetPoint();
        if (point == null) {
            this.layout.visible = false;
            return false;
        }
        this.layout.visible = true;
        this.layout.left = point[0];
        // The text is taken as 8 pixels per character and kept on screen, e.g. length 6 gives
        // half-width 24: an x of 10 becomes 24, and an x near the right edge becomes Game.WIDTH -
        // 24.
        int textLeft = this.layout.left - ((this.layout.length << 3) / 2);
        int textRight = this.layout.left + ((this.layout.length << 3) / 2);
        if (textLeft < 0) {
            this.layout.left = (this.layout.length << 3) / 2;
        } else if (textRight > Game.WIDTH) {
            this.layout.left = Game.WIDTH - ((this.layout.length << 3) / 2);
        }
        this.layout.right = point[1];
        return false;
    }

    public final void paint(Graphics g) {
        if (this.layout != null) {
            NumberPopup me = this;
            // Each string is drawn once one pixel right and down with argument 0, then at its real
            // position with layout.margin.
            if (me.layout.visible) {
                if (me.layout.target != null) {
                    Game.text.drawCenteredText(me.layout.buffer, 0, me.layout.length, me.layout.left + 1, me.layout.right + 1, 0, me.layout.align);
                    Game.text.drawCenteredText(me.layout.buffer, 0, me.layout.length, me.layout.left, me.layout.right, me.layout.margin, me.layout.align);
                    return;
                }
                for (int i = 0; i < me.layout.length; i++) {
                    Game.text.drawCenteredText(me.layout.buffer, i, 1, me.layout.positions[i] + 1, me.layout.widths[i] + 1, 0, me.layout.align);
                    Game.text.drawCenteredText(me.layout.buffer, i, 1, me.layout.positions[i], me.layout.widths[i], me.layout.margin, me.layout.align);
                }
            }
            return;
        }
        if (this.view == null) {
            return;
        }
        switch (getState()) {
            case 4:
                this.view.copyPosTo(this.offset);
                this.animator.copyBounds(this.bounds);
                String valStr = String.valueOf(this.value);
                int right;
                if (!this.reverse) {
                    right = this.bounds[0] + this.offset[0];
                } else {
                    // Reversed numbers start from the mirrored left bound, 20 pixels further left.
                    right = (-1 * this.bounds[0]) + this.offset[0] - 20;
                }
                char[] valChars = String.valueOf(this.value).toCharArray();
                for (int i = 0; i < valChars.length; i++) {
                    if (valChars[i] >= '0' && valChars[i] <= '9') {
                        int drawIdx = valChars[i] - '0';
                        if (this.digitSize > 1) {
                            drawIdx += 20;
                        } else if (this.digitSize > 0) {
                            drawIdx += 10;
                        }
                        right += digits.getWidth(drawIdx);
                    }
                }
                // Keep the number inside the 240 pixel wide screen
                int overhang = Game.WIDTH - right;
                if (overhang < 0) {
                    this.offset[0] += overhang;
                }
                int x;
                int y;
                if (!this.reverse) {
                    x = this.bounds[0] + this.offset[0];
                    y = (this.bounds[1] + this.offset[1]) - 24;
                } else {
                    x = (-1 * this.bounds[0]) + this.offset[0] - 20;
                    y = (this.bounds[1] + this.offset[1]) - 24;
                }
                for (int i = 0; i < valStr.length(); i++) {
                    char curChar = valStr.charAt(i);
                    if (curChar >= '0' && curChar <= '9') {
                        int drawIdx = curChar - '0';
                        if (this.digitSize > 1) {
                            drawIdx += 20;
                        } else if (this.digitSize > 0) {
                            drawIdx += 10;
                        }
                        // The palette is chosen per digit by color before each frame is drawn.
                        digits.selectPalette(this.color);
                        digits.drawFrame(drawIdx, x, y, 0);
                        x += digits.getWidth(drawIdx);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * After release, isDone returns true and paint draws nothing, because the layout and the view
     * are both null.
     */
    public final void release() {
        this.animator = null;
        this.view = null;
        this.bounds = null;
        this.offset = null;
        if (this.layout != null) {
            this.layout.buffer = null;
            this.layout = null;
        }
        System.gc();
    }
}
