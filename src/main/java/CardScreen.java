/**
 * Shows a paged list of card records and a detail view of one card, switching between them through
 * m_state. update() reads the keys pressed each frame and moves cursor and page; when it enters
 * the detail view it calls loadCard(), which builds the animated sprite and drop list that the
 * draw methods use. onStart() draws the main content of the current state and, in the detail view,
 * recounts m_lineCount; update() and onStop() use that count to bound scrolling. onStop() draws
 * the cursor sprite and registers and draws the arrow buttons. Cards sit 16 per page in m_cards[0]
 * at index cursor + page * 16, laid out in two columns of eight.
 */
public final class CardScreen extends GameObject
{

	/**
	 * True after an update() that changed m_state; onStart() clears the flag at the start of each
	 * draw.
	 */
	public boolean isFinished ()
	{
		return m_stateChanged;
	}

	/**
	 * Prepares the detail view for the card at cursor + page * 16, which must be non-null;
	 * update() checks this, and advanceCursor() and retreatCursor() only stop on non-null cards.
	 * It must run before the detail view is drawn or updated, since both use m_pnlInfo.
	 */
	private void loadCard ()
	{
		// Example: page 2, cursor 5 gives 5 + 32 = 37.
		int index = cursor + (page << 4);
		int monsterId = m_cards[0][index].monsterId;
		byte level = m_cards[0][index].level;
		// Kept only for ids other than 210, where loadPalette fills it.
		Layout layout = new Layout ();

		if (monsterId == 210)
		{
			// Falls back to reading a resource when game data has no such layout.
			layout = Game.gameData.getHeroLayout (4);
			if (layout != null)
			{
				layout.loadImages ();
			}
			else
			{
				// Changes one character of the shared Game path buffer, and it stays changed after
				// this call.
				Game.pathBuffer[5] = '4';
				byte[] buf = BattleScreen.loadResource (new String (Game.pathBuffer));
				layout = new Layout ();
				layout.load (buf, 0);
			}
			// Map 210 takes its animation table from Board.modeSlots, all other maps from
			// Board.tileOrder. The update() animation indices 0, 4, 5, 7 and 8 refer to this table.
			m_anims = Board.modeSlots;
		}
		else
		{
			// several maps share the same screen layout
			if (monsterId == 200 || monsterId == 202 || monsterId == 203)
			{
				monsterId = 201;
			}
			else if (monsterId == 208)
			{
				monsterId = 207;
				// Id 208 reuses the resources of 207 with its level forced to 3.
				level = 3;
			}
			// The resource name uses the remapped id, so 202 reads "/SC201".
			BattleScreen.loadPalette (layout, BattleScreen.loadResource ("/SC" + monsterId), level);
			m_anims = Board.tileOrder;
		}
		// Replaces any previous card's sprite, so each card starts from fresh animation state.
		m_pnlInfo = new Sprite (layout, 48, 215);


		// monsterId is only 210 when the original monster id was 210, because the remapping above never
		// produces 210.
		if (monsterId == 210)
		{
			m_pnlInfo.resetDrawFlags (1);
		}
		// Starts on animation slot 0, which update() returns to whenever another animation
		// finishes.
		m_pnlInfo.setAnimChecked (m_anims[0]);
		// Reads the original monster id and level, not the remapped monsterId and level, so the drop list
		// follows the actual card.
		m_getItem = ItemLists.getItems (m_cards[0][index].monsterId, m_cards[0][index].level);
		// A new card always opens with its detail text at the top.
		m_scrollLine = 0;
		// Requests a garbage collection after the old sprite and drop list references have been
		// replaced.
		System.gc ();
	}

