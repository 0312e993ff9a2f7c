import javax.microedition.lcdui.Graphics;

/**
 * One effect animation played over a battle slot: animation kind of the effect image, drawn on the
 * target sprite. Board starts one per targeted slot and waits for them before the damage popups;
 * text popups follow its target while it runs.
 */
final class BattleEffect {
    private final int kind;
    private final Sprite sprite;
    private Sprite target;
    private boolean done;
    private final int[] point = new int[2];

    /** actor, source, hitLevel and slot name the action; only kind picks the animation. */
    BattleEffect(int actor, Sprite source, int kind, int hitLevel, int slot) {
        this.kind = kind;
        // The image is always effect record 0, so EffectPool.init must have run before an effect
        // is built.
        this.sprite = new Sprite(EffectPool.image(0), 0, 0);
    }

    /** The variant is not used by the effect itself. */
    BattleEffect(int actor, Sprite source, int kind, int hitLevel, int slot, int variant) {
        this(actor, source, kind, hitLevel, slot);
    }

    final void setTarget(Sprite target) {
        this.target = target;
    }

    /** Adds draw flags; 0x8000 hides the effect until start. */
    final void setFlags(int flags) {
        this.sprite.addDrawFlags(flags);
    }

    final void clearFlags(int flags) {
        this.sprite.removeDrawFlags(flags);
    }

    /** Plays the animation from its first frame on the target. */
    final void start() {
        this.done = false;
        if (this.target != null) {
            // The position is copied once here, so the drawn effect stays put if the target moves
            // later. Only getTargetPoint follows the target.
            this.sprite.setPos(this.target.getPosX(), this.target.getPosY());
        }
        this.sprite.setAnimForce(this.kind);
    }

    final int getKind() {
        return this.kind;
    }

    final boolean isDone() {
        return this.done;
    }

    /** Advances the animation one tick (called once a frame); true once it has played through. */
    final boolean isFinished() {
        // While bit 0x8000 is set the effect neither advances nor finishes, so a caller waiting on
        // it waits until clearFlags removes the bit.
        if (!this.done && (this.sprite.getDrawFlags() & 0x8000) == 0) {
            if (this.sprite.isAnimFinished()) {
                this.done = true;
            } else {
                this.sprite.advanceFrame();
            }
        }
        return this.done;
    }

    final boolean isHidden() {
        return (this.sprite.getDrawFlags() & 0x8000) != 0;
    }

    /** Screen point {x, top} of the target while the effect runs, or null without a target. */
    final int[] getTargetPoint() {
        if (this.target == null) {
            return null;
        }
        // The same array is refilled and returned on every call, so copy the values before calling
        // again.
        this.point[0] = this.target.getPosX();
        this.point[1] = this.target.computeBounds()[1];
        return this.point;
    }

    final void paint(Graphics g) {
        if (!this.done) {
            this.sprite.draw(g);
        }
    }

    /** Effects have only the front layer (1); other layers draw nothing. */
    final void paintLayer(Graphics g, int layer) {
        if (layer == 1) {
            paint(g);
        }
    }

    final void dispose() {
        // After dispose, paint draws nothing and isFinished returns true at once.
        this.done = true;
        this.target = null;
    }
}
