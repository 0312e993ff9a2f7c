/**
 * Lists the quests that are not main story under three tabs, and update runs a state machine: 0
 * browses a four-row list, 1 shows the highlighted quest's details, 2 asks a two-option confirm,
 * and 3 and 4 show a message. selection is the visible row (0 to 3) and scrollOffset the first
 * quest shown, so the highlighted quest is always questIds[selection+scrollOffset]. onStart draws
 * the frame, rows, buttons and tabs for the current state, and onStop draws the cursor on top.
 * update sets changed on any state switch, and isFinished reports it until onStart clears it.
 * release resets every unlocked quest that is not main story.
 */
public final class ResultScreen extends GameObject {
	private TextMeasure textBuffer = new TextMeasure();
	Layout layout;
	Sprite cursor;
	private Sprite overlay;
	/**
	 * 0 list, 1 details, 2 confirm, 3 locked message, 4 message for a subgroup-1 quest already
	 * cleared.
	 */
	private int state;
	int tabIndex;
	int scrollOffset;
	/**
	 * This is the row inside the visible window. The cursor's y is 90+37*selection, so row 2 sits
	 * at 164.
	 */
	private int selection;
	int subSelection;
	/**
	 * Holds the level-range text built in onStart and must fit it within 20 chars.
	 */
	private char[] labelBuffer = new char[20];
	private char[] drawBuffer = new char[60];
	private int questCount;
	/**
	 * Has room for 100 ids, so filterQuests relies on no more than 100 quests passing its filter.
	 */
	private int[] questIds = new int[100];
	/**
	 * Stays -1 until onStart first registers the arrow buttons.
	 */
	private int leftArrowId;
	private int rightArrowId;
	private boolean changed = false;
	
	ResultScreen() {
		rightArrowId = -1;
		leftArrowId = -1;
		layout = Game.gameData.getLayout();
		cursor = new Sprite(layout,0,0);
		cursor.setAnimChecked(4);
		overlay = new Sprite(layout,0,0);
		overlay.setAnimChecked(13);
		cursor.setPos(21, 90+37*selection);
		int len = Game.text.copyLine(223, drawBuffer, 0);
		textBuffer.setText(drawBuffer, 0, len);
		filterQuests(tabIndex);
		Game.statusBar.setTitle(146, 1);
		controller = new Controller(this);
	}
	
	/**
	 * Tab 0 keeps unlocked quests not yet cleared, and tab 1 keeps unlocked quests that are
	 * cleared. Any other tab keeps every quest that is not main story, locked ones included.
	 * Callers reset selection and scrollOffset themselves.
	 */
	void filterQuests(int tab) {
		int size = Game.quests.size();
		questCount = 0;
		for(int index=0;index<size;index++) {
			int questId;
			if(!Game.isMainStoryQuest((questId = Game.quests.getQuestId(index)))) {
				if(tab==0) {
					if(!Game.quests.isUnlocked(questId)) continue;
					if(Game.gameData.isQuestCleared(questId)) continue;
				} else if(tab==1) {
					if(!Game.quests.isUnlocked(questId)) continue;
					if(!Game.gameData.isQuestCleared(questId)) continue;
				}
				questIds[questCount++] = questId;
			}
		}
		GameMap.instance.markDirty(GameMap.screenRect);
	}

