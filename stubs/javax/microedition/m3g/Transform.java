// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

// A 4x4 matrix, row-major.
public class Transform {
	private final float[] m = new float[16];

	public Transform() { setIdentity(); }

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1 : 0;
		}
	}

	public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero axis leaves the matrix unchanged in this stub, while M3G throws
		// IllegalArgumentException if the angle is nonzero.
		if (len == 0) {
			return;
		}
		float x = ax / len, y = ay / len, z = az / len;
		double r = Math.toRadians(angle);
		float c = (float) Math.cos(r), s = (float) Math.sin(r), t = 1 - c;
		postMultiply(new float[] {
			t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
			0, 0, 0, 1 });
	}

	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
				}
			}
		}
		System.arraycopy(r, 0, m, 0, 16);
	}
}
