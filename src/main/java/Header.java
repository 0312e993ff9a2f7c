public final class Header {
    public byte type, minMp, lifeHigh, effect, speed, defense, cost;
    public byte range, targetType, animation, armor, tier, mana;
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
    public final int getLifeHigh() { return lifeHigh & 255; }
    public final int getEffect() { return effect & 255; }
    public final int getSpeed() { return speed & 255; }
    public final int getDefense() { return defense & 255; }
    public final int getCost() { return cost & 255; }
    public final int getRange() { return range & 255; }
    public final int getTargetType() { return targetType & 255; }
    /** Percent chance that the action's status change lands. */
    public final int getRate() { return rate; }
    /** Effect animation id of the action. */
    public final int getAnimation() { return animation & 255; }
}
