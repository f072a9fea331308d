// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {
	public static final int RGB = 99;
	private final int width;
	private final int height;

	/**
	 * The format is ignored here; M3G rejects an invalid one.
	 */
	public Image2D(int format, Object image) {
		width = ((Image) image).getWidth();
		height = ((Image) image).getHeight();
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
}
