/**
 * Objects form chains through nextSibling, with firstChild starting a nested chain; owner points
 * back to the owner of that chain.
 */
public final class NodeTree {
	GameObject root;

	NodeTree() {
	}

	/**
	 * Releases a whole chain and every nested chain, depth first.
	 */
	private void disposeAll(GameObject node) {
		GameObject i;
		for (i = node; i != null;
				i = i.nextSibling) {
			i.release();
			disposeAll(i.firstChild);
		}
	}

	void updateAll(GameObject node) {
		GameObject i;
		for (i = node; i != null;
				i = i.nextSibling) {
			i.update();
			if (i.controller != null) {
				i.controller.update();
			}
			updateAll(i.firstChild);
		}
	}

	void startAll(GameObject node) {
		GameObject i;
		for (i = node; i != null;
				i = i.nextSibling) {
			i.onStart();
			startAll(i.firstChild);
		}
	}

	void stopAll(GameObject node) {
		GameObject i;
		for (i = node; i != null;
				i = i.nextSibling) {
			i.onStop();
			stopAll(i.firstChild);
		}
	}

	final void addChild(GameObject node) {
		GameObject i;
		if (root == null) {
			root = node;
		} else {
			// Walks to the tail so new nodes keep insertion order.
			for (i = root; i.nextSibling != null;
					i = i.nextSibling) {
			}
			i.nextSibling = node;
			node.prevSibling = i;
		}
	}

	static void attachChild(GameObject node, GameObject owner) {
		GameObject i;
		if (owner.firstChild == null) {
			owner.firstChild = node;
			node.owner = owner;
		} else {
			for (i = owner.firstChild;
					i.nextSibling != null;
					i = i.nextSibling) {
			}
			i.nextSibling = node;
			node.prevSibling = i;
			node.owner = owner;
		}
	}

	/**
	 * Unlinks a node from its chain; only when it was alone there does the owner lose its nested
	 * chain. A removed head hands root or the owner's nested chain to the node after it. The node
	 * is released with its own nested chains; the nodes after it stay on the chain.
	 */
	final void removeNode(GameObject node) {
		boolean alone = true;
		if (node.nextSibling != null && node.prevSibling != null) {
			node.prevSibling.nextSibling = node.nextSibling;
			node.nextSibling.prevSibling = node.prevSibling;
			alone = false;
		} else if (node.nextSibling != null) {
			node.nextSibling.prevSibling = null;
			if (node.owner != null) {
				node.owner.firstChild = node.nextSibling;
			} else if (root == node) {
				root = node.nextSibling;
			}
			alone = false;
		} else if (node.prevSibling != null) {
			node.prevSibling.nextSibling = null;
			alone = false;
		}
		if (alone && node.owner != null) {
			node.owner.firstChild = null;
		}
		node.nextSibling = null;
		disposeAll(node);
	}
}
