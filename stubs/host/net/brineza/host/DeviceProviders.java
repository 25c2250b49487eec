// Stand-in for the device's media and contacts providers. It answers the MediaStore images and
// thumbnails and the ContactsContract contacts, phone, email and data queries from rows that a
// caller inserts, in an in-memory SQLite table per kind of row, with the query's own selection,
// arguments and sort. Register it with Robolectric.setupContentProvider under "media" or
// ContactsContract.AUTHORITY.
package net.brineza.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class DeviceProviders extends ContentProvider {
    private SQLiteDatabase m_db;

    @Override
    public boolean onCreate() {
        m_db = SQLiteDatabase.create(null);
        m_db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, orientation INTEGER)");
        m_db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER)");
        m_db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        m_db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
        return true;
    }

    // The table of a URI, and for a phone or email URI the mime type of its data rows
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.contains("thumbnails")) return "thumbnails";
        if (path.contains("images")) return "images";
        return path.get(0).equals("contacts") ? "contacts" : "data";
    }

    private static String mimeType(Uri uri) {
        String last = uri.getLastPathSegment();
        return "phones".equals(last) ? Phone.CONTENT_ITEM_TYPE : "emails".equals(last) ? Email.CONTENT_ITEM_TYPE : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        if (mimeType(uri) != null) {
            builder.appendWhere("mimetype = ");
            builder.appendWhereEscapeString(mimeType(uri));
        }
        // An image's URI, such as content://media/external/images/media/5
        if (table(uri).equals("images") && uri.getPathSegments().size() > 3)
            builder.appendWhere("_id = " + ContentUris.parseId(uri));
        return builder.query(m_db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (mimeType(uri) != null)
            row.put("mimetype", mimeType(uri));
        return ContentUris.withAppendedId(uri, m_db.insert(table(uri), null, row));
    }

    // An image's content is the file that its _data column names
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // delete and update change nothing and return 0 here, unlike the device's media and
        // contacts providers, which remove or change the matching rows and return their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
