/*
 * Holds an M3G vertex buffer together with the triangle strips that index it.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

final class MeshData {
    public VertexBuffer vertices;
    public TriangleStripArray strips;
}
