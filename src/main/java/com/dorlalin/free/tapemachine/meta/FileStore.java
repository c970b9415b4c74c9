/*
 * Keeps one row per file and folder in the files table, keyed by absolute path. In each row,
 * parent is the folder's row id, or 0 at the root. The properties table holds numeric values per
 * file, and the current table holds the current file id. put writes records from disk and first
 * ensures a record for every ancestor. remove deletes a record together with every path below it.
 * list reads folder listings in the chosen order and caches them in listing and listFolder. Any
 * write that can change a folder's rows clears that cache. SQLite failures become FileStoreError
 * with ERROR_DB, and a folder that can't be opened or read gives ERROR_FS.
 */
package com.dorlalin.free.tapemachine.meta;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.engine.AudioFormat;
import com.dorlalin.free.tapemachine.engine.AudioStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Metadata of files and folders kept in an SQLite database in the metadata folder. Several
 * instances may use the same folder at once; each sees what the others committed, and keeps only
 * its sort order and the listing of the last folder it read (dropped by reload).
 */
public class FileStore {
    // Sort orders, kept in the preferences
    public static final int FILE_BASENAME = 0;
    public static final int FILE_MODIFY_TIME = 1;
    public static final int FILE_DURATION = 2;
    public static final int FILE_SIZE = 3;
    /**
     * Indexed by the FILE_* order constants. basename sorts case-insensitively, and list adds
     * plain basename as the final tie-break.
     */
    private static final String[] ORDER_COLUMNS = {
        "basename COLLATE NOCASE", "mtime", "duration", "size" };

    public static final int ERROR_FS = 1;
    private static final int ERROR_DB = 2;

    // transferFile modes; 0 copies
    public static final int TRANSFER_MOVE = 1;
    public static final int TRANSFER_RESCAN = 2;

    /**
     * Keys of the properties table; their values are stored as REAL.
     */
    public static final int PROP_ZOOM_LEVEL = 1;
    public static final int PROP_POSITION = 2;
    public static final int PROP_SELECTION_START = 3;
    public static final int PROP_SELECTION_END = 4;

    private static final int RECENT_FILES = 10;
    /**
     * The order must match the indexes query reads: for example, mimetype is column 3 and count is
     * column 7.
     */
    private static final String COLUMNS =
        "id, basename, folder, mimetype, duration, size, mtime, count";

    public static class FileInfo {
        public int id;
        public String basename;
        public boolean isFolder;
        /** Null unless the file is playable audio. */
        public String mimetype;
        /** Seconds, below 0 when unknown. */
        public float duration;
        public long size;
        /** Seconds. */
        public long modifyTime;
        /** Entries of a folder, below 0 when it can't be read. */
        public int count;
    }

    public static class FolderInfo {
        public int id;
        public String path;
        /** Seconds, 0 when never scanned. */
        public long scanTime;
    }

    private SQLiteDatabase db;
    /**
     * list treats any direction below 0 as descending and anything else as ascending.
     */
    private int order = FILE_BASENAME, direction = 1;
    /**
     * listFolder names the folder whose entries listing holds; a null listing means nothing is
     * cached.
     */
    private int listFolder;
    private FileInfo[] listing;

