/**
 * Runs a shop screen that lets the player buy, sell and craft goods, and pay to unlock more stock,
 * for one of two shop types: type 0 works on the item tables and type 1 on the equipment tables.
 * Each frame, update reads the key masks and moves through four states: 0 top menu, 1 scrolling
 * list, 2 two-choice confirmation, 3 result message. It then draws the cursor and the sprites.
 * onStart repaints the panel for the current state and category, and registers touch hit areas
 * with the controller; the controller calls back through setMenuIndex, setRowIndex, setSlot and
 * setFilter. The collect methods fill itemIndices, and scrollOffset plus rowIndex picks the entry
 * that buying, selling, crafting and every panel read. State changes go through setState, which
 * resets hit ids, sets the status tabs, raises redrawPending and marks the map dirty.
 */
public final class TradeScreen extends GameObject {
  /**
   * 0 selects the item tables (Game.items) and 1 the equipment tables (Game.equipment); most
   * branches test these two values explicitly and do nothing for any other value.
   */
  private int shopType;
  /**
   * Copied from menuIndex when a menu entry is entered. In update, 0 spends gold to add goods, 1
   * removes goods for gold, 2 consumes ingredients to make one good, and 3 pays an unlockCosts
   * entry and calls unlockA or unlockB.
   */
  private int category;
  
  /**
   * Indexed by getPriceIndexA for shop type 0 and getPriceIndexB for type 1; with two entries,
   * those indices must be 0 or 1 whenever the unlock entry is confirmed or drawn.
   */
  private static final int[] unlockCosts = new int[] {
    1500, 7500
  };
  
  /**
   * Raised by setState only when the state actually changes, cleared at the end of onStart, and
   * reported by isFinished, so a caller can tell a repaint is still owed.
   */
  private boolean redrawPending;
  private Layout layout;
  private Sprite cursor;
  private Sprite titleSprite;
  /**
   * Index 0 is painted beside a hero whose stat would rise with the highlighted equipment, and
   * index 1 where it would fall; no arrow is painted when the values are equal.
   */
  private Sprite[] arrows;
  private Sprite[] frames;
  
  /**
   * Index in itemIndices of the first visible row; the selected entry is always
   * itemIndices[scrollOffset + rowIndex], and the window shows at most six rows from here.
   */
  private int scrollOffset;
  
  /**
   * Highlighted top-menu row, kept by update within 0..2, or 0..3 when allowAll adds the unlock
   * row; the controller can also set it directly through setMenuIndex.
   */
  private int menuIndex;
  
  /**
   * Row of the selection inside the visible window, 0..5; key handling grows it first and scrolls
   * only once it reaches the sixth row or the last entry.
   */
  private int rowIndex;
  
  /**
   * Choice in the confirmation state, 0 or 1; confirming with 0 performs the action, and 1 returns
   * without change. For the unlock category it is reused after confirmation to record the outcome:
   * 0 paid, 1 not enough gold, and drawFooter reads it that way.
   */
  private int slot;
  /**
   * Units to buy or sell. Update keeps it at least 1 through key input, but setRowIndex,
   * setFilter, tab switching and drawSellPanel set it to 0 when nothing is held or listed.
   */
  private int quantity;
  /**
   * 0 menu, 1 list, 2 confirmation, 3 result; written only through setState so that the side
   * effects there always run.
   */
  private int state;
  /**
   * Extra argument of the last setState call; only the value 1 is read, by drawFooter for
   * equipment crafting, where setState(3, 1) marks a craft refused for lack of gold.
   */
  private int stateArg;
  private int itemCount;
  /**
   * Split point of the sell list: positions below it are read from the item tables and positions
   * at or above it from the equipment tables. collectItems sets it to 0 for filters 0 and 1 and to
   * the full count for filters 2 and 3, so a sell list never mixes both kinds.
   */
  private int groupEnd;
  /**
   * Shared list of ids for the current category and filter, rebuilt by the collect methods and by
   * the inline loop in update; only the first itemCount entries are meaningful, and older ids may
   * remain beyond them.
   */
  private int[] itemIndices;
  /**
   * Scratch space reused by every draw routine to compose a line from text ids and formatted
   * numbers; each use overwrites it from the start, so a composed line must be drawn before the
   * next routine writes here.
   */
  private char[] textBuffer;
  /**
   * Filled by loadIngredients with up to three ids; every read masks with 0xFF so ids stored as
   * negative bytes map back to 128..255.
   */
  private byte[] ingredientIds;
  private int ingredientCount;
  /**
   * Id captured when a craft is chosen in the list; confirmation crafts this id rather than
   * rereading the list position, so a rebuild between the two steps cannot change the target.
   */
  private int pendingItem;
  
  /**
   * Selected tab. For equipment buying and crafting it indexes categoryTypes (0..5); for selling
   * it selects one of the four collectItems cases (0..3).
   */
  private int filter;
  /**
   * Maps a tab index to an equipment category; for example tab 0 lists category 4 and tab 1 lists
   * category 0.
   */
  private final int[] categoryTypes = new int[] {
    4, 0, 1, 2, 3, 5
  };
  /**
   * Set by setFilter so the next list-state update rebuilds the list for the already stored filter
   * instead of advancing it by one.
   */
  private boolean filterChanged;
  
  private int[] columnX;
  
  /**
   * Entries for the four sell tabs; their count also bounds the sell filter through the modulo in
   * update.
   */
  private final int[] tabIcons = new int[] {
    106, 108, 88, 87
  };
  private int[] headerX;
  
  /**
   * Number of hero rows drawn in the comparison column by onStart, read once from the game data at
   * construction.
   */
  private int rowCount;
  /**
   * When true, the top menu shows a fourth, unlock row, and equipment buying also lists unknown
   * entries whose rank does not exceed getPriceIndexB.
   */
  private boolean allowAll;
  /**
   * Hit-area ids returned by the controller. -1 means not registered this frame. setState(0) resets
   * them all.
   */
  private int prevArrowId;
  private int nextArrowId;
  private int firstButtonId;
  private int secondButtonId;
  private int thirdButtonId;

  /**
   * Icon offset for each equipment category below 4, added to 43 by itemIcon; entry 4 is never
   * read because category 4 takes the per-hero branch.
   */
  private static final int[] typeOffsets = new int[] {
    2, 3, 4, 5, 0, 6
  };

  /**
   * Allocates the fixed buffers, builds the cursor, title, arrow and frame sprites from the shared
   * layout, caches layout x positions, enters the menu state and finally creates the controller
   * that update and the draw routines register hit areas with.
   */
  TradeScreen(int shopType, boolean allowAll) {
    this.itemIndices = new int[496];
    this.textBuffer = new char[100];
    this.ingredientIds = new byte[3];
    this.columnX = new int[6];
    this.headerX = new int[4];
    // -1 marks each hit id as not registered yet; the draw routines replace them only when the
    // controller returns a non-negative id.
    this.thirdButtonId = -1;
    this.secondButtonId = -1;
    this.firstButtonId = -1;
    this.nextArrowId = -1;
    this.prevArrowId = -1;
    this.redrawPending = false;
    this.filterChanged = false;
    this.shopType = shopType;
    this.allowAll = allowAll;
    

    // All positions below come from this layout object, addressed by a frame number and a point
    // index.
    this.layout = Game.gameData.getLayout();
    
    this.cursor = new Sprite(this.layout, 0, 0);
    this.cursor.setFrame(4);
    
    this.titleSprite = new Sprite(this.layout, 0, 0);
    this.titleSprite.setFrame(13);
    
    this.arrows = new Sprite[2];
    for (int i = 0; i < 2; i++) {
      this.arrows[i] = new Sprite(this.layout, 0, 0);
    }
    this.arrows[0].setFrame(10);
    this.arrows[1].setFrame(9);
    
    this.frames = new Sprite[2];
    for (int i = 0; i < 2; i++) {
      this.frames[i] = new Sprite(this.layout, 0, 0);
    }
    this.frames[0].setFrame(8);
    this.frames[1].setFrame(7);
    
    // Fixed for the life of the screen, so a change in the hero count after construction is not
    // picked up by the comparison column.
    this.rowCount = Game.gameData.getRowCount();
    
    // Since state already holds 0, this call does not raise redrawPending; it still resets the hit
    // ids, sets the menu tabs and marks the map dirty.
    setState(0, 0);
    
    // Title text depends on shop type; release passes -1 to clear it.
    final int titleId = (this.shopType == 0) ? 122 : 121;
    Game.statusBar.setTitle(titleId, 1);
    
    // Points 0 to 5 of frame 102 give six column x positions, cached once at construction.
    this.columnX[0] = this.layout.getX(102, 0);
    this.columnX[1] = this.layout.getX(102, 1);
    this.columnX[2] = this.layout.getX(102, 2);
    this.columnX[3] = this.layout.getX(102, 3);
    this.columnX[4] = this.layout.getX(102, 4);
    this.columnX[5] = this.layout.getX(102, 5);
    
    // Points 17 to 20 of frame 102, cached the same way as the columns above.
    this.headerX[0] = this.layout.getX(102, 17);
    this.headerX[1] = this.layout.getX(102, 18);
    this.headerX[2] = this.layout.getX(102, 19);
    this.headerX[3] = this.layout.getX(102, 20);
    
    // Created last and given this screen; update and the draw routines call it, so neither may run
    // before construction completes.
    this.controller = new Controller(this);
  }

  /**
   * Clears the shop title and drops sprite references; the object must not be updated or drawn
   * afterwards.
   */
  public final void release() {
    Game.statusBar.setTitle(-1, 0);
    this.cursor = null;
    this.titleSprite = null;
    this.arrows = null;
    this.frames = null;
  }

  /**
   * Builds the sell list for the current filter. Filters 0 and 1 list owned items with a positive
   * sell price (0 takes category 4 only, 1 everything else) and leave groupEnd at 0. Filters 2
   * and 3 list owned equipment with flag 56 or 4 and set groupEnd to the count, marking every
   * entry as equipment.
   */
  private void collectItems() {
    this.itemCount = 0;
    switch (this.filter) {
    case 0:
      // itemCount was just reset, so groupEnd becomes 0 and every entry of this list is read
      // through the equipment tables.
      this.groupEnd = this.itemCount;
      
      // Scans equipment ids 0..244 and keeps those held, in category 4 and with a positive sell
      // price; filter 1 below keeps the other categories.
      for (int i = 0; i < 245; i++) {
        if (Game.gameData.getEquipCount(i) > 0
            && Game.equipment.getCategory(i) == 4
            && Game.equipment.getSellPrice(i) > 0) {
          this.itemIndices[this.itemCount++] = i;
        }
      }
      break;
    case 1:
      this.groupEnd = this.itemCount;
      
      for (int i = 0; i < 245; i++) {
        if (Game.gameData.getEquipCount(i) > 0
            && Game.equipment.getCategory(i) != 4
            && Game.equipment.getSellPrice(i) > 0) {
          this.itemIndices[this.itemCount++] = i;
        }
      }
      break;
    case 2:
      // Items are listed here and groupEnd is set after the loop to the full count, so every entry
      // of filters 2 and 3 is read through the item tables.
      for (int i = 0; i < GameData.ITEMS; i++) {
        if (Game.gameData.getItemCount(i) > 0
            && Game.items.hasFlag(i, 56)
            && Game.items.getSellPrice(i) > 0) {
          this.itemIndices[this.itemCount++] = i;
        }
      }
      this.groupEnd = this.itemCount;
      break;
    case 3:
      for (int i = 0; i < GameData.ITEMS; i++) {
        if (Game.gameData.getItemCount(i) > 0
            && Game.items.hasFlag(i, 4)
            && Game.items.getSellPrice(i) > 0) {
          this.itemIndices[this.itemCount++] = i;
        }
      }
      // A filter outside 0..3 matches no case, so itemCount stays 0 and groupEnd keeps its
      // previous value.
      this.groupEnd = this.itemCount;
    }
  }

  /**
   * Builds the equipment purchase list for the current tab: entries of the tab's category with a
   * positive price that the player already knows, or, when allowAll is set, whose rank is at most
   * getPriceIndexB. For example, with index 1 an unknown entry of rank 1 is listed and one of rank
   * 2 is not.
   */
  private void collectTypeItems() {
    final int count = Game.equipment.entries.length;
    this.itemCount = 0;
    for (int i = 0; i < count; i++) {
      if (Game.equipment.getCategory(i) == this.categoryTypes[this.filter]
          && Game.equipment.getPrice(i) > 0
          && (Game.gameData.isEquipKnown(i)
          || this.allowAll && Game.equipment.entries[i].rank <= Game.gameData.getPriceIndexB())) {
        this.itemIndices[this.itemCount++] = i;
      }
    }
  }

  /**
   * Builds the crafting list: for shop type 0 every known item, for type 1 every known equipment
   * of the current tab's category. Any other shop type leaves itemCount and the list as they were.
   */
  private void collectStockItems() {
    if (this.shopType == 0) {
      final int count = Game.items.entries.length;
      this.itemCount = 0;
      for (int i = 0; i < count; i++) {
        if (Game.gameData.isItemKnown(i)) {
          this.itemIndices[this.itemCount++] = i;
        }
      }
    } else if (this.shopType == 1) {
      final int count = Game.equipment.entries.length;
      this.itemCount = 0;
      for (int i = 0; i < count; i++) {
        if (Game.equipment.getCategory(i) == this.categoryTypes[this.filter]
            && Game.gameData.isEquipKnown(i)) {
          this.itemIndices[this.itemCount++] = i;
        }
      }
    }
  }

