/*
 * Seeds marc, grants storage and camera permissions, mounts external storage and registers
 * MediaStoreStandIn. It then adds a photo from the camera, the gallery or Facebook albums. Each
 * test picks the source in the app's chooser dialog and finds the activity the app started for a
 * result. It then plays that app's part, writing the camera's file, returning a gallery Uri, or
 * running FBPhotoSelectionActivity against the store's Facebook albums, and hands the result back
 * to MainActivity. uploaded waits for the viewer to show the new photo last and current, and
 * returns the server's copy so its bytes can be checked.
 */
package com.gallavia.platform.profile.photolist;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.PhotoScreens.jpeg;
import static com.gallavia.testing.PhotoScreens.openMyProfile;
import static com.gallavia.testing.PhotoScreens.openPhotos;
import static com.gallavia.testing.PhotoScreens.tapProfilePicture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.facebook.FBAlbum;
import com.gallavia.platform.facebook.FBPhotoSelectionActivity;
import com.gallavia.platform.ui.EZSpinner;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.MediaStoreStandIn;
import com.gallavia.testing.ShadowFacebookRequest;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Adding a photo from the camera, the gallery or Facebook albums (from my profile or my photos); it then shows among my photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    private Store store;
    private Store.Member me;
    /**
     * Maps content Uris to files: file finds the file behind the app's output Uri, and add gives a
     * Uri for an existing file.
     */
    private MediaStoreStandIn media;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        me = member(store, "marc", 2, 35, "Secret-42");
        // Granted before sign-in; startedForResult skips any permission request the app still
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = MediaStoreStandIn.register();
    }

    /** From my profile without a photo: a tap on its picture offers the sources. */
    private static MainActivity fromMyProfile() {
        MainActivity main = signIn("marc", "Secret-42");
        openMyProfile(main);
        tapProfilePicture(main);
        return main;
    }

    /** Picks this source in the chooser the app shows. */
    private static void chooseSource(String source) {
        // The chooser's list holds EZSpinner items and is matched by title. With no match nothing
        // is clicked, and the later lookups find nothing.
        ListView sources = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            if (source.equals(((EZSpinner.SpinnerItem) sources.getAdapter().getItem(i)).getTitle())) {
                sources.performItemClick(null, i, i);
            }
        }
        // Lets the click's handling, such as starting the source's activity, run.
        idle();
    }

    /** The activity the app last started for a result with this action or class (others, such as permission requests, are passed). */
    private static Intent startedForResult(MainActivity main, String actionOrClass) {
        Intent found = null;
        // Takes every started-for-result intent in turn and keeps the last match, so the queue is
        // empty afterwards and a later call sees only newer starts. With no match it returns null.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            // The action matches implicit intents such as the camera's; the component's class name
            // matches explicit ones such as the Facebook picker.
            if (actionOrClass.equals(intent.getAction()) || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** The photo viewer shows my photos, the new one last and current: the one the server keeps last. */
    private Store.Photo uploaded(MainActivity main, int photos) {
        // All four conditions must hold together; for photos = 2 the viewer must show two pages
        // with page 1 current, and the store must list two ids.
        waitFor("my new photo", () -> main.getCurrentFragment() instanceof PhotoListFragment && me.photoIds.size() == photos
                && ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount() == photos
                && ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == photos - 1);
        // The last id in photoIds is the newest photo.
        return store.photos.get(me.photoIds.get(photos - 1));
    }

    private static BufferedImage image(Store.Photo photo) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(photo.data));
    }

    @Test
    public void fromTheCamera() throws Exception {
        // Registers a camera activity that takes ACTION_IMAGE_CAPTURE in the default category, so
        // the capture intent resolves to an activity.
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        MainActivity main = fromMyProfile();
        chooseSource("Take a photo");

        Intent request = startedForResult(main, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app names the output Uri. Writing a 2400 × 1800 JPEG to its file plays the camera,
        // and the result intent stays null because the picture is in that file.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(media.file(output).toPath(), jpeg(2400, 1800));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        Store.Photo photo = uploaded(main, 1);
        // Over 2000 px: BitmapTools decodes it at half size (sample size 2) and sends that.
        assertEquals(Arrays.asList(1200, 900), Arrays.asList(image(photo).getWidth(), image(photo).getHeight()));
    }

    @Test
    public void fromTheGallery() throws Exception {
        // External storage starts empty in each test, so the DCIM folder is created before the
        // picture is written.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "holidays.jpg");
        picture.getParentFile().mkdirs();
        byte[] data = jpeg(800, 600);
        Files.write(picture.toPath(), data);
        // One existing photo lets the viewer open and offer its add button; uploaded then expects
        // two photos.
        store.addPhoto(me, "image/jpeg", jpeg(100, 100));
        MainActivity main = signIn("marc", "Secret-42");
        openMyProfile(main);
        openPhotos(main);
        click(main, R.id.btn_add);
        chooseSource("Choose from the gallery");

        Intent chooser = startedForResult(main, Intent.ACTION_CHOOSER);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(media.add(picture)));
        assertArrayEquals(data, uploaded(main, 2).data); // up to 2000 px: sent as it is
    }

    @Test
    @Config(shadows = ShadowFacebookRequest.class, instrumentedPackages = "com.facebook")
    public void fromFacebookAlbums() throws Exception {
        // Points the Facebook SDK at the store's domain, so its Graph requests, shadowed by
        // ShadowFacebookRequest, reach the server replacement.
        Settings.setFacebookDomain(store.facebookDomain());
        // Holidays holds two photos, with beach second, and Friends holds one, all filed under the
        // token the session opens with.
        Store.FacebookAlbum holidays = store.addFacebookAlbum("fb-token", "Holidays");
        store.addFacebookPhoto(holidays, "image/jpeg", jpeg(640, 480), 640, 480);
        Store.FacebookPhoto beach = store.addFacebookPhoto(holidays, "image/jpeg", jpeg(480, 640), 480, 640);
        store.addFacebookPhoto(store.addFacebookAlbum("fb-token", "Friends"), "image/jpeg", jpeg(320, 320), 320, 320);
        // Opens an active session with that token and the user_photos permission, so the app
        // offers and runs the import without a login flow.
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken(
                "fb-token", null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("user_photos")), null);
        MainActivity main = fromMyProfile();
        chooseSource("Import from Facebook");

        Intent request = startedForResult(main, FBPhotoSelectionActivity.class.getName());
        // Robolectric does not launch started activities, so the picker is built from the app's
        // own request intent.
        FBPhotoSelectionActivity picker = Robolectric.buildActivity(FBPhotoSelectionActivity.class, request).setup().get();
        ListView albums = picker.findViewById(R.id.albumsView);
        // Albums and their cover URLs load separately, so the test waits for both albums and both
        // covers.
        waitFor("albums and covers", () -> albums.getAdapter().getCount() == 2
                && ((FBAlbum) albums.getAdapter().getItem(0)).getCoverUrl() != null && ((FBAlbum) albums.getAdapter().getItem(1)).getCoverUrl() != null);
        assertEquals("Holidays", ((FBAlbum) albums.getAdapter().getItem(0)).getAlbumName());
        albums.performItemClick(null, 0, 0);
        ListView photos = picker.findViewById(R.id.photosView);
        waitFor("album's photos", () -> photos.getAdapter().getCount() == 2);
        // Position 1 of Holidays is beach; picking it finishes the picker with its result.
        photos.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());

        // Hands the picker's result code and intent back to the app, as the system would.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertArrayEquals(beach.data, uploaded(main, 1).data);
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
