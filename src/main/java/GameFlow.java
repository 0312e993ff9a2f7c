// GameFlow - This is the entire gameplay state machine
final class GameFlow extends GameObject {
	private boolean menuRequest;
	private boolean optionRequest;
	private boolean returnRequest;
	private boolean battleRequest;
	private boolean resultDone;
	private boolean cancelRequest;
	private boolean reloadRequest;
	private boolean eventRequest;
	private boolean resultRequest;
	private boolean optionDone;
	private boolean forceLoad;
	private boolean unloadRequest;
	private boolean restoreState;
	int eventMinor;
	int eventMajor;
	private int world;
	private int level;
	private int stage;
	private int state;
	private int eventId;
	private int eventSub;
	private int battleId;
	private int stepCount;
	private int stepIndex;
	private int subState;
	private int hostFlag;
	private int targetEvent;
	private int overlayMode;
	private int overlayRow;
	private boolean resumePending;
	private boolean pauseRequest;
	private boolean closeRequest;
	public static GameMap mapView;
	private byte pendingTarget;
	private boolean skipPan;
	private Layout layout;
	public static boolean isStartEvent;
	private BattleScreen stageScene;
	private Sprite overlayPanel;
	private Sprite cursorSprite;
	private MainMenu shopScreen;
	private ResultScreen resultScreen;
	private GameScreen dialog;
	private ScriptRunner scriptRunner;
	public static GameFlow instance;
	private byte[] eventData;
	public static MemoryManager memoryManager;
	private boolean overlayActive;

	public static char[] eventFileName = new char[]{'/', 'e', 'v', 't', '_', '0', '0', '0', '_', '0', '0', '0', '.', 'e', 'v', 't'};
	private int[] gridCoord = new int[2];
	private int[] panStart = new int[2];
	private int[] panTarget = new int[2];

	private TradeScreen optionScreen;

