import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the records of one resource in order, forward only. Each record is a 4-byte big-endian
 * length followed by that many bytes; the resource is just the records one after another.
 * image.dat holds 10 PNG records, carmdl.dat 4 model records, cartex.dat 8 PNG records.
 */
final class DataReader {
    private final DataInputStream in;

    /**
     * Opens /name from the jar.
     */
    DataReader(String name) {
        in = new DataInputStream(getClass().getResourceAsStream("/" + name));
    }

    byte[] readBytes() throws IOException {
        // A record cut short ends in an EOFException from readInt or readFully.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    void skip() throws IOException {
        in.skipBytes(in.readInt());
    }

    /**
     * Copies the next record into buf and returns its length.
     */
    int readChunk(byte[] buf) throws IOException {
        int length = in.readInt();
        in.readFully(buf, 0, length);
        return length;
    }

    void skipChunk() throws IOException {
        skip();
    }

    void close() throws IOException {
        in.close();
    }
}
