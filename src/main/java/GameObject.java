abstract class GameObject {
    /**
     * prev/next link siblings and parent/child link the tree; the subclasses here never touch
     * them.
     */
    public GameObject prev;
    public GameObject next;
    public GameObject parent;
    public GameObject child;
    public Controller renderer;

    public abstract void update();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void release();

    public abstract boolean isFinished();

    public abstract void onPointer(int px, int py);
}
