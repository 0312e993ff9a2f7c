abstract class GameObject {
    /**
     * NodeTree links: prevSibling/nextSibling chain the nodes of one level, firstChild starts the
     * nested chain of this node, and owner is the node whose nested chain holds this one.
     */
    public GameObject owner;
    public GameObject firstChild;
    public GameObject prevSibling;
    public GameObject nextSibling;
    public Controller controller;

    public abstract void update();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void release();

    public abstract boolean isFinished();

    public abstract void onPointer(int px, int py);
}
