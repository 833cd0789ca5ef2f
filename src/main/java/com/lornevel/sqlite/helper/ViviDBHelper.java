/*
 * Stores memos, folders, tags and covers in four SQLite tables and turns rows into the table
 * classes. Public queries build a WHERE text from LIVE, date prefixes (substr of the created or
 * edited column) and inClause, then pass it to memoQuery, folderQuery, tagQuery, pointQuery or
 * count. These run the query and map the cursor rows into fresh objects. Caller values go in as
 * bound arguments, except the numeric limit. A memo's tags and the cover name lists are joined
 * with SEPARATOR, and its photo names with PHOTO_SEPARATOR. The file-name lists split these
 * strings to name every file still referenced. One shared helper is reached through getInstance,
 * and reInstance reopens it when the file changes.
 */
package com.lornevel.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lornevel.sqlite.table.Cover;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The diary database: memos, folders, tags and covers in the one file PathUtils.DATA_DIRECTORY_DATABASE,
 * which backups copy as it is.
 * <p>
 * Lists are fresh ArrayLists and leave trashed memos out, except getAllMemoTrashed, getExistingMemos
 * and the file-name lists. sortBy 1 sorts and filters by the created column, any other value by edited.
 * Methods without an order argument return order 1 (newest first); order 0 is oldest first.
 */
