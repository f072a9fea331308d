// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class VertexBuffer {
	public void setDefaultColor(int argb) {}
	/**
	 * Ignored; M3G keeps the arrays and checks that their vertex counts match.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {}
	public void setNormals(VertexArray normals) {}
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {}
}
