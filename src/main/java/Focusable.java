interface Focusable {
    /**
     * unitSizes[i] equals the length of slotOffsets[i], so keep both arrays in step.
     */
    byte[] unitSizes = {
        1, 2, 2, 3, 3, 3, 4
    };
    int[][] slotOffsets = {
        {
            0
        }, {
            0, 0
        }, {
            0, 1
        }, {
            0, 1, 1
        }, {
            0, 0, 1
        }, {
            0, 0, 0
        }, {
            0, 0, 1, 1
        }
    };
    /**
     * Damage percent by attack and target element, 6 by 6, indexed through elementIndex.
     */
    int[] affinity = {
        100, 100, 100, 100, 100, 100, 100, 100, 100, 200,
        30, 100, 100, 100, 100, 100, 200, 30, 100, 30,
        100, 100, 100, 200, 100, 200, 30, 100, 100, 100,
        100, 100, 200, 30, 100, 100
    };
    int[] elementIndex = {
        2, 1, 4, 5, 3, 0
    };
    /**
     * Slot positions as flat x,y pairs; Board reads the run of each formation pattern.
     */
    int[] slotPositions = {
        44, 175, 52, 145
        , 36, 202, 84, 165
        , 28, 192, 84, 165
        , 44, 135, 28, 205
        , 84, 135, 68, 205
        , 28, 165, 84, 125
        , 60, 165, 28, 205
        , 100, 155, 76, 205
        , 44, 135, 20, 185
    };
    /**
     * Flat pairs of values, six pairs in all.
     */
    int[] positions = {
        164, 125, 172, 165, 180, 205, 204, 125, 212, 165, 220, 205
    };
}
