/**
 * One record of an ItemTable: an item, a piece of equipment or a skill (binEN sections 1-3).
 * Fields a table does not use stay 0.
 */
final class ItemEntry {
    /**
     * Kept as read; getters mask most bytes and shorts to unsigned, but attack, defense, hpBonus
     * and bonusStat stay signed.
     */
    short id;
    /** Item class, equipment slot type (4 = weapon) or skill class. */
    byte type;
    /** Bit 0 usable in battle, bit 1 usable in the field; bits 2..6 are the list categories. */
    byte flags;
    byte target;
    /** Battle effect: 1..18 ailments and stat changes, 26/27 revive. */
    byte effect;
    /** Style: 2 restores HP, 3 restores MP; for a skill 0 physical, 1 magic damage. */
    byte mode;
    /** 0..4, 5 = none. */
    byte element;
    byte animation;
    /** Percent chance of the status effect or stat bonus. */
    byte chance;
    /**
     * apply restores this plus a random part below maxValue - minValue, so the result stays below
     * maxValue whenever maxValue exceeds minValue.
     */
    short minValue;
    short maxValue;
    byte minBonus;
    byte maxBonus;
    /** Stat raised by the bonus (28..35 for items, 0.. for equipment); -1 (255) for none. */
    byte bonusStat;
    /** Buy price, or the MP cost of a skill. */
    short price;
    short sellPrice;
    short attack;
    short defense;
    short hpBonus;
    /** Bit n set: hero n may equip or use it; for a skill, hero n learns it. */
    byte users;
    byte tier;
    byte group;
    /** Level at which a hero learns the skill; for an item, the item shop level that sells it. */
    byte rank;
    /**
     * One byte per ingredient id; loadIngredients copies them into a caller buffer.
     */
    byte[] ingredients;
    char[] name;
    char[] description;
}
