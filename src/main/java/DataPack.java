/**
 * Loads one pack resource into memory and serves files from it. selectQuestPack maps a quest id to
 * a pack id, loads the resource named /ev_ plus three digits, and parseIndex builds offset tables
 * for its keys and values. readFile and findRecord then search those tables, so both return null
 * until a pack is loaded. All state is static and shared, and reset drops it.
 */
public final class DataPack {
    /**
     * Pack id currently held in dtaBuf, or 0 when none is loaded; selectQuestPack skips reloading
     * when the mapped id equals it.
     */
    private static int loadedPack;
    private static int rows;
    private static byte[] dtaBuf;
    /**
     * Offset in dtaBuf of each key's 2-byte length prefix; the key bytes start 2 past it.
     */
    private static int[] keyTbl;
    /**
     * Offset in dtaBuf of each value's 4-byte length prefix; the value bytes start 4 past it.
     */
    private static int[] valTbl;
    
    /**
     * 文件名形式：/ev_XXX
     */
    private static char[] packName = new char[]{'/', 'e', 'v', '_', '0', '0', '0'};

    /**
     * 根据事件编号和stage编号从数据包中取出文件数据
     */
    static byte[] readFile(int area, int stage) {
        // Writes the three digits of area into name positions 5 to 7 and those of stage into 9 to
        // 11, e.g. area 7 and stage 12 give 007 and 012; larger values keep only their last three
        // digits.
        GameFlow.eventFileName[5] = (char)(48 + area / 100 % 10);
        GameFlow.eventFileName[6] = (char)(48 + area / 10 % 10);
        GameFlow.eventFileName[7] = (char)(48 + area % 10);
        GameFlow.eventFileName[9] = (char)(48 + stage / 100 % 10);
        GameFlow.eventFileName[10] = (char)(48 + stage / 10 % 10);
        GameFlow.eventFileName[11] = (char)(48 + stage % 10);
        int row = -1;
        for (int i = 0; i < rows; ++i) {
            // Compares the key bytes just past the length prefix with the name from its second
            // char onward; the first key whose leading bytes all match is used.
            int ofs = keyTbl[i] + 2;
            boolean matches = true;
            for (int j = 0; j < GameFlow.eventFileName.length-1; ++j) {
                if (dtaBuf[ofs + j] != (int)GameFlow.eventFileName[j+1]){
                    matches = false;
                    break;
                }
            }
            if (matches) {
                row = i;
                break;
            }
        }
        if (row < 0)
            return null;
        
        // The value begins with a 4-byte size, and the bytes after it are copied into a new array,
        // so callers can change the result without touching the pack buffer.
        int size = BattleScreen.readInt(dtaBuf, valTbl[row]);
        byte[] data = new byte[size];
        System.arraycopy(dtaBuf, valTbl[row] + 4, data, 0, size);
        return data;
    }

    /**
     * Scans values whose key byte at offset 3 is 104. Each such value is a count byte followed by
     * that many chains, and each chain is a key byte, an entry count and that many 10-byte
     * entries. For the first chain whose key equals id, it sets out[0] to the entry count and
     * out[1] to the offset of the first entry, then returns the shared buffer itself. Otherwise
     * out[0] stays 0 and the result is null; out needs at least two slots.
     */
    static byte[] findRecord(int id, int[] out) {
        byte[] buf;
        int tmp;
        int chain;
        int chains;
        out[0] = 0;
        for (int i = 0; i < rows; ++i) {
            if ((buf = dtaBuf)[keyTbl[i] + 3] == 104) {
                int start = valTbl[i] + 4;
                int pos = start + 1;
                chains = buf[start] & 255;
                for (chain = 0; chain < chains; ++chain) {
                    buf = dtaBuf;
                    tmp = pos + 1;
                    int key = buf[pos] & 255;
                    buf = dtaBuf;
                    pos = tmp + 1;
                    tmp = buf[tmp] & 255;
                    if (key == id) {
                        out[0] = tmp;
                        out[1] = pos;
                        return dtaBuf;
                    }
                    // Skips this chain's entries, e.g. a count of 3 advances 30 bytes to the next
                    // chain's key.
                    pos += tmp * 10;
                }
            }
        }
        return null;
    }

    /**
     * Reads one byte of row count, then every key as a 2-byte length plus bytes, then every value
     * as a 4-byte length plus bytes, and records where each prefix sits.
     */
    private static void parseIndex() {
        int off = 0;
        rows = BattleScreen.readUnsignedByte(dtaBuf, 0);
        ++off;
        keyTbl = new int[rows];
        valTbl = new int[rows];
        for (int i = 0; i < rows; ++i) {
            keyTbl[i] = off;
            // Key lengths are taken as signed 16-bit values.
            short len = (short)BattleScreen.readShort(dtaBuf, off);
            off += 2;
            off += len;
        }
        for (int i = 0; i < rows; ++i) {
            valTbl[i] = off;
            int len = BattleScreen.readInt(dtaBuf, off);
            off += 4;
            off += len;
        }
    }

    /**
     * Maps a quest id to the pack it shares, e.g. 103 uses pack 102 and 210 uses pack 200;
     * ids below 100 leave the current pack unchanged.
     */
    static boolean selectQuestPack(int questId) {
        if (questId >= 100) {
            int id;
            if (questId <= 101) {
                id = 100;
            } else if (questId <= 105) {
                id = 102;
            } else if (questId <= 107) {
                id = 106;
            } else if (200 <= questId && questId <= 214) {
                id = 200;
            } else if (300 <= questId && questId <= 319) {
                id = 300;
            } else {
                // Ids outside the shared ranges use their own pack, e.g. quest 150 loads /ev_150.
                id = questId;
            }
            // Quests that share a pack, such as 102 to 105, switch between each other without
            // reading the resource again.
            if (loadedPack == id) {
                return true;
            }
            // The old buffer and tables are cleared before the new resource is read.
            reset();
            packName[4] = (char)(48 + id / 100 % 10);
            packName[5] = (char)(48 + id / 10 % 10);
            packName[6] = (char)(48 + id % 10);
            String name = new String(packName);
            System.out.println("name="+name);
            dtaBuf = BattleScreen.loadResource(name);
            parseIndex();
            // loadedPack is set only after the index parses, so a failure while loading leaves
            // loadedPack at 0 and the next call retries.
            loadedPack = id;
            return true;
        }
        return true;
    }

    /**
     * With rows back at 0, readFile and findRecord return null until the next successful load.
     */
    static void reset() {
        loadedPack = 0;
        rows = 0;
        dtaBuf = null;
        valTbl = null;
        keyTbl = null;
    }
}
