/**
 * Holds a position, rotation, velocity, acceleration and bounds. The constructor's reset zeroes
 * only the position and rotation components and leaves the other vectors as constructed.
 */
public class Transform2 {
	public Vector3 position = new Vector3();
	public Vector3 rotation = new Vector3();
	public Vector2 velocity = new Vector2();
	public Vector2 acceleration = new Vector2();
	protected Vector2 bounds = new Vector2();
	public int flags = 0;

	Transform2() {
		this.reset();
	}

	public void reset() {
		Vector3 first = this.position;
		Vector3 second = this.position;
		this.position.z = 0;
		second.y = 0;
		first.x = 0;
		first = this.rotation;
		second = this.rotation;
		this.rotation.z = 0;
		second.y = 0;
		first.x = 0;
	}
}
