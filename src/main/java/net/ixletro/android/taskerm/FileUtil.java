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
 * Files, and the document access that shared storage needs from Android 11 on: a folder the user
 * has granted (a persisted tree of the external storage provider) gives access to what lies in it.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";
    private static final String STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * From Android 11 a path on shared storage goes through documents, unless the app may manage
     * all files.
     */
    @SuppressWarnings("deprecation")
    public static boolean shouldUseDocumentFileLogged(Context context, File file, boolean write, String tag) {
        boolean use = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && FileUtils.isOnExternalStorage(file, context)
                && !Environment.isExternalStorageManager();
        TaskerLog.logInfo(TAG, tag + ": " + file + (write ? " write" : " read") + ": use document: " + use);
        return use;
    }

    public static boolean hasPersistedAccess(Context context, File file, boolean read, boolean write) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if ((!read || permission.isReadPermission()) && (!write || permission.isWritePermission())
                    && getDocumentId(permission.getUri(), file) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The document for file under a granted tree, or null when there is none or it doesn't exist.
     */
    public static DocFile getDocFileEx(Context context, File file, String tag, boolean canbeDir) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String id = getDocumentId(permission.getUri(), file);
            if (id != null) {
                DocFile doc = new DocFile(context, DocumentsContract.buildDocumentUriUsingTree(permission.getUri(), id));
                if (doc.exists()) {
                    return doc;
                }
            }
        }
        TaskerLog.logInfo(TAG, tag + ": no document for " + file);
        return null;
    }

    public static boolean ensureParentDirExists(File file) {
        File parent = file.getParentFile();
        return parent == null || Utils.ensureDir(parent);
    }

    // "primary:Download/a.txt" for <storage>/Download/a.txt under the tree "primary:Download".
    @SuppressWarnings("deprecation")
    private static String getDocumentId(Uri tree, File file) {
        if (!STORAGE_AUTHORITY.equals(tree.getAuthority())) {
            return null;
        }
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        if (!treeId.startsWith("primary:")) {
            return null;
        }
        String root = new File(Environment.getExternalStorageDirectory(), treeId.substring("primary:".length())).getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(root)) {
            return treeId;
        }
        return path.startsWith(root + "/") ? treeId + (treeId.endsWith(":") ? "" : "/") + path.substring(root.length() + 1) : null;
    }
}
