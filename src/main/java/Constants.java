/**
 * Shared icon tables.
 */
final class Constants {
    /**
     * Icon offset of each element 0..4, added to the first element icon frame (37 on the UI
     * sheets). Element 5 means none and has no icon.
     */
    static final int[] elementIcons = {0, 1, 2, 3, 4};

    /**
     * Holds only static tables and is never instantiated.
     */
    private Constants() {
    }
}
