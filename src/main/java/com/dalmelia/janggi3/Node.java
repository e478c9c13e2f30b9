package com.dalmelia.janggi3;

import java.util.ArrayList;
import java.util.List;

//-- a book move and its replies --//
public class Node<T> {
	private final T data;
	private Node<T> parent;
	private final List<Node<T>> children = new ArrayList<>();

	public Node(T data) {
		this.data = data;
	}

	/**
	 * Hangs child under this node and returns it, so a reader can descend in one step.
	 */
	public Node<T> addChild(Node<T> child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	public Node<T> getParent() {
		return parent;
	}

	/**
	 * The root is at depth 0.
	 */
	public int getDepth() {
		int depth = 0;
		for (Node<T> p = parent; p != null; p = p.parent) depth++;
		return depth;
	}

	public int getNumberOfChildren() {
		return children.size();
	}

	public Node<T> getChildAt(int index) {
		return children.get(index);
	}

	public T getData() {
		return data;
	}
}
