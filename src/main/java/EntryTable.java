/**
 * Holds one battle's results as five parallel slots plus totals. Each slot has a target id,
 * damage, heals, a hit level, flags such as critical, missed and knocked out, and a counter for
 * each status ailment. resetAll sets every id and focus to -1, zeroes earnedGold and actionKind,
 * and sets head to 0 and tail to -1. It then calls clearSlots, which zeroes size and every
 * per-slot value and clears both running flags. Neither method touches earnedExp, drops, dropCount
 * or freeCast, so these carry over until the caller resets them.
 */
public final class EntryTable
{
  boolean popupsRunning;
  boolean effectsRunning;
  int actionKind;
  int earnedExp;
  int focus;
  int size;
  int earnedGold;
  /** Item ids dropped by defeated enemies in this battle, dropCount of them. */
  int[] drops = new int[5];
  int dropCount;
  /** Per slot: casts that cost no MP. */
  int[] freeCast = new int[5];
  int[] ids = new int[5];
  int[] damage = new int[5];
  int[] heals = new int[5];
  int[] hitLevels = new int[5];
  short[] poison = new short[5];
  short[] paralysis = new short[5];
  short[] sleep = new short[5];
  short[] silence = new short[5];
  short[] confusion = new short[5];
  short[] blindness = new short[5];
  short[] curse = new short[5];
  private short[] head = new short[5];
  private short[] tail = new short[5];
  private short[] levels = new short[5];
  private short[] angles = new short[5];
  boolean[] critical = new boolean[5];
  boolean[] targeted = new boolean[5];
  boolean[] healing = new boolean[5];
  boolean[] applied = new boolean[5];
  boolean[] missed = new boolean[5];
  boolean[] knockedOut = new boolean[5];
  boolean[] immune = new boolean[5];

  /**
   * Clears the per-slot state only. ids, head, tail, actionKind and focus keep their values.
   */
  public final void clearSlots()
  {
    size = 0;
    for (int i = 0; i < 5; i++)
    {
      damage[i] = 0;
      heals[i] = 0;
      hitLevels[i] = 0;
      critical[i] = false;
      targeted[i] = false;
      healing[i] = false;
      applied[i] = false;
      missed[i] = false;
      knockedOut[i] = false;
      immune[i] = false;
      levels[i] = 0;
      angles[i] = 0;
      curse[i] = 0;
      blindness[i] = 0;
      poison[i] = 0;
      paralysis[i] = 0;
      silence[i] = 0;
      confusion[i] = 0;
      sleep[i] = 0;
    }
    popupsRunning = false;
    effectsRunning = false;
  }

  public final void resetAll()
  {
    earnedGold = 0;
    actionKind = 0;
    focus = -1;
    popupsRunning = false;
    effectsRunning = false;
    for (int i = 0; i < 5; i++) {
      ids[i] = -1;
      head[i] = 0;
      tail[i] = ((short)-1);
    }
    clearSlots();
  }
}
