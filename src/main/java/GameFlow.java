// GameFlow - This is the entire gameplay state machine
final class GameFlow extends GameObject {
	/**
	 * The fields ending in Request or Done are set by onPointer and read and cleared by update in
	 * the state that consumes them. A callback therefore only records what should happen, and the
	 * transition runs on the next update call.
	 */
	private boolean menuRequest;
	private boolean tradeRequest;
	private boolean returnRequest;
	private boolean battleRequest;
	private boolean resultDone;
	private boolean battleDone;
	private boolean reloadRequest;
	private boolean eventRequest;
	private boolean resultRequest;
	private boolean tradeDone;
	private boolean forceLoad;
	private boolean unloadRequest;
	private boolean restoreState;
	/**
	 * These hold the event identifiers last requested from loadEvent, even when the default event
	 * was loaded in their place. applyLoadedEvent records them with setEvent, and state 3 checks
	 * for the pair 107 and 32.
	 */
	int eventMinor;
	int eventMajor;
	private int world;
	private int level;
	private int stage;
	/**
	 * The current state number; the switch in update lists what each value means. It is changed
	 * only through setState, so the soft keys follow each transition.
	 */
	private int state;
	private int eventId;
	private int eventSub;
	private int battleId;
	private int stepCount;
	private int stepIndex;
	/**
	 * This is passed to moveToTile when a level is reloaded. onPointer packs a stage from the
	 * pointer value's high 16 bits together with the previous stage in the low 16 bits.
	 */
	private int spawnKey;
	/**
	 * This is set by pointer kind 11. A value of 0 opens TradeScreen with 1 as its first argument;
	 * any other value passes 0.
	 */
	private int requestedShop;
	/**
	 * This is set by pointer kind 10. State 3 loads this event in place of eventId only when
	 * pendingTarget is not negative and matches gameData's target marker.
	 */
	private int targetEvent;
	/**
	 * The overlay sub-mode in state 8: 0 shows only the panel, 1 shows a two-row choice with
	 * overlayRow as the selected row (0 or 1), and 2 shows the wait dialog.
	 */
	private int overlayMode;
	private int overlayRow;
	/**
	 * When set, the map at world and level is reloaded. State 1 does this in two passes around a
	 * fade, and states 3, 5 and 6 handle it themselves.
	 */
	private boolean resumePending;
	private boolean encounterRequest;
	private boolean closeRequest;
	public static GameMap mapView;
	/**
	 * A value of -1 means the next event carries no marker condition. applyLoadedEvent resets it
	 * to -1 each time an event is applied.
	 */
	private byte pendingTarget;
	private boolean skipPan;
	private Layout layout;
	public static boolean isStartEvent;
	private BattleScreen battleScreen;
	private Sprite overlayPanel;
	private Sprite cursorSprite;
	private MainMenu mainMenu;
	private ResultScreen resultScreen;
	private GameScreen dialog;
	private ScriptRunner scriptRunner;
	public static GameFlow instance;
	/**
	 * This holds the bytes from loadEvent only until scriptRunner.load takes them. Each caller
	 * sets it back to null right after loading.
	 */
	private byte[] eventData;
	public static MemoryManager memoryManager;
	private boolean overlayActive;

	/**
	 * Positions 5 to 7 and 9 to 11 are overwritten in place with three decimal digits each. For
	 * example, major 103 and minor 17 give "/evt_103_017.evt".
	 */
	public static char[] eventFileName = new char[]{'/', 'e', 'v', 't', '_', '0', '0', '0', '_', '0', '0', '0', '.', 'e', 'v', 't'};
	/**
	 * A scratch buffer shared by position fetches, quest map lookups and camera clamping; its
	 * contents are valid only until the next call that fills it.
	 */
	private int[] gridCoord = new int[2];
	/**
	 * These are the camera start and end points for the state 4 pan, filled in state 3 before the
	 * pan begins.
	 */
	private int[] panStart = new int[2];
	private int[] panTarget = new int[2];

	private TradeScreen tradeScreen;

	/**
	 * Only the state number is set here. Map, memory manager and script runner are built on the
	 * first update in state 0, so the static mapView and memoryManager stay unset until then.
	 * useDefaultData selects which of state 0's two branches runs.
	 */
	GameFlow(boolean useDefaultData) {
		this.world = 0;
		instance = this;
		this.forceLoad = useDefaultData;
		cursorSprite = new Sprite(Game.gameData.getLayout(), 0, 0);
		cursorSprite.setFrame(4);
		layout = Game.gameData.getLayout();
		controller = new Controller(this);
		overlayActive = false;
		setState(0);
	}

	public final int getStage() {
		return stage;
	}

	public final int getWorld() {
		return world;
	}

	public final int getLevel() {
		return level;
	}

	/** The spawn key the player entered the current level by (see moveToTile). */
	public final int getSpawnKey() {
		return spawnKey;
	}

	/**
	 * The track is chosen from world ranges and always looped: world 0 gives 19, world 3 gives 23,
	 * other worlds below 10 give 26, worlds 10 to 45 give 20, and 46 and up give 21.
	 */
	public final void playTrack() {
		int track;
		if(world < 10) {
			if(world == 0) {
				track = 19;
			}
			else if(world == 3) {
				track = 23;
			}
			else {
				track = 26;
			}
		}
		else if(world < 46) {
			track = 20;
		}
		else {
			track = 21;
		}
		Game.playSound(track, true);
	}

