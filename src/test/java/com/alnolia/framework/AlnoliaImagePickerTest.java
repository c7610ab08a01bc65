/*
 * Drives AlnoliaImagePicker through an AlnoliaPlayerActivity built by Robolectric and checks both
 * what it starts and what it reports. Each test configures the picker through pick(), takes the
 * chooser intent the activity recorded, answers it with receiveResult, and then reads GetImagePath
 * and the Unity messages logged during that test. A content provider registered under the "media"
 * authority answers the picker's path lookups and file scans, so they resolve to real files in the
 * test's file system. Picker types 0 and 1 pick from the gallery, 2 and 3 capture with the front
 * and back camera, and media type 1 switches the capture to video.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlnoliaImagePickerTest {
    /**
     * Bytes that capture() writes as the photo; the capture tests compare the moved file against
     * them byte for byte.
     */
    private static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * setup() takes the activity through create, start and resume, so it can start the chooser and
     * have results delivered to it.
     */
    private final AlnoliaPlayerActivity activity = Robolectric.buildActivity(AlnoliaPlayerActivity.class).setup().get();
    private final ShadowActivity shadowActivity = shadowOf(activity);
    private final AlnoliaImagePicker picker = new AlnoliaImagePicker();

    /**
     * The device's media store: a gallery image's file path under _data, and the platform's scan of
     * a file:// capture output (target SDK below 30) into a content URI that opens that file.
     */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/file" + path));
            return out;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath().substring("/file".length())), ParcelFileDescriptor.parseMode(mode));
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row whatever the query, holding a path built from the URI's last
            // segment: media/42 gives .../IMG_42.jpg. The row has a single value, so it fits only
            // a one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/storage/emulated/0/DCIM/Camera/IMG_" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * insert, delete and update change nothing and report null or zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUpMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Sets all of the picker's state before ShowImagePicker, with "avatars" as the subfolder for
     * captures, then returns the next request started for a result, or null when nothing was
     * started.
     */
    private ShadowActivity.IntentForResult pick(int pickerType, int mediaType, String userDataPath) {
        picker.setActivity(activity);
        picker.setListener("AvatarPicker");
        picker.SetPickerType(pickerType);
        picker.SetMediaType(mediaType);
        picker.ShowImagePicker(userDataPath, "avatars");
        return shadowActivity.getNextStartedActivityForResult();
    }

    private Intent show(int pickerType, int mediaType, String userDataPath) {
        return pick(pickerType, mediaType, userDataPath).intent;
    }

    /** Writes the photo where the capture intent inside the chooser asks, as the camera app does. */
    private Intent capture(Intent chooser) throws IOException {
        // The chooser wraps the capture intent under EXTRA_INTENT, and that intent's EXTRA_OUTPUT
        // URI is where the camera app has to write.
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PHOTO);
        }
        return capture;
    }

    @Test
    public void galleryPickGivesThePickedImagesPathOrCancelled() {
        Intent chooser = show(0, 0, "");
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A content URI result makes the picker query the provider, which turns media/42 into the
        // IMG_42.jpg path asserted below.
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        assertEquals("/storage/emulated/0/DCIM/Camera/IMG_42.jpg", picker.GetImagePath());

        chooser = show(1, 0, "");
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/cat.png")));
        assertEquals("/sdcard/Download/cat.png", picker.GetImagePath());

        // A cancelled result carries no data and is still reported, as Cancelled. Types 0 and 1
        // both report FinishPickingAlbum, one message per shown chooser.
        shadowActivity.receiveResult(show(0, 0, ""), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("AvatarPicker.ImagePickerDidFinishPicking: FinishPickingAlbum",
                "AvatarPicker.ImagePickerDidFinishPicking: FinishPickingAlbum",
                "AvatarPicker.ImagePickerDidFinishPicking: Cancelled"), UnityMessages.sent());
    }

    @Test
    public void frontCaptureMovesTheTemporaryFileIntoTheUserDataFolder() throws IOException {
        // The app's external files directory exists and is writable, so it serves as the user data
        // root.
        String userDataPath = activity.getExternalFilesDir(null).getPath();
        Intent chooser = show(2, 0, userDataPath);
        Intent capture = capture(chooser);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Front capture (type 2) asks for camera facing 1, while rear capture leaves the extra
        // out, as checked further down.
        assertEquals(1, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));

        // Null data, as camera apps return after writing to EXTRA_OUTPUT; the picker has to find
        // the photo at the output it chose itself.
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, null);

        // The capture ends up as userDataPath/avatars/player_avatar.png, and its bytes must be
        // unchanged by the move.
        File avatar = new File(userDataPath + "/avatars/player_avatar.png");
        assertEquals(avatar.getAbsolutePath(), picker.GetImagePath());
        assertArrayEquals(PHOTO, Files.readAllBytes(avatar.toPath()));
        assertEquals(Arrays.asList("AvatarPicker.ImagePickerDidFinishPicking: FinishPickingFront"), UnityMessages.sent());
    }

    @Test
    public void backCaptureWithoutUserDataPathGoesToPublicPictures() throws IOException {
        // With an empty user data path, captures go into the given subfolder under the public
        // Pictures directory.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "avatars");
        Intent chooser = show(3, 0, "");
        capture(chooser);
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(pictures, "player_avatar.png").toPath()));

        chooser = show(3, 1, "");
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertFalse(capture.hasExtra("android.intent.extras.CAMERA_FACING"));
        // Before any result arrives, GetImagePath already holds the temporary video path,
        // VID_AlnoliaCameraPluginTemp.m4v in the same folder.
        assertEquals(new File(pictures, "VID_AlnoliaCameraPluginTemp.m4v").getAbsolutePath(), picker.GetImagePath());
        // Cancelling the video capture reports Cancelled only, with no second FinishPickingRear.
        shadowActivity.receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("AvatarPicker.ImagePickerDidFinishPicking: FinishPickingRear",
                "AvatarPicker.ImagePickerDidFinishPicking: Cancelled"), UnityMessages.sent());
    }

    @Test
    public void captureIsCancelledWhenItsFolderCannotBeMade() throws IOException {
        File notAFolder = new File(activity.getFilesDir(), "taken");
        // A plain file stands where the capture folder must be made, so making that folder fails.
        assertTrue(notAFolder.createNewFile());

        // Nothing is started for a result, so pick returns null, and the picker reports Cancelled
        // at once.
        assertNull(pick(3, 0, notAFolder.getPath()));
        assertEquals(Arrays.asList("AvatarPicker.ImagePickerDidFinishPicking: Cancelled"), UnityMessages.sent());
    }

    @Test
    public void canUseCameraWithEitherCamera() {
        picker.setActivity(activity);
        PackageManager packageManager = activity.getPackageManager();
        // With both camera features off the check is false; turning on the rear feature alone
        // (FEATURE_CAMERA) is enough to make it true.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        assertFalse(picker.CanUseCamera());
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(picker.CanUseCamera());
    }
}
