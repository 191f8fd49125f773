package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import com.fenvolia.taskerm.util.FileUtils;
import java.io.File;

/**
 * Files on shared storage that the app can't reach directly (Android 11+ without all-files
 * access) go through the document trees the user granted ("primary:<path>" documents).
 */
public class FileUtil {

    public static boolean shouldUseDocumentFileLogged(Context context, File file, boolean forWrite, String tag) {
        boolean use = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && FileUtils.isOnExternalStorage(file, context)
                && !Environment.isExternalStorageManager();
        if (use) {
            TaskerLog.logInfo("FU", tag + ": " + file + " through documents");
        }
        return use;
    }

    // The granted tree that holds the file, or null.
    private static Uri treeFor(Context context, File file, boolean read, boolean write) {
        String docId = documentId(file);
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if ((read && !p.isReadPermission()) || (write && !p.isWritePermission())) {
                continue;
            }
            String treeId = DocumentsContract.getTreeDocumentId(p.getUri());
            if (docId.equals(treeId) || docId.startsWith(treeId.endsWith(":") ? treeId : treeId + "/")) {
                return p.getUri();
            }
        }
        return null;
    }

    private static String documentId(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        return "primary:" + (path.length() > root.length() ? path.substring(root.length() + 1) : "");
    }

    public static boolean hasPersistedAccess(Context context, File file, boolean read, boolean write) {
        return treeFor(context, file, read, write) != null;
    }

    // The file's document, null when no granted tree holds it or it doesn't exist.
    public static DocFile getDocFileEx(Context context, File file, String tag, boolean canbeDir) {
        Uri tree = treeFor(context, file, true, false);
        if (tree == null) {
            TaskerLog.logInfo("FU", tag + ": no granted tree for " + file);
            return null;
        }
        DocFile doc = DocFile.fromUri(context, DocumentsContract.buildDocumentUriUsingTree(tree, documentId(file)));
        return (doc != null && doc.isDirectory() && !canbeDir) ? null : doc;
    }
}
