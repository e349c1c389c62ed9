package com.velrerix.framework;

import javax.microedition.rms.RecordStore;

/**
 * The options (0 music, 1, 2 vibration, 3 tile preview; 1 = on) and the show-a-friend flag, kept
 * as record 1 of the "pgSettingsRS" store: the four option bytes, then the flag as 1 or 0.
 */
public class Settings {
	/**
	 * Record 1 is assumed to hold exactly this layout, so the byte order here and in toRecord must
	 * stay in step.
	 */
	private static final String STORE = "pgSettingsRS";
	/**
	 * All options default to on, and a first run stores these defaults.
	 */
	private byte[] values = { 1, 1, 1, 1 };
	public boolean showafriendFlag = false;

	public boolean getValue(byte i) {
		// i must be 0 to 3, and any stored byte other than 1 reads as off.
		return values[i] == 1;
	}

	public void setValue(byte i, byte v) {
		values[i] = v;
	}

	private byte[] toRecord() {
		return new byte[] { values[0], values[1], values[2], values[3], (byte) (showafriendFlag ? 1 : 0) };
	}

	/**
	 * Reads the stored options and flag; the first run stores the defaults. Returns 0, or -1 on a
	 * record store failure.
	 */
	public int load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			// An empty store is a first run, so the defaults are added and become record 1, the
			// first ID the record store gives out.
			if (store.getNumRecords() == 0) {
				byte[] record = toRecord();
				store.addRecord(record, 0, record.length);
			} else {
				byte[] record = store.getRecord(1);
				for (int i = 0; i < 4; i++)
					values[i] = record[i];
				// A record shorter than five bytes throws here, and load then returns -1.
				showafriendFlag = record[4] == 1;
			}
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				// store stays null when opening failed; the resulting exception is swallowed here.
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the options and the flag. Returns 0, or -1 on a record store failure.
	 */
	public int save() {
		RecordStore store = null;
		try {
			// The store is not created here, so save returns -1 until load has created it and its
			// record 1.
			store = RecordStore.openRecordStore(STORE, false);
			byte[] record = toRecord();
			store.setRecord(1, record, 0, record.length);
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Marks the show-a-friend intro as seen and saves it.
	 */
	public int markShowAFriendSeen() {
		showafriendFlag = true;
		return save();
	}
}
