/**
 * Parses a block of quest records and answers lookups on them by quest id. load must run first;
 * each id-based method then finds the record with a linear scan and falls back to a fixed default
 * when the id is absent. Each record's stage rows hold a level group, an offset and a level, and
 * the static levelTable turns group plus offset into a world number, which getMapInfo,
 * findMapIndex and findEvent convert between. isAvailable and isUnlocked check a record's
 * prerequisites against Game.gameData, and both return true whenever debugMode is set.
 */
public final class QuestTable {
    /**
     * Base world number for each level group; the entries rise, which findMapIndex and both icon
     * ladders rely on when scanning from the top.
     */
    private static final int[] levelTable = new int[]{1, 10, 14, 22, 28, 34, 40, 46, 54};
    public ScriptData[] quests;
    /**
     * Scratch array shared by load and pickRandomMap; its eight slots match the eight bits of a
     * stage mask, and its contents do not outlast one call.
     */
    private static int[] mapIndexBuf = new int[8];
    public static boolean debugMode = false;

    QuestTable() {
    }

    /**
     * Reads a 2-byte record count at offset, then the records back to back. Each record holds
     * questId, rank, group, subGroup, rewardKind, rewardId, x, requiredQuest, flags, style,
     * levelFrom, levelTo and a stage mask, in 2,1,1,1,1,1,2,2,1,1,1,1,1 bytes. These are followed
     * by 3 bytes for each set mask bit, then a name and three description parts, each stored as a
     * length byte and 2 bytes per char.
     */
    public final void load(byte[] data, int offset) {
        int count = BattleScreen.readUnsignedShort(data, offset);
        offset += 2;
        this.quests = new ScriptData[count];

        for(int i = 0; i < count; ++i) {
            ScriptData record = new ScriptData();
            this.quests[i] = record;
            int pos = offset;
            byte[] arr = data;
            record.questId = (short)BattleScreen.readUnsignedShort(arr, pos);
            pos += 2;
            record.rank = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.group = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.subGroup = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.rewardKind = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.rewardId = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.x = (short)BattleScreen.readUnsignedShort(arr, pos);
            pos += 2;
            // Both x and requiredQuest are cast to short, so a stored 0xFFFF becomes -1, which the
            // >= 0 tests in isAvailable and isUnlocked treat as no limit.
            record.requiredQuest = (short)BattleScreen.readUnsignedShort(arr, pos);
            pos += 2;
            record.flags = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.style = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.levelFrom = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.levelTo = (byte)BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            int mask = BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            int rowCount = 0;
            int highest = 0;

            // Each set mask bit marks a stage row present in the data, e.g. mask 0x05 reads rows 0
            // and 2.
            for(int bit = 0; bit < 8; ++bit) {
                if ((mask & 1 << bit) != 0) {
                    mapIndexBuf[rowCount++] = bit;
                    highest = bit;
                }
            }

            // Rows run up to the highest set bit, and rows for clear bits stay all zero; with mask
            // 0x05 there are three rows, and row 1 is zeroed.
            record.stages = new byte[highest + 1][3];

            for(int j = 0; j < rowCount; ++j) {
                // mapIndexBuf was filled in ascending bit order, so the stage bytes in the data
                // follow that order.
                byte[] row = record.stages[mapIndexBuf[j]];
                row[0] = (byte)BattleScreen.readUnsignedByte(arr, pos);
                ++pos;
                row[1] = (byte)BattleScreen.readUnsignedByte(arr, pos);
                ++pos;
                row[2] = (byte)BattleScreen.readUnsignedByte(arr, pos);
                ++pos;
            }

            int len = BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.name = new char[len];

            for(int j = 0; j < len; ++j) {
                record.name[j] = (char)BattleScreen.readUnsignedShort(arr, pos);
                pos += 2;
            }

            // The three description parts are kept separate here; getDescChars joins them.
            record.description = new char[3][];
            len = BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.description[0] = new char[len];

            for(int j = 0; j < len; ++j) {
                record.description[0][j] = (char)BattleScreen.readUnsignedShort(arr, pos);
                pos += 2;
            }

            len = BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.description[1] = new char[len];

            for(int j = 0; j < len; ++j) {
                record.description[1][j] = (char)BattleScreen.readUnsignedShort(arr, pos);
                pos += 2;
            }

            len = BattleScreen.readUnsignedByte(arr, pos);
            ++pos;
            record.description[2] = new char[len];

            for(int j = 0; j < len; ++j) {
                record.description[2][j] = (char)BattleScreen.readUnsignedShort(arr, pos);
                pos += 2;
            }

            offset = pos;
        }

    }

