/*
 * Stand-in for the system documents provider behind Android's folder picker
 * (Intent.ACTION_OPEN_DOCUMENT_TREE), which Robolectric does not have. It serves one local folder
 * as a document tree under its own authority: a document id is "local:" followed by the folder's
 * name and the path inside it, as the phone's own storage provider does. It answers a query of one
 * document and of a document's children (document_id, _display_name, _size) and opens files for
 * reading. Used by the tests and by the start command's launcher.
 */
package com.dralaro.app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public class FolderDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.dralaro.app.stubs.documents";
    private static final String ID_PREFIX = "local:";

    private File folder;

    /** Registers the provider over {@code folder} and returns the tree URI that the picker answers with. */
    public static Uri register(File folder) {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY).folder = folder;
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ID_PREFIX + folder.getName());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String id = DocumentsContract.getDocumentId(uri);
        File f = fileOf(id);
        MatrixCursor c = new MatrixCursor(projection);
        if (!f.exists()) return c;
        if ("children".equals(uri.getLastPathSegment())) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) addRow(c, projection, id + "/" + k.getName(), k);
        } else {
            addRow(c, projection, id, f);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File fileOf(String id) {
        return new File(folder.getParentFile(), id.substring(ID_PREFIX.length()));
    }

    private static void addRow(MatrixCursor c, String[] projection, String id, File f) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (Document.COLUMN_DOCUMENT_ID.equals(projection[i])) row[i] = id;
            else if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (Document.COLUMN_SIZE.equals(projection[i])) row[i] = f.isFile() ? f.length() : null;
        }
        c.addRow(row);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
