// Stand-in for the phone's M3G renderer (JSR 184): it draws nothing and keeps what is set.
package javax.microedition.m3g;

public class Camera extends Node {
	public void setParallel(float fovy, float aspectRatio, float near, float far) {}
	/**
	 * Both ignored; M3G keeps the projection and checks the arguments.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {}
}
