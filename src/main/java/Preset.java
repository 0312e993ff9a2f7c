/**
 * Preset holds one character's starting level, experience, state byte, six table bytes and stats,
 * and applyPreset overwrites all of them for ids 0 to 4. Every preset writes the same table bytes
 * 0, 29, 58, 87 and 255, and differs only in byte 4, the state and the stats. Id 4 alone reads its
 * experience from Game.gameData, so that data must be ready before it is applied.
 */
final class Preset {
    byte state;
    byte level;
    int exp;
    /**
     * Each preset writes all six entries, so no byte from an earlier preset is left behind.
     */
    byte[] tableBytes = new byte[6];
    PlayerStats stats = new PlayerStats();

    // Sets level, stats and table bytes for the given preset id
    final void applyPreset(int id) {
        // Any id outside 0 to 4 falls to default and changes nothing, so the object keeps whatever
        // values it held before.
        switch (id) {
            default:
                break;
            case 0:
                level = 1; exp = 0;
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                // The casts store 255 and 145 as the signed bytes -1 and -111, so readers must
                // mask with 255 to get them back.
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 145;
                state = 0;
                // hp and mp start equal to their maximums.
                stats.maxHp = 180; stats.hp = 180; stats.maxMp = 20; stats.mp = 20;
                stats.attack = 24; stats.defense = 10; stats.speed = 12;
                stats.magic = 8; stats.spirit = 12; stats.luck = 7;
                break;
            case 1:
                level = 1; exp = 0;
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 161;
                state = 4;
                stats.maxHp = 120; stats.hp = 120; stats.maxMp = 30; stats.mp = 30;
                stats.attack = 18; stats.defense = 16; stats.speed = 20;
                stats.magic = 14; stats.spirit = 15; stats.luck = 7;
                break;
            case 2:
                level = 1; exp = 0;
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 177;
                state = 2;
                stats.maxHp = 160; stats.hp = 160; stats.maxMp = 24; stats.mp = 24;
                stats.attack = 20; stats.defense = 14; stats.speed = 11;
                stats.magic = 10; stats.spirit = 13; stats.luck = 7;
                break;
            case 3:
                level = 1; exp = 0;
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 193;
                // Presets 3 and 4 both use state -1.
                state = -1;
                stats.maxHp = 90; stats.hp = 90; stats.maxMp = 70; stats.mp = 70;
                stats.attack = 5; stats.defense = 24; stats.speed = 7;
                stats.magic = 20; stats.spirit = 7; stats.luck = 10;
                break;
            case 4:
                // This preset starts at level 5, with exp at the experience total of that level.
                level = 5; exp = Game.gameData.getLevelExp(level);
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 209;
                state = -1;
                stats.maxHp = 480; stats.hp = 480; stats.maxMp = 15; stats.mp = 15;
                stats.attack = 55; stats.defense = 5; stats.speed = 45;
                stats.magic = 3; stats.spirit = 8; stats.luck = 1;
                break;
        }
    }
}