	public final void update() {
		int oldState = state;
		int oldRow = selection, oldTop = scrollOffset;
		if(state==0) {
			int oldSel = selection;
			int oldScroll = scrollOffset;
			// Back notifies the owner to leave. Confirm opens details only when the list is not
			// empty.
			if((Game.keysPressed&32768)!=0) {
				owner.onPointer(6, 0);
			} else if((Game.keysPressed&16416)!=0) {
				if(questCount>0) state = 1;
			} else if((Game.keysRepeated&1028)!=0) {
				if(selection>0) {
					selection--;
				} else if(questCount>=4) {
					if(scrollOffset>0) scrollOffset--;
					else {
						scrollOffset = questCount-4;
						selection = 3;
					}
				}
				// In a list of at most 4, reaching either end clears the controller's buttons.
				if(questCount<=4) {
					if(selection+scrollOffset==0) controller.clearAll();
				}
			} else if((Game.keysRepeated&2304)!=0) {
				// selection may pass the last quest here, and the check below undoes it. With 2
				// quests, selection 1 becomes 2, 0+2 >= 2, so it reverts to 1. At the bottom of a
				// longer list it wraps to 0,0.
				if(selection<3) {
					selection++;
				} else if(questCount>=4) {
					if(scrollOffset+selection+1<questCount) scrollOffset++;
					else {
						scrollOffset=0;
						selection=0;
					}
				}
				if(questCount<=4) {
					if(selection+scrollOffset==questCount-1) controller.clearAll();
				}
			} else if((Game.keysPressed&65536)!=0) {
				controller.clearAll();
				tabIndex++;
				if(tabIndex>=3) tabIndex=0;
				filterQuests(tabIndex);
				selection = 0;
				scrollOffset = 0;
				Game.statusBar.setTabs(134+(tabIndex<2?tabIndex+1:0), 73);
			} else if(Game.cheatMode) {
				// In cheatMode, button 0 or key 262144 turns on QuestTable.debugMode and
				// refilters, but keeps the position.
				if(Controller.inButtonRect(0)) {
					QuestTable.debugMode = true;
					filterQuests(tabIndex);
				} else if((Game.keysPressed&262144)!=0) {
					QuestTable.debugMode = true;
					filterQuests(tabIndex);
				}
			}
			// An empty list forces 0,0. A position past the end restores both old values together.
			if(oldSel!=selection || oldScroll!=scrollOffset) {
				if(questCount==0) {
					selection = 0;
					scrollOffset = 0;
				} else if(scrollOffset+selection>=questCount) {
					selection = oldSel;
					scrollOffset = oldScroll;
				}
			}
			if(oldSel!=selection) cursor.setPos(21, 90+37*selection);
			// The argument is 135 on tab 0, 136 on tab 1 and 134 on tab 2. These are the title
			// lines onStart draws for tabs 1, 2 and 0, so it names the tab that 65536 switches to.
			Game.statusBar.setTabs(134+(tabIndex<2?tabIndex+1:0), 73);
		} else if(state==1) {
			int oldSel = selection;
			int oldScroll = scrollOffset;
			if((Game.keysPressed&32768)!=0) {
				// The cursor goes back to the list row, because state 2 moved it onto the options.
				cursor.setPos(21, 90+37*selection);
				state = 0;
				GameMap.instance.markDirty(GameMap.screenRect);
			} else if(selection+scrollOffset<questCount && ((Game.keysPressed&16416)!=0 || (Game.keysPressed&65536)!=0)) {
				// A locked quest goes to state 3, and a cleared subgroup-1 quest goes to state 4.
				// Any other quest opens the confirm with option 1 preselected, the cursor placed
				// from layout frame 68 element 15 and 29 px per option.
				int id = questIds[selection+scrollOffset];
				if(!Game.quests.isUnlocked(id)) {
					state = 3;
				} else if(Game.quests.getSubGroup(id)==1 && Game.gameData.isQuestCleared(id)) {
					state = 4;
				} else {
					subSelection = 1;
					cursor.setPos(layout.getX(68, 15), layout.getY(68, 15)+29*subSelection);
					state = 2;
				}
			} else if((Game.keysRepeated&1028)!=0) {
				if(selection>0) {
					selection--;
				} else if(questCount>=4) {
					if(scrollOffset>0) scrollOffset--;
					else {
						scrollOffset = questCount-4;
						selection = 3;
					}
				}
				if(questCount<=4) {
					if(selection+scrollOffset==0) controller.clearAll();
				}
			} else if((Game.keysRepeated&2304)!=0) {
				if(selection<3) {
					selection++;
				} else if(questCount>=4) {
					if(scrollOffset+selection+1<questCount) scrollOffset++;
					else {
						scrollOffset=0;
						selection=0;
					}
				}
				if(questCount<=4) {
					if(selection+scrollOffset==questCount-1) controller.clearAll();
				}
			}
			if(tabIndex>0) {
				Game.statusBar.setTabs(84, 73);
			} else if(tabIndex==0) {
				Game.statusBar.setTabs(84, 73);
			}
			if(selection+scrollOffset>=questCount) Game.statusBar.setTabs(84, 73);
			if(oldSel!=selection || oldScroll!=scrollOffset) {
				if(questCount==0) {
					selection = 0;
					scrollOffset = 0;
				} else if(scrollOffset+selection>=questCount) {
					selection = oldSel;
					scrollOffset = oldScroll;
				}
			}
		} else if(state==2) {
			int oldSub = subSelection;
			// While Game.interruptPending is above 0, option 0 cannot be chosen and confirming only
			// goes back to state 1.
			if(Game.interruptPending>0) subSelection = 1;
			if((Game.keysPressed&32768)!=0) {
				state = 1;
			} else if((Game.keysPressed&16416)!=0 || (Game.keysPressed&65536)!=0) {
				if(subSelection==0) {
					// All three calls use the same highlighted entry. After them, owner is notified
					// to leave this screen.
					Game.gameData.setSideQuest(questIds[selection+scrollOffset]);
					Game.gameData.recordQuest(questIds[selection+scrollOffset]);
					Game.gameData.setTargetMarker(Game.quests.pickRandomMap(questIds[selection+scrollOffset]));
					owner.onPointer(6, 0);
				} else state = 1;
			} else if((Game.keysPressed&1028)!=0) {
				// Uses single presses, not repeats, and clamps to options 0 and 1 without
				// wrapping.
				if(subSelection>0) subSelection--;
			} else if((Game.keysPressed&2304)!=0) {
				if(subSelection<1) subSelection++;
			}
			if(oldSub!=subSelection) cursor.setPos(layout.getX(68, 15), layout.getY(68, 15)+29*subSelection);
		} else if(state==3 || state==4) {
			// Only confirm leaves these states, returning to details.
			Game.statusBar.setTabs(84, 72);
			if((Game.keysPressed&16416)!=0 || (Game.keysPressed&65536)!=0) state = 1;
		}
		// Marking the bounds before and after they are recomputed repaints both the old and the
		// new cursor area.
		GameMap.instance.markDirty(cursor.bounds);
		cursor.advanceFrame();
		cursor.computeBounds();
		GameMap.instance.markDirty(cursor.bounds);
		overlay.advanceFrame();
		if(oldState!=state) changed = true;
		// A move or a state change redraws the rows and the highlight, not only the cursor.
		if(oldState!=state || oldRow!=selection || oldTop!=scrollOffset) GameMap.instance.markDirty(GameMap.screenRect);
		controller.update();
	}
	