public class ViviDBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper runs onCreate only for a file that has no schema yet, so the tables below
     * are made once per database file.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MEMO = "memo";
    private static final String TABLE_FOLDER = "folder";
    private static final String TABLE_TAG = "tag";
    private static final String TABLE_COVER = "cover";

    private static final String KEY_ID = "id";
    private static final String KEY_CREATED = "created";
    private static final String KEY_EDITED = "edited";
    private static final String KEY_TITLE = "title";
    private static final String KEY_HTML = "html";
    private static final String KEY_NOTE = "note";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_TAG = "tag";
    private static final String KEY_COLOR = "color";
    private static final String KEY_FONT = "font";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_TRASHED = "trashed";
    private static final String KEY_FOLDER_ID = "folder_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_POSITION = "position";

    /**
     * Wraps each tag name inside a memo's tag column and joins cover image and font name lists.
     * Searching for SEPARATOR + "art" + SEPARATOR cannot match inside a longer tag such as
     * "party".
     */
    private static final String SEPARATOR = "\u2015";
    /**
     * Splits a memo's image column into photo file names; see photoNames.
     */
    private static final String PHOTO_SEPARATOR = "\u3014%\u3015";
    /**
     * Folder that memos fall back to. It equals the folder_id column default in onCreate, and
     * deleteFolder and getMemoFolder both rely on it.
     */
    private static final long DEFAULT_FOLDER = 1;

    /**
     * Put at the start of a WHERE, it leaves trashed memos out.
     */
    private static final String LIVE = KEY_TRASHED + "=0";

    /**
     * Read and replaced only inside the synchronized getInstance and reInstance.
     */
    private static ViviDBHelper sInstance;

    /**
     * The file this helper opened. getInstance compares it with the current PathUtils path to
     * notice that the location changed.
     */
    private final File file;

    /** The helper of the file PathUtils names; a new one when PathUtils was pointed elsewhere. */
    public static synchronized ViviDBHelper getInstance(Context context) {
        // PathUtils.init is called when the path is still null, before the path is read.
        if (PathUtils.DATA_DIRECTORY_DATABASE == null) PathUtils.init(context);
        // File.equals compares path strings, so a different spelling of the same path also leads
        // to a new helper.
        if (sInstance == null || !sInstance.file.equals(PathUtils.DATA_DIRECTORY_DATABASE)) {
            return reInstance(context);
        }
        return sInstance;
    }

    /** Closes the open helper and opens the database file again, after a restore replaced it. */
    public static synchronized ViviDBHelper reInstance(Context context) {
        if (PathUtils.DATA_DIRECTORY_DATABASE == null) PathUtils.init(context);
        // Closes the previous helper's database before a new helper is made on the current file.
        if (sInstance != null) sInstance.close();
        // Uses the application context so the static instance holds no Activity.
        sInstance = new ViviDBHelper(context.getApplicationContext(), PathUtils.DATA_DIRECTORY_DATABASE);
        return sInstance;
    }

    private ViviDBHelper(Context context, File file) {
        // An absolute path makes SQLiteOpenHelper open that exact file rather than a name in the
        // app's databases folder.
        super(context, databasePath(file), null, DATABASE_VERSION);
        this.file = file;
        // Without WAL the main file holds every committed change, so copying it is a full backup.
        setWriteAheadLoggingEnabled(false);
    }

    private static String databasePath(File file) {
        File dir = file.getParentFile();
        // Creates the missing parent folder so opening the database can create the file inside it.
        if (dir != null && !dir.exists()) dir.mkdirs();
        return file.getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // created and edited are TEXT whose first 7 and 10 characters are read below as "yyyy-MM"
        // and "yyyy-MM-dd". That fixed-width form is why text comparison, BETWEEN and ORDER BY
        // follow date order. favorite and trashed hold 0 or 1.
        db.execSQL("CREATE TABLE " + TABLE_MEMO + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_CREATED + " TEXT, " + KEY_EDITED + " TEXT, " + KEY_TITLE + " TEXT, " + KEY_HTML + " TEXT, "
                + KEY_NOTE + " TEXT, " + KEY_IMAGE + " TEXT, " + KEY_TAG + " TEXT, " + KEY_COLOR + " TEXT, "
                + KEY_FONT + " TEXT, " + KEY_FAVORITE + " INTEGER DEFAULT 0, " + KEY_TRASHED + " INTEGER DEFAULT 0, "
                + KEY_FOLDER_ID + " INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE " + TABLE_FOLDER + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_COLOR + " TEXT, " + KEY_IMAGE + " TEXT, " + KEY_POSITION + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_TAG + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_COLOR + " TEXT, " + KEY_IMAGE + " TEXT, " + KEY_POSITION + " INTEGER)");
        // No AUTOINCREMENT here: covers live at fixed ids set by CreateCover. The file lists read
        // ids 1 to 3 as images and id 4 as font names.
        db.execSQL("CREATE TABLE " + TABLE_COVER + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_IMAGE + " TEXT, " + KEY_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Memo                                                                                        */
    /* ------------------------------------------------------------------------------------------ */

    public long CreateMemo(Memo memo, long folderId) {
        // The memo's own id is not written, so the row gets a new AUTOINCREMENT id. insert returns
        // that id, or -1 when the insert fails.
        ContentValues values = memoValues(memo);
        values.put(KEY_FOLDER_ID, folderId);
        return getWritableDatabase().insert(TABLE_MEMO, null, values);
    }

    public Memo getMemo(long id) {
        // No LIVE filter, so a trashed memo is found by id too. Returns null when no row has the
        // id.
        ArrayList<Memo> list = memoQuery(KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateMemo(Memo memo) {
        // memoValues has no folder_id, so this keeps the memo's folder.
        getWritableDatabase().update(TABLE_MEMO, memoValues(memo), KEY_ID + "=?",
                new String[]{String.valueOf(memo.getId())});
    }

    public void updateMemo(Memo memo, long folderId) {
        ContentValues values = memoValues(memo);
        values.put(KEY_FOLDER_ID, folderId);
        getWritableDatabase().update(TABLE_MEMO, values, KEY_ID + "=?", new String[]{String.valueOf(memo.getId())});
    }

    public void deleteMemo(Memo memo) {
        // Removes the row for good; setting trashed to 1 through updateMemo keeps it instead.
        getWritableDatabase().delete(TABLE_MEMO, KEY_ID + "=?", new String[]{String.valueOf(memo.getId())});
    }

    public void updateMemoFolder(long memoId, long folderId) {
        ContentValues values = new ContentValues();
        values.put(KEY_FOLDER_ID, folderId);
        getWritableDatabase().update(TABLE_MEMO, values, KEY_ID + "=?", new String[]{String.valueOf(memoId)});
    }

    /** The memo's folder; a memo whose folder is gone belongs to the default folder 1. */
    public Folder getMemoFolder(long memoId) {
        Folder folder = null;
        try (Cursor c = getReadableDatabase().query(TABLE_MEMO, new String[]{KEY_FOLDER_ID},
                KEY_ID + "=?", new String[]{String.valueOf(memoId)}, null, null, null)) {
            // A memo id with no row skips this step and goes to the fallbacks.
            if (c.moveToFirst()) folder = getFolder(c.getLong(0));
        }
        if (folder == null) folder = getFolder(DEFAULT_FOLDER);
        // Fallback order: the memo's folder, then folder 1, then the first folder by position. The
        // result is null only when no folder exists.
        return folder != null ? folder : getFirstFolderPos();
    }

    /** Memos, trashed or not, created at exactly this time (the import's duplicate check). */
    public ArrayList<Memo> getExistingMemos(String created) {
        // Exact string match on created; different text for the same moment does not match.
        return memoQuery(KEY_CREATED + "=?", new String[]{created}, null, null);
    }

    public ArrayList<Memo> getAllMemoList(int sortBy) {
        return memoQuery(LIVE, null, orderBy(sortBy, 1), null);
    }

    /** Memos whose date (by sortBy) falls in the month "yyyy-MM". */
    public ArrayList<Memo> getMonthlyMemoList(String yearMonth, int sortBy) {
        // Compares the first 7 characters of the chosen date column with yearMonth.
        return memoQuery(LIVE + " AND substr(" + dateColumn(sortBy) + ",1,7)=?", new String[]{yearMonth},
                orderBy(sortBy, 1), null);
    }

    public ArrayList<Memo> getAllMemoTrashed() {
        // orderBy is null, so the query has no ORDER BY clause.
        return memoQuery(KEY_TRASHED + "=1", null, null, null);
    }

    /** The memos of one folder; trashed 1 lists the folder's trashed memos instead. */
    public ArrayList<Memo> getAllMemoListByFolder(int folderId, int sortBy, int trashed) {
        // trashed is bound as a value, so 0 lists the folder's live memos and 1 its trashed ones;
        // LIVE is not used here.
        return memoQuery(KEY_FOLDER_ID + "=? AND " + KEY_TRASHED + "=?",
                new String[]{String.valueOf(folderId), String.valueOf(trashed)}, orderBy(sortBy, 1), null);
    }

    /** Memos of the day "yyyy-MM-dd". */
    public ArrayList<Memo> getAllMemoForDate(String date, int sortBy, int order) {
        // order 0 sorts ascending, any other value descending.
        return memoQuery(LIVE + " AND substr(" + dateColumn(sortBy) + ",1,10)=?", new String[]{date},
                orderBy(sortBy, order), null);
    }

    public ArrayList<Memo> getAllMemoListByFolderList(String date, int sortBy, int order, ArrayList<Integer> folderIds) {
        List<String> args = new ArrayList<>();
        args.add(date);
        // Placeholders and args line up: the date is added first, then inClause appends the folder
        // ids. An empty id list makes the condition "0", so nothing matches.
        String where = LIVE + " AND substr(" + dateColumn(sortBy) + ",1,10)=? AND " + inClause(KEY_FOLDER_ID, folderIds, args);
        return memoQuery(where, args.toArray(new String[0]), orderBy(sortBy, order), null);
    }

    /** Memos whose html holds the marker, e.g. "〔img〕" for memos with photos. */
    public ArrayList<Memo> getAllMemoAttachedFiles(String marker, int sortBy) {
        // instr is a plain substring test, so % and _ in the marker have no special meaning,
        // unlike with LIKE.
        return memoQuery(LIVE + " AND instr(" + KEY_HTML + ",?)>0", new String[]{marker}, orderBy(sortBy, 1), null);
    }

    public ArrayList<Memo> getMonthlyMemoAttachedFiles(String marker, String yearMonth, int sortBy) {
        return memoQuery(LIVE + " AND instr(" + KEY_HTML + ",?)>0 AND substr(" + dateColumn(sortBy) + ",1,7)=?",
                new String[]{marker, yearMonth}, orderBy(sortBy, 1), null);
    }

    /** The newest memos, at most limit of them; 0 means all. */
    public ArrayList<Memo> getAllMemoLimit(int limit) {
        // Always sorted by edited, newest first, whatever the sort setting. A limit of 0 or below
        // passes null, which means no LIMIT.
        return memoQuery(LIVE, null, orderBy(0, 1), limit > 0 ? String.valueOf(limit) : null);
    }

    /**
     * The search. An empty input or an empty (or null) list sets no condition. Tags are combined
     * with tagOperator "AND" or "OR"; backgrounds and colours both match the memo's one color value;
     * the font "Default" matches memos without a font.
     */
    public ArrayList<Memo> fetchMemoByFilter(String input, ArrayList<Folder> folders, ArrayList<String> tags,
                                             String tagOperator, ArrayList<String> backgrounds,
                                             ArrayList<String> colors, ArrayList<String> fonts, boolean favorite) {
        // Each block below appends its SQL and its args together, so the placeholders and args
        // stay in the same order. All blocks are joined with AND.
        StringBuilder where = new StringBuilder(LIVE);
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(input)) {
            where.append(" AND (").append(KEY_TITLE).append(" LIKE ? ESCAPE '\\' OR ")
                    .append(KEY_NOTE).append(" LIKE ? ESCAPE '\\')");
            // Backslashes are escaped first, so the escapes added for % and _ are not doubled. The
            // input 50%_off becomes %50\%\_off%.
            String like = "%" + input.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            args.add(like);
            args.add(like);
        }
        // An empty folder list adds no condition here, whereas inClause alone would match nothing.
        if (folders != null && !folders.isEmpty()) {
            ArrayList<Integer> ids = new ArrayList<>();
            for (Folder f : folders) ids.add(f.getId());
            where.append(" AND ").append(inClause(KEY_FOLDER_ID, ids, args));
        }
        if (tags != null && !tags.isEmpty()) {
            // Any value other than "AND" (case ignored), null included, combines the tags with OR.
            String op = "AND".equalsIgnoreCase(tagOperator) ? " AND " : " OR ";
            where.append(" AND (");
            for (int i = 0; i < tags.size(); i++) {
                if (i > 0) where.append(op);
                where.append("instr(").append(KEY_TAG).append(",?)>0");
                // Each tag is searched with SEPARATOR on both sides so it matches only a whole tag
                // name.
                args.add(SEPARATOR + tags.get(i) + SEPARATOR);
            }
            where.append(")");
        }
        ArrayList<String> looks = new ArrayList<>();
        if (backgrounds != null) looks.addAll(backgrounds);
        if (colors != null) looks.addAll(colors);
        // Backgrounds and colours go into one IN list on the single color column.
        if (!looks.isEmpty()) where.append(" AND ").append(inClause(KEY_COLOR, looks, args));
        if (fonts != null && !fonts.isEmpty()) {
            where.append(" AND (").append(inClause(KEY_FONT, fonts, args));
            // The "Default" font matches memos with no font, stored as NULL or "", and also a font
            // column holding "Default".
            if (fonts.contains("Default")) {
                where.append(" OR ").append(KEY_FONT).append(" IS NULL OR ").append(KEY_FONT).append("=''");
            }
            where.append(")");
        }
        if (favorite) where.append(" AND ").append(KEY_FAVORITE).append("=1");
        // Results are sorted by edited, newest first.
        return memoQuery(where.toString(), args.toArray(new String[0]), orderBy(0, 1), null);
    }

    /** Memos whose edited day lies from "yyyy-MM-dd" to "yyyy-MM-dd" (both included), oldest first. */
    public ArrayList<Memo> getPDFMemoList(String from, String to) {
        // BETWEEN includes both ends. When from is later than to, no memo matches.
        return memoQuery(LIVE + " AND substr(" + KEY_EDITED + ",1,10) BETWEEN ? AND ?", new String[]{from, to},
                orderBy(0, 0), null);
    }

    public ArrayList<Memo> getPDFMemoByFolder(String from, String to, ArrayList<Integer> folderIds) {
        List<String> args = new ArrayList<>();
        args.add(from);
        args.add(to);
        String where = LIVE + " AND substr(" + KEY_EDITED + ",1,10) BETWEEN ? AND ? AND "
                + inClause(KEY_FOLDER_ID, folderIds, args);
        return memoQuery(where, args.toArray(new String[0]), orderBy(0, 0), null);
    }

    /** The first memo of getPDFMemoList, or null. */
    public Memo getPDFPreview(String from, String to) {
        // Same query as getPDFMemoList with LIMIT 1, so only the oldest match is read.
        ArrayList<Memo> list = memoQuery(LIVE + " AND substr(" + KEY_EDITED + ",1,10) BETWEEN ? AND ?",
                new String[]{from, to}, orderBy(0, 0), "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public Memo getPDFPreviewByFolder(String from, String to, ArrayList<Integer> folderIds) {
        List<String> args = new ArrayList<>();
        args.add(from);
        args.add(to);
        String where = LIVE + " AND substr(" + KEY_EDITED + ",1,10) BETWEEN ? AND ? AND "
                + inClause(KEY_FOLDER_ID, folderIds, args);
        ArrayList<Memo> list = memoQuery(where, args.toArray(new String[0]), orderBy(0, 0), "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** The distinct days "yyyy-MM-dd" that have memos, for the calendar's points. */
    public ArrayList<String> getAllPointList(int sortBy, int order) {
        // Each day appears once because pointQuery runs a DISTINCT query.
        return pointQuery(LIVE, null, sortBy, order);
    }

    public ArrayList<String> getAllPointListByFolderList(int sortBy, int order, ArrayList<Integer> folderIds) {
        List<String> args = new ArrayList<>();
        // args starts empty, so only the folder ids are bound; an empty id list returns no days.
        String where = LIVE + " AND " + inClause(KEY_FOLDER_ID, folderIds, args);
        return pointQuery(where, args.toArray(new String[0]), sortBy, order);
    }

    /* counts ------------------------------------------------------------------------------------ */

    public int getAllMemoCount() {
        return count(TABLE_MEMO, LIVE, null);
    }

    /** The number of photos in live memos. */
    public int getAllMemoImageCount() {
        int total = 0;
        // Counts names row by row, so a photo name shared by two memos counts twice, unlike the
        // deduplicated getAllMemoImageList.
        try (Cursor c = getReadableDatabase().query(TABLE_MEMO, new String[]{KEY_IMAGE}, LIVE,
                null, null, null, null)) {
            while (c.moveToNext()) total += photoNames(c.getString(0)).size();
        }
        return total;
    }

    public int getMonthMemoCount(String yearMonth, int sortBy) {
        // The month is tested on the column sortBy picks.
        return count(TABLE_MEMO, LIVE + " AND substr(" + dateColumn(sortBy) + ",1,7)=?", new String[]{yearMonth});
    }

    public int getAllMemoCountByFolder(int folderId) {
        return count(TABLE_MEMO, LIVE + " AND " + KEY_FOLDER_ID + "=?", new String[]{String.valueOf(folderId)});
    }

    public int getMonthMemoCountByFolder(String yearMonth, int folderId) {
        // Always tests the edited month, whatever the sort setting.
        return count(TABLE_MEMO, LIVE + " AND " + KEY_FOLDER_ID + "=? AND substr(" + KEY_EDITED + ",1,7)=?",
                new String[]{String.valueOf(folderId), yearMonth});
    }

    public int getAllMemoFavoriteCount() {
        return count(TABLE_MEMO, LIVE + " AND " + KEY_FAVORITE + "=1", null);
    }

    public int getMonthFavoriteCount(String yearMonth) {
        // Tests the edited month, like getMonthMemoCountByFolder.
        return count(TABLE_MEMO, LIVE + " AND " + KEY_FAVORITE + "=1 AND substr(" + KEY_EDITED + ",1,7)=?",
                new String[]{yearMonth});
    }

    /* file names (trashed memos included: the Drive clean-up deletes every file not named here) -- */

    /** The photo files (in PathUtils.DIRECTORY_PHOTO) of all memos. */
    public ArrayList<String> getAllMemoImageList() {
        // A LinkedHashSet drops duplicates and keeps the order names are first seen. The query has
        // no WHERE, so trashed memos count too.
        Set<String> names = new LinkedHashSet<>();
        try (Cursor c = getReadableDatabase().query(TABLE_MEMO, new String[]{KEY_IMAGE}, null,
                null, null, null, null)) {
            while (c.moveToNext()) names.addAll(photoNames(c.getString(0)));
        }
        return new ArrayList<>(names);
    }

    /** The files in PathUtils.DIRECTORY_COVER that covers, folders, tags and memo backgrounds use. */
    public ArrayList<String> getAllCoverImageList() {
        Set<String> names = new LinkedHashSet<>();
        // Cover rows 1 to 3 hold image lists joined by SEPARATOR. A missing row or an empty list
        // is skipped.
        for (long id = 1; id <= 3; id++) {
            Cover cover = getCover(id);
            if (cover == null || TextUtils.isEmpty(cover.getImage())) continue;
            for (String name : cover.getImage().split(SEPARATOR)) {
                if (isCoverFile(name)) names.add(name);
            }
        }
        for (Folder folder : getAllFolder()) {
            // folderQuery turns an empty image into album_01, and names starting with album are
            // skipped, so folders without their own picture add nothing.
            if (!TextUtils.isEmpty(folder.getImage()) && !folder.getImage().startsWith("album")) {
                names.add(folder.getImage());
            }
        }
        for (Tag tag : getAllTagPos()) {
            if (!TextUtils.isEmpty(tag.getImage())) names.add(tag.getImage());
        }
        // A DISTINCT query, so each colour value is read once; values that contain SEPARATOR are
        // not added.
        try (Cursor c = getReadableDatabase().query(true, TABLE_MEMO, new String[]{KEY_COLOR}, null,
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                String color = c.getString(0);
                if (isCoverFile(color) && !color.contains(SEPARATOR)) names.add(color);
            }
        }
        return new ArrayList<>(names);
    }

    /** The font files (in PathUtils.DIRECTORY_FONT) of the font list and of all memos. */
    public ArrayList<String> getAllFontList() {
        Set<String> names = new LinkedHashSet<>();
        // Cover row 4's name holds the font list joined by SEPARATOR; empty parts and "Default"
        // are skipped.
        Cover cover = getCover(4);
        if (cover != null && !TextUtils.isEmpty(cover.getName())) {
            for (String name : cover.getName().split(SEPARATOR)) {
                if (!name.isEmpty() && !name.equals("Default")) names.add(name);
            }
        }
        // Adds every distinct non-empty font used by any memo, trashed or not.
        try (Cursor c = getReadableDatabase().query(true, TABLE_MEMO, new String[]{KEY_FONT},
                KEY_FONT + " IS NOT NULL AND " + KEY_FONT + "<>''", null, null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return new ArrayList<>(names);
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Folder                                                                                      */
    /* ------------------------------------------------------------------------------------------ */

    /** Inserts the folder, with its own id when it has one, and returns the id. */
    public long CreateFolder(Folder folder) {
        ContentValues values = folderValues(folder);
        // Keeping a given id lets memos that point at it stay linked. If a row with that id
        // already exists, the insert fails and returns -1.
        if (folder.getId() > 0) values.put(KEY_ID, folder.getId());
        return getWritableDatabase().insert(TABLE_FOLDER, null, values);
    }

    public void updateFolder(Folder folder) {
        getWritableDatabase().update(TABLE_FOLDER, folderValues(folder), KEY_ID + "=?",
                new String[]{String.valueOf(folder.getId())});
    }

    /** Deletes the folder; memos still linked to it (the trashed ones) go to the default folder. */
    public void deleteFolder(Folder folder) {
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {String.valueOf(folder.getId())};
        ContentValues values = new ContentValues();
        values.put(KEY_FOLDER_ID, DEFAULT_FOLDER);
        // Moves every memo with this folder_id, whatever its trashed value, before the folder row
        // goes. If folder 1 itself is deleted, its memos stay at 1 and getMemoFolder falls back to
        // the first folder.
        db.update(TABLE_MEMO, values, KEY_FOLDER_ID + "=?", id);
        db.delete(TABLE_FOLDER, KEY_ID + "=?", id);
    }

    public Folder getFolder(long id) {
        ArrayList<Folder> list = folderQuery(KEY_ID + "=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public Folder getFolder(String name) {
        // If names repeat, returns the one first by position.
        ArrayList<Folder> list = folderQuery(KEY_NAME + "=?", new String[]{name});
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<Folder> getAllFolder() {
        return folderQuery(null, null);
    }

    public ArrayList<Folder> getAllFolderPos() {
        // Same query and order as getAllFolder.
        return folderQuery(null, null);
    }

    public int getAllFolderCount() {
        return count(TABLE_FOLDER, null, null);
    }

    public Folder getFirstFolderPos() {
        // Reads every folder to return the one with the lowest position, ties going to the lowest
        // id.
        ArrayList<Folder> list = folderQuery(null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Tag                                                                                         */
    /* ------------------------------------------------------------------------------------------ */

    public long CreateTag(Tag tag) {
        // The tag's own id is not written; the new row id is returned.
        return getWritableDatabase().insert(TABLE_TAG, null, tagValues(tag));
    }

    public void updateTag(Tag tag) {
        getWritableDatabase().update(TABLE_TAG, tagValues(tag), KEY_ID + "=?", new String[]{String.valueOf(tag.getId())});
    }

    public void deleteTag(Tag tag) {
        getWritableDatabase().delete(TABLE_TAG, KEY_ID + "=?", new String[]{String.valueOf(tag.getId())});
    }

    public Tag getTagByName(String name) {
        // SQLite compares TEXT with = by default binary collation, so the match is case-sensitive,
        // as in isExistingTags.
        ArrayList<Tag> list = tagQuery(KEY_NAME + "=?", new String[]{name});
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean isExistingTags(String name) {
        return count(TABLE_TAG, KEY_NAME + "=?", new String[]{name}) > 0;
    }

    public ArrayList<Tag> getAllTagPos() {
        return tagQuery(null, null);
    }

    public int getAllTagCount() {
        return count(TABLE_TAG, null, null);
    }

    /** Replaces text in every memo's tag string, e.g. "―old―" by "―new―", or "―gone―" by "―". */
    public void replaceTagName(String from, String to) {
        // replace is a plain substring replacement over every memo row, trashed included. Wrapping
        // the name in SEPARATOR keeps it from changing a longer tag that contains it.
        getWritableDatabase().execSQL("UPDATE " + TABLE_MEMO + " SET " + KEY_TAG + "=replace(" + KEY_TAG + ",?,?)",
                new Object[]{from, to});
    }

    /** Tidies tag strings after a tag was taken out: a doubled separator becomes one, a lone one "". */
    public void replaceSeparator(String separator) {
        SQLiteDatabase db = getWritableDatabase();
        // Collapses doubled separators first, so a tag string left with just two becomes one
        // separator, which the next statement clears to "".
        db.execSQL("UPDATE " + TABLE_MEMO + " SET " + KEY_TAG + "=replace(" + KEY_TAG + ",?,?)",
                new Object[]{separator + separator, separator});
        db.execSQL("UPDATE " + TABLE_MEMO + " SET " + KEY_TAG + "='' WHERE " + KEY_TAG + "=?", new Object[]{separator});
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Cover                                                                                       */
    /* ------------------------------------------------------------------------------------------ */

    public Cover getCover(long id) {
        try (Cursor c = getReadableDatabase().query(TABLE_COVER, new String[]{KEY_ID, KEY_IMAGE, KEY_NAME},
                KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null)) {
            // Null columns come back as "" through text(); a missing row gives null.
            return c.moveToFirst() ? new Cover(c.getInt(0), text(c, 1), text(c, 2)) : null;
        }
    }

    public long CreateCover(Cover cover) {
        ContentValues values = new ContentValues();
        // The id is written explicitly because covers are looked up by their fixed ids.
        values.put(KEY_ID, cover.getId());
        values.put(KEY_IMAGE, cover.getImage());
        values.put(KEY_NAME, cover.getName());
        return getWritableDatabase().insert(TABLE_COVER, null, values);
    }

    public void updateCover(Cover cover) {
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE, cover.getImage());
        values.put(KEY_NAME, cover.getName());
        // Changes nothing when no row has this id, since update only touches matching rows.
        getWritableDatabase().update(TABLE_COVER, values, KEY_ID + "=?", new String[]{String.valueOf(cover.getId())});
    }

    /* ------------------------------------------------------------------------------------------ */

    private static String dateColumn(int sortBy) {
        // sortBy 1 picks created; every other value picks edited.
        return sortBy == 1 ? KEY_CREATED : KEY_EDITED;
    }

    private static String orderBy(int sortBy, int order) {
        String direction = order == 0 ? " ASC" : " DESC";
        // orderBy(1, 0) gives "created ASC, id ASC". id breaks ties between equal timestamps, so
        // the order does not change from one query to the next.
        return dateColumn(sortBy) + direction + ", " + KEY_ID + direction;
    }

    /** "column IN (?,?,...)" with the values appended to args; an empty list matches nothing. */
    private static String inClause(String column, List<?> values, List<String> args) {
        // "0" is false in SQLite, so the caller's WHERE matches nothing, and args are left
        // untouched.
        if (values == null || values.isEmpty()) return "0";
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            // Values are bound as text. SQLite applies folder_id's INTEGER affinity to them, so
            // "3" matches 3.
            args.add(String.valueOf(values.get(i)));
        }
        return sb.append(")").toString();
    }

    private static boolean isCoverFile(String name) {
        // Null or empty names, and names starting with bg or #, are not counted as cover files.
        return !TextUtils.isEmpty(name) && !name.startsWith("bg") && !name.startsWith("#");
    }

    private static List<String> photoNames(String image) {
        List<String> names = new ArrayList<>();
        if (TextUtils.isEmpty(image)) return names;
        // A limit of -1 keeps trailing empty pieces, and the trim test then drops those and any
        // blank ones, so "a.jpg", PHOTO_SEPARATOR, "b.jpg", PHOTO_SEPARATOR yields a.jpg and
        // b.jpg.
        for (String name : image.split(PHOTO_SEPARATOR, -1)) {
            if (!name.trim().isEmpty()) names.add(name);
        }
        return names;
    }

    private int count(String table, String where, String[] args) {
        try (Cursor c = getReadableDatabase().query(table, new String[]{"count(*)"}, where, args,
                null, null, null)) {
            // count(*) always returns one row; 0 covers a cursor with no rows.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static String text(Cursor c, int index) {
        String s = c.getString(index);
        // Turns NULL columns into "", so objects built by these queries never hold null text.
        return s == null ? "" : s;
    }

    private ArrayList<String> pointQuery(String where, String[] args, int sortBy, int order) {
        ArrayList<String> list = new ArrayList<>();
        String day = "substr(" + dateColumn(sortBy) + ",1,10)";
        // The DISTINCT query returns each day once, sorted by the day text.
        try (Cursor c = getReadableDatabase().query(true, TABLE_MEMO, new String[]{day}, where, args,
                null, null, day + (order == 0 ? " ASC" : " DESC"), null)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /**
     * The order here fixes the indexes memoQuery reads. folder_id is left out, so getMemoFolder
     * reads it separately.
     */
    private static final String[] MEMO_COLUMNS = {KEY_ID, KEY_CREATED, KEY_EDITED, KEY_TITLE, KEY_HTML, KEY_NOTE,
            KEY_IMAGE, KEY_TAG, KEY_COLOR, KEY_FONT, KEY_FAVORITE, KEY_TRASHED};

    private ArrayList<Memo> memoQuery(String where, String[] args, String orderBy, String limit) {
        ArrayList<Memo> list = new ArrayList<>();
        // limit is a number as text, or null for no LIMIT.
        try (Cursor c = getReadableDatabase().query(TABLE_MEMO, MEMO_COLUMNS, where, args, null, null,
                orderBy, limit)) {
            while (c.moveToNext()) {
                Memo memo = new Memo();
                memo.setId(c.getInt(0));
                memo.setCreated(text(c, 1));
                memo.setEdited(text(c, 2));
                memo.setTitle(text(c, 3));
                memo.setHtml(text(c, 4));
                memo.setNote(text(c, 5));
                memo.setImage(text(c, 6));
                memo.setTag(text(c, 7));
                memo.setColor(text(c, 8));
                memo.setFont(text(c, 9));
                memo.setFavorite(c.getInt(10));
                memo.setTrashed(c.getInt(11));
                list.add(memo);
            }
        }
        return list;
    }

    private static ContentValues memoValues(Memo memo) {
        // Neither id nor folder_id is written. Inserts get a new id, and callers that change
        // folders add folder_id themselves.
        ContentValues values = new ContentValues();
        values.put(KEY_CREATED, memo.getCreated());
        values.put(KEY_EDITED, memo.getEdited());
        values.put(KEY_TITLE, memo.getTitle());
        values.put(KEY_HTML, memo.getHtml());
        values.put(KEY_NOTE, memo.getNote());
        values.put(KEY_IMAGE, memo.getImage());
        values.put(KEY_TAG, memo.getTag());
        values.put(KEY_COLOR, memo.getColor());
        values.put(KEY_FONT, memo.getFont());
        values.put(KEY_FAVORITE, memo.getFavorite());
        values.put(KEY_TRASHED, memo.getTrashed());
        return values;
    }

    /** Folders in the order of their position. */
    private ArrayList<Folder> folderQuery(String where, String[] args) {
        ArrayList<Folder> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_FOLDER, new String[]{KEY_ID, KEY_NAME, KEY_COLOR, KEY_IMAGE,
                KEY_POSITION}, where, args, null, null, KEY_POSITION + " ASC, " + KEY_ID + " ASC")) {
            while (c.moveToNext()) {
                Folder folder = new Folder();
                folder.setId(c.getInt(0));
                folder.setName(text(c, 1));
                folder.setColor(text(c, 2));
                String image = text(c, 3);
                // An empty image becomes album_01, the same default folderValues stores.
                folder.setImage(image.isEmpty() ? "album_01" : image);
                folder.setPosition(c.getInt(4));
                list.add(folder);
            }
        }
        return list;
    }

    private static ContentValues folderValues(Folder folder) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, folder.getName());
        values.put(KEY_COLOR, folder.getColor());
        values.put(KEY_IMAGE, TextUtils.isEmpty(folder.getImage()) ? "album_01" : folder.getImage());
        values.put(KEY_POSITION, folder.getPosition());
        return values;
    }

    /** Tags in the order of their position. */
    private ArrayList<Tag> tagQuery(String where, String[] args) {
        ArrayList<Tag> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_TAG, new String[]{KEY_ID, KEY_NAME, KEY_COLOR, KEY_IMAGE,
                KEY_POSITION}, where, args, null, null, KEY_POSITION + " ASC, " + KEY_ID + " ASC")) {
            while (c.moveToNext()) {
                Tag tag = new Tag();
                tag.setId(c.getInt(0));
                tag.setName(text(c, 1));
                tag.setColor(text(c, 2));
                // Tag images stay "" when empty, unlike folder images.
                tag.setImage(text(c, 3));
                tag.setPosition(c.getInt(4));
                list.add(tag);
            }
        }
        return list;
    }

    private static ContentValues tagValues(Tag tag) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, tag.getName());
        values.put(KEY_COLOR, tag.getColor());
        // A null image is stored as "" so tag rows never hold NULL there.
        values.put(KEY_IMAGE, tag.getImage() == null ? "" : tag.getImage());
        values.put(KEY_POSITION, tag.getPosition());
        return values;
    }
}
