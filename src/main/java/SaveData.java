/*
 * Keeps a 120-byte image of settings and records in memory, mirrored to record 1 of one record
 * store. saveAll serialises Config into the buffer and save writes it out; load fills the buffer
 * from the store and applyLoaded copies it back into Config. loadOrInit chooses between these two
 * paths.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData {
	/**
	 * Layout: byte 0, four pairs of 8-byte fields (1 to 64), six 8-byte fields (65 to 112), then
	 * seven single bytes (113 to 119), giving exactly 120 bytes.
	 */
	private static byte[] buffer = new byte[120];
	SaveData() {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}
	/**
	 * The store is created when missing. The first save adds the record, which becomes ID 1, and
	 * later saves overwrite it. Returns false when space is short or any call throws.
	 */
	public static boolean save() {
		boolean success = true;
		try {
			RecordStore rs = RecordStore.openRecordStore("RidgeRacer", true);
			if (rs.getNumRecords() == 0) {
				if (rs.getSizeAvailable() >= buffer.length) {
					rs.addRecord(buffer, 0, buffer.length);
				} else {
					success = false;
				}
			} else {
				rs.setRecord(1, buffer, 0, buffer.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	private static boolean load() {
		boolean success = true;
		try {
			RecordStore rs = RecordStore.openRecordStore("RidgeRacer", false);
			// A record shorter than 120 bytes throws partway through the copy, leaving the buffer
			// partly overwritten and returning false.
			byte[] record = rs.getRecord(1);
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = record[i];
			}
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			success = false;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	private static int readByte(int offset) {
		// Sign-extends, so a stored 0xFF reads as -1.
		return (int) buffer[offset];
	}
	private static void writeByte(int offset, int value) {
		buffer[offset] = (byte) (value & 0xFF);
	}
	// reads an 8-byte big-endian field; only the low 32 bits are kept
	private static int readLong(int offset) {
		int result = 0;
		for (int i = 0; i < 8; i++) {
			result = (result << 8) | (int) (buffer[offset + i] & 0xFF);
		}
		return result;
	}
	/**
	 * Big-endian with arithmetic shifts, so the upper four bytes repeat the sign. For example -1
	 * writes eight 0xFF bytes, and 0x01020304 writes 00 00 00 00 01 02 03 04.
	 */
	private static void writeLong(int offset, int value) {
		for (int i = 7; i >= 0; i--) {
			buffer[offset + i] = (byte) (value & 0xFF);
			value = value >> 8;
		}
	}
	public static void loadOrInit() {
		// When nothing can be loaded, the current Config values become the first stored record.
		if (!load()) {
			System.gc();
			saveAll();
			System.gc();
			save();
			System.gc();
		} else {
			applyLoaded();
		}
	}
	private static void applyLoaded() {
		Config.languageIndex = readByte(0);
		int offset = 1;
		for (int i = 0; i < 4; i++) {
			Config.bestLaps[i] = readLong(offset);
			offset += 8;
			Config.bestTimes[i] = readLong(offset);
			offset += 8;
		}
		for (int i = 0; i < 6; i++) {
			Config.rankings[i] = readLong(offset);
			offset += 8;
		}
		Config.car = readByte(offset++);
		Config.transmission = readByte(offset++);
		Config.course = readByte(offset++);
		Config.controls = readByte(offset++);
		Config.sound = readByte(offset++);
		Config.vibration = readByte(offset++);
		System.out.println("Var.selectVibration:" + (offset - 1) + ":"
		        + Config.vibration);
		Config.unlocks = readByte(offset);
		// Bit 3 (value 8) of the unlocks byte drives Game.unlocked.
		if ((Config.unlocks & 8) != 0) {
			Game.unlocked = true;
		} else {
			Game.unlocked = false;
		}
	}
	public static void saveAll() {
		// vibration is forced to 1 before every write, so the stored vibration byte is always 1.
		Config.vibration = 1;
		writeByte(0, Config.languageIndex);
		int offset = 1;
		for (int i = 0; i < 4; i++) {
			writeLong(offset, Config.bestLaps[i]);
			offset += 8;
			writeLong(offset, Config.bestTimes[i]);
			offset += 8;
		}
		for (int i = 0; i < 6; i++) {
			writeLong(offset, Config.rankings[i]);
			offset += 8;
		}
		writeByte(offset++, Config.car);
		writeByte(offset++, Config.transmission);
		writeByte(offset++, Config.course);
		writeByte(offset++, Config.controls);
		writeByte(offset++, Config.sound);
		writeByte(offset++, Config.vibration);
		writeByte(offset, Config.unlocks);
	}
}