	private void drawQuest(int id,int y,int slot) {
		int x = layout.getX(71, 3);
		// Each label is followed by separator 43 at its width+1, and the value starts 4 px past
		// the separator. The second line sits 14 px lower.
		Game.text.drawAligned(111, x, y, 3, 0);
		int tx = x+(Game.text.measureIndex(111)+1);
		Game.text.drawAligned(43,tx,y,3,0);
		tx+=4;
		Game.text.drawAligned(117, layout.getX(71, 3), y+14, 3, 0);
		int rx = x+(Game.text.measureIndex(117)+1);
		Game.text.drawAligned(43,rx,y+14,3,0);
		rx+=4;
		boolean unlocked = Game.quests.isUnlocked(id);
		if(!unlocked && id<400) {
			Game.text.drawAligned(39, layout.getX(71, 7)+20, y+layout.getFrameY(71, 3, 7), 0, 0);
		} else {
			int flags = unlocked?0:4;
			char[] name = Game.quests.getNameChars(id);
			// slot -1 means the single details row, which always pulses, while in the list only
			// the selected row pulses.
			if(slot>-1) {
				if(slot==selection) Game.text.drawPulsingText(name, 0, name.length, tx, y, flags, 0, 162, 12, 0);
				else Game.text.drawEllipsized(name, 0, name.length, tx, y, flags, 0, 162);
			} else {
				Game.text.drawPulsingText(name, 0, name.length, tx, y, flags, 0, 162, 12, 0);
			}
			int rank = Game.quests.getRankText(id);
			Game.text.drawAligned(rank, rx, y+14, flags, 0);
			if(unlocked) {
				// Not recorded gives icon 80. Recorded and cleared gives 81 for subgroup 2 and 120
				// otherwise. Recorded but not cleared gives no icon.
				int frame = -1;
				if(!Game.gameData.isQuestRecorded(id)) {
					frame = 80;
				} else if(Game.gameData.isQuestCleared(id)) {
					if(Game.quests.getSubGroup(id)==2) frame = 81;
					else frame = 120;
				}
				if(frame>=0) {
					layout.drawFrame(frame, layout.getX(71, 6), y+layout.getFrameY(71, 3, 6), 0);
				}
			}
		}
	}

