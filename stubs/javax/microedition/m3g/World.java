// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class World extends Group {
	private Background background;
	private Camera activeCamera;

	public void setBackground(Background background) { this.background = background; }
	public Background getBackground() { return background; }
	/**
	 * A null camera is kept here; M3G throws for it.
	 */
	public void setActiveCamera(Camera camera) { activeCamera = camera; }
	public Camera getActiveCamera() { return activeCamera; }
}
