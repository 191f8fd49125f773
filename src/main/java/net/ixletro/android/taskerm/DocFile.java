package net.ixletro.android.taskerm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/** A document of a tree the user gave the app access to. */
public class DocFile {

    private final Context context;
    public final Uri uri;
    private final String mimeType;

    private DocFile(Context context, Uri uri, String mimeType) {
        this.context = context;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    // The document at uri, null when there is none.
    public static DocFile fromUri(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            return (c != null && c.moveToFirst()) ? new DocFile(context, uri, c.getString(0)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public boolean isFile() {
        return mimeType != null && !isDirectory();
    }
}
