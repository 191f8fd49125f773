/*
 * Sends each file operation either to java.io.File or to the Storage Access Framework.
 * removableVolume decides whether a path lies on a non-primary volume (Android 11 and later only),
 * grantedTree finds a persisted grant for the root of that volume, and docFile turns the path into
 * a DocFile; whenever one of these gives null, the operation uses the plain File. openInput,
 * openOutput and pump form the stream layer that reading, writing, copying, zipping and gzip are
 * built on. Most public operations catch IOException, log it and return false or null. The
 * remaining helpers map paths on shared storage to document ids and remount file systems.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import android.os.Environment;
import com.fenvolia.taskerm.util.FileUtils;
import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;

/**
 * File work for the file actions. Paths on a removable volume go through the volume's document
 * tree (DocFile), which needs access the user granted once; every other path is a plain File.
 * Failures are logged and give false or null.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * sortFiles maps each order to a comparator, and each Reverse order reverses the comparator of
     * its plain order.
     */
    public enum SortOrder {
        Alphabetic,
        AlphabeticReverse,
        ModificationDate,
        ModificationDateReverse,
        Size,
        SizeReverse
    }

    // document access

    // The removable (not primary) volume that holds file, or null.
    private static StorageVolume removableVolume(Context context, File file) {
        // Before API 30 this always returns null, so every path is a plain File there;
        // getDirectory, used below, needs API 30.
        if (file == null || Build.VERSION.SDK_INT < 30) {
            return null;
        }
        try {
            StorageVolume volume = context.getSystemService(StorageManager.class).getStorageVolume(file);
            // A volume needs a uuid and a directory because both are used to build its document
            // ids. The primary volume, and any failure in the lookup, give null.
            return (volume != null && !volume.isPrimary() && volume.getUuid() != null && volume.getDirectory() != null) ? volume : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean shouldUseDocumentFile(Context context, File file, boolean write) {
        // The answer depends only on where the file lies: true for a file on a removable card,
        // false for one in shared storage.
        return removableVolume(context, file) != null;
    }

    public static boolean shouldUseDocumentFileLogged(Context context, File file, boolean write, String caller) {
        boolean use = shouldUseDocumentFile(context, file, write);
        // Logged at info level on every call, whatever the answer.
        TaskerLog.logInfo(TAG, caller + ": " + file + " use document file: " + use);
        return use;
    }

    private static Uri grantedTree(Context context, File file, boolean read, boolean write) {
        StorageVolume volume = removableVolume(context, file);
        if (volume == null) {
            return null;
        }
        // Only a grant for the whole volume counts, because the tree id has to be exactly
        // "<uuid>:"; a grant for the card's Music folder ("1234-ABCD:Music") is not matched.
        String rootId = volume.getUuid() + ":";
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if (DocumentsContract.isTreeUri(p.getUri()) && rootId.equals(DocumentsContract.getTreeDocumentId(p.getUri()))
                    && (!read || p.isReadPermission()) && (!write || p.isWritePermission())) {
                return p.getUri();
            }
        }
        return null;
    }

    public static boolean hasPersistedAccess(Context context, File file, boolean read, boolean write) {
        return grantedTree(context, file, read, write) != null;
    }

    // True when file is reached only through its volume's tree and the user has not granted it yet.
    public static boolean needsRequestDocAccess(Context context, File file, boolean root, boolean read, boolean write) {
        // root true makes the answer false without any lookup.
        return !root && shouldUseDocumentFile(context, file, write) && !hasPersistedAccess(context, file, read, write);
    }

    public static DocFile getDocFileEx(Context context, File file, String caller, boolean canBeDir) {
        // The grant only needs read access, even when the caller goes on to write.
        Uri tree = grantedTree(context, file, true, false);
        if (tree == null) {
            TaskerLog.logWarning(TAG, caller + ": no document access for " + file);
            return null;
        }
        StorageVolume volume = removableVolume(context, file);
        // The document id is the volume uuid plus the path below the volume directory. For a
        // volume at /storage/1234-ABCD, the file /storage/1234-ABCD/Music/a.mp3 gives
        // "1234-ABCD:Music/a.mp3", and the volume directory itself gives "1234-ABCD:".
        String relative = file.getAbsolutePath().substring(volume.getDirectory().getAbsolutePath().length()).replaceFirst("^/", "");
        DocFile doc = DocFile.find(context, tree, volume.getUuid() + ":" + relative);
        // A folder found while canBeDir is false is reported as null, the same as a missing
        // document.
        return (doc != null && doc.isDirectory() && !canBeDir) ? null : doc;
    }

    private static DocFile docFile(Context context, File file) {
        // Null both for plain paths and for volume paths whose grant or document is missing;
        // callers then fall back to the plain File.
        return shouldUseDocumentFile(context, file, false) ? getDocFileEx(context, file, TAG, true) : null;
    }

    // streams

    private static InputStream openInput(Context context, File file) throws IOException {
        DocFile doc = docFile(context, file);
        return (doc == null) ? new FileInputStream(file) : context.getContentResolver().openInputStream(doc.getUri());
    }

    private static OutputStream openOutput(Context context, File file, boolean append) throws IOException {
        // Plain paths are opened directly: append keeps the existing bytes, otherwise the file is
        // truncated.
        if (!shouldUseDocumentFile(context, file, true)) {
            return new FileOutputStream(file, append);
        }
        DocFile doc = docFile(context, file);
        Uri uri = (doc != null) ? doc.getUri() : null;
        // A missing document is created in its parent document, which must already exist; this
        // method makes no parent folders.
        if (uri == null) {
            DocFile parent = docFile(context, file.getParentFile());
            uri = (parent == null) ? null : parent.create(file.getName(), false);
        }
        if (uri == null) {
            throw new IOException("can't create " + file);
        }
        // Mode "wa" appends to the document and "wt" truncates it first.
        return context.getContentResolver().openOutputStream(uri, append ? "wa" : "wt");
    }

    private static void pump(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream with an 8 KiB buffer and closes neither stream; the caller
        // owns both.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    // reading and writing

    public static InputStreamReader openReader(Context context, File file) throws IOException {
        // The text is decoded as UTF-8. The caller has to close the reader, which also closes the
        // stream under it.
        return new InputStreamReader(openInput(context, file), StandardCharsets.UTF_8);
    }

    public static byte[] fileToBytes(Context context, File file) {
        // The whole file is held in memory; a failure to open or read is logged and gives null.
        try (InputStream in = openInput(context, file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pump(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "read " + file + ": " + e.getMessage());
            return null;
        }
    }

    public static String readText(Context context, File file) {
        byte[] bytes = fileToBytes(context, file);
        // Malformed UTF-8 sequences turn into replacement characters instead of failing.
        return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean bytesToFile(Context context, byte[] data, File file) {
        // The target is truncated before writing.
        try (OutputStream out = openOutput(context, file, false)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "write " + file + ": " + e.getMessage());
            return false;
        }
    }

    // makeDirs: missing parent folders are created first
    public static boolean stringToFile(Context context, String text, File file, boolean append, boolean makeDirs) {
        File parent = file.getParentFile();
        // Folders are made only for plain paths, and the result of ensureDir is not checked; if
        // the folder is still missing, the open fails and false is returned. On a document path
        // the parent has to exist already.
        if (makeDirs && parent != null && !shouldUseDocumentFile(context, file, true)) {
            Utils.ensureDir(parent);
        }
        try (OutputStream out = openOutput(context, file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "write " + file + ": " + e.getMessage());
            return false;
        }
    }

    // sync: the copy is forced to the device before returning
    public static boolean copyFile(Context context, File source, File target, boolean sync) {
        // The resources close in reverse order, so the output closes before the input, also on
        // failure.
        try (InputStream in = openInput(context, source); OutputStream out = openOutput(context, target, false)) {
            pump(in, out);
            // Only a plain FileOutputStream is synced; document streams are closed without a sync.
            if (sync && out instanceof FileOutputStream) {
                ((FileOutputStream) out).getFD().sync();
            }
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "copy " + source + " to " + target + ": " + e.getMessage());
            return false;
        }
    }

    // Copies a file, or a folder with everything in it when recursive.
    public static boolean copyFiles(Context context, File source, File target, boolean recursive) {
        // Anything that is not a folder is copied as one file, and an existing target is
        // overwritten.
        if (!isDirectory(context, source)) {
            return copyFile(context, source, target, false);
        }
        // The target folder is made with its parents unless it already exists; without recursive,
        // that empty folder is the whole result.
        if (!docFileExists(context, target) && !makeDirectory(context, target, true)) {
            return false;
        }
        // The children come from the plain File listing, and a null listing copies nothing but
        // still returns true. The first failing child stops the copy and keeps what was already
        // copied.
        File[] children = source.listFiles();
        if (children != null && recursive) {
            for (File child : children) {
                if (!copyFiles(context, child, new File(target, child.getName()), true)) {
                    return false;
                }
            }
        }
        return true;
    }

    // files and folders

    public static boolean docFileExists(Context context, File file) {
        // A volume path counts as existing only when a granted document is found for it.
        return shouldUseDocumentFile(context, file, false) ? docFile(context, file) != null : file.exists();
    }

    public static boolean isDirectory(Context context, File file) {
        DocFile doc = docFile(context, file);
        return (doc == null) ? file.isDirectory() : doc.isDirectory();
    }

    public static boolean hasEntries(Context context, File dir) {
        // Uses the plain File listing only; a null from list (not a folder, or unreadable) counts
        // as empty.
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    public static String[] listFiles(Context context, File dir, FilenameFilter filter) {
        // Returns null when dir can't be listed; a null filter lists every name.
        return dir.list(filter);
    }

    public static String[] sortFiles(Context context, File dir, String[] names, SortOrder order) {
        Comparator<String> byName = Comparator.naturalOrder();
        Comparator<String> comparator;
        switch (order) {
            case ModificationDate:
            case ModificationDateReverse:
                // Names are resolved against dir. A missing file has time and length 0, so it
                // sorts first in the ascending orders.
                comparator = Comparator.comparingLong(name -> new File(dir, name).lastModified());
                break;
            case Size:
            case SizeReverse:
                comparator = Comparator.comparingLong(name -> new File(dir, name).length());
                break;
            default:
                // Natural String order is case-sensitive, so "B" sorts before "a".
                comparator = byName;
                break;
        }
        if (order == SortOrder.AlphabeticReverse || order == SortOrder.ModificationDateReverse || order == SortOrder.SizeReverse) {
            comparator = comparator.reversed();
        }
        // The array passed in is not reordered. Arrays.sort on objects is stable, so equal dates
        // or sizes keep their input order.
        String[] sorted = names.clone();
        Arrays.sort(sorted, comparator);
        return sorted;
    }

    public static boolean deleteFile(Context context, File file) {
        DocFile doc = docFile(context, file);
        // A volume path with no granted document falls back to File.delete.
        return (doc == null) ? file.delete() : doc.delete();
    }

    public static boolean deleteRecursively(Context context, File file) {
        DocFile doc = docFile(context, file);
        if (doc != null) {
            // A document is deleted with one call, and its children are not walked here.
            return doc.delete();
        }
        // Plain folders are emptied depth first, and the first failure stops the walk and keeps
        // the rest. The folder itself is deleted last because File.delete needs it empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteRecursively(context, child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static boolean makeDirectory(Context context, File dir, boolean withParents) {
        if (!shouldUseDocumentFile(context, dir, true)) {
            // mkdirs and mkdir return false when the folder already exists, which is why copyFiles
            // checks for it first.
            return withParents ? dir.mkdirs() : dir.mkdir();
        }
        DocFile parent = docFile(context, dir.getParentFile());
        // With withParents, the recursion climbs until an ancestor exists as a document, then
        // creates each missing level on the way back down.
        if (parent == null && withParents && dir.getParentFile() != null && makeDirectory(context, dir.getParentFile(), true)) {
            parent = docFile(context, dir.getParentFile());
        }
        // Fails when the parent can't be found or made, or when the provider refuses the create.
        return parent != null && parent.create(dir.getName(), true) != null;
    }

    // A rename in place: a document in its own folder, a plain file anywhere on its volume.
    public static boolean renameDocFile(Context context, File source, File target) {
        DocFile doc = docFile(context, source);
        if (doc != null) {
            // A document is renamed only when source and target share a parent. Otherwise false is
            // returned, which sends renameFile to copy and delete.
            return source.getParentFile().equals(target.getParentFile()) && doc.renameTo(target.getName());
        }
        return source.renameTo(target);
    }

    // Renames, or copies and deletes when the rename can't be done (another volume).
    public static boolean renameFile(Context context, File source, File target) {
        if (renameDocFile(context, source, target)) {
            return true;
        }
        // The source is deleted only after the whole copy succeeded; if that delete fails, both
        // copies remain.
        return copyFiles(context, source, target, true) && deleteRecursively(context, source);
    }

    // archives

    // Folders are packed with their contents, under their own name.
    public static boolean zipFiles(Context context, File[] files, File zipFile, int level) {
        try (ZipOutputStream zip = new ZipOutputStream(openOutput(context, zipFile, false))) {
            // Levels follow Deflater: 0 to 9, or -1 for the default. Other values throw
            // IllegalArgumentException, which is caught below.
            zip.setLevel(level);
            for (File file : files) {
                // Entry names start at each file's own name, so a folder docs holding a.txt gives
                // the entries "docs/" and "docs/a.txt".
                addToZip(context, zip, file, file.getName());
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            TaskerLog.logWarning(TAG, "zip " + zipFile + ": " + e.getMessage());
            return false;
        }
    }

    private static void addToZip(Context context, ZipOutputStream zip, File file, String entryName) throws IOException {
        // The folder test uses the plain File. A folder's own entry ends in a slash, which keeps
        // empty folders in the archive.
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(entryName + "/"));
            zip.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(context, zip, child, entryName + "/" + child.getName());
                }
            }
        } else {
            zip.putNextEntry(new ZipEntry(entryName));
            try (InputStream in = openInput(context, file)) {
                pump(in, zip);
            }
            zip.closeEntry();
        }
    }

    // Unpacks into the archive's folder; an entry that would land outside it fails the unzip.
    public static boolean unzipToParent(Context context, File zipFile) {
        File parent = zipFile.getAbsoluteFile().getParentFile();
        try (ZipInputStream zip = new ZipInputStream(openInput(context, zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(parent, entry.getName());
                // Canonical paths resolve "..". For an archive in /sdcard/d, the entry "../e.txt"
                // becomes /sdcard/e.txt, which lacks the /sdcard/d/ prefix and fails the unzip;
                // entries written before it stay.
                if (!out.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // The results of makeDirectory are not checked; an existing folder is fine,
                    // and a missing one makes the open below fail.
                    makeDirectory(context, out, true);
                } else {
                    makeDirectory(context, out.getParentFile(), true);
                    try (OutputStream os = openOutput(context, out, false)) {
                        // Reads from ZipInputStream end at the end of the current entry, so pump
                        // copies just this entry.
                        pump(zip, os);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "unzip " + zipFile + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean gzipFile(Context context, File in, File out) {
        // GZIPOutputStream writes its trailer when the try closes it, so the output is complete
        // only after the block ends.
        try (InputStream is = openInput(context, in); OutputStream os = new GZIPOutputStream(openOutput(context, out, false))) {
            pump(is, os);
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "gzip " + in + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean gunzipFile(Context context, File in, File out) {
        // The GZIPInputStream is built first and reads the header in its constructor, so input
        // that is not gzip fails before the output is opened or truncated.
        try (InputStream is = new GZIPInputStream(openInput(context, in)); OutputStream os = openOutput(context, out, false)) {
            pump(is, os);
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "gunzip " + in + ": " + e.getMessage());
            return false;
        }
    }

    // The granted tree that holds the file, or null.
    private static Uri treeFor(Context context, File file, boolean read, boolean write) {
        // A tree covers the file when its id equals the file's id or is a prefix ending at a path
        // boundary; "primary:Download" covers "primary:Download/a.txt" but not
        // "primary:Downloads/a.txt".
        String docId = documentId(file);
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            // Grants that lack a required permission are skipped.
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
        // Paths below shared storage become "primary:<relative path>", e.g. <storage>/Music/a.mp3
        // gives "primary:Music/a.mp3"; the storage root itself gives "primary:".
        return "primary:" + (path.length() > root.length() ? path.substring(root.length() + 1) : "");
    }

    private static boolean isAppOwned(Context context, File f) {
        File own = context.getExternalFilesDir(null);
        // The prefix is the parent of the app's external files folder, so everything in that
        // parent counts. With no external files folder, nothing is app-owned.
        return own != null && f.getAbsolutePath().startsWith(own.getParentFile().getAbsolutePath());
    }

    private static UriPermission findTree(Context context, File f) {
        String path = f.getAbsolutePath();
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if (!DocumentsContract.isTreeUri(p.getUri())) {
                continue;
            }
            String root = treePath(p.getUri());
            // A grant covers the path when the path equals the tree's folder or lies below it.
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
        // Other volumes are mapped under /storage/<volume>; an empty relative part names the
        // volume root.
        String root = volume.equals("primary") ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
        return rel.isEmpty() ? root : root + "/" + rel;
    }
    /**
     * The authority of the external storage documents provider; getDocumentId handles only trees
     * from it.
     */
    private static final String STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static boolean ensureParentDirExists(File file) {
        File parent = file.getParentFile();
        // A bare name with no parent counts as having its folder.
        return parent == null || Utils.ensureDir(parent);
    }

    // "primary:Download/a.txt" for <storage>/Download/a.txt under the tree "primary:Download".
    @SuppressWarnings("deprecation")
    private static String getDocumentId(Uri tree, File file) {
        // Null for trees of other providers, for trees not on shared storage, and for files
        // outside the tree.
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
        // The root tree "primary:" already ends in a colon, so no slash is added: its file
        // Download/a.txt gives "primary:Download/a.txt".
        return path.startsWith(root + "/") ? treeId + (treeId.endsWith(":") ? "" : "/") + path.substring(root.length() + 1) : null;
    }

    /**
     * True when the file system holding path allows the access: reading always; writing when it
     * is mounted read-write, or once root has remounted it so.
     */
    public static boolean remount(String path, boolean write) {
        // Reading never needs a remount.
        if (!write) {
            return true;
        }
        String mountPoint = null;
        boolean readOnly = false;
        // each line of /proc/mounts: device, mount point, type, options
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split(" ");
                String point = fields.length > 3 ? fields[1] : null;
                // The deepest mount point that contains path wins: for /system/app/x with / and
                // /system mounted, /system is chosen. Lines with fewer than four fields are
                // skipped.
                if (point != null && (path.equals(point) || path.startsWith(point.endsWith("/") ? point : point + "/"))
                        && (mountPoint == null || point.length() > mountPoint.length())) {
                    mountPoint = point;
                    // The options are wrapped in commas so that ",ro," only matches a whole
                    // option; "ro,relatime" is read-only.
                    readOnly = ("," + fields[3] + ",").contains(",ro,");
                }
            }
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "remount: " + e);
            return false;
        }
        if (mountPoint == null || !readOnly) {
            // A writable mount gives true without any command, and a path with no matching mount
            // point gives false.
            return mountPoint != null;
        }
        // Only a read-only mount gets here. Its quoted mount point is remounted read-write by
        // shell command, and exit code 0 counts as success.
        return ShellRunner.runCommand(true, 10000, "mount -o remount,rw " + Utils.shellQuote(mountPoint), false) == 0;
    }
}
