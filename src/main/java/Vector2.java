/**
 * Holds two mutable int values, x and y, with no methods.
 */
public final class Vector2 {
	public int x;
	public int y;
}
