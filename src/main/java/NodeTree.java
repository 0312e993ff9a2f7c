/**
 * Objects form chains through child, with next starting a nested chain; prev points back to the
 * owner of that chain.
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
				i = i.child) {
			i.release();
			disposeAll(i.next);
		}
	}

	void initAll(GameObject node) {
		GameObject i;
		for (i = node; i != null;
				i = i.child) {
			i.update();
			if (i.renderer != null) {
				i.renderer.update();
			}
			initAll(i.next);
		}
	}

	/**
	 * Despite the names, updateAll calls onStart and renderAll calls onStop on each node.
	 */
	void updateAll(GameObject node) {
		GameObject i;
		for (i = node; i != null;
				i = i.child) {
			i.onStart();
			updateAll(i.next);
		}
	}

	void renderAll(GameObject node) {
		GameObject i;
		for (i = node; i != null;
				i = i.child) {
			i.onStop();
			renderAll(i.next);
		}
	}

	final void addChild(GameObject node) {
		GameObject i;
		if (root == null) {
			root = node;
		} else {
			// Walks to the tail so new nodes keep insertion order.
			for (i = root; i.child != null;
					i = i.child) {
			}
			i.child = node;
			node.parent = i;
		}
	}

	static void attachChild(GameObject node, GameObject owner) {
		GameObject i;
		if (owner.next == null) {
			owner.next = node;
			node.prev = owner;
		} else {
			for (i = owner.next;
					i.child != null;
					i = i.child) {
			}
			i.child = node;
			node.parent = i;
			node.prev = owner;
		}
	}

	/**
	 * Unlinks a node from its chain; only when it was alone there does the owner lose its nested
	 * chain. A removed head hands root or the owner's nested chain to the node after it. The node
	 * is released with its own nested chains; the nodes after it stay on the chain.
	 */
	final void removeNode(GameObject node) {
		boolean alone = true;
		if (node.child != null && node.parent != null) {
			node.parent.child = node.child;
			node.child.parent = node.parent;
			alone = false;
		} else if (node.child != null) {
			node.child.parent = null;
			if (node.prev != null) {
				node.prev.next = node.child;
			} else if (root == node) {
				root = node.child;
			}
			alone = false;
		} else if (node.parent != null) {
			node.parent.child = null;
			alone = false;
		}
		if (alone && node.prev != null) {
			node.prev.next = null;
		}
		node.child = null;
		disposeAll(node);
	}
}
