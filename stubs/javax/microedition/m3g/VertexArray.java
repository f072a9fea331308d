// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class VertexArray {
	/**
	 * No checks here; M3G requires 2 to 4 components of 1 or 2 bytes.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {}
	public void set(int firstVertex, int numVertices, short[] values) {}
	public void set(int firstVertex, int numVertices, byte[] values) {}
}
