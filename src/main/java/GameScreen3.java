/*
 * Draws a battle command panel and runs its per-frame logic. paint() draws three party rows (name,
 * last status icon, portrait, HP and MP numbers and bars) and, once the panel is not idle, the
 * four command buttons and their touch zones. update() steps a numeric state machine. In state 2
 * it calls handleInput, which turns a confirm on the focused button into attack, skills, defend or
 * menu. Those commands lead to the skill list (6/7), the item dialog (4/5), an enemy pick (8), a
 * party pick (9), or straight to state 1 through a party board action. The idle flag, commandZone
 * and lastSelected are shared between paint, update and handleInput, and refresh() puts the panel
 * back into idle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Battle command panel: it draws the three party stat rows and the four command buttons, and it
 * runs the command-selection state machine in update(). During the tutorial (tutorialActive) it also
 * steps a guided series of prompts keyed on BattleScreen.tutorialStep.
 */
public final class GameScreen3 extends BaseScreen implements Focusable {
	// Спрайт панели состояния
	private Sprite	layer;
	// Разметка из пакета данных, из нее берутся координаты статов
	private Layout renderer;

    // Координаты для отрисовки статов
	private int[] layoutPos = null;
	// Последняя нажатая кнопка команды
	private int lastSelected = -1;
	// Можно ли подсвечивать выбранную команду
	private boolean canHighlight = true;
	// Нужно ли ставить игру на паузу
	private boolean pauseRequested;
	// Разметка портретов
	private Layout portraitLayout;
	private boolean skipUpdate = false;
	// Экран еще не отрисован после обновления
	private boolean idle = true;
	// Счетчик кадров показа сообщения
	private int frameCounter;
	// Номер зоны нажатия для кнопок команд
	private int commandZone = -1;
	
	// Меню предметов
	private ItemListMenu skillList;
	
	// Правое меню
	private ItemMenu itemDialog;
	
	// Временный буфер для текста
	private static char[] textBuffer = new char[64];
	
	// Область отсечения, пока меню команд не показано
	private static int[] bounds = {100, 0, Game.WIDTH, 100};
	
	// Прямоугольник выбранной кнопки команды
	private int[] rectBuffer;

	
	/**
	 * Builds the panel sprite from the HUD layout, clears any previous battle command, and caches
	 * six x,y stat positions from data pack layout group 6. It then creates the controller that
	 * paint uses for the touch zones and update steps each frame. paint skips all stat rows while
	 * layoutPos is null, so the table must be filled before the first paint.
	 */
	GameScreen3() {
        Layout hud = BattleScreen.getHudLayout();
        layer = new Sprite(hud, 0, 0);
        layer.resetDrawFlags(4);
        
        portraitLayout = BattleScreen.getHudLayout();

        // Сбрасываем выбранную команду
        BattleScreen.setCommand(-1);

        // Four ints for one frame rectangle, reused by every arrow press in handleInput so that no
        // array is built per press.
        rectBuffer = new int[4];

        renderer = Game.gameData.getLayout();
        
        // Twelve ints, one x and one y for each of the six parts read below.
        layoutPos = new int[12];
        
        // Для 6 статов
        for (int i = 0; i < 6; i++) {
            // layoutPos holds x,y pairs: index 2i is the x and 2i+1 is the y of part i of layout
            // group 6. For example, part 3 lands in layoutPos[6] and layoutPos[7], which paint() uses
            // for the HP bar.
            layoutPos[i << 1] = renderer.getX(6, i + 0);
            layoutPos[(i << 1) + 1] = renderer.getY(6, i + 0);
        }
        
        // Created last. update calls controller.update() every frame, and paint adds and clears
        // the command zones through it.
        controller = new Controller(this);
	}

	/**
	 * State 11 holds the panel until partyBoard.tick() reports true, then moves it to command
	 * selection (state 2) or state 1.
	 */
	public final void enter() {
        setState(11);
    }

