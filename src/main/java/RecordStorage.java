/*
 * Keeps string values in the phone's record store, one record per key. write encodes key then
 * value with writeUTF into one record. find reads every record in id order and compares keys, so
 * rewriting a key replaces its own record instead of adding a second one. All calls act on the
 * static current store, so open must come before reads and writes, and close ends use of it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Key/value pairs kept in a record store of the phone, one record a pair. open makes the named
 * store the current one; the static reads look into the store opened last.
 */
public final class RecordStorage {
	private static RecordStore current;

	public void open(String name) throws Exception {
		current = RecordStore.openRecordStore(name, true);
	}

	/** The value stored under key, or null when there is none. */
	public static String readString(String key) throws Exception {
		int id = find(key);
		// decode returns {key, value}, so index 1 is the value.
		return id < 0 ? null : decode(current.getRecord(id))[1];
	}

	public static int readInt(String key, int defaultValue) throws Exception {
		String value = readString(key);
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public void write(String key, String value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(key);
		out.writeUTF(value);
		byte[] data = bytes.toByteArray();
		int id = find(key);
		if (id < 0) {
			// A new key is appended; an existing key keeps its record id and gets the new bytes.
			current.addRecord(data, 0, data.length);
		} else {
			current.setRecord(id, data, 0, data.length);
		}
	}

	public void close() throws Exception {
		current.closeRecordStore();
	}

	private static int find(String key) throws Exception {
		// Record ids start at 1 and getNextRecordID is one past the last id handed out, so the
		// scan covers every id given so far. Each lookup costs one decode per record.
		for (int id = 1; id < current.getNextRecordID(); id++) {
			if (decode(current.getRecord(id))[0].equals(key)) {
				return id;
			}
		}
		return -1;
	}

	private static String[] decode(byte[] data) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		return new String[] { in.readUTF(), in.readUTF() };
	}
}
