// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class Light extends Node {
	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;
	private float intensity = 1.0f;

	/**
	 * Mode and color are ignored; M3G keeps both.
	 */
	public void setMode(int mode) {}
	public void setColor(int rgb) {}
	public void setIntensity(float intensity) { this.intensity = intensity; }
	public float getIntensity() { return intensity; }
}
