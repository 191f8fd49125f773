/*
 * Wraps a document URI built from a tree grant and a document id, with the MIME type read once
 * when find succeeds. The type decides isDirectory and isFile, while exists asks the provider
 * again on each call. Changes go through DocumentsContract, and every failure becomes false or
 * null instead of an exception.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A file seen through a storage volume's document tree, for paths the app may not reach as plain
 * files (a removable card). Null from find when the document does not exist.
 */
public class DocFile {

    private final Context context;
    private final Uri uri;
    /**
     * Taken at find time and not refreshed after a rename or delete.
     */
    private final String mimeType;

    private DocFile(Context context, Uri uri, String mimeType) {
        this.context = context;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    // documentId: "<volume uuid>:<path within the volume>"
    static DocFile find(Context context, Uri treeUri, String documentId) {
        // Building the URI does not contact the provider; the query below is what shows whether
        // the document exists.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        try (Cursor c = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor or an empty result falls through to null. A query the provider refuses
            // throws, is logged, and also gives null.
            if (c != null && c.moveToFirst()) {
                return new DocFile(context, uri, c.getString(0));
            }
        } catch (Exception e) {
            TaskerLog.logWarning("DocFile", documentId + ": " + e.getMessage());
        }
        return null;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * A null type also counts as a file.
     */
    public boolean isFile() {
        return !isDirectory();
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    // Renames within the same folder.
    public boolean renameTo(String name) {
        try {
            // Only whether the returned URI is non-null is checked; uri keeps its old value after
            // a rename.
            return DocumentsContract.renameDocument(context.getContentResolver(), uri, name) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // Creates a child file, or a folder when directory; null when that fails.
    public Uri create(String name, boolean directory) {
        try {
            // Files are created with the generic binary type application/octet-stream.
            return DocumentsContract.createDocument(context.getContentResolver(), uri,
                    directory ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream", name);
        } catch (Exception e) {
            return null;
        }
    }

    // the document's MIME type, null when it doesn't exist
    private String getType() {
        // Each call queries again, so the result reflects a delete made since find.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean exists() {
        return getType() != null;
    }
}
