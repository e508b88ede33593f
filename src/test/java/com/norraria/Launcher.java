/*
 * A single test with no assertions: it passes if the launch activity can be created, resumed and
 * drawn, and fails with whatever exception those steps throw. The server on port 8765 is stopped
 * in finally, so a failure does not leave the port held.
 */
package com.norraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cloudstub.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program in its host: the server stand-in, then the manifest's launcher activity under Robolectric, and
 * writes a picture of the first screen to target/first-screen.png. Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start(8765);
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher activity is looked up from the manifest at run time, not named here;
            // asSubclass throws ClassCastException if that class is not an Activity.
            Class<? extends Activity> first = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
            View screen = Robolectric.buildActivity(first, main).setup().get().getWindow().getDecorView();
            // The size comes from the decor view once setup() has laid it out; a zero width or
            // height makes createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
