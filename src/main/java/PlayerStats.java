/**
 * Holds one unit's stats as shorts; addHp and addMp raise the current value, cap it at the maximum
 * and play sound 11.
 */
public final class PlayerStats {
    short hp;
    short maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short level;
    short speed;
    short magic;
    short spirit;
    short luck;
    /** Definition-record stats (Board.loadMonsterDefs, Monster, CardScreen). */
    short minHp;
    short minMp;
    short range;

    final void addHp(int amount) {
        hp += amount;
        // Math.min applies the cap: hp 90, maxHp 100 and amount 20 give 100.
        hp = (short) Math.min(hp, maxHp);
        Game.playSound(11, false);
    }

    final void addMp(int amount) {
        mp += amount;
        mp = (short) Math.min(mp, maxMp);
        Game.playSound(11, false);
    }
}
