/**
 * Adds copying and num/den scaling, truncated toward zero, to Point3.
 */
public final class Vector3 extends Point3 {
	final void copyFrom(Vector3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}
	final void scale(int num, int den) {
		x = x * num / den;
		y = y * num / den;
		z = z * num / den;
	}
}
