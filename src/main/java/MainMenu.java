/**
 * Runs a menu screen where the player picks option 0, the main quest or the side quest, with a
 * two-row sub menu behind option 0. The constructor loads the layout and places the option sprites
 * at map slots derived from each quest's rank text. update reads keys each frame and moves between
 * phases 0, 1 and 2. onStart paints the frames, options, labels, sub menu and cursor, and
 * registers touch buttons with the controller on each draw. Choices go to the owner through
 * onPointer(4, code), and isFinished reports once a phase-0 confirm has happened.
 */
public final class MainMenu
    extends GameObject
  {

  MainMenu(int screenId)
    {
    this.screenId = screenId;
    // The /MB record is parsed into the layout that supplies every frame sprite, option sprite and
    // map slot position below.
    byte[] data = BattleScreen.loadResource("/MB");
    mapData = new Layout();
    mapData.load(data, 0);
    
    frameSprites = new Sprite[3];
    for (int i = 0; i < frameSprites.length; i++)
    {
      frameSprites[i] = new Sprite(mapData, 0, 0);
    }
    
    // The three frame sprites play animations 3, 7 and 9 and are painted between map frames; the
    // cursor and the sub menu wait until the third has finished.
    frameSprites[0].setAnimChecked(3);
    frameSprites[1].setAnimChecked(7);
    frameSprites[2].setAnimChecked(9);
    
    optionSprites = new Sprite[4];
    for (int i = 0; i < optionSprites.length; i++)
    {
      optionSprites[i] = new Sprite(mapData, 0, 0);
      optionSprites[i].setFrame(8);
    }
    
    // Slot k reads entry SLOT_ORDER[k] of layout frame 12, so slot 5 reads entry 8; y is raised by
    // 37 (30 + 7) so the option sprite sits above that point.
    xPositions = new int[9];
    yOffsets = new int[9];
    for (int i = 0; i < xPositions.length; i++)
    {
      xPositions[i] = mapData.getX(12, SLOT_ORDER[i]);
      yOffsets[i] = mapData.getY(12, SLOT_ORDER[i]) - 30 - 7;
    }
    
    iconData = Game.gameData.getIconLayout();
    cursor = new Sprite(iconData, 0, 0);
    cursor.setFrame(4);
    
    banner = new Sprite(iconData, 0, 0);
    banner.setFrame(13);
    
    selection = 0;
    
    int worldId = GameFlow.instance.getWorld();
    
    // The world id picks the starting sub-menu row: world 1 gives row 0, world 2 gives row 3, and
    // other values reach the final branch and give row 2.
    if (1 <= worldId && worldId < 2 )
    {
      subSelection = 0;
    }
    
    else if (2 <= worldId && worldId < 3)
    {
      subSelection = 3;
    }
    
    else if (3 <= worldId && worldId < 1)
    {
      phase = 0;
      selection = 3;
    }
    
    else if (1 <= worldId && worldId < 1)
    {
      subSelection = 1;
    }
    else
    {
      subSelection = 2;
    }
    
      optionSprites[0].setPos( xPositions[0], yOffsets[0]);
      
      // A value of -1 means there is no quest; update and select then skip options 1 and 2, and
      // onStart draws nothing for them.
      sideQuestSpot = -1;
      mainQuestSpot = -1;
                  int questId;
      if ((questId = Game.gameData.getMainQuest()) >= 0)
      {
        // The spot is the quest's rank text minus 126 plus one, so rank text 128 maps to slot 3;
        // onStart reverses this to pick the label.
        mainQuestSpot = (Game.quests.getRankText(questId) - 126) + 1;
        optionSprites[1].setPos(xPositions[mainQuestSpot], yOffsets[mainQuestSpot]);
      }
      
      if ((questId = Game.gameData.getSideQuest()) >= 0)
      {
        sideQuestSpot = (Game.quests.getRankText(questId) - 126) + 1;
        
        // When both quests share a slot, the side quest sprite is placed 21 pixels lower so it
        // sits below the main quest sprite.
        if (sideQuestSpot == mainQuestSpot)
        {
          optionSprites[2].setPos(xPositions[sideQuestSpot], yOffsets[sideQuestSpot] + 21);
        }
        else
        {
          optionSprites[2].setPos(xPositions[sideQuestSpot], yOffsets[sideQuestSpot]);
        }
      }
      
      Game.statusBar.setTitle(86, 0);
      
      controller = new Controller(this);
  }
  
  private Layout mapData;
  private Layout iconData;
  private Sprite cursor ;
  private Sprite banner;
  private Sprite[] optionSprites;
  private Sprite[] frameSprites;
  private int screenId;
  private int phase;
  private int selection;
  private int subSelection;
  private int confirmedChoice;
  private int mainQuestSpot;
  private int sideQuestSpot;
  private int[] xPositions;
  private int[] yOffsets;
  /**
   * Maps each of the nine slot positions to the layout entry it reads in the constructor; entries
   * 5 to 8 are read out of order.
   */
  static private final int[] SLOT_ORDER = {0, 1, 2, 3, 4, 8, 5, 7, 6};
  // Bit 0 is set once the first input has been received
  static int initFlags = 0;
  /**
   * Set on a phase-0 confirm and read through isFinished; clearChoice resets it.
   */
  private boolean choiceMade = false;
  /**
   * Set by select when a touched option is accepted, which lets the 0x4020 keys confirm that
   * option in phase 0.
   */
  private boolean pendingSelect = false;
  
  public final void release()
  {
    // Sets the title from the constructor back to -1; update and onStart use the fields nulled
    // here, so neither may run after release.
    Game.statusBar.setTitle(-1, 0);
    cursor = null;
    frameSprites = null;
    mapData = null;
  }

  /**
   * Each frame, the cursor is placed first for the current phase. While bit 0 of initFlags is
   * clear, only the banner animates and any input just sets that bit. After that, input drives
   * phase 0 (option list), phase 1 (two-way sub menu) and phase 2 (confirm a save slot).
   */
  public final void update()
  {
    // Where the cursor goes depends on the phase: beside the selected option sprite, on the
    // sub-menu row (rows are 45 pixels apart), or at y 23 or 173 for the confirmed choice.
    if (phase == 0)
    {
      int x = optionSprites[selection].getPosX() - 4;
      int y = optionSprites[selection].getPosY() + 8;
      cursor.setPos(x, y);
    }
    else if (phase == 1)
    {
      cursor.setPos(176, 105 + subSelection * 45);
    }
    else if (phase == 2)
    {
      cursor.setPos(26, confirmedChoice == 0 ? 23 :173);
    }
    
    for (int i = 0; i < frameSprites.length; i++)
    {
      frameSprites[i].advanceFrame();
    }
    
    for (int i = 0; i < optionSprites.length; i++)
    {
      optionSprites[i].advanceFrame();
    }
    
    cursor.advanceFrame();
    
    // Because of the early return, nothing below runs until the first tap or 0x4020 key press;
    // that press switches the status bar tabs and sets bit 0.
    if ((initFlags & 0x1) == 0)
    {
      banner.advanceFrame();
      
      if (Controller.consumeTap() || (Game.keysPressed & 0x4020) != 0)
      {
        Game.statusBar.setTabs(72, 73);
        initFlags |= 1;
      }
      
      return;
    }
    
    if (phase == 0)
    {
      // In phase 0, key 0x8000 sends code 0 to the owner and leaves the phase unchanged.
      if ((Game.keysPressed & 0x8000) != 0)
      {
        owner.onPointer(4, 0);
        Game.playSound(4, false);
        return;
      }
      
      // A confirm comes from 0x10000, or from the 0x4020 keys after select accepted a touched
      // option. Option 0 opens the sub menu; options 1 and 2 go to phase 2 with confirmedChoice 0
      // for the main quest and 1 for the side quest.
      if ((pendingSelect && (Game.keysPressed & 0x4020) != 0) || (Game.keysPressed & 0x10000) != 0)
      {
        choiceMade = true;
        controller.clearAll();
        
        if (selection == 0)
        {
          subSelection = 0;
          phase = 1;
          Game.playSound(3, false);
        }
        else if (selection == 1 || selection == 2)
        {
          Game.statusBar.setTabs(243, 73);
          phase = 2;
          confirmedChoice = selection - 1;
          // Resets the GameScreen name scrolls before the save is loaded.
          GameScreen.descriptionY = -1000;
          GameScreen.sideDescriptionY = -1000;
          Game.playSound(3, false);
        }
      }
      
      else if ((Game.keysPressed & 0x1010) != 0 || (Game.keysPressed & 0x404) != 0)
      {
        // Moving back wraps around and skips options with no quest. From 0 it goes to -1, then 3,
        // then 2, then to 1 if there is no side quest and to 0 if there is no main quest either,
        // so option 3 is never left selected.
        selection--;
        if (selection < 0)
        {
          selection = 3;
        }
        
        if (selection == 3)
        {
          selection = 2;
        }
        
        if (selection == 2 && sideQuestSpot < 0)
        {
          selection--;
        }
        
        if (selection == 1 && mainQuestSpot < 0)
        {
          selection = 0;
        }
        Game.playSound(5, false);
      }
      
      else if ((Game.keysPressed & 0x2040) != 0 || (Game.keysPressed & 0x900) != 0)
      {
        // Moving forward from 0 goes to 1, moves on to 2 without a main quest and to 3 without a
        // side quest, and 3 wraps back to 0.
        selection++;
        if (selection > 3)
        {
          selection = 0;
        }
        
        if (selection == 1 && mainQuestSpot < 0)
        {
          selection++;
        }
        
        if (selection == 2 && sideQuestSpot < 0)
        {
          selection++;
        }
        
        if (selection == 3)
        {
          selection = 0;
        }
        Game.playSound(5, false);
      }
    }
    
    
    else if (phase == 1)
    {
      if ((Game.keysPressed & 0x8000) != 0)
      {
        phase = 0;
        controller.clearAll();
        return;
      }
      
      // Row 0 sends code 2 and row 1 sends code 3 to the owner; the screen stays in phase 1.
      if ((Game.keysPressed & 0x4020) != 0 || (Game.keysPressed & 0x10000) != 0)
      {
        int code;
        if (subSelection == 0)
        {
          code = 1;
        }
        else
        {
          code = 2;
        }
        
        owner.onPointer(4, code + 1);
        return;
      }
      
      // Both the up and the down key groups just toggle between the two rows.
      if ((Game.keysPressed & 0x404) != 0)
      {
        if (subSelection == 0)
        {
          subSelection = 1;
          return;
        }
        
        else
        {
          subSelection = 0;
          return;
        }
      }
      
      if ((Game.keysPressed & 0x900) != 0)
      {
        if (subSelection == 0)
        {
          subSelection = 1;
          return;
        }
        
        else
        {
          subSelection = 0;
          return;
        }
      }
      
      // These keys return to the option list without clearing the controller, unlike the 0x8000
      // cancel.
      if ((Game.keysPressed & 0x1010) != 0 || (Game.keysPressed & 0x2040) != 0)
      {
        phase = 0;
        return;
      }
    }
    
    else if (phase == 2)
    {
              // Cancel
      if ((Game.keysPressed & 0x8000) != 0)
      {
        Game.statusBar.setTabs(72, 73);
        phase = 0;
        return;
      }
      
      // The confirm is accepted only while the chosen quest still exists. A touch in the top 336
      // pixels or a confirm key sends code 100 for the main quest or 101 for the side quest.
      if ((confirmedChoice == 0 && Game.gameData.getMainQuest() >= 0) ||
          (confirmedChoice == 1 && Game.gameData.getSideQuest() >= 0))
      {
        if (Controller.inScreen(0, 0, Game.WIDTH, 336) || (Game.keysPressed & 0x4020) != 0 || (Game.keysPressed & 0x10000) != 0)
        {
          owner.onPointer(4, confirmedChoice + 100);
          Game.playSound(3, false);
        }
      }
    }
  }

  /**
   * Drawing order gives the layering: map frames and frame sprite 0, frame sprite 1, the options
   * with their labels, frame sprite 2, icon frame 93, the text label, the sub menu or header, and
   * the cursor, with the banner panel last while waiting for the first input.
   */
  public final void onStart()
  {
    mapData.drawFrame(0, 0, -30, 0);
    mapData.drawFrame(1, 0, -30, 0);
    frameSprites[0].paintAt(Game.graphics, 0, 30);
    mapData.drawFrame(3, 0, -30, 0);
    
              int mainQuestId;
    // mainQuestId keeps the main quest id, so the test on the next branch reuses it.
    if ((mainQuestId = Game.gameData.getMainQuest()) < 0 || mainQuestId >= 106)
    {
      mapData.drawFrame(4, 0, -30, 0);
    }
    
    if (mainQuestId < 0 || mainQuestId >= 107)
    {
      mapData.drawFrame(5, 0, -30, 0);
    }
    
    frameSprites[1].paintAt(Game.graphics, 0, 30);
    
    // An option shows frame 10 only when it is selected in phase 0 after the first input,
    // TouchZone.soundOn is set and no soft key was touched; otherwise it shows frame 8.
    if (phase == 0 && (initFlags & 1) != 0 && selection == 0 && TouchZone.soundOn && !TouchZone.softKeyTouched)
    {
      optionSprites[0].setFrame(10);
    }
    else
    {
      optionSprites[0].setFrame(8);
    }
    optionSprites[0].draw(Game.graphics);
    
    int x = optionSprites[0].getPosX();
    int y = optionSprites[0].getPosY();
    mapData.drawFrame(22, x, y, 0);
    
    if (mainQuestSpot >= 0)
    {
      if (phase == 0 && (initFlags & 1) != 0 && selection == 1 && TouchZone.soundOn && !TouchZone.softKeyTouched)
      {
        optionSprites[1].setFrame(10);
      }
      else
      {
        optionSprites[1].setFrame(8);
      }
      optionSprites[1].draw(Game.graphics);
      
      x = optionSprites[1].getPosX();
      y = optionSprites[1].getPosY();
      mapData.drawFrame(21, x, y, 0);
    }
    
    if (sideQuestSpot >= 0)
    {
      if (phase == 0 && (initFlags & 1) != 0 && selection == 2 && TouchZone.soundOn && !TouchZone.softKeyTouched)
      {
        optionSprites[2].setFrame(10);
      }
      else
      {
        optionSprites[2].setFrame(8);
      }
      optionSprites[2].draw(Game.graphics);
      
      x = optionSprites[2].getPosX();
      y = optionSprites[2].getPosY();
      mapData.drawFrame(20, x, y, 0);
    }
    
    frameSprites[2].paintAt(Game.graphics, 0, 30);
    
    iconData.drawFrame(93, 0, 0, 0);
    
    // The label reverses the spot formula, so spot 3 gives text 128; selection 3 leaves -1 and no
    // label is drawn.
    int labelText = -1;
    if (selection == 0)
    {
      labelText = 125;
    }
    else if (selection == 1)
    {
      labelText = 126 + mainQuestSpot - 1;
    }
    else if (selection == 2)
    {
      labelText = 126 + sideQuestSpot - 1;
    }
    
    if (labelText >= 0)
    {
      Game.text.drawAligned(labelText, 9, 73, 0, 0);
    }
    
    if (phase == 1)
    {
      if (frameSprites[2].isAnimFinished())
      {
        iconData.drawFrame(94, 0, 0, 0);
        
        // When addImageButton returns -1, both rows are still drawn but get no touch areas.
        int buttonId = controller.addImageButton(1, 15, 0, 25, 4, 25, 1, 2);
        for (int i = 0; i < 2; i++)
        {
          if (buttonId != -1)
          {
            // Each row's touch area is 45 pixels tall and starts 11 pixels above its drawn button
            // frame.
            controller.addLayerButton(1, buttonId, 144, iconData.getY(94, 0) + i * 45 -11, iconData.getWidth(94), 45, 0);
          }
          
          if (i == subSelection)
          {
            // While button 1 is pending, the current row blinks, highlighted only in the first 10
            // of every 20 frames; with sound off or a soft key touched it is never highlighted.
            if ((Controller.isPendingId(1) && Controller.pendingActionFrames % 20 >= 10) || (!TouchZone.soundOn || TouchZone.softKeyTouched))
            {
              Controller.drawButtonFrame(Game.graphics, 144, iconData.getY(94, 0) + i * 45, 87, 22, false);
            }
            else
            {
              Controller.drawButtonFrame(Game.graphics, 144, iconData.getY(94, 0) + i * 45, 87, 22, true);
            }
          }
          else
          {
            Controller.drawButtonFrame(Game.graphics, 144, iconData.getY(94, 0) + i * 45, 87, 22, false);
          }
        }
        Game.text.drawAligned(120, iconData.getX(94, 0), iconData.getY(94, 0), 0, 0);
        Game.text.drawAligned(123, iconData.getX(94, 0), iconData.getY(94, 0) + 45, 0, 0);
      }
    }
    else if (phase == 2) 
    {
      GameScreen.drawHeader();
    }
    
    // Effect drawn over every option sprite
    if (phase == 0 && (initFlags & 1) != 0)
    {
      int buttonId = controller.addIconButton(1, 14, 0, 26, 4, 26);
      if (buttonId != -1)
      {
        int w = mapData.getWidth(7);
        int h = mapData.getHeight(7);
        for (int i = 0; i < 4; i++)
        {
          // Each touch area is 1.5 times the size of frame 7 and starts a quarter of that size
          // above and to the left of the option sprite's bounds.
          controller.addLayerButton(1, buttonId, optionSprites[i].getBounds()[0] -  w / 4, optionSprites[i].getBounds()[1] - h / 4, w * 3 / 2, h * 3 / 2, 0);
        }
      }
    }
    
    if (frameSprites[2].isAnimFinished())
    {
      cursor.draw(Game.graphics);
    }
    
    // Until the first input, a panel with two texts and the animated banner is drawn over
    // everything else.
    if ((initFlags & 1) == 0)
    {
      iconData.drawFrame(68, 0, 0, 0);
      Game.text.drawCentered(330, 120, iconData.getY(68, 0) + iconData.getHeight(68) / 2, 0, 3);
      
      Game.text.drawAligned(331, iconData.getX(140, 10), iconData.getY(140, 10), 1, 1);
      
      banner.setPos(iconData.getX(68, 14), iconData.getY(68, 14));
      banner.draw(Game.graphics);
    }

  }
  
  public final void clearChoice()
  {
    choiceMade = false;
  }
  
  public final void onPointer(int x, int y) {}

  /** Nothing is drawn over the menu. */
  public final void onStop() {}
  
  public final int getScreenId()
  {
    return screenId;
  }
  
  /**
   * A touched option is accepted only if it has a quest behind it and is not 3; a rejected option
   * leaves selection unchanged and pendingSelect false, so the confirm keys cannot act on it.
   */
  public final void select(int option)
  {
    pendingSelect = false;
    
    if (mainQuestSpot < 0 && option == 1)
    {
      return;
    }
    
    if (sideQuestSpot < 0 && option == 2)
    {
      return;
    }
    
    if (option == 3)
    {
      return;
    }
    
    pendingSelect = true;
    selection = option;
  }
  
  public final void setSubSelection(int index)
  {
    subSelection = index;
  }
  
  public final boolean isFinished()
  {
    return choiceMade;
  }
}
