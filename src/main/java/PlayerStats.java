public final class PlayerStats {
    short hp;
    short maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short level;
    short exp;
    short gold;
    short keys;

    /**
     * Capped at maxHp only from above. Compound assignment narrows to short, so a large sum wraps.
     */
    final void addHp(int n) {
        hp += n;
        hp = (short) Math.min(hp, maxHp);
        Game.postEvent(11, false);
    }

    final void addMp(int n) {
        mp += n;
        mp = (short) Math.min(mp, maxMp);
        Game.postEvent(11, false);
    }
}
