/**
 * Five parallel slots. An ids value of -1 marks a slot as unused.
 */
public final class EntryTable
{
  boolean visible;
  boolean dirty;
  int count;
  int cursor;
  int focus;
  int size;
  int step;
  int[] ids = new int[5];
  int[] timers = new int[5];
  int[] hp = new int[5];
  int[] mp = new int[5];
  short[] xs = new short[5];
  short[] ys = new short[5];
  short[] hp2 = new short[5];
  short[] widths = new short[5];
  short[] heights = new short[5];
  short[] frames = new short[5];
  short[] states = new short[5];
  private short[] head = new short[5];
  private short[] tail = new short[5];
  private short[] levels = new short[5];
  private short[] angles = new short[5];
  boolean[] alive = new boolean[5];
  boolean[] hidden = new boolean[5];
  boolean[] flipped = new boolean[5];
  boolean[] locked = new boolean[5];
  boolean[] ready = new boolean[5];
  boolean[] done = new boolean[5];
  boolean[] looping = new boolean[5];

  /**
   * Clears the per-slot state only. ids, head, tail, count and focus keep their values.
   */
  public final void clearSlots()
  {
    size = 0;
    for (int i = 0; i < 5; i++)
    {
      timers[i] = 0;
      hp[i] = 0;
      mp[i] = 0;
      alive[i] = false;
      hidden[i] = false;
      flipped[i] = false;
      locked[i] = false;
      ready[i] = false;
      done[i] = false;
      looping[i] = false;
      levels[i] = 0;
      angles[i] = 0;
      states[i] = 0;
      frames[i] = 0;
      xs[i] = 0;
      ys[i] = 0;
      widths[i] = 0;
      heights[i] = 0;
      hp2[i] = 0;
    }
    visible = false;
    dirty = false;
  }

  /**
   * Full reset: every slot is marked unused with tail -1, focus becomes -1, and the per-slot state
   * is then cleared.
   */
  public final void resetAll()
  {
    step = 0;
    count = 0;
    focus = -1;
    visible = false;
    dirty = false;
    for (int i = 0; i < 5; i++) {
      ids[i] = -1;
      head[i] = 0;
      tail[i] = ((short)-1);
    }
    clearSlots();
  }
}
