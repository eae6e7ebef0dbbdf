// Stands in for Android's media provider (authority "media"), which is part of the phone, not of
// this project: the external audio table (MediaStore.Audio.Media) that the media scanner fills.
// Rows are added with insert, as the scanner does for each audio file; query serves them with the
// requested columns (all when none are named), a row by its id when the Uri ends with one, and the
// order given as "COLUMN [ASC|DESC]" (e.g. MediaStore.Audio.Media.TITLE). Other tables are empty.
package com.weltavan.standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MediaLibrary extends ContentProvider {

    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private final List<ContentValues> audio = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isAudio(Uri uri) {
        return uri.toString().startsWith(AUDIO.toString());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!isAudio(uri)) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(MediaStore.Audio.Media._ID, id);
        audio.add(row);
        return ContentUris.withAppendedId(AUDIO, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        if (isAudio(uri)) {
            boolean byId = !uri.equals(AUDIO);
            for (ContentValues row : audio) {
                if (!byId || row.getAsLong(MediaStore.Audio.Media._ID) == ContentUris.parseId(uri)) {
                    rows.add(row);
                }
            }
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> byColumn = Comparator.comparing(
                    row -> row.getAsString(order[0]), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection;
        if (columns == null) {
            Set<String> all = new LinkedHashSet<>();
            all.add(MediaStore.Audio.Media._ID);
            for (ContentValues row : audio) {
                all.addAll(row.keySet());
            }
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return isAudio(uri) ? "vnd.android.cursor.dir/audio" : null;
    }

    /** The app neither deletes nor updates media rows. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
