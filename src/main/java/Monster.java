/**
 * Creates a battle enemy from the first entry in Board.monsterDefs whose monsterId and level
 * match, falling back to entry 0. It rolls current HP and MP between the definition's minimum and
 * maximum and fixes them as the maxima. Stat getters scale the definition's values by per-stat
 * percent multipliers and by 70% while weakened. addStatBonus adjusts the multipliers within
 * limits, and setHp and setMp keep the pools between 0 and their rolled maxima.
 */
final class Monster {
    int hp;
    int mp;
    /**
     * Set to the rolled starting HP, not the definition's maximum, so setHp can never raise HP
     * above the roll.
     */
    int maxHp;
    int maxMp;
    PlayerData template;
    /**
     * Position of the matched definition; it stays 0 when the fallback is used.
     */
    int index;
    /**
     * Six percent values starting at 100. Slots 0 to 4 scale attack, defense, speed, magic and
     * luck, and slot 5 is only ever set outright.
     */
    int[] statMultipliers;
    /**
     * addStatBonus sets a stat's slot to 1.
     */
    int[] rateTurns;
    boolean weakened;

    /**
     * Takes the first entry that matches both monsterId and level. If none matches, it prints a message
     * and falls back to entry 0.
     */
    Monster(int monsterId, int level) {
        int entry = 0;
        while (true) {
            if (entry >= Board.monsterDefs.length) {
                break;
            } else if (Board.monsterDefs[entry].monsterId == monsterId && Board.monsterDefs[entry].level == level) {
                this.template = Board.monsterDefs[entry];
                this.index = entry;
                break;
            } else {
                entry++;
            }
        }
        if (entry >= Board.monsterDefs.length) {
            System.out.println("cEnmy ERROR!!");
            this.template = Board.monsterDefs[0];
        }
        // HP bounds are read as unsigned 16-bit values, e.g. min 100 and max 150 give 100 +
        // randomBelow(50). When max is not above min, HP is just the minimum.
        int hpRandom = (this.template.stats.maxHp & 0xffff) - (this.template.stats.minHp & 0xffff);
        this.hp = this.template.stats.minHp & 0xffff;
        if (hpRandom > 0) {
            this.hp += BattleScreen.randomBelow(hpRandom);
        }
        // MP bounds are used without a mask, as signed shorts.
        int mpRandom = this.template.stats.maxMp - this.template.stats.minMp;
        this.mp = this.template.stats.minMp;
        if (mpRandom > 0) {
            this.mp += BattleScreen.randomBelow(mpRandom);
        }
        this.maxHp = this.hp;
        this.maxMp = this.mp;
        this.statMultipliers = new int[6];
        this.rateTurns = new int[6];
        for (int i = 0; i < 6; i++) {
            this.statMultipliers[i] = 100;
        }
    }

    // Stat values are scaled by the percent multiplier and cut to 70% while weakened
    final int getAttack() {
        int power = this.template.stats.attack * this.statMultipliers[0];
        if (this.weakened) {
            power *= 70;
        } else {
            power *= 100;
        }
        // Both percentages are applied at once, then divided by 10000. For example, attack 50 with
        // multiplier 120 gives 50 * 120 * 70 / 10000 = 42 when weakened and 60 otherwise, with the
        // result truncated.
        return power / 10000;
    }

    final int getDefense() {
        int power = this.template.stats.defense * this.statMultipliers[1];
        if (this.weakened) {
            power *= 70;
        } else {
            power *= 100;
        }
        return power / 10000;
    }

    final int getSpeed() {
        int power = this.template.stats.speed * this.statMultipliers[2];
        if (this.weakened) {
            power *= 70;
        } else {
            power *= 100;
        }
        return power / 10000;
    }

    final int getMagic() {
        int power = this.template.stats.magic * this.statMultipliers[3];
        if (this.weakened) {
            power *= 70;
        } else {
            power *= 100;
        }
        return power / 10000;
    }

    final int getLuck() {
        int power = this.template.stats.luck * this.statMultipliers[4];
        if (this.weakened) {
            power *= 70;
        } else {
            power *= 100;
        }
        return power / 10000;
    }

    /**
     * Range ignores the multipliers and applies only the 70% cut, e.g. range 10 weakened gives 700
     * / 100 = 7.
     */
    final int getRange() {
        short range = this.template.stats.range;
        int power;
        if (this.weakened) {
            power = range * 70;
        } else {
            power = range * 100;
        }
        return power / 100;
    }

    final int getLevel() {
        // The level byte is read unsigned, so stored values 0 to 255 come back non-negative.
        return this.template.level & 0xff;
    }

    final int getResistance(int j) {
        return this.template.resistances[j] & 0xff;
    }

    final void setHp(int hp) {
        this.hp = hp;
        // Clamping to 0 and then to maxHp keeps the result in 0..maxHp, e.g. setHp(-5) gives 0 and
        // setHp(999) with maxHp 80 gives 80.
        this.hp = Math.max(0, this.hp);
        this.hp = Math.min(this.maxHp, this.hp);
    }

    final void setMp(int mp) {
        this.mp = mp;
        this.mp = Math.max(0, this.mp);
        this.mp = Math.min(this.maxMp, this.mp);
    }

    /**
     * Stat 5 is set outright. The others add amount and are clamped to 200 at the top and to 50 at
     * the bottom, or to 0 for stats 2 and 3. Either way the stat is marked in rateTurns.
     */
    final void addStatBonus(int stat, int amount) {
        if (stat == 5) {
            this.statMultipliers[stat] = amount;
        } else {
            // Example: stat 0 at 180 plus 40 becomes 220 and is cut to 200. Stat 2 at 30 minus 50
            // becomes -20 and is raised to 0, while stat 0 would stop at 50.
            this.statMultipliers[stat] = this.statMultipliers[stat] + amount;
            int lower = 50;
            if (stat == 2 || stat == 3) {
                lower = 0;
            }
            if (this.statMultipliers[stat] > 200) {
                this.statMultipliers[stat] = 200;
            } else if (this.statMultipliers[stat] < lower) {
                this.statMultipliers[stat] = lower;
            }
        }
        this.rateTurns[stat] = 1;
    }

    final boolean hasFlag(int flag) {
        // True when any bit of the mask is set in the definition's flags.
        return (this.template.flags & flag) != 0;
    }

    /** The definition's element; 5 means none. */
    final int getElement() {
        return this.template.element;
    }

    /** Item id of drop slot i (0..2) of the definition. */
    final int getDrop(int i) {
        return this.template.drops[i] & 0xff;
    }
}
