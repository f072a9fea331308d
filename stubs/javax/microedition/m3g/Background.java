// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class Background {
	private int color;

	public void setColor(int argb) { color = argb; }
	public int getColor() { return color; }
	/**
	 * Ignored here; in M3G it turns color clearing off.
	 */
	public void setColorClearEnable(boolean enable) {}
}
