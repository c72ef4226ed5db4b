package nodomain.greensnowapps.lightsignals;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.PrefsStore;

/** The tests' share of the host: a fresh store, a locked keyguard, launching and time passing. */
final class TestHost {
    private TestHost() {
    }

    /**
     * PrefsStore keeps the first preferences it was given for the whole process; each test gets
     * its own application, so the store is pointed at it again.
     */
    static void freshStore() throws Exception {
        Field prefs = PrefsStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        PrefsStore.init(RuntimeEnvironment.getApplication());
        lockKeyguard();
    }

    /** Robolectric's keyguard accepts the activity's null dismiss callback only while locked. */
    static void lockKeyguard() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    static ActivityController<FullscreenActivity> launch() {
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return controller;
    }

    /** Lets real time pass for the app's executors while the main looper runs what they post. */
    static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Reads a private field of the app's, for state that only the host's shadows can show. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int background(FullscreenActivity activity) {
        View screen = activity.findViewById(R.id.fullscreen_content);
        return ((ColorDrawable) screen.getBackground()).getColor();
    }
}