	GameFlow(boolean useDefaultData) {
		this.world = 0;
		instance = this;
		this.forceLoad = useDefaultData;
		cursorSprite = new Sprite(GameApp.gameData.getLayout(), 0, 0);
		cursorSprite.setFrame(4);
		layout = GameApp.gameData.getLayout();
		listener = new Controller(this);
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

	public final void playTrack() {
		int track;
		// Worlds below 10 use per-world tracks, worlds 10 to 45 share one track, and world 46 and
		// above share another.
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
		GameApp.setMusic(track, true);
	}

	private void loadEvent(int major, int minor) {
		boolean flag = false;
		eventData = null;
		int attempt;
		// There are at most two passes. The first tries the requested event, and the second tries
		// the 999/999 event. If both fail, eventData is left null.
		for(attempt = 0; attempt < 2; ++attempt) {
			// eventMajor and eventMinor are set only on the first pass. After a fallback they
			// still hold the requested numbers, so applyLoadedEvent records the requested event,
			// not 999/999.
			if(!flag) {
				eventMajor = major;
				eventMinor = minor;
			}
			if(!flag) {
				// Event 999/0 comes from gameData instead of the data pack.
				if(major == 999 && minor == 0) {
					eventData = GameApp.gameData.getEventData();
				}
				else {
					eventData = DataPack.readFile(major, minor);
				}
			    if(major == 100 && minor == 0) {
			    	isStartEvent = true;
			    } else {
			    	isStartEvent = false;
			    }
				System.out.println("Load Event(" + major + ", " + minor + ")");
			}
			// This is reached when the first source returned null. It then tries a resource file
			// with the built name, except for 999/999, which comes from gameData.
			if(eventData == null) {
				// Only the last three decimal digits of each number are written into the name.
				// Major 107 and minor 32 give "/evt_107_032.evt", and a major of 1234 would be
				// written as "234".
				eventFileName[5] = (char)(48 + major / 100 % 10);
				eventFileName[6] = (char)(48 + major / 10 % 10);
				eventFileName[7] = (char)(48 + major % 10);
				eventFileName[9] = (char)(48 + minor / 100 % 10);
				eventFileName[10] = (char)(48 + minor / 10 % 10);
				eventFileName[11] = (char)(48 + minor % 10);
				String s = new String(eventFileName);
				if(major == 999 && minor == 999) {
					eventData = GameApp.gameData.getAltEventData();
                } else {
    				eventData = BattleScreen.loadResource(s);
                }
			}
			if(eventData != null) {
				break;
            }
			// fall back to the default event on the second pass
			flag = true;
			major = 999;
			minor = 999;
		}

	}

	private void applyLoadedEvent() {
		int targetWorld = 0;
		int targetLevel = 0;
		boolean flag = true;
		boolean gc = false;
		int flags = 0;
		int scrollX = 0;
		int scrollY = 0;
		GameApp.gameData.setEvent(eventMajor, eventMinor);
		pendingTarget = -1;
		// The header bytes are read as unsigned values from 0 to 255. Byte 0 is the target world,
		// byte 1 holds the flags, byte 2 is the target level and byte 3 selects the music.
		targetWorld = eventData[0] & 0xff;
		targetLevel = eventData[2] & 0xff;
		flags = eventData[1] & 0xff;
		int targetStage = eventData[3] & 0xff;
		// A byte 3 value from 1 to 13 maps to tracks 15 to 27; for example, 10 maps to track 24.
		// Track 24 is the only one passed false as the second argument. Any other value keeps flag
		// true, so playTrack picks the music later.
		if(1 <= targetStage && targetStage <= 13) {
			int music = targetStage + 15 - 1;
			boolean flag4 = music != 24;
			GameApp.setMusic(music, flag4);
			flag = false;
		}
		// Flag bit 2 keeps the current world and level. Otherwise the view is rebuilt only when
		// the target differs from the current one.
		if((flags & 2) == 0 && (targetWorld != world || targetLevel != level)) {
			world = targetWorld;
			level = targetLevel;
			// World 1 always resets gold to 9999, the item count to 999 and the stage to 0. The
			// same rule is repeated wherever world 1 is entered.
			if(world == 1) {
				GameApp.gameData.setGold(9999);
				GameApp.gameData.setItemCount(999);
				stage = 0;
			}
			else {
			    stage = GameApp.mapTable.resolveStage(GameApp.gameData.getMapId(), world, level);
			}
			mapView.setView(world, level);
			memoryManager.setMode(0);
		}
		if(flag) {
			playTrack();
		}
		memoryManager.clearCache();
		mapView.setActive(false);
		gc = memoryManager.needsGc(2);
		// Flag bit 1 means bytes 4 to 7 hold two 16-bit scroll coordinates. If either one is
		// negative, the current scroll is kept.
		if((flags & 1) != 0) {
			scrollX = BattleScreen.readShortAt(eventData, 4);
			scrollY = BattleScreen.readShortAt(eventData, 6);
			if(scrollX >= 0 && scrollY >= 0) {
				mapView.setScroll(scrollX, scrollY);
			}
			if(mapView.checkPan(2, -1)) {
				gc = true;
			}
		}
		else if(mapView.checkPan(0, -1)) {
			gc = true;
		}
		// A collection runs once if either the memory manager or the map pan check asked for one.
		// The same pattern is used at every screen change below.
		if(gc) {
			System.gc();
		}
		mapView.setScreenRect(GameMap.screenRect);
	}

	private static void resetView() {
		mapView.setScreenRect(GameMap.screenRect);
		mapView.setActive(true);
	}

	private void openMenu(int menuType) {
		memoryManager.flush();
		boolean gc = memoryManager.needsGc(1);
		if(mapView.checkPan(1, menuType)) {
			gc = true;
		}
		if(gc) {
			System.gc();
		}
		if(stageScene != null) {
			System.out.println("ERROR-202");
		}
		stageScene = new BattleScreen(menuType);
		NodeTree.attachChild(stageScene, this);
		setState(2);
	}

	private boolean tryLoadSaved() {
		// gridCoord receives the current position and is then looked up as a tile. Only a tile
		// with an index of 0 or more starts an event.
		memoryManager.fetchPos(gridCoord);
		int slot;
        if ((slot = mapView.findTile(gridCoord)) >= 0) {
            eventId = slot;
            eventSub = -1;
            loadEvent(GameApp.gameData.getMapId(), eventId);
            applyLoadedEvent();
            scriptRunner.load(eventData);
            eventData = null;
            setState(3);
            GameApp.gameData.endSession();
            return true;
        }
		return false;
	}

	public final void update() {
		// The states are: 0 setup, 1 free map, 2 battle, 3 script running, 4 scroll pan, 5 dialog,
		// 6 menu, 7 result, 8 overlay, 9 option screen, 10 waiting for gameData.
		switch(state) {
		default:
			return;

		case 0: // '\0'
			GameApp.gameData.resetState();
			scriptRunner = new ScriptRunner();
			NodeTree.attachChild(scriptRunner, this);
			NodeTree.attachChild(mapView = new GameMap(), this);
			NodeTree.attachChild(memoryManager = new MemoryManager(), this);
			GameApp.gameData.beginSession();
			for(int slot = 0; slot < 28; slot++) {
				GameApp.gameData.initSlot(slot);
			}
			GameApp.gameData.commitSession();
			if(forceLoad) {
				DataPack.selectVersion(GameApp.gameData.getMapId());
				mapView.setView(world, level);
				loadEvent(GameApp.gameData.getMapId(), 0);
				applyLoadedEvent();
				scriptRunner.load(eventData);
				eventData = null;
				setState(3);
			} else {
				world = GameApp.gameData.getSavedWorld();
				level = GameApp.gameData.getSavedLevel();
				stage = GameApp.gameData.getSavedStage();
				mapView.setView(world, level);
				playTrack();
				memoryManager.setFocus(GameApp.gameData.getLastRole());
				mapView.setRoleList(GameApp.gameData.getRoleList());
				// State 1 is set before state 10 so the soft keys get set. State 10 then waits
				// until gameData is no longer busy and returns to state 1.
				setState(1);
				GameApp.gameData.setPending(2, false);
				setState(10);
			}
			return;

		case 1: // '\001'
			int canAct = 1;
			// New screens open from the map only when input, gameData and the memory manager are
			// all idle. Pending requests set by onPointer are handled even when they are not.
			if(GameApp.inputs.isBusy() || !GameApp.gameData.isReady() || !memoryManager.isIdle()) {
				canAct = 0;
			}
			// Requests are checked in a fixed order, and only one is handled per update. A resume
			// takes priority over every other request.
			if(resumePending) {
				if(GameApp.gameData.isConfirmed()) {
					resumePending = false;
					if(world == 1) {
						GameApp.gameData.setGold(9999);
						GameApp.gameData.setItemCount(999);
						stage = 0;
					}
					mapView.setView(world, level);
					playTrack();
					memoryManager.setMode(subState);
					memoryManager.clearCache();
					// If there is no tile at the saved position, the flow waits in state 10 for
					// gameData, as a normal return to the map does.
					if(!tryLoadSaved()) {
						GameApp.gameData.setPending(2, false);
						setState(10);
					}
				} else {
					GameApp.gameData.setPending(2, true);
					setState(10);
				}
				return;
			}
			if(menuRequest) {
				menuRequest = false;
				boolean flag2 = memoryManager.needsGc(3);
				if(mapView.checkPan(3, -1)) {
					flag2 = true;
				}
				if(flag2) {
					System.gc();
				}
				memoryManager.clearCache();
				shopScreen = new MainMenu(1);
				NodeTree.attachChild(shopScreen, this);
				setState(6);
				return;
			}
			if(resultRequest) {
				resultRequest = false;
				boolean flag3 = memoryManager.needsGc(3);
				if(mapView.checkPan(3, -1)) {
					flag3 = true;
				}
				if(flag3) {
					System.gc();
				}
				resultScreen = new ResultScreen();
				NodeTree.attachChild(resultScreen, this);
				setState(7);
				return;
			}
			if(optionRequest) {
				optionRequest = false;
				boolean flag4 = memoryManager.needsGc(3);
				if(mapView.checkPan(3, -1)) {
					flag4 = true;
				}
				if(flag4) {
					System.gc();
				}
				optionScreen = new TradeScreen(hostFlag == 0 ? 1 : 0, world != 3);
				NodeTree.attachChild(optionScreen, this);
				setState(9);
				return;
			}
			if(pauseRequest) {
				if(GameApp.gameData.isConfirmed()) {
					pauseRequest = false;
					openMenu(-1);
					GameApp.gameData.endSession();
					GameApp.setMusic(15, false);
				} else {
					GameApp.gameData.setPending(1, true);
					setState(10);
				}
				return;
			}
			if(reloadRequest) {
				reloadRequest = false;
				loadEvent(GameApp.gameData.getMapId(), eventId);
				applyLoadedEvent();
				scriptRunner.load(eventData);
				eventData = null;
				setState(3);
				return;
			}
			memoryManager.fetchPos(gridCoord);
			int mapId = GameApp.gameData.getMapCode();
			if(canAct != 0 && GameApp.pendingInput > 0) {
				boolean flag7 = memoryManager.needsGc(3);
				if(mapView.checkPan(3, -1)) {
					flag7 = true;
				}
				if(flag7) {
					System.gc();
				}
				dialog = new GameScreen(2);
				NodeTree.attachChild(dialog, this);
				setState(5);
				return;
			}
			if(canAct != 0 && (GameApp.keyBits & 0x10000) != 0) {
				boolean flag8 = memoryManager.needsGc(3);
				if(mapView.checkPan(3, -1)) {
					flag8 = true;
				}
				if(flag8) {
					System.gc();
				}
				dialog = new GameScreen(0);
				NodeTree.attachChild(dialog, this);
				setState(5);
				GameApp.setMusic(3, false);
				return;
			}
			if(canAct != 0 && world < 10 && (GameApp.keyBits & 0x8000) != 0 && (mapId != 100 || (mapId == 100 && GameApp.gameData.checkEvent(100, 2)))) {
				boolean flag9 = memoryManager.needsGc(3);
				if(mapView.checkPan(3, -1)) {
					flag9 = true;
				}
				if(flag9) {
					System.gc();
				}
				shopScreen = new MainMenu(0);
				NodeTree.attachChild(shopScreen, this);
				setState(6);
				GameApp.setMusic(3, false);
				return;
			}
			if(canAct != 0 && world >= 10 && (GameApp.keyBits & 0x8000) != 0) {
				boolean flag10 = memoryManager.needsGc(2);
				if(mapView.checkPan(4, -1)) {
					flag10 = true;
				}
				if(flag10) {
					System.gc();
				}
				overlayMode = 0;
				overlayPanel = new Sprite(GameApp.gameData.getLayout(), 0, 0);
				overlayPanel.setFrame(13);
				setState(8);
				GameApp.setMusic(3, false);
				return;
			}
			if(GameApp.menuEnabled && canAct != 0 && world < 10 && (Controller.isPressed(1) || (GameApp.keyBits & 1) != 0)) {
				GameApp.gameData.saveProgress();				
				if (GameApp.gameData.getMapCode() == 102)
					GameApp.gameData.unlockSkill(3);
				if (GameApp.gameData.getMapCode() == 103)
					GameApp.gameData.unlockSkill(4);
				if (GameApp.gameData.getMapCode() == 104)
					GameApp.gameData.unlockRecipe(4);
				if (GameApp.gameData.getMapCode() == 105)
					GameApp.gameData.unlockSkill(4);

				GameApp.gameData.applyOption(1);
				GameApp.gameData.applyOption(3);
				GameApp.gameData.applyOption(0);
				GameApp.gameData.applyOption(2);
				return;
			}
			if(GameApp.menuEnabled && canAct != 0 && world < 10 && (Controller.isPressed(2) || (GameApp.keyBits & 0x80000) != 0)) {
				GameApp.gameData.addGold(10000);
				return;
			} else {
				return;
			}

		case 2: // '\002'
			if(cancelRequest) {
				cancelRequest = false;
				// The save mode is read before the battle screen is removed and dropped.
				int mode = BattleScreen.getSaveMode();
				GameApp.screens.remove(stageScene);
				GameApp.gameData.setPending(0, false);
				stageScene = null;
				System.gc();
				if(eventRequest) {
					eventRequest = false;
					int newEvent = eventSub;
					// In mode 1 the party role may be cleared, and the event falls back to
					// eventSub. Otherwise eventId wins when it is 0 or more.
					if(mode == 1) {
						if(GameApp.gameData.getPartyLeader() == GameApp.gameData.getMapId()) {
							GameApp.gameData.setRole(-1);
						}
					} else if(eventId >= 0) {
						newEvent = eventId;
					}
					// A negative event number loads the default event 999/0.
					if(newEvent >= 0) {
						loadEvent(GameApp.gameData.getMapId(), newEvent);
					} else {
						loadEvent(999, 0);
					}
					applyLoadedEvent();
					scriptRunner.load(eventData);
					eventData = null;
					setState(3);
					return;
				}
				if(mode == 1) {
					if(GameApp.gameData.getPartyLeader() == GameApp.gameData.getMapId()) {
						GameApp.gameData.setRole(-1);
					}
					if(GameApp.gameData.hasRelic()) {
						GameApp.gameData.setGold(9999);
						GameApp.gameData.setItemCount(999);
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
				boolean flag11 = memoryManager.needsGc(0);
				if(mapView.checkPan(0, -1)) {
					flag11 = true;
				}
				if(flag11) {
					System.gc();
				}
				memoryManager.getSprite().setPos(gridCoord);
				mapView.toWorldCoords(gridCoord, panTarget);
				mapView.setScroll(panTarget[0], panTarget[1]);
				setState(1);
				playTrack();
				return;
			} else {
				return;
			}

		case 4: // '\004'
			// Each update advances the pan by one step. The last step lands exactly on the target,
			// so rounding never leaves the view short.
			stepIndex++;
			int dx = panTarget[0] - panStart[0];
			int dy = panTarget[1] - panStart[1];
			int sx;
			int sy;
			if(stepIndex >= stepCount) {
				sx = panTarget[0];
				sy = panTarget[1];
			} else {
				// The pan position is interpolated linearly. With a start of 0, a target of 100,
				// stepCount 13 and step 5, the result is 0 + 500 / 13 = 38.
				sx = panStart[0] + dx * stepIndex / stepCount;
				sy = panStart[1] + dy * stepIndex / stepCount;
			}
			mapView.setScroll(sx, sy);
			if(stepIndex >= stepCount) {
				memoryManager.needsGc(0);
				setState(1);
			}
			break;

		case 3: // '\003'
			if(resumePending) {
				resumePending = false;
				mapView.setView(world, level);
				memoryManager.setMode(0);
				return;
			}
			if(returnRequest) {
				returnRequest = false;
				scriptRunner.stop();
				resetView();
				boolean flag = memoryManager.needsGc(0);
				if(mapView.checkPan(0, -1)) {
					flag = true;
				}
				if(flag) {
					System.gc();
                }
				setState(1);
				return;
			}
			if(scriptRunner.isRunning()) {
				if((GameApp.keyBits & 0x8000) != 0) {
					scriptRunner.step();
					return;
				} else {
					return;
				}
			}
			if(!scriptRunner.isRunning()) {
				returnRequest = false;
				skipPan = scriptRunner.isWaiting();
				scriptRunner.stop();
				resetView();
				boolean flag6 = true;
				if(battleRequest) {
					battleRequest = false;
					openMenu(battleId);
					flag6 = false;
					int musicId = 16;
					if(battleId == 18 || battleId == 25 || battleId == 42 || battleId == 50 || battleId == 51) {
						musicId = 17;
					}
					GameApp.setMusic(musicId, false);
				} else if(eventRequest) {
					eventRequest = false;
					// An event is loaded only when no target marker is pending or the stored
					// marker matches it. When the marker does not match, the flow falls through to
					// the normal return and pan.
					if(pendingTarget < 0 || GameApp.gameData.getTargetMarker() == pendingTarget) {
						int targetEvent = eventId;
						if(pendingTarget >= 0 && GameApp.gameData.getTargetMarker() == pendingTarget) {
							targetEvent = this.targetEvent;
						}
						if(EventFlags.menuFlag && scriptRunner.finished) {
							GameApp.gameData.setEvent(GameApp.gameData.getMapId(), 0);
							GameApp.gameData.setEvent(GameApp.gameData.getMapId(), 35);
							GameApp.gameData.setEvent(GameApp.gameData.getMapId(), 1);
							GameApp.gameData.setMapFlag(GameApp.gameData.getMapId(), 33);
							GameApp.gameData.setMapFlag(GameApp.gameData.getMapId(), 34);
							GameApp.gameData.setEvent(GameApp.gameData.getMapId(), 26);
							GameApp.gameData.setEvent(GameApp.gameData.getMapId(), 38);
							GameApp.gameData.setEvent(GameApp.gameData.getMapId(), 2);
							targetEvent = 3;
						}
						loadEvent(GameApp.gameData.getMapId(), targetEvent);
						applyLoadedEvent();
						scriptRunner.load(eventData);
						eventData = null;
						flag6 = false;
						// This runs after load, so the step applies to the newly loaded script.
						if(EventFlags.menuFlag && scriptRunner.finished) {
							scriptRunner.step();
						}
						if(GameApp.gameData.getMapId() == 100 && targetEvent == 3) {
							EventFlags.menuFlag = false;
							scriptRunner.finished = false;
						}
					}
				}
				if(flag6) {
					boolean flag7 = memoryManager.needsGc(0);
					if(mapView.checkPan(0, -1)) {
						flag7 = true;
					}
					if(flag7) {
						System.gc();
					}
					memoryManager.getSprite().setPos(gridCoord);
					mapView.getScroll(panStart);
					mapView.toWorldCoords(gridCoord, panTarget);
					int dx2 = Math.abs(panTarget[0] - panStart[0]);
					int dy2 = Math.abs(panTarget[1] - panStart[1]);
					int large = 0;
					// A move of 8 pixels or less on both axes, or a script that ended in its
					// waiting state, jumps straight to the target without panning.
					if(skipPan || (dx2 <= 8 && dy2 <= 8)) {
						mapView.setScroll(panTarget[0], panTarget[1]);
					}
					else {
						large = Math.max(dx2, dy2);
						// The step count is the larger distance divided by 8, rounded up. A
						// distance of 20 gives 20 / 8 = 2, and because 16 < 20 it becomes 3 steps.
						stepCount = large / 8;
						if(stepCount << 3 < large) {
							stepCount++;
						}
						stepIndex = 0;
						// From here on, large serves only as a flag meaning a pan was set up.
						large = 1;
					}
					if(large != 0) {
						memoryManager.needsGc(4);
						setState(4);
					}
					else if(eventMajor == 107 && eventMinor == 32) {
					    boolean flag12 = memoryManager.needsGc(3);
					    if(mapView.checkPan(3, -1)) {
					        flag12 = true;
					    }
					    if(flag12) {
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

		case 5: // '\005'
			if(unloadRequest) {
				if(resumePending) {
					unloadRequest = false;
					resumePending = false;
					GameApp.screens.remove(dialog);
					dialog = null;
					GameApp.gameData.resetState();
					System.gc();
					// A second collection runs if the memory manager still asks for one after the
					// first.
					if(memoryManager.needsGc(0)) {
						System.gc();
					}
					if(world == 1) {
						GameApp.gameData.setGold(9999);
						GameApp.gameData.setItemCount(999);
						stage = 0;
					}
					mapView.setView(world, level);
					playTrack();
					// When restoreState is set, the saved role and role list are restored.
					// Otherwise the mode saved in subState is reapplied.
					if(restoreState) {
						memoryManager.setFocus(GameApp.gameData.getLastRole());
						mapView.setRoleList(GameApp.gameData.getRoleList());
					} else {
						memoryManager.setMode(subState);
					}
					GameApp.gameData.setPending(2, false);
                    setState(10);
                    return;
				}
				unloadRequest = false;
				GameApp.screens.remove(dialog);
				dialog = null;
				GameApp.gameData.resetState();
				System.gc();
				boolean flag = memoryManager.needsGc(0);
				if(mapView.checkPan(0, -1)) {
					flag = true;
				}
				if(flag) {
					System.gc();
                }
				setState(1);
			}
			break;

		case 6: // '\006'
			if(closeRequest) {
				closeRequest = false;
				int screenId = shopScreen.getScreenId();
				GameApp.screens.remove(shopScreen);
				shopScreen = null;
				System.gc();
				boolean flag = memoryManager.needsGc(0);
				if(mapView.checkPan(0, -1)) {
					flag = true;
				}
				if(flag) {
					System.gc();
                }
				setState(1);
				// A resume requested from the menu is handled after the screen closes. If
				// tryLoadSaved succeeds, state 3 replaces the state 1 set above.
				if(resumePending) {
					resumePending = false;
					mapView.setView(world, level);
					playTrack();
					memoryManager.setMode(subState);
					if(tryLoadSaved()) {
						break;
                    }
					GameApp.gameData.setPending(2, false);
					setState(10);
					return;
				}
				if(screenId == 1) {
					memoryManager.setMode(subState);
				}
			}
			break;

		case 7: // '\007'
			if(resultDone) {
				resultDone = false;
				GameApp.screens.remove(resultScreen);
				resultScreen = null;
				System.gc();
				boolean flag = memoryManager.needsGc(0);
				if(mapView.checkPan(0, -1)) {
					flag = true;
				}
				if(flag) {
					System.gc();
                }
				setState(1);
			}
			break;

		case 8: // '\b'
			overlayPanel.animate();
			cursorSprite.animate();
			if(overlayMode == 0) {
				if((GameApp.keyBits & 0x8000) != 0) {
					overlayPanel = null;
					overlayActive = false;
					listener.clear();
					boolean f2 = memoryManager.needsGc(0);
					if(mapView.checkPan(0, -1)) {
					    f2 = true;
					}
					if(f2) {
					    System.gc();
                    }
					setState(1);
					break;
				}
				if((GameApp.keyBits & 0x10000) != 0) {
					overlayActive = true;
					if(GameApp.gameData.hasRelic()) {
						overlayMode = 2;
						GameApp.statusBar.setTabs(72, 73);
					} else {
						overlayMode = 1;
						GameApp.statusBar.setTabs(84, 73);
					}
					overlayRow = 1;
					break;
				}
				break;
			}
			if(overlayMode == 1) {
				if(GameApp.pendingInput > 0) {
					overlayRow = 1;
				} else if((GameApp.keyBits & 0x8000) != 0) {
					overlayMode = 0;
                    overlayActive = false;
					GameApp.statusBar.setTabs(78, 73);
				} else if((GameApp.keyBits & 0x14020) != 0) {
					// Row 0 restarts in world 1 with a fresh game. Row 1 backs out to overlay mode
					// 0.
					if(overlayRow == 0) {
						listener.clear();
                        GameApp.resetGame();
                        world = 1;
                        level = 0;
                        subState = 0;
                        DataPack.reset();
						overlayPanel = null;
                        boolean f2 = memoryManager.needsGc(0);
                        if(mapView.checkPan(0, -1)) {
                            f2 = true;
                        }
                        if(f2) {
                            System.gc();
                        }
                        GameApp.gameData.setGold(9999);
                        GameApp.gameData.setItemCount(999);
                        stage = 0;
                        mapView.setView(world, level);
                        memoryManager.setMode(subState);
                        GameApp.gameData.setPending(2, false);
                        setState(10);
						playTrack();
					} else {
						overlayMode = 0;
                        overlayActive = false;
						GameApp.statusBar.setTabs(78, 73);
					}
				} else if((GameApp.keyBits & 0x404) != 0) {
					overlayRow = 0;
				} else if((GameApp.keyBits & 0x900) != 0) {
					overlayRow = 1;
                }
                // The rows are 29 pixels apart, so the cursor moves by 29 per row index.
                cursorSprite.setPosition(layout.getX(68, 15), layout.getY(68, 15) + 29 * overlayRow);
			} else if(overlayMode == 2) {
				// Any touch inside the 240 by 336 area, or either key group, closes the portrait
				// view.
				if(Controller.isInside(0, 0, 240, 336) || (GameApp.keyBits & 0x8000) != 0 || (GameApp.keyBits & 0x4020) != 0) {
					overlayMode = 0;
					GameApp.statusBar.setTabs(78, 73);
					break;
				}
				break;
			}
			break;

		case 9: // '\t'
			if(optionDone) {
				optionDone = false;
				GameApp.screens.remove(optionScreen);
				optionScreen = null;
				System.gc();
				boolean flag = memoryManager.needsGc(0);
				if(mapView.checkPan(0, -1)) {
					flag = true;
				}
				if(flag) {
					System.gc();
                }
				setState(1);
			}
			break;
		
		case 10:
			if (!GameApp.gameData.isBusy()) {
				setState(1);
			}
			break;
		}
	}

	public final boolean canSkip() {
		// This mirrors the conditions state 1 needs before it can act, plus the absence of every
		// pending request.
		if(state == 1 && !reloadRequest && !pauseRequest && !optionRequest && !resultRequest && !menuRequest && !resumePending && !GameApp.inputs.isBusy() && GameApp.gameData.isReady() && memoryManager.isIdle()) {
			return true;
		}
		return false;
	}

	public final void onStart() {}

	public final void onStop() {
		if(state == 3) {
			GameApp.canvas.setClip(0, -30, 240, 400);
			GameApp.canvas.setColor(0);
			GameApp.canvas.fillRect(0, -30, 240, 30);
		}
        else if(state == 8) {
            if(overlayMode == 1) {
                if(overlayActive) {
                    overlayActive = false;
                    listener.clear();
                    listener.addButtons(2, layout.getX(68, 3) - layout.getWidth(58) / 2, layout.getY(68, 3), GameApp.spriteSet.getWidth(4), GameApp.spriteSet.getHeight(4), 29, 60);
                }
                int row = overlayRow;
                Layout r = GameApp.gameData.getLayout();
                r.drawFrame(68, 0, 0, 0);
                for(int i = 0; i < 2; i++) {
                    GameApp.spriteSet.draw(4, r.getX(68, 3) - GameApp.spriteSet.getWidth(4) / 2, r.getY(68, 3) + i * 29, 0);
                }
                // While held, the highlight blinks, shown for 10 of every 20 frames.
                if(Controller.isHeld(0) && Controller.frameCount % 20 >= 10 || !TouchZone.soundOn) {
                    GameApp.spriteSet.draw(4, r.getX(68, 3) - GameApp.spriteSet.getWidth(4) / 2, r.getY(68, 3) + row * 29, 0);
                } else if(!TouchZone.vibrateOn) {
					GameApp.spriteSet.draw(5, r.getX(68, 3) - GameApp.spriteSet.getWidth(5) / 2, r.getY(68, 3) + row * 29, 0);
				}
                GameApp.imageDrawer.drawImage(144, r.getX(68, 2), r.getY(68, 2), 0, 1);
                GameApp.imageDrawer.drawImage(49, r.getX(68, 3), r.getY(68, 3) + GameApp.spriteSet.getHeight(4) / 3, 0, 1);
                GameApp.imageDrawer.drawImage(50, r.getX(68, 3), r.getY(68, 3) + GameApp.spriteSet.getHeight(4) / 3 + 29, 0, 1);
                cursorSprite.draw(GameApp.canvas);
			} else if(overlayMode == 2) {
                GameScreen.drawPortrait(overlayPanel);
            }
        }
	}

	/**
	 * The static references are cleared so that a later GameFlow can install its own instances.
	 */
	public final void release() {
		mapView = null;
        memoryManager = null;
        instance = null;
	}

	public final void onPointer(int kind, int value) {
		// In kind 9 the low 16 bits are a signed stage and the high 16 bits are kept. A value of
		// 0x00020005 with an old stage of 3 gives stage 5 and subState 0x00020003. A negative
		// stage restarts in world 1.
		if(kind == 9 && state == 1) {
			GameApp.statusBar.setTabs(72, 72);
			if(world >= 10) {
				int oldStage = stage;
				stage = (short)value;
				if(stage < 0) {
					world = 1;
					level = 0;
					subState = 0;
					stage = 0;
					DataPack.reset();
				} else {
				    GameApp.mapTable.resolveMap(GameApp.gameData.getMapId(), stage, gridCoord);
				    world = gridCoord[0];
					level = gridCoord[1];
					subState = (value & 0xffff0000) | (oldStage & 0xffff);
                }
				resumePending = true;
			} else {
				int oldStage = stage;
                short newStage = (short)value;
				// In the lower worlds a negative stage only opens the menu, with subState set to 3
				// for world 2 and to 0 for any other world.
				if(newStage < 0) {
					subState = world != 2 ? 0 : 3;
					menuRequest = true;
					return;
				}
				stage = newStage;
				subState = (value & 0xffff0000) | (oldStage & 0xffff);
                // Stage 0 maps to world 1, stages 1 and 2 add the chosen route to 1, and any other
                // stage maps to world 2.
                world = stage == 0? 1: stage == 1? 1 + GameApp.gameData.getFirstRoute(): stage == 2? 1 + GameApp.gameData.getSecondRoute(): 2;
				level = 0;
				resumePending = true;
			}
		} else if(kind == 0 && state != 2) {
			GameApp.statusBar.setTabs(72, 72);
			pauseRequest = true;
			return;
		} else if(kind == 0 && state == 2) {
			cancelRequest = true;
			return;
		} else if(kind == 1 && state != 3) {
			eventId = value;
			eventSub = -1;
			reloadRequest = true;
			return;
		} else if(kind == 1 && state == 3) {
			returnRequest = true;
			reloadRequest = true;
			return;
		} else if(kind == 7 && state == 3) {
			// The low 16 bits are a signed event id. eventSub is the upper 16 bits, shifted with
			// the sign kept.
			eventId = (short)value;
			eventSub = value >> 16;
			eventRequest = true;
			return;
		} else if(kind == 10 && state == 3) {
			targetEvent = (short)value;
			// The target event is the signed low 16 bits, and the marker is bits 16 to 23 taken as
			// a signed byte. A negative marker means no marker check.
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
			// Value 1 restarts in world 1. Value 2 restores the saved world, level and stage. Any
			// other value just closes the dialog.
			if(value == 1) {
				resumePending = true;
                GameApp.statusBar.setTabs(72, 72);
                world = 1;
                level = 0;
                subState = 0;
                DataPack.reset();
			} else if(value == 2) {
			    restoreState = true;
				resumePending = true;
				GameApp.statusBar.setTabs(72, 72);
                world = GameApp.gameData.getSavedWorld();
                level = GameApp.gameData.getSavedLevel();
				stage = GameApp.gameData.getSavedStage();
			}
		} else if(kind == 4 && state == 6) {
			closeRequest = true;
			// Value 0 only closes the menu.
			if(value == 0) {
			}
			else if(value >= 100) {
				// Values of 100 or more wipe the progress data and start over at stage 0. Value
				// 100 selects party type 1 and value 101 selects party type 2, while higher values
				// leave the party type unchanged.
				memoryManager.flush();
				GameApp.gameData.clearRoster(0);
				GameApp.gameData.clearFlags();
				GameApp.gameData.clearVars();
				GameApp.gameData.clearItems();
				GameApp.gameData.clearStats();
				if(value == 100) {
					GameApp.gameData.setPartyType(1);
				} else if(value == 101) {
					GameApp.gameData.setPartyType(2);
				}
				stage = 0;
			    GameApp.mapTable.resolveMap(GameApp.gameData.getMapId(), stage, gridCoord);
			    world = gridCoord[0];
                level = gridCoord[1];
                subState = 0;
                DataPack.selectVersion(GameApp.gameData.getMapId());
				resumePending = true;
                GameApp.statusBar.setTabs(72, 72);
			} else {
			    // Any other value selects world value - 1 at level 0; for example, 5 gives world
			    // 4. Picking the world already shown at level 0 does nothing but close.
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
			        subState = 0;
			        if(world == 2) {
			            if(1 <= oldWorld && oldWorld < 1) {
			                subState = 1;
			            } else if(1 <= oldWorld && oldWorld < 10) {
			                subState = 2;
			            }
			        }
		            DataPack.selectVersion(GameApp.gameData.getMapId());
			        resumePending = true;
	                GameApp.statusBar.setTabs(72, 72);
			    }
			}
		} else if(kind == 5 && state == 1) {
			resultRequest = true;
			return;
		} else if(kind == 6 && state == 7) {
			resultDone = true;
			return;
		} else if(kind == 11 && state == 1) {
			hostFlag = value;
            optionRequest = true;
			return;
		} else if(kind == 12 && state == 9) {
			optionDone = true;
			return;
		} else {
			return;
		}
	}

	public final int getState()
	{
		return state;
	}

	public final void setSoftKeys()
	{
        int left;
        if(world < 1 || world >= 10) {
            left = 76;
        } else {
            int mapCode;
            if((mapCode = GameApp.gameData.getMapCode()) != 100 || mapCode == 100 && GameApp.gameData.checkEvent(100, 2))
                left = 86;
            else
                left = 72;
		}
		GameApp.statusBar.setTabs(74, left);
	}

	/**
	 * Every state change clears the screen and marks the status bar for redraw, even when the
	 * state is unchanged.
	 */
	private void setState(int st) {
		GameApp.clearScreen();
		state = st;
		switch(state) {
		case 1: // '\001'
			// While a pause is pending, the soft keys set by the pause request are kept.
			if(!pauseRequest) {
				setSoftKeys();
			}
			break;

		case 2: // '\002'
			GameApp.statusBar.setTabs(72, 72);
			break;

		case 3: // '\003'
			GameApp.statusBar.setTabs(72, 81);
			break;

		case 4: // '\004'
			GameApp.statusBar.setTabs(72, 72);
			break;

		case 7: // '\007'
			GameApp.statusBar.setTabs(135, 73);
			break;

		case 6: // '\006'
			if((MainMenu.initFlags & 1) == 0) {
				GameApp.statusBar.setTabs(72, 72);
			} else {
				GameApp.statusBar.setTabs(72, 73);
			}
			break;

		case 8: // '\b'
			GameApp.statusBar.setTabs(78, 73);
			break;

		default:
			break;
		}
		GameApp.statusBar.dirty = true;
	}

	public final boolean isFinished() {
		return false;
	}

	public final void setSelection(int i) {
		overlayRow = i;
	}
}
