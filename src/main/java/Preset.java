final class Preset {
    byte state;
    byte level;
    int counter;
    byte[] tableBytes = new byte[6];
    PlayerStats cfg = new PlayerStats();

    // Sets level, stats and table bytes for the given preset id
    final void applyPreset(int id) {
        // An unknown id leaves every field as it was.
        switch (id) {
            default:
                break;
            case 0:
                level = 1; counter = 0;
                // Bytes 0..3 step by 29 in every preset; only byte 4 differs, going up by 16 per
                // id from 145 to 209.
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 145;
                state = 0;
                cfg.maxHp = 180; cfg.hp = 180; cfg.maxMp = 20; cfg.mp = 20;
                cfg.attack = 24; cfg.defense = 10; cfg.speed = 12;
                cfg.magic = 8; cfg.spirit = 12; cfg.luck = 7;
                break;
            case 1:
                level = 1; counter = 0;
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 161;
                state = 4;
                cfg.maxHp = 120; cfg.hp = 120; cfg.maxMp = 30; cfg.mp = 30;
                cfg.attack = 18; cfg.defense = 16; cfg.speed = 20;
                cfg.magic = 14; cfg.spirit = 15; cfg.luck = 7;
                break;
            case 2:
                level = 1; counter = 0;
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 177;
                state = 2;
                cfg.maxHp = 160; cfg.hp = 160; cfg.maxMp = 24; cfg.mp = 24;
                cfg.attack = 20; cfg.defense = 14; cfg.speed = 11;
                cfg.magic = 10; cfg.spirit = 13; cfg.luck = 7;
                break;
            case 3:
                level = 1; counter = 0;
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 193;
                state = -1;
                cfg.maxHp = 90; cfg.hp = 90; cfg.maxMp = 70; cfg.mp = 70;
                cfg.attack = 5; cfg.defense = 24; cfg.speed = 7;
                cfg.magic = 20; cfg.spirit = 7; cfg.luck = 10;
                break;
            case 4:
                // This preset starts at level 5, with counter at the experience total of that level.
                level = 5; counter = Game.gameData.getLevelExp(level);
                tableBytes[0] = 0; tableBytes[1] = 29; tableBytes[2] = 58;
                tableBytes[3] = 87; tableBytes[5] = (byte) 255; tableBytes[4] = (byte) 209;
                state = -1;
                cfg.maxHp = 480; cfg.hp = 480; cfg.maxMp = 15; cfg.mp = 15;
                cfg.attack = 55; cfg.defense = 5; cfg.speed = 45;
                cfg.magic = 3; cfg.spirit = 8; cfg.luck = 1;
                break;
        }
    }
}
