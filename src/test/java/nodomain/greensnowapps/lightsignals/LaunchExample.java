/*
 * Launches the app after locking the keyguard and lets 3000 ms of blinking pass. It builds
 * FlashLightService only when the activity asked for it. It then prints the background, status
 * text and whether the controls are shown, and renders the window's decor view to
 * target/screenshot.png.
 */
package nodomain.greensnowapps.lightsignals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): Robolectric is the host. It launches FullscreenActivity, lets the
 * main looper run a few seconds of blinking, starts FlashLightService if the activity asked for it,
 * prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {
    @Test
    public void start() throws Exception {
        TestHost.lockKeyguard();
        FullscreenActivity activity = TestHost.launch().get();
        TestHost.pass(3000);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(FlashLightService.class, service).create().startCommand(0, 1);
        }

        // %08X prints the background as eight hex digits with alpha first, so opaque red prints
        // FFFF0000.
        System.out.printf("background: #%08X%n", TestHost.background(activity));
        System.out.println("status text: " + ((TextView) activity.findViewById(R.id.statusText)).getText());
        System.out.println("controls shown: " + (activity.findViewById(R.id.fullscreen_controls).getVisibility() == View.VISIBLE));
        System.out.println("service started: " + (service != null));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing real pixels into it relies on
        // the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // try-with-resources closes the stream even if compress throws; PNG is lossless, so the
        // quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