	/**
	 * Reads keys and touches for the command panel while in state 2. A confirm commits the focused
	 * command and refreshes the panel. The arrows move focus (up 0, left 1, down 2, right 3). The
	 * soft key and back key have their own branches. Each branch returns, so at most one action
	 * happens per call.
	 */
	private void handleInput() {
        if (!BattleScreen.tutorialActive && !BattleScreen.isSoftKeyPressed() && !BattleScreen.isBackPressed()) {
            // Outside the tutorial, every key except the soft key and back is ignored until paint
            // has registered the command zone. paint does that only after state 2 has cleared
            // idle, so the first frame after a refresh takes no input.
            if (commandZone < 0 || controller.getButton(1, commandZone) == null) {
                canHighlight = false;
                return;
            }
            // A touch on a different button than the cursor ignores this frame. Highlighting is
            // also turned off when Controller.touchState is 2.
            if (lastSelected >= 0 && lastSelected != getFocus()) {
                if (Controller.touchState == 2) {
                    canHighlight = false;
                }
                return;
            }
        }
        
        // 65536 joins the confirm mask only while tutorialActive is set, so that key confirms only
        // during the guided sequence.
        if ((Game.keysPressed & (0x4020 | (BattleScreen.tutorialActive ? 65536 : 0))) != 0) {
            Game.playSound(3, false);
            // The focused button index is the command number handled by the switch below: 0
            // attack, 1 skills, 2 defend, 3 menu.
            int command = getFocus();
            BaseScreen turnOrder = BattleScreen.getTurnOrder();
            Board partyBoard = BattleScreen.getPartyBoard();
            Board enemyBoard = BattleScreen.getEnemyBoard();
            int slot = BattleScreen.actingMember();
            Controller.reset();
            
            // Command 1 (skills) is refused while the acting member has status 8. Returning here,
            // before clearFocus and setCommand, leaves the current command and input unchanged.
            if (partyBoard.isHighlighted(slot) && command == 1) {
                return;
            }
            
            // From here on the command is committed: focus is dropped and the command number is
            // saved in BattleScreen before its branch runs.
            clearFocus();
            BattleScreen.setCommand(command);
            
            switch (command) {
            case 0: { // Атака
                // If the enemy board shows another tier, it is put back to tier 0 and its zones
                // are cleared. The board focus is then set to 0, so the pick in state 8 starts at
                // entry 0.
                if (enemyBoard.getTier() != 0) {
                    enemyBoard.setTier(0);
                    enemyBoard.controller.clearAll();
                }
                enemyBoard.getBoardState().focus = 0;

                TextRenderer banner = BattleScreen.topBanner;
                // The banner names the attack. Field 4 of the acting hero's data entry gives an
                // equipment name id.
                int heroId = BattleScreen.findSlot(slot);
                int textId = Game.gameData.getItemAt(heroId, 4);
                banner.visible = true;
                // 255 means there is no string id, so a fixed 5-char text from the painter is used
                // instead. banner.textLength then holds the length loadText returned.
                if (textId != 255) {
                    banner.text = Game.equipment.getName(textId);
                } else {
                    banner.text = new char[5];
                    banner.textLength = Game.text.copyLine(44, banner.text, 0);
                }

                // Mode 0 shows the name alone. The skill path below sets mode 1 and also fills a
                // price label.
                TextRenderer.mode = 0;
                setState(8);
                break;
            }
            case 1: {
                // The old skill list is dropped and gc is requested before the new one is built,
                // so both never have to be held at once.
                if (this.skillList != null) {
                    this.skillList = null;
                    System.gc();
                }
                controller.clearAll();
                // The press position is parked at -999,-999 and touch sound is turned off, so the
                // press that picked the command does not land on a zone of the list built next.
                Game.pressX = -999;
                Game.pressY = -999;
                TouchZone.soundOn = false;
                // The list is built for the acting member's hero id. State 6 lasts one frame and
                // then state 7 drives the list.
                this.skillList = new ItemListMenu(BattleScreen.findSlot(BattleScreen.actingMember()));
                setState(6);
                turnOrder.clearSelection();
                break;
            }
            case 2: { // Защита
                setState(1);
                updateSelection();
                Controller.reset();
                // Defend ends selection at once. State 1 is set first, then party command 2 is
                // issued, and the guard flag is raised for the acting slot.
                partyBoard.onAction(2);
                // The flag set here is read back in state 2 through isGuarding(actingMember()) to
                // finish the defend.
                partyBoard.guarding[slot] = true;
                break;
            }
            case 3: { // Меню
                if (this.itemDialog != null) {
                    this.itemDialog = null;
                    System.gc();
                }
                // A new dialog is built each time command 3 is chosen. State 4 lasts one frame and
                // state 5 then drives it.
                this.itemDialog = new ItemMenu();
                setState(4);
                turnOrder.clearSelection();
                break;
            }
            default:
                break;
            }

            // Keys are cleared after the command is committed, so the state just entered does not
            // read the same confirm press again. refresh() then puts the panel into idle.
            Game.resetKeys();
            refresh();
            return;
        }
        
        // Each selection branch moves the cursor to its button and marks the rectangle of HUD
        // frame 168 dirty, so the button area is redrawn.
        if (BattleScreen.isUpPressed()) {
            setFocus(0);
            Game.playSound(5, false);
            BattleScreen.getHudLayout().getFrameRect(rectBuffer, 168, 0, 0, 0);
            BattleScreen.markDirty(rectBuffer);
            return;
        }
        if (BattleScreen.isRightPressed()) {
            setFocus(3);
            Game.playSound(5, false);
            BattleScreen.getHudLayout().getFrameRect(rectBuffer, 168, 0, 0, 0);
            BattleScreen.markDirty(rectBuffer);
            return;
        }
        if (BattleScreen.isLeftPressed()) {
            setFocus(1);
            Game.playSound(5, false);
            BattleScreen.getHudLayout().getFrameRect(rectBuffer, 168, 0, 0, 0);
            BattleScreen.markDirty(rectBuffer);
            return;
        }
        if (BattleScreen.isDownPressed()) {
            setFocus(2);
            Game.playSound(5, false);
            BattleScreen.getHudLayout().getFrameRect(rectBuffer, 168, 0, 0, 0);
            BattleScreen.markDirty(rectBuffer);
            return;
        }
        if (BattleScreen.isSoftKeyPressed()) {
            Game.playSound(3, false);
            // The soft key issues party command 3 and ends selection without committing a command
            // through setCommand.
            clearSelection();
            BattleScreen.getPartyBoard().onAction(3);
            setState(1);
            refresh();
            return;
        }
        if (BattleScreen.isBackPressed() && !BattleScreen.tutorialActive) {
            Game.playSound(3, false);
            // The flag is read by update. In state 2 it replaces input with an automatic attack,
            // and in the default branch it keeps pause tabs showing until back is pressed again.
            this.pauseRequested = true;
            refresh();
            return;
        }
	}