	public final void onStart() {
		layout.drawFrame(71, 0, 0, 0);
		textBuffer.drawBox(Game.graphics, drawBuffer, 0, layout.getX(71, 0),layout.getY(71, 0), 200);
		// This is the row count for fillRow, raised to 4 for a list longer than 4 or for details
		// with more than one quest.
		int count = questCount;
		// The arrows appear only with more than one quest and outside the confirm. Each shows
		// unless that end is reached in a list of 4 or fewer, where no wrap happens.
		if(questCount>1 && state!=2) {
			int leftBtn;
			if((selection+scrollOffset>0 || questCount>4) && (leftBtn = controller.addButton(1,60,39,40,40,0,1,0,64,1,64))>=0) leftArrowId = leftBtn;
			int rightBtn;
			if((selection+scrollOffset<questCount-1 || questCount>4) && (rightBtn = controller.addButton(1,140,39,40,40,0,7,0,65,7,65))>=0) rightArrowId = rightBtn;
			if(selection+scrollOffset>0 || questCount>4) {
				// Frames 41 and 42 are the pressed looks and 37 and 38 the idle ones.
				if(controller.isButtonActive(1, leftArrowId, 0)) Game.uiSprite.drawFrame(41, 80, 59, 0);
				else Game.uiSprite.drawFrame(37, 80, 59, 0);
			}
			if(selection+scrollOffset<questCount-1 || questCount>4) {
				if(controller.isButtonActive(1, rightArrowId, 1)) Game.uiSprite.drawFrame(42, 160, 59, 0);
				else Game.uiSprite.drawFrame(38, 160, 59, 0);
			}
		}
		if((state==0 && questCount>4) || (state==1 && questCount>1)) {
			count = 4;
		}
		if((state==0 && questCount>4) || (state==1 && questCount>1)) {
			count = 4;
		}
		if(state==0) {
			int btn;
			// Row buttons are spaced 37 px, the same as the cursor and the highlight frame below.
			if((btn = controller.addImageButton(1, 14, 0, 61, 4, 61, 1, 2))!=-1) controller.fillRow(1, btn, count, 1, layout.getHeight(72), 238, layout.getOriginX(72), 0, 0, 37);
			if(questCount>0) layout.drawFrame(72, 1, 37*selection, 0);
		} else {
			layout.drawFrame(72, 1, 0, 0);
		}
		if(state==0) {
			// Draws up to 4 rows from scrollOffset and stops at the end of the list.
			for(int slot=0;slot<4 && slot+scrollOffset<questCount;slot++) {
				drawQuest(questIds[slot+scrollOffset], layout.getY(71, 3)+(slot*37), slot);
			}
		} else {
			if(selection+scrollOffset<questCount) {
				int id = questIds[selection+scrollOffset];
				drawQuest(id, layout.getY(71, 3), -1);
			}
			if(state==1) {
				layout.drawFrame(68, 0, 0, 0);
				controller.addButton(1, 1, layout.getHeight(68), 238, layout.getOriginX(68), 0, 4, 0, -1, 4, -1);
				overlay.paintAt(Game.graphics, -layout.getX(68, 14), -layout.getY(68, 14));
				// An out-of-range position gives -1, which skips the quest text but keeps the
				// labels.
				int id = selection+scrollOffset<questCount?questIds[selection+scrollOffset]:-1;
				int x = layout.getX(68, 6);
				int y = layout.getY(68, 6);
				Game.text.drawAligned(112, x, y, 3, 0);
				Game.text.drawAligned(114, x, y+56, 3, 0);
				Game.text.drawAligned(116, x, y+70, 3, 0);
				int tx = x+(Game.text.measureIndex(112)+1);
				int sx = x+(Game.text.measureIndex(114)+1);
				int ax = x+(Game.text.measureIndex(116)+1);
				Game.text.drawAligned(43,tx,y,3,0);
				Game.text.drawAligned(43,sx,y+56,3,0);
				Game.text.drawAligned(43,ax,y+70,3,0);
				tx+=4;
				sx+=4;
				ax+=4;
				if(id>=0) {
					boolean unlocked = Game.quests.isUnlocked(id);
					if(!unlocked && id<400) {
						Game.text.drawAligned(39, 110, y+14, 0, 0);
					} else {
						int flags = unlocked?0:4;
						char[] description = Game.quests.getDescChars(id);
						Game.text.drawWrapped(description, 0, description.length, tx, y, flags, 0, 165);
						char[] note;
						if((note = Game.quests.getRewardName(id))!=null) {
							Game.text.drawPulsingText(note, 0, note.length, ax, y+70, flags, 0, 150, 12, 1);
						}
						int levelFrom = Game.quests.getLevelFrom(id);
						int levelTo = Game.quests.getLevelTo(id);
						int len = 0;
						// Builds line 41 plus a 2-digit levelFrom. When levelTo is above 0, it
						// appends a space, line 45, a space, line 41 and a 2-digit levelTo, all
						// inside the 20-char labelBuffer.
						int total = len + Game.text.copyLine(41, labelBuffer, len);
						// Each call returns the chars it wrote, so total is the next write
						// position and the final length drawn.
						total += BattleScreen.formatNumber(levelFrom, 2, labelBuffer, total);
						if(levelTo>0) {
							total += NumberUtil.writeSpace(1, labelBuffer, total);
							total += Game.text.copyLine(45, labelBuffer, total);
							total += NumberUtil.writeSpace(1, labelBuffer, total);
							total += Game.text.copyLine(41, labelBuffer, total);
							total += BattleScreen.formatNumber(levelTo, 2, labelBuffer, total);
						}
						Game.text.drawTextAligned(labelBuffer, 0, total, sx, y+56, flags, 0);
					}
				}
			} else if(state==2) {
				layout.drawFrame(68, 0, 0, 0);
				int btn;
				// Two option buttons, 29 px apart, matching the cursor spacing used in update.
				if((btn = controller.addImageButton(1, 14, 0, 63, 4, 63, 0, 2))!=-1) controller.fillRow(1, btn, 2, layout.getX(68, 1)-Game.uiSprite.getWidth(4)/2, layout.getY(68, 3), Game.uiSprite.getWidth(4), Game.uiSprite.getHeight(4), 0, 0, 29);
				for(int option=0;option<2;option++) Game.uiSprite.drawFrame(4, layout.getX(68, 1)-Game.uiSprite.getWidth(4)/2, layout.getY(68, 3)+(option*29),0);
				// While pending id 0 is set, frame 4 covers the selected option for 10 of every 20
				// frames, so it blinks. Frame 5 is drawn unless the soft key is touched.
				if((Controller.isPendingId(0) && (Controller.pendingActionFrames%20)>=10) || !TouchZone.soundOn) Game.uiSprite.drawFrame(4, layout.getX(68, 1)-Game.uiSprite.getWidth(4)/2, layout.getY(68, 3)+(subSelection*29),0);
				else if(!TouchZone.softKeyTouched) Game.uiSprite.drawFrame(5, layout.getX(68, 1)-Game.uiSprite.getWidth(5)/2, layout.getY(68, 3)+(subSelection*29),0);
				Game.text.drawAligned(143, layout.getX(68, 1), layout.getY(68, 1), 0, 1);
				Game.text.drawAligned(49, layout.getX(68, 1), layout.getY(68, 3)+Game.uiSprite.getHeight(4)/3, 0, 1);
				Game.text.drawAligned(50, layout.getX(68, 1), layout.getY(68, 3)+Game.uiSprite.getHeight(4)/3+29, 0, 1);
			} else if(state==3 || state==4) {
				layout.drawFrame(68, 0, 0, 0);
				int line = (state==3)?138:142;
				Game.text.drawLine(line, layout.getX(68, 3), layout.getY(68, 3), 0, 1);
				overlay.paintAt(Game.graphics, -layout.getX(68, 14), -layout.getY(68, 14));
				controller.addBackButton();
			}
		}
		int okBtn;
		// Tab buttons exist only in the list state, three of them 60 px wide starting at x 30.
		if(state==0 && (okBtn = controller.addIconButton(1, 17, 0, 62, -1, 62))!=-1) controller.fillRow(1, okBtn, 3, 30, layout.getHeight(71)+4, 60, 29, 0, 60, 0);
		for(int i=0;i<3;i++) {
			// The current tab gets the selected drawing and title color 4, and the others color 3.
			if(tabIndex==i) Game.drawTabSelected(Game.graphics,30+(i*Game.WIDTH/4), layout.getHeight(71)+4, 60, 29);
			else Game.drawTabPlain(Game.graphics,30+(i*Game.WIDTH/4), layout.getHeight(71)+4, 60, 29);
		}
		int tabColor = tabIndex==0?4:3;
		Game.text.drawCentered(134, 60, 13, tabColor, 1);
		tabColor = tabIndex==1?4:3;
		Game.text.drawCentered(135, 120, 13, tabColor, 1);
		tabColor = tabIndex==2?4:3;
		Game.text.drawCentered(136, 180, 13, tabColor, 1);
		// Cleared after drawing, so isFinished reports only state switches since the last draw.
		changed = false;
	}

