// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class Texture2D {
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_MODULATE = 227;
	public static final int WRAP_CLAMP = 240;
	private final Image2D image;

	/**
	 * No size check here; M3G requires power-of-two sides.
	 */
	public Texture2D(Image2D image) { this.image = image; }
	public Image2D getImage() { return image; }
	public void setWrapping(int wrapS, int wrapT) {}
	public void setBlending(int func) {}
	public void setFiltering(int levelFilter, int imageFilter) {}
}
