package com.gallavia.testing;

import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForAnswers;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.profile.ProfileItemSearch;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.platform.profile.photolist.PhotoListFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** My profile and the photo viewer as a user reaches them, and the pictures tests hand to the app. */
public final class PhotoScreens {

    private PhotoScreens() {
    }

    /** A JPEG picture of this size. */
    public static byte[] jpeg(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the side menu and taps its first row, mine (my photo and pseudo): my profile opens and
     * loads (its search part is the last to load, after the profile itself).
     */
    public static void openMyProfile(MainActivity main) {
        AppDriver.menu(main, "profile");
        waitFor("my profile", () -> {
            if (!(main.getCurrentFragment() instanceof ViewProfileFragment)) {
                return false;
            }
            ListAdapter items = ((StickyListHeadersListView) AppDriver.screen(main).findViewById(R.id.list)).getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getItem(i) instanceof ProfileItemSearch) {
                    return !((ProfileItemSearch) items.getItem(i)).isLoading();
                }
            }
            return false;
        });
    }

    /** Taps the picture at the top of the shown profile. */
    public static void tapProfilePicture(MainActivity main) {
        waitFor("profile picture", () -> main.findViewById(R.id.iv_picture_background) != null);
        ((View) main.findViewById(R.id.iv_picture_background).getParent()).performClick();
        idle();
    }

    /** Taps the picture at the top of the shown profile: the photo viewer opens, with what it asked for. */
    public static ViewPager openPhotos(MainActivity main) {
        tapProfilePicture(main);
        waitFor("photo viewer", () -> main.getCurrentFragment() instanceof PhotoListFragment && main.findViewById(R.id.viewpager) != null);
        waitForAnswers();
        return main.findViewById(R.id.viewpager);
    }
}
