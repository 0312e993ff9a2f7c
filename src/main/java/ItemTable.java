/**
 * The item, equipment and skill tables (binEN sections 1, 2 and 3 each fill one instance). Every
 * getter takes an id and reads entries[id % entries.length].
 */
final class ItemTable {
    ItemEntry[] entries;

    /**
     * Reads a little-endian count, then count records of: s16 id, u8 type, flags, target, effect,
     * mode, element, animation, chance, u16 minValue, maxValue, u8 minBonus, maxBonus, s8 bonusStat,
     * u16 price, sellPrice, s16 attack, defense, hpBonus, u8 users, tier, group, rank, u8 n and n
     * ingredient ids, then the name and the description, each a u8 length and that many LE chars.
     */
    final void load(byte[] data, int offset) {
        int count = BattleScreen.readUnsignedShort(data, offset);
        offset += 2;
        entries = new ItemEntry[count];
        for (int i = 0; i < count; i++) {
            ItemEntry e = new ItemEntry();
            entries[i] = e;
            e.id = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.type = data[offset++];
            e.flags = data[offset++];
            e.target = data[offset++];
            e.effect = data[offset++];
            e.mode = data[offset++];
            e.element = data[offset++];
            e.animation = data[offset++];
            e.chance = data[offset++];
            e.minValue = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.maxValue = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.minBonus = data[offset++];
            e.maxBonus = data[offset++];
            e.bonusStat = data[offset++];
            e.price = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.sellPrice = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.attack = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.defense = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.hpBonus = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            e.users = data[offset++];
            e.tier = data[offset++];
            e.group = data[offset++];
            e.rank = data[offset++];
            e.ingredients = new byte[BattleScreen.readUnsignedByte(data, offset++)];
            for (int j = 0; j < e.ingredients.length; j++) {
                e.ingredients[j] = data[offset++];
            }
            e.name = new char[BattleScreen.readUnsignedByte(data, offset++)];
            for (int j = 0; j < e.name.length; j++) {
                e.name[j] = BattleScreen.readChar(data, offset);
                offset += 2;
            }
            e.description = new char[BattleScreen.readUnsignedByte(data, offset++)];
            for (int j = 0; j < e.description.length; j++) {
                e.description[j] = BattleScreen.readChar(data, offset);
                offset += 2;
            }
        }
    }

    private ItemEntry get(int id) {
        // Ids wrap: with 10 entries, id 13 reads entry 3. A negative id gives a negative index and
        // throws; an empty table throws ArithmeticException.
        return entries[id % entries.length];
    }

    final char[] getName(int id) {
        return get(id).name;
    }

    final char[] getDescription(int id) {
        return get(id).description;
    }

    /** Copies the description into buffer and returns its length. */
    final int writeDescription(int id, char[] buffer) {
        char[] text = get(id).description;
        // buffer must hold at least text.length chars, or arraycopy throws.
        System.arraycopy(text, 0, buffer, 0, text.length);
        return text.length;
    }

    final int targetOf(int id) {
        return get(id).target & 0xff;
    }

    final int effectOf(int id) {
        return get(id).effect & 0xff;
    }

    final int styleOf(int id) {
        return get(id).mode & 0xff;
    }

    final int getElement(int id) {
        return get(id).element & 0xff;
    }

    final int animationOf(int id) {
        return get(id).animation & 0xff;
    }

    final int chanceOf(int id) {
        return get(id).chance & 0xff;
    }

    final int getMinPower(int id) {
        // Masked to 0..65535, so a stored -1 reads as 65535.
        return get(id).minValue & 0xffff;
    }

    final int getMaxPower(int id) {
        return get(id).maxValue & 0xffff;
    }

    /** Style 2 restores HP. */
    final boolean healsHp(int id) {
        return styleOf(id) == 2;
    }

    /** Style 3 restores MP. */
    final boolean healsMp(int id) {
        return styleOf(id) == 3;
    }

    /** Buy price; for a skill the MP cost. */
    final int getPrice(int id) {
        return get(id).price & 0xffff;
    }

    /** Sell price. */
    final int getSellPrice(int id) {
        return get(id).sellPrice & 0xffff;
    }

    /** True when any bit of mask is set in the entry's flags (4, 56 and 64 are list categories). */
    final boolean hasFlag(int id, int mask) {
        return (get(id).flags & mask) != 0;
    }

    /** Usable in battle. */
    final boolean isBattleUsable(int id) {
        return (get(id).flags & 1) != 0;
    }

    /** Usable from the field menu. */
    final boolean isUsable(int id) {
        return (get(id).flags & 2) != 0;
    }

    /** Whether hero may equip or use the entry; for a skill, whether the hero learns it. */
    final boolean isCompatible(int id, int hero) {
        return (get(id).users >> hero & 1) != 0;
    }

    final int getCategory(int id) {
        return get(id).type & 0xff;
    }

    final int getAtkBonus(int id) {
        // Not masked: attack, defense and HP bonuses stay signed and can be negative.
        return get(id).attack;
    }

