// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private final Vector<Node> children = new Vector<Node>();

	public void addChild(Node child) {
		// A node with a parent is moved here; M3G throws for it instead.
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		children.addElement(child);
		child.parent = this;
	}

	// A null or foreign node is ignored, as the real removeChild does.
	public void removeChild(Node child) {
		if (child != null && children.removeElement(child)) {
			child.parent = null;
		}
	}

	public int getChildCount() { return children.size(); }
	public Node getChild(int index) { return children.elementAt(index); }
}
