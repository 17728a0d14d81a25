/*
 * Keeps the game's save data in one record of the record store WSC2007.rms, built from five static
 * data objects. They are written and read back in a fixed order (state, level, map, score, stats),
 * each at the offset left by the sizes of those before it. openSave finds the record; when the
 * store cannot be opened, it creates one with an empty record and resets the data. readSave and
 * writeSave reopen the store on demand. recordId names the current record, and openCount counts
 * opens so that closeStore can match them. deleteSave, openSave, readSave and writeSave return at
 * once when storage is turned off in BIGPoolMIDP1.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class SaveManager {
    private static boolean storeOpen;
    private static RecordStore store;
    private static int recordId;
    private static byte[] buffer;
    /**
     * Counts successful opens; MIDP keeps a record store open until closeRecordStore has been
     * called as many times as it was opened.
     */
    private static int openCount;
    public static PlayerState stateData;
    public static BoardConfig scoreData;
    public static Inventory levelData;
    public static Statistics statsData;
    public static Setting mapData;

    public static void deleteSave() {
        if (!BIGPoolMIDP1.storageEnabled) {
            return;
        }
        if (storeOpen) {
            SaveManager.closeStore();
            storeOpen = false;
        }
        try {
            RecordStore.deleteRecordStore("WSC2007.rms");
            // 0 means no record exists yet, so the next writeSave adds one without deleting first;
            // record IDs start at 1.
            recordId = 0;
            return;
        }
        catch (RecordStoreException recordStoreException) {
            return;
        }
    }

    private static void createSave() {
        try {
            store = RecordStore.openRecordStore("WSC2007.rms", true);
            ++openCount;
            storeOpen = true;
            // An empty record reserves the ID. readSave gets null back for it and resets the data
            // instead of parsing it.
            recordId = store.addRecord(null, 0, 0);
            return;
        }
        catch (RecordStoreFullException recordStoreFullException) {
            // A full device turns storage off, after which deleteSave, openSave, readSave and
            // writeSave return at once.
            BIGPoolMIDP1.storageEnabled = false;
            SaveManager.resetAll();
            SaveManager.closeStore();
            storeOpen = false;
            return;
        }
        catch (RecordStoreException recordStoreException) {
            return;
        }
    }

    public static void openSave() {
        if (!BIGPoolMIDP1.storageEnabled) {
            return;
        }
        try {
            store = RecordStore.openRecordStore("WSC2007.rms", false);
            storeOpen = true;
            ++openCount;
            // writeSave replaces the save by adding a new record, so the newest ID is taken as the
            // save. With IDs 1 to 3 used, getNextRecordID gives 4 and recordId becomes 3.
            recordId = store.getNextRecordID() - 1;
        }
        catch (RecordStoreException recordStoreException) {
            // A store that cannot be opened without creating it gets a fresh one. resetAll writes
            // default data into it before the readSave below reads it back.
            storeOpen = false;
            SaveManager.createSave();
            SaveManager.resetAll();
        }
        SaveManager.readSave();
    }

    public static void resetAll() {
        if (!storeOpen) {
            SaveManager.openSave();
        }
        // Restores defaults in four of the objects and writes the record at once, so the store
        // matches memory.
        stateData.reset();
        levelData.reset();
        mapData.reset();
        scoreData.reset();
        SaveManager.writeSave();
    }

    public static void initMap() {
        mapData.init();
    }

    public static void closeStore() {
        if (!storeOpen) {
            return;
        }
        // Closes once per counted open so the store is released. A failed close is ignored, and
        // the count is cleared regardless.
        int n = 0;
        while (n < openCount) {
            try {
                store.closeRecordStore();
                storeOpen = false;
            }
            catch (RecordStoreException recordStoreException) {
            }
            ++n;
        }
        openCount = 0;
    }

    public static boolean writeSave() {
        if (!BIGPoolMIDP1.storageEnabled) {
            return true;
        }
        if (!storeOpen) {
            SaveManager.openSave();
        }
        try {
            // The buffer is sized from the five sizeBytes values, so each writeTo must fill
            // exactly its own share.
            buffer = new byte[stateData.sizeBytes() + levelData.sizeBytes() + mapData.sizeBytes() + scoreData.sizeBytes() + statsData.sizeBytes()];
            int offset = 0;
            stateData.writeTo(buffer, offset);
            offset += stateData.sizeBytes();
            levelData.writeTo(buffer, offset);
            offset += levelData.sizeBytes();
            mapData.writeTo(buffer, offset);
            offset += mapData.sizeBytes();
            scoreData.writeTo(buffer, offset);
            offset += scoreData.sizeBytes();
            statsData.writeTo(buffer, offset);
        }
        catch (Exception exception) {
            return true;
        }
        try {
            // The old record is deleted first when one exists. recordId then names the newly added
            // record, which is the one openSave picks next time.
            if (recordId != 0) {
                store.deleteRecord(recordId);
            }
            recordId = store.addRecord(buffer, 0, buffer.length);
            buffer = null;
            return true;
        }
        catch (RecordStoreFullException recordStoreFullException) {
            // Only a full store makes this return false. storageFull passes that on to the rest of
            // the app, and closing the store makes the next write reopen it.
            SaveManager.closeStore();
            BIGPoolMIDP1.storageFull = true;
            storeOpen = false;
            return false;
        }
        catch (Exception exception) {
            return true;
        }
    }

    public static void readSave() {
        if (!BIGPoolMIDP1.storageEnabled) {
            return;
        }
        if (!storeOpen) {
            SaveManager.openSave();
        }
        try {
            // getRecord returns null for the empty record that createSave adds, which leads to
            // resetAll.
            buffer = store.getRecord(recordId);
            if (buffer == null) {
                SaveManager.resetAll();
            } else {
                int offset = 0;
                stateData.readFrom(buffer, offset);
                offset += stateData.sizeBytes();
                levelData.readFrom(buffer, offset);
                offset += levelData.sizeBytes();
                mapData.readFrom(buffer, offset);
                offset += mapData.sizeBytes();
                scoreData.readFrom(buffer, offset);
                offset += scoreData.sizeBytes();
                statsData.readFrom(buffer, offset);
                buffer = null;
            }
        }
        catch (InvalidRecordIDException invalidRecordIDException) {
            // A stale recordId rebuilds the store from scratch and saves the data currently in
            // memory.
            invalidRecordIDException.printStackTrace();
            SaveManager.deleteSave();
            SaveManager.createSave();
            SaveManager.writeSave();
        }
        catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    static {
        // The data objects exist from class load, so any read or write finds them in place.
        recordId = 0;
        openCount = 0;
        stateData = new PlayerState();
        scoreData = new BoardConfig();
        levelData = new Inventory();
        statsData = new Statistics();
        mapData = new Setting();
    }
}
