/*
 * Reads and writes per-file view state (zoom, playback position, selection) as double properties
 * in a FileStore, keyed by the file id given at construction. Every getter passes a fallback to
 * readProperty, and every setter goes through writeProperty. Both swallow FileStoreError, so
 * callers never see store failures.
 */
package com.dorlalin.free.tapemachine.meta;

public final class FileProperties {
    private int    fileId;
    final FileStore store;

    FileProperties(FileStore store_, int fileId_) {
        store = store_;
        fileId = fileId_;
    }

    /**
     * Returns defaultValue when the property is absent or the store throws; for example, with no
     * stored zoom, getZoomLevel(1.0) yields 1.0.
     */
    private double readProperty(int property, double defaultValue) {
        try {
            if (store.hasProperty(fileId, property)) {
                defaultValue = store.getProperty(fileId, property);
            }
        } catch (FileStoreError fse) {
        }

        return defaultValue;
    }

    /**
     * A failed write is dropped silently, and the store keeps whatever it held before.
     */
    private void writeProperty(int property, double value) {
        try {
            store.setProperty(fileId, property, value);
        } catch (FileStoreError fse) {
        }
    }

    public final double getZoomLevel(double defaultValue) {
        return readProperty(FileStore.PROP_ZOOM_LEVEL, defaultValue);
    }

    public final void setZoomLevel(double value) {
        writeProperty(FileStore.PROP_ZOOM_LEVEL, value);
    }

    public final double getPosition() {
        return readProperty(FileStore.PROP_POSITION, 0.0);
    }

    public final void setPosition(double value) {
        writeProperty(FileStore.PROP_POSITION, value);
    }

    public final void setSelection(double posStart, double posEnd) {
        writeProperty(FileStore.PROP_SELECTION_START, posStart);
        writeProperty(FileStore.PROP_SELECTION_END, posEnd);
    }

    /**
     * Both selection getters return -1.0 when no selection has been stored.
     */
    public final double getSelectionStart() {
        return readProperty(FileStore.PROP_SELECTION_START, -1.0);
    }

    public final double getSelectionEnd() {
        return readProperty(FileStore.PROP_SELECTION_END, -1.0);
    }

}
