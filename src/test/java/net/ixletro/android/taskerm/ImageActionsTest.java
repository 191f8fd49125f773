/*
 * Exercises the image actions by running tasks built from ActionSpecs codes and then decoding the
 * files they save. makePng writes a picture with two solid halves, so any rotation, crop, flip or
 * resize shows up as a known colour at a known pixel. Native graphics mode makes Bitmap encoding,
 * decoding and pixel reads real. takePhoto drives the camera path: it starts a task, catches the
 * activity the task starts, builds that activity and then lets the task finish.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActionsTest {
    private final AppHost host = new AppHost();
    /**
     * Every path helper resolves names against this one directory, so the inputs and the saved
     * images sit side by side.
     */
    private final File dir = host.app.getFilesDir();

    /**
     * The args string is pasted between the brackets as is, so callers pass ready-made JSON arg
     * objects separated by commas.
     */
    private static String act(int code, String args) {
        return "{\"code\": " + code + ", \"args\": [" + args + "]}";
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    private void run(String... actions) throws Exception {
        host.runTask(actions);
    }

    // 40 x 20: the left half red, the right half blue
    private String makePng() throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                b.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        // PNG is lossless, so the quality of 100 has no effect and the exact red and blue survive.
        // Each call overwrites the same in.png.
        try (FileOutputStream out = new FileOutputStream(path("in.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path("in.png");
    }

    @Test
    public void loadRotateCropFlipResizeSaveAndWallpaper() throws Exception {
        String in = makePng();
        // Format with the target path and a quality of 90, reused for every SAVE_IMAGE step below.
        String save = "{\"s\": \"%s\"}, {\"i\": 90}";
        // The steps work in order on one image: the first save captures it just after the
        // rotation, and the later saves capture it after the crop, flip and resize. The same
        // result is written as PNG and as JPEG before the PNG path is given to SET_WALLPAPER.
        run(act(ActionSpecs.LOAD_IMAGE, "{\"icon\": \"" + in + "\"}"),
                act(ActionSpecs.IMAGE_ROTATE, "{\"i\": 0}, {\"i\": 1}"),
                act(ActionSpecs.SAVE_IMAGE, String.format(save, path("rotated.png"))),
                act(ActionSpecs.IMAGE_CROP, "{\"i\": 0}, {\"i\": 0}, {\"i\": 25}, {\"i\": 25}"),
                act(ActionSpecs.IMAGE_FLIP, "{\"i\": 1}"),
                act(ActionSpecs.IMAGE_RESIZE, "{\"i\": 10}, {\"i\": 0}"),
                act(ActionSpecs.SAVE_IMAGE, String.format(save, path("out.png"))),
                act(ActionSpecs.SAVE_IMAGE, String.format(save, path("out.jpg"))),
                act(ActionSpecs.SET_WALLPAPER, "{\"i\": 0}, {\"s\": \"" + path("out.png") + "\"}"));

        // Rotation swaps the sides, 40 by 20 becoming 20 by 40, and the red left half becomes the
        // top rows, so (10, 5) is red and (10, 35) is blue.
        Bitmap rotated = BitmapFactory.decodeFile(path("rotated.png"));
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertEquals(Color.RED, rotated.getPixel(10, 5));
        assertEquals(Color.BLUE, rotated.getPixel(10, 35));

        Bitmap out = BitmapFactory.decodeFile(path("out.png"));
        assertEquals(10, out.getWidth());
        assertEquals(10, out.getHeight());
        // After crop, flip and resize, the 10 by 10 result must have blue in its top rows and red
        // in its bottom rows.
        assertEquals(Color.BLUE, out.getPixel(5, 1));
        assertEquals(Color.RED, out.getPixel(5, 8));
        // Only the first two bytes are read. 0xFF 0xD8 is the JPEG start-of-image marker, so the
        // .jpg name must have chosen JPEG encoding rather than PNG.
        byte[] head = new byte[2];
        try (java.io.FileInputStream jpg = new java.io.FileInputStream(path("out.jpg"))) {
            assertEquals(2, jpg.read(head));
        }
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        assertEquals(10, BitmapFactory.decodeFile(path("out.jpg")).getWidth());

        // Robolectric 4.18 on SDK 35 can't load its wallpaper manager: setting it fails there
        assertFalse(new File(dir, "wallpaper_home.png").exists());
        // The failure must be logged with the exception class in the message, not just swallowed.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("set wallpaper: java.lang.NoClassDefFoundError")));
    }

    // Takes a photo into the file through the camera proxy; %Taken is set when the task goes on.
    private String takePhoto(String file) throws Exception {
        // The JSON is built by hand because the file path has to be spliced into both the photo
        // action and the step that copies it into %Taken.
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"Photo\", \"actions\": ["
                + act(ActionSpecs.TAKE_PHOTO, "{\"i\": 0}, {\"s\": \"" + file + "\"}") + ","
                + "{\"code\": 547, \"args\": [{\"s\": \"%Taken\"}, {\"s\": \"" + file + "\"}]}]}]}");
        ExecuteService.runTaskByName(host.app, "Photo");
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals.
        android.content.Intent[] proxy = new android.content.Intent[1];
        // getNextStartedActivity removes each intent it returns, so the loop polls until the task
        // starts an activity and keeps that one intent.
        host.pumpUntil(() -> (proxy[0] = shadowOf(host.app).getNextStartedActivity()) != null, 20000);
        assertEquals(CameraProxy.class.getName(), proxy[0].getComponent().getClassName());
        // setup() takes the proxy activity through create, start and resume with the intent the
        // task sent. runUntilIdle then lets the task go on before %Taken is read.
        org.robolectric.Robolectric.buildActivity(CameraProxy.class, proxy[0]).setup();
        host.runUntilIdle(20000);
        return VariableUtil.getVariableValue(host.app, "%Taken", null);
    }

    @Test
    public void photoTakenThroughTheCameraProxy() throws Exception {
        assertEquals(path("photo.jpg"), takePhoto(path("photo.jpg")));
        assertTrue(new File(path("photo.jpg")).exists());
        // a photo that can't be written fails the action, which ends the task
        assertEquals(path("photo.jpg"), takePhoto(path("none/photo.jpg")));
    }

    @Test
    public void exifOrientationIsApplied() throws Exception {
        // The test picture is re-encoded as JPEG so that an EXIF orientation tag can be written
        // into it.
        Bitmap b = BitmapFactory.decodeFile(makePng());
        try (FileOutputStream out = new FileOutputStream(path("in.jpg"))) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(path("in.jpg"));
        // With a 90 degree tag, loading with the extra 0 and true args must give the 20 by 40
        // upright shape when the image is saved.
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        run(act(ActionSpecs.LOAD_IMAGE, "{\"icon\": \"" + path("in.jpg") + "\"}, {\"i\": 0}, {\"b\": true}"),
                act(ActionSpecs.SAVE_IMAGE, "{\"s\": \"" + path("upright.png") + "\"}, {\"i\": 100}"));
        Bitmap upright = BitmapFactory.decodeFile(path("upright.png"));
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());

        // 2: mirrored left to right, so the blue half comes first
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        exif.saveAttributes();
        run(act(ActionSpecs.LOAD_IMAGE, "{\"icon\": \"" + path("in.jpg") + "\"}, {\"i\": 0}, {\"b\": true}"),
                act(ActionSpecs.SAVE_IMAGE, "{\"s\": \"" + path("mirrored.png") + "\"}, {\"i\": 100}"));
        // Comparing channels rather than expecting exact blue allows for the colour drift of the
        // lossy JPEG.
        int first = BitmapFactory.decodeFile(path("mirrored.png")).getPixel(0, 10);
        assertTrue(Color.blue(first) > Color.red(first));
    }

    @Test
    public void filterAndMissingFile() throws Exception {
        String in = makePng();
        // 1: blue at 50 percent
        run(act(ActionSpecs.LOAD_IMAGE, "{\"icon\": \"" + in + "\"}"),
                act(ActionSpecs.IMAGE_FILTER, "{\"i\": 1}, {\"i\": 50}"),
                act(ActionSpecs.SAVE_IMAGE, "{\"s\": \"" + path("f.png") + "\"}, {\"i\": 100}"),
                act(ActionSpecs.LOAD_IMAGE, "{\"icon\": \"" + path("missing.png") + "\"}"),
                act(ActionSpecs.SAVE_IMAGE, "{\"s\": \"" + path("never.png") + "\"}, {\"i\": 100}"));
        Bitmap f = BitmapFactory.decodeFile(path("f.png"));
        assertEquals(Color.RED, f.getPixel(0, 0));
        // The red half keeps pure red, while the blue half's blue channel drops from 255 to 127,
        // which is half of 255 rounded down.
        assertEquals(127, Color.blue(f.getPixel(39, 0)));
        // The load after the first save points at a file that does not exist, and the save that
        // follows must not produce never.png.
        assertFalse(new File(path("never.png")).exists());
    }
}
