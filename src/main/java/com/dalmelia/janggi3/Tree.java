package com.dalmelia.janggi3;

//-- opening book tree: one per layout pair, filled by Logo.loadData --//
public class Tree<T> {
	private Node<T> rootElement;

	public Node<T> getRootElement() {
		return rootElement;
	}

	public void setRootElement(Node<T> rootElement) {
		this.rootElement = rootElement;
	}
}
