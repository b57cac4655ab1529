import javax.microedition.rms.RecordStore;

/**
 * Keeps the score string that GameCanvas.saveScores builds in one RMS record.
 */
final class ScoreStore {
    private static final String STORE_NAME = "scores";

    /**
     * Replaces the kept string with this one. A failure is only printed.
     */
    static void save(String data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte bytes[] = data.getBytes("UTF-8");
            // The string always lives in record 1, the first record ID RMS hands out. The first
            // save adds it and later saves overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns the kept string, or null when nothing was kept.
     */
    static String load() {
        try {
            // Passing true creates the store on first use. An empty store means nothing was saved
            // yet.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            String data = null;
            if (store.getNumRecords() > 0)
                data = new String(store.getRecord(1), "UTF-8");
            store.closeRecordStore();
            return data;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
