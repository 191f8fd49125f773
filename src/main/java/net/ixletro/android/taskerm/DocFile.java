package net.ixletro.android.taskerm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A document of a granted tree: whether it exists, and whether it is a folder.
 */
public class DocFile {

    private final Context context;
    private final Uri uri;

    public DocFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    // the document's MIME type, null when it doesn't exist
    private String getType() {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean exists() {
        return getType() != null;
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(getType());
    }

    public boolean isFile() {
        String type = getType();
        return type != null && !DocumentsContract.Document.MIME_TYPE_DIR.equals(type);
    }
}
