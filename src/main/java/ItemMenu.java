/*
 * Builds and draws a battle item picker. The constructor gathers owned items that have flag 4 into
 * itemIds, sets the status bar tabs and prepares the pointer and two button sprites. In the
 * tutorial it first forces counts on three fixed items. paint chooses by the base screen's state:
 * states 1, 2, 4 and 5 draw the panel shifted by the offset that scrollBy sets, and state 3 draws
 * it at rest. State 7 draws four items from firstVisible, with the focus pointer and the page
 * arrows. selectedId maps the controller focus back to an item id.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends BaseScreen implements Focusable {
	private Sprite pointer;
	Sprite[] buttons;
	int slideStep;
	int offset;
	int firstVisible;
	private int[] bounds = new int[4];
	int waitFrames;
	int result;
	int itemTotal;
	/**
	 * Collected ids in the order they were scanned, with room for 100; itemTotal counts the filled
	 * entries.
	 */
	private int[] itemIds = new int[100];
	public int[] savedCounts = new int[3];

	ItemMenu() {
		if (BattleScreen.tutorialActive) {
			// keep the current counts before the fixed ones are set
			savedCounts[0] = Game.gameData.getItemCount(143);
			savedCounts[1] = Game.gameData.getItemCount(144);
			savedCounts[2] = Game.gameData.getItemCount(159);
			Game.gameData.setItemCount(143, 3);
			Game.gameData.setItemCount(144, 1);
			Game.gameData.setItemCount(159, 1);
			itemTotal = 0;
			int[] candidates = new int[] {143, 144, 159};
			int i = 0;
			while (i < 3) {
				int item = candidates[i];
				// The counts were just forced positive, so only flag 4 decides which of the three
				// appear.
				if (Game.gameData.getItemCount(item) > 0 && Game.items.hasFlag(item, 4)) {
					itemIds[itemTotal++] = item;
				}
				++i;
			}
		} else {
			itemTotal = 0;
			int j = 0;
			while (j < GameData.ITEMS) {
				if (Game.gameData.getItemCount(j) > 0 && Game.items.hasFlag(j, 4)) {
					itemIds[itemTotal++] = j;
				}
				++j;
			}
			// Tabs (84, 72) give StatusBar no soft-key touch zone at all; when there are items,
			// right tab 73 gets one.
			if (itemTotal == 0) {
				Game.statusBar.setTabs(84, 72);
			} else {
				Game.statusBar.setTabs(84, 73);
			}
		}
		Layout layout = BattleScreen.getFontData();
		pointer = new Sprite(layout, 0, 0);
		pointer.setFrame(4);
		buttons = new Sprite[2];
		int k = 0;
		while (k < 2) {
			buttons[k] = new Sprite(layout, 0, 0);
			k++;
		}
		buttons[0].setFrame(12);
		buttons[1].setFrame(11);
		controller = new Controller(this);
	}

	public final int selectedId() {
		// The focus is an index into itemIds, so it only means something while it is below
		// itemTotal.
		return itemIds[getFocus()];
	}

	/**
	 * Slides the panel horizontally by the width of element 56 and reports true once the eased
	 * offset reaches its end. slideIn slides in from -width to 0, otherwise out from 0 to -width.
	 */
	public final boolean scrollBy(int step, boolean slideIn, boolean next) {
		Layout layout = BattleScreen.getFontData();
		if (layout != null) {
			int width = layout.getWidth(56);
			int end = 0;
			int start;
			if (slideIn) {
				start = -width;
				offset = BattleScreen.lerp(step, 4, start, 0);
			} else {
				start = 0;
				end = -width;
				offset = BattleScreen.lerp(step, 4, start, end);
			}
			// Example with width 240: sliding in, start -240 is below end 0, so it is done once
			// offset reaches 0; sliding out, start 0 is above end -240, so it is done once offset
			// falls to -240.
			if (start < end) {
				if (offset >= end) {
					return true;
				}
			} else if (offset <= end) {
				return true;
			}
		}
		// Also reached whenever no layout is loaded.
		return false;
	}

	public final void paint(Graphics graphics) {
		int state = getState();
		Layout layout = BattleScreen.getFontData();
		switch (state) {
			case 1:
			case 4: {
				if (layout != null) {
					layout.getFrameRect(bounds, 56, 0, 0, 0);
					// The dirty box is shifted by the same offset as the drawing so the sliding
					// panel's area is redrawn.
					bounds[0] += offset;
					bounds[2] += offset;
					BattleScreen.markDirty(bounds);
					layout.drawFrame(56, offset, 0, 0);
				}
				break;
			}
			case 3: {
				layout.drawFrame(56, 0, 0, 0);
				char[] text = BattleScreen.getCharBuffer();
				Game.text.drawTextAligned(text, 0, Game.text.copyLine(228, text, 0), 8, 70, 0, 0);
				break;
			}
			case 2:
			case 5: {
				layout.getFrameRect(bounds, 56, 0, 0, 0);
				bounds[0] += offset;
				bounds[2] += offset;
				BattleScreen.markDirty(bounds);
				layout.drawFrame(56, offset, 0, 0);
				break;
			}
			case 7: {
				int spacing;
				int column;
				int style;
				layout.drawFrame(56, 0, 0, 0);
				int selected = getFocus();
				// spacing is the right column's x shift; column starts at spacing so that the
				// toggle below puts entry 0 in the left column.
				column = spacing = layout.getFrameX(56, 3, 6);
				int highlight = controller.addIconButton(1, 15, 2, 39, 4, 39);
				int entry = 0;
				while (entry < 4 && firstVisible + entry < itemTotal) {
					// Entries alternate columns, and the row advances every two. With spacing 100,
					// entries 0 to 3 land at x 0, 100, 0, 100, and rows 0, 0, 1, 1, each row 28
					// pixels lower.
					column = column == 0 ? spacing : 0;
					if (highlight != -1) {
						int x = column + layout.getX(56, 2);
						// Right-column touch zones start 20 pixels further in, and every zone is
						// 20 narrower than frame 31.
						int gap = 20;
						gap = column == 0 ? 0 : gap;
						x += gap;
						int y = layout.getY(56, 2) + 10 + Game.uiSprite.getOriginY(31);
						int row = entry / 2;
						y += row * 28;
						int width = Game.uiSprite.getWidth(31) - 20;
						int height = Game.uiSprite.getHeight(31);
						controller.addLayerButton(1, highlight, x, y, width, height, 0);
					} else {
						Game.uiSprite.drawFrame(31,
								column + layout.getX(56, 2),
								layout.getY(56, 2) + 10 + entry / 2 * 28,
								0);
					}
					int itemId = itemIds[firstVisible + entry];
					char[] name = Game.items.getName(itemId);
					int frameX = column + layout.getX(56, 2);
					int frameY = layout.getY(56, 2) + 10 + entry / 2 * 28;
					layout.drawFrame(42, frameX, frameY, 0);
					int textX = layout.getX(56, 3) + column - 10;
					int textY = layout.getY(56, 3) + 10;
					boolean available = Game.items.isBattleUsable(itemId);
					// Frame 32 marks the focused usable item, 31 the other usable items, and 33
					// items not usable in battle.
					style = 3;
					style = available ? 0 : style;
					if (style == 0) {
						if (firstVisible + entry == selected) {
							Game.uiSprite.drawFrame(32, layout.getX(56, 2) + column, layout
									.getY(56, 2) + 10 + entry / 2 * 28, 0);
						} else {
							Game.uiSprite.drawFrame(31, layout.getX(56, 2) + column, layout
									.getY(56, 2) + 10 + entry / 2 * 28, 0);
						}
					} else {
						Game.uiSprite.drawFrame(33, layout.getX(56, 2) + column, layout
								.getY(56, 2) + 10 + entry / 2 * 28, 0);
					}
					int wrapWidth = 70;
					int lineHeight = 12;
					Game.text.drawPulsingText(name, 0, name.length, textX, textY + entry / 2 * 28, 0, 0, wrapWidth,
							lineHeight, entry);
					char[] count = String.valueOf(Game.gameData.getItemCount(itemId)).toCharArray();
					int countX = layout.getX(56, 4) + column;
					int countY = layout.getY(56, 4) + 10 + entry / 2 * 28;
					Game.text.drawTextAligned(count, 0, count.length, countX, countY, 0, 8);
					++entry;
				}
				char[] description = Game.items.getDescription(itemIds[selected]);
				int descX = layout.getX(56, 5);
				int descY = layout.getY(56, 5);
				style = 5;
				int descFlags = 0;
				Game.text.drawPulsingText(description, 0, description.length, descX, descY, style, descFlags, 200, 12, 4);
				// visibleRow is the focused entry's slot, and its parity gives the column because
				// entries alternate from the left. Example: firstVisible 4 and focus 7 give slot
				// 3, in the right column, 28 pixels down. A slot of 4 or more hides the pointer.
				int visibleRow = selected - firstVisible;
				int pointerShift = visibleRow % 2 == 0 ? 0 : spacing;
				layout.getFrameRect(bounds, 56, 0, 0, 0);
				if (visibleRow < 4) {
					int pointerX = layout.getX(56, 0) + pointerShift;
					pointerX -= 4;
					int pointerY = layout.getY(56, 0) + 5;
					pointerY += 28 * (visibleRow / 2);
					pointer.setPos(pointerX, pointerY);
					BattleScreen.animate(pointer);
					BattleScreen.markDirty(pointer.getBounds());
					pointer.draw(graphics);
				}
				// The up and down buttons are 40 by 40 zones centred near layout points 7 and 8.
				controller.addButton(1, layout.getX(56, 7) - 20 + 2, layout.getY(56, 7) - 20, 40, 40, 0, 6, 2, 38,
						38, 38);
				controller.addButton(1, layout.getX(56, 8) - 20 + 2, layout.getY(56, 8) - 20, 40, 40, 0, 8, 2,
						37, 37, 37);
				// The up arrow shows only past the first four items, and the down arrow only while
				// items remain beyond the four shown.
				if (firstVisible >= 4) {
					// The pressed check uses the last added button, which was the down button; the
					// down check passes lastAddedIndex itself.
					if (controller.isButtonActive(1, controller.lastAddedIndex - 1,
							0)) {
						Game.uiSprite.drawFrame(41, layout.getX(56, 7) + 2,
								layout.getY(56, 7), 0);
					} else {
						Game.uiSprite.drawFrame(37, layout.getX(56, 7) + 2,
								layout.getY(56, 7), 0);
					}
				}
				if (4 + firstVisible < itemTotal) {
					if (controller.isButtonActive(1, controller.lastAddedIndex, 1)) {
						Game.uiSprite.drawFrame(42, layout.getX(56, 8) + 2,
								layout.getY(56, 8), 0);
					} else {
						Game.uiSprite.drawFrame(38, layout.getX(56, 8) + 2,
								layout.getY(56, 8), 0);
					}
				}
				break;
			}
			default:
				break;
		}
		// Clears the base screen's redraw flag after any state has painted.
		dirty = false;
	}
}
