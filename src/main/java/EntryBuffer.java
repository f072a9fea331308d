/*
 * Keeps a four-slot vector of entries and two int words, flags and mask; reset zeroes both words
 * and clearFlagBits clears the same bits in each.
 */
import java.util.Vector;

final class EntryBuffer {
	Vector entries = new Vector(4);
	int flags;
	int mask;

	public EntryBuffer() {
	}

	public final void reset() {
		this.flags = 0;
		this.mask = 0;
	}

	public final void clearFlagBits() {
		this.flags &= -393217;
		this.mask &= -393217;
	}

	public final int getMask() {
		return this.mask;
	}
}
