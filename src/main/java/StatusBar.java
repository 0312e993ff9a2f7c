/**
 * Draws the top title strip and the two bottom soft-key buttons, and turns touches on the buttons
 * into TouchZone flags. setTabs, activateRight and resetLeft pick the text ids for the keys. When
 * there is any change, they set changed and clear the controller's zones so that onStart registers
 * fresh ones. setTitle stores the title and sets dirty, so the next onStart repaints the title.
 * onStart does all the drawing and touch polling, then clears dirty and changed, which isFinished
 * reports.
 */
public final class StatusBar extends GameObject {
	Layout uiLayout;
	/**
	 * Soft-key text ids. A right tab of 72 means no right button. A left tab of 72 or 84 means no
	 * left button, and 84 also hides the left label.
	 */
	private int leftTab;
	private int rightTab;
	int shownLeft;
	int shownRight;
	private int mode;
	int titleTextId;
	boolean dirty;
	private boolean visible;
	Layout layout;
	/**
	 * Controller zone indices of the soft-key buttons, -1 until they are added after the last
	 * clear.
	 */
	private int leftZone;
	private int rightZone;
	/**
	 * Set by any tab or visibility change, and cleared only at the end of a full onStart.
	 */
	private boolean changed;

	StatusBar() {
		leftTab = 72;
		rightTab = 72;
		changed = false;
		controller = new Controller(this);
		rightZone = -1;
		leftZone = -1;
	}

	public final void activateRight(int index) {
		if (rightTab != 73) {
			changed = true;
		}
		// changed may still be true from an earlier call, so the zones are cleared even when the
		// right tab was already 73.
		if (changed) {
			// Zones added earlier point at old keys, so they are cleared and the zone indices
			// reset.
			controller.clearAll();
			leftZone = -1;
			rightZone = -1;
		}
		rightTab = 73;
	}

	public final void resetLeft(int index) {
		if (leftTab != 72) {
			changed = true;
		}
		if (changed) {
			controller.clearAll();
			leftZone = -1;
			rightZone = -1;
		}
		leftTab = 72;
	}

	public final void setTabs(int left, int right) {
		if (leftTab != left || rightTab != right) {
			changed = true;
		}
		if (changed) {
			controller.clearAll();
			leftZone = -1;
			rightZone = -1;
		}
		leftTab = left;
		rightTab = right;
	}

	/**
	 * Mode 0 draws the title with drawAligned and mode 1 with drawCentered; other values draw the
	 * frame without text.
	 */
	public final void setTitle(int titleTextId, int mode) {
		this.titleTextId = titleTextId;
		this.mode = mode;
		dirty = true;
	}

	public final void update() {
	}