	/**
	 * Runs at most two passes. The first pass reads the requested event: the default event for
	 * 999/0, otherwise from DataPack, and then from the resource path if that returned null. If
	 * all of these fail, the second pass skips to the path step with 999/999, which loads the
	 * default event. eventMajor and eventMinor keep the requested numbers. If both passes fail,
	 * eventData is left null.
	 */
	private void loadEvent(int major, int minor) {
		boolean fallback = false;
		eventData = null;
		int attempt;
		for(attempt = 0; attempt < 2; ++attempt) {
			if(!fallback) {
				eventMajor = major;
				eventMinor = minor;
			}
			if(!fallback) {
				if(major == 999 && minor == 0) {
					eventData = Game.gameData.getDefaultEvent();
				}
				else {
					eventData = DataPack.readFile(major, minor);
				}
			    // isStartEvent is true only for event 100/0 and is recomputed on every load.
			    if(major == 100 && minor == 0) {
			    	isStartEvent = true;
			    } else {
			    	isStartEvent = false;
			    }
				System.out.println("Load Event(" + major + ", " + minor + ")");
			}
			if(eventData == null) {
				// Adding 48 turns each digit into its character. Only the last three digits are
				// used, so major 1234 would be written as 234.
				eventFileName[5] = (char)(48 + major / 100 % 10);
				eventFileName[6] = (char)(48 + major / 10 % 10);
				eventFileName[7] = (char)(48 + major % 10);
				eventFileName[9] = (char)(48 + minor / 100 % 10);
				eventFileName[10] = (char)(48 + minor / 10 % 10);
				eventFileName[11] = (char)(48 + minor % 10);
				String path = new String(eventFileName);
				if(major == 999 && minor == 999) {
					eventData = Game.gameData.getDefaultEvent();
                } else {
    				eventData = BattleScreen.loadResource(path);
                }
			}
			if(eventData != null) {
				break;
            }
			// fall back to the default event on the second pass
			fallback = true;
			major = 999;
			minor = 999;
		}

	}

	/**
	 * Applies the header of eventData. Byte 0 is the target world, byte 1 holds flags, byte 2 is
	 * the target level and byte 3 selects music. When flag bit 0 is set, the shorts at offsets 4
	 * and 6 give a camera position. eventData must already be loaded and long enough for these
	 * reads.
	 */
	private void applyLoadedEvent() {
		int targetWorld = 0;
		int targetLevel = 0;
		boolean autoTrack = true;
		boolean gc = false;
		int flags = 0;
		int scrollX = 0;
		int scrollY = 0;
		Game.gameData.setEvent(eventMajor, eventMinor);
		pendingTarget = -1;
		targetWorld = eventData[0] & 0xff;
		targetLevel = eventData[2] & 0xff;
		flags = eventData[1] & 0xff;
		int musicByte = eventData[3] & 0xff;
		// A byte 3 value from 1 to 13 maps to tracks 15 to 27; for example, 10 maps to track 24.
		// Track 24 is the only one passed false as the second argument. Any other value keeps autoTrack
		// true, so playTrack picks the music later.
		if(1 <= musicByte && musicByte <= 13) {
			int music = musicByte + 15 - 1;
			boolean loop = music != 24;
			Game.playSound(music, loop);
			autoTrack = false;
		}
		// When flag bit 1 is clear and the target differs from the current map, the new map is
		// loaded and the player is placed at tile 0. When the map is the same, or bit 1 is set,
		// the player stays where they are.
		if((flags & 2) == 0 && (targetWorld != world || targetLevel != level)) {
			world = targetWorld;
			level = targetLevel;
			// World 1 always restores the party's HP and MP in full and resets the stage to 0. The
			// same rule is repeated wherever world 1 is entered.
			if(world == 1) {
				Game.gameData.restoreHp(9999);
				Game.gameData.restoreMp(999);
				stage = 0;
			}
			else {
			    stage = Game.quests.findMapIndex(Game.gameData.getMapId(), world, level);
			}
			mapView.loadMap(world, level);
			memoryManager.moveToTile(0);
		}
		if(autoTrack) {
			playTrack();
		}
		memoryManager.resetStepCount();
		mapView.setHighlighted(true);
		// System.gc runs below if either the memory mode switch or the view state switch returns
		// true. The same pattern follows every mode change in this class.
		gc = memoryManager.setMode(2);
		// With flag bit 0, a negative value in either coordinate skips the camera move, but view
		// state 2 is still selected.
		if((flags & 1) != 0) {
			scrollX = BattleScreen.readShortAt(eventData, 4);
			scrollY = BattleScreen.readShortAt(eventData, 6);
			if(scrollX >= 0 && scrollY >= 0) {
				mapView.setCameraPos(scrollX, scrollY);
			}
			if(mapView.setViewState(2, -1)) {
				gc = true;
			}
		}
		else if(mapView.setViewState(0, -1)) {
			gc = true;
		}
		if(gc) {
			System.gc();
		}
		mapView.markDirty(GameMap.screenRect);
	}

	/**
	 * This undoes the highlight that applyLoadedEvent turns on and repaints the full screen. It is
	 * called whenever a script ends.
	 */
	private static void resetView() {
		mapView.markDirty(GameMap.screenRect);
		mapView.setHighlighted(false);
	}

	/**
	 * The id is passed to both the view state and BattleScreen; encounters use -1. The screen is
	 * attached under this node, and state 2 then waits for battleDone before removing it.
	 */
	private void openBattle(int id) {
		memoryManager.updateFacingFrame();
		boolean gc = memoryManager.setMode(1);
		if(mapView.setViewState(1, id)) {
			gc = true;
		}
		if(gc) {
			System.gc();
		}
		if(battleScreen != null) {
			System.out.println("ERROR-202");
		}
		battleScreen = new BattleScreen(id);
		NodeTree.attachChild(battleScreen, this);
		setState(2);
	}

