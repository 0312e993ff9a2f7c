/*
 * Draws one positioned picture from a Layout, in one of two modes chosen by the constructor. A
 * static sprite (state 1) shows one frame with world bounds worked out once, and it repaints only
 * while marked dirty. An animated sprite (state 0) is stepped once per tick by advanceFrame and
 * drawn through draw. tryPaint is the render entry: it shifts the bounds by a scroll offset, culls
 * them against a GameMap rectangle and hands the sprite to paintAt. An animated sprite's bounds
 * stay all zero until computeBounds or computeEndBounds fills them, and tryPaint culls with
 * whatever they hold.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    int posX;
    int posY;
    /**
     * Entries 0 and 2 are x values and entries 1 and 3 are y values, in world coordinates; setPos
     * does not update them.
     */
    public int[] bounds;
    /**
     * 1 after the four-argument constructor, 0 after the three-argument one or after deactivate;
     * it picks the draw path in paintAt and tryPaint.
     */
    private int state;
    /**
     * Only read for static sprites; clipTo and fix set it, unfix clears it.
     */
    private boolean dirty;
    public int frameId;
    private byte flags;
    /**
     * Switches the sprite into animated handling; the bounds are kept as they were.
     */
    public void deactivate(final int n) {
        this.state = 0;
    }
    
    public int getState() {
        return this.state;
    }
    
    public void addFlags(final int mask) {
        this.flags |= (byte)mask;
    }
    
    public int getFlags() {
        // Masking with 0xFF makes bit 7 of the byte read as 128 instead of a negative value.
        return this.flags & 0xFF;
    }
    
    Layout animSet;
    int animNo;
    int frameNo;
    /**
     * Ticks spent in the current frame; a negative value marks single-frame mode, as set by
     * setFrame.
     */
    private int frameTick;
    /**
     * Handed to Layout on every draw; bit 0x8000 hides the sprite and bit 0x4000 freezes
     * advanceFrame.
     */
    private int drawFlags;
    /**
     * Set by every anim change and consumed by advanceFrame, so one redraw is reported even when
     * no tick runs.
     */
    private boolean changed;
    
    Sprite(final Layout animSet, final int posX, final int posY, final int frameId) {
        this.bounds = new int[4];
        this.animSet = animSet;
        this.posX = posX;
        this.posY = posY;
        this.frameId = frameId;
        // getFrameRect gives bounds relative to the origin. Adding the position turns them into
        // world coordinates.
        this.animSet.getFrameRect(this.bounds, this.frameId, 0, 0, 0);
        this.bounds[0] += this.posX;
        this.bounds[2] += this.posX;
        this.bounds[1] += this.posY;
        this.bounds[3] += this.posY;
        this.state = 1;
    }
    
    public void paintAt(final Graphics graphics, final int offsetX, final int offsetY) {
        // A static sprite draws frameId directly at its position minus the offset.
        if (this.state != 0) {
            Layout.setGraphics(graphics);
            this.animSet.drawFrame(this.frameId, this.posX - offsetX, this.posY - offsetY, 0);
            return;
        }
        // An animated sprite is shifted for draw and then restored, so the offset never sticks to
        // its position.
        final int savedX = this.posX;
        final int savedY = this.posY;
        this.posX -= offsetX;
        this.posY -= offsetY;
        this.draw(graphics);
        this.posX = savedX;
        this.posY = savedY;
    }
    
    public boolean tryPaint(final Graphics graphics, int offsetX, int offsetY, final boolean wide) {
        // A static sprite that is not dirty is skipped without any culling work.
        if (this.state != 0 && !this.dirty) {
            return false;
        }
        // tmpBox is one shared scratch array, overwritten by every call.
        System.arraycopy(this.bounds, 0, Sprite.tmpBox, 0, 4);
        if (this.state == 0) {
            // Flag bit 0x1 zeroes the offset for an animated sprite, so its bounds are tested and
            // drawn as screen coordinates; paintAt gets the zeroed offset too.
            if ((this.getFlags() & 0x1) != 0x0) {
                offsetX = (offsetY = 0);
            }
        }
        Sprite.tmpBox[0] -= offsetX;
        Sprite.tmpBox[2] -= offsetX;
        Sprite.tmpBox[1] -= offsetY;
        Sprite.tmpBox[3] -= offsetY;
        onScreen: {
            // wide selects GameMap.wideRect over GameMap.screenRect as the culling area.
            if (wide) {
                if (!BattleScreen.intersects(Sprite.tmpBox, GameMap.wideRect)) {
                    break onScreen;
                }
            }
            else if (!BattleScreen.intersects(Sprite.tmpBox, GameMap.screenRect)) {
                break onScreen;
            }
            this.paintAt(graphics, offsetX, offsetY);
            // Static sprites report false even after drawing; true means an animated sprite was
            // drawn.
            return this.state == 0;
        }
        return false;
    }
    
    public void copyBounds(final int[] out) {
        System.arraycopy(this.bounds, 0, out, 0, 4);
    }
    
    public int[] getBounds() {
        return this.bounds;
    }
    
    /**
     * For a static sprite that overlaps rect, this grows rect to cover the sprite, copies its
     * bounds into boundsOut and marks it for repaint.
     */
    public boolean clipTo(final int[] rect, final int[] boundsOut) {
        if (this.state == 0) {
            return false;
        }
        if (!BattleScreen.intersects(this.bounds, rect)) {
            return false;
        }
        // Growing rect means later sprites tested against the same rect also catch anything
        // overlapping this sprite.
        BattleScreen.unionRect(rect, this.bounds);
        System.arraycopy(this.bounds, 0, boundsOut, 0, 4);
        this.dirty = true;
        return true;
    }
    
    public void unfix() {
        if (this.state == 0) {
            return;
        }
        this.dirty = false;
    }
    
    public void fix() {
        if (this.state == 0) {
            return;
        }
        this.dirty = true;
    }
    
    /**
     * Animated constructor; animNo, frameNo and frameTick start at 0, so draw plays animation 0
     * from its first frame.
     */
    Sprite(final Layout animSet, final int posX, final int posY) {
        this.bounds = new int[4];
        this.posX = posX;
        this.posY = posY;
        this.animSet = animSet;
        this.state = 0;
    }
    
    public void setPos(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    public void setPosFrom(final int[] pos) {
        this.posX = pos[0];
        this.posY = pos[1];
    }
    
    public void hide(final int n) {
        this.posX = -1;
    }
    
    public void setPosY(final int posY) {
        this.posY = posY;
    }
    
    public void copyPosTo(final int[] pos) {
        pos[0] = this.posX;
        pos[1] = this.posY;
    }
    
    public int getPosX() {
        return this.posX;
    }
    
    public int getPosY() {
        return this.posY;
    }
    
    public void addDrawFlags(final int mask) {
        this.drawFlags |= mask;
    }
    
    public void removeDrawFlags(final int mask) {
        this.drawFlags &= ~mask;
    }
    
    public void resetDrawFlags(final int drawFlags) {
        this.drawFlags = drawFlags;
    }
    
    public int getDrawFlags() {
        return this.drawFlags;
    }
    
    void setAnimChecked(final int animNo) {
        // Out-of-range numbers are logged and ignored, leaving the current animation running.
        if (animNo < 0 || animNo >= this.animSet.animStarts.length) {
            System.out.println(new StringBuffer().append("ERROR0: Anim out of range ! No=").append(animNo).toString());
            return;
        }
        // Asking again for the animation already running does not restart it; setAnimForce always
        // restarts.
        if (animNo != this.animNo) {
            this.animNo = animNo;
            this.frameTick = (this.frameNo = 0);
            this.changed = true;
        }
    }
    
    void setAnimForce(final int animNo) {
        if (animNo < 0 || animNo >= this.animSet.animStarts.length) {
            System.out.println(new StringBuffer().append("ERROR1: Anim out of range ! No=").append(animNo).toString());
            return;
        }
        this.animNo = animNo;
        this.frameTick = (this.frameNo = 0);
        this.changed = true;
    }
    
    void setAnimReset(final int animNo) {
        if (animNo < 0 || animNo >= this.animSet.animStarts.length) {
            System.out.println(new StringBuffer().append("ERROR2: Anim out of range ! No=").append(animNo).toString());
            return;
        }
        this.animNo = animNo;
        // Jumps to the end of the last frame, so isAnimFinished is true at once: with 4 frames and
        // a last frame time of 3, frameNo becomes 3 and frameTick 2. An empty animation gives -1,
        // clamped to 0.
        if ((this.frameNo = this.animSet.frameCount(this.animNo) - 1) < 0) {
            this.frameNo = 0;
        }
        final int frameTime;
        if ((frameTime = this.animSet.frameTime(this.animNo, this.frameNo)) != 0) {
            this.frameTick = frameTime - 1;
        }
        else {
            this.frameTick = 0;
        }
        this.changed = true;
    }
    
    final int getAnimNo() {
        return this.animNo;
    }
    
    final int getAnimLength() {
        int total = 0;
        // Sums frame times up to the first zero time, which holds that frame forever: times 2, 3,
        // 0, 4 give 5.
        for (int frameCount = this.animSet.frameCount(this.animNo), i = 0; i < frameCount; ++i) {
            final int frameTime;
            total += (frameTime = this.animSet.frameTime(this.animNo, i));
            if (frameTime == 0) {
                break;
            }
        }
        return total;
    }
    
    final boolean isAnimFinished() {
        if (this.frameNo != this.animSet.frameCount(this.animNo) - 1) {
            return false;
        }
        final int frameTime;
        // A last frame with time 0 counts as finished as soon as it is reached.
        if ((frameTime = this.animSet.frameTime(this.animNo, this.frameNo)) != 0 && this.frameTick != frameTime - 1) {
            return false;
        }
        return true;
    }
    
    public final void draw(final Graphics graphics) {
        if (this.animSet == null) {
            return;
        }
        if ((this.drawFlags & 0x8000) != 0x0) {
            return;
        }
        final int posX = this.posX;
        final int posY = this.posY;
        final int drawFlags = this.drawFlags;
        // A non-negative frameTick means frame-by-frame play. Otherwise, a negative animNo draws
        // the single sprite frameNo, or nothing when frameNo is negative too.
        if (this.frameTick >= 0) {
            Layout.setGraphics(graphics);
            this.animSet.drawAnim(this.animNo, this.frameNo, posX, posY, drawFlags);
            return;
        }
        if (this.animNo < 0) {
            if (this.frameNo < 0) {
                return;
            }
            Layout.setGraphics(graphics);
            this.animSet.drawFrame(this.frameNo, posX, posY, drawFlags);
            return;
        }
        else {
            Layout.setGraphics(graphics);
            this.animSet.drawAnim(this.animNo, 0, posX, posY, drawFlags);
            return;
        }
    }
    
    final boolean advanceFrame() {
        // The return value means the sprite needs a redraw; during play it is true on every tick,
        // not only when the frame changes.
        final boolean wasChanged = this.changed;
        this.changed = false;
        if (this.animSet == null) {
            return wasChanged;
        }
        if ((this.drawFlags & 0x4000) != 0x0) {
            return wasChanged;
        }
        if (this.frameTick < 0) {
            return wasChanged;
        }
        final int frameTime;
        // A frame time of 0 holds the current frame, so the animation never moves past it.
        if ((frameTime = this.animSet.frameTime(this.animNo, this.frameNo)) == 0) {
            return wasChanged;
        }
        // With a frame time of 3, ticks take frameTick to 1 and 2 returning true, and the third
        // moves to the next frame with frameTick 0, wrapping after the last frame.
        ++this.frameTick;
        if (frameTime > this.frameTick) {
            return true;
        }
        this.frameTick = 0;
        ++this.frameNo;
        if (this.frameNo >= this.animSet.frameCount(this.animNo)) {
            this.frameNo = 0;
        }
        return true;
    }
    
    final int getFrameNo() {
        return this.frameNo;
    }
    
    /**
     * Shows the single frame frameNo of the layout, with no animation (the path draw and
     * computeBounds take when frameTick and animNo are both negative).
     */
    final void setFrame(final int frameNo) {
        this.animNo = -1;
        this.frameNo = frameNo;
        this.frameTick = -1;
        this.changed = true;
    }
    
    final int[] computeBounds() {
        if (this.animSet != null) {
            if ((this.drawFlags & 0x8000) != 0x0) {
                // Hidden sprites get an all-zero rectangle.
                BattleScreen.fillInts(this.bounds, 0, 4, 0);
            }
            else {
                final int drawFlags = this.drawFlags;
                final int posX = this.posX;
                final int posY = this.posY;
                if (this.frameTick >= 0) {
                    this.animSet.frameBounds(this.bounds, this.animNo, this.frameNo, posX, posY, drawFlags);
                }
                else if (this.animNo < 0) {
                    // When both animNo and frameNo are negative, the bounds keep their previous
                    // values.
                    if (this.frameNo >= 0) {
                        this.animSet.getFrameRect(this.bounds, this.frameNo, posX, posY, drawFlags);
                    }
                }
                else {
                    this.animSet.frameBounds(this.bounds, this.animNo, 0, posX, posY, drawFlags);
                }
            }
        }
        return this.bounds;
    }
    
    final int[] computeEndBounds() {
        if (this.animSet != null) {
            if ((this.drawFlags & 0x8000) != 0x0) {
                BattleScreen.fillInts(this.bounds, 0, 4, 0);
            }
            else {
                final int drawFlags = this.drawFlags;
                final int posX = this.posX;
                final int posY = this.posY;
                if (this.frameTick >= 0) {
                    // Differs from computeBounds only in frame-by-frame play, where it measures
                    // the last frame of the animation.
                    this.animSet.frameBounds(this.bounds, this.animNo, this.animSet.frameCount(this.animNo) - 1, posX, posY, drawFlags);
                }
                else if (this.animNo < 0) {
                    if (this.frameNo >= 0) {
                        this.animSet.getFrameRect(this.bounds, this.frameNo, posX, posY, drawFlags);
                    }
                }
                else {
                    this.animSet.frameBounds(this.bounds, this.animNo, 0, posX, posY, drawFlags);
                }
            }
        }
        return this.bounds;
    }
    
    private static int[] tmpBox = new int[4];
}