    public FileStore(File dir) throws FileStoreError {
        // The result of mkdirs is ignored. If the folder can't be made, openDatabase throws and
        // that becomes ERROR_FS below.
        dir.mkdirs();
        try {
            db = SQLiteDatabase.openDatabase(new File(dir, "files.db").getPath(), null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            // ON DELETE CASCADE needs this, so that deleting a files row also drops its properties
            // rows.
            db.setForeignKeyConstraintsEnabled(true);
            // path is UNIQUE, which is why put looks up the id by path and updates rather than
            // inserting twice. opened and scantime start at 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS files (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " path TEXT UNIQUE NOT NULL, parent INTEGER, basename TEXT, folder INTEGER,"
                    + " mimetype TEXT, duration REAL, size INTEGER, mtime INTEGER, count INTEGER,"
                    + " scantime INTEGER DEFAULT 0, opened INTEGER DEFAULT 0)");
            db.execSQL("CREATE INDEX IF NOT EXISTS files_parent ON files (parent)");
            db.execSQL("CREATE TABLE IF NOT EXISTS properties (file INTEGER REFERENCES files (id)"
                    + " ON DELETE CASCADE, property INTEGER, value REAL, PRIMARY KEY (file, property))");
            // Meant to hold a single row; setCurrentFileId empties it before each insert.
            db.execSQL("CREATE TABLE IF NOT EXISTS current (id INTEGER)");
        } catch (SQLException e) {
            // Closes a database that opened but failed during table creation, so no handle is left
            // open.
            close();
            throw new FileStoreError(ERROR_FS, "Can't open file store in " + dir + ": " + e);
        }
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public void beginTransaction() throws FileStoreError {
        try {
            db.beginTransaction();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public void commitTransaction() throws FileStoreError {
        try {
            // Marking success before ending makes the work since beginTransaction commit. Ending
            // without the mark, as rollbackTransaction does, discards it.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public void rollbackTransaction() {
        // The inTransaction check turns a rollback after a failed begin, or after a commit, into a
        // no-op.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    // Other instances commit straight to the database; only the cached listing can be stale.
    public void reload() {
        listing = null;
    }

    public int getCurrentFileId() throws FileStoreError {
        // number gives 0 when current has no row. AUTOINCREMENT ids start at 1, so 0 means there
        // is no current file.
        return (int) number("SELECT id FROM current");
    }

    public void setCurrentFileId(int id) throws FileStoreError {
        try {
            db.delete("current", null, null);
            db.execSQL("INSERT INTO current (id) VALUES (?)", new Object[] { id });
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public File getFile(int id) throws FileStoreError {
        String path = text("SELECT path FROM files WHERE id = ?", id);
        // Null when no record has that id.
        return path != null ? new File(path) : null;
    }

    public int getFileId(File file) throws FileStoreError {
        // Matches on the absolute path, the form put writes. The result is 0 when the file has no
        // record.
        return (int) number("SELECT id FROM files WHERE path = ?", file.getAbsolutePath());
    }

    public int getPosition(int fileId) throws FileStoreError {
        // Lists the file's parent folder in the current order and returns the file's index there,
        // or -1. An unknown file id gives parent 0, which lists the records whose parent is 0.
        FileInfo[] entries = list((int) number("SELECT parent FROM files WHERE id = ?", fileId));
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id == fileId) {
                return i;
            }
        }
        return -1;
    }

    public FolderInfo getFolderInfo(File folder) throws FileStoreError {
        try {
            // The folder condition leaves out a plain file recorded at the same path.
            Cursor c = db.rawQuery("SELECT id, path, scantime FROM files WHERE path = ? AND folder",
                    new String[] { folder.getAbsolutePath() });
            try {
                if (!c.moveToFirst()) {
                    return null;
                }
                FolderInfo info = new FolderInfo();
                info.id = c.getInt(0);
                info.path = c.getString(1);
                info.scanTime = c.getLong(2);
                return info;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public int countEntries(int folderId) throws FileStoreError {
        return list(folderId).length;
    }

    public FileInfo getEntry(int folderId, int position) throws FileStoreError {
        FileInfo[] entries = list(folderId);
        // A position past the end gives null.
        return position < entries.length ? entries[position] : null;
    }

    /** Folders come first; direction 1 sorts ascending, -1 descending. */
    public void setOrder(int order, int direction) throws FileStoreError {
        this.order = order;
        this.direction = direction;
        // Dropping the cached listing makes the next read use the new order.
        listing = null;
    }

    /**
     * Brings the folder's records in line with its entries on disk. Entries with the same size
     * and time as recorded keep their metadata.
     */
    public boolean scanFolder(File folder, CancellationCheck check) throws FileStoreError {
        // listFiles gives null when the path isn't a readable folder. That is reported as ERROR_FS
        // before the database is touched.
        File[] files = folder.listFiles();
        if (files == null) {
            throw new FileStoreError(ERROR_FS, "Can't read folder " + folder);
        }
        try {
            int folderId = ensure(folder);
            // known maps each recorded basename to "size/mtime", for example "2048/1234".
            HashMap<String, String> known = new HashMap<String, String>();
            Cursor c = db.rawQuery("SELECT basename, size, mtime FROM files WHERE parent = ?",
                    new String[] { Integer.toString(folderId) });
            while (c.moveToNext()) {
                known.put(c.getString(0), c.getLong(1) + "/" + c.getLong(2));
            }
            c.close();
            for (int i = 0; i < files.length; i++) {
                // Reports percent done before each entry; for example, entry 3 of 8 gives 3*100/8
                // = 37. A false answer stops the scan, leaving scantime as it was, stale records
                // in place and the records already written kept.
                if (!check.onProgress(i * 100 / files.length)) {
                    return false;
                }
                // Built the same way as the values in known, with mtime in whole seconds, so an
                // unchanged file matches exactly.
                String state = files[i].length() + "/" + files[i].lastModified() / 1000;
                // remove takes the name out of known, so only entries missing from disk are left
                // for the loop below. New or changed entries are rewritten by put.
                if (!state.equals(known.remove(files[i].getName()))) {
                    put(files[i]);
                }
            }
            // Whatever is left was recorded but is no longer on disk.
            for (String name : known.keySet()) {
                remove(new File(folder, name));
            }
            ContentValues values = new ContentValues();
            // A nonzero scantime marks the folder as scanned, which getAdjacentFile checks and
            // clearMimetype resets.
            values.put("scantime", System.currentTimeMillis() / 1000);
            db.update("files", values, "id = ?", new String[] { Integer.toString(folderId) });
            listing = null;
            return true;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Records the file as it is on disk now, or drops its record when it is gone. */
    public void refreshFile(File file) throws FileStoreError {
        try {
            if (file.exists()) {
                put(file);
            } else {
                remove(file);
            }
            // An entry appearing or going changes the folder's count and time, so the folder's
            // record is refreshed if it has one.
            putParent(file);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /**
     * Records dst after a transfer from src: a move keeps src's record, id and properties; a copy
     * or a rescan (dst converted from src) gives dst a new record with src's properties.
     */
    public void transferFile(File src, File dst, int mode) throws FileStoreError {
        try {
            // dst comes first and src second, matching ?1 and ?2 and the placeholder order of
            // every statement below.
            String[] paths = { dst.getAbsolutePath(), src.getAbsolutePath() };
            if (mode == TRANSFER_MOVE) {
                // Clears any record already at dst, so the UNIQUE path constraint lets src's row
                // take that path.
                remove(dst);
                db.execSQL("UPDATE files SET path = ? WHERE path = ?", paths);
                // A moved folder takes its entries with it.
                db.execSQL("UPDATE files SET path = ?1 || substr(path, length(?2) + 1)"
                        + " WHERE substr(path, 1, length(?2) + 1) = ?2 || '/'", paths);
            }
            // After a move this refreshes the renamed row from disk; otherwise it inserts or
            // updates dst's own record.
            put(dst);
            if (mode != TRANSFER_MOVE) {
                // Copies src's properties onto dst's id, replacing any value dst already had for
                // the same property.
                db.execSQL("INSERT OR REPLACE INTO properties (file, property, value) SELECT"
                        + " (SELECT id FROM files WHERE path = ?), property, value FROM properties"
                        + " WHERE file = (SELECT id FROM files WHERE path = ?)", paths);
            }
            // Both folders' counts and times may have changed.
            putParent(src);
            putParent(dst);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Creates the file's record if needed and puts it first among the recent files. */
    public void openFile(File file) throws FileStoreError {
        try {
            // Gives the file the highest opened value, so getRecentFiles lists it first; the first
            // file ever opened gets 1. ensure creates the record if needed.
            db.execSQL("UPDATE files SET opened = (SELECT MAX(opened) + 1 FROM files) WHERE id = ?",
                    new Object[] { ensure(file) });
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public FileProperties getProperties(File file) throws FileStoreError {
        int id = getFileId(file);
        // 0 from getFileId means there is no record, so there are no FileProperties.
        return id > 0 ? new FileProperties(this, id) : null;
    }

    boolean hasProperty(int fileId, int property) throws FileStoreError {
        return number("SELECT COUNT(*) FROM properties WHERE file = ? AND property = ?",
                fileId, property) > 0;
    }

    double getProperty(int fileId, int property) throws FileStoreError {
        // Precondition: the property exists. With no row, text returns null, which parseDouble
        // rejects.
        return Double.parseDouble(text("SELECT value FROM properties WHERE file = ? AND property = ?",
                fileId, property));
    }

    void setProperty(int fileId, int property, double value) throws FileStoreError {
        try {
            db.execSQL("INSERT OR REPLACE INTO properties (file, property, value) VALUES (?, ?, ?)",
                    new Object[] { fileId, property, value });
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public FileInfo[] getRecentFiles() throws FileStoreError {
        // Records never opened keep opened 0 and are left out.
        return query("SELECT " + COLUMNS + " FROM files WHERE opened > 0 ORDER BY opened DESC LIMIT "
                + RECENT_FILES);
    }

    /** The playable file offset places away in its folder under the current order, or null. */
    public File getAdjacentFile(File file, int offset) throws FileStoreError {
        File folder = file.getParentFile();
        if (folder == null) {
            return null;
        }
        // A folder never browsed is read first, as the browser does.
        FolderInfo scanned = getFolderInfo(folder);
        if (scanned == null || scanned.scanTime == 0) {
            // The check always answers true, so the scan runs to the end.
            scanFolder(folder, progress -> true);
        }
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        int index = -1;
        for (FileInfo info : list(getFileId(folder))) {
            // Only playable files count, so offset steps between audio files and skips folders and
            // other files.
            if (info.mimetype != null) {
                if (info.basename.equals(file.getName())) {
                    index = files.size();
                }
                files.add(info);
            }
        }
        // If the file isn't among them, index stays -1, so offset 1 gives the first playable file.
        // Offset 0 always gives null.
        index += offset;
        return index >= 0 && index < files.size() && offset != 0
                ? new File(folder, files.get(index).basename) : null;
    }

    /** Makes files of that type be read again on the next scan of their folders. */
    public void clearMimetype(String mimetype) throws FileStoreError {
        try {
            String[] args = { mimetype };
            // Zeroing scantime marks the parent folders as unscanned for getAdjacentFile.
            db.execSQL("UPDATE files SET scantime = 0 WHERE id IN"
                    + " (SELECT parent FROM files WHERE mimetype = ?)", args);
            // An mtime of -1 never matches the disk state built in scanFolder, so these files are
            // rewritten by put on the next scan.
            db.execSQL("UPDATE files SET mtime = -1 WHERE mimetype = ?", args);
            listing = null;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private FileInfo[] list(int folderId) throws FileStoreError {
        // The cached array is reused only for the same folder, and put and remove clear it.
        if (listing == null || listFolder != folderId) {
            // folder DESC puts folders first. For example, FILE_SIZE with direction -1 sorts by
            // size DESC, then by basename.
            listing = query("SELECT " + COLUMNS + " FROM files WHERE parent = ? ORDER BY folder DESC, "
                    + ORDER_COLUMNS[order] + (direction < 0 ? " DESC" : "") + ", basename", folderId);
            listFolder = folderId;
        }
        return listing;
    }

    private FileInfo[] query(String sql, Object... args) throws FileStoreError {
        try {
            Cursor c = db.rawQuery(sql, strings(args));
            // getCount sizes the array up front, and the loop fills it row by row in cursor order.
            FileInfo[] result = new FileInfo[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                FileInfo info = result[i] = new FileInfo();
                info.id = c.getInt(0);
                info.basename = c.getString(1);
                info.isFolder = c.getInt(2) != 0;
                info.mimetype = c.getString(3);
                info.duration = c.getFloat(4);
                info.size = c.getLong(5);
                info.modifyTime = c.getLong(6);
                info.count = c.getInt(7);
            }
            c.close();
            return result;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    // First column of the first row, 0 when there is none
    private long number(String sql, Object... args) throws FileStoreError {
        // The first column is read as text and parsed. A missing row or a NULL value both give 0,
        // so this suits integer columns only.
        String value = text(sql, args);
        return value != null ? Long.parseLong(value) : 0;
    }

    private String text(String sql, Object... args) throws FileStoreError {
        try {
            Cursor c = db.rawQuery(sql, strings(args));
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /**
     * rawQuery binds only strings, so numbers go as text. SQLite converts a text value compared
     * with an INTEGER column to a number before comparing.
     */
    private static String[] strings(Object[] args) {
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = args[i].toString();
        }
        return result;
    }

    private int ensure(File file) throws FileStoreError {
        int id = getFileId(file);
        // Writes only when the file has no record yet.
        return id > 0 ? id : put(file);
    }

    // Writes the file's record from disk, its parent folder's record first
    private int put(File file) throws FileStoreError {
        File parent = file.getParentFile();
        // list gives null for a plain file, which is stored as count -1.
        String[] list = file.list();
        // The format is read only for plain files. A null format is stored as a null mimetype and
        // duration -1.
        AudioFormat format = file.isFile() ? new AudioFile(file).getFormat() : null;
        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        // ensure recurses up the path, so every ancestor gets a record first; a file with no
        // parent gets 0.
        values.put("parent", parent != null ? ensure(parent) : 0);
        values.put("basename", file.getName());
        values.put("folder", file.isDirectory());
        values.put("mimetype", format != null ? format.mimetype : null);
        values.put("duration", format != null ? AudioStorage.fileDuration(file.getPath()) : -1);
        values.put("size", file.length());
        // Milliseconds cut to whole seconds, the same form as the state string in scanFolder.
        values.put("mtime", file.lastModified() / 1000);
        values.put("count", list != null ? list.length : -1);
        int id = getFileId(file);
        // Any write can change a folder's listing, so the cache is dropped.
        listing = null;
        if (id > 0) {
            db.update("files", values, "id = ?", new String[] { Integer.toString(id) });
            return id;
        }
        // The id column is an INTEGER PRIMARY KEY, which aliases the rowid that insertOrThrow
        // returns.
        return (int) db.insertOrThrow("files", null, values);
    }

    // Updates the count and time of the file's folder, if it has a record
    private void putParent(File file) throws FileStoreError {
        File parent = file.getParentFile();
        // Only folders already recorded are refreshed; a parent without a record is not created
        // here.
        if (parent != null && parent.exists() && getFileId(parent) > 0) {
            put(parent);
        }
    }

    // Drops the records of the file and of everything under it, with their properties
    private void remove(File file) {
        String path = file.getAbsolutePath();
        // ?2 is the path with '/' added, so removing /a also removes /a/x but not /ab. Properties
        // go through ON DELETE CASCADE.
        db.delete("files", "path = ?1 OR substr(path, 1, length(?2)) = ?2",
                new String[] { path, path + "/" });
        listing = null;
    }

    private static FileStoreError error(SQLException e) {
        // Keeps only the SQL error's text, tagged ERROR_DB.
        return new FileStoreError(ERROR_DB, e.toString());
    }
}