	public final void onStop() {
		// The cursor is drawn in state 2, or in state 0 when at least one quest is listed.
		if((state!=0 || questCount!=0) && state!=1 && state!=3 && state!=4) cursor.draw(Game.graphics);
	}

	/**
	 * Clears the title set by the constructor, then resets every unlocked quest that is not main
	 * story.
	 */
	public final void release() {
		Game.statusBar.setTitle(-1, 0);
		int size = Game.quests.size();
		for(int i = 0;i<size;i++) {
			int questId;
			if(!Game.isMainStoryQuest(questId = Game.quests.getQuestId(i))) {
				if(Game.quests.isUnlocked(questId)) Game.gameData.resetQuest(questId);
			}
		}
	}

	public final void onPointer(int x, int y) {
	}

	/**
	 * This acts only on a real change and does not check against questCount. In a list of at most
	 * 4 it clears buttons at either end, as key navigation does.
	 */
	public final void setSelection(int sel) {
		if(selection!=sel) {
			selection = sel;
			cursor.setPos(21, 90+37*selection);
			GameMap.instance.markDirty(GameMap.screenRect);
			if(questCount<=4 && (selection+scrollOffset==0 || selection+scrollOffset==questCount-1)) controller.clearAll();
		}
	}

	public final boolean isFinished() {
		return changed;
	}
}
