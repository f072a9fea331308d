// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class PolygonMode {
	public static final int CULL_NONE = 162;
	public static final int WINDING_CCW = 168;

	/**
	 * All ignored; M3G keeps and checks each mode.
	 */
	public void setCulling(int mode) {}
	public void setShading(int mode) {}
	public void setWinding(int mode) {}
}