    /**
     * Returns the first index whose questId matches, or -1; with duplicate ids, the id-based
     * lookups only reach the first record.
     */
    private int findQuest(int id) {
        int i = 0;
        while (i < this.quests.length) {
            if (this.quests[i].questId == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Picks a stage index uniformly among rows whose level-group byte is nonzero, which skips the
     * rows load left zeroed; an unknown id gives 0.
     */
    public final int pickRandomMap(int id) {
        int idx = this.findQuest(id);
        if (idx < 0)
            return 0;
        
        int count = 0;
        int next;
        int i = 0;
        while (i < this.quests[idx].stages.length) {
            if (this.quests[idx].stages[i][0] != 0) {
                next = count + 1;
                mapIndexBuf[count] = i;
            } else {
                next = count;
            }
            i++;
            count = next;
        }

        return mapIndexBuf[BattleScreen.randomBelow(count)];
    }

    /**
     * Fills out[0] with the world number and out[1] with the level for one stage row, e.g. row {2,
     * 3, 5} gives world 14 + 3 = 17 and level 5. Both outputs are zeroed first, so an unknown
     * quest or index prints a message and leaves 0 and 0.
     */
    public final void getMapInfo(int questId, int index, int[] out) {
        out[1] = 0;
        out[0] = 0;
        int idx = this.findQuest(questId);
        if (idx < 0) {
            System.out.println("!!Error: Unknown!!");
            return;
        }
        if (index >= this.quests[idx].stages.length) {
            System.out.println("!!Warning1!!:getMapofQuest q = " + questId + ",idx = " + index);
            return;
        }
        if (this.quests[idx].stages[index] == null) {
            System.out.println("!!Warning2!!:getMapofQuest q = " + questId + ",idx = " + index);
            return;
        }
        // The level-group byte must be 0 to 8 to index levelTable.
        int levelGroup = this.quests[idx].stages[index][0] & 255;
        int offset = this.quests[idx].stages[index][1] & 255;
        out[1] = this.quests[idx].stages[index][2] & 255;
        out[0] = levelTable[levelGroup] + offset;
    }

    /**
     * Reverses getMapInfo: it takes the highest levelTable entry not above world, then returns the
     * first row with that group and the remaining offset, e.g. world 17 matches group 2 with
     * offset 3. The level argument appears only in the warning; worlds below 1 and worlds without
     * a matching row return 0, the same value as a match at row 0.
     */
    public final int findMapIndex(int questId, int world, int level) {
        int questIdx = this.findQuest(questId);
        if (questIdx >= 0) {
            boolean found = false;
            int i = 0;
            for (i = levelTable.length-1; i >= 0; i--){
                if (world >= levelTable[i]) {
                    found = true;
                    break;
                }
            }
            if (found) {
                int offset = world - levelTable[i];
                for (int j = 0; j < this.quests[questIdx].stages.length; ++j) {
                    if (this.quests[questIdx].stages[j] != null) {
                        int group = this.quests[questIdx].stages[j][0] & 255;
                        int groupOffset = this.quests[questIdx].stages[j][1] & 255;
                        if (i == group && offset == groupOffset) {
                            return j;
                        }
                    }
                }
            }
        }
        System.out.println("WARNING(getMapIndexNumber):qst=" + questId + ",mapNo=" + world + ",hlp=" + level);
        return 0;
    }

    /**
     * Stage index of the quest's row for the current world and level (the row layout getMapInfo
     * reads), or -1 when the quest has no stage there.
     */
    public final int findEvent(int questId) {
        int idx = this.findQuest(questId);
        if (idx < 0) {
            return -1;
        }
        int world = GameFlow.instance.getWorld();
        int level = GameFlow.instance.getLevel();
        // Unlike findMapIndex, this also matches the level byte, e.g. row {2, 3, 5} matches only
        // at world 17 and level 5.
        for (int j = 0; j < this.quests[idx].stages.length; ++j) {
            byte[] row = this.quests[idx].stages[j];
            if (levelTable[row[0] & 255] + (row[1] & 255) == world && (row[2] & 255) == level) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Walks levelTable from the top and lowers the id by one per step, so levels 54 and up give
     * 133, 28 to 33 give 129, and 10 to 13 give 126. Below 10, level 3 gives 124 and any other
     * level gives 125.
     */
    public static int levelIconId(int level) {
        int iconId = 133;
        int i = levelTable.length - 1;
        while (i > 0){
            if (level >= levelTable[i]){
                return iconId;
            }
            --i;
            --iconId;
        }
        if (level == 3){
            return 124;
        }
        return 125;
    }

    /**
     * Uses the same ladder as levelIconId for levels 10 and up; below that, level 1 gives 120,
     * level 2 gives 123 and any other level gives 122.
     */
    public static int levelIconFallback(int level) {
        int iconId = 133;
        int i = levelTable.length - 1;
        while (i > 0) {
            if (level >= levelTable[i]) {
                return iconId;
            }
            --i;
            --iconId;
        }
        if (1 <= level && level < 2){
            return 120;
        }
        if (2 <= level && level < 3){
            return 123;
        }
        if (3 <= level && level < 1) {
            return 124;
        }
        if (1 <= level && level < 1) {
            return 121;
        }
        return 122;
    }

    public final char[] getNameChars(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            return this.quests[idx].name;
        }
        return null;
    }

    /**
     * Returns a new array holding the three description parts end to end, or null for an unknown
     * id.
     */
    public final char[] getDescChars(int id) {
        int idx = this.findQuest(id);
        if (idx < 0) {
            return null;
        }
        int len1 = this.quests[idx].description[0].length;
        int len2 = this.quests[idx].description[1].length;
        int len3 = this.quests[idx].description[2].length;
        char[] buf = new char[len1 + len2 + len3];
        System.arraycopy(this.quests[idx].description[0], 0, buf, 0, len1);
        System.arraycopy(this.quests[idx].description[1], 0, buf, len1, len2);
        System.arraycopy(this.quests[idx].description[2], 0, buf, len1 + len2, len3);
        return buf;
    }

    /**
     * Gives 125 plus the rank, e.g. rank 3 gives 128; an unknown id gives 126, the same as rank 1.
     */
    public final int getRankText(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            return this.quests[idx].rank - 1 + 126;
        }
        return 126;
    }

    public final int getGroup(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            return this.quests[idx].group;
        }
        return 0;
    }

    public final int getSubGroup(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            return this.quests[idx].subGroup;
        }
        return 0;
    }

    public final char[] getRewardName(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            // The rewardKind field chooses the source: 255 means none, 0 item names and 1 skill
            // names, with rewardId read as an unsigned index.
            if (this.quests[idx].rewardKind == 255) {
                return null;
            }
            if (this.quests[idx].rewardKind == 0) {
                return Game.items.getName(this.quests[idx].rewardId & 255);
            }
            if (this.quests[idx].rewardKind == 1) {
                return Game.skills.getName(this.quests[idx].rewardId & 255);
            }
        }
        return null;
    }

