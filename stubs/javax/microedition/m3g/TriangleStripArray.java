// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	/**
	 * Arguments are dropped; M3G checks the indices and strip lengths.
	 */
	public TriangleStripArray(int[] indices, int[] stripLengths) {}
	public TriangleStripArray(int firstIndex, int[] stripLengths) {}
}
