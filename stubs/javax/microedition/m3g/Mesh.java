// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class Mesh extends Node {
	private final VertexBuffer vertices;
	private final Appearance appearance;

	/**
	 * The triangles are dropped and one appearance serves every index.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
		this.vertices = vertices;
		this.appearance = appearance;
	}

	public VertexBuffer getVertexBuffer() { return vertices; }
	public Appearance getAppearance(int index) { return appearance; }
}