    /**
     * Kinds 0 and 1 both return the unsigned reward index, so the kind is needed to tell items
     * from skills; anything else gives -1.
     */
    public final int getRewardId(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            if (this.quests[idx].rewardKind == 255) {
                return -1;
            }
            if (this.quests[idx].rewardKind == 0) {
                return this.quests[idx].rewardId & 255;
            }
            if (this.quests[idx].rewardKind == 1) {
                return this.quests[idx].rewardId & 255;
            }
        }
        return -1;
    }

    /**
     * An unknown id gives 1 here and in getLevelTo.
     */
    public final int getLevelFrom(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            return this.quests[idx].levelFrom;
        }
        return 1;
    }

    public final int getLevelTo(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            return this.quests[idx].levelTo;
        }
        return 1;
    }

    /**
     * Returns the style byte read by load, or 0 for an unknown id.
     */
    public final int getMaxLevel(int id) {
        int idx = this.findQuest(id);
        if (idx >= 0) {
            return this.quests[idx].style;
        }
        return 0;
    }

    /**
     * quests is set only by load, so calling this or any lookup before load throws
     * NullPointerException.
     */
    public final int size() {
        return this.quests.length;
    }

    public final int getQuestId(int index) {
        return this.quests[index].questId;
    }

    /**
     * Works on a list index rather than an id. A record with subGroup 1 is hidden once it is
     * cleared; the remaining checks match isUnlocked.
     */
    public final boolean isAvailable(int index) {
        if (QuestTable.debugMode) {
            return true;
        }
        ScriptData record = this.quests[index];
        int id = record.questId;
        int type = record.subGroup;
        if (type == 1 && Game.gameData.isQuestCleared(id)) {
            return false;
        }
        id = record.x;
        type = record.requiredQuest;
        int flag = record.flags;
        int mainQuest = Game.gameData.getMainQuest();
        // Hides the quest while x is at least the main quest value, e.g. x 5 with main quest 3
        // hides it; a negative value on either side skips this check.
        if (id >= 0 && mainQuest >= 0 && id >= mainQuest){
            return false;
        }
        if (type >= 0 && !Game.gameData.isQuestCleared(type)){
            return false;
        }
        // Any nonzero flags byte requires game flag 4.
        if (flag != 0 && !Game.gameData.hasFlag(4)){
            return false;
        }
        return true;
    }

    /**
     * Applies the same prerequisite checks as isAvailable, looked up by id and without the cleared
     * test for subGroup 1; an unknown id counts as locked.
     */
    public final boolean isUnlocked(int id) {
        if (QuestTable.debugMode) {
            return true;
        }
        int idx = this.findQuest(id);
        if (idx >= 0) {
            int minId = this.quests[idx].x;
            int requiredQuest = this.quests[idx].requiredQuest;
            int flag = this.quests[idx].flags;
            int mainQuest = Game.gameData.getMainQuest();
            if (minId >= 0 && mainQuest >= 0 && minId >= mainQuest){
                return false;
            }
            if (requiredQuest >= 0 && !Game.gameData.isQuestCleared(requiredQuest)){
                return false;
            }
            if (flag != 0 && !Game.gameData.hasFlag(4)){
                return false;
            }
            return true;
        }
        return false;
    }
}