	/**
	 * Clears m_stateChanged, then draws only the content of the current state.
	 */
	public void onStart ()
	{
		m_stateChanged = false;
		switch (m_state)
		{
			case 0:
			{
				Game.statusBar.resetLeft (72);
				Game.statusBar.activateRight (73);
				m_layout.drawFrame (73, 0, 0, 0);
				int x;
				// Rows 0-7 of the cursor are in the left column and 8-15 in the right; y repeats
				// every 8 rows, so cursor 10 gives a y offset of 2 * 32 = 64.
				if (cursor >= 8)
				{
					x = m_layout.getX (73, 9);
				}
				else
				{
					x = m_layout.getX (73, 8);
				}
				int y = m_layout.getY (73, 8) + (cursor % 8) * 32;
				m_layout.drawFrame (74, x, y, 0);
				Game.text.drawAligned (153, 120, m_layout.getY (73, 0), 4, 1);
				int list;
				// Touch rows are added only when addIconButton returns a list id; after row 7 they
				// move to the second column.
				if ((list = controller.addIconButton (1, 1, 0, 55, 54, 55)) != -1)
				{
					int itemX = 0;
					int itemY = m_layout.getOriginY (143) + m_layout.getY (73, 65);
					int itemWidth = m_layout.getWidth (74);
					// Stops at the last card, so the final page may get fewer than 16 rows.
					for (int row = 0; row < 16 && row + (page << 4) < m_cards[0].length; row++)
					{
						controller.addLayerButton (1, list, itemX, itemY, itemWidth, 32, 0);
						itemY += 32;
						if (row == 7)
						{
							itemX += m_layout.getFrameX (73, 1, 3);
							itemY = m_layout.getOriginY (143) + m_layout.getY (73, 65);
						}
					}

				}
				for (int row = 0; row < 16; row++)
				{
					int offsetX = 0;
					int offsetY;
					// Numbers are shown 1-based; the selected row's name bounces, other names are
					// cut to 80 pixels, and empty slots show text 39.
					int card = row + (page << 4);
					if (card >= m_cards[0].length)
					{
						break;
					}
					if (row >= 8)
					{
						offsetX = m_layout.getFrameX (73, 1, 3);
						offsetY = (row - 8) * 32;
					}
					else
					{
						offsetY = row * 32;
					}
					BattleScreen.drawValue (card + 1, m_layout.getX (73, 1) + offsetX, m_layout.getY (73, 1) + offsetY, 3, 0, true);
					if (m_cards[0][card] != null)
					{
						if (row == cursor)
						{
							Game.text.drawBouncingText (m_cards[0][card].name, 0, m_cards[0][card].name.length, m_layout.getX (73, 2) + offsetX, m_layout.getY (73, 1) + offsetY, 0, 0, 80, 12);
						}
						else
						{
							Game.text.drawEllipsized (m_cards[0][card].name, 0, m_cards[0][card].name.length, m_layout.getX (73, 2) + offsetX, m_layout.getY (73, 1) + offsetY, 0, 0, 80);
						}
						continue;
					}
					Game.text.drawCentered (39, m_layout.getX (73, 2) + offsetX, m_layout.getY (73, 1) + offsetY, 4, 0);
				}

				// Counts non-null records for the owned / total display.
				PlayerData cards[] = m_cards[0];
				int owned = 0;
				for (int n = 0; n < cards.length; n++)
				{
					if (cards[n] != null)
					{
						owned++;
					}
				}

				char text[] = String.valueOf (owned).toCharArray ();
				Game.text.drawTextAligned (text, 0, text.length, m_layout.getX (73, 5) - 6, m_layout.getY (73, 5), 0, 8);
				Game.text.drawCentered (237, m_layout.getX (73, 5) - 6, m_layout.getY (73, 5), 0, 0);
				text = String.valueOf (m_cards[0].length).toCharArray ();
				Game.text.drawTextAligned (text, 0, text.length, m_layout.getX (73, 5), m_layout.getY (73, 5), 0, 0);
				// Integer division truncates: 7 of 30 cards gives 700 / 30 = 23.
				int percent = (owned * 100) / m_cards[0].length;
				text = String.valueOf (percent).toCharArray ();
				Game.text.drawTextAligned (text, 0, text.length, m_layout.getX (73, 6), m_layout.getY (73, 6), 0, 8);
				Game.text.drawCentered (239, m_layout.getX (73, 6), m_layout.getY (73, 6), 0, 0);
				return;
			}

			case 1:
			{
				Game.statusBar.resetLeft (72);
				Game.statusBar.activateRight (73);
				// Same index as loadCard(), so m_pnlInfo and m_getItem belong to this card.
				int index = cursor + (page << 4);
				// Recounted on every draw: one per distinct skill and one per drop-item line
				// drawn. update() and onStop() use it to bound scrolling.
				m_lineCount = 0;
				m_layout.drawFrame (75, 0, 0, 0);
				BattleScreen.drawValue (index + 1, CARD_INFO_ICON_X, 32, 3, 0, true);
				Game.text.drawPulsingText (m_cards[0][index].name, 0, m_cards[0][index].name.length, CARD_INFO_NAME_X, 32, 0, 0, CARD_INFO_TABLE_WIDTH, 12, 0);
				// Scrolls by 14 pixels per m_scrollLine step. The clip confines the scrolled rows
				// to y 92 to 237.
				int y = 105;
				y -= 14 * m_scrollLine;
				Game.graphics.setClip (0, 92, Game.WIDTH, 145);
				Game.text.drawAligned (240, CARD_INFO_TEXT_X, y, 3, 0);
				Game.text.drawAligned (43, CARD_INFO_TEXT_X + Game.text.measureIndex (240) + 1, y, 3, 0);
				// Masking to 16 bits prints the value as unsigned; a stored -1 prints 65535.
				StringBuffer stringbuffer = new StringBuffer (String.valueOf (m_cards[0][index].stats.maxHp & 0xffff));
				char text[] = String.valueOf (stringbuffer.toString ()).toCharArray ();
				Game.text.drawTextAligned (text, 0, text.length, CARD_INFO_VALUE_X, y, 0, 8);
				y += 14;
				Game.text.drawAligned (241, CARD_INFO_TEXT_X, y, 3, 0);
				Game.text.drawAligned (43, CARD_INFO_TEXT_X + Game.text.measureIndex (241) + 1, y, 3, 0);
				text = String.valueOf (m_cards[0][index].stats.maxMp).toCharArray ();
				Game.text.drawTextAligned (text, 0, text.length, CARD_INFO_VALUE_X, y, 0, 8);
				y += 14;
				Game.text.drawAligned (244, CARD_INFO_TEXT_X, y, 3, 0);
				Game.text.drawAligned (43, CARD_INFO_TEXT_X + Game.text.measureIndex (244) + 1, y, 3, 0);
				stringbuffer = new StringBuffer (String.valueOf (m_cards[0][index].exp & 0xffff));
				text = String.valueOf (stringbuffer.toString ()).toCharArray ();
				Game.text.drawTextAligned (text, 0, text.length, CARD_INFO_VALUE_X, y, 0, 8);
				y += 14;
				Game.text.drawAligned (245, CARD_INFO_TEXT_X, y, 3, 0);
				Game.text.drawAligned (43, CARD_INFO_TEXT_X + Game.text.measureIndex (245) + 1, y, 3, 0);
				stringbuffer = new StringBuffer (String.valueOf (m_cards[0][index].gold));
				text = String.valueOf (stringbuffer.toString ()).toCharArray ();
				Game.text.drawTextAligned (text, 0, text.length, CARD_INFO_VALUE_X, y, 0, 8);
				// Text 40 is placed just left of the gold number by subtracting both widths from
				// the value column.
				Game.text.drawAligned (40, CARD_INFO_VALUE_X - Game.text.measure (text) - Game.text.measureIndex (40), y, 0, 0);
				// Double step leaves a blank row before the skills heading.
				y += 28;
				Game.text.drawAligned (276, CARD_INFO_TEXT_X, y, 3, 0);
				// Skill ids are read as unsigned bytes; a skill equal to any earlier slot is
				// skipped, so each distinct skill takes one row and one m_lineCount.
				for (int slot = 0; slot < m_cards[0][index].skills.length; slot++)
				{
					int skill = m_cards[0][index].skills[slot] & 0xff;
					boolean listed = false;
					// skip skills already listed
					for (int earlier = slot - 1; earlier >= 0; earlier--)
					{
						if (m_cards[0][index].skills[slot] == m_cards[0][index].skills[earlier])
						{
							listed = true;
						}
					}

					if (listed)
					{
						continue;
					}
					y += 14;
					text = Game.skills.getName(skill);
					Game.text.drawTextAligned (text, 0, text.length, CARD_INFO_VALUE_X, y, 0, 8);
					m_lineCount++;
				}

				// One and a half rows of gap before the drops heading.
				y = y + 14 + 7;
				Game.text.drawAligned (277, CARD_INFO_TEXT_X, y, 3, 0);
				// A zero drops[0] draws nothing and adds no line.
				if (m_cards[0][index].drops[0] != 0)
				{
					y += 14;
					int itemClass;
					// A class of 0 draws with style 0, a class of 1 with style 4, and a negative
					// class draws text 39 instead of the name. A null name draws nothing and is
					// not counted.
					if ((itemClass = classifyItem (m_cards[0][index].drops[0])) >= 0)
					{
						if ((text = Game.items.getName(m_cards[0][index].drops[0])) != null)
						{
							if (itemClass == 0)
							{
								itemClass = 0;
							}
							else
							{
								itemClass = 4;
							}
							Game.text.drawTextAligned (text, 0, text.length, CARD_INFO_VALUE_X, y, itemClass, 8);
							m_lineCount++;
						}
					}
					else
					{
						Game.text.drawCentered (39, CARD_INFO_VALUE_X, y, 0, 8);
						m_lineCount++;
					}
				}
				if (m_getItem != null)
				{
					// The list ends at its first 0 or at its end. Unlike the fixed drop, y
					// advances before the name check, so an item without a name leaves a blank row
					// that m_lineCount does not count.
					for (int drop = 0; drop < m_getItem.length && m_getItem[drop] != 0; drop++)
					{
						y += 14;
						int itemClass;
						if ((itemClass = classifyItem (m_getItem[drop])) >= 0)
						{
							if ((text = Game.items.getName(m_getItem[drop])) != null)
							{
								if (itemClass == 0)
								{
									itemClass = 0;
								}
								else
								{
									itemClass = 4;
								}
								Game.text.drawTextAligned (text, 0, text.length, CARD_INFO_VALUE_X, y, itemClass, 8);
								m_lineCount++;
							}
						}
						else
						{
							Game.text.drawCentered (39, CARD_INFO_VALUE_X, y, 0, 8);
							m_lineCount++;
						}
					}

				}
				// Null until the first loadCard().
				if (m_pnlInfo != null)
				{
					m_pnlInfo.draw (Game.graphics);
				}
				break;
			}
		}
	}

