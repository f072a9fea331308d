// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class Graphics3D {
	private static final Graphics3D instance = new Graphics3D();

	public static Graphics3D getInstance() { return instance; }
	public void bindTarget(Object target) {}
	public void bindTarget(Object target, boolean depthBuffer, int hints) {}
	public void releaseTarget() {}
	public void setViewport(int x, int y, int width, int height) {}
	public void setCamera(Camera camera, Transform transform) {}
	public void resetLights() {}
	/**
	 * This stub always returns 0, whereas M3G returns each added light's index.
	 */
	public int addLight(Light light, Transform transform) { return 0; }
	public void clear(Background background) {}
	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {}
	public void render(World world) {}
}
