import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game state, held in Game.gameData: the party, the inventory and money, the story flags, the
 * save record, the sound option and slots, the shared UI layouts, the off-screen buffers, the
 * sorted sprite render list and the screen fade.
 */
public final class GameData {
    /** Party members, item and equipment ids, skills, sound slots. */
    static final int MEMBERS = 5;
    static final int ITEMS = 251;
    static final int EQUIPMENT = 246;
    static final int SKILLS = 75;
    static final int SOUNDS = 28;
    /** Size of one save slot record. */
    static final int SAVE_SIZE = 1465;
    /** Scenario ids 100-109, 200-214 and 300-319 keep their own event flags (see scenarioIndex). */
    static final int SCENARIOS = 45;
    /** Stages with their own switch and box bits. */
    static final int STAGES = 12;
    /** Darkest fade level. */
    static final int FADE_MAX = 16;

    // Party: member code per member (-1 = not in the party), level, experience, HP/MP, the six
    // stats (power, magic power, defense, magic defense, speed, luck), six equipment slots
    // (255 = empty), formation slot (-1 = none) and learned skills (one bit each).
    private final int[] members = new int[MEMBERS];
    private final int[] levels = new int[MEMBERS];
    private final int[] exps = new int[MEMBERS];
    private final PlayerStats[] heroes = new PlayerStats[MEMBERS];
    private final int[][] stats = new int[MEMBERS][6];
    private final int[][] equipped = new int[MEMBERS][6];
    private final int[] slots = new int[MEMBERS];
    private final int[][] skills = new int[MEMBERS][3];

    // Start values from /binEN section 5 and the member names from section 6.
    private final int[] baseLevels = new int[MEMBERS];
    private final int[] baseHp = new int[MEMBERS];
    private final int[] baseMp = new int[MEMBERS];
    private final int[][] baseStats = new int[MEMBERS][6];
    private final int[][] baseEquipped = new int[MEMBERS][6];
    private final boolean[] baseJoined = new boolean[MEMBERS];
    /** Total experience needed to leave level i+1. */
    private int[] expTable = new int[] { 0 };
    char[][] memberNames = new char[MEMBERS][];

    // Inventory, money and the items the player has come to know (shop and craft lists).
    private final byte[] itemCounts = new byte[ITEMS];
    private final byte[] equipCounts = new byte[EQUIPMENT];
    /**
     * 8 ints give 256 bits, enough for ITEMS (251) and EQUIPMENT (246).
     */
    private final int[] knownItems = new int[8];
    private final int[] knownEquipment = new int[8];
    private int gold;
    private int shopLevelA;
    private int shopLevelB;
    /** Monster book: one bit per Board.monsterDefs entry defeated. */
    private final int[] defeated = new int[8];

    // Story state.
    private int mapId;
    private int mainQuest;
    private int sideQuest;
    private int savedWorld;
    private int savedLevel;
    private int savedStage;
    private int spawnPoint;
    private final int[] cursorCell = new int[4];
    private int playTime;
    private long sessionStart;
    private int effectSteps;
    private int keyFlags;
    private int flags;
    private int targetMarker;
    private final int[] routes = new int[2];
    private int subQuestBox;
    private int visitedStages;
    /** 64 event bits per scenario. */
    private final int[] events = new int[SCENARIOS * 2];
    /** Per scenario (as a quest): bit 0 recorded, bit 1 cleared. */
    private final byte[] questStates = new byte[SCENARIOS];
    private final int[] openedChests = new int[8];
    private final int[] usedSwitches = new int[STAGES];
    private final int[] registeredBoxes = new int[STAGES];
    private final int[] openedBoxes = new int[STAGES];

    // Sound.
    private boolean soundOn = true;
    private final Player[] players = new Player[SOUNDS];
    private Player current;

    // Layouts, buffers, render list, fade.
    private Layout uiLayout;
    private Layout iconLayout;
    private final Layout[] heroLayouts = new Layout[MEMBERS];
    private Image buffer;
    private Image overlay;
    private final Vector sprites = new Vector();
    private int fadeLevel;
    private int fadeTarget;
    private int fadeStep = 1;
    /**
     * One row of ARGB pixels, reused for every darkened row.
     */
    private final int[] fadeRow = new int[Game.WIDTH];

    GameData() {
        for (int m = 0; m < MEMBERS; m++) {
            heroes[m] = new PlayerStats();
        }
        // At this point the section 5 tables are still zero, so no member joins yet.
        // loadMemberData calls newGame again once they are loaded.
        loadOptions();
        newGame(100);
    }

    // ---------------------------------------------------------------- layouts, buffers, sprites

    /** /binEN sections 13-15: the main UI layout (its data, then its image part). */
    void setUiLayoutData(byte[] data, byte[] image, byte[] unused) {
        uiLayout = new Layout();
        uiLayout.load(data, 0);
        uiLayout.load(image);
    }

