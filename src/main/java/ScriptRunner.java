/**
 * Runs the event script of one event file, loaded by GameFlow (state 3) into this child object,
 * which the node tree updates every frame.
 * <p>
 * An event file is the GameFlow header (4 bytes: target world, flags, target level, music; when
 * flags bit 0 is set, 4 more bytes: scroll X and Y, big-endian s16) followed by the body:
 * <pre>
 * text block : the event's own lines, NumberUtil.loadWithHeader format (s16 LE total length L
 *              counting the bytes after it, then u16 LE pageCount, pageCount u16 LE char end
 *              offsets, 2 bytes skipped, UTF-8 text). L = 0 means no text, 2 bytes in all.
 * commands   : from offset header + 2 + L to the END command.
 * </pre>
 * A command is an opcode byte and its arguments; s16 is big-endian signed. Jump targets are
 * offsets from the first command byte.
 * <pre>
 * 0x00 END                                  the script ends (finished is set)
 * 0x01 TALK    page u8, speaker u8, slot u8, close u8
 *                                           page of the event text in dialogue slot slot (0 lower,
 *                                           1 upper); speaker below 40 shows that face and name,
 *                                           40 or more none; close 1 closes the box after the
 *                                           last page; waits while the window is busy
 * 0x02 SHOW    page u8, box u8               the page framed (box 0 or 1) or full screen (2, turns
 *                                           its own pages); waits while the window is busy
 * 0x03 WAIT    frames u8
 * 0x04 GOTO    to s16
 * 0x05 IF_EVENT major s16, minor s16, to s16  jumps when that event is done
 * 0x06 SET_EVENT major s16, minor s16       marks the event done
 * 0x07 MAP_FLAG map s16, flag s16
 * 0x08 FLAG    id s16, on u8
 * 0x09 ITEM    id s16, count s16            adds items
 * 0x0A GOLD    amount s16                   adds gold
 * 0x0B PARTY   type u8                      departs on the main (1) or side (2) quest
 * 0x0C QUEST   id s16                       side quest id (-1 none)
 * 0x0D MUSIC   track u8, loop u8
 * 0x0E CAMERA  x s16, y s16                 camera to the map point
 * 0x0F ACTOR   actor u8, block u8           map block becomes actor 0..7 (a map sprite slot)
 * 0x10 ACT_MOVE actor u8, x s16, y s16
 * 0x11 ACT_ANIM actor u8, anim u8
 * 0x12 ACT_DIR  actor u8, dir u8
 * 0x13 ACT_HIDE actor u8
 * 0x14 CHAIN   event s16, sub s16           GameFlow kind 7: after the script (or after the
 *                                           battle, won: event, lost: sub) event runs
 * 0x15 CHAIN_MARK event s16, marker s8      GameFlow kind 10: event runs if the marker matches
 * 0x16 BATTLE  id s16                       GameFlow kind 8: battle id after the script
 * 0x17 RETURN                               GameFlow kind 2: back to the map at once
 * 0x18 QUEST_DONE id s16                    marks quest id cleared
 * </pre>
 */
final class ScriptRunner extends GameObject {
    static final int END = 0x00;
    static final int TALK = 0x01;
    static final int SHOW = 0x02;
    static final int WAIT = 0x03;
    static final int GOTO = 0x04;
    static final int IF_EVENT = 0x05;
    static final int SET_EVENT = 0x06;
    static final int MAP_FLAG = 0x07;
    static final int FLAG = 0x08;
    static final int ITEM = 0x09;
    static final int GOLD = 0x0A;
    static final int PARTY = 0x0B;
    static final int QUEST = 0x0C;
    static final int MUSIC = 0x0D;
    static final int CAMERA = 0x0E;
    static final int ACTOR = 0x0F;
    static final int ACT_MOVE = 0x10;
    static final int ACT_ANIM = 0x11;
    static final int ACT_DIR = 0x12;
    static final int ACT_HIDE = 0x13;
    static final int CHAIN = 0x14;
    static final int CHAIN_MARK = 0x15;
    static final int BATTLE = 0x16;
    static final int RETURN = 0x17;
    static final int QUEST_DONE = 0x18;

