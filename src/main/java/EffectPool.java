/**
 * The battle effect images, loaded from the /EFT pack when a battle starts and dropped when it
 * ends: record 0 holds the effect animations, record 1 the shadow drawn under the enemies.
 */
final class EffectPool {
    private static Layout[] images;

    private EffectPool() {
    }

    static void init() {
        // Takes records 0 and 1 of the current battle pack, so BattleScreen.instance must exist
        // when this runs.
        images = new Layout[2];
        for (int i = 0; i < images.length; i++) {
            images[i] = new Layout();
            images[i].load(BattleScreen.instance.getRecord(i), 0);
        }
    }

    static void release() {
        // Between release and the next init, image and shadowImage fail on the dropped array.
        images = null;
    }

    /** Effect image i (0 = the effect animations). */
    static Layout image(int i) {
        return images[i];
    }

    static Layout shadowImage() {
        return images[1];
    }
}