    /** /binEN sections 16-18: the icon and face sheet, in the same three parts. */
    void setIconLayoutData(byte[] data, byte[] image, byte[] unused) {
        iconLayout = new Layout();
        iconLayout.load(data, 0);
        iconLayout.load(image);
    }

    /** Creates the 264x360 map/menu buffer and the overlay buffer the map scrolls through. */
    void initLayouts() {
        // Created once. Later calls keep the existing buffers and whatever they hold.
        if (buffer == null) {
            buffer = Image.createImage(264, 360);
            overlay = Image.createImage(264, 360);
        }
    }

    Layout getLayout() {
        return uiLayout;
    }

    Layout getIconLayout() {
        return iconLayout;
    }

    /** The cached battle layout of hero m, or null when it is not held. */
    Layout getHeroLayout(int m) {
        return heroLayouts[m];
    }

    /** Drops the cached hero layouts. */
    void unloadAll() {
        for (int m = 0; m < MEMBERS; m++) {
            heroLayouts[m] = null;
        }
    }

    Graphics getBuffer() {
        // Each call returns a new Graphics with default clip and no translation, so settings on
        // one do not carry over.
        return buffer.getGraphics();
    }

    Image getBufferImage() {
        return buffer;
    }

    Image getOverlayImage() {
        return overlay;
    }

    Graphics getOverlayGraphics() {
        return overlay.getGraphics();
    }

    /** The field sprite of the player: record 0 of /TVC. */
    byte[] getPlayerData() {
        return BattleScreen.readRecord(BattleScreen.loadResource("/TVC"), 0);
    }

    /** Adds a sprite to the render list once. */
    void addSprite(Sprite sprite) {
        // contains compares with equals, so adding a sprite twice keeps one entry.
        if (!sprites.contains(sprite)) {
            sprites.addElement(sprite);
        }
    }

    void removeSprite(Sprite sprite) {
        sprites.removeElement(sprite);
    }