  /**
   * Runs once per frame: handles the keys for the current state, then positions and draws the
   * cursor, title, arrows and frames, and finally lets the controller process touch input.
   */
  public final void update() {
    // Snapshots of the selection, compared at the end of list handling to reset quantity to 1
    // whenever the highlighted entry moved.
    final int oldOffset = this.scrollOffset;
    final int oldRow = this.rowIndex;
    
    int price = 0;
    int owned = 0;
    // A pending interrupt moves the confirmation choice to slot 1, the non-acting choice, in every
    // state except the result state.
    if (Game.interruptPending > 0) {
      if (this.state != 3) {
        this.slot = 1;
      }
    }
    // While bit 0x2 of MainMenu.initFlags is clear and a non-menu state is active, only the title
    // sprite is drawn and a confirm key (mask 0x4020) is awaited. That key reapplies the current
    // state through setState, sets the bit and forwards a touch at 0,0 to the controller. The
    // early return skips all state handling and the cursor.
    if ((MainMenu.initFlags & 0x2) == 0 && this.state != 0) {
      this.titleSprite.draw(Game.graphics);
      Game.statusBar.setTabs(72, 72);
      if ((Game.keysPressed & 0x4020) != 0) {
        setState(this.state, this.stateArg);
        MainMenu.initFlags |= 2;
        this.controller.touchPressed(0, 0);
      }
      return;
    }
    switch (this.state) {
    case 0:
      // Cancel (mask 0x8000) on the menu is passed to the owner as pointer kind 12 with value 0;
      // the screen itself does not close here.
      if ((Game.keysPressed & 0x8000) != 0) {
        this.owner.onPointer(12, 0);
      } else if ((Game.keysPressed & 0x4020) != 0) {
        GameFlow.instance.controller.clearAll();
        int canEnter = 1;
        // The unlock row can be entered only while the relevant lock query reports false;
        // otherwise confirm clears the controller and does nothing more.
        if (this.menuIndex == 3) {
          if (this.shopType == 0) {
            if (Game.gameData.isLockedA()) {
              canEnter = 0;
            }
          } else if (Game.gameData.isLockedB()) {
            canEnter = 0;
          }
        }
        if (canEnter != 0) {
          // Entering a row fixes the category and restarts at tab 0, then builds that category's
          // list before the selection is reset below.
          this.category = this.menuIndex;
          this.filter = 0;
          switch (this.category) {
          case 0:
            // Item purchase list: items with a positive price that are known, or whose rank does
            // not exceed getPriceIndexA. Unlike equipment buying, this path does not depend on
            // allowAll.
            if (this.shopType == 0) {
              final int count = Game.items.entries.length;
              this.itemCount = 0;
              for (int i = 0; i < count; i++) {
                if (Game.items.getPrice(i) > 0 && (Game.gameData.isItemKnown(i)
                    || Game.items.entries[i].rank <= Game.gameData.getPriceIndexA())) {
                  this.itemIndices[this.itemCount++] = i;
                }
              }
              
            } else if (this.shopType == 1) {
              collectTypeItems();
            }
            break;
          case 1:
            collectItems();
            
            break;
          case 2:
            collectStockItems();
          }
          // A new list always opens at its top with one unit chosen.
          this.scrollOffset = 0;
          this.rowIndex = 0;
          this.quantity = 1;
          // Unlock has no list, so it goes straight to confirmation with slot 1 preselected; the
          // player must move to slot 0 to pay.
          if (this.category == 3) {
            this.slot = 1;
            setState(2, 0);
          } else {
            setState(1, 0);
          }
        }
      } else if ((Game.keysPressed & 0x404) != 0) {
        // Up (mask 0x404) stops at the first row; down (mask 0x900) stops at the last row, which
        // is 2 or 3 depending on allowAll.
        if (this.menuIndex > 0) {
          this.menuIndex -= 1;
        }
      } else if ((Game.keysPressed & 0x900) != 0) {
        final int count = this.allowAll ? 4 : 3;
        if (this.menuIndex + 1 < count) {
          this.menuIndex += 1;
        }
      }
      break;
    case 1:
      if ((Game.keysPressed & 0x8000) != 0) {
        setState(0, 0);
      } else if (((this.shopType == 1) && (this.category == 2 || this.category == 0) || this.category == 1)
          && (this.filterChanged || (Game.keysPressed & 0x10000) != 0)) {
        // This branch runs only for screens with tabs: selling, or equipment buying and crafting.
        // A change flagged by setFilter rebuilds the list for the stored filter, while key 0x10000
        // advances to the next tab. For example, the sell filter 3 becomes 4 and wraps through the
        // modulo to 0.
        if (this.filterChanged) {
          this.filterChanged = false;
        } else {
          this.filter += 1;
        }
        int held;
        // Selling keeps four tabs; the other tabbed screens cycle through the six categoryTypes
        // entries.
        if (this.category == 1) {
          this.controller.clearAll();
          this.filter %= this.tabIcons.length;
          collectItems();
          held = 0;
          // held is read at the old list position before the reset below, and decides whether
          // quantity starts at 0 or 1.
          if (this.scrollOffset + this.rowIndex < this.groupEnd) {
            held = Game.gameData.getItemCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
            held = Game.gameData.getEquipCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          }
          if (held == 0) {
            this.quantity = 0;
          } else {
            this.quantity = 1;
          }
          Game.statusBar.setTabs(77, 73);
        } else {
          this.controller.clearAll();
          this.filter %= this.categoryTypes.length;
          if (this.category == 2) {
            collectStockItems();
          }
          if (this.category == 0) {
            collectTypeItems();
          }
          Game.statusBar.setTabs(77, 73);
        }
        // Every tab change returns the selection to the top of the new list.
        this.scrollOffset = 0;
        this.rowIndex = 0;
      } else if ((Game.keysPressed & 0x4020) != 0) {
        // Buying is refused with a message when the total exceeds the player's money. It is
        // silently ignored when the player already holds 99, or when the tab lists nothing.
        if (this.category == 0 && this.itemCount > 0) {
          // Price and owned count come from the item or the equipment tables according to the shop
          // type; both stay 0 for any other type.
          if (this.shopType == 0) {
            price = Game.items.getPrice(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
            owned = Game.gameData.getItemCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          } else if (this.shopType == 1) {
            price = Game.equipment.getPrice(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
            owned = Game.gameData.getEquipCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          }
          final int gold = Game.gameData.getGold();
          // The total is unit price times quantity; for example 120 each times 3 is 360, which
          // with 300 gold opens the result state instead of confirmation.
          if (price * this.quantity > gold) {
            setState(3, 0);
          } else if (owned < 99) {
            this.slot = 1;
            setState(2, 0);
          }
        } else if (this.category == 1) {
          // Selling any listed entry goes to confirmation; quantity was already bounded by the
          // held count when it was raised.
          if (this.itemCount > 0) {
            this.slot = 1;
            setState(2, 0);
          }
        } else if (this.category == 2 && this.itemCount > 0) {
          // Loads the selected recipe into ingredientIds and ingredientCount so that
          // hasAllIngredients checks this entry and not the last row drawn.
          if (this.shopType == 0) {
            this.ingredientCount = Game.items.loadIngredients(
                this.itemIndices[(this.scrollOffset + this.rowIndex)],
                this.ingredientIds);
          } else if (this.shopType == 1) {
            this.ingredientCount = Game.equipment.loadIngredients(
                this.itemIndices[(this.scrollOffset + this.rowIndex)],
                this.ingredientIds);
          }
          // Item crafting needs only the ingredients, while equipment crafting also needs gold of
          // at least the equipment price; a gold shortfall opens the result state with argument 1,
          // and missing ingredients leave the state unchanged.
          if (this.shopType == 0) {
            if (hasAllIngredients()) {
              this.pendingItem = this.itemIndices[(this.scrollOffset + this.rowIndex)];
              this.slot = 1;
              setState(2, 0);
            }
          } else if ((this.shopType == 1) && hasAllIngredients()) {
            if (Game.gameData.getGold() >= Game.equipment.getPrice(this.itemIndices[(this.scrollOffset + this.rowIndex)])) {
              this.pendingItem = this.itemIndices[(this.scrollOffset + this.rowIndex)];
              this.slot = 1;
              setState(2, 0);
            } else {
              setState(3, 1);
            }
          }
        }
      } else if ((Game.keysRepeated & 0x900) != 0) {
        // Down first moves the cursor inside the six-row window, then scrolls. For example, with
        // ten entries, rowIndex 5 and offset 0, the offset becomes 1 and the cursor stays on the
        // last visible row.
        int moved = 0;
        if (this.rowIndex + 1 < 6 && this.rowIndex + 1 < this.itemCount) {
          moved = 1;
          this.rowIndex += 1;
        } else if (this.rowIndex + this.scrollOffset + 1 < this.itemCount) {
          moved = 1;
          this.scrollOffset += 1;
        }
        if (moved != 0) {
          // Reaching the last entry, or leaving the first one, changes which arrow buttons apply,
          // so the arrow ids are forgotten and the controller's registrations cleared for the
          // panel to register them again.
          if ((this.rowIndex + this.scrollOffset + 1 == this.itemCount)
              || (this.rowIndex + this.scrollOffset == 1)) {
            this.prevArrowId = -1;
            this.nextArrowId = -1;
            this.controller.clearAll();
          }
        }
      } else if ((Game.keysRepeated & 0x404) != 0) {
        // Up moves the cursor within the window before scrolling back; at position 0 nothing
        // changes.
        int moved = 0;
        if (this.rowIndex > 0) {
          moved = 1;
          this.rowIndex -= 1;
        } else if (this.scrollOffset > 0) {
          moved = 1;
          this.scrollOffset -= 1;
        }
        if (moved != 0) {
          // Mirrors the down case: arriving at the first entry or leaving the last one clears the
          // arrow registrations.
          if ((this.rowIndex + this.scrollOffset == 0)
              || (this.rowIndex + this.scrollOffset == this.itemCount - 2)) {
            this.prevArrowId = -1;
            this.nextArrowId = -1;
            this.controller.clearAll();
          }
        }
      } else if ((Game.keysRepeated & 0x2040) != 0) {
        // Right (mask 0x2040) raises the buy quantity only while the new total is affordable and
        // the holding stays within 99. For example, price 50, gold 200, owned 97 and quantity 2: 3
        // × 50 = 150 fits, but 97 + 3 = 100 exceeds 99, so quantity stays 2.
        if (this.category == 0) {
          if (this.shopType == 0) {
            price = Game.items.getPrice(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
            owned = Game.gameData.getItemCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          } else if (this.shopType == 1) {
            price = Game.equipment.getPrice(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
            owned = Game.gameData.getEquipCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          }
          final int gold = Game.gameData.getGold();
          if ((this.quantity + 1) * price <= gold
              && this.quantity + 1 + owned <= 99) {
            this.quantity += 1;
          }
        } else if (this.category == 1) {
          // When selling, the quantity may rise up to the held count, read from the table that
          // groupEnd assigns to this position.
          if (this.scrollOffset + this.rowIndex < this.groupEnd) {
            owned = Game.gameData.getItemCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
            owned = Game.gameData.getEquipCount(this.itemIndices[(this.scrollOffset + this.rowIndex)]);
          }
          if (this.quantity + 1 <= owned) {
            this.quantity += 1;
          }
        }
      } else if ((Game.keysRepeated & 0x1010) != 0) {
        // Left (mask 0x1010) lowers the quantity but never below 1 through this key.
        if (this.quantity > 1) {
          this.quantity -= 1;
        }
      }
      // Any change of selection restarts the quantity at 1, overriding values set above in this
      // frame.
      if ((oldOffset != this.scrollOffset) || (oldRow != this.rowIndex)) {
        this.quantity = 1;
      }
      break;
    case 2:
      // Cancel leaves confirmation for the menu when unlocking and for the list otherwise.
      if ((Game.keysPressed & 0x8000) != 0) {
        if (this.category == 3) {
          setState(0, 0);
        } else {
          setState(1, 0);
        }
      } else if ((Game.keysPressed & 0x4020) != 0) {
        // Only slot 0 acts; confirming slot 1 returns to the menu or the list exactly as cancel
        // does.
        if (this.slot == 0) {
          if (this.category == 0) {
            // The purchase charges unit price times quantity after adding the goods; the
            // affordability check was made when confirmation opened.
            final int curItem = this.itemIndices[(this.scrollOffset + this.rowIndex)];
            price = 0;
            if (this.shopType == 0) {
              price = Game.items.getPrice(curItem) * this.quantity;
              Game.gameData.addItem(curItem, this.quantity);
            } else if (this.shopType == 1) {
              price = Game.equipment.getPrice(curItem) * this.quantity;
              Game.gameData.addEquipment(curItem, this.quantity);
            }
            Game.gameData.spendGold(price);
            this.quantity = 1;
            setState(1, 0);
          } else if (this.category == 1) {
            final int curItem = this.itemIndices[(this.scrollOffset + this.rowIndex)];
            price = 0;
            // Sale value is sell price times quantity; the count left is read after removal to
            // see whether the entry vanishes.
            if (this.scrollOffset + this.rowIndex < this.groupEnd) {
              price = Game.items.getSellPrice(curItem) * this.quantity;
              Game.gameData.removeItem(curItem, this.quantity);
              owned = Game.gameData.getItemCount(curItem);
            } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
              price = Game.equipment.getSellPrice(curItem) * this.quantity;
              Game.gameData.removeEquipment(curItem, this.quantity);
              owned = Game.gameData.getEquipCount(curItem);
            }
            Game.gameData.addGold(price);
            // The sell list is rebuilt before the cursor adjustment below, so itemCount reflects
            // the entry that may have just disappeared.
            collectItems();
            if (owned == 0) {
              // Keeps the window full when the list shrinks. Example: 7 entries at offset 1 become
              // 6, and 6 - 1 < 6 moves the offset back to 0.
              if (this.itemCount - this.scrollOffset < 6 && this.scrollOffset > 0) {
                this.scrollOffset -= 1;
              }
              // If the selection now points past the end, it moves up one row, or scrolls back
              // when already on the top row; for example, 3 entries with rowIndex 2 become 2
              // entries with rowIndex 1.
              if (this.rowIndex + this.scrollOffset >= this.itemCount) {
                if (this.rowIndex > 0) {
                  this.rowIndex -= 1;
                } else if (this.scrollOffset > 0) {
                  this.scrollOffset -= 1;
                }
              }
            }
            this.quantity = 1;
            setState(1, 0);
          } else if (this.category == 2) {
            // The recipe is reloaded for pendingItem because the recipe panel calls
            // loadIngredients for every row it draws, which leaves the ingredient fields holding
            // another entry's recipe.
            if (this.shopType == 0) {
              this.ingredientCount = Game.items.loadIngredients(
                  this.pendingItem, this.ingredientIds);
              // An item craft adds the made item and rebuilds the list, so the cursor returns to
              // the top.
              Game.gameData.addItem(this.pendingItem, 1);
              collectStockItems();
              this.scrollOffset = 0;
              this.rowIndex = 0;
            } else if (this.shopType == 1) {
              this.ingredientCount = Game.equipment.loadIngredients(
                  this.pendingItem, this.ingredientIds);
              Game.gameData.addEquipment(this.pendingItem, 1);
              Game.gameData.spendGold(Game.equipment.getPrice(this.pendingItem));
            }
            // One unit of each listed ingredient is consumed, after the crafted good has been
            // added.
            for (int i = 0; i < this.ingredientCount; i++) {
              Game.gameData.removeItem(this.ingredientIds[i] & 0xFF, 1);
            }
            // Crafting always ends in the result state, where drawFooter shows the crafted name.
            setState(3, 0);
          } else if (this.category == 3) {
            // The cost comes from the tier index of this shop type; with index 0 it is 1500 and
            // with index 1 it is 7500.
            if (this.shopType == 0) {
              price = unlockCosts[Game.gameData.getPriceIndexA()];
            } else {
              price = unlockCosts[Game.gameData.getPriceIndexB()];
            }
            // slot is overwritten here to carry the outcome to drawFooter: 0 after paying and
            // unlocking, 1 when gold falls short, in which case nothing is spent.
            if (Game.gameData.getGold() >= price) {
              this.slot = 0;
              Game.gameData.spendGold(price);
              if (this.shopType == 0) {
                Game.gameData.unlockA();
              } else {
                Game.gameData.unlockB();
              }
              setState(3, 0);
            } else {
              this.slot = 1;
              setState(3, 0);
            }
          }
        } else if (this.category == 3) {
          setState(0, 0);
        } else {
          setState(1, 0);
        }
      } else if ((Game.keysPressed & 0x900) != 0) {
        // The two confirmation choices are bounded to 0 and 1 by down and up.
        if (this.slot < 1) {
          this.slot += 1;
        }
      } else if (((Game.keysPressed & 0x404) != 0)
          && (this.slot > 0)) {
        this.slot -= 1;
      }
      break;
    case 3:
      // Either cancel or confirm closes the result, returning to the menu after an unlock and to
      // the list otherwise.
      if ((Game.keysPressed & 0x8000) != 0) {
        if (this.category == 3) {
          setState(0, 0);
        } else {
          setState(1, 0);
        }
      } else if ((Game.keysPressed & 0x4020) != 0) {
        if (this.category != 3) {
          setState(1, 0);
        } else {
          setState(0, 0);
        }
      }
      break;
    }
    // Menu rows are 22 pixels apart starting at y 0x87 (135), so menuIndex 2 puts the cursor at y
    // 179.
    if (this.state == 0) {
      this.cursor.setPos(80, 0x87 + 22 * this.menuIndex);
    } else if (this.state == 1) {
      // Tabbed lists start 10 pixels below point 22 of frame 102; the item purchase and crafting
      // lists use point 12 of frame 70 instead. Rows are 22 pixels apart in both cases.
      int cursorY;
      if (((this.shopType == 1) && (this.category == 2 || this.category == 0))
          || this.category == 1) {
        cursorY = this.layout.getY(102, 22) + 10;
      } else {
        cursorY = this.layout.getY(70, 12);
      }
      this.cursor.setPos(this.layout.getX(102, 22),
          cursorY + 22 * this.rowIndex);
    } else if (this.state == 2) {
      // Confirmation choices are 29 pixels apart, 17 pixels below point 15 of frame 68; state 3
      // keeps the cursor's last position.
      this.cursor.setPos(this.layout.getX(68, 15),
          this.layout.getY(68, 15) + 17 + 29 * this.slot);
    }
    this.cursor.draw(Game.graphics);
    this.titleSprite.draw(Game.graphics);
    for (int i = 0; i < this.arrows.length; i++) {
      this.arrows[i].draw(Game.graphics);
    }
    for (int i = 0; i < this.frames.length; i++) {
      this.frames[i].draw(Game.graphics);
    }
    // The controller runs after all key handling, so touch events processed here act on the state
    // set earlier in the same frame.
    this.controller.update();
  }

  /**
   * Picks the list icon for an equipment id. Category 4 uses 85 plus the index of the first hero
   * that can use it, or 85 when none can; other categories use 43 plus typeOffsets, so category 0
   * gives 43 + 2 = 45.
   */
  private static int itemIcon(int itemId) {
    int type;
    int icon;
    if ((type = Game.equipment.getCategory(itemId)) == 4) {
      icon = 85;
      for (int hero = 0; hero < GameData.MEMBERS; hero++) {
        if (Game.equipment.isCompatible(itemId, hero)) {
          icon = hero + 85;
          return icon;
        }
      }
    } else {
      icon = 43 + typeOffsets[type];
    }
    return icon;
  }

  /**
   * Draws the equipment purchase panel: tabs, up to six rows, arrows, the buy button, the
   * description, the held count, the quantity, the total and the gold. Hit areas are registered
   * only while bit 0x2 of MainMenu.initFlags is set, or in the menu state, and only during list
   * browsing, so overlays in states 2 and 3 take no list touches.
   */
  private void drawItemPanel() {
    int flag = 0;
    int baseY = this.layout.getY(102, 0);
    // Six tabs share 242 pixels, 40 each after integer division.
    int tabWidth = 242 / this.categoryTypes.length;
    int listX;
    listX = this.layout.getX(102, 21) + 0;
    int listY;
    listY = this.layout.getY(102, 21) + 10;
    int itemW = this.layout.getWidth(103);
    if (((MainMenu.initFlags & 0x2) != 0) || (this.state == 0)) {
      if ((this.category == 0) && (this.state != 2) && (this.state != 3)) {
        this.controller.addPanelButton(this.categoryTypes.length, -2, baseY - 3,
            tabWidth, 20, tabWidth, 59, -1);
        // Row, quantity, arrow and buy buttons exist only when something is listed; the tab strip
        // above is registered even for an empty list.
        if (this.itemCount > 0) {
          int hit;
          // One registration covers up to six rows 22 pixels apart, starting 3 pixels above the
          // list so each touch area lines up with its drawn frame.
          if ((hit = this.controller.addImageButton(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
            this.controller.fillRow(1, hit,
                this.itemCount >= 6 ? 6 : this.itemCount, listX, listY - 3,
                itemW, 22, 0, 0, 22);
            int hx;
            int hy;
            hx = this.layout.getX(102, 23) - 20;
            hy = this.layout.getY(102, 23) - 20;
            // Each 40 by 40 button is centered on its layout point by subtracting 20 from both
            // coordinates; the returned id is kept so the icon below can be drawn pressed.
            if ((hit = this.controller
                .addButton(1, hx, hy, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
              this.firstButtonId = hit;
            }
            hx = this.layout.getX(102, 24) - 20;
            hy = this.layout.getY(102, 24) - 20;
            if ((hit = this.controller
                .addButton(1, hx, hy, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
              this.secondButtonId = hit;
            }
            // The previous arrow exists only past the first entry and the next arrow only before
            // the last, matching the rules used for drawing them.
            if (this.scrollOffset + this.rowIndex > 0) {
              hx = this.layout.getX(102, 28) - 20;
              hy = this.layout.getY(102, 28) - 20;
              if ((hit = this.controller
                  .addButton(1, hx, hy, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                this.prevArrowId = hit;
              }
            }
            if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
                && (this.itemCount > 0)) {
              hx = this.layout.getX(102, 29) - 20;
              hy = this.layout.getY(102, 29) - 20;
              if ((hit = this.controller
                  .addButton(1, hx, hy, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                this.nextArrowId = hit;
              }
            }
          }
          if ((hit = this.controller.addButtonFull(1, 171, 167, 62, 22, 0, 4, 0, 68, 4,
              68, 14, 2)) >= 0) {
            this.thirdButtonId = hit;
          }
        }
      }
    }
    this.layout.drawFrame(102, 0, 0, 0);
    // The selection is read even when the list is empty, but its details below are drawn only
    // when the list has entries.
    int selected = this.itemIndices[(this.scrollOffset + this.rowIndex)];
    Game.drawTabs(this.categoryTypes.length, this.filter, 102,
        this.categoryTypes, -2, baseY - 3, tabWidth, 20);
    // The pressed arrow frame is drawn while the controller reports its stored id active; an id of
    // -1 from a frame without registration selects the normal frame.
    if (this.scrollOffset + this.rowIndex > 0) {
      if (this.controller.isButtonActive(1, this.prevArrowId, 0)) {
        Game.uiSprite.drawFrame(41, this.layout.getX(102, 28),
            this.layout.getY(102, 28), 0);
      } else {
        Game.uiSprite.drawFrame(37, this.layout.getX(102, 28),
            this.layout.getY(102, 28), 0);
      }
    }
    if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
        && (this.itemCount > 0)) {
      if (this.controller.isButtonActive(1, this.nextArrowId, 1)) {
        Game.uiSprite.drawFrame(42, this.layout.getX(102, 29),
            this.layout.getY(102, 29), 0);
      } else {
        Game.uiSprite.drawFrame(38, this.layout.getX(102, 29),
            this.layout.getY(102, 29), 0);
      }
    }
    // The buy button is drawn pressed while touched, or in the second half of each 20-frame cycle
    // while pending action 14 blinks.
    if (this.itemCount > 0) {
      if (this.controller.isButtonActive(1, this.thirdButtonId, 4)) {
        Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
      } else if ((Controller.isPendingId(14))
          && (Controller.pendingActionFrames % 20 >= 10)) {
        Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
      } else {
        Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, false);
      }
      Game.text.drawCentered(190, 202, 170, 0, 1);
    }
    int idx;
    // Rows stop at six or at the end of the list, whichever comes first.
    for (int row = 0; (row < 6)
        && ((idx = this.scrollOffset + row) < this.itemCount); row++) {
      // The selected row loses its highlight during the second half of each 20-frame cycle while
      // pending action 1 is set, so it blinks.
      if (row == this.rowIndex && (!Controller.isPendingId(1) || (Controller.pendingActionFrames % 20 < 10))) {
        Controller.drawButtonFrame(Game.graphics, listX, listY + row * 22, itemW, 22,
            true);
      } else {
        Controller.drawButtonFrame(Game.graphics, listX, listY + row * 22, itemW, 22,
            false);
      }
      final char[] name = Game.equipment.getName(this.itemIndices[idx]);
      int textY = this.layout.getY(102, 6) + row * 22;
      textY += 10;
      int icon = itemIcon(this.itemIndices[idx]);
      this.layout.drawFrame(icon, this.layout.getX(102, 6), textY, 0);
      final int held = Game.gameData.getEquipCount(this.itemIndices[idx]);
      final int price = Game.equipment.getPrice(this.itemIndices[idx]);
      final int gold = Game.gameData.getGold();
      // Color 4 marks entries that cannot be bought now: 99 already held, or a price above current
      // gold.
      int color = (held == 99) || (price > gold) ? 4 : 0;
      if (row == this.rowIndex) {
        Game.text.drawPulsingText(name, flag, name.length,
            this.layout.getX(102, 7), textY, color, flag, 69, 12, flag);
      } else {
        Game.text.drawEllipsized(name, flag, name.length,
            this.layout.getX(102, 7), textY, color, flag, 69);
      }
    }
    // An empty list shows only the empty message; the early return skips the details that read the
    // selected entry.
    if (this.itemCount == 0) {
      Game.text.drawCentered(44, this.layout.getX(102, 7),
          this.layout.getY(102, 7), 0, flag);
      return;
    }
    // The description is written into textBuffer first and drawn as scrolling text before the
    // buffer is reused for the number lines below.
    final int descLen = Game.equipment.writeDescription(selected, this.textBuffer);
    Game.text.drawScrollingText(this.textBuffer, flag, descLen,
        this.layout.getX(102, 16), this.layout.getY(102, 16), 5, flag, 200,
        20);
    Game.text.drawAligned(194, this.layout.getX(102, 8),
        this.layout.getY(102, 8), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 8)
        + Game.text.measureIndex(194) + 1,
        this.layout.getY(102, 8), 3, flag);
    final int held = Game.gameData.getEquipCount(selected);
    BattleScreen.drawValue(held, this.layout.getX(102, 9),
        this.layout.getY(102, 9), 2, flag, false);
    if (this.controller.isButtonActive(1, this.firstButtonId, 2)) {
      Game.uiSprite.drawFrame(48, this.layout.getX(102, 23),
          this.layout.getY(102, 23), 0);
    } else {
      Game.uiSprite.drawFrame(47, this.layout.getX(102, 23),
          this.layout.getY(102, 23), 0);
    }
    if (this.controller.isButtonActive(1, this.secondButtonId, 3)) {
      Game.uiSprite.drawFrame(46, this.layout.getX(102, 24),
          this.layout.getY(102, 24), 0);
    } else {
      Game.uiSprite.drawFrame(45, this.layout.getX(102, 24),
          this.layout.getY(102, 24), 0);
    }
    Game.text.drawAligned(197, this.layout.getX(102, 10),
        this.layout.getY(102, 10), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 10) + Game.text
        .measureIndex(197) + 1,
        this.layout.getY(102, 10), 3, flag);
    BattleScreen.drawValue(this.quantity, this.layout.getX(102, 11),
        this.layout.getY(102, 11), 2, flag, false);
    Game.text.drawAligned(198, this.layout.getX(102, 12),
        this.layout.getY(102, 12), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 12) + Game.text
        .measureIndex(198) + 1,
        this.layout.getY(102, 12), 3, flag);
    final int lenA = Game.text.copyLine(40, this.textBuffer, flag);
    // The total line is text 40 followed by price times quantity formatted to width 7, written
    // directly after it in the same buffer.
    final int lenTotal = lenA
        + BattleScreen.formatNumber(Game.equipment.getPrice(selected) * this.quantity,
            7, this.textBuffer, lenA);
    // The String and StringBuffer round trip yields a new char array holding exactly the composed
    // characters, so the draw call gets an array whose length equals the text length.
    String s1 = new String(this.textBuffer, flag, lenTotal);
    final StringBuffer s = new StringBuffer(s1);
    String s2 = s.toString();
    char[] s3 = s2.toCharArray();
    Game.text.drawTextAligned(s3, flag, s3.length,
        this.layout.getX(102, 13) + 40, this.layout.getY(102, 13),
        0, 8);
    Game.text.drawAligned(196, this.layout.getX(102, 14),
        this.layout.getY(102, 14), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 14) + Game.text
        .measureIndex(196) + 1,
        this.layout.getY(102, 14), 3, flag);
    final int lenB = Game.text.copyLine(40, this.textBuffer, flag);
    final int lenGold = lenB
        + BattleScreen.formatNumber(Game.gameData.getGold(), 7,
            this.textBuffer, lenB);
    s1 = new String(this.textBuffer, flag, lenGold);
    final StringBuffer s4 = new StringBuffer(s1);
    s2 = s4.toString();
    s3 = s2.toCharArray();
    Game.text.drawTextAligned(s3, flag, s3.length,
        this.layout.getX(102, 15) + 40, this.layout.getY(102, 15),
        0, 8);
  }

  /**
   * Draws the sell panel, with the same list, arrow and button layout as the purchase panel. Each
   * row and the detail area choose item or equipment tables by comparing the position with
   * groupEnd. The values shown are sell prices and held counts.
   */
  private void drawSellPanel() {
    int flag = 0;
    int baseX = this.layout.getX(102, 17);
    int baseY = this.layout.getY(102, 17);
    // Four tabs share 230 pixels, 57 each after integer division, starting at header point 17.
    int tabWidth = 230 / this.tabIcons.length;
    int listX = this.layout.getX(102, 21) + 0;
    int listY = this.layout.getY(102, 21) + 10;
    int itemW = this.layout.getWidth(103);
    if (((MainMenu.initFlags & 0x2) != 0) || (this.state == 0)) {
      // Registration follows the same gate as the purchase panel but applies to the sell category.
      if ((this.category == 1) && (this.state != 2) && (this.state != 3)) {
        this.controller.addPanelButton(this.tabIcons.length, baseX, baseY - 3,
            tabWidth, 20, tabWidth, 59, -1);
        if (this.itemCount > 0) {
          int hit;
          if ((hit = this.controller.addImageButton(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
            this.controller.fillRow(1, hit,
                this.itemCount >= 6 ? 6 : this.itemCount, listX, listY - 3,
                itemW, 22, 0, 0, 22);
            int hx;
            int hy;
            hx = this.layout.getX(102, 23) - 20;
            hy = this.layout.getY(102, 23) - 20;
            if ((hit = this.controller
                .addButton(1, hx, hy, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
              this.firstButtonId = hit;
            }
            hx = this.layout.getX(102, 24) - 20;
            hy = this.layout.getY(102, 24) - 20;
            if ((hit = this.controller
                .addButton(1, hx, hy, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
              this.secondButtonId = hit;
            }
            if (this.scrollOffset + this.rowIndex > 0) {
              hx = this.layout.getX(102, 28) - 20;
              hy = this.layout.getY(102, 28) - 20;
              if ((hit = this.controller
                  .addButton(1, hx, hy, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                this.prevArrowId = hit;
              }
            }
            if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
                && (this.itemCount > 0)) {
              hx = this.layout.getX(102, 29) - 20;
              hy = this.layout.getY(102, 29) - 20;
              if ((hit = this.controller
                  .addButton(1, hx, hy, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                this.nextArrowId = hit;
              }
            }
          }
          if ((hit = this.controller.addButtonFull(1, 171, 167, 62, 22, 0, 4, 0, 68,
              4, 68, 14, 2)) >= 0) {
            this.thirdButtonId = hit;
          }
        }
      }
    }
    this.layout.drawFrame(102, 0, 0, 0);
    int owned = 0;
    char[] name = null;
    // The selected id is read before the emptiness check; the detail lines below choose their
    // table only when the position lies below itemCount.
    final int selected = this.itemIndices[(this.scrollOffset + this.rowIndex)];
    Game.drawTabs(this.tabIcons.length, this.filter, flag, this.tabIcons,
        baseX, baseY - 3, tabWidth, 20);
    // An empty list shows the empty message and skips the rows, arrows and sell button.
    if (this.itemCount == 0) {
      Game.text.drawCentered(44, this.layout.getX(102, 7),
          this.layout.getY(102, 7), 0, flag);
    } else {
      if (this.scrollOffset + this.rowIndex > 0) {
        if (this.controller.isButtonActive(1, this.prevArrowId, 0)) {
          Game.uiSprite.drawFrame(41, this.layout.getX(102, 28),
              this.layout.getY(102, 28), 0);
        } else {
          Game.uiSprite.drawFrame(37, this.layout.getX(102, 28),
              this.layout.getY(102, 28), 0);
        }
      }
      if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
          && (this.itemCount > 0)) {
        if (this.controller.isButtonActive(1, this.nextArrowId, 1)) {
          Game.uiSprite.drawFrame(42, this.layout.getX(102, 29),
              this.layout.getY(102, 29), 0);
        } else {
          Game.uiSprite.drawFrame(38, this.layout.getX(102, 29),
              this.layout.getY(102, 29), 0);
        }
      }
      if ((this.itemCount > 0) || (this.groupEnd > 0)) {
        if (this.controller.isButtonActive(1, this.thirdButtonId, 4)) {
          Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
        } else if ((Controller.isPendingId(14))
            && (Controller.pendingActionFrames % 20 >= 10)) {
          Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
        } else {
          Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, false);
        }
        Game.text.drawCentered(191, 202, 170, 0, 1);
      }
      int idx;
      for (int row = 0; (row < 6)
          && ((idx = this.scrollOffset + row) < this.itemCount); row++) {
        int textY = this.layout.getY(102, 6) + row * 22;
        textY += 10;
        if (row == this.rowIndex && (!Controller.isPendingId(1) || (Controller.pendingActionFrames % 20 < 10))) {
          Controller.drawButtonFrame(Game.graphics, listX, listY + row * 22, itemW,
              22, true);
        } else {
          Controller.drawButtonFrame(Game.graphics, listX, listY + row * 22, itemW,
              22, false);
        }
        // Item rows use icon 42, or 89 plus the tier for items with flag 56 and a positive tier;
        // equipment rows use itemIcon.
        if (idx < this.groupEnd) {
          name = Game.items.getName(this.itemIndices[idx]);
          int icon = 42;
          if (Game.items.hasFlag(this.itemIndices[idx], 56)) {
            final int tier = Game.items.getTier(this.itemIndices[idx]);
            if (tier > 0) {
              icon = tier + 89;
            }
          }
          this.layout.drawFrame(icon, this.layout.getX(102, 6), textY, 0);
        } else if (idx < this.itemCount) {
          name = Game.equipment.getName(this.itemIndices[idx]);
          int icon = itemIcon(this.itemIndices[idx]);
          this.layout.drawFrame(icon, this.layout.getX(102, 6), textY, 0);
        }
        if (row == this.rowIndex) {
          Game.text.drawPulsingText(name, flag, name.length,
              this.layout.getX(102, 7), textY, flag,
              flag, 69, 12, flag);
        } else {
          Game.text.drawEllipsized(name, flag, name.length,
              this.layout.getX(102, 7), textY, flag,
              flag, 69);
        }
      }
    }
    // Item descriptions are drawn straight from the table, while equipment descriptions are first
    // composed into textBuffer.
    if (this.scrollOffset + this.rowIndex < this.groupEnd) {
      final char[] nameB = Game.items.getDescription(selected);
      Game.text.drawPulsingText(nameB, flag, nameB.length,
          this.layout.getX(102, 16), this.layout.getY(102, 16), 5,
          flag, 105, 12, 1);
    } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
      final int len = Game.equipment.writeDescription(selected, this.textBuffer);
      Game.text.drawPulsingText(this.textBuffer, flag, len,
          this.layout.getX(102, 16), this.layout.getY(102, 16), 5,
          flag, 105, 12, 1);
    }
    Game.text.drawAligned(194, this.layout.getX(102, 8),
        this.layout.getY(102, 8), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 8)
        + Game.text.measureIndex(194) + 1,
        this.layout.getY(102, 8), 3, flag);
    if (this.scrollOffset + this.rowIndex < this.groupEnd) {
      owned = Game.gameData.getItemCount(selected);
    } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
      owned = Game.gameData.getEquipCount(selected);
    }
    // Drawing also writes state: with nothing held at the selection, quantity drops to 0, so the
    // sale total drawn below is 0.
    if (owned == 0) {
      this.quantity = 0;
    }
    BattleScreen.drawValue(owned, this.layout.getX(102, 9),
        this.layout.getY(102, 9), 2, flag, false);
    if ((this.itemCount > 0) || (this.groupEnd > 0)) {
      if (this.controller.isButtonActive(1, this.firstButtonId, 2)) {
        Game.uiSprite.drawFrame(48, this.layout.getX(102, 23),
            this.layout.getY(102, 23), 0);
      } else {
        Game.uiSprite.drawFrame(47, this.layout.getX(102, 23),
            this.layout.getY(102, 23), 0);
      }
      if (this.controller.isButtonActive(1, this.secondButtonId, 3)) {
        Game.uiSprite.drawFrame(46, this.layout.getX(102, 24),
            this.layout.getY(102, 24), 0);
      } else {
        Game.uiSprite.drawFrame(45, this.layout.getX(102, 24),
            this.layout.getY(102, 24), 0);
      }
    }
    Game.text.drawAligned(199, this.layout.getX(102, 10),
        this.layout.getY(102, 10), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 10) + Game.text
        .measureIndex(199) + 1,
        this.layout.getY(102, 10), 3, flag);
    BattleScreen.drawValue(this.quantity, this.layout.getX(102, 11),
        this.layout.getY(102, 11), 2, flag, false);
    Game.text.drawAligned(200, this.layout.getX(102, 12),
        this.layout.getY(102, 12), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 12) + Game.text
        .measureIndex(200) + 1,
        this.layout.getY(102, 12), 3, flag);
    // Sale total is sell price times quantity, e.g. 40 each times 3 shows 120.
    if (this.scrollOffset + this.rowIndex < this.groupEnd) {
      owned = Game.items.getSellPrice(selected) * this.quantity;
    } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
      owned = Game.equipment.getSellPrice(selected) * this.quantity;
    }
    // owned now holds the sale total computed above, not a count; it is formatted after text 40 at
    // width 7.
    final int lenA = Game.text.copyLine(40, this.textBuffer, flag);
    final int lenTotal = lenA + BattleScreen.formatNumber(owned, 7,
        this.textBuffer, lenA);
    String s1 = new String(this.textBuffer, flag, lenTotal);
    final StringBuffer s = new StringBuffer(s1);
    String s2 = s.toString();
    char[] s3 = s2.toCharArray();
    Game.text.drawTextAligned(s3, flag, s3.length,
        this.layout.getX(102, 13) + 40, this.layout.getY(102, 13),
        0, 8);
    Game.text.drawAligned(196, this.layout.getX(102, 14),
        this.layout.getY(102, 14), 3, flag);
    Game.text.drawAligned(43, this.layout.getX(102, 14) + Game.text
        .measureIndex(196) + 1,
        this.layout.getY(102, 14), 3, flag);
    final int lenB = Game.text.copyLine(40, this.textBuffer, flag);
    final int count = lenB
        + BattleScreen.formatNumber(Game.gameData.getGold(), 7,
            this.textBuffer, lenB);
    s1 = new String(this.textBuffer, flag, count);
    final StringBuffer s4 = new StringBuffer(s1);
    s2 = s4.toString();
    s3 = s2.toCharArray();
    Game.text.drawTextAligned(s3, flag, s3.length,
        this.layout.getX(102, 15) + 40, this.layout.getY(102, 15),
        0, 8);
  }

  /**
   * Draws the item crafting panel (shop type 0). Each row is colored by whether its recipe can be
   * made. The selected recipe's ingredients are listed with the held count of each, followed by
   * the item description. Hit areas are registered only for a non-empty list in the list state.
   */
  private void drawRecipePanel() {
    int baseX = this.layout.getX(70, 11);
    int baseY = this.layout.getY(70, 11);
    int tabWidth = this.layout.getWidth(58);
    // Same registration gate as the other panels; this panel has no tabs or quantity buttons, only
    // rows, arrows and the craft button.
    if (((MainMenu.initFlags & 0x2) != 0) || (this.state == 0)) {
      if ((this.category == 2) && (this.shopType == 0)
          && (this.state != 2) && (this.state != 3) && (this.itemCount > 0)) {
        int hit;
        if ((hit = this.controller.addImageButton(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
          this.controller.fillRow(1, hit, this.itemCount >= 6 ? 6
              : this.itemCount, baseX, baseY - 3, tabWidth, 22, 0, 0, 22);
          int hx;
          int hy;
          if (this.scrollOffset + this.rowIndex > 0) {
            hx = this.layout.getX(70, 18) - 20;
            hy = this.layout.getY(70, 18) - 20;
            if ((hit = this.controller.addButton(1, hx, hy, 40, 40, 0, 1, 0,
                64, 1, 64)) >= 0) {
              this.prevArrowId = hit;
            }
          }
          if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
              && (this.itemCount > 0)) {
            hx = this.layout.getX(70, 19) - 20;
            hy = this.layout.getY(70, 19) - 20;
            if ((hit = this.controller.addButton(1, hx, hy, 40, 40, 0, 7, 0,
                65, 7, 65)) >= 0) {
              this.nextArrowId = hit;
            }
          }
        }
        if ((hit = this.controller.addButtonFull(1, 171, 167, 62, 22, 0, 4, 0, 68,
            4, 68, 1, 2)) >= 0) {
          this.thirdButtonId = hit;
        }
      }
    }
    this.layout.drawFrame(70, 0, 0, 0);
    int font = 0;
    // Read before the emptiness check; the lower section uses it only when the position lies below
    // itemCount.
    int selected = this.itemIndices[(this.scrollOffset + this.rowIndex)];
    
    if (this.itemCount == 0) {
      Game.text.drawCentered(44, this.layout.getX(70, 1),
          this.layout.getY(70, 1), 0, font);
    } else {
      if (this.scrollOffset + this.rowIndex > 0) {
        if (this.controller.isButtonActive(1, this.prevArrowId, 0)) {
          Game.uiSprite.drawFrame(41, this.layout.getX(70, 18),
              this.layout.getY(70, 18), 0);
        } else {
          Game.uiSprite.drawFrame(37, this.layout.getX(70, 18),
              this.layout.getY(70, 18), 0);
        }
      }
      if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
          && (this.itemCount > 0)) {
        if (this.controller.isButtonActive(1, this.nextArrowId, 1)) {
          Game.uiSprite.drawFrame(42, this.layout.getX(70, 19),
              this.layout.getY(70, 19), 0);
        } else {
          Game.uiSprite.drawFrame(38, this.layout.getX(70, 19),
              this.layout.getY(70, 19), 0);
        }
      }
      // Set only when the selected row's recipe is complete, so the craft button is drawn only for
      // a makeable selection.
      int anyEnabled = 0;
      int idx;
      for (int row = 0; (row < 6)
          && ((idx = this.scrollOffset + row) < this.itemCount); row++) {
        final char[] name = Game.items.getName(this.itemIndices[idx]);
        int textY = this.layout.getY(70, 0);
        textY += row * 22;
        if (row == this.rowIndex && (!Controller.isPendingId(1) || (Controller.pendingActionFrames % 20 < 10))) {
          Controller.drawButtonFrame(Game.graphics, baseX, baseY
              + row * 22, tabWidth, 22, true);
        } else {
          Controller.drawButtonFrame(Game.graphics, baseX, baseY
              + row * 22, tabWidth, 22, false);
        }
        this.layout.drawFrame(42, this.layout.getX(70, 0), textY, 0);
        // Each row loads its own recipe, overwriting the ingredient fields; after the loop they
        // hold the last visible row's recipe until reloaded below.
        this.ingredientCount = Game.items.loadIngredients(
            this.itemIndices[idx], this.ingredientIds);
        int color = hasAllIngredients() ? 0 : 4;
        if (row == this.rowIndex) {
          if (color == 0) {
            anyEnabled = 1;
          }
          Game.text.drawPulsingText(name, font, name.length,
              this.layout.getX(70, 1), textY, color, font,
              69, 12, font);
        } else {
          Game.text.drawEllipsized(name, font, name.length,
              this.layout.getX(70, 1), textY, color, font,
              69);
        }
      }
      if (this.itemCount > 0) {
        // The craft button is drawn only once a hit id was registered and the selected recipe is
        // complete.
        if ((this.thirdButtonId > -1) && (anyEnabled != 0)) {
          if (this.controller.isButtonActive(1, this.thirdButtonId, 4)) {
            Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
          } else if ((Controller.isPendingId(14))
              && (Controller.pendingActionFrames % 20 >= 10)) {
            Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
          } else {
            Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, false);
          }
          Game.text.drawCentered(342, 202, 170, 0, 1);
        }
      }
    }
    if (this.scrollOffset + this.rowIndex < this.itemCount) {
      Game.text.copyLine(53, this.textBuffer, font);
      // The recipe is reloaded for the selected entry so that the ingredient list below matches
      // the cursor and not the last row drawn.
      this.ingredientCount = Game.items.loadIngredients(selected,
          this.ingredientIds);
      Game.text.drawAligned(206, this.layout.getX(70, 2),
          this.layout.getY(70, 2), 3, font);
      Game.text.drawAligned(43, this.layout.getX(70, 2)
          + Game.text.measureIndex(206) + 1,
          this.layout.getY(70, 2), 3, font);
      final int groupX = this.layout.getX(70, 15);
      // The held-count heading is placed at point 15, and its separator sits half the heading
      // width plus one pixel to the right.
      final int arrowW = Game.text.measureIndex(195);
      Game.text.drawAligned(195, groupX, this.layout.getY(70, 2), 3, 1);
      Game.text.drawAligned(43, groupX + arrowW / 2 + 1, this.layout.getY(
          70, 2), 3, font);
      // Ingredient lines are 14 pixels apart; names of ingredients not held at all use color 4,
      // and each count is formatted to width 2 in the same column as the heading.
      for (int i = 0; i < this.ingredientCount; i++) {
        final char[] name = Game.items
            .getName(this.ingredientIds[i] & 0xFF);
        final int held = Game.gameData.getItemCount(this.ingredientIds[i]
            & 0xFF);
        final int color = held == 0 ? 4 : 0;
        Game.text.drawPulsingText(name, font, name.length,
            this.layout.getX(70, 4), this.layout.getY(70, 4)
                + i * 14, color, font, 70, 12, i + 2);
        final int lenN = BattleScreen.formatNumber(held, 2,
            this.textBuffer, font);
        Game.text.drawTextAligned(this.textBuffer, font, lenN, groupX,
            this.layout.getY(70, 16) + i * 14, font, 1);
      }
      final char[] desc = Game.items.getDescription(selected);
      Game.text.drawPulsingText(desc, font, desc.length,
          this.layout.getX(70, 10), this.layout.getY(70, 10), 5,
          font, 105, 12, 1);
    }
  }

  /**
   * True when every id of the loaded recipe has a held count above zero; a recipe with no
   * ingredients passes. The result depends on whichever recipe was loaded into the ingredient
   * fields last.
   */
  private boolean hasAllIngredients() {
    for (int i = 0; i < this.ingredientCount; i++) {
      if (Game.gameData.getItemCount(this.ingredientIds[i] & 0xFF) == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Draws the equipment crafting panel (shop type 1): category tabs, rows colored by recipe
   * completeness with per-hero icons, the ingredient list, the craft price and gold, and the
   * description. Hit areas follow the same gate and id bookkeeping as the other panels.
   */
  private void drawRecipeAltPanel() {
    final int flag = 0;
    final int baseX = this.layout.getX(102, 0);
    final int baseY = this.layout.getY(102, 0);
    final int tabWidth = 230 / this.categoryTypes.length;
    final int listX = this.layout.getX(102, 21) + 0;
    final int listY = this.layout.getY(102, 21) + 10;
    // Rows use the width of layout frame 58 rather than frame 103.
    final int itemW = this.layout.getWidth(58);
    if (((MainMenu.initFlags & 0x2) != 0) || (this.state == 0)) {
      if ((this.category == 2) && (this.shopType == 1)
          && (this.state != 2) && (this.state != 3)) {
        this.controller.addPanelButton(this.categoryTypes.length, baseX,
            baseY - 3, tabWidth, 20, tabWidth, 59, -1);
        if (this.itemCount > 0) {
          int hit;
          if ((hit = this.controller.addImageButton(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
            // Registers one row per entry, at most six.
            if (this.itemCount <= 6) {
              this.controller.fillRow(1, hit, this.itemCount, listX, listY - 3,
                  itemW, 22, 0, 0, 22);
            } else {
              this.controller.fillRow(1, hit, 6, listX, listY - 3,
                  itemW, 22, 0, 0, 22);
            }
            if (this.scrollOffset + this.rowIndex > 0) {
              final int hx = this.layout.getX(102, 28) - 20;
              final int hy = this.layout.getY(102, 28) - 20;
              if ((hit = this.controller.addButton(1, hx, hy, 40, 40, 0, 1, 0,
                  64, 1, 64)) >= 0) {
                this.prevArrowId = hit;
              }
            }
            if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
                && (this.itemCount > 0)) {
              final int hx = this.layout.getX(102, 29) - 20;
              final int hy = this.layout.getY(102, 29) - 20;
              if ((hit = this.controller.addButton(1, hx, hy, 40, 40, 0, 7, 0,
                  65, 7, 65)) >= 0) {
                this.nextArrowId = hit;
              }
            }
          }
          if ((hit = this.controller.addButtonFull(1, 171, 167, 62, 22, 0, 4, 0, 68,
              4, 68, 1, 2)) >= 0) {
            this.thirdButtonId = hit;
          }
        }
      }
    }
    this.layout.drawFrame(102, 0, 0, 0);
    final int curItem = this.itemIndices[(this.scrollOffset + this.rowIndex)];
    Game.drawTabs(this.categoryTypes.length, this.filter, 102,
        this.categoryTypes, baseX, baseY - 3, tabWidth, 20);
    if (this.itemCount == 0) {
      Game.text.drawCentered(44, this.layout.getX(102, 7),
          this.layout.getY(102, 7), 0, flag);
    } else {
      int idx;
      int anyEnabled = 0;
      for (int row = 0; (row < 6)
          && ((idx = this.scrollOffset + row) < this.itemCount); row++) {
        final char[] name = Game.equipment.getName(this.itemIndices[idx]);
        int textY = this.layout.getY(102, 6) + row * 22;
        textY += 10;
        // Here the selected row blinks while pending action 14 is set, and the craft button below
        // blinks for action 1.
        if (row == this.rowIndex && (!Controller.isPendingId(14) || (Controller.pendingActionFrames % 20 < 10))) {
          Controller.drawButtonFrame(Game.graphics, listX, listY
              + row * 22, itemW, 22, true);
        } else {
          Controller.drawButtonFrame(Game.graphics, listX, listY
              + row * 22, itemW, 22, false);
        }
        final int icon = itemIcon(this.itemIndices[idx]);
        this.layout.drawFrame(icon, this.layout.getX(102, 6), textY, 0);
        // As in the item recipe panel, each row overwrites the ingredient fields and only the
        // selected row can enable the craft button.
        this.ingredientCount = Game.equipment.loadIngredients(
            this.itemIndices[idx], this.ingredientIds);
        final int color = hasAllIngredients() ? 0 : 4;
        if (row == this.rowIndex) {
          if (color == 0) {
            anyEnabled = 1;
          }
          Game.text.drawPulsingText(name, flag, name.length,
              this.layout.getX(102, 7), textY, color, flag,
              69, 12, flag);
        } else {
          Game.text.drawEllipsized(name, flag, name.length,
              this.layout.getX(102, 7), textY, color, flag,
              69);
        }
      }
      if (this.scrollOffset + this.rowIndex > 0) {
        if (this.controller.isButtonActive(1, this.prevArrowId, 0)) {
          Game.uiSprite.drawFrame(41, this.layout.getX(102, 28),
              this.layout.getY(102, 28), 0);
        } else {
          Game.uiSprite.drawFrame(37, this.layout.getX(102, 28),
              this.layout.getY(102, 28), 0);
        }
      }
      if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
          && (this.itemCount > 0)) {
        if (this.controller.isButtonActive(1, this.nextArrowId, 1)) {
          Game.uiSprite.drawFrame(42, this.layout.getX(102, 29),
              this.layout.getY(102, 29), 0);
        } else {
          Game.uiSprite.drawFrame(38, this.layout.getX(102, 29),
              this.layout.getY(102, 29), 0);
        }
      }
      if (this.itemCount > 0) {
        if ((this.thirdButtonId > -1) && (anyEnabled != 0)) {
          if (this.controller.isButtonActive(1, this.thirdButtonId, 4)) {
            Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
          } else if (Controller
              .isPendingId(1) && (Controller.pendingActionFrames % 20 >= 10)) {
            Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
          } else {
            Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, false);
          }
          Game.text.drawCentered(49, 202, 170, 0, 1);
        }
      }
    }
    if (this.scrollOffset + this.rowIndex < this.itemCount) {
      Game.text.copyLine(53, this.textBuffer, flag);
      // Reloaded for the selected entry after the row loop so the ingredient lines match the
      // cursor.
      this.ingredientCount = Game.equipment.loadIngredients(curItem,
          this.ingredientIds);
      Game.text.drawAligned(206, this.layout.getX(102, 8),
          this.layout.getY(102, 8), 3, flag);
      Game.text.drawAligned(43, this.layout.getX(102, 8)
          + Game.text.measureIndex(206) + 1,
          this.layout.getY(102, 8), 3, flag);
      final int groupX = this.layout.getX(102, 25);
      final int arrowW = Game.text.measureIndex(195);
      Game.text.drawAligned(195, groupX, this.layout.getY(102, 8), 3, 1);
      Game.text.drawAligned(43, groupX + arrowW / 2 + 1, this.layout.getY(
          102, 8), 3, flag);
      for (int i = 0; i < this.ingredientCount; i++) {
        final char[] name = Game.items
            .getName(this.ingredientIds[i] & 0xFF);
        final int held = Game.gameData.getItemCount(this.ingredientIds[i]
            & 0xFF);
        final int color = held == 0 ? 4 : 0;
        Game.text.drawPulsingText(name, flag, name.length,
            this.layout.getX(102, 10),
            this.layout.getY(102, 10) + i * 14, color, flag,
            70, 12, i + 2);
        final int lenN = BattleScreen.formatNumber(held, 2,
            this.textBuffer, flag);
        Game.text.drawTextAligned(this.textBuffer, flag, lenN, groupX,
            this.layout.getY(102, 26) + i * 14, flag, 1);
      }
      Game.text.drawAligned(201, this.layout.getX(102, 12),
          this.layout.getY(102, 12), 3, flag);
      Game.text
          .drawAligned(43, this.layout.getX(102, 12)
              + Game.text.measureIndex(201) + 1, this.layout.getY(102,
              12),
              3, flag);
      final int lenA = Game.text.copyLine(40, this.textBuffer, flag);
      // The displayed price is the plain equipment price with no quantity, matching the single
      // unit charged when the craft is confirmed.
      final int lenTotal = lenA
          + BattleScreen.formatNumber(Game.equipment.getPrice(curItem), 7,
              this.textBuffer, lenA);
      Game.text.drawTextAligned(this.textBuffer, flag, lenTotal,
          this.layout.getX(102, 13) + 40, this.layout.getY(102, 13),
          0, 8);
      Game.text.drawAligned(196, this.layout.getX(102, 14),
          this.layout.getY(102, 14), 3, flag);
      Game.text.drawAligned(43, this.layout.getX(102, 14)
          + Game.text.measureIndex(196) + 1,
          this.layout.getY(102, 14), 3, flag);
      final int lenB = Game.text.copyLine(40, this.textBuffer, flag);
      final int count = lenB
          + BattleScreen.formatNumber(Game.gameData.getGold(), 7,
              this.textBuffer, lenB);
      String s1 = new String(this.textBuffer, flag, count);
      final StringBuffer s = new StringBuffer(s1);
      String s2 = s.toString();
      char[] s3 = s2.toCharArray();
      Game.text.drawTextAligned(s3, flag, s3.length, this.layout
          .getX(102, 15) + 40, this.layout
          .getY(102, 15), 0, 8);
      final int descLen = Game.equipment.writeDescription(curItem, this.textBuffer);
      Game.text.drawPulsingText(this.textBuffer, flag, descLen,
          this.layout.getX(102, 16), this.layout.getY(102, 16),
          5, flag, 105, 12, 1);
    }
  }

  /**
   * Draws the result panel of state 3: the crafted name for crafting, a success text for a paid
   * unlock, or message 207 otherwise. It then clears the controller registrations, so the result
   * takes no list touches, and places the title sprite at x 220.
   */
  private void drawFooter() {
    this.layout.drawFrame(68, 0, 0, 0);
    // Purchases and any other category reach the final else and show message 207.
    if (this.category != 0) {
      if (this.category == 2) {
        if (this.shopType == 0) {
          final char[] name = Game.items.getName(this.pendingItem);
          System.arraycopy(name, 0, this.textBuffer, 0, name.length);
          final int len = 0 + name.length;
          drawMessageLines(this.textBuffer, len, 1, 212, -1, -1, 0);
        } else if (this.shopType == 1) {
          // stateArg 1 comes from a craft refused for lack of gold, which shows message 207
          // instead of the name.
          if (this.stateArg != 1) {
            final char[] name = Game.equipment.getName(this.pendingItem);
            System.arraycopy(name, 0, this.textBuffer, 0, name.length);
            final int len = 0 + name.length;
            Game.text.drawAligned(215, 120, 148, 0, 1);
            Game.text.drawTextAligned(this.textBuffer, 0, len, 120, 168, 0, 1);
          } else {
            showMessage(207, 0);
          }
        }
      } else if (this.category == 3) {
        // slot 0 here means the unlock was paid, as set during confirmation.
        if (this.slot == 0) {
          final int textId;
          if (this.shopType == 0) {
            textId = 219;
          } else {
            textId = 217;
          }
          Game.text.drawCentered(textId, this.layout.getX(68, 1),
              this.layout.getY(68, 1) + 20, 0, 1);
          final int firstW = Game.text.measureIndex(221);
          final int secondW = Game.text.measureIndex(222);
          // Two texts share one centered line: the first starts half the combined width left of
          // center and the second follows it. For example, widths 30 and 50 start the first 40
          // pixels left of center and the second 10 pixels left of it.
          Game.text.drawCentered(221, this.layout.getX(68, 2)
              - (firstW + secondW) / 2, this.layout.getY(68, 2) + 20, 0, 4);
          Game.text.drawCentered(222, this.layout.getX(68, 2)
              - (firstW + secondW) / 2 + firstW, this.layout.getY(68, 2) + 20,
              0, 4);
        } else {
          showMessage(207, 0);
        }
      }
    } else {
      showMessage(207, 0);
    }
    this.controller.clearAll();
    this.titleSprite.setPos(220, this.layout.getY(68, 5));
    this.titleSprite.draw(Game.graphics);
  }

  /**
   * Draws the buy or sell confirmation: a question line with the good's name and quantity, the
   * current gold, the total, and two choices 29 pixels apart. Only categories 0 and 1 reach it,
   * and each picks its table the same way the list did.
   */
  private void drawItemDetails() {
    int flag = 0;
    char[] name = null;
    int hit;
    // Registers both choice rows as one two-row area centered on point 4 of frame 68.
    if ((hit = this.controller.addIconButton(1, 0, 0, 58, 4, 58)) != -1) {
      final int hx = this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2 + 0;
      final int hy = this.layout.getY(68, 4);
      final int hw = Game.uiSprite.getWidth(4);
      final int hh = Game.uiSprite.getHeight(4);
      this.controller.fillRow(1, hit, 2, hx, hy, hw, hh, 0, 0, 29);
    }
    final int selected = this.itemIndices[(this.scrollOffset + this.rowIndex)];
    drawSlotFrame(4);
    if (this.category == 0) {
      if (this.shopType == 0) {
        name = Game.items.getName(selected);
      } else if (this.shopType == 1) {
        name = Game.equipment.getName(selected);
      }
    } else if (this.category == 1) {
      if (this.scrollOffset + this.rowIndex < this.groupEnd) {
        name = Game.items.getName(selected);
      } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
        name = Game.equipment.getName(selected);
      }
    }
    // The question is built in textBuffer from the category's text, the name, text 203, the
    // quantity at width 2 and a final '?'.
    final int titleId = (this.category == 0) ? 204 : 205;
    int pos = 0;
    pos += Game.text.copyLine(titleId, this.textBuffer, pos);
    System.arraycopy(name, 0, this.textBuffer, pos, name.length);
    pos += name.length;
    pos += Game.text.copyLine(203, this.textBuffer, pos);
    pos += BattleScreen.formatNumber(this.quantity, 2, this.textBuffer,
        pos);
    this.textBuffer[pos] = '?';
    final int len = pos + 1;
    // A question wider than 223 pixels is drawn as moving text from x 5 within that width; a
    // shorter one is drawn at point 1.
    if (TextMeasure.stringWidth(this.textBuffer, flag, len) > 223) {
      Game.text.drawPulsingText(this.textBuffer, flag, len, 5,
          this.layout.getY(68, 1), 0, flag, 223, 12,
          9);
    } else {
      Game.text.drawTextAligned(this.textBuffer, flag, len,
          this.layout.getX(68, 1), this.layout
              .getY(68, 1),
          0, 1);
    }
    // The gold line is text 196, separator 43 and text 40, then gold formatted at width 7.
    int count = 0;
    count += Game.text.copyLine(196, this.textBuffer, count);
    count += Game.text.copyLine(43, this.textBuffer, count);
    count += Game.text.copyLine(40, this.textBuffer, count);
    count += BattleScreen.formatNumber(Game.gameData.getGold(), 7,
        this.textBuffer, count);
    Game.text.drawTextAligned(this.textBuffer, flag, count, this.layout.getX(
        68, 2), this.layout.getY(
        68, 2), 0, 1);
    count = 0;
    if (this.category == 0) {
      count += Game.text.copyLine(198, this.textBuffer, count);
    } else if (this.category == 1) {
      count += Game.text.copyLine(200, this.textBuffer, count);
    }
    count += Game.text.copyLine(43, this.textBuffer, count);
    // The total is unit price times quantity, using sell prices for selling and the table chosen
    // by groupEnd.
    int amount = titleId;
    if (this.category == 0) {
      if (this.shopType == 0) {
        amount = Game.items.getPrice(selected) * this.quantity;
      } else if (this.shopType == 1) {
        amount = Game.equipment.getPrice(selected) * this.quantity;
      }
    } else if (this.category == 1) {
      if (this.scrollOffset + this.rowIndex < this.groupEnd) {
        amount = Game.items.getSellPrice(selected) * this.quantity;
      } else if (this.scrollOffset + this.rowIndex < this.itemCount) {
        amount = Game.equipment.getSellPrice(selected) * this.quantity;
      }
    }
    count += Game.text.copyLine(40, this.textBuffer, count);
    count += BattleScreen.formatNumber(amount, 7, this.textBuffer, count);
    Game.text.drawTextAligned(this.textBuffer, flag, count, this.layout.getX(
        68, 3), this.layout.getY(
        68, 3) - 5, 0, 1);
    // Labels 49 and 50 sit on the two choice rows, a third of the slot height down, 29 pixels
    // apart.
    Game.text.drawCentered(49, this.layout.getX(68, 4), this.layout.getY(68,
        4)
        + Game.uiSprite.getHeight(4) / 3, 0, 1);
    Game.text.drawCentered(50, this.layout.getX(68, 4), this.layout.getY(68,
        4)
        + Game.uiSprite.getHeight(4) / 3 + 29, 0, 1);
  }

  /**
   * Draws the unlock confirmation with the two choice slots, the cost of the next tier and a
   * prompt line; the hit area is registered only while unlocking in state 2.
   */
  private void drawUnlockConfirm() {
    int hit;
    if ((this.category == 3) && (this.state == 2) && ((hit = this.controller.addImageButton(1, 0, 0, 58, 4,
        58, 4, 2)) != -1)) {
      final int hx = this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2 + 0;
      final int hy = this.layout.getY(68, 4);
      final int hw = Game.uiSprite.getWidth(4);
      final int hh = Game.uiSprite.getHeight(4);
      this.controller.fillRow(1, hit, 2, hx, hy, hw, hh, 0, 0, 29);
    }
    this.layout.drawFrame(68, 0, 0, 0);
    // Both slots are drawn plain first; the selected one is then overdrawn with frame 5, or with
    // frame 4 again while pending action 4 blinks.
    for (int i = 0; i < 2; i++) {
      Game.uiSprite.drawFrame(4, this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2
          + 0,
          this.layout.getY(68, 4) + i * 29, 0);
    }
    if ((Controller.isPendingId(4))
        && (Controller.pendingActionFrames % 20 >= 10)) {
      Game.uiSprite.drawFrame(4, this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2
          + 0,
          this.layout.getY(68, 4) + this.slot * 29, 0);
    } else {
      Game.uiSprite.drawFrame(5, this.layout.getX(68, 4) - Game.uiSprite.getWidth(5) / 2
          + 0,
          this.layout.getY(68, 4) + this.slot * 29, 0);
    }
    final int textId;
    final int cost;
    if (this.shopType == 0) {
      textId = 218;
      // The cost uses the same tier index as the charge in update, so the shown and charged
      // amounts agree.
      cost = unlockCosts[Game.gameData.getPriceIndexA()];
    } else {
      textId = 216;
      cost = unlockCosts[Game.gameData.getPriceIndexB()];
    }
    int count = 0;
    count += Game.text.copyLine(textId, this.textBuffer, count);
    count += Game.text.copyLine(40, this.textBuffer, count);
    // The cost is formatted to width 4, which fits both table values.
    count += BattleScreen.formatNumber(cost, 4, this.textBuffer, count);
    Game.text.drawTextAligned(this.textBuffer, 0, count, 120, this.layout.getY(
        68, 2) - 5,
        0, 1);
    Game.text.drawCentered(220, 120, this.layout.getY(68, 2) - 5 + 14, 0, 1);
    this.cursor.setPos(this.layout.getX(68, 15)
        - this.layout.getWidth(58) / 4,
        this.layout.getY(68, 15) + 29 * this.slot);
    Game.text.drawCentered(49, this.layout.getX(68, 4), this.layout.getY(68,
        4)
        + Game.uiSprite.getHeight(4) / 3, 0, 1);
    Game.text.drawCentered(50, this.layout.getX(68, 4), this.layout.getY(68,
        4)
        + Game.uiSprite.getHeight(4) / 3 + 29, 0, 1);
  }

  /**
   * Repaints the whole screen for the current state: the menu in state 0; otherwise the category
   * panel, the hero comparison column and the overlay for states 2 and 3. It then draws the cursor
   * and, while bit 0x2 of MainMenu.initFlags is clear, a covering prompt. It always clears
   * redrawPending at the end.
   */
  public final void onStart() {
    switch (this.state) {
    case 0: {
      // Menu rows are centered on point 1 of frame 68, with the width of frame 58, starting 4
      // pixels lower.
      int baseY = this.layout.getY(68, 1) + 4;
      int baseX = this.layout.getX(68, 1) - this.layout.getWidth(58) / 2;
      int tabWidth = this.layout.getWidth(58);
      this.layout.drawFrame(68, 0, 0, 0);
      // The unlock row exists only when allowAll is set.
      int count = this.allowAll ? 4 : 3;
      int hit;
      if ((hit = this.controller.addImageButton(1, 4, 0, 56, 4, 56, 1, 2)) != -1) {
        this.controller.fillRow(1, hit, count, baseX, baseY - 3, tabWidth,
            22, 0, 0, 22);
      }
      for (int row = 0; row < count; row++) {
        int color = 0;
        // Row 3 is colored 4 and drawn with the custom frame while its lock query is true,
        // mirroring the entry check in update.
        if (row == 3) {
          if (this.shopType == 0) {
            if (Game.gameData.isLockedA()) {
              color = 4;
            }
          } else if (Game.gameData.isLockedB()) {
            color = 4;
          }
        }
        // The selected row is highlighted unless it is locked or blinking in the second half of a
        // 20-frame cycle for pending action 1.
        if (row == this.menuIndex) {
          if ((Controller.isPendingId(1)
              && (Controller.pendingActionFrames % 20 >= 10))
              || (color != 0)) {
            if (color != 0) {
              Controller.drawColorButtonFrame(Game.graphics, baseX, baseY + row * 22,
                  tabWidth, 22,
                  -1, 8947848, -1,
                  false);
            } else {
              Controller.drawButtonFrame(Game.graphics, baseX, baseY + row * 22,
                  tabWidth, 22, false);
            }
          } else {
            Controller.drawButtonFrame(Game.graphics, baseX, baseY + row * 22,
                tabWidth, 22, true);
          }
        } else if (color != 0) {
          Controller.drawColorButtonFrame(Game.graphics, baseX, baseY + row * 22, tabWidth,
              22, -1, 8947848, -1,
              false);
        } else {
          Controller.drawButtonFrame(Game.graphics, baseX, baseY + row * 22, tabWidth,
              22, false);
        }
        // Each row's label is text id 190 plus the row index.
        Game.text.drawCentered(row + 190, this.layout.getX(68, 1), baseY
            + row * 22, color, 1);
      }
      break;
    }
    default:
      // Every non-menu repaint marks the whole map area dirty before drawing.
      GameMap.instance.markDirty(GameMap.screenRect);
      switch (this.category) {
      case 0:
        if (this.shopType == 0) {
          // Item purchasing for shop type 0 is drawn inline on frame 70, with the same row, arrow
          // and button bookkeeping as drawItemPanel.
          int listX = this.layout.getX(70, 11);
          int listY = this.layout.getY(70, 11);
          int itemW = this.layout.getWidth(58);
          // Because the outer branch already excludes state 0, registration here depends on the
          // initFlags bit together with the list state.
          if (((MainMenu.initFlags & 0x2) != 0) || (this.state == 0)) {
            if ((this.category == 0) && (this.state != 2) && (this.state != 3)) {
              if (this.itemCount > 0) {
                int hit;
                if ((hit = this.controller.addImageButton(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
                  this.controller.fillRow(1, hit,
                      this.itemCount >= 6 ? 6 : this.itemCount, listX, listY - 3,
                      itemW, 22, 0, 0, 22);
                  int hx;
                  int hy;
                  hx = this.layout.getX(70, 13) - 20;
                  hy = this.layout.getY(70, 13) - 20;
                  if ((hit = this.controller
                      .addButton(1, hx, hy, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
                    this.firstButtonId = hit;
                  }
                  hx = this.layout.getX(70, 14) - 20;
                  hy = this.layout.getY(70, 14) - 20;
                  if ((hit = this.controller
                      .addButton(1, hx, hy, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
                    this.secondButtonId = hit;
                  }
                  if (this.scrollOffset + this.rowIndex > 0) {
                    hx = this.layout.getX(70, 18) - 20;
                    hy = this.layout.getY(70, 18) - 20;
                    if ((hit = this.controller
                        .addButton(1, hx, hy, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                      this.prevArrowId = hit;
                    }
                  }
                  if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
                      && (this.itemCount > 0)) {
                    hx = this.layout.getX(70, 19) - 20;
                    hy = this.layout.getY(70, 19) - 20;
                    if ((hit = this.controller
                        .addButton(1, hx, hy, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                      this.nextArrowId = hit;
                    }
                  }
                }
                if ((hit = this.controller.addButtonFull(1, 171, 167, 62, 22, 0, 4, 0,
                    68, 4, 68, 14, 2)) >= 0) {
                  this.thirdButtonId = hit;
                }
              }
            }
          }
          this.layout.drawFrame(70, 0, 0, 0);
          int flag = 0;
          // Read before the row loop; for an empty list the description and held count below still
          // use this entry.
          int selected = this.itemIndices[(this.scrollOffset + this.rowIndex)];
          if (this.scrollOffset + this.rowIndex > 0) {
            if (this.controller.isButtonActive(1, this.prevArrowId, 0)) {
              Game.uiSprite.drawFrame(41, this.layout.getX(70, 18),
                  this.layout.getY(70, 18), 0);
            } else {
              Game.uiSprite.drawFrame(37, this.layout.getX(70, 18),
                  this.layout.getY(70, 18), 0);
            }
          }
          if ((this.scrollOffset + this.rowIndex < this.itemCount - 1)
              && (this.itemCount > 0)) {
            if (this.controller.isButtonActive(1, this.nextArrowId, 1)) {
              Game.uiSprite.drawFrame(42, this.layout.getX(70, 19),
                  this.layout.getY(70, 19), 0);
            } else {
              Game.uiSprite.drawFrame(38, this.layout.getX(70, 19),
                  this.layout.getY(70, 19), 0);
            }
          }
          if (this.itemCount > 0) {
            if (this.controller.isButtonActive(1, this.thirdButtonId, 4)) {
              Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
            } else if ((Controller.isPendingId(14))
                && (Controller.pendingActionFrames % 20 >= 10)) {
              Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, true);
            } else {
              Controller.drawButtonFrame(Game.graphics, 171, 170, 62, 22, false);
            }
            Game.text.drawCentered(190, 202, 170, 0, 1);
          }
          int idx;
          for (int row = 0; (row < 6)
              && ((idx = this.scrollOffset + row) < this.itemCount); row++) {
            final char[] name = Game.items.getName(this.itemIndices[idx]);
            int textY = this.layout.getY(70, 0) + row * 22;
            if (row == this.rowIndex
                && (!Controller.isPendingId(1) || (Controller.pendingActionFrames % 20 < 10))) {
              Controller.drawButtonFrame(Game.graphics, listX, listY + row * 22,
                  itemW, 22, true);
            } else {
              Controller.drawButtonFrame(Game.graphics, listX, listY + row * 22,
                  itemW, 22, false);
            }
            this.layout.drawFrame(42, this.layout.getX(70, 0), textY, 0);
            final int held = Game.gameData.getItemCount(this.itemIndices[idx]);
            final int price = Game.items.getPrice(this.itemIndices[idx]);
            final int gold = Game.gameData.getGold();
            // Same rule as the equipment list: color 4 for 99 held or a price above current gold.
            final int color = (held == 99) || (price > gold) ? 4 : 0;
            if (row == this.rowIndex) {
              Game.text.drawPulsingText(name, flag, name.length,
                  this.layout.getX(70, 1), textY, color, flag,
                  69, 12, flag);
            } else {
              Game.text.drawEllipsized(name, flag, name.length,
                  this.layout.getX(70, 1), textY, color, flag,
                  69);
            }
          }
          final char[] desc = Game.items.getDescription(selected);
          Game.text.drawPulsingText(desc, flag, desc.length,
              this.layout.getX(70, 10), this.layout.getY(70, 10), 5,
              flag, 215, 12, 1);
          Game.text.drawAligned(194, this.layout.getX(70, 2),
              this.layout.getY(70, 2), 3, flag);
          Game.text.drawAligned(43, this.layout.getX(70, 2)
              + Game.text.measureIndex(194) + 1,
              this.layout.getY(70, 2), 3, flag);
          final int held = Game.gameData.getItemCount(selected);
          BattleScreen.drawValue(held, this.layout.getX(70, 3),
              this.layout.getY(70, 3), 2,
              flag, false);
          if (this.controller.isButtonActive(1, this.firstButtonId, 2)) {
            Game.uiSprite.drawFrame(48, this.layout.getX(70, 13),
                this.layout.getY(70, 13), 0);
          } else {
            Game.uiSprite.drawFrame(47, this.layout.getX(70, 13),
                this.layout.getY(70, 13), 0);
          }
          if (this.controller.isButtonActive(1, this.secondButtonId, 3)) {
            Game.uiSprite.drawFrame(46, this.layout.getX(70, 14),
                this.layout.getY(70, 14), 0);
          } else {
            Game.uiSprite.drawFrame(45, this.layout.getX(70, 14),
                this.layout.getY(70, 14), 0);
          }
          Game.text.drawAligned(197, this.layout.getX(70, 4),
              this.layout.getY(70, 4), 3, flag);
          Game.text.drawAligned(43, this.layout.getX(70, 4)
              + Game.text.measureIndex(197) + 1,
              this.layout.getY(70, 4), 3, flag);
          BattleScreen.drawValue(this.quantity, this.layout.getX(70, 5),
              this.layout.getY(70, 5), 2,
              flag, false);
          Game.text.drawAligned(198, this.layout.getX(70, 6),
              this.layout.getY(70, 6), 3, flag);
          Game.text.drawAligned(43, this.layout.getX(70, 6)
              + Game.text.measureIndex(198) + 1,
              this.layout.getY(70, 6), 3, flag);
          final int lenA = Game.text.copyLine(40, this.textBuffer, flag);
          // The total is item price times quantity, formatted to width 7 after text 40.
          final int lenQ = lenA
              + BattleScreen.formatNumber(
                  Game.items.getPrice(selected) * this.quantity, 7,
                  this.textBuffer, lenA);
          Game.text.drawTextAligned(this.textBuffer, flag, lenQ, this.layout
              .getX(70, 7) + 40, this.layout.getY(70, 7), 0,
              8);
          Game.text.drawAligned(196, this.layout.getX(70, 8),
              this.layout.getY(70, 8), 3, flag);
          Game.text.drawAligned(43, this.layout.getX(70, 8)
              + Game.text.measureIndex(196) + 1,
              this.layout.getY(70, 8), 3, flag);
          final int lenB = Game.text.copyLine(40, this.textBuffer, flag);
          final int lenM = lenB
              + BattleScreen.formatNumber(Game.gameData.getGold(), 7,
                  this.textBuffer, lenB);
          String s1 = new String(this.textBuffer, flag, lenM);
          StringBuffer s = new StringBuffer(s1);
          String s2 = s.toString();
          char[] s3 = s2.toCharArray();
          Game.text.drawTextAligned(s3, flag, s3.length, this.layout
              .getX(70, 9) + 40, this.layout
              .getY(70, 9), 0, 8);
        } else if (this.shopType == 1) {
          drawItemPanel();
        }
        break;
      case 1:
        drawSellPanel();
        break;
      case 2:
        if (this.shopType == 0) {
          drawRecipePanel();
        } else if (this.shopType == 1) {
          drawRecipeAltPanel();
        }
        break;
      case 3:
      }
      // The hero comparison column is drawn for every category except unlock.
      if (this.category != 3) {
        boolean showNumbers = false;
        // Stat numbers appear only when an equipment entry is selected: equipment buying or
        // crafting, or a sell position at or above groupEnd.
        if ((this.shopType == 1) && ((this.category == 0) || (this.category == 2))
            && (this.scrollOffset + this.rowIndex < this.itemCount)) {
          showNumbers = true;
        } else if ((this.category == 1) && (this.groupEnd <= this.scrollOffset
            + this.rowIndex)
            && (this.scrollOffset + this.rowIndex < this.itemCount)) {
          showNumbers = true;
        }
        // One 20-pixel row per hero: a background frame, an optional number strip, then the
        // character card.
        for (int hero = 0; hero < this.rowCount; hero++) {
          this.layout.drawFrame(4, 0, this.layout.getY(8, 7) + hero
              * 20, 0);
          if (showNumbers) {
            this.layout.drawFrame(104, 0, hero * 20, 0);
          }
          boolean known = true;
          if (showNumbers) {
            final int curItem = this.itemIndices[(this.scrollOffset + this.rowIndex)];
            // Heroes who cannot use the selected equipment get no arrow or numbers, and their card
            // is drawn with known set to false.
            if (known = Game.equipment.isCompatible(curItem, hero)) {
              int catId;
              int before;
              int after;
              // Category 4 compares attack using bonus stat 0, and other categories compare
              // defense using bonus stat 2; the equipment category also indexes the hero slot it
              // would occupy.
              if ((catId = Game.equipment.getCategory(curItem)) == 4) {
                before = Game.gameData.getPower(hero);
                for (int equipSlot = 0; equipSlot < 6; equipSlot++) {
                  int eq;
                  // The base stat plus the bonuses of every other occupied slot; a slot reading
                  // 255 contributes nothing.
                  if (equipSlot != catId && (eq = Game.gameData.getItemAt(hero, equipSlot)) != 255) {
                    before += Game.equipment.getAtkBonus(eq);
                    if (Game.equipment.getBonusStat(eq) == 0) {
                      before += Game.equipment.getBonus(eq);
                    }
                  }
                }
                // base excludes the target slot, so after swaps the current item for the
                // candidate. For example, power 20, other slots 5, current weapon 8 and candidate
                // 12 give before 33 and after 37.
                final int base = before;
                int replaced;
                if ((replaced = Game.gameData.getItemAt(hero, catId)) != 255) {
                  before += Game.equipment.getAtkBonus(replaced);
                  if (Game.equipment.getBonusStat(replaced) == 0) {
                    before += Game.equipment.getBonus(replaced);
                  }
                }
                after = base + Game.equipment.getAtkBonus(curItem);
                if (Game.equipment.getBonusStat(curItem) == 0) {
                  after += Game.equipment.getBonus(curItem);
                }
              } else {
                before = Game.gameData.getDefense(hero);
                for (int equipSlot = 0; equipSlot < 6; equipSlot++) {
                  int eq;
                  if (equipSlot != catId && (eq = Game.gameData.getItemAt(hero, equipSlot)) != 255) {
                    before += Game.equipment.getDefBonus(eq);
                    if (Game.equipment.getBonusStat(eq) == 2) {
                      before += Game.equipment.getBonus(eq);
                    }
                  }
                }
                final int base = before;
                int replaced;
                if ((replaced = Game.gameData.getItemAt(hero, catId)) != 255) {
                  before += Game.equipment.getDefBonus(replaced);
                  if (Game.equipment.getBonusStat(replaced) == 2) {
                    before += Game.equipment.getBonus(replaced);
                  }
                }
                after = base + Game.equipment.getDefBonus(curItem);
                if (Game.equipment.getBonusStat(curItem) == 2) {
                  after += Game.equipment.getBonus(curItem);
                }
              }
              // A rise paints arrow 0 and a fall arrow 1; paintAt receives negated coordinates of
              // point 5 of frame 8, offset by the hero row.
              if (after > before) {
                this.arrows[0].paintAt(Game.graphics, -this.layout
                    .getX(8, 5), -(this.layout.getY(8, 5)
                    + hero * 20));
              } else if (after < before) {
                this.arrows[1].paintAt(Game.graphics, -this.layout
                    .getX(8, 5), -(this.layout.getY(8, 5)
                    + hero * 20));
              }
              int labelId;
              int labelW;
              // The label text and its width depend on the compared stat; the width plus 6 places
              // the numbers after it.
              if (catId == 4) {
                labelId = 98;
                labelW = Game.text.measureIndex(98);
              } else {
                labelId = 100;
                labelW = Game.text.measureIndex(100);
              }
              Game.text.drawAligned(labelId, this.layout.getX(104, 0),
                  this.layout.getY(104, 0) + hero * 20, 3, 0);
              Game.text.drawAligned(43, this.layout.getX(104, 0) + labelW,
                  this.layout.getY(104, 0) + hero * 20, 3, 0);
              labelW += 6;
              int lenBef;
              // Before and after are each capped at 999 and formatted to width 3, joined by text
              // 46 in textBuffer.
              final int lenAft = (lenBef = 0 + BattleScreen.formatNumber(
                  Math.min(before, 999), 3, this.textBuffer, 0))
                  + Game.text.copyLine(46, this.textBuffer, lenBef);
              final int lenAll = lenAft
                  + BattleScreen.formatNumber(Math.min(after, 999), 3,
                      this.textBuffer, lenAft);
              Game.text.drawTextAligned(this.textBuffer, 0, lenAll,
                  this.layout.getX(104, 0) + labelW, this.layout.getY(
                      104, 0)
                      + hero * 20, 0, 0);
            }
          }
          // Drawn for every hero; known stays true whenever numbers are not shown.
          GameScreen.drawCharacterCard(hero, this.layout.getX(8, 0),
              this.layout.getY(8, 0) + hero * 20, known, showNumbers);
        }
      }
      // The overlay is chosen by category and state; selling has no state 3 overlay.
      switch (this.category) {
      case 0:
        if (this.state == 2) {
          drawItemDetails();
        } else if (this.state == 3) {
          drawFooter();
        }
        break;
      case 1:
        if (this.state == 2) {
          drawItemDetails();
        }
        break;
      case 2:
        if (this.state == 2) {
          drawCraftConfirm();
        } else if (this.state == 3) {
          drawFooter();
        }
        break;
      case 3:
        if (this.state == 2) {
          drawUnlockConfirm();
        } else if (this.state == 3) {
          drawFooter();
        }
        break;
      }
      break;
    }
    // The result state hides the cursor; in confirmation it moves to the selected choice row, 29
    // pixels apart.
    if (this.state != 3) {
      if (this.state == 2) {
        this.cursor
            .setPos(
                this.layout.getX(68, 4)
                    - this.layout.getWidth(58) / 2 + 10,
                this.layout.getY(68, 4) + 29 *
                this.slot + 5);
      }
      this.cursor.draw(Game.graphics);
    }
    // Until bit 0x2 of MainMenu.initFlags is set, every non-menu repaint covers the panel with a
    // prompt and clears all registrations; update's confirm key then sets the bit.
    if ((MainMenu.initFlags & 0x2) == 0) {
      if (this.state != 0) {
        this.controller.clearAll();
        this.layout.drawFrame(64, 0, 0, 0);
        Game.text.drawLine(335, 120, this.layout.getY(64, 1), 0, 1);
        Game.text.drawCentered(334, 120, this.layout.getY(64, 10), 1, 1);
        this.titleSprite.setPos(this.layout.getX(64, 9), this.layout
            .getY(64, 9));
        this.titleSprite.draw(Game.graphics);
      }
    }
    // Cleared last, so isFinished reports true from a state change until this repaint completes.
    this.redrawPending = false;
  }

  /**
   * Draws the craft confirmation: both choice slots, a title chosen by shop type, and labels 49
   * and 50 on the rows.
   */
  private void drawCraftConfirm() {
    int hit;
    if ((hit = this.controller.addImageButton(1, 0, 0, 58, 4, 58, 4, 2)) != -1) {
      final int hx = this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2 + 0;
      final int hy = this.layout.getY(68, 4);
      final int hw = Game.uiSprite.getWidth(4);
      final int hh = Game.uiSprite.getHeight(4);
      this.controller.fillRow(1, hit, 2, hx, hy, hw, hh, 0, 0, 29);
    }
    drawSlotFrame(4);
    final int titleId = (this.shopType == 0) ? 208 : 209;
    // No raw text line is drawn (length -1); the title goes at point 1 of frame 68 plus 14 pixels.
    drawMessageLines(null, -1, 0, titleId, 49, 50, 0);
  }

  public final void onStop() {
  }

  public final void onPointer(int kind, int value) {
  }

  /**
   * Switches state and applies the side effects every change needs; callers must not write state
   * directly. Re-entering the same state refreshes stateArg and the tabs without raising
   * redrawPending.
   */
  private void setState(int newState, int newStateArg) {
    if (this.state != newState) {
      this.redrawPending = true;
    }
    this.state = newState;
    this.stateArg = newStateArg;
    switch (this.state) {
    default:
      Game.statusBar.setTabs(72, 73);
      break;
    // Returning to the menu forgets every registered hit id, so list panels must register them
    // again before any is drawn active.
    case 0:
      this.thirdButtonId = -1;
      this.nextArrowId = -1;
      this.prevArrowId = -1;
      this.secondButtonId = -1;
      this.firstButtonId = -1;
      Game.statusBar.setTabs(72, 73);
      break;
    // Tabbed screens show status tabs 77 and 73; the others and every other state show 72 and 73.
    case 1:
      if (((this.shopType == 1) && (this.category == 2 || this.category == 0))
          || this.category == 1) {
        Game.statusBar.setTabs(77, 73);
      } else {
        Game.statusBar.setTabs(72, 73);
      }
      break;
    case 2:
      Game.statusBar.setTabs(72, 73);
      break;
    }
    // Every call marks the map dirty, including calls that keep the same state.
    GameMap.instance.markDirty(GameMap.screenRect);
  }

  /**
   * Draws text 207 centered 14 pixels below point 2 of frame 68, with no raw text line and no
   * choice labels.
   */
  private void showMessage(int messageId, int unused) {
    drawMessageLines(null, -1, 1, 207, -1, -1, 0);
  }

  /**
   * Draws up to four parts of a message panel; -1 in len, textId, lineA or lineB skips that part.
   * layoutKind 1 anchors the first two parts at point 2 of frame 68 and any other value at point
   * 1. The two line ids sit on the choice rows 29 pixels apart.
   */
  private void drawMessageLines(char[] text, int len, int layoutKind,
      int textId, int lineA, int lineB, int colorIdx) {
    int x;
    int y;
    if (layoutKind == 1) {
      x = this.layout.getX(68, 2);
      y = this.layout.getY(68, 2);
    } else {
      x = this.layout.getX(68, 1);
      y = this.layout.getY(68, 1);
    }
    // The raw text is drawn from offset 0 of text for len characters, so text must hold at least
    // that many.
    if (len != -1) {
      Game.text.drawTextAligned(text, 0, len, x, y, colorIdx, 1);
    }
    if (textId != -1) {
      Game.text.drawCentered(textId, x, y + 14, colorIdx, 1);
    }
    // Both line positions are a third of the slot height down from point 4, the second 29 pixels
    // lower.
    if (lineA != -1) {
      Game.text.drawCentered(lineA, this.layout.getX(68, 4),
          this.layout.getY(68, 4)
              + Game.uiSprite.getHeight(4) / 3, colorIdx, 1);
    }
    if (lineB != -1) {
      Game.text.drawCentered(lineB, this.layout.getX(68, 4),
          this.layout.getY(68, 4)
              + Game.uiSprite.getHeight(4) / 3 + 29, colorIdx, 1);
    }
  }

  /**
   * Draws the confirmation backdrop and both choice slots, overdrawing the selected slot with
   * frame 5. During the second half of each 20-frame cycle with pending action 4, frame 4 is drawn
   * there instead, so the choice blinks.
   */
  private void drawSlotFrame(int iconId) {
    this.layout.drawFrame(68, 0, 0, 0);
    for (int i = 0; i < 2; i++) {
      Game.uiSprite.drawFrame(4, this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2
          + 0,
          this.layout.getY(68, 4) + i * 29, 0);
    }
    if ((Controller.isPendingId(4))
        && (Controller.pendingActionFrames % 20 >= 10)) {
      Game.uiSprite.drawFrame(4, this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2
          + 0,
          this.layout.getY(68, 4) + this.slot * 29, 0);
    } else {
      Game.uiSprite.drawFrame(5, this.layout.getX(68, 4) - Game.uiSprite.getWidth(5) / 2
          + 0,
          this.layout.getY(68, 4) + this.slot * 29, 0);
    }
  }

  /**
   * True from a state change until the next onStart finishes repainting.
   */
  public final boolean isFinished() {
    return this.redrawPending;
  }

  /**
   * Stored as given, without a range check; update later keeps it within the row count only when
   * keys move it.
   */
  public final void setMenuIndex(int menuIndex) {
    this.menuIndex = menuIndex;
  }

  /**
   * Applies a row chosen by touch. When the row changes, the quantity restarts at 0 for an empty
   * list and 1 otherwise, and the controller registrations are cleared when the move changes which
   * arrows apply. Setting the current row again changes nothing.
   */
  public final void setRowIndex(int rowIndex) {
    if (this.rowIndex != rowIndex) {
      if (this.itemCount == 0) {
        this.quantity = 0;
      } else {
        this.quantity = 1;
      }
      // Visible rows for the end test are capped at 5 here, one fewer than the six rows drawn.
      int visible = (this.itemCount <= 5) ? this.itemCount : 5;
      // Clears registrations when moving onto the very first entry, or off the first entry to a
      // later one.
      if (((rowIndex == 0) && (this.scrollOffset == 0))
          || (this.scrollOffset + this.rowIndex == 0 && this.scrollOffset
              + rowIndex > 0)) {
        this.controller.clearAll();
      } else if (this.scrollOffset + this.rowIndex == this.itemCount - 1
          && this.scrollOffset + rowIndex != this.itemCount - 1) {
        // Moving away from the last entry also clears, so the next arrow is registered again.
        this.controller.clearAll();
      } else if (this.rowIndex != visible
          && this.scrollOffset + rowIndex == this.itemCount - 1) {
        // Arriving at the last entry clears registrations unless the old row equals the visible
        // cap.
        this.controller.clearAll();
      }
      this.rowIndex = rowIndex;
    }
  }

  /**
   * Stored without checks; update reads 0 as the acting choice and 1 as the other.
   */
  public final void setSlot(int slot) {
    this.slot = slot;
  }

  /**
   * Applies a tab chosen by touch. It only stores the filter and sets filterChanged; the list is
   * rebuilt on the next list-state update. Choosing the current tab again does nothing.
   */
  public final void setFilter(int filter) {
    if (this.filter != filter) {
      if (this.itemCount == 0) {
        this.quantity = 0;
      } else {
        this.quantity = 1;
      }
      this.filter = filter;
      // Tells update to rebuild for this filter instead of advancing it by one.
      this.filterChanged = true;
    }
  }
}