	/**
	 * The trigger value at the player's grid cell picks an event of the current map id. Any value
	 * of 0 or more starts that event in state 3 and returns true. A negative value returns false,
	 * and callers then fade in to the free map instead.
	 */
	private boolean tryTileEvent() {
		memoryManager.fetchPosition(gridCoord);
		int slot;
        if ((slot = mapView.getTriggerValue(gridCoord)) >= 0) {
            eventId = slot;
            eventSub = -1;
            loadEvent(Game.gameData.getMapId(), eventId);
            applyLoadedEvent();
            scriptRunner.load(eventData);
            eventData = null;
            setState(3);
            Game.gameData.clearFade();
            return true;
        }
		return false;
	}

	public final void update() {
		// The states are: 0 setup, 1 free map, 2 battle, 3 script running, 4 scroll pan, 5 dialog,
		// 6 menu, 7 result, 8 overlay, 9 shop screen, 10 waiting for gameData.
		switch(state) {
		default:
			return;

		// One-time setup. The static mapView and memoryManager are created here. Each sound slot
		// up to GameData.SOUNDS is loaded before finishSounds.
		case 0: // '\0'
			Game.gameData.clearFade();
			scriptRunner = new ScriptRunner();
			NodeTree.attachChild(scriptRunner, this);
			NodeTree.attachChild(mapView = new GameMap(), this);
			NodeTree.attachChild(memoryManager = new MemoryManager(), this);
			Game.gameData.initSounds();
			for(int slot = 0; slot < GameData.SOUNDS; slot++) {
				Game.gameData.loadSlot(slot);
			}
			Game.gameData.finishSounds();
			// A forced load starts event 0 of the current map id in state 3. Otherwise the saved
			// world, level, stage, spawn point and cursor cell are restored.
			if(forceLoad) {
				DataPack.selectQuestPack(Game.gameData.getMapId());
				mapView.loadMap(world, level);
				loadEvent(Game.gameData.getMapId(), 0);
				applyLoadedEvent();
				scriptRunner.load(eventData);
				eventData = null;
				setState(3);
			} else {
				world = Game.gameData.getSavedWorld();
				level = Game.gameData.getSavedLevel();
				stage = Game.gameData.getSavedStage();
				mapView.loadMap(world, level);
				playTrack();
				memoryManager.moveToTile(Game.gameData.getSpawnPoint());
				mapView.setCursorCell(Game.gameData.getCursorCell());
				// setState(1) applies the free-map soft keys, because setState(10) does not change
				// them. State 10 then waits for the fade before returning to state 1.
				setState(1);
				Game.gameData.startFade(2, false);
				setState(10);
			}
			return;

		// Checks are ordered by priority, and each one returns after acting. Resume, menu, result,
		// trade, encounter and reload requests run even when canAct is 0. Interrupts, key presses
		// and cheats need canAct, which is 0 while a dialog is busy, a fade runs or the memory
		// manager is not idle.
		case 1: // '\001'
			int canAct = 1;
			if(Game.dialog.isBusy() || Game.gameData.isFading() || !memoryManager.isIdle()) {
				canAct = 0;
			}
			// The first pass starts a fade and waits in state 10. When the fade is done and state
			// 1 runs again, isFadedOut is true and the map is reloaded at spawnKey. A tile trigger
			// there may then start an event.
			if(resumePending) {
				if(Game.gameData.isFadedOut()) {
					resumePending = false;
					if(world == 1) {
						Game.gameData.restoreHp(9999);
						Game.gameData.restoreMp(999);
						stage = 0;
					}
					mapView.loadMap(world, level);
					playTrack();
					memoryManager.moveToTile(spawnKey);
					memoryManager.resetStepCount();
					if(!tryTileEvent()) {
						Game.gameData.startFade(2, false);
						setState(10);
					}
				} else {
					Game.gameData.startFade(2, true);
					setState(10);
				}
				return;
			}
			if(menuRequest) {
				menuRequest = false;
				boolean gc = memoryManager.setMode(3);
				if(mapView.setViewState(3, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				memoryManager.resetStepCount();
				mainMenu = new MainMenu(1);
				NodeTree.attachChild(mainMenu, this);
				setState(6);
				return;
			}
			if(resultRequest) {
				resultRequest = false;
				boolean gc = memoryManager.setMode(3);
				if(mapView.setViewState(3, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				resultScreen = new ResultScreen();
				NodeTree.attachChild(resultScreen, this);
				setState(7);
				return;
			}
			if(tradeRequest) {
				tradeRequest = false;
				boolean gc = memoryManager.setMode(3);
				if(mapView.setViewState(3, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				tradeScreen = new TradeScreen(requestedShop == 0 ? 1 : 0, world != 3);
				NodeTree.attachChild(tradeScreen, this);
				setState(9);
				return;
			}
			// Like the resume request, this fades first through state 10. The battle opens with id
			// -1 on the following state 1 pass.
			if(encounterRequest) {
				if(Game.gameData.isFadedOut()) {
					encounterRequest = false;
					openBattle(-1);
					Game.gameData.clearFade();
					Game.playSound(15, false);
				} else {
					Game.gameData.startFade(1, true);
					setState(10);
				}
				return;
			}
			if(reloadRequest) {
				reloadRequest = false;
				loadEvent(Game.gameData.getMapId(), eventId);
				applyLoadedEvent();
				scriptRunner.load(eventData);
				eventData = null;
				setState(3);
				return;
			}
			memoryManager.fetchPosition(gridCoord);
			int mainQuest = Game.gameData.getMainQuest();
			// A pending interrupt opens GameScreen type 2 in state 5. This has priority over all
			// key input below.
			if(canAct != 0 && Game.interruptPending > 0) {
				boolean gc = memoryManager.setMode(3);
				if(mapView.setViewState(3, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				dialog = new GameScreen(2);
				NodeTree.attachChild(dialog, this);
				setState(5);
				return;
			}
			if(canAct != 0 && (Game.keysPressed & 0x10000) != 0) {
				boolean gc = memoryManager.setMode(3);
				if(mapView.setViewState(3, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				dialog = new GameScreen(0);
				NodeTree.attachChild(dialog, this);
				// The key that opened the menu must not also confirm its first row this frame.
				Game.resetKeys();
				setState(5);
				Game.playSound(3, false);
				return;
			}
			// In worlds below 10, key bit 0x8000 opens the main menu unless main quest 100 is
			// active and event (100, 2) has not happened. setSoftKeys uses the same test to pick
			// its left tab.
			if(canAct != 0 && world < 10 && (Game.keysPressed & 0x8000) != 0 && (mainQuest != 100 || (mainQuest == 100 && Game.gameData.checkEvent(100, 2)))) {
				boolean gc = memoryManager.setMode(3);
				if(mapView.setViewState(3, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				mainMenu = new MainMenu(0);
				NodeTree.attachChild(mainMenu, this);
				// The key that opened the world map must not also close it this frame.
				Game.resetKeys();
				setState(6);
				Game.playSound(3, false);
				return;
			}
			// In worlds 10 and up, the same key opens the overlay in state 8 instead. It keeps
			// memory mode 2 and uses view state 4 so the map stays drawn beneath it.
			if(canAct != 0 && world >= 10 && (Game.keysPressed & 0x8000) != 0) {
				boolean gc = memoryManager.setMode(2);
				if(mapView.setViewState(4, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				overlayMode = 0;
				overlayPanel = new Sprite(Game.gameData.getLayout(), 0, 0);
				overlayPanel.setFrame(13);
				setState(8);
				Game.playSound(3, false);
				return;
			}
			// Only in cheatMode. Button 1 or key bit 1 saves, adds or removes party members 3 or 4
			// depending on main quest 102 to 105, and sets flags 0 to 3.
			if(Game.cheatMode && canAct != 0 && world < 10 && (Controller.inButtonRect(1) || (Game.keysPressed & 1) != 0)) {
				Game.gameData.prepareSave();				
				if (Game.gameData.getMainQuest() == 102)
					Game.gameData.addMember(3);
				if (Game.gameData.getMainQuest() == 103)
					Game.gameData.addMember(4);
				if (Game.gameData.getMainQuest() == 104)
					Game.gameData.removeMember(4);
				if (Game.gameData.getMainQuest() == 105)
					Game.gameData.addMember(4);

				Game.gameData.setFlag(1, true);
				Game.gameData.setFlag(3, true);
				Game.gameData.setFlag(0, true);
				Game.gameData.setFlag(2, true);
				return;
			}
			if(Game.cheatMode && canAct != 0 && world < 10 && (Controller.inButtonRect(2) || (Game.keysPressed & 0x80000) != 0)) {
				Game.gameData.addGold(10000);
				return;
			} else {
				return;
			}

		// When battleDone is set, the battle screen is removed. A result of 1 clears the side
		// quest if it equals the current map id.
		case 2: // '\002'
			if(battleDone) {
				battleDone = false;
				int mode = BattleScreen.getResult();
				Game.screens.removeNode(battleScreen);
				Game.gameData.startFade(0, false);
				battleScreen = null;
				System.gc();
				// With a pending event request, result 1 continues with eventSub, and any other
				// result uses eventId when it is not negative. For eventId 5 and eventSub 6,
				// result 1 loads event 6 and result 0 loads event 5. A negative choice loads the
				// default event 999/0.
				if(eventRequest) {
					eventRequest = false;
					int newEvent = eventSub;
					if(mode == 1) {
						if(Game.gameData.getSideQuest() == Game.gameData.getMapId()) {
							Game.gameData.setSideQuest(-1);
						}
					} else if(eventId >= 0) {
						newEvent = eventId;
					}
					if(newEvent >= 0) {
						loadEvent(Game.gameData.getMapId(), newEvent);
					} else {
						loadEvent(999, 0);
					}
					applyLoadedEvent();
					scriptRunner.load(eventData);
					eventData = null;
					setState(3);
					return;
				}
				// Without an event request, result 1 restores HP and MP and runs event 103/17 if
				// the party holds the relic. Otherwise it runs the default event. Any other result
				// returns to the map with the camera centred on the player without a pan.
				if(mode == 1) {
					if(Game.gameData.getSideQuest() == Game.gameData.getMapId()) {
						Game.gameData.setSideQuest(-1);
					}
					if(Game.gameData.hasRelic()) {
						Game.gameData.restoreHp(9999);
						Game.gameData.restoreMp(999);
						loadEvent(103, 17);
					} else {
						loadEvent(999, 0);
					}
					applyLoadedEvent();
					scriptRunner.load(eventData);
					eventData = null;
					setState(3);
					return;
				}
				boolean gc = memoryManager.setMode(0);
				if(mapView.setViewState(0, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
				}
				memoryManager.getPlayerSprite().copyPosTo(gridCoord);
				mapView.clampView(gridCoord, panTarget);
				mapView.setCameraPos(panTarget[0], panTarget[1]);
				setState(1);
				playTrack();
				return;
			} else {
				return;
			}

		// Linear camera pan. With start 0, target 40 and stepCount 5, the camera moves to 8, 16,
		// 24, 32 and 40. The last step snaps to the exact target, so integer division cannot leave
		// it short.
		case 4: // '\004'
			stepIndex++;
			int dx = panTarget[0] - panStart[0];
			int dy = panTarget[1] - panStart[1];
			int sx;
			int sy;
			if(stepIndex >= stepCount) {
				sx = panTarget[0];
				sy = panTarget[1];
			} else {
				sx = panStart[0] + dx * stepIndex / stepCount;
				sy = panStart[1] + dy * stepIndex / stepCount;
			}
			mapView.setCameraPos(sx, sy);
			if(stepIndex >= stepCount) {
				memoryManager.setMode(0);
				setState(1);
			}
			break;

		// While a script runs, key bit 0x8000 skips it. returnRequest ends it and goes straight to
		// the free map. When the script finishes on its own, a pending battle or event request is
		// handled before falling back to the map.
		case 3: // '\003'
			if(resumePending) {
				resumePending = false;
				mapView.loadMap(world, level);
				memoryManager.setMode(0);
				return;
			}
			if(returnRequest) {
				returnRequest = false;
				scriptRunner.stop();
				resetView();
				boolean gc = memoryManager.setMode(0);
				if(mapView.setViewState(0, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
                }
				setState(1);
				return;
			}
			if(scriptRunner.isRunning()) {
				if((Game.keysPressed & 0x8000) != 0) {
					scriptRunner.skip();
					return;
				} else {
					return;
				}
			}
			if(!scriptRunner.isRunning()) {
				returnRequest = false;
				skipPan = scriptRunner.wasSkipped();
				scriptRunner.stop();
				resetView();
				boolean backToMap = true;
				if(battleRequest) {
					battleRequest = false;
					openBattle(battleId);
					backToMap = false;
					int musicId = 16;
					// These battle ids play music 17; every other battle plays 16.
					if(battleId == 18 || battleId == 25 || battleId == 42 || battleId == 50 || battleId == 51) {
						musicId = 17;
					}
					Game.playSound(musicId, false);
				} else if(eventRequest) {
					eventRequest = false;
					// Either no marker condition is set, or the marker must equal gameData's
					// target marker. When it matches, targetEvent replaces eventId. When a marker
					// is set and does not match, the request is dropped and the player returns to
					// the map.
					if(pendingTarget < 0 || Game.gameData.getTargetMarker() == pendingTarget) {
						int nextEvent = eventId;
						if(pendingTarget >= 0 && Game.gameData.getTargetMarker() == pendingTarget) {
							nextEvent = this.targetEvent;
						}
						// When the intro is being skipped, these events of the current map are
						// marked as done and the chain jumps to event 3. The skip flags are
						// cleared once map 100 reaches event 3.
						if(CoverScreen.skipIntro && scriptRunner.finished) {
							Game.gameData.setEvent(Game.gameData.getMapId(), 0);
							Game.gameData.setEvent(Game.gameData.getMapId(), 35);
							Game.gameData.setEvent(Game.gameData.getMapId(), 1);
							Game.gameData.setEvent(Game.gameData.getMapId(), 33);
							Game.gameData.setEvent(Game.gameData.getMapId(), 34);
							Game.gameData.setEvent(Game.gameData.getMapId(), 26);
							Game.gameData.setEvent(Game.gameData.getMapId(), 38);
							Game.gameData.setEvent(Game.gameData.getMapId(), 2);
							nextEvent = 3;
						}
						loadEvent(Game.gameData.getMapId(), nextEvent);
						applyLoadedEvent();
						scriptRunner.load(eventData);
						eventData = null;
						backToMap = false;
						if(CoverScreen.skipIntro && scriptRunner.finished) {
							scriptRunner.skip();
						}
						if(Game.gameData.getMapId() == 100 && nextEvent == 3) {
							CoverScreen.skipIntro = false;
							scriptRunner.finished = false;
						}
					}
				}
				// The camera moves straight to the clamped player view if the script was skipped
				// or both distances are at most 8. Otherwise it pans in steps of at most 8. For
				// distances of 20 and 5, stepCount is 20/8 = 2, raised to 3 because 16 < 20. large
				// is then reused as a flag that starts state 4.
				if(backToMap) {
					boolean gc = memoryManager.setMode(0);
					if(mapView.setViewState(0, -1)) {
						gc = true;
					}
					if(gc) {
						System.gc();
					}
					memoryManager.getPlayerSprite().copyPosTo(gridCoord);
					mapView.getCameraOrigin(panStart);
					mapView.clampView(gridCoord, panTarget);
					int distX = Math.abs(panTarget[0] - panStart[0]);
					int distY = Math.abs(panTarget[1] - panStart[1]);
					int large = 0;
					if(skipPan || (distX <= 8 && distY <= 8)) {
						mapView.setCameraPos(panTarget[0], panTarget[1]);
					}
					else {
						large = Math.max(distX, distY);
						stepCount = large / 8;
						if(stepCount << 3 < large) {
							stepCount++;
						}
						stepIndex = 0;
						large = 1;
					}
					if(large != 0) {
						memoryManager.setMode(4);
						setState(4);
					}
					else if(eventMajor == 107 && eventMinor == 32) {
					    boolean dialogGc = memoryManager.setMode(3);
					    if(mapView.setViewState(3, -1)) {
					        dialogGc = true;
					    }
					    if(dialogGc) {
					        System.gc();
					    }
					    dialog = new GameScreen(1);
					    NodeTree.attachChild(dialog, this);
					    setState(5);
					}
					else {
						setState(1);
					}
				}
			}
			break;

		// Waits for unloadRequest from pointer kind 3. With a resume, the map is reloaded, either
		// at the saved spawn point and cursor cell or at spawnKey. Without one, the dialog closes
		// back to the free map.
		case 5: // '\005'
			if(unloadRequest) {
				if(resumePending) {
					unloadRequest = false;
					resumePending = false;
					Game.screens.removeNode(dialog);
					dialog = null;
					Game.gameData.clearFade();
					System.gc();
					if(memoryManager.setMode(0)) {
						System.gc();
					}
					if(world == 1) {
						Game.gameData.restoreHp(9999);
						Game.gameData.restoreMp(999);
						stage = 0;
					}
					mapView.loadMap(world, level);
					playTrack();
					// When restoreState is set, the saved role and role list are restored.
					// Otherwise the player goes to the spawn point keyed by spawnKey.
					if(restoreState) {
						memoryManager.moveToTile(Game.gameData.getSpawnPoint());
						mapView.setCursorCell(Game.gameData.getCursorCell());
					} else {
						memoryManager.moveToTile(spawnKey);
					}
					Game.gameData.startFade(2, false);
                    setState(10);
                    return;
				}
				unloadRequest = false;
				Game.screens.removeNode(dialog);
				dialog = null;
				Game.gameData.clearFade();
				System.gc();
				boolean gc = memoryManager.setMode(0);
				if(mapView.setViewState(0, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
                }
				setState(1);
			}
			break;

		// Waits for closeRequest from pointer kind 4. A pending resume reloads the map and may
		// start a tile event. Otherwise a menu whose screen id is 1 places the player back at
		// spawnKey.
		case 6: // '\006'
			if(closeRequest) {
				closeRequest = false;
				int screenId = mainMenu.getScreenId();
				Game.screens.removeNode(mainMenu);
				mainMenu = null;
				System.gc();
				boolean gc = memoryManager.setMode(0);
				if(mapView.setViewState(0, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
                }
				setState(1);
				// A resume requested from the menu is handled after the screen closes. If
				// tryTileEvent succeeds, state 3 replaces the state 1 set above.
				if(resumePending) {
					resumePending = false;
					mapView.loadMap(world, level);
					playTrack();
					memoryManager.moveToTile(spawnKey);
					if(tryTileEvent()) {
						break;
                    }
					Game.gameData.startFade(2, false);
					setState(10);
					return;
				}
				if(screenId == 1) {
					memoryManager.moveToTile(spawnKey);
				}
			}
			break;

		case 7: // '\007'
			if(resultDone) {
				resultDone = false;
				Game.screens.removeNode(resultScreen);
				resultScreen = null;
				System.gc();
				boolean gc = memoryManager.setMode(0);
				if(mapView.setViewState(0, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
                }
				setState(1);
			}
			break;

		// Both sprites animate every frame while the overlay is shown. In mode 0, key bit 0x8000
		// closes the overlay. Key bit 0x10000 opens mode 2 if the relic is held, or mode 1 with
		// row 1 preselected.
		case 8: // '\b'
			overlayPanel.advanceFrame();
			cursorSprite.advanceFrame();
			if(overlayMode == 0) {
				if((Game.keysPressed & 0x8000) != 0) {
					overlayPanel = null;
					overlayActive = false;
					controller.clearAll();
					boolean gc = memoryManager.setMode(0);
					if(mapView.setViewState(0, -1)) {
					    gc = true;
					}
					if(gc) {
					    System.gc();
                    }
					setState(1);
					break;
				}
				if((Game.keysPressed & 0x10000) != 0) {
					overlayActive = true;
					if(Game.gameData.hasRelic()) {
						overlayMode = 2;
						Game.statusBar.setTabs(72, 73);
					} else {
						overlayMode = 1;
						Game.statusBar.setTabs(84, 73);
					}
					overlayRow = 1;
					break;
				}
				break;
			}
			// In mode 1, key bits 0x404 select row 0 and 0x900 select row 1. The confirm bits act
			// on the selected row. A pending interrupt forces row 1.
			if(overlayMode == 1) {
				if(Game.interruptPending > 0) {
					overlayRow = 1;
				} else if((Game.keysPressed & 0x8000) != 0) {
					overlayMode = 0;
                    overlayActive = false;
					Game.statusBar.setTabs(78, 73);
				} else if((Game.keysPressed & 0x14020) != 0) {
					// Row 0 leaves the dungeon for world 1, the town. Row 1 backs out to overlay mode
					// 0.
					if(overlayRow == 0) {
						controller.clearAll();
                        Game.selectMainQuest();
                        world = 1;
                        level = 0;
                        spawnKey = 0;
                        DataPack.reset();
						overlayPanel = null;
                        boolean gc = memoryManager.setMode(0);
                        if(mapView.setViewState(0, -1)) {
                            gc = true;
                        }
                        if(gc) {
                            System.gc();
                        }
                        Game.gameData.restoreHp(9999);
                        Game.gameData.restoreMp(999);
                        stage = 0;
                        mapView.loadMap(world, level);
                        memoryManager.moveToTile(spawnKey);
                        Game.gameData.startFade(2, false);
                        setState(10);
						playTrack();
					} else {
						overlayMode = 0;
                        overlayActive = false;
						Game.statusBar.setTabs(78, 73);
					}
				} else if((Game.keysPressed & 0x404) != 0) {
					overlayRow = 0;
				} else if((Game.keysPressed & 0x900) != 0) {
					overlayRow = 1;
                }
                // The cursor sits 29 pixels lower for each row, matching the button spacing in
                // onStop.
                cursorSprite.setPos(layout.getX(68, 15), layout.getY(68, 15) + 29 * overlayRow);
			} else if(overlayMode == 2) {
				// Mode 2 returns to mode 0 on a touch in the top 336 pixels or on one of the
				// listed keys.
				if(Controller.inScreen(0, 0, Game.WIDTH, 336) || (Game.keysPressed & 0x8000) != 0 || (Game.keysPressed & 0x4020) != 0) {
					overlayMode = 0;
					Game.statusBar.setTabs(78, 73);
					break;
				}
				break;
			}
			break;

		// Like state 7, this waits for its done flag from onPointer, then removes the screen and
		// returns to the free map.
		case 9: // '\t'
			if(tradeDone) {
				tradeDone = false;
				Game.screens.removeNode(tradeScreen);
				tradeScreen = null;
				System.gc();
				boolean gc = memoryManager.setMode(0);
				if(mapView.setViewState(0, -1)) {
					gc = true;
				}
				if(gc) {
					System.gc();
                }
				setState(1);
			}
			break;
		
		// Any state that starts a fade passes through here, so input is ignored until the fade
		// ends.
		case 10:
			if (!Game.gameData.isFading()) {
				setState(1);
			}
			break;
		}
	}

	/**
	 * True only when the free map is idle: no pending request, no busy dialog, no fade, and the
	 * memory manager idle.
	 */
	public final boolean canSkip() {
		if(state == 1 && !reloadRequest && !encounterRequest && !tradeRequest && !resultRequest && !menuRequest && !resumePending && !Game.dialog.isBusy() && !Game.gameData.isFading() && memoryManager.isIdle()) {
			return true;
		}
		return false;
	}

	public final void onStart() {}

	/**
	 * In state 3 this paints a 30-pixel black band above the screen at y -30. In overlay mode 1 it
	 * draws the two-row panel, its labels and the cursor. The touch label is registered once, when
	 * overlayActive is still set. Mode 2 draws the wait dialog around the panel.
	 */
	public final void onStop() {
		if(state == 3) {
			Game.graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
			Game.graphics.setColor(0);
			Game.graphics.fillRect(0, -30, Game.WIDTH, 30);
		}
        else if(state == 8) {
            if(overlayMode == 1) {
                if(overlayActive) {
                    overlayActive = false;
                    controller.clearAll();
                    controller.addLabel(2, layout.getX(68, 3) - layout.getWidth(58) / 2, layout.getY(68, 3), Game.uiSprite.getWidth(4), Game.uiSprite.getHeight(4), 29, 60);
                }
                int row = overlayRow;
                Layout r = Game.gameData.getLayout();
                r.drawFrame(68, 0, 0, 0);
                for(int i = 0; i < 2; i++) {
                    Game.uiSprite.drawFrame(4, r.getX(68, 3) - Game.uiSprite.getWidth(4) / 2, r.getY(68, 3) + i * 29, 0);
                }
                // While pending action 0 is active, the normal button frame shows on the selected
                // row for 10 of every 20 frames. It is also shown when sound is off. Otherwise
                // frame 5 is drawn unless a soft key is being touched.
                if(Controller.isPendingId(0) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
                    Game.uiSprite.drawFrame(4, r.getX(68, 3) - Game.uiSprite.getWidth(4) / 2, r.getY(68, 3) + row * 29, 0);
                } else if(!TouchZone.softKeyTouched) {
					Game.uiSprite.drawFrame(5, r.getX(68, 3) - Game.uiSprite.getWidth(5) / 2, r.getY(68, 3) + row * 29, 0);
				}
                Game.text.drawAligned(144, r.getX(68, 2), r.getY(68, 2), 0, 1);
                Game.text.drawAligned(49, r.getX(68, 3), r.getY(68, 3) + Game.uiSprite.getHeight(4) / 3, 0, 1);
                Game.text.drawAligned(50, r.getX(68, 3), r.getY(68, 3) + Game.uiSprite.getHeight(4) / 3 + 29, 0, 1);
                cursorSprite.draw(Game.graphics);
			} else if(overlayMode == 2) {
                GameScreen.drawWaitDialog(overlayPanel);
            }
        }
	}

	/**
	 * Clears the statics so nothing keeps the map, memory manager or this flow alive after
	 * release.
	 */
	public final void release() {
		mapView = null;
        memoryManager = null;
        instance = null;
	}

	/**
	 * Pointer callbacks are dispatched by kind and current state. Most branches only set flags and
	 * values for update to act on, and combinations that match no branch are ignored.
	 */
	public final void onPointer(int kind, int value) {
		// In kind 9 the low 16 bits are a signed stage and the high 16 bits are kept. A value of
		// 0x00020005 with an old stage of 3 gives stage 5 and spawnKey 0x00020003. A negative
		// stage restarts in world 1.
		if(kind == 9 && state == 1) {
			Game.statusBar.setTabs(72, 72);
			if(world >= 10) {
				int oldStage = stage;
				stage = (short)value;
				if(stage < 0) {
					world = 1;
					level = 0;
					spawnKey = 0;
					stage = 0;
					DataPack.reset();
				} else {
				    Game.quests.getMapInfo(Game.gameData.getMapId(), stage, gridCoord);
				    world = gridCoord[0];
					level = gridCoord[1];
					spawnKey = (value & 0xffff0000) | (oldStage & 0xffff);
                }
				resumePending = true;
			} else {
				int oldStage = stage;
                short newStage = (short)value;
				// In the lower worlds a negative stage only opens the menu, with spawnKey set to 3
				// for world 2 and to 0 for any other world.
				if(newStage < 0) {
					spawnKey = world != 2 ? 0 : 3;
					menuRequest = true;
					return;
				}
				stage = newStage;
				spawnKey = (value & 0xffff0000) | (oldStage & 0xffff);
                world = stage == 0? 1: stage == 1? 1 + Game.gameData.getFirstRoute(): stage == 2? 1 + Game.gameData.getSecondRoute(): 2;
				level = 0;
				resumePending = true;
			}
		} else if(kind == 0 && state != 2) {
			Game.statusBar.setTabs(72, 72);
			encounterRequest = true;
			return;
		} else if(kind == 0 && state == 2) {
			battleDone = true;
			return;
		} else if(kind == 1 && state != 3) {
			eventId = value;
			eventSub = -1;
			reloadRequest = true;
			// During a script, kind 1 sets both flags. State 3 ends the script on returnRequest,
			// and state 1 then reloads eventId.
			return;
		} else if(kind == 1 && state == 3) {
			returnRequest = true;
			reloadRequest = true;
			return;
		} else if(kind == 7 && state == 3) {
			eventId = (short)value;
			eventSub = value >> 16;
			eventRequest = true;
			return;
		} else if(kind == 10 && state == 3) {
			targetEvent = (short)value;
			pendingTarget = (byte)(value >> 16);
			eventRequest = true;
			return;
		} else if(kind == 8 && state == 3) {
			battleId = value;
			battleRequest = true;
			return;
		} else if(kind == 2 && state == 3) {
			returnRequest = true;
			return;
		} else if(kind == 3 && state == 5) {
			unloadRequest = true;
			restoreState = false;
			if(value == 1) {
				resumePending = true;
                Game.statusBar.setTabs(72, 72);
                world = 1;
                level = 0;
                spawnKey = 0;
                DataPack.reset();
			} else if(value == 2) {
			    restoreState = true;
				resumePending = true;
				Game.statusBar.setTabs(72, 72);
                world = Game.gameData.getSavedWorld();
                level = Game.gameData.getSavedLevel();
				stage = Game.gameData.getSavedStage();
			}
		} else if(kind == 4 && state == 6) {
			closeRequest = true;
			if(value == 0) {
			}
			else if(value >= 100) {
				memoryManager.updateFacingFrame();
				Game.gameData.clearRoster(0);
				Game.gameData.clearFlags();
				Game.gameData.clearVars();
				Game.gameData.clearItems();
				Game.gameData.clearStats();
				if(value == 100) {
					Game.gameData.selectQuest(1);
				} else if(value == 101) {
					Game.gameData.selectQuest(2);
				}
				stage = 0;
			    Game.quests.getMapInfo(Game.gameData.getMapId(), stage, gridCoord);
			    world = gridCoord[0];
                level = gridCoord[1];
                spawnKey = 0;
                DataPack.selectQuestPack(Game.gameData.getMapId());
				resumePending = true;
                Game.statusBar.setTabs(72, 72);
			} else {
			    // Nothing changes if the player is already in that world at level 0. World 1 gets
			    // stage 0, worlds 2 to 9 get stage 2, and other worlds get stage 3. Entering world
			    // 2 from worlds 1 to 9 uses spawnKey 2; any other entry uses 0.
			    if(world != value - 1 || level != 0) {
			        int oldWorld = world;
			        world = value - 1;
			        level = 0;
			        if(world == 1) {
			            stage = 0;
			        } else if(1 <= world && world < 1) {
			            stage = 1;
			        } else if(1 <= world && world < 10) {
			            stage = 2;
			        } else {
			            stage = 3;
			        }
			        spawnKey = 0;
			        if(world == 2) {
			            if(1 <= oldWorld && oldWorld < 1) {
			                spawnKey = 1;
			            } else if(1 <= oldWorld && oldWorld < 10) {
			                spawnKey = 2;
			            }
			        }
		            DataPack.selectQuestPack(Game.gameData.getMapId());
			        resumePending = true;
	                Game.statusBar.setTabs(72, 72);
			    }
			}
		} else if(kind == 5 && state == 1) {
			resultRequest = true;
			return;
		} else if(kind == 6 && state == 7) {
			resultDone = true;
			return;
		} else if(kind == 11 && state == 1) {
			requestedShop = value;
            tradeRequest = true;
			return;
		} else if(kind == 12 && state == 9) {
			tradeDone = true;
			return;
		} else {
			return;
		}
	}

	public final int getState()
	{
		return state;
	}

	/**
	 * The left tab is 76 outside worlds 1 to 9. Inside them, it is 86 when the main menu may open
	 * and 72 otherwise, using the same quest test as update.
	 */
	public final void setSoftKeys()
	{
        int left;
        if(world < 1 || world >= 10) {
            left = 76;
        } else {
            int mainQuest;
            if((mainQuest = Game.gameData.getMainQuest()) != 100 || mainQuest == 100 && Game.gameData.checkEvent(100, 2))
                left = 86;
            else
                left = 72;
		}
		Game.statusBar.setTabs(74, left);
	}

	/**
	 * Every transition marks the whole screen and the status bar dirty. States 0, 5, 9 and 10
	 * leave the tabs as they were.
	 */
	private void setState(int st) {
		Game.markAllDirty();
		state = st;
		switch(state) {
		case 1: // '\001'
			// While an encounter is pending, the soft keys set by the encounter request are kept.
			if(!encounterRequest) {
				setSoftKeys();
			}
			break;

		case 2: // '\002'
			Game.statusBar.setTabs(72, 72);
			break;

		case 3: // '\003'
			Game.statusBar.setTabs(72, 81);
			break;

		case 4: // '\004'
			Game.statusBar.setTabs(72, 72);
			break;

		case 7: // '\007'
			Game.statusBar.setTabs(135, 73);
			break;

		case 6: // '\006'
			// Bit 0 of MainMenu.initFlags selects 73 in place of 72 for the right tab.
			if((MainMenu.initFlags & 1) == 0) {
				Game.statusBar.setTabs(72, 72);
			} else {
				Game.statusBar.setTabs(72, 73);
			}
			break;

		case 8: // '\b'
			Game.statusBar.setTabs(78, 73);
			break;

		default:
			break;
		}
		Game.statusBar.dirty = true;
	}

	public final boolean isFinished() {
		return false;
	}

	/**
	 * Sets the overlay row from outside this class. State 8 places the cursor from this value and
	 * onStop highlights that row.
	 */
	public final void setSelection(int i) {
		overlayRow = i;
	}
}