	/**
	 * One step of the panel state machine. 2 picks a command. 4/5 run the item dialog and 6/7 the
	 * skill list, where 4 and 6 each last one frame. 8 and 9 pick an enemy or party target. 10 shows
	 * a blocked message. 11 waits at start. Any other state only handles pause.
	 */
	public final void update() {
		BaseScreen turnOrder = BattleScreen.getTurnOrder();
        // Selection and state are read before controller.update() runs, so state 2 tests the
        // selection as it stood before this frame's controller step.
        int action = getSelection();
        int state = getState();
        this.controller.update();
        switch (state) {
        case 0:
            advance();
            return;
        case 2: {
            // The top banner is cleared on every frame spent in command selection.
            BattleScreen.topBanner.reset();
            Board partyBoard = BattleScreen.getPartyBoard();
            Board enemyBoard = BattleScreen.getEnemyBoard();
            int actor = BattleScreen.actingMember();
            // A raised guard flag becomes command 0 aimed at BattleScreen's current target. When
            // targetSide is 0 that target is a party slot, which is marked targeted; otherwise it
            // is an enemy index given to the enemy board. The flag is cleared first, so this
            // happens once per raise.
            if (partyBoard.isGuarding(actor)) {
                partyBoard.guarding[actor] = false;
                BattleScreen.setCommand(0);
                int target = BattleScreen.getTargetIndex();
                if (BattleScreen.targetSide() == 0) {
                    partyBoard.getBoardState().targeted[target] = true;
                    partyBoard.onAction(0);
                } else {
                    enemyBoard.setTargetIndex(target);
                    partyBoard.onAction(0);
                }
                setState(1);
                return;
            }
            // While pauseRequested is set, each frame in state 2 makes the acting member attack
            // the first enemy without waiting for input. Only the back key in the default branch
            // clears the flag.
            if (this.pauseRequested) {
                partyBoard.guarding[actor] = false;
                BattleScreen.setCommand(0);
                enemyBoard.selectFirst();
                partyBoard.onAction(0);
                setState(1);
                return;
            }

            if (!BattleScreen.tutorialActive) {
                Game.statusBar.setTabs(82, 83);
            }
            
            // On the first state-2 frame after a refresh the panel becomes dirty and leaves idle.
            // From then on paint draws the buttons and registers their zones.
            if (this.idle) {
                this.dirty = true;
            }
            this.idle = false;

            // Input is taken only when no selection is pending and the controller has no action
            // frames left. The party board is set to state 3 each such frame.
            if (action == -1 && Controller.pendingActionFrames == 0) {
                partyBoard.setState(3);
                if (BattleScreen.tutorialActive) {
                    // Каждый шаг ждет своего нажатия, затем показывает следующую подсказку
                    if (BattleScreen.tutorialStep < 1) {
                        if (BattleScreen.bottomBanner.visible && (Game.keysPressed & 0x4020) != 0) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.bottomBanner.reset();
                            BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                            Game.statusBar.setTabs(84, 72);
                            break;
                        }
                    } else if (BattleScreen.tutorialStep == 1) {
                        // 0x14020 equals 0x4020 plus 65536, the same confirm mask handleInput uses
                        // during the tutorial. Step 1 only accepts confirm when the player has
                        // focused button 0.
                        if ((Game.keysPressed & 0x14020) != 0 && getFocus() == 0) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.bottomBanner.reset();
                            BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                            // handleInput is called in the same frame while the confirm bit is
                            // still set, so the same press both advances the step and commits the
                            // command.
                            handleInput();
                            break;
                        }
                    } else if (BattleScreen.tutorialStep == 3) {
                        // Focus is forced onto button 2 every frame, so the only command this step
                        // lets through is defend. Steps 4 and 9 do the same for buttons 1 and 3.
                        setFocus(2);
                        if ((Game.keysPressed & 0x14020) != 0 && getFocus() == 2) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.bottomBanner.reset();
                            BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                            handleInput();
                            break;
                        }
                    } else if (BattleScreen.tutorialStep == 4) {
                        setFocus(1);
                        if ((Game.keysPressed & 0x14020) != 0 && getFocus() == 1) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.bottomBanner.reset();
                            BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                            Game.statusBar.setTabs(72, 72);
                            handleInput();
                            break;
                        }
                    } else if (BattleScreen.tutorialStep == 9) {
                        setFocus(3);
                        if ((Game.keysPressed & 0x14020) != 0 && getFocus() == 3) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.bottomBanner.reset();
                            BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                            handleInput();
                            break;
                        }
                    } else if (BattleScreen.tutorialStep > 11) {
                        // Steps 12 to 14 each advance on one confirm. Step 12 first shows tabs
                        // 82/72 and switches to 72/83 on confirm, step 13 switches to 72/72, and
                        // step 14 leads to 15, which ends the tutorial.
                        if (BattleScreen.tutorialStep == 12) {
                            Game.statusBar.setTabs(82, 72);
                        }
                        if ((Game.keysPressed & 0x4020) != 0) {
                            if (BattleScreen.tutorialStep == 12) {
                                Game.statusBar.setTabs(72, 83);
                            } else if (BattleScreen.tutorialStep == 13) {
                                Game.statusBar.setTabs(72, 72);
                            }
                            BattleScreen.tutorialStep++;
                            BattleScreen.bottomBanner.reset();
                            if (BattleScreen.tutorialStep == 15) {
                                // Очищаем список предметов
                                if (this.skillList != null) {
                                    ItemListMenu list = this.skillList;
                                    list.total = 0;
                                    for (int i = 0; i < GameData.SKILLS; i++) {
                                        list.skillIds[list.total++] = 0;
                                    }
                                    list.total = 0;
                                }
                                // this.itemDialog must be non-null here. Its three menu ids are
                                // stored into data pack values 143, 144 and 159 before the flag is
                                // cleared.
                                ItemMenu itemMenu = this.itemDialog;
                                Game.gameData.setItemCount(143, itemMenu.savedCounts[0]);
                                Game.gameData.setItemCount(144, itemMenu.savedCounts[1]);
                                Game.gameData.setItemCount(159, itemMenu.savedCounts[2]);
                                // break leaves the state switch before showText, so no prompt for
                                // step 15 (text 329) is shown.
                                BattleScreen.tutorialActive = false;
                                break;
                            }
                            BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                        }
                    }
                    // In the tutorial, handleInput runs only through the step branches above, so
                    // other key presses do nothing here.
                    return;
                }
                handleInput();
                return;
            }
            return;
        }
        case 4:
            setState(5);
            return;
        // Drives the item dialog's own sub-state: 0 prepares the slide, 1 slides in, 2 picks
        // browse or empty, 3 waits while empty, 4 slides out, 5 reports the result once, and 6
        // does nothing.
        case 5: {
            int result = 0;
            if (this.itemDialog != null) {
                ItemMenu itemMenu = this.itemDialog;
                int phaseResult = 0;
                switch (itemMenu.getState()) {
                case 0:
                    itemMenu.slideStep = 0;
                    // The dialog starts one screen width to the left. slideStep grows by one each
                    // frame and is passed to scrollBy, whose true return moves the dialog to the
                    // next sub-state.
                    itemMenu.offset = -Game.WIDTH;
                    itemMenu.setState(1);
                    break;
                case 1:
                    if (itemMenu.scrollBy(itemMenu.slideStep, true, true)) {
                        itemMenu.setState(2);
                        break;
                    }
                    itemMenu.slideStep++;
                    break;
                case 2:
                    // With no items the dialog goes to the empty wait instead of browsing.
                    if (itemMenu.itemTotal == 0) {
                        itemMenu.waitFrames = 0;
                        itemMenu.setState(3);
                        break;
                    }
                    itemMenu.setState(7);
                    break;
                case 3:
                    itemMenu.waitFrames++;
                    // waitFrames counts frames here, so an empty dialog stays 31 frames and then
                    // closes as a cancel (result -1).
                    if (itemMenu.waitFrames > 30) {
                        itemMenu.slideStep = 0;
                        itemMenu.setState(5);
                        itemMenu.result = -1;
                    }
                    break;
                case 4:
                    if (itemMenu.scrollBy(itemMenu.slideStep, false, true)) {
                        itemMenu.setState(5);
                        break;
                    }
                    itemMenu.slideStep++;
                    break;
                case 5:
                    itemMenu.waitFrames = 0;
                    itemMenu.setState(6);
                    // Only state 5 reports result: 1 for confirm and -1 for cancel. Every other
                    // frame gives 0.
                    phaseResult = itemMenu.result;
                    break;
                case 7:
                    itemMenu.firstVisible = moveListFocus(itemMenu, itemMenu.firstVisible, itemMenu.itemTotal);
                    // Confirm is taken only for an item that isBattleUsable allows. It sets result
                    // 1 and slides out through sub-state 4, and the result is reported in
                    // sub-state 5.
                    if (BattleScreen.isSelectPressed() && Game.items.isBattleUsable(itemMenu.selectedId())) {
                        Game.playSound(3, false);
                        itemMenu.result = 1;
                        itemMenu.slideStep = 0;
                        itemMenu.setState(4);
                        break;
                    }
                    // There is no break after a cancel, so the tab update below still runs this
                    // frame. The soft key is not offered in the tutorial, where the right tab
                    // shows 72 instead of 73.
                    if (!BattleScreen.tutorialActive && BattleScreen.isSoftKeyPressed()) {
                        Game.playSound(4, false);
                        itemMenu.result = -1;
                        itemMenu.setState(4);
                    }
                    if (Game.items.isBattleUsable(itemMenu.selectedId())) {
                        Game.statusBar.setTabs(84, BattleScreen.tutorialActive ? 72 : 73);
                        break;
                    }
                    Game.statusBar.setTabs(72, BattleScreen.tutorialActive ? 72 : 73);
                    break;
                default:
                    break;
                }
                // Button animations and the dialog's zones advance on every frame, whatever the
                // sub-state.
                for (int i = 0; i < itemMenu.buttons.length; i++) {
                    itemMenu.buttons[i].advanceFrame();
                }
                itemMenu.controller.update();
                result = phaseResult;
            }

            switch (result) {
            case -1:
                // A cancel drops the dialog and returns to command selection.
                this.itemDialog = null;
                setState(2);
                break;
            case 1: {
                // Confirming an item at tutorial step 10 advances to step 11 and shows text 325.
                if (BattleScreen.tutorialActive && BattleScreen.tutorialStep == 10) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.bottomBanner.reset();
                    BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                    Game.statusBar.setTabs(84, 72);
                }
                int itemId = BattleScreen.getItemDialog().selectedId();
                int kind = Game.items.targetOf(itemId);
                int code = Game.items.effectOf(itemId);
                int group = Game.items.styleOf(itemId);
                BattleScreen.topBanner.showNumber(itemId);
                Board partyBoard = BattleScreen.getPartyBoard();
                Board enemyBoard = BattleScreen.getEnemyBoard();

                // The item's target kind picks the flow. Kind 0 goes to a party pick (state 9)
                // unless blocked. Kinds 2, 3, 5 and 6 go to an enemy pick (state 8). Kinds 1, 4
                // and 7 prepare the boards and fall to the item command below. Any other kind only
                // updates the selection, so the panel stays in state 5 with the dialog idle in
                // sub-state 6.
                switch (kind) {
                case 0: {
                    boolean blocked = false;
                    // The banner text 273 is shown and the panel moves to state 10 when a code
                    // 26/27 (revive) item finds nobody down, group 2 (HP) finds all HP full, or group 3
                    // (MP) finds all MP full.
                    if ((code == 26 || code == 27) && partyBoard.allActive()) {
                        blocked = true;
                    }
                    if (group == 2 && partyBoard.allFullHp()) {
                        blocked = true;
                    }
                    if (group == 3 && partyBoard.allFullMp()) {
                        blocked = true;
                    }
                    if (blocked) {
                        BattleScreen.topBanner.reset();
                        BattleScreen.topBanner.showText(273);
                        this.frameCounter = 0;
                        setState(10);
                        Game.statusBar.setTabs(84, 72);
                        updateSelection();
                        return;
                    }
                    setState(9);
                    updateSelection();
                    return;
                }
                case 1:
                    enemyBoard.finish();
                    partyBoard.getBoardState().clearSlots();
                    partyBoard.applyInput();
                    partyBoard.finish();
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                    setState(8);
                    updateSelection();
                    return;
                case 4:
                    enemyBoard.getBoardState().resetAll();
                    enemyBoard.finish();
                    break;
                case 7:
                    for (int i = 0; i < 3; i++) {
                        BattleScreen.getPartyBoard().getBoardState().targeted[i] = true;
                    }
                    break;
                default:
                    updateSelection();
                    return;
                }
                // Only kinds 1, 4 and 7 reach this line. Each ends the command at once through
                // party command 4 (item).
                partyBoard.onAction(4);
                setState(1);
                break;
            }
            // Result 0 is the usual case: the dialog is still running and the panel stays in state
            // 5.
            default:
                return;
            }
            updateSelection();
            return;
        }
        case 6:
            setState(7);
            return;
        case 7: {
            int result = 0;
            // At tutorial steps 5 and 6 the panel's zones are cleared every frame, and confirm
            // only advances the step and returns before the list runs. The browse branch below is
            // frozen for these steps as well.
            if (BattleScreen.tutorialActive && (BattleScreen.tutorialStep == 5 || BattleScreen.tutorialStep == 6)) {
                this.controller.clearAll();
                if ((Game.keysPressed & 0x4020) != 0) {
                    if (this.controller.getButton(0, 0) != null) {
                        this.controller.removeButton(0, 0);
                    }
                    BattleScreen.tutorialStep++;
                    BattleScreen.bottomBanner.reset();
                    BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                    return;
                }
            }
            if (this.skillList != null) {
                ItemListMenu list = this.skillList;
                int phaseResult = 0;
                switch (list.getState()) {
                case 0:
                    list.slideStep = 0;
                    // The list starts one screen width to the left and slides in through scrollBy,
                    // just like the item dialog, using shift instead of offset.
                    list.shift = -Game.WIDTH;
                    list.setState(1);
                    break;
                case 1:
                    if (list.scrollBy(list.slideStep, true, true)) {
                        list.setState(2);
                        break;
                    }
                    list.slideStep++;
                    break;
                case 2:
                    if (list.total == 0) {
                        list.waitFrames = 0;
                        list.setState(3);
                        break;
                    }
                    list.setState(7);
                    break;
                case 3:
                    list.waitFrames++;
                    // waitFrames counts frames here, so an empty list closes as a cancel after 31
                    // frames.
                    if (list.waitFrames > 30) {
                        list.slideStep = 0;
                        list.result = -1;
                        list.setState(5);
                    }
                    break;
                case 4:
                    if (list.scrollBy(list.slideStep, false, true)) {
                        list.setState(5);
                        break;
                    }
                    list.slideStep++;
                    break;
                case 5:
                    list.waitFrames = 0;
                    list.setState(6);
                    phaseResult = list.result;
                    // When the list closes, the touched-key flags and touch sound are switched
                    // off.
                    TouchZone.leftKeyTouched = false;
                    TouchZone.rightKeyTouched = false;
                    TouchZone.soundOn = false;
                    break;
                case 7:
                    if (BattleScreen.tutorialActive && (BattleScreen.tutorialStep == 5 || BattleScreen.tutorialStep == 6)) {
                        break;
                    }
                    list.firstVisible = moveListFocus(list, list.firstVisible, list.total);
                    if (BattleScreen.isSelectPressed()) {
                        // Confirm needs a skill that is both affordable and battle-usable.
                        // Otherwise the press makes no sound and control falls through to the
                        // cancel check and the tab update.
                        if (ItemListMenu.isAffordable(list.selectedSkill()) && Game.skills.isBattleUsable(list.selectedSkill())) {
                            Game.playSound(3, false);
                            list.result = 1;
                            list.slideStep = 0;
                            list.setState(4);
                            break;
                        }
                    }
                    if (!BattleScreen.tutorialActive && BattleScreen.isSoftKeyPressed()) {
                        Game.playSound(4, false);
                        list.result = -1;
                        list.setState(4);
                    }
                    if (Game.skills.isBattleUsable(list.selectedSkill())) {
                        if (ItemListMenu.isAffordable(list.selectedSkill())) {
                            Game.statusBar.setTabs(84, BattleScreen.tutorialActive ? 72 : 73);
                            break;
                        }
                    }
                    Game.statusBar.setTabs(72, BattleScreen.tutorialActive ? 72 : 73);
                    break;
                default:
                    break;
                }
                // For each frame the list is empty, the press position is parked at -999,-999 and
                // touch sound is turned off, as when the list was opened.
                if (list.total == 0) {
                    Game.pressX = -999;
                    Game.pressY = -999;
                    TouchZone.soundOn = false;
                }
                list.controller.update();
                result = phaseResult;
            }
            switch (result) {
            // Unlike the item dialog, the list object is kept on cancel. handleInput drops it the
            // next time command 1 opens a list.
            case -1:
                setState(2);
                updateSelection();
                turnOrder.updateSelection();
                turnOrder.refreshLayout();
                return;
            case 1: {
                // Confirming a skill at tutorial step 7 advances to step 8 and shows text 322.
                if (BattleScreen.tutorialActive && BattleScreen.tutorialStep == 7) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.bottomBanner.reset();
                    BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                    Game.statusBar.setTabs(84, 72);
                }
                Board partyBoard = BattleScreen.getPartyBoard();
                Board enemyBoard = BattleScreen.getEnemyBoard();
                ItemListMenu skillMenu = BattleScreen.getSkillList();
                EntryTable entries = enemyBoard.getBoardState();
                int skillId = skillMenu.selectedSkill();
                int cost = Game.skills.getPrice(skillId);
                int code = Game.skills.effectOf(skillId);
                int group = Game.skills.getGroup(skillId);
                // The skill cost is stored in the enemy table focus before the target step reads
                // it.
                entries.focus = cost;
                // The skill's target type chooses the next state in the switch below.
                int mode = partyBoard.storeSkillTargetType();

                // Название предмета в верхней плашке
                TextRenderer banner = BattleScreen.topBanner;
                ItemTable skillTable = Game.skills;
                banner.visible = true;
                banner.text = skillTable.getName(skillId);
                TextRenderer.mode = 1;
                // The price is drawn as digit characters; a price of 12 gives the label '1','2'.
                banner.label = String.valueOf(skillTable.getPrice(skillId)).toCharArray();
                // Element 5 gets no icon. Any other element e uses icon elementIcons[e] + 37 and
                // is stored as the banner's item id.
                if (skillTable.getElement(skillId) != 5) {
                    banner.iconId = Constants.elementIcons[skillTable.getElement(skillId)] + 37;
                    banner.itemId = skillTable.getElement(skillId);
                }
                // Modes 0 and 1 target the party (state 9), 2 to 6 target enemies (state 8), and 7
                // applies at once through party command 1 (skill).
                switch (mode) {
                case 0:
                case 1: {
                    boolean blocked = false;
                    if ((code == 26 || code == 27) && partyBoard.allActive()) {
                        blocked = true;
                    }
                    if (group == 2 && partyBoard.allFullHp()) {
                        blocked = true;
                    }
                    // Only the revive check and the HP check apply to skills; the group 3 MP check
                    // appears only in the item path.
                    if (blocked) {
                        BattleScreen.topBanner.reset();
                        BattleScreen.topBanner.showText(273);
                        this.frameCounter = 0;
                        setState(10);
                        Game.statusBar.setTabs(84, 72);
                        break;
                    }
                    setState(9);
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    setState(8);
                    break;
                case 7:
                    partyBoard.onAction(1);
                    setState(1);
                    break;
                // An unknown mode leaves the state at 7, with the list idle in sub-state 6.
                default:
                    break;
                }
                updateSelection();
                return;
            }
            default:
                return;
            }
        }
        // Picks an enemy target. updateTargetPick returns -1 for a cancel, 1 for a confirm, and
        // any other value keeps the pick running.
        case 8: {
            if (!BattleScreen.tutorialActive) {
                Game.statusBar.setTabs(84, 73);
            }
            Board enemyBoard = BattleScreen.getEnemyBoard();
            // The board is prepared once per pick; later frames find it already choosing.
            if (!enemyBoard.isChoosing()) {
                enemyBoard.prepare();
            }
            enemyBoard.setShowNames(true);
            int choice = enemyBoard.updateTargetPick();
            // Tutorial steps 2, 6 and 8 advance on a select press or a cancel during the enemy
            // pick.
            if (BattleScreen.tutorialActive && (BattleScreen.tutorialStep == 2 || BattleScreen.tutorialStep == 6 || BattleScreen.tutorialStep == 8) && (BattleScreen.isSelectPressed() || choice == -1)) {
                BattleScreen.tutorialStep++;
                BattleScreen.bottomBanner.reset();
                BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                Game.statusBar.setTabs(72, 72);
            }
            // A cancel hides the names, closes the board and returns to command selection.
            if (choice == -1) {
                Game.playSound(4, false);
                enemyBoard.setShowNames(false);
                enemyBoard.finish();
                updateSelection();
                setState(2);
                return;
            }
            if (choice == 1) {
                enemyBoard.setShowNames(false);
                enemyBoard.finish();
                Board partyBoard = BattleScreen.getPartyBoard();
                // Chosen command 0 ends in party command 0 (attack), any other in 1 (skill).
                if (BattleScreen.actionType() == 0) {
                    partyBoard.onAction(0);
                } else {
                    partyBoard.onAction(1);
                }
                setState(1);
                return;
            }
            break;
        }
        case 9: {
            // Picks a party target using the same -1 / 1 return convention as the enemy pick.
            Board partyBoard = BattleScreen.getPartyBoard();
            if (!partyBoard.isChoosing()) {
                partyBoard.prepare();
            }
            int choice = partyBoard.updateTargetPick();
            if (BattleScreen.tutorialActive && BattleScreen.tutorialStep == 11) {
                int targetIndex = -1;
                // The member touched in the board's zone group, if any, is the target tested for
                // tutorial step 11.
                if (partyBoard.memberGroup >= 0 && partyBoard.controller.getButton(1, partyBoard.memberGroup) != null) {
                    targetIndex = partyBoard.controller.getButton(1, partyBoard.memberGroup).getSelectedIndex();
                }
                // A target confirmed by keys (choice 1) or a cancel (choice -1) also advances step 11.
                if (BattleScreen.isSelectPressed() && partyBoard.memberGroup >= 0 && targetIndex >= 0 && !partyBoard.isUntargetable(targetIndex) || choice != 0) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.bottomBanner.reset();
                    BattleScreen.bottomBanner.showText(314 + BattleScreen.tutorialStep);
                    Game.statusBar.setTabs(72, 72);
                }
            }
            if (choice == -1) {
                Game.playSound(4, false);
                updateSelection();
                partyBoard.finish();
                setState(2);
                return;
            }
            if (choice == 1) {
                partyBoard.finish();
                // Here the check is chosen command 1 for command 1 (skill) and otherwise 4 (item),
                // which is not the test used in state 8.
                if (BattleScreen.actionType() == 1) {
                    partyBoard.onAction(1);
                } else {
                    partyBoard.onAction(4);
                }
                setState(1);
                return;
            }
            break;
        }
        case 10:
            // Сообщение держится 60 кадров или до подтверждения
            this.frameCounter++;
            if (this.frameCounter < 60 && !BattleScreen.isSelectPressed()) {
                break;
            }
            BattleScreen.topBanner.reset();
            // The counter is reset so that the next blocked message again lasts up to 60 frames.
            this.frameCounter = 0;
            setState(2);
            break;
        case 11: {
            Board partyBoard = BattleScreen.getPartyBoard();
            Board enemyBoard = BattleScreen.getEnemyBoard();
            // With every enemy down, selection is skipped and the party board goes to state 59 before state
            // 1.
            if (enemyBoard.noneActive()) {
                partyBoard.setState(59);
                setState(1);
                return;
            }
            // tick() is polled every frame, and the panel stays in state 11 until it returns true.
            if (partyBoard.tick()) {
                // actionCancelled is used once: it sends the panel to state 1 instead of selection and is
                // then cleared.
                if (partyBoard.actionCancelled) {
                    setState(1);
                    partyBoard.actionCancelled = false;
                    return;
                }
                setState(2);
                // At tutorial step 0 the first prompt (text 314) is shown. Steps 3 and 9 set tabs
                // 84/72 for their forced buttons, and other steps need nothing more.
                if (BattleScreen.tutorialActive) {
                    if (BattleScreen.tutorialStep == 0) {
                        BattleScreen.bottomBanner.reset();
                        BattleScreen.bottomBanner.showText(314);
                        return;
                    }
                    if (BattleScreen.tutorialStep != 3 && BattleScreen.tutorialStep != 9) {
                        break;
                    }
                    Game.statusBar.setTabs(84, 72);
                    return;
                }
            }
            break;
        }
        default:
            if (!BattleScreen.tutorialActive) {
                // While the flag is set, tabs 85/72 stay up, and back clears the flag and restores
                // 82/72.
                if (this.pauseRequested) {
                    if (BattleScreen.isBackPressed()) {
                        this.pauseRequested = false;
                        Game.statusBar.setTabs(82, 72);
                        Game.playSound(3, false);
                        return;
                    }
                    Game.statusBar.setTabs(85, 72);
                    return;
                }
                // Back raises the flag here. State 2 also reads this flag and attacks
                // automatically for as long as it stays set.
                if (BattleScreen.isBackPressed()) {
                    this.pauseRequested = true;
                    Game.statusBar.setTabs(85, 72);
                    Game.playSound(3, false);
                    return;
                }
                Game.statusBar.setTabs(82, 72);
                return;
            }
            break;
        }
	}

    /**
     * Arrow keys step a two-column list's focus (left/right by one entry, up/down by a row of two) and return
     * the first shown entry, the page of four that holds the focus; a new page drops the old touch zones.
     */
    private static int moveListFocus(BaseScreen list, int first, int total) {
        int focus = list.getFocus();
        if (BattleScreen.isLeftPressed()) {
            focus--;
        } else if (BattleScreen.isRightPressed()) {
            focus++;
        } else if (BattleScreen.isUpPressed()) {
            focus -= 2;
        } else if (BattleScreen.isDownPressed()) {
            focus += 2;
        }
        // A move that leaves the list's range is refused and does not wrap. With total 5 and focus
        // 4, down gives 6, which is not below 5, so nothing changes.
        if (focus == list.getFocus() || focus < 0 || focus >= total) {
            return first;
        }
        Game.playSound(5, false);
        list.setFocus(focus);
        // The page start is focus minus focus mod 4. Moving from 3 to 5 changes the page from 0 to
        // 4, so the old zones are cleared and 4 is returned.
        if (focus - focus % 4 != first) {
            list.controller.clearAll();
        }
        return focus - focus % 4;
    }

    // Возвращает меню предметов
	public final ItemListMenu getSkillList() {
		return this.skillList;
	}

	public final ItemMenu getItemDialog() {
		return this.itemDialog;
	}

	public final void paint(Graphics graphics) {
		// After release() the layer is null, so paint draws nothing.
		if (this.layer == null) {
	        return;
	    }
		
		BattleScreen.getHudLayout().drawFrame(6, 0, 0, 0);
        Layout hud = BattleScreen.getHudLayout();
        Board partyBoard = BattleScreen.getPartyBoard();
        EntryTable entries = partyBoard.getBoardState();
        if (hud != null) {
            // The width of HUD frame 9 is used as one digit's width when spacing the numbers
            // below.
            int digitWidth = hud.getWidth(9);
            if (this.layoutPos != null) {
                // Строка статов для каждого из трех персонажей
                for (int i = 0; i < 3; i++) {
                    // Rows are 20 px apart, so the third row draws 40 px below layoutPos[1].
                    int rowOffset = i * 20;
                    int heroId = BattleScreen.findSlot(i);
                    BattleScreen.clearChars(textBuffer, 0, textBuffer.length, '\0');
                    if (partyBoard.isHighlighted(i)) {
                        // For a highlighted member, frame 176 is drawn one row step lower per
                        // index. The step is the gap between the y values of parts 7 and 6 of
                        // layout group 6. The name is then drawn centred instead of aligned.
                        hud.drawFrame(176, 0, i * (hud.getY(6, 7) - hud.getY(6, 6)), 0);
                        Game.text.drawCentered(heroId + 0, this.layoutPos[0], this.layoutPos[1] + rowOffset, 4, 0);
                    } else {
                        Game.text.drawAligned(heroId + 0, this.layoutPos[0], this.layoutPos[1] + rowOffset, 0, 0);
                    }
                    // Иконка последнего статус-эффекта
                    StatusEffects effects = partyBoard.animators[i];
                    // Only the newest status is shown. Its icon id is 261 + the last id, so status
                    // 5 gives 266; with no statuses there is no icon.
                    int iconId = effects.count == 0 ? -1 : 264 + effects.ids[effects.count - 1] - 3;
                    if (iconId != -1) {
                        Game.text.drawScrolling(iconId, this.layoutPos[0] + 47, this.layoutPos[1] + rowOffset, 1, 0, 30, 12, i + 2);
                    }
                    // Portrait frames start at 20 + heroId, or at 25 + heroId for the active slot,
                    // so hero 2 in the active slot draws frame 27.
                    int portrait = 20;
                    if (partyBoard.isActiveSlot(i)) {
                        portrait = 25;
                    }
                    this.portraitLayout.drawFrame(portrait + heroId, this.layoutPos[2], this.layoutPos[3] + rowOffset, 0);

                    int hp = BattleScreen.getStat(i, 1);
                    BattleScreen.drawNumber(hud, hp, this.layoutPos[4], this.layoutPos[5] + rowOffset, 0, 4);
                    // Max HP sits four digit widths plus 6 px to the right of current HP. With
                    // digitWidth 5 that gap is 26 px; MP below uses three digits, so its gap would
                    // be 21 px.
                    int hpGap = (digitWidth << 2) + 6;
                    int maxHp = BattleScreen.getStat(i, 2);
                    BattleScreen.drawNumber(hud, maxHp, this.layoutPos[4] + hpGap, this.layoutPos[5] + rowOffset, 4, 4);
                    // While a progress value is pending for the slot, two bars are drawn at the
                    // same spot: first one filled to hp minus progress, then one filled to hp
                    // minus damage in another colour on top. Otherwise a single bar shows hp out
                    // of maxHp.
                    if (partyBoard.progress != null && partyBoard.progress[i] != -1) {
                        BattleScreen.drawBar(graphics, this.layoutPos[6], this.layoutPos[7] + rowOffset, 45, hp - partyBoard.progress[i], maxHp, 16711680);
                        BattleScreen.drawBar(graphics, this.layoutPos[6], this.layoutPos[7] + rowOffset, 45, hp - entries.damage[i], maxHp, 2206520);
                    } else {
                        BattleScreen.drawBar(graphics, this.layoutPos[6], this.layoutPos[7] + rowOffset, 45, hp, maxHp, 2206520);
                    }

                    int mp = BattleScreen.getStat(i, 3);
                    BattleScreen.drawNumber(hud, mp, this.layoutPos[8], this.layoutPos[9] + rowOffset, 0, 3);
                    int mpGap = digitWidth * 3 + 6;
                    int maxMp = BattleScreen.getStat(i, 4);
                    BattleScreen.drawNumber(hud, maxMp, this.layoutPos[8] + mpGap, this.layoutPos[9] + rowOffset, 4, 3);
                    // The MP bar is 34 px wide, against 45 px for the HP bar.
                    BattleScreen.drawBar(graphics, this.layoutPos[10], this.layoutPos[11] + rowOffset, 34, mp, maxMp, 15425792);
                }
            }
        }

        // Buttons and zones are handled only after state 2 has cleared idle; during idle only the
        // redraw area is marked.
        if (!this.idle) {
            int command = getFocus();
            Layout menuLayout = BattleScreen.getHudLayout();
            // During the tutorial up to step 15 the panel keeps no touch zones. Otherwise button
            // (0,0) is removed and one zone group is added, holding a touch rectangle for each
            // button frame 168 to 171, all sized like frame 174.
            if (BattleScreen.tutorialActive && BattleScreen.tutorialStep != 15) {
                this.controller.clearAll();
            } else {
                if (this.controller.getButton(0, 0) != null) {
                    this.controller.removeButton(0, 0);
                }
                // Зоны нажатия для четырех кнопок команд
                int zone = this.controller.addImageButton(1, 15, 2, 40, 4, 40, 0, 2);
                if (zone != -1) {
                    this.commandZone = zone;
                    for (int i = 0; i < 4; i++) {
                        this.controller.addLayerButton(1, zone, menuLayout.getX(i + 168, 1), menuLayout.getY(i + 168, 1), menuLayout.getWidth(174), menuLayout.getHeight(174), 0);
                    }
                }
            }
            // touched is the button under the pointer, or -1. lastSelected keeps the last touched
            // button, and handleInput ignores frames in which it differs from the focus.
            int touched = -1;
            if (Game.pointerX > 0 && this.commandZone >= 0 && this.controller.getButton(1, this.commandZone) != null) {
                touched = this.controller.getButton(1, this.commandZone).getSelectedIndex();
            }
            if (touched >= 0) {
                this.lastSelected = touched;
            }
            // The focused button frame, 168 + command, is drawn when the pointer is on a button or
            // the tutorial is active; otherwise frame 178 is drawn.
            if (Game.pointerX > 0 && touched >= 0 || BattleScreen.tutorialActive) {
                menuLayout.drawFrame(command + 168, 0, 0, 0);
            } else {
                menuLayout.drawFrame(178, 0, 0, 0);
            }
            // canHighlight is rebuilt each paint. Pending action frames turn it on, and a missing
            // zone or a touched button that differs from the focus turns it off.
            if (Controller.pendingActionFrames > 0) {
                this.canHighlight = true;
            }
            if (this.commandZone < 0 || this.controller.getButton(1, this.commandZone) == null) {
                this.canHighlight = false;
            }
            if (this.lastSelected >= 0 && this.lastSelected != getFocus()) {
                this.canHighlight = false;
            }
            // && binds tighter than ||, so counts 3, 4 and 9 match even when tutorialActive is off.
            if (BattleScreen.tutorialActive && BattleScreen.tutorialStep == 1 || BattleScreen.tutorialStep == 3 || BattleScreen.tutorialStep == 4 || BattleScreen.tutorialStep == 9) {
                // Мигающая подсказка на нужной кнопке
                if (Game.frameCounter % 20 > 9 && touched < 0) {
                    menuLayout.drawFrame(174, menuLayout.getX(command + 168, 1), menuLayout.getY(command + 168, 1), 0);
                }
            } else if (Controller.isPendingId(0) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
                menuLayout.drawFrame(178, 0, 0, 0);
            } else if (!TouchZone.softKeyTouched && this.canHighlight) {
                menuLayout.drawFrame(command + 168, 0, 0, 0);
            }
            // Button labels use text ids 224 to 227, centred on part 0 of frames 168 to 171.
            for (int i = 0; i < 4; i++) {
                Game.text.drawCentered(i + 224, menuLayout.getX(i + 168, 0), menuLayout.getY(i + 168, 0), 5, 1);
            }
        } else {
            // Before the first update after refresh(), bounds is marked for redraw and the
            // buttons are not drawn.
            BattleScreen.markDirty(bounds);
        }
        // The dialog and the list are painted over the panel after it, and dirty is cleared only
        // once everything is drawn.
        if (this.itemDialog != null) {
            this.itemDialog.paint(Game.graphics);
        }
        if (this.skillList != null) {
            this.skillList.paint(Game.graphics);
        }
        this.dirty = false;
	}

	/**
	 * Puts the panel back into idle mode. It is marked dirty only if it was not idle, the zones
	 * are cleared, and the full screen is marked for redraw.
	 */
	public final void refresh() {
        if (!this.idle) {
            this.dirty = true;
        }
        this.controller.clearAll();
        BattleScreen.markDirty(GameMap.screenRect);
        // idle is set last. State 2 clears it again on its next frame, and only then do the
        // buttons and zones come back.
        this.idle = true;
     }

	/**
	 * Drops the panel's references. Afterwards paint returns at once because layer is null.
	 */
	public final void release() {
		this.portraitLayout = null;
		this.layer = null;
		this.layoutPos = null;
		this.skillList = null;
		this.itemDialog = null;
		this.rectBuffer = null;
	}

}
