// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class CompositingMode {
	public static final int ALPHA = 64;
	private int blending = 68; // REPLACE, the default

	/**
	 * Any mode is kept; M3G rejects unknown ones.
	 */
	public void setBlending(int mode) { blending = mode; }
	public int getBlending() { return blending; }
	public void setDepthTestEnable(boolean enable) {}
	public void setDepthWriteEnable(boolean enable) {}
	public void setAlphaWriteEnable(boolean enable) {}
}
