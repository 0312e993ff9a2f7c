public final class Region {
    /**
     * An encounter: type (2 starts the tutorial) and turn limit (0 for none), the battle result,
     * the enemy pattern and the packed enemy ids (id * 10 + level).
     */
    int type, turn;
    int result, pattern;
    int[] enemyIds;
}
