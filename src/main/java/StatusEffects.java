/**
 * Tracks up to seven status effects on one sprite in parallel id and stage arrays, and shows one
 * icon for them. add loads the shared icon layout on first use, drops one entry of each of ids 3,
 * 4, 5, 7, 8 and 9, appends the new id at stage 1 and refreshes the icon. startTurn advances or
 * expires each entry by a random roll. update picks the icon frame and places the icon at the
 * owner's marker module, or at the owner's sprite height when there is none.
 */
public final class StatusEffects
{

	Sprite owner;
	Sprite icon;
	/**
	 * Shared by every instance and loaded once from record 15 on the first add.
	 */
	static Layout icons;
	/**
	 * Buffer that removeAt copies the tail into before copying it back one place earlier.
	 */
	private int[] scratch;
	int[] ids;
	private int[] stages;
	int count;
	/**
	 * Frame to show; 0 means show the newest id.
	 */
	int current;
  
	StatusEffects(Sprite owner)
	{
		this.owner = owner;
		ids = new int[7];
		stages = new int[7];
		scratch = new int[7];
	}
  
	public final boolean has(int id)
	{
    for (int k = 0; k < count; k++)
    {
      if (id == ids[k])
      {
        return true;
      }
    }
    return false;
	}

	public final boolean hasAny()
	{
		if (count > 0)
		{
      return true;
		}

    return false;
	}

	private void placeSprite()
	{
		int anim = owner.getAnimNo();
		int animFrame = owner.getFrameNo();
		int[] bounds = owner.getBounds();
		Layout layout = owner.animSet;
    Layout layout2 = layout;
    // x adds the owner's offset for its current animation frame; y starts from bounds[3] of the
    // owner.
    int x = owner.getPosX() + layout2.frameOffsets[layout2.animStarts[anim] + animFrame];
    layout = owner.animSet;
    int y = bounds[3];
    int offset = BattleScreen.spriteHeight(owner);
    layout2 = layout;
    int animLength = layout2.frameCount(anim);
    int markerFrame = -1;
    int frameIndex = 0;
    // Find the first frame of the animation that holds a module of type 5
    do
    {
      if (markerFrame != -1 || frameIndex >= animLength)
      {
        break;
      }

      int frameId = layout2.getAnimFrame(anim, frameIndex);
      int partCount = layout2.getModuleCount(frameId);
      
      for (int l = 0; l < partCount && markerFrame == -1; l++)
      {
      int module;
      if ((module = layout2.getModuleIndex(frameId, l)) >= 0 && (layout2.moduleTypes[module] & 0xff) == 5)
      {
      	markerFrame = frameId;
      }
      }
      
      frameIndex++;
    } while (true);

    // With a marker frame, the lift is the negated y of that frame's first entry; without one, the
    // owner's sprite height is used.
    if (markerFrame >= 0)
    {
      offset = -owner.animSet.getY(markerFrame, 0);
    }
    
    icon.setPos(x, y - offset);
	}

  public final void add(int id /*effect type*/)
  {
    if (icon == null)
    {
      if (icons == null)
      {
        byte[] data = BattleScreen.instance.getRecord(15);
        icons = new Layout();
        icons.load(data, 0);
      }
      icon = new Sprite(icons, 0, 0);
      placeSprite();
    }
    // clear runs before appending, so any earlier entry of ids 3, 4, 5, 7, 8 or 9 is dropped,
    // including an earlier copy of the id being added; other ids can stack.
    clear();
    ids[count] = id;
    stages[count] = 1;
    count++;
    update();
  }

  public final void remove(int id)
  {
    for (int k = 0; k < count; k++)
    {
      if (id == ids[k])
      {
        removeAt(k);
        return;
      }
    }
  }

  public final void clear()
  {
    remove(3);
    remove(4);
    remove(5);
    remove(7);
    remove(8);
    remove(9);
  }

  private void removeAt(int i)
  {
    // Entries after i move one place left through scratch, then the slots from count-1 upward are
    // zeroed.
    System.arraycopy(ids, i + 1, scratch, 0, 7 - (i + 1));
    System.arraycopy(scratch, 0, ids, i, 7 - (i + 1));
    for (int k = count - 1; k < ids.length; k++) {
      ids[k] = 0;
    }

    System.arraycopy(stages, i + 1, scratch, 0, 7 - (i + 1));
    System.arraycopy(scratch, 0, stages, i, 7 - (i + 1));
    for (int k = count - 1; k < stages.length; k++) {
      stages[k] = 0;
    }

    count--;
  }

  public final boolean startTurn()
  {
	boolean removed = false;
    for (int i = 0; i < count; i++)
    {
      int limit = 0;
      // The stage sets the limit: 100 at stage 1 (0 for id 6), 70 at stage 2, 50 at stage 3 and 0
      // after that. A roll at or below the limit advances the stage, so a stage-2 effect rolling
      // 80 is removed; after a removal i steps back so the shifted next entry is checked.
      switch (stages[i])
      {
      case 1:
        if (ids[i] != 6) {
          limit = 100;
        }
        break;
      case 2:
        limit = 70;
        break;
      case 3:
        limit = 50;
      }

      if (BattleScreen.randomBelow(100) <= limit)
      {
        stages[i] += 1;
      }
      else
      {
        removeAt(i);
        i--;
        removed = true;
      }
    }

    // Returns whether any entry expired this turn.
    return removed;
  }

  public final void update()
  {
    if (count == 0) {
      return;
    }

    // The old icon area is marked dirty before the frame or position changes.
    BattleScreen.markDirty(icon.getBounds());
    // With current 0, the sprite shows the most recently added id, which is used as the frame
    // number.
    if (current == 0) {
      if (icon.getFrameNo() != ids[count - 1])
      {
        icon.setFrame(ids[count - 1]);
      }
    }
    else if (icon.getFrameNo() != current) {
      icon.setFrame(current);
    }

    placeSprite();
    icon.advanceFrame();
  }
  
}