	public final void onStart() {
		int i;
		if (layout == null) {
			return;
		}
		int rowY = layout.getY(55, 2);
		// The title repaints only after setTitle, or after an earlier call returned at the pause
		// check, since dirty is set again before that return.
		if (dirty) {
			if (GameFlow.instance != null) {
				// GameFlow state 3 always blanks the 30-pixel strip above the origin; state 2
				// draws the title, or blanks the strip when titleTextId is negative.
				if (GameFlow.instance.getState() == 3) {
					Game.graphics.setColor(0);
					Game.graphics.fillRect(0, -30, Game.WIDTH, 30);
				} else if (GameFlow.instance.getState() == 2) {
					if (titleTextId >= 0) {
						uiLayout.drawFrame(55, 0, 0, 0);
						if (mode == 0) {
							Game.text.drawAligned(titleTextId, 120, rowY, 0, 1);
						} else if (mode == 1) {
							Game.text.drawCentered(titleTextId, 120, rowY, 4, 1);
						}
					} else {
						Game.graphics.setColor(0);
						Game.graphics.fillRect(0, -30, Game.WIDTH, 30);
					}
				} else {
					uiLayout.drawFrame(55, 0, 0, 0);
					if (GameFlow.instance.getWorld() >= 10) {
						if (titleTextId >= 0) {
							if (mode == 0) {
								Game.text.drawAligned(titleTextId, 120, rowY, 0, 1);
							} else if (mode == 1) {
								Game.text.drawCentered(titleTextId, 120, rowY, 4, 1);
							}
						} else {
							char[] title = BattleScreen.getCharBuffer();
							int questId = Game.gameData.getMapId();
							int prefixId = Game.isMainQuest(questId)
									? 109
									: 110;
							i = 0;
							i += Game.text.copyLine(prefixId, title, i);
							i += Game.text.copyLine(43, title, i);
							char[] name = Game.quests.getNameChars(questId);
							if (name != null) {
								System.arraycopy(name, 0, title, i, name
										.length);
								i += name.length;
								Game.text.drawTextAligned(title, 0, i, 120, rowY, 0, 1);
							}
						}
					} else if (titleTextId >= 0) {
						if (mode == 0) {
							Game.text.drawAligned(titleTextId, 120, rowY, 0, 1);
						} else if (mode == 1) {
							Game.text.drawCentered(titleTextId, 120, rowY, 4, 1);
						}
					} else {
						i = QuestTable.levelIconFallback(GameFlow.instance.getWorld());
						Game.text.drawAligned(i, 120, rowY, 0, 1);
					}
				}
			} else if (titleTextId >= 0) {
				uiLayout.drawFrame(55, 0, 0, 0);
				Game.text.drawAligned(titleTextId, 120, rowY, 0, 1);
			}
			if (Game.cheatMode) {
				uiLayout.drawFrame(86, 0, -30, 0);
			}
		}
		// Forcing dirty true makes the soft-key block redraw on every visible call, and it keeps
		// dirty set if the pause check returns.
		dirty = true;
		if (Game.paused) {
			return;
		}
		if (visible && (dirty || shownLeft != leftTab || shownRight != rightTab)) {
			Game.graphics.clipRect(0, Game.graphics.getTranslateY(), Game.WIDTH,
					Game.HEIGHT);
			uiLayout.drawFrame(129, 0, 0, 0);
			// Only left tabs other than 72 and 84 get a button. The left button uses pending id 12
			// and the right one uses 13.
			if (72 != leftTab && 84 != leftTab) {
				// addButtonFull returns a negative value when no zone was added; the last valid index
				// is kept.
				i = controller.addButtonFull(1, 0, 329, 60, 41, 0, 12, 0, -1, 12,
						-1, 12, 2);
				if (i >= 0) {
					leftZone = i;
				}
				if (Controller.isPendingId(12)) {
					// A pending action flashes every 10 frames. For pendingActionFrames modulo 20,
					// values 0 to 9 show frame 2 and values 10 to 19 show frame 3.
					if ((Controller.pendingActionFrames % 20) >= 10) {
						Game.uiSprite.drawFrame(3, 0, Game.HEIGHT
								- Game.uiSprite.getHeight(2) - 30, 0);
					} else {
						Game.uiSprite.drawFrame(2, 0, Game.HEIGHT
								- Game.uiSprite.getHeight(2) - 30, 0);
					}
				} else {
					Game.uiSprite.drawFrame(2, 0, Game.HEIGHT - Game.uiSprite.getHeight(2)
							- 30, 0);
				}
			}
			if (72 != rightTab) {
				i = controller.addButtonFull(1, 180, 329, 60, 41, 0, 13, 0, -1,
						13, -1, 13, 2);
				if (i >= 0) {
					rightZone = i;
				}
				if (Controller.isPendingId(13)) {
					if ((Controller.pendingActionFrames % 20) >= 10) {
						Game.uiSprite.drawFrame(1, Game.WIDTH
										- Game.uiSprite.getWidth(2),
								Game.HEIGHT
										- Game.uiSprite.getHeight(2)
										- 30, 0);
					} else {
						Game.uiSprite.drawFrame(0, Game.WIDTH
										- Game.uiSprite.getWidth(2),
								Game.HEIGHT
										- Game.uiSprite.getHeight(2)
										- 30, 0);
					}
				} else {
					Game.uiSprite.drawFrame(0, Game.WIDTH
									- Game.uiSprite.getWidth(2),
							Game.HEIGHT - Game.uiSprite.getHeight(2)
									- 30, 0);
				}
			}
			shownLeft = leftTab;
			shownRight = rightTab;
			// The left label is also drawn for tab 72, and the right label is always drawn.
			if (84 != leftTab) {
				Game.text.drawAligned(leftTab, layout.getX(128, 0),
						layout.getY(128, 0), 0, 1);
			}
			Game.text.drawAligned(rightTab, Game.WIDTH
							- layout.getX(105, 0),
					layout.getY(105, 0), 0, 1);
		}
		// Touch flags are read only for registered zones; softKeyTouched is true when either key
		// is touched.
		if (leftZone >= 0) {
			TouchZone.leftKeyTouched = controller.isButtonHit(1, leftZone);
		}
		if (rightZone >= 0) {
			TouchZone.rightKeyTouched = controller.isButtonHit(1, rightZone);
		}
		TouchZone.softKeyTouched = TouchZone.leftKeyTouched
				|| TouchZone.rightKeyTouched;
		// A touched key is drawn again in frame 3 or 1, with its label.
		if (leftZone >= 0 && TouchZone.leftKeyTouched) {
			Game.uiSprite.drawFrame(3, 0, Game.HEIGHT - Game.uiSprite.getHeight(2) - 30, 0);
			Game.text.drawAligned(leftTab, layout.getX(128, 0),
					layout.getY(128, 0), 0, 1);
		}
		if (rightZone >= 0 && TouchZone.rightKeyTouched) {
			Game.uiSprite.drawFrame(1, Game.WIDTH - Game.uiSprite.getWidth(2),
					Game.HEIGHT - Game.uiSprite.getHeight(2) - 30, 0);
			Game.text.drawAligned(rightTab, Game.WIDTH - layout.getX(
					105, 0)
					, layout.getY(105, 0), 0,
					1);
		}
		// This flash runs whenever a zone exists, even while the bar is hidden, because it sits
		// outside the visible test.
		if (leftZone >= 0 && Controller.isPendingId(12)
				&& 84 != leftTab) {
			if ((Controller.pendingActionFrames % 20) >= 10) {
				Game.uiSprite.drawFrame(3, 0, Game.HEIGHT
						- Game.uiSprite.getHeight(2) - 30, 0);
			} else {
				Game.uiSprite.drawFrame(2, 0, Game.HEIGHT
						- Game.uiSprite.getHeight(2) - 30, 0);
			}
			Game.text.drawAligned(leftTab, layout.getX(128, 0),
					layout.getY(128, 0), 0, 1);
		}
		if (rightZone >= 0 && Controller.isPendingId(13)) {
			if ((Controller.pendingActionFrames % 20) >= 10) {
				Game.uiSprite.drawFrame(1, Game.WIDTH
								- Game.uiSprite.getWidth(2),
						Game.HEIGHT
								- Game.uiSprite.getHeight(2)
								- 30, 0);
			} else {
				Game.uiSprite.drawFrame(0, Game.WIDTH
								- Game.uiSprite.getWidth(2),
						Game.HEIGHT
								- Game.uiSprite.getHeight(2)
								- 30, 0);
			}
			Game.text.drawAligned(rightTab, Game.WIDTH
							- layout.getX(105, 0),
					layout
							.getY(105, 0), 0,
					1);
		}
		// The layout-null return and the paused return skip this, which leaves changed set for
		// isFinished.
		dirty = false;
		changed = false;
	}

	public final void onStop() {
	}

	public final void release() {
	}

	public final void onPointer(int x, int y) {
	}

	/**
	 * Only a real change in visibility marks changed; the zones are not cleared here.
	 */
	public final void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.changed = true;
		}
		this.visible = visible;
	}

	public final boolean isFinished() {
		return changed;
	}
}
