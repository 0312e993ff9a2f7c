public final class Header {
    public byte type, minMp, kind, effect, minPower, maxPower, cost;
    public byte element, targetType, animation, armor, tier, mana;
    public char[] label;
    /**
     * weight and rate stay signed shorts; rate has a plain getter.
     */
    public short weight, rate;

    /**
     * The fields are stored as signed bytes. These getters return them unsigned, in 0..255.
     */
    public final int getType() { return type & 255; }
    public final int getMinMp() { return minMp & 255; }
    public final int getKind() { return kind & 255; }
    public final int getEffect() { return effect & 255; }
    public final int getMinPower() { return minPower & 255; }
    public final int getMaxPower() { return maxPower & 255; }
    public final int getCost() { return cost & 255; }
    public final int getElement() { return element & 255; }
    public final int getTargetType() { return targetType & 255; }
    /** Percent chance that the action's status change lands. */
    public final int getRate() { return rate; }
    /** Effect animation id of the action. */
    public final int getAnimation() { return animation & 255; }
}
