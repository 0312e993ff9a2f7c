/**
 * binEN section 8: the item lists shown on the monster cards and the enemy lists that random
 * encounters draw from.
 */
final class ItemLists {
    /**
     * Parallel arrays: dropKeys[i] is monster id times 10 plus level, and dropItems[i] holds its
     * item ids.
     */
    private static int[] dropKeys;
    private static int[][] dropItems;
    /**
     * Parallel arrays: areaKeys[i] is world times 256 plus level, and areaEnemies[i] holds its
     * enemy list.
     */
    private static int[] areaKeys;
    private static int[][] areaEnemies;

    private ItemLists() {
    }

    /**
     * Reads a LE u16 count of item lists, each s16 monster id, u8 level, u8 n, n LE s16 item ids;
     * then a LE u16 count of encounter areas, each u8 world, u8 level, u8 n, n LE s16 enemies
     * (enemy id times 10 plus its level).
     */
    static void load(byte[] data, int offset) {
        int count = BattleScreen.readUnsignedShort(data, offset);
        offset += 2;
        dropKeys = new int[count];
        dropItems = new int[count][];
        for (int i = 0; i < count; i++) {
            int id = BattleScreen.readShort(data, offset);
            offset += 2;
            // Same key getItems builds: monster 12 at level 3 gives 123. Keys stay distinct only
            // for levels 0..9.
            dropKeys[i] = id * 10 + BattleScreen.readUnsignedByte(data, offset++);
            dropItems[i] = new int[BattleScreen.readUnsignedByte(data, offset++)];
            for (int j = 0; j < dropItems[i].length; j++) {
                dropItems[i][j] = BattleScreen.readShort(data, offset);
                offset += 2;
            }
        }
        count = BattleScreen.readUnsignedShort(data, offset);
        offset += 2;
        areaKeys = new int[count];
        areaEnemies = new int[count][];
        for (int i = 0; i < count; i++) {
            int world = BattleScreen.readUnsignedByte(data, offset++);
            // Level is one byte, so each world and level pair gets its own key: world 2, level 5
            // gives 517.
            areaKeys[i] = world * 256 + BattleScreen.readUnsignedByte(data, offset++);
            areaEnemies[i] = new int[BattleScreen.readUnsignedByte(data, offset++)];
            for (int j = 0; j < areaEnemies[i].length; j++) {
                areaEnemies[i][j] = BattleScreen.readShort(data, offset);
                offset += 2;
            }
        }
    }

    /** The items the monster of this id and level can drop, or null when it has no list. */
    static int[] getItems(int monsterId, int level) {
        for (int i = 0; i < dropKeys.length; i++) {
            if (dropKeys[i] == monsterId * 10 + level) {
                return dropItems[i];
            }
        }
        return null;
    }

    /**
     * A random encounter for the current world and level (area 0 when none matches): a random
     * pattern, each enemy picked at random from the area's list.
     */
    static Region createDefaultRegion() {
        int key = GameFlow.instance.getWorld() * 256 + GameFlow.instance.getLevel();
        // Fallback area; at least one area must be loaded, or the lookup below indexes an empty
        // array.
        int area = 0;
        for (int i = 0; i < areaKeys.length; i++) {
            if (areaKeys[i] == key) {
                area = i;
                // Stops at the first match, so a later duplicate key is never used.
                break;
            }
        }
        Region region = new Region();
        // The pattern is an index into Focusable.unitSizes; getCountFor gives how many enemies it
        // holds.
        region.pattern = (byte) BattleScreen.randomBelow(Focusable.unitSizes.length);
        int count = BattleScreen.getCountFor(region.pattern);
        region.enemyIds = new int[count];
        for (int i = 0; i < count; i++) {
            region.enemyIds[i] = areaEnemies[area][BattleScreen.randomBelow(areaEnemies[area].length)];
        }
        region.type = 0;
        region.turn = 0;
        return region;
    }
}
