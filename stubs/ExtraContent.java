import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vendor content portal that phone builds link in: it offers one piece of extra
 * content when the app descriptor announces one for the language (property EXTRA-CONTENT-<lang>,
 * whose value is the content's name), and shows it on a screen of its own until a soft key goes
 * back. Only the members the game calls.
 */
public class ExtraContent extends Canvas {
	private final MIDlet midlet;
	private final int leftKey;
	private final int rightKey;
	private final String name;
	private Displayable back;

	/**
	 * The five layout numbers after the soft key codes are taken as the portal takes them; this
	 * stand-in draws with the system font and does not use them.
	 */
	public ExtraContent(MIDlet midlet, int leftKey, int rightKey, int a, int b, int c, int d, int e, String language) {
		this.midlet = midlet;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.name = findFile(midlet, language);
	}

	public static String findFile(MIDlet midlet, String language) {
		return midlet.getAppProperty("EXTRA-CONTENT-" + language);
	}

	public void show(Displayable screen) {
		back = screen;
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString(name, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == leftKey || keyCode == rightKey) {
			Display.getDisplay(midlet).setCurrent(back);
		}
	}
}
