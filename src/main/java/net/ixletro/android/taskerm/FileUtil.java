package net.ixletro.android.taskerm;

import android.Manifest;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import com.fenvolia.taskerm.util.FileUtils;
import java.io.File;

/**
 * Files on shared storage that the app reaches through folders the user granted (persisted
 * storage access framework trees) rather than through plain paths.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * From API 30 a shared-storage path outside the app's own folders needs a granted folder,
     * unless the app has all-files access, or only reads and holds the read permission.
     */
    public static boolean shouldUseDocumentFileLogged(Context context, File f, boolean forWrite, String caller) {
        boolean use = Build.VERSION.SDK_INT >= 30
                && !Environment.isExternalStorageManager(f)
                && FileUtils.isOnExternalStorage(f, context)
                && !isAppOwned(context, f)
                && (forWrite || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        TaskerLog.logInfo(TAG, caller + ": " + f + " use document file: " + use);
        return use;
    }

    public static boolean hasPersistedAccess(Context context, File f, boolean read, boolean write) {
        UriPermission p = findTree(context, f);
        return p != null && (!read || p.isReadPermission()) && (!write || p.isWritePermission());
    }

    /**
     * The document for f inside a granted folder, or null when there is no such folder or no
     * such document. The lookup finds files and folders alike; canbeDir is left to the caller's
     * check.
     */
    public static DocFile getDocFileEx(Context context, File f, String caller, boolean canbeDir) {
        UriPermission p = findTree(context, f);
        if (p == null) {
            TaskerLog.logInfo(TAG, caller + ": no granted folder holds " + f);
            return null;
        }
        Uri tree = p.getUri();
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        String rel = f.getAbsolutePath().substring(treePath(tree).length());
        // a volume's root tree ("primary:") takes the relative path without its leading "/"
        String docId = treeId + (treeId.endsWith(":") && rel.startsWith("/") ? rel.substring(1) : rel);
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
        try (Cursor c = context.getContentResolver().query(doc, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new DocFile(c.getString(0));
        } catch (Exception e) {
            TaskerLog.logWarning(TAG, caller + ": " + doc + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean isAppOwned(Context context, File f) {
        File own = context.getExternalFilesDir(null);
        return own != null && f.getAbsolutePath().startsWith(own.getParentFile().getAbsolutePath());
    }

    private static UriPermission findTree(Context context, File f) {
        String path = f.getAbsolutePath();
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if (!DocumentsContract.isTreeUri(p.getUri())) {
                continue;
            }
            String root = treePath(p.getUri());
            if (path.equals(root) || path.startsWith(root + "/")) {
                return p;
            }
        }
        return null;
    }

    /**
     * The path of a tree of the external storage documents provider: "primary:Music" is the
     * shared storage's Music folder, "1234-ABCD:x" the folder x of that removable volume.
     */
    @SuppressWarnings("deprecation")
    private static String treePath(Uri tree) {
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        String volume = id.substring(0, colon);
        String rel = id.substring(colon + 1);
        String root = volume.equals("primary") ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
        return rel.isEmpty() ? root : root + "/" + rel;
    }
}