    /** Sorts the render list by y, so sprites lower on screen are drawn last. */
    void prepareSprites() {
        // A stable insertion sort on the Vector. Equal y keeps the old order, and an element is
        // moved only when it is out of place.
        for (int i = 1; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Sprite) sprites.elementAt(j)).posY > s.posY) {
                j--;
            }
            if (j + 1 != i) {
                sprites.removeElementAt(i);
                sprites.insertElementAt(s, j + 1);
            }
        }
    }

    /** Grows rect over each static sprite it touches and marks that sprite for repaint (Sprite.clipTo). */
    void markSprites(int[] rect, int[] bounds) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).clipTo(rect, bounds);
        }
    }

    /** Draws the render list in order, offset by (x,y); wide clips to the 264x360 buffer. */
    void drawSprites(Graphics g, int x, int y, boolean wide) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).tryPaint(g, x, y, wide);
        }
    }

    // ---------------------------------------------------------------- fade

    /** Fades the play area out to black (out) or back in; speed grows with type. */
    void startFade(int type, boolean out) {
        fadeTarget = out ? FADE_MAX : 0;
        // The fade moves type+1 levels a tick. Type 0 takes 16 ticks to reach black, type 3 takes
        // 4.
        fadeStep = type + 1;
    }

    boolean isFading() {
        return fadeLevel != fadeTarget;
    }

    /** True once a fade out has reached black. */
    boolean isFadedOut() {
        return fadeTarget == FADE_MAX && fadeLevel == FADE_MAX;
    }

    /** Ends any fade at once with the screen clear. */
    void clearFade() {
        if (fadeLevel != 0) {
            // A redraw is needed only if something had been darkened.
            Game.markAllDirty();
        }
        fadeLevel = 0;
        fadeTarget = 0;
    }

    /**
     * Steps the fade once and darkens the play area by its level. The back buffer keeps what was
     * drawn, so every change of level asks for a full redraw of the next frame.
     */
    void drawFade(Graphics g) {
        if (fadeLevel != fadeTarget) {
            if (fadeLevel < fadeTarget) {
                // Clamped so the level never passes the target.
                fadeLevel = Math.min(fadeLevel + fadeStep, fadeTarget);
            } else {
                fadeLevel = Math.max(fadeLevel - fadeStep, fadeTarget);
            }
            Game.markAllDirty();
        }
        if (fadeLevel == 0) {
            return;
        }
        if (fadeLevel == FADE_MAX) {
            g.setColor(0);
            // Only the top 336 rows of the translated area are darkened; the rows below are left
            // as drawn.
            g.fillRect(0, 0, Game.WIDTH, 336);
            return;
        }
        // The shift binds after * and /, so this is (level*255/16) << 24. Level 8 gives alpha 127
        // (0x7F000000, about half-dark black); level 15 gives 239.
        int alpha = fadeLevel * 255 / FADE_MAX << 24;
        for (int i = 0; i < fadeRow.length; i++) {
            fadeRow[i] = alpha;
        }
        for (int y = 0; y < 336; y++) {
            // The same one-row array is drawn at each y instead of a full 240x336 array.
            g.drawRGB(fadeRow, 0, Game.WIDTH, 0, y, Game.WIDTH, 1, true);
        }
    }

    // ---------------------------------------------------------------- sound

    boolean isSoundOn() {
        return soundOn;
    }

    /** Turning the sound off stops what is playing. */
    void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stopSound();
        }
    }

    /** Starts a loading pass: every loaded sound is released. */
    void initSounds() {
        for (int id = 0; id < SOUNDS; id++) {
            if (players[id] != null) {
                // Closed players are dropped, and current may be one of them, so it is cleared
                // too.
                players[id].close();
                players[id] = null;
            }
        }
        current = null;
    }

    /** Loads sound id from /sound<id>.wav. */
    void loadSlot(int id) {
        // Already loaded ids are kept, so a loading pass loads only what is missing.
        if (players[id] != null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/sound" + id + ".wav");
            players[id] = Manager.createPlayer(in, "audio/x-wav");
            players[id].realize();
        } catch (Exception e) {
            // A missing or unplayable file leaves the slot null. Playing it then stops the
            // previous sound and plays nothing.
            players[id] = null;
        }
    }

    /** Ends a loading pass: the loaded sounds are prefetched so they start at once. */
    void finishSounds() {
        for (int id = 0; id < SOUNDS; id++) {
            if (players[id] != null) {
                try {
                    players[id].prefetch();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Plays sound id once or looping, stopping the one playing before. */
    void playSlot(int id, boolean loop) {
        if (!soundOn) {
            return;
        }
        // Loads on demand when the id was not loaded in a loading pass.
        loadSlot(id);
        try {
            if (current != null) {
                current.stop();
            }
            current = players[id];
            if (current != null) {
                // -1 loops until stopped; 1 plays once.
                current.setLoopCount(loop ? -1 : 1);
                // Rewound so a sound played again starts from its beginning.
                current.setMediaTime(0);
                current.start();
            }
        } catch (Exception e) {
        }
    }

    /** Stops the sound playing. */
    void stopSound() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
        }
    }

    /** Writes the options (sound, cheats) to record 4 of "SaveData", after the three slots. */
    void saveOptions() {
        byte[] options = new byte[] { (byte) (soundOn ? 1 : 0), (byte) (Game.cheatMode ? 1 : 0) };
        BattleScreen.initSaveStore();
        try {
            RecordStore store = RecordStore.openRecordStore("SaveData", true);
            // Record ids start at 1 and slots use 1-3. addRecord takes the next id, which is 4
            // only when records 1-3 already exist.
            if (store.getNumRecords() >= 4) {
                store.setRecord(4, options, 0, options.length);
            } else {
                store.addRecord(options, 0, options.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("SaveData", true);
            if (store.getNumRecords() >= 4) {
                byte[] options = store.getRecord(4);
                // Byte 0 is the sound option, byte 1 the cheat mode.
                soundOn = options[0] != 0;
                Game.cheatMode = options[1] != 0;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- saves

    /** A fresh game in scenario id (100 is the start of the story). */
    void newGame(int scenario) {
        // clearStats reads the section 5 tables and expTable, so those set the new game's stats.
        clearStats();
        clearItems();
        clearFlags();
        clearVars();
        for (int i = 0; i < defeated.length; i++) {
            defeated[i] = 0;
        }
        shopLevelA = 0;
        shopLevelB = 0;
        keyFlags = 0;
        for (int i = 0; i < events.length; i++) {
            events[i] = 0;
        }
        for (int i = 0; i < SCENARIOS; i++) {
            questStates[i] = 0;
        }
        sideQuest = -1;
        targetMarker = -1;
        mapId = scenario;
        mainQuest = scenario;
        savedWorld = 0;
        savedLevel = 0;
        savedStage = 0;
        spawnPoint = 0;
        playTime = 0;
        sessionStart = System.currentTimeMillis();
        // All members are cleared first, so the starting members take formation slots in member
        // order from 0.
        for (int m = 0; m < MEMBERS; m++) {
            members[m] = -1;
            slots[m] = -1;
            if (baseJoined[m]) {
                addMember(m);
            }
        }
    }

    /** Keeps the current place and the play time so far, before a save. */
    void prepareSave() {
        long now = System.currentTimeMillis();
        // Wall time in 50 ms ticks: a 90 s session adds 1800. The part under 50 ms is dropped, and
        // moving sessionStart keeps a span from counting twice.
        playTime += (int) ((now - sessionStart) / Game.FRAME_MS);
        sessionStart = now;
        GameFlow flow = GameFlow.instance;
        if (flow != null) {
            savedWorld = flow.getWorld();
            savedLevel = flow.getLevel();
            savedStage = flow.getStage();
            spawnPoint = flow.getSpawnKey();
            // GameMap.instance must exist whenever GameFlow.instance does; this fills cursorCell
            // in place.
            GameMap.instance.getCursorCell(cursorCell);
        }
    }

    /** After a load, the play time counts on from the loaded value. */
    void finishLoad() {
        sessionStart = System.currentTimeMillis();
    }

    /** Play time in 1/20 s. */
    int getPlayTime() {
        return playTime;
    }

    /** The whole state as one 1465-byte slot record; byte 0 is 1, so it is never all zero. */
    byte[] exportState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(SAVE_SIZE);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(1);
            out.writeShort(mapId);
            out.writeShort(mainQuest);
            out.writeShort(sideQuest);
            // Only the low 8 bits are written, and they are read back unsigned, so these values
            // must stay in 0..255.
            out.writeByte(savedWorld);
            out.writeByte(savedLevel);
            out.writeByte(savedStage);
            out.writeInt(spawnPoint);
            for (int i = 0; i < 4; i++) {
                out.writeShort(cursorCell[i]);
            }
            out.writeInt(playTime);
            out.writeInt(gold);
            out.writeShort(effectSteps);
            out.writeShort(keyFlags);
            out.writeInt(flags);
            out.writeByte(shopLevelA);
            out.writeByte(shopLevelB);
            out.writeShort(targetMarker);
            out.writeByte(routes[0]);
            out.writeByte(routes[1]);
            out.writeByte(subQuestBox);
            out.writeShort(visitedStages);
            for (int m = 0; m < MEMBERS; m++) {
                // -1 is written as 0xFF and read back with readByte, so it returns as -1. The same
                // holds for slots.
                out.writeByte(members[m]);
                out.writeByte(levels[m]);
                out.writeInt(exps[m]);
                out.writeShort(heroes[m].hp);
                out.writeShort(heroes[m].maxHp);
                out.writeShort(heroes[m].mp);
                out.writeShort(heroes[m].maxMp);
                for (int k = 0; k < 6; k++) {
                    out.writeShort(stats[m][k]);
                }
                for (int k = 0; k < 6; k++) {
                    // 255 (empty) stays 255 because the slots are read back unsigned.
                    out.writeByte(equipped[m][k]);
                }
                out.writeByte(slots[m]);
                writeInts(out, skills[m]);
            }
            out.write(itemCounts);
            out.write(equipCounts);
            writeInts(out, knownItems);
            writeInts(out, knownEquipment);
            writeInts(out, defeated);
            writeInts(out, openedChests);
            writeInts(out, events);
            out.write(questStates);
            writeInts(out, usedSwitches);
            writeInts(out, registeredBoxes);
            writeInts(out, openedBoxes);
        } catch (Exception e) {
        }
        // The fields take 1446 bytes, so the last 19 of the 1465 stay zero.
        byte[] record = new byte[SAVE_SIZE];
        byte[] data = bytes.toByteArray();
        System.arraycopy(data, 0, record, 0, data.length);
        return record;
    }

    /** Reads a record written by exportState. */
    void importState(byte[] record) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            // The leading marker byte is skipped.
            in.readByte();
            mapId = in.readShort();
            mainQuest = in.readShort();
            sideQuest = in.readShort();
            savedWorld = in.readUnsignedByte();
            savedLevel = in.readUnsignedByte();
            savedStage = in.readUnsignedByte();
            spawnPoint = in.readInt();
            for (int i = 0; i < 4; i++) {
                cursorCell[i] = in.readShort();
            }
            playTime = in.readInt();
            gold = in.readInt();
            // Read unsigned so the flag bits 14 and 15 come back intact.
            effectSteps = in.readUnsignedShort();
            keyFlags = in.readUnsignedShort();
            flags = in.readInt();
            shopLevelA = in.readUnsignedByte();
            shopLevelB = in.readUnsignedByte();
            targetMarker = in.readShort();
            routes[0] = in.readUnsignedByte();
            routes[1] = in.readUnsignedByte();
            // Read signed so -1 (no box) survives.
            subQuestBox = in.readByte();
            visitedStages = in.readUnsignedShort();
            for (int m = 0; m < MEMBERS; m++) {
                members[m] = in.readByte();
                levels[m] = in.readUnsignedByte();
                exps[m] = in.readInt();
                heroes[m].hp = in.readShort();
                heroes[m].maxHp = in.readShort();
                heroes[m].mp = in.readShort();
                heroes[m].maxMp = in.readShort();
                for (int k = 0; k < 6; k++) {
                    stats[m][k] = in.readShort();
                }
                for (int k = 0; k < 6; k++) {
                    equipped[m][k] = in.readUnsignedByte();
                }
                slots[m] = in.readByte();
                readInts(in, skills[m]);
            }
            // readFully fills exactly the array length, so the record layout depends on ITEMS and
            // EQUIPMENT.
            in.readFully(itemCounts);
            in.readFully(equipCounts);
            readInts(in, knownItems);
            readInts(in, knownEquipment);
            readInts(in, defeated);
            readInts(in, openedChests);
            readInts(in, events);
            in.readFully(questStates);
            readInts(in, usedSwitches);
            readInts(in, registeredBoxes);
            readInts(in, openedBoxes);
        } catch (Exception e) {
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    // ---------------------------------------------------------------- party

    /**
     * /binEN section 5, per member: u8 level, s16 HP, s16 MP, 6 x s16 stats, 6 x u8 equipment
     * (255 = none), u8 joined at a new game; then u8 n and n x s32 experience totals per level.
     * All big-endian.
     */
    void loadMemberData(byte[] data, int pos, int length) {
        for (int m = 0; m < MEMBERS; m++) {
            baseLevels[m] = data[pos++] & 0xff;
            // The (short) cast sign-extends the big-endian value: bytes FF FE give -2.
            baseHp[m] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            baseMp[m] = (short) ((data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff);
            pos += 4;
            for (int k = 0; k < 6; k++) {
                baseStats[m][k] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                pos += 2;
            }
            for (int k = 0; k < 6; k++) {
                baseEquipped[m][k] = data[pos++] & 0xff;
            }
            baseJoined[m] = data[pos++] != 0;
        }
        int n = data[pos++] & 0xff;
        expTable = new int[n];
        for (int i = 0; i < n; i++) {
            expTable[i] = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
            pos += 4;
        }
        // Runs the new game again so the party and stats take the start values just loaded.
        newGame(100);
    }

    /** /binEN section 6: per member u8 length and that many ASCII characters. */
    void loadMemberNames(byte[] data, int pos, int length) {
        for (int m = 0; m < MEMBERS; m++) {
            int n = data[pos++] & 0xff;
            memberNames[m] = new char[n];
            for (int i = 0; i < n; i++) {
                // Each byte becomes one char in 0..255.
                memberNames[m][i] = (char) (data[pos++] & 0xff);
            }
        }
    }

    /** Puts every member back to the start values of section 5. */
    void clearStats() {
        for (int m = 0; m < MEMBERS; m++) {
            levels[m] = baseLevels[m];
            // Level L starts at total expTable[L-2], clamped to the last entry; level 1 starts at
            // 0. A base level of 3 starts at expTable[1].
            exps[m] = levels[m] > 1 ? expTable[Math.min(levels[m] - 2, expTable.length - 1)] : 0;
            heroes[m].hp = heroes[m].maxHp = (short) baseHp[m];
            heroes[m].mp = heroes[m].maxMp = (short) baseMp[m];
            for (int k = 0; k < 6; k++) {
                stats[m][k] = baseStats[m][k];
                equipped[m][k] = baseEquipped[m][k];
            }
            for (int k = 0; k < skills[m].length; k++) {
                skills[m][k] = 0;
            }
        }
    }

    /**
     * Member code of member m: 0-2 for members 0-2, 3-5 for their second form, 6 and 7 for members
     * 3 and 4; -1 when m is not in the party (or is -1 itself).
     */
    int getMember(int m) {
        return m < 0 ? -1 : members[m];
    }

    int getPartySize() {
        int count = 0;
        for (int m = 0; m < MEMBERS; m++) {
            if (members[m] != -1) {
                count++;
            }
        }
        return count;
    }

    boolean isActive(int m) {
        return members[m] != -1;
    }

    /** Member m joins in the first free formation slot. */
    void addMember(int m) {
        if (members[m] == -1) {
            // Members 0-2 get codes 0-2, members 3 and 4 get 6 and 7. Codes 3-5 are never set
            // here.
            members[m] = m < 3 ? m : m + 3;
        }
        if (slots[m] < 0) {
            // Five members and six slots, so a free slot always exists.
            for (int slot = 0; slot < 6; slot++) {
                boolean used = false;
                for (int k = 0; k < MEMBERS; k++) {
                    used |= slots[k] == slot;
                }
                if (!used) {
                    slots[m] = slot;
                    break;
                }
            }
        }
    }

    void removeMember(int m) {
        members[m] = -1;
        slots[m] = -1;
    }

    /**
     * Puts the party back to the members that join at a new game, with member m among them: the
     * battle board always fields heroes 0-2 (their stats and sprites fill its three slots).
     */
    void clearRoster(int m) {
        // Everyone is removed first, so slots are handed out again from 0.
        for (int k = 0; k < MEMBERS; k++) {
            removeMember(k);
        }
        for (int k = 0; k < MEMBERS; k++) {
            if (baseJoined[k]) {
                addMember(k);
            }
        }
        // Does nothing more if m is already among the starting members.
        addMember(m);
    }

    /** Departs on the main quest (type 1) or the side quest (2): it becomes the current scenario. */
    void selectQuest(int type) {
        // Any type other than 2 selects the main quest.
        mapId = type == 2 ? sideQuest : mainQuest;
    }

    /** Number of member rows a shop compares equipment for. */
    int getRowCount() {
        return MEMBERS;
    }

    /** The HP/MP record of member m; items heal through it. */
    PlayerStats getHero(int m) {
        return heroes[m];
    }

    int getLevel(int m) {
        return levels[m];
    }

    void setLevel(int m, int level) {
        levels[m] = level;
    }

    int getExp(int m) {
        return exps[m];
    }

    void setExp(int m, int exp) {
        exps[m] = exp;
    }

    /** Total experience at which member m reaches the next level. */
    int getNextExp(int m) {
        // Level L needs expTable[L-1]. Level 1 needs expTable[0], and from the top of the table
        // the last total is repeated.
        return expTable[Math.min(Math.max(levels[m] - 1, 0), expTable.length - 1)];
    }

    /** Total experience at which a member reaches level (2 and up). */
    int getLevelExp(int level) {
        // level must be at least 2: level 1 would index -1.
        return expTable[Math.min(level - 2, expTable.length - 1)];
    }

    int getHp(int m) {
        return heroes[m].hp;
    }

    void setHp(int m, int value) {
        // The cast wraps values outside -32768..32767.
        heroes[m].hp = (short) value;
    }

    int getMaxHp(int m) {
        return heroes[m].maxHp;
    }

    void setMaxHp(int m, int value) {
        heroes[m].maxHp = (short) value;
    }

    int getMp(int m) {
        return heroes[m].mp;
    }

    void setMp(int m, int value) {
        heroes[m].mp = (short) value;
    }

    int getMaxMp(int m) {
        return heroes[m].maxMp;
    }

    void setMaxMp(int m, int value) {
        heroes[m].maxMp = (short) value;
    }

    /** Adds amount to each member's HP, capped at the member's maximum. */
    void restoreHp(int amount) {
        for (int m = 0; m < MEMBERS; m++) {
            // Also lowers an HP above the maximum to it, even when amount is 0.
            heroes[m].hp = (short) Math.min(heroes[m].hp + amount, heroes[m].maxHp);
        }
    }

    /** Adds amount to each member's MP, capped at the member's maximum. */
    void restoreMp(int amount) {
        for (int m = 0; m < MEMBERS; m++) {
            heroes[m].mp = (short) Math.min(heroes[m].mp + amount, heroes[m].maxMp);
        }
    }

    void consumeMp(int m, int amount) {
        // No floor: MP can go below 0.
        heroes[m].mp -= amount;
    }

    int getPower(int m) {
        return stats[m][0];
    }

    void setPower(int m, int value) {
        stats[m][0] = value;
    }

    int getMagicPower(int m) {
        return stats[m][1];
    }

    void setMagicPower(int m, int value) {
        stats[m][1] = value;
    }

    int getDefense(int m) {
        return stats[m][2];
    }

    void setDefense(int m, int value) {
        stats[m][2] = value;
    }

    int getMagicDefense(int m) {
        return stats[m][3];
    }

    void setMagicDefense(int m, int value) {
        stats[m][3] = value;
    }

    int getSpeed(int m) {
        return stats[m][4];
    }

    void setSpeed(int m, int value) {
        stats[m][4] = value;
    }

    int getLuck(int m) {
        return stats[m][5];
    }

    void setLuck(int m, int value) {
        stats[m][5] = value;
    }

    /** Equipment id in slot s of member m, 255 when empty. */
    int getItemAt(int m, int s) {
        return equipped[m][s];
    }

    /** A negative id empties the slot. */
    void setItemAt(int m, int s, int id) {
        // -1 becomes 255, the empty value.
        equipped[m][s] = id & 0xff;
    }

    /** Formation slot of member m (0-2 front row, 3-5 back row), -1 when not placed or m is -1 (no member). */
    int getSlotIndex(int m) {
        return m < 0 ? -1 : slots[m];
    }

    void setSlotIndex(int m, int slot) {
        slots[m] = slot;
    }

    void unlockSkill(int m, int skill) {
        // Three ints hold skills 0..95. Skill 40 is skills[m][1], bit 8.
        skills[m][skill >> 5] |= 1 << (skill & 31);
    }

    // ---------------------------------------------------------------- inventory and money

    int getItemCount(int id) {
        return itemCounts[id];
    }

    void setItemCount(int id, int count) {
        // No cap here: the byte wraps for counts above 127.
        itemCounts[id] = (byte) count;
    }

    /** Adds up to 99; returns true when the item was already at 99 and nothing was added. */
    boolean addItem(int id, int n) {
        boolean full = itemCounts[id] >= 99;
        // The item is marked known even when it was already full.
        itemCounts[id] = (byte) Math.min(itemCounts[id] + n, 99);
        knownItems[id >> 5] |= 1 << (id & 31);
        return full;
    }

    void removeItem(int id, int n) {
        itemCounts[id] = (byte) Math.max(itemCounts[id] - n, 0);
    }

    /** Whether the player has had item id (shop and craft lists). */
    boolean isItemKnown(int id) {
        return (knownItems[id >> 5] & 1 << (id & 31)) != 0;
    }

    boolean hasItem(int id) {
        return itemCounts[id] > 0;
    }

    /** Item ids below this exist in the item table. */
    int getMaxItemId() {
        return ITEMS;
    }

    int getEquipCount(int id) {
        return equipCounts[id];
    }

    void addEquipment(int id, int n) {
        // Capped at 99 like items, but without reporting a full stack.
        equipCounts[id] = (byte) Math.min(equipCounts[id] + n, 99);
        knownEquipment[id >> 5] |= 1 << (id & 31);
    }

    void removeEquipment(int id, int n) {
        equipCounts[id] = (byte) Math.max(equipCounts[id] - n, 0);
    }

    /** Whether the player has had equipment id (shop and craft lists). */
    boolean isEquipKnown(int id) {
        return (knownEquipment[id >> 5] & 1 << (id & 31)) != 0;
    }

    /** Empties the inventory and the purse. */
    void clearItems() {
        for (int i = 0; i < ITEMS; i++) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < EQUIPMENT; i++) {
            equipCounts[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            knownItems[i] = 0;
            knownEquipment[i] = 0;
        }
        gold = 0;
    }

    int getGold() {
        return gold;
    }

    void setGold(int amount) {
        gold = amount;
    }

    void addGold(int amount) {
        gold += amount;
    }

    void spendGold(int amount) {
        gold -= amount;
    }

    /** Shop A (type 0) has bought both of its unlocks. */
    boolean isLockedA() {
        return shopLevelA >= 2;
    }

    boolean isLockedB() {
        return shopLevelB >= 2;
    }

    void unlockA() {
        shopLevelA++;
    }

    void unlockB() {
        shopLevelB++;
    }

    /** Index of the next unlock price of shop A. */
    int getPriceIndexA() {
        return shopLevelA;
    }

    int getPriceIndexB() {
        return shopLevelB;
    }

    /** Monster book: marks Board.monsterDefs entry id (the defeated Monster.index) as defeated. */
    void recordDefeat(int id) {
        defeated[id >> 5] |= 1 << (id & 31);
    }

    /** Whether Board.monsterDefs entry i has been defeated. */
    boolean isDefeated(int i) {
        // The guard keeps ids from 256 up off the 8-int table.
        return i < 256 && (defeated[i >> 5] & 1 << (i & 31)) != 0;
    }

    // ---------------------------------------------------------------- story

    /** Current scenario id (event pack and events 100..319). */
    int getMapId() {
        return mapId;
    }

    int getMainQuest() {
        return mainQuest;
    }

    /** Side quest id, -1 for none. */
    int getSideQuest() {
        return sideQuest;
    }

    void setSideQuest(int id) {
        sideQuest = id;
    }

    /** Index of scenario id in the flag tables, -1 for an id outside 100-109, 200-214, 300-319. */
    private static int scenarioIndex(int id) {
        // 100-109 map to 0-9, 200-214 to 10-24 and 300-319 to 25-44, which is 45 entries
        // (SCENARIOS).
        if (id >= 100 && id < 110) {
            return id - 100;
        }
        if (id >= 200 && id < 215) {
            return id - 200 + 10;
        }
        if (id >= 300 && id < 320) {
            return id - 300 + 25;
        }
        return -1;
    }

    /** Marks event minor (0-63) of scenario major as seen. */
    void setEvent(int major, int minor) {
        int s = scenarioIndex(major);
        if (s >= 0 && minor >= 0 && minor < 64) {
            events[s * 2 + (minor >> 5)] |= 1 << (minor & 31);
        }
    }

    boolean checkEvent(int major, int minor) {
        int s = scenarioIndex(major);
        return s >= 0 && minor >= 0 && minor < 64 && (events[s * 2 + (minor >> 5)] & 1 << (minor & 31)) != 0;
    }

    /** Clears the map flags (ledges, switch) when a quest departs. */
    void clearFlags() {
        flags = 0;
    }

    /** Resets the quest-local variables: chests, switches, boxes and the saved place. */
    void clearVars() {
        effectSteps = 0;
        routes[0] = 0;
        routes[1] = 0;
        subQuestBox = -1;
        visitedStages = 0;
        for (int i = 0; i < 8; i++) {
            openedChests[i] = 0;
        }
        for (int i = 0; i < STAGES; i++) {
            usedSwitches[i] = 0;
            registeredBoxes[i] = 0;
            openedBoxes[i] = 0;
        }
    }

    /** Quest id has been finished. */
    boolean isQuestCleared(int id) {
        int s = scenarioIndex(id);
        return s >= 0 && (questStates[s] & 2) != 0;
    }

    /** Quest id has been taken at least once. */
    boolean isQuestRecorded(int id) {
        int s = scenarioIndex(id);
        return s >= 0 && (questStates[s] & 1) != 0;
    }

    void setQuestCleared(int id) {
        int s = scenarioIndex(id);
        if (s >= 0) {
            questStates[s] |= 2;
        }
    }

    void recordQuest(int id) {
        int s = scenarioIndex(id);
        if (s >= 0) {
            questStates[s] |= 1;
        }
    }

    /** Forgets the events of quest id, so it can be played again. */
    void resetQuest(int id) {
        int s = scenarioIndex(id);
        if (s >= 0) {
            // Only the event bits are cleared; the recorded and cleared quest bits stay.
            events[s * 2] = 0;
            events[s * 2 + 1] = 0;
        }
    }

    int getSavedWorld() {
        return savedWorld;
    }

    int getSavedLevel() {
        return savedLevel;
    }

    int getSavedStage() {
        return savedStage;
    }

    /** Spawn point the player returns to on the saved level. */
    int getSpawnPoint() {
        return spawnPoint;
    }

    /** Saved map cursor cell (4 values). */
    int[] getCursorCell() {
        return cursorCell;
    }

    /** The built-in events 999/0 and 999/999: a header that keeps the world and level, no text, END. */
    byte[] getDefaultEvent() {
        return new byte[] { 0, 2, 0, 0, 0, 0, 0 };
    }

    /** Map chosen for the current quest, -1 for none. */
    int getTargetMarker() {
        return targetMarker;
    }

    void setTargetMarker(int map) {
        targetMarker = map;
    }

    /** The relic (key flag bit 0) is held. */
    boolean hasRelic() {
        return (keyFlags & 1) != 0;
    }

    int getFirstRoute() {
        return routes[0];
    }

    int getSecondRoute() {
        return routes[1];
    }

    int getKeyFlags() {
        return keyFlags;
    }

    /** Progress flag n (0-31): 0-3 open the special map tiles, 4 the flagged quests. */
    boolean hasFlag(int n) {
        // Java takes the shift count mod 32, so n = 32 reads bit 0.
        return (flags & 1 << n) != 0;
    }

    void setFlag(int n, boolean on) {
        if (on) {
            flags |= 1 << n;
        } else {
            flags &= ~(1 << n);
        }
    }

    /**
     * The encounter effect: steps left in bits 0-13, bit 14 set when an item (not a skill) started
     * it, bit 15 set when it stops encounters (rather than reducing them); 0 when none runs.
     */
    int getEffectSteps() {
        return effectSteps;
    }

    void startEffect(int value) {
        effectSteps = value;
    }

    /** One step: the count runs down, and the whole effect ends when it reaches 0. */
    void tickEffect() {
        // Counts only while steps remain; a value with only flag bits set stays as it is. From
        // 0xC003 it runs 0xC002, 0xC001, then 0xC000 is cleared to 0 with its flags.
        if ((effectSteps & 0x3fff) != 0) {
            effectSteps--;
            if ((effectSteps & 0x3fff) == 0) {
                effectSteps = 0;
            }
        }
    }

    boolean isChestOpened(int chest) {
        return (openedChests[chest >> 5] & 1 << (chest & 31)) != 0;
    }

    void setChestOpened(int chest) {
        openedChests[chest >> 5] |= 1 << (chest & 31);
    }

    /** Item in chest id: the chest id is the item id. */
    int getChestItem(int chest) {
        return chest;
    }

    /** Item in box id: the box id is the item id. */
    int getBoxItem(int box) {
        return box;
    }

    void markBoxPending(int stage, int n) {
        // stage is 0..11 and n is 0..31, one bit per box.
        registeredBoxes[stage] |= 1 << n;
    }

    boolean isBoxRegistered(int stage, int n) {
        return (registeredBoxes[stage] & 1 << n) != 0;
    }

    boolean isBoxOpened(int stage, int n) {
        return (openedBoxes[stage] & 1 << n) != 0;
    }

    void setBoxOpened(int stage, int n) {
        openedBoxes[stage] |= 1 << n;
    }

    boolean isSwitchUsed(int stage, int n) {
        return (usedSwitches[stage] & 1 << n) != 0;
    }

    void setSwitchUsed(int stage, int n) {
        usedSwitches[stage] |= 1 << n;
    }

    int getSubQuestBox() {
        return subQuestBox;
    }

    void setSubQuestBox(int box) {
        subQuestBox = box;
    }

    /** Whether stage has been loaded before, so its boxes are already placed. */
    boolean isSubQuestBoxPlaced(int stage) {
        // The 16-bit mask, saved as an unsigned short, holds stages 0..15.
        return (visitedStages & 1 << stage) != 0;
    }

    void onMapLoaded(int stage) {
        visitedStages |= 1 << stage;
    }
}
