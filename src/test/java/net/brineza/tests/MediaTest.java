/*
 * Tests NativeUtils' gallery, photo-URI and camera helpers against DeviceProviders, which is
 * registered under the "media" authority before each test. Images go in as rows of path, date
 * taken and orientation through addImage. The tests check that gallery fetches wait for the
 * storage grant and come back sorted with thumbnails, that a photo is copied and rotated from its
 * content URI, and that the camera capture intent leads to the right result callback.
 */
package net.brineza.tests;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import net.brineza.helper.NativeUtils;
import net.brineza.host.DeviceProviders;

import org.junit.Before;
import org.junit.Test;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends AppTest {
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    private ContentResolver resolver;

    @Before
    public void setUpMedia() {
        // Each registration builds a new provider whose onCreate makes empty tables, so every test
        // starts with no images.
        Robolectric.setupContentProvider(DeviceProviders.class, "media");
        resolver = activity.getContentResolver();
    }

    /**
     * The returned URI ends in the new row's id, which thumbnails reference and the resolve calls
     * open.
     */
    private Uri addImage(String path, long dateTaken, int orientation) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        return resolver.insert(IMAGES, values);
    }

    @Test
    public void galleryPhotosAfterTheGrant() throws Exception {
        // The later photo is inserted first, so the expected order of early then late can only
        // come from sorting on date taken, not on insertion order.
        Uri late = addImage("/sdcard/late.jpg", 2000, 0);
        Uri early = addImage("/sdcard/early.jpg", 1000, 0);
        ContentValues thumbnail = new ContentValues();
        thumbnail.put(MediaStore.Images.Thumbnails.DATA, "/sdcard/thumbs/late.jpg");
        // The thumbnail links to late's row id, so late gets a thumbnail path and early gets null.
        thumbnail.put(MediaStore.Images.Thumbnails.IMAGE_ID, late.getLastPathSegment());
        resolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnail);

        // Before the storage grant the fetch returns an empty array. The grant then reports
        // photosPermissionGranted with the same reference 1.
        assertEquals(0, NativeUtils.fetchGalleryPhotos(1).length);
        answerRequest(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertEquals("photosPermissionGranted(1)", lastCall());

        NativeUtils.Photo[] photos = NativeUtils.fetchGalleryPhotos(1);
        assertEquals(2, photos.length);
        assertEquals("/sdcard/early.jpg", photos[0].photo);
        assertEquals(early.toString(), photos[0].photoUri);
        assertNull(photos[0].photoThumbnail);
        assertEquals("/sdcard/thumbs/late.jpg", photos[1].photoThumbnail);
        // m_cachedUris is a private static map in QtNative. The fetch is expected to store each
        // photo URI there under its string form, as checked for late.
        Field cached = QtNative.class.getDeclaredField("m_cachedUris");
        cached.setAccessible(true);
        assertEquals(late, ((Map<?, ?>) cached.get(null)).get(late.toString()));

        // The new provider starts with empty tables, so the image is added again. Because the
        // thumbnails query now returns null, the photo must still come back, just without a
        // thumbnail.
        Robolectric.setupContentProvider(NoThumbnails.class, "media");
        addImage("/sdcard/early.jpg", 1000, 0);
        assertNull(NativeUtils.fetchGalleryPhotos(1)[0].photoThumbnail);
    }

    // A media provider that answers no thumbnails query
    public static class NoThumbnails extends DeviceProviders {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return uri.getPathSegments().contains("thumbnails") ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void photoUriIsCopiedAndRotated() throws Exception {
        File source = new File(activity.getFilesDir(), "source.png");
        // A 4 by 2 bitmap, so a 90-degree turn should give 2 by 4.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both rows name the same file; only the orientation differs, 0 for plain and 90 for
        // rotated.
        Uri plain = addImage(source.getPath(), 1, 0);
        Uri rotated = addImage(source.getPath(), 2, 90);
        assertEquals(90, NativeUtils.getImageOrientation(rotated));

        String copy = new File(activity.getCacheDir(), "copy.png").getPath();
        // With orientation 0 the destination path is returned and its bytes equal the source's.
        assertEquals(copy, NativeUtils.resolvePhotoUri(plain, copy));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(copy).toPath()));

        String turned = new File(activity.getCacheDir(), "turned.jpg").getPath();
        assertEquals(turned, NativeUtils.resolvePhotoUri(rotated, turned));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, so the check reads the saved size without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(turned, size);
        // A width of 2 and a height of 4 show the pixels themselves were turned when written.
        assertEquals(2, size.outWidth);
        assertEquals(4, size.outHeight);

        // A URI with no scheme or authority yields an empty string instead of a path.
        assertEquals("", NativeUtils.resolvePhotoUri(Uri.parse("photo.jpg"), turned));
    }

    @Test
    public void cameraPictureAfterTheGrant() {
        // Reference 3 asks for a picture, and the capture intent is only checked after the camera
        // grant is answered.
        NativeUtils.startCameraPicture(3);
        answerRequest(Manifest.permission.CAMERA, true);
        idle(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's file provider, and its last segment names the file
        // in filesDir that the callback reports as a file URI.
        assertEquals("net.brineza.app.fileprovider", output.getAuthority());

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        String file = Uri.fromFile(new File(activity.getFilesDir(), output.getLastPathSegment())).toString();
        assertEquals("cameraImageCallback(3, true, " + file + ")", lastCall());

        // The permission is already granted here, so the capture starts without another request.
        NativeUtils.startCameraPicture(4);
        capture = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled capture with null data reports false and an empty path.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cameraImageCallback(4, false, )", lastCall());
    }
}
