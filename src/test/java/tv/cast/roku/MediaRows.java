/*
 * Answers MediaStore queries from fixed tables so the grid screens have known files. query picks a
 * table by the URI path and strips the % wildcards from the single selection argument. It then
 * returns, as a MatrixCursor with the requested columns, every row whose full path contains what
 * remains. The write methods change nothing and report no rows.
 */
package tv.cast.roku;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The host's MediaStore provider (authority "media") for the tests: two files of each kind under
 * /storage/emulated/0/, answering the "_data like ?" queries that the screens make.
 */
public class MediaRows extends ContentProvider {
    static final String ROOT = "/storage/emulated/0/RokuCastTest/";
    /**
     * Each row is a file name and a size, and the name also forms the path under ROOT.
     */
    static final String[][] VIDEOS = {{"first clip.mp4", "1000"}, {"second.mkv", "2000"}};
    static final String[][] SONGS = {{"song one.mp3", "300"}, {"song two.flac", "400"}};
    static final String[][] PHOTOS = {{"beach.jpg", "50"}, {"hills.png", "60"}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The table is chosen by the content URI path: video URIs give VIDEOS, audio URIs give
        // SONGS, and anything else gives PHOTOS.
        String[][] rows = uri.getPath().contains("/video/") ? VIDEOS : uri.getPath().contains("/audio/") ? SONGS : PHOTOS;
        // Only args[0] is read; removing the % signs lets a plain contains do the LIKE match.
        // Example: "%/storage/emulated/0%" becomes "/storage/emulated/0", which every path under
        // ROOT contains.
        String part = args[0].replace("%", "");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            String path = ROOT + row[0];
            if (path.contains(part)) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    // _data gets the full path and _size gets the size; every other column, such
                    // as the display name, gets the file name.
                    builder.add(column.equals("_data") ? path : column.equals("_size") ? row[1] : row[0]);
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