    final int getDefBonus(int id) {
        return get(id).defense;
    }

    final int getHpBonus(int id) {
        return get(id).hpBonus;
    }

    /** The stat index the bonus goes to, or -1 for none. */
    final int getBonusStat(int id) {
        // Signed byte, so a stored 255 reads as -1 for none.
        return get(id).bonusStat;
    }

    final int getBonus(int id) {
        // Returns only minBonus; maxBonus is read only by apply.
        return get(id).minBonus & 0xff;
    }

    /** Tier of a material; above 0 it picks the icon 89 + tier. */
    final int getTier(int id) {
        return get(id).tier & 0xff;
    }

    final int getGroup(int id) {
        return get(id).group & 0xff;
    }

    /** Ids of the skills unit learns on reaching its current level (rank is that level). */
    final int[] getSkillsLearnedAt(int unit) {
        int level = Game.gameData.getLevel(unit);
        int count = 0;
        // Two passes: the first counts matches so the result has exact length, and both loops must
        // test the same condition. The ids returned are table indices, not the stored id field.
        for (int i = 0; i < entries.length; i++) {
            if (isCompatible(i, unit) && (entries[i].rank & 0xff) == level) {
                count++;
            }
        }
        int[] ids = new int[count];
        count = 0;
        for (int i = 0; i < entries.length; i++) {
            if (isCompatible(i, unit) && (entries[i].rank & 0xff) == level) {
                ids[count++] = i;
            }
        }
        return ids;
    }

    /** Copies the recipe into ids and returns the ingredient count. */
    final int loadIngredients(int id, byte[] ids) {
        byte[] list = get(id).ingredients;
        // ids must hold at least list.length bytes, or arraycopy throws.
        System.arraycopy(list, 0, ids, 0, list.length);
        return list.length;
    }

    /**
     * Applies the entry to the first count heroes: style 2 restores HP and style 3 MP by
     * minValue plus a random part below maxValue - minValue; then, with chance percent, the bonus
     * stat (28 max HP up to 9999, 29 max MP up to 999, 30..35 attack, defense, speed, magic,
     * spirit, luck up to 999) rises by minBonus plus a random part below maxBonus - minBonus.
     */
    final void apply(int id, PlayerStats[] heroes, int count) {
        ItemEntry e = get(id);
        // Charms 159/160 and skills 72/73 start the encounter effect for minValue steps instead
        // (flags as NumberUtil.showFlagged reads them: 0x4000 item, 0x8000 no encounters).
        if (this == Game.items ? id == 159 || id == 160 : this == Game.skills && (id == 72 || id == 73)) {
            // The 0x3fff mask keeps the step count below the flag bits: item 160 with minValue 100
            // gives 100 | 0x4000 | 0x8000 = 0xC064.
            Game.gameData.startEffect((e.minValue & 0x3fff) | (this == Game.items ? 0x4000 : 0) | (id == 160 || id == 73 ? 0x8000 : 0));
            return;
        }
        for (int i = 0; i < count; i++) {
            PlayerStats hero = heroes[i];
            // Rolled separately for each hero. With min 50 and max 80 the amount is 50..79; with
            // max at or below min it is exactly min.
            int min = e.minValue & 0xffff;
            int max = e.maxValue & 0xffff;
            int value = min;
            if (max > min) {
                value += BattleScreen.randomBelow(max - min);
            }
            switch (e.mode & 0xff) {
                case 2:
                    hero.addHp(value);
                    break;
                case 3:
                    hero.addMp(value);
                    break;
                default:
                    break;
            }
            // Rolled separately for each hero, so one use may raise some heroes and not others.
            if (BattleScreen.chance(e.chance & 0xff)) {
                int minBonus = e.minBonus & 0xff;
                int maxBonus = e.maxBonus & 0xff;
                int bonus = minBonus;
                if (maxBonus > minBonus) {
                    bonus += BattleScreen.randomBelow(maxBonus - minBonus);
                }
                // Masked so 255 (none) falls to default; stats outside 28..35 change nothing.
                switch (e.bonusStat & 0xff) {
                    case 28:
                        // Math.min caps the stat, and a value already above the cap is pulled down
                        // to it. The cap keeps the short cast exact.
                        hero.maxHp = (short) Math.min(hero.maxHp + bonus, 9999);
                        break;
                    case 29:
                        hero.maxMp = (short) Math.min(hero.maxMp + bonus, 999);
                        break;
                    case 30:
                        hero.attack = (short) Math.min(hero.attack + bonus, 999);
                        break;
                    case 31:
                        hero.defense = (short) Math.min(hero.defense + bonus, 999);
                        break;
                    case 32:
                        hero.speed = (short) Math.min(hero.speed + bonus, 999);
                        break;
                    case 33:
                        hero.magic = (short) Math.min(hero.magic + bonus, 999);
                        break;
                    case 34:
                        hero.spirit = (short) Math.min(hero.spirit + bonus, 999);
                        break;
                    case 35:
                        hero.luck = (short) Math.min(hero.luck + bonus, 999);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