    /** Set when a script reaches its END; GameFlow clears it. */
    public boolean finished;
    private byte[] code;
    private int codeStart;
    private int pc;
    private boolean running;
    /** Set while skip() skips the rest of the script. */
    private boolean skipping;
    private boolean messageWait;
    private int delay;
    /** Map sprite slot and block of each actor, -1 when unused. */
    private int[] actorSlots = new int[8];
    private int[] actorBlocks = new int[8];

    ScriptRunner() {
        clearActors();
    }

    /**
     * Starts the script of an event file: the event's text goes into the dialogue window, and the
     * commands run from the next update.
     */
    public final void load(byte[] eventData) {
        // The GameFlow header is 4 bytes, or 8 when flags bit 0 adds the scroll X and Y.
        int offset = 4;
        if ((eventData[1] & 1) != 0) {
            offset = 8;
        }
        Game.dialog.loadWithHeader(eventData, offset);
        // L counts the bytes after its own 2-byte field, so commands start at offset + 2 + L. With
        // a 4-byte header and L = 30, the first command is at 36. L = 0 adds nothing.
        int textLength = BattleScreen.readShort(eventData, offset);
        offset += 2;
        if (textLength > 0) {
            offset += textLength;
        }
        code = eventData;
        codeStart = offset;
        pc = offset;
        running = true;
        // All run state is reset, so loading over a running script starts cleanly.
        skipping = false;
        messageWait = false;
        delay = 0;
        clearActors();
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * True when the last script was skipped with skip(), so GameFlow puts the camera back at once
     * instead of panning.
     */
    public final boolean wasSkipped() {
        // Stays true after skip() until the next load.
        return skipping;
    }

    /**
     * Skips the rest of the script: messages and waits are passed over, every other command still
     * runs.
     */
    public final void skip() {
        // skipping must be set before the loop, so that TALK, SHOW and WAIT only read their
        // arguments. The loop ends only at END, so every path of a script must reach one.
        skipping = true;
        messageWait = false;
        delay = 0;
        Game.dialog.stopAll();
        while (running) {
            execute();
        }
    }

    /**
     * Ends the script where it is, hides the dialogue window and drops the event's text, and gives
     * the actors back to the map.
     */
    public final void stop() {
        running = false;
        messageWait = false;
        Game.dialog.stopAll();
        Game.dialog.loadWithHeader(null, 0);
        for (int i = 0; i < actorSlots.length; i++) {
            if (actorSlots[i] >= 0) {
                // Each actor's block is handed back from the sprite slot taken by ACTOR.
                GameFlow.mapView.moveSpriteSlot(actorSlots[i], actorBlocks[i]);
            }
        }
        clearActors();
        code = null;
    }

    private void clearActors() {
        for (int i = 0; i < actorSlots.length; i++) {
            actorSlots[i] = -1;
            actorBlocks[i] = -1;
        }
    }

    public final void update() {
        if (!running) {
            return;
        }
        // WAIT n pauses for n updates: the countdown spends them here, and commands resume on the
        // following update. WAIT 0 does not pause.
        if (delay > 0) {
            delay--;
            return;
        }
        // The message wait is checked only after any countdown, and it ends only once the window
        // is no longer busy.
        if (messageWait) {
            if (Game.dialog.isBusy()) {
                return;
            }
            messageWait = false;
        }
        // Commands run in one update until one waits or END is reached.
        while (running && !messageWait && delay == 0) {
            execute();
        }
    }

    private int readS16() {
        int value = BattleScreen.readShortAt(code, pc);
        pc += 2;
        return value;
    }

    private int readU8() {
        return code[pc++] & 0xff;
    }

    /** Runs the command at pc. */
    private void execute() {
        // An opcode with no case reads no arguments, so the bytes after it are run as commands.
        int op = readU8();
        switch (op) {
        case END:
            running = false;
            finished = true;
            break;

        case TALK: {
            int page = readU8();
            int speaker = readU8();
            int slot = readU8();
            boolean close = readU8() != 0;
            if (!skipping) {
                Game.dialog.enqueue(page, speaker, slot, close);
                messageWait = true;
            }
            break;
        }

        case SHOW: {
            int page = readU8();
            int box = readU8();
            if (!skipping) {
                Game.dialog.showMessage(page, box);
                messageWait = true;
            }
            break;
        }

        case WAIT: {
            int frames = readU8();
            if (!skipping) {
                delay = frames;
            }
            break;
        }

        case GOTO:
            // Targets are relative to the first command. Reading the argument moves pc, but it is
            // then replaced.
            pc = codeStart + readS16();
            break;

        case IF_EVENT: {
            int major = readS16();
            int minor = readS16();
            // All three arguments are read before the test, so pc moves past them when the jump is
            // not taken.
            int to = readS16();
            if (Game.gameData.checkEvent(major, minor)) {
                pc = codeStart + to;
            }
            break;
        }

        case SET_EVENT: {
            int major = readS16();
            Game.gameData.setEvent(major, readS16());
            break;
        }

        case MAP_FLAG: {
            int map = readS16();
            Game.gameData.setEvent(map, readS16());
            break;
        }

        case FLAG: {
            int id = readS16();
            Game.gameData.setFlag(id, readU8() != 0);
            break;
        }

        case ITEM: {
            int id = readS16();
            Game.gameData.addItem(id, readS16());
            break;
        }

        case GOLD:
            Game.gameData.addGold(readS16());
            break;

        case PARTY:
            Game.gameData.selectQuest(readU8());
            break;

        case QUEST:
            Game.gameData.setSideQuest(readS16());
            break;

        case MUSIC: {
            int track = readU8();
            Game.playSound(track, readU8() != 0);
            break;
        }

        case CAMERA: {
            int x = readS16();
            GameFlow.mapView.setCameraPos(x, readS16());
            break;
        }

        case ACTOR: {
            int actor = readU8();
            int block = readU8();
            // actor must be 0..7. The slot is kept so stop() can return the block.
            actorSlots[actor] = GameFlow.mapView.addBlockToSlots(block);
            actorBlocks[actor] = block;
            break;
        }

        case ACT_MOVE: {
            int actor = readU8();
            int x = readS16();
            // An actor not set by ACTOR passes slot -1.
            GameFlow.mapView.moveSprite(actorSlots[actor], x, readS16());
            break;
        }

        case ACT_ANIM: {
            int actor = readU8();
            GameFlow.mapView.playSpriteAnimation(actorSlots[actor], readU8());
            break;
        }

        case ACT_DIR: {
            int actor = readU8();
            GameFlow.mapView.setSpriteDirection(actorSlots[actor], readU8());
            break;
        }

        case ACT_HIDE:
            GameFlow.mapView.hideSprite(actorSlots[readU8()], 0);
            break;

        case CHAIN: {
            int event = readS16();
            int sub = readS16();
            // sub goes in the high 16 bits and event in the low 16, masked so a negative event
            // does not fill the high bits. Event 5 with sub 3 gives 0x00030005.
            GameFlow.instance.onPointer(7, (sub << 16) | (event & 0xffff));
            break;
        }

        case CHAIN_MARK: {
            int event = readS16();
            int marker = readU8();
            // Marker 2 with event 12 gives 0x0002000C.
            GameFlow.instance.onPointer(10, (marker << 16) | (event & 0xffff));
            break;
        }

        case BATTLE:
            GameFlow.instance.onPointer(8, readS16());
            break;

        case RETURN:
            GameFlow.instance.onPointer(2, 0);
            break;

        case QUEST_DONE:
            Game.gameData.setQuestCleared(readS16());
            break;
        }
    }

    public final void onStart() {}

    public final void onStop() {}

    public final void release() {
        code = null;
    }

    public final boolean isFinished() {
        return false;
    }

    public final void onPointer(int kind, int value) {}
}