	/**
	 * Buttons are registered again on each call; their ids are kept in the m_n*Button fields for
	 * isButtonActive.
	 */
	public void onStop ()
	{
		if (m_state == 0)
		{
			// The right column starts at x 121; cursor 9 draws at (137, 32 * 1 + 46 = 78).
			int column = cursor >= 8 ? 121 : 0;
			int rowStart = cursor >= 8 ? 8 : 0;
			m_cursorSprite.setPos (column + 16, 32 * (cursor - rowStart) + 46);
			m_cursorSprite.draw (Game.graphics);
		}
		int owned = 0;
		for (int n = 0; n < m_cards[0].length; n++)
		{
			if (m_cards[0][n] != null)
			{
				owned++;
			}
		}
		// previous / next arrows
		if (owned > 1 || m_state != 1)
		{
			// The detail view shows these arrows only when more than one card is owned; the list
			// always shows them.
			int y = m_layout.getY (73, 10);
			if (m_state == 1)
			{
				y = 36;
			}
			int id;
			// A negative id means no button was added, and the earlier id is kept.
			if ((id = controller.addButton (1, 6, y - 20, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0)
			{
				m_nPrevButton = id;
			}
			if ((id = controller.addButton (1, 194, y - 20, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0)
			{
				m_nNextButton = id;
			}
			// The active button draws a different frame from the idle one.
			if (controller.isButtonActive (1, m_nPrevButton, 2))
			{
				Game.uiSprite.drawFrame (40, 26, y, 0);
			}
			else
			{
				Game.uiSprite.drawFrame (36, 26, y, 0);
			}
			if (controller.isButtonActive (1, m_nNextButton, 3))
			{
				Game.uiSprite.drawFrame (39, 214, y, 0);
			}
			else
			{
				Game.uiSprite.drawFrame (35, 214, y, 0);
			}
		}
		// scroll arrows of the detail view
		if (m_state == 1)
		{
			// The up arrow appears only once the text has been scrolled.
			if (m_scrollLine > 0)
			{
				int id;
				if ((id = controller.addButton (1, 100, 43, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0)
				{
					m_nUpButton = id;
				}
				if (controller.isButtonActive (1, m_nUpButton, 0))
				{
					Game.uiSprite.drawFrame (41, 120, 63, 0);
				}
				else
				{
					Game.uiSprite.drawFrame (37, 120, 63, 0);
				}
			}
			// The down arrow shows while at least two more lines remain below the scroll position,
			// matching the clamp m_scrollLine <= m_lineCount - 2 in update().
			if (m_lineCount - 2 > m_scrollLine)
			{
				int id;
				if ((id = controller.addButton (1, 100, 243, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0)
				{
					m_nDownButton = id;
				}
				if (controller.isButtonActive (1, m_nDownButton, 1))
				{
					Game.uiSprite.drawFrame (42, 120, 263, 0);
					// Last drawing step, so returning here skips only the idle frame.
					return;
				}
				Game.uiSprite.drawFrame (38, 120, 263, 0);
			}
		}
	}

	/**
	 * Finds the entry whose id matches, using entry 0 when none does. Usable items give 1 when the
	 * id is below both 200 and getMaxItemId(), and 0 otherwise. Type-1 items give 1 when
	 * gameData.hasItem is true. Any other item gives -1, which onStart() draws as text 39.
	 */
	private static int classifyItem (int itemId)
	{
		int entry = 0;
		for (int k = 0; k < Game.items.entries.length; k++)
		{
			if (Game.items.entries[k].id == itemId)
			{
				entry = k;
				break;
			}
		}

		if (Game.items.isUsable (entry))
		{
			if (itemId < 200 && itemId < Game.gameData.getMaxItemId ())
			{
				return 1;
			}
			return 0;
		}
		if (Game.items.entries[entry].type == 1 && Game.gameData.hasItem (itemId))
		{
			return 1;
		}
		return -1;
	}

	/**
	 * Handles one frame of input for the current state and sets m_stateChanged when the state
	 * switched.
	 */
	public void update ()
	{
		int previousState = m_state;
		switch (m_state)
		{
			case 0:
				if ((Game.keysPressed & 0x10000) != 0)
				{
					Game.playSound (5, false);
					page++;
					// Pages run from 0 to length / 16 and wrap at both ends; 40 cards gives pages
					// 0-2.
					if (page > m_cards[0].length / 16)
					{
						page = 0;
						cardPage = 0;
					}
				}
				if ((Game.keysPressed & 0x8000) != 0)
				{
					Game.playSound (4, false);
					// Passes (0, 0) to the owner and drops all registered buttons; m_state is left
					// unchanged.
					owner.onPointer (0, 0);
					controller.clearAll ();
				}
				if ((Game.keysPressed & (16384 | 32)) != 0)
				{
					Game.playSound (3, false);
					int index = cursor + (page << 4);
					// Only a non-null card opens the detail view; clearAll() runs first, so the
					// list's touch rows are gone.
					if (m_cards[0][index] != null)
					{
						m_state = 1;
						controller.clearAll ();
						loadCard ();
						GameMap.instance.markDirty (GameMap.screenRect);
					}
				}
				// Cursor and page keys are handled as else-if branches, so at most one of them
				// acts per frame.
				if ((Game.keysPressed & (2048 | 256)) != 0)
				{
					Game.playSound (5, false);
					cursor++;
				}
				else if ((Game.keysPressed & (4 | 1024)) != 0)
				{
					Game.playSound (5, false);
					cursor--;
				}
				else if ((Game.keysPressed & (4096 | 16)) != 0)
				{
					Game.playSound (5, false);
					controller.clearAll ();
					page--;
					if (page < 0)
					{
						page = m_cards[0].length / 16;
						cardPage = 0;
					}
				}
				else if ((Game.keysPressed & (8192 | 64)) != 0)
				{
					Game.playSound (5, false);
					controller.clearAll ();
					page++;
					if (page > m_cards[0].length / 16)
					{
						page = 0;
						cardPage = 0;
					}
				}
				if (Game.cheatMode && (Controller.isPendingId (0) || (Game.keysPressed & 0x40000) != 0))
				{
					Board.showAll = true;
					m_cards[0] = Board.getActiveRecords ();
					m_cards[1] = Board.getRecords ();
				}
				// The clamp runs after all movement. The cursor stays in 0-15, and on the last
				// page below that page's card count; 40 cards on page 2 gives 40 % 16 = 8, so the
				// cursor is at most 7.
				if (cursor < 0)
				{
					cursor = 0;
				}
				else if (cursor > 15)
				{
					cursor = 15;
				}
				if (page == m_cards[0].length / 16 && cursor >= m_cards[0].length % 16)
				{
					cursor = m_cards[0].length % 16 - 1;
				}
				m_cursorSprite.advanceFrame ();
				break;

			case 1:
				if ((Game.keysPressed & 0x8000) != 0)
				{
					Game.playSound (4, false);
					m_state = 0;
					GameMap.instance.markDirty (GameMap.screenRect);
				}
				else if ((Game.keysPressed & 0x10000) != 0 || (Game.keysPressed & (8192 | 64)) != 0)
				{
					// Stepping skips empty slots and reloads the card, which also resets
					// scrolling.
					Game.playSound (5, false);
					advanceCursor ();
					loadCard ();
				}
				else if ((Game.keysPressed & (4096 | 16)) != 0)
				{
					Game.playSound (5, false);
					retreatCursor ();
					loadCard ();
				}
				else if ((Game.keysPressed & 2) != 0)
				{
					// These keys start other animation slots; when one finishes, slot 0 resumes
					// below.
					m_pnlInfo.setAnimChecked (m_anims[8]);
				}
				else if ((Game.keysPressed & 8) != 0)
				{
					m_pnlInfo.setAnimChecked (m_anims[7]);
				}
				else if ((Game.keysPressed & 128) != 0)
				{
					m_pnlInfo.setAnimChecked (m_anims[4]);
				}
				else if ((Game.keysPressed & 512) != 0)
				{
					m_pnlInfo.setAnimChecked (m_anims[5]);
				}
				else if ((Game.keysRepeated & (256 | 2048)) != 0)
				{
					// Scrolling uses the repeat bits. m_scrollLine never exceeds m_lineCount - 2
					// and does not move with fewer than two lines; 5 lines allows 0-3.
					if (m_lineCount >= 2)
					{
						m_scrollLine++;
						if (m_scrollLine > m_lineCount - 2)
						{
							m_scrollLine = m_lineCount - 2;
						}
					}
				}
				else if ((Game.keysRepeated & (4 | 1024)) != 0)
				{
					m_scrollLine--;
					if (m_scrollLine < 0)
					{
						m_scrollLine = 0;
					}
				}
				if (m_pnlInfo.isAnimFinished ())
				{
					m_pnlInfo.setAnimChecked (m_anims[0]);
				}
				m_pnlInfo.advanceFrame ();
				break;
		}

		// Compared with the state at entry, so a switch in either direction sets the flag.
		if (previousState != m_state)
		{
			m_stateChanged = true;
		}
	}

	public void pressSelectKey ()
	{
		// Sends a press and a release of key code 53 to the canvas.
		Controller.canvas.keyPressed (53);
		Controller.canvas.keyReleased (53);
	}
	public void onPointer (int x, int y)
	{
	}
	/**
	 * Requires at least one non-null card in m_cards[0], or the loop never ends. Example with 20
	 * cards: page 1, cursor 3 is index 20 >= 20, so it wraps to page 0, cursor 0.
	 */
	private void advanceCursor ()
	{
		do
		{
			cursor++;
			if (cursor > 15)
			{
				cursor = 0;
				page++;
			}
			if (cursor + (page << 4) >= m_cards[0].length)
			{
				cursor = 0;
				page = 0;
			}
		}
		while (m_cards[0][cursor + (page << 4)] == null);
	}

	/**
	 * Requires at least one non-null card. Wrapping below page 0 goes to the last card; 20 cards
	 * gives page 1, cursor 20 % 16 - 1 = 3, which is index 19.
	 */
	private void retreatCursor ()
	{
		do
		{
			cursor--;
			if (cursor < 0)
			{
				cursor = 15;
				page--;
				if (page < 0)
				{
					page = m_cards[0].length / 16;
					cursor = m_cards[0].length % 16 - 1;
				}
			}
		}
		while (m_cards[0][cursor + (page << 4)] == null);
	}

	public void release ()
	{
	}
	/**
	 * Starts in the list at the first slot with no buttons registered (-1). Active records go into
	 * m_cards[0] and all records into m_cards[1].
	 */
	CardScreen ()
	{
		m_state = 0;
		cursor = 0;
		cardPage = 0;
		page = 0;
		m_lineCount = 0;
		m_stateChanged = false;
		m_nNextButton = -1;
		m_nPrevButton = -1;
		m_nDownButton = -1;
		m_nUpButton = -1;
		m_cards = new PlayerData[2][];
		m_cards[0] = Board.getActiveRecords ();
		m_cards[1] = Board.getRecords ();
		m_layout = Game.gameData.getLayout ();
		m_cursorSprite = new Sprite (m_layout, 0, 0);
		m_cursorSprite.setAnimChecked (4);
		controller = new Controller (this);
	}

	// 0: card list, 1: card details
	private int m_state;

	/**
	 * Slot within the current page, 0-15.
	 */
	int cursor;

	private int cardPage;

	/**
	 * Zero-based page of 16 cards.
	 */
	private int page;

	private int m_lineCount;

	/**
	 * Number of 14-pixel rows the detail text is scrolled up.
	 */
	private int m_scrollLine;

	private boolean m_stateChanged;

	/**
	 * Controller button ids; -1 until they are first registered.
	 */
	private int m_nUpButton;

	private int m_nDownButton;

	private int m_nPrevButton;

	private int m_nNextButton;

	/**
	 * Row 0 holds the listed records and can contain null for unowned slots.
	 */
	private PlayerData m_cards[][];

	private Layout m_layout;

	/**
	 * Looping cursor highlight, advanced once per update() in the list.
	 */
	private Sprite m_cursorSprite;

	/**
	 * Animated sprite of the card shown in the detail view.
	 */
	private Sprite m_pnlInfo;

	/**
	 * Holds Board's array itself, so it is shared rather than owned.
	 */
	private int m_anims[];

	/**
	 * Fixed x positions of the detail view columns.
	 */
	private static final int CARD_INFO_ICON_X = 43;

	private static final int CARD_INFO_NAME_X = 70;

	private static final int CARD_INFO_TEXT_X = 124;

	private static final int CARD_INFO_VALUE_X = 226;

	private static final int CARD_INFO_TABLE_WIDTH = 120;

	/**
	 * Drop list of the card in the detail view; a 0 entry ends it.
	 */
	private int m_getItem[];
}
