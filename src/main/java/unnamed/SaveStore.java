/*
 * Stores up to five saves in an RMS record store, using record ids 1 to 5 as the slots. A save
 * serializes a Savable into bytes and overwrites its slot. A load looks through the store's record
 * ids for the slot and deserializes it into the Savable given to the constructor. Errors are
 * printed and swallowed, so callers only see a missing save as null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveStore {
    private RecordStore store = null;
    private Savable record;

    public SaveStore(String name, Savable record) {
        super();
        // When name or record is null the store stays null, and any later save or load fails
        // inside its catch blocks.
        if (name == null) {
            System.out.println("rmsName is null");
            return;
        }
        if (record == null) {
            System.out.println("record is null");
            return;
        }
        try {
            this.record = record;
            this.store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void saveRecord(Savable record, int recordIndex) {
        if (recordIndex < 1 || recordIndex > 5 || record == null) {
            System.out.println("参数设置失败");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // If write throws, the partly written bytes are still stored.
            record.write(dos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = baos.toByteArray();
        try {
            // A new store gets five one-byte placeholders first. In a fresh store addRecord hands
            // out ids in sequence from 1, so slots 1 to 5 exist before setRecord replaces one of
            // them.
            if (store.getNumRecords() == 0) {
                byte[] tmp = new byte[1];
                tmp[0] = 0;
                for (int i = 0; i < 5; i++) {
                    store.addRecord(tmp, 0, tmp.length);
                }
            }
            store.setRecord(recordIndex, data, 0, data.length);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public Savable loadRecord(int recordIndex) {
        if (recordIndex < 1 || recordIndex > 5) {
            System.out.println("参数不合格");
            return null;
        }
        try {
            // A false keepUpdated gives an enumeration that is not tracked as records change. Any
            // exception, including a null store, is printed and gives null.
            return this.findRecord(store.enumerateRecords(null, null, false), recordIndex);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The enumeration order is unspecified, so the slot is matched by comparing record ids rather
     * than by position.
     */
    private Savable findRecord(RecordEnumeration enumeration, int recordIndex) {
        int num = 0;
        try {
            while (enumeration.hasNextElement()) {
                num = enumeration.nextRecordId();
                if (num == recordIndex) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(num));
                    DataInputStream dis = new DataInputStream(bais);

                    try {
                        // The data is read into the single Savable passed to the constructor and
                        // that same object is returned. Each load therefore overwrites the
                        // previous result. An untouched placeholder slot usually ends in
                        // EOFException and returns null.
                        record.read(dis);

                        return record;
                    } catch (EOFException e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }

                }
            }
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }

        return null;
    }
}
