/*
 * Parses an icon argument text into a package name, set only for the "ipack:" form, and a name,
 * then sorts it into unset, file or URI, or drawable resource by the shape of that name. getValue
 * turns the two fields back into the same text. The loaders turn the name into a Uri, a resource
 * id or a decoded Bitmap.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;

/**
 * An icon argument: empty (unset), a drawable resource name ("cust_warning"), a file or URI
 * ("/path/x.png", "content://...", "android.resource://pkg/drawable/name"), or an icon pack icon
 * ("ipack:package:name").
 */
public class ActionArgIcon {

    private static final String IPACK = "ipack:";

    private String name;
    /**
     * Null for every form except an icon pack icon; hasIpack tests only this field.
     */
    private String packageName = null;

    public ActionArgIcon() {
        this("");
    }

    public ActionArgIcon(String value) {
        if (value == null) {
            value = "";
        }
        // A second colon is required: "ipack:pkg:star" splits into "pkg" and "star", while
        // "ipack:star" has none and is kept whole as a name.
        if (value.startsWith(IPACK) && value.indexOf(':', IPACK.length()) != -1) {
            int sep = value.indexOf(':', IPACK.length());
            packageName = value.substring(IPACK.length(), sep);
            name = value.substring(sep + 1);
        } else {
            name = value;
        }
    }

    // A resource icon's name (resource) or a file's path.
    public void setName(String name, boolean resource) {
        this.name = name;
        this.packageName = null;
    }

    public void setPackageAndName(String packageName, String name) {
        this.packageName = packageName;
        this.name = name;
    }

    public String getValue() {
        // Example: package "pkg" and name "star" give back "ipack:pkg:star".
        return hasIpack() ? IPACK + packageName + ":" + name : name;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isUnset() {
        // An icon pack icon with an empty name, as "ipack:pkg:" gives, also counts as unset.
        return name.isEmpty();
    }

    // Icons here are named, never held as bitmaps.
    public boolean hasBitmap() {
        return false;
    }

    public boolean hasIpack() {
        return packageName != null;
    }

    public boolean isFile() {
        return !hasIpack() && (name.startsWith(File.separator) || name.contains("://"));
    }

    public boolean isResourceId() {
        return !isUnset() && !hasIpack() && !isFile();
    }

    public Uri getUri(Context context) {
        // An absolute path becomes a file Uri; any other text, a bare resource name included, is
        // parsed as a URI string.
        return name.startsWith(File.separator) ? Uri.fromFile(new File(name)) : Uri.parse(name);
    }

    public ActionArgIcon resolveVariables(Context context, Bundle vars) {
        // Only the name is expanded and parsed again; for an icon pack icon the original package
        // is then put back unchanged.
        ActionArgIcon icon = new ActionArgIcon(VariableUtil.replaceVariables(context, name, vars));
        if (hasIpack()) {
            icon.setPackageAndName(packageName, icon.name);
        }
        return icon;
    }

    // The file an icon is, or null.
    public Uri getFilePath(Context context) {
        return isFile() ? getUri(context) : null;
    }

    // A file or resource icon's image at most width x height (-1: as it is), or null.
    public Bitmap loadBitmap(Context context, int width, int height, String tag) {
        if (isResourceId()) {
            int id = getResId(context);
            // getIdentifier gives 0 for an unknown name, and that is returned as null rather than
            // decoded.
            return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
        }
        if (!isFile() || !name.startsWith(File.separator)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the size into outWidth and outHeight, without allocating the
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(name, options);
        options.inJustDecodeBounds = false;
        // Example: a 1000x800 image with width 200 and height 200 gives max(5, 4) = 5; with -1
        // sizes the quotients are zero or negative, so the sample size stays 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth / width, options.outHeight / height));
        return BitmapFactory.decodeFile(name, options);
    }

    public int getResId(Context context) {
        // Looks the name up among this app's own drawables.
        return lookupResId(context, context.getPackageName());
    }

    // The drawable's id in pkg's resources, 0 when it has none.
    public int lookupResId(Context context, String pkg) {
        return context.getResources().getIdentifier(name, "drawable", pkg);
    }

    // No tint: -1.
    public int getTint() {
        return -1;
    }
}
