// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class Appearance {
	private Texture2D texture;

	/**
	 * One texture is kept for every index; M3G keeps one per unit.
	 */
	public void setTexture(int index, Texture2D texture) { this.texture = texture; }
	public Texture2D getTexture(int index) { return texture; }
	public void setMaterial(Material material) {}
	public void setPolygonMode(PolygonMode polygonMode) {}
	public void setCompositingMode(CompositingMode compositingMode) {}
}
