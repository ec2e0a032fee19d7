/*
 * Saves and loads one byte array as record 1 of a named MIDP record store. Each call opens the
 * store and closes it again in a finally block. Store errors are swallowed: a failed save reports
 * nothing, and a failed load returns null. saveXjoys and loadXjoys use these two methods under
 * RMSNAME.
 */
package com.cydevan.rtool.mobile;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Record {
	public static String RMSNAME = "saiche";

	/**
	 * Stores 10 bytes with the first set to 1 and the rest zero.
	 */
	public static void saveXjoys() {
		byte[] ss = new byte[10];
		int i = 0;
		ss[i++] = 1;
		saveRMS(RMSNAME, ss);
	}

	/**
	 * Returns false whatever the store holds.
	 */
	public static boolean loadXjoys() {
		loadRMS(RMSNAME);
		int i = 0;
		return false;
	}

	/**
	 * The store keeps a single record with ID 1. An empty record is added first so setRecord has a
	 * target. The store is closed even after an error.
	 */
	public static void saveRMS(String name, byte[] indata) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(name, true);

			// Checking the count, rather than always adding, means only the first save adds a
			// record. Every later save overwrites ID 1 in place, so the store never grows past one
			// record.
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(null, 0, 0);
			}
			// A null indata throws NullPointerException, which the catch does not take, but the
			// finally block still closes the store.
			recordStore.setRecord(1, indata, 0, indata.length);
		} catch (RecordStoreException ex) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException ex1) {
				} catch (RecordStoreException ex1) {
				}
			}
		}
	}

	public static byte[] loadRMS(String name) {
		RecordStore recordStore = null;
		try {
			// Does not create the store. A missing or empty store yields null.
			recordStore = RecordStore.openRecordStore(name, false);

			if (recordStore != null && recordStore.getNumRecords() >= 1) {
				// In MIDP, a record that holds no data is read back as null, so a store holding
				// only the empty placeholder also yields null.
				return recordStore.getRecord(1);
			}

		} catch (RecordStoreException ex) {
			// A missing store raises a RecordStoreException subclass and lands here; the finally
			// block still runs before null reaches the caller.
			return null;
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException ex1) {
				} catch (RecordStoreException ex1) {
				}
			}
		}
		return null;
	}

}
