public final class Region {
    /**
     * The rectangle origin and size that go with the cells array.
     */
    int x, y;
    int width, height;
    int[] cells;
}
