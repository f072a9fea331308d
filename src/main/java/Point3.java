/**
 * Three mutable int coordinates, given by the constructor or left at zero.
 */
public class Point3 {
	public int x;
	public int y;
	public int z;

	Point3() {
	}

	Point3(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
