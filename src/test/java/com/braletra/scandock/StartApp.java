package com.braletra.scandock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.braletra.scandock.activity.HomeActivity;
import com.braletra.scandock.host.GalleryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does: HomeActivity through create, start, resume and visible. Writes
 * the screen to target/screens/home.png and prints the screen the app started, if any. Run it with
 * the README's start command; the plain test run leaves it out. The host stand-ins of stubs/ take
 * their pictures from the system properties that the README names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty(GalleryProvider.DIR) != null) {
            GalleryProvider.register(System.getProperty(GalleryProvider.DIR));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = home.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        File png = new File("target/screens/home.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println("Screen: " + png.getPath());
        System.out.println("Started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }
}
