/*
 * Keeps the address book as an in-memory list of rows, filled from the property through insert
 * when the provider is created. query returns every row in insertion order, ignoring selection and
 * sort order. delete and update change nothing.
 */
package com.neusoft.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's address book for the start and the tests (Robolectric has no contacts provider):
 * phone numbers with their contacts' names, as Phone.CONTENT_URI lists them. It starts with the
 * system property device.contacts ("name:number,name:number"); a test adds rows by inserting
 * DISPLAY_NAME and NUMBER.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Row i holds CONTACT_ID i + 1, set by insert.
     */
    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        String seed = System.getProperty("device.contacts", "");
        for (String entry : seed.split(",")) {
            String[] parts = entry.split(":");
            // Only entries with exactly one colon become rows: "Ann:123" is kept, "Ann" or "a:b:c"
            // are skipped.
            if (parts.length == 2) {
                ContentValues row = new ContentValues();
                row.put(Phone.DISPLAY_NAME, parts[0].trim());
                row.put(Phone.NUMBER, parts[1].trim());
                insert(Phone.CONTENT_URI, row);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection gives these three columns; a column a row lacks comes out as null.
        String[] columns = projection != null ? projection : new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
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
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids are positions counted from 1, so the first row gets 1 and its URI ends in "/1".
        row.put(Phone.CONTACT_ID, rows.size() + 1);
        rows.add(row);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports that no rows were deleted or updated.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
