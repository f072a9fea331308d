// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

// Keeps its translation, its orientation (a quaternion), its rendering flag and scope.
public class Node {
	Group parent;
	private final float[] translation = new float[3];
	private float qw = 1, qx, qy, qz;
	private boolean renderingEnabled = true;
	private int scope = -1;

	public Group getParent() { return parent; }

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void getTranslation(float[] xyz) { System.arraycopy(translation, 0, xyz, 0, 3); }

	public void setOrientation(float angle, float ax, float ay, float az) {
		qw = 1;
		qx = qy = qz = 0;
		postRotate(angle, ax, ay, az);
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero-length axis is silently ignored here, also when setOrientation calls this; M3G
		// throws IllegalArgumentException when the axis is zero and the angle nonzero.
		if (len == 0) {
			return;
		}
		double half = Math.toRadians(angle) / 2;
		float s = (float) Math.sin(half) / len;
		float rw = (float) Math.cos(half), rx = ax * s, ry = ay * s, rz = az * s;
		float w = qw * rw - qx * rx - qy * ry - qz * rz;
		float x = qw * rx + qx * rw + qy * rz - qz * ry;
		float y = qw * ry - qx * rz + qy * rw + qz * rx;
		float z = qw * rz + qx * ry - qy * rx + qz * rw;
		qw = w;
		qx = x;
		qy = y;
		qz = z;
	}

	// angle in degrees, then the axis
	public void getOrientation(float[] angleAxis) {
		float s = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
		angleAxis[0] = (float) Math.toDegrees(2 * Math.atan2(s, qw));
		angleAxis[1] = s == 0 ? 0 : qx / s;
		angleAxis[2] = s == 0 ? 0 : qy / s;
		angleAxis[3] = s == 0 ? 0 : qz / s;
	}

	public void setRenderingEnable(boolean enable) { renderingEnabled = enable; }
	public boolean isRenderingEnabled() { return renderingEnabled; }
	public void setScope(int scope) { this.scope = scope; }
	public int getScope() { return scope; }
}
