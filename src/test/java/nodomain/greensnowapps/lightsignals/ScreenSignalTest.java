package nodomain.greensnowapps.lightsignals;

import static nodomain.greensnowapps.lightsignals.TestHost.background;
import static nodomain.greensnowapps.lightsignals.TestHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.PrefsStore;

/** The screen signal jobs, run from the launched FullscreenActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSignalTest {
    private ActivityController<FullscreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.freshStore();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private FullscreenActivity launch() {
        controller = TestHost.launch();
        return controller.get();
    }

    @Test
    public void launchShowsSavedColourHidesControlsAndBlinks() throws Exception {
        FullscreenActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_controls).getVisibility());

        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            pass(100);
            seen.add(background(activity));
        }
        assertEquals(Set.of(Color.RED, Color.BLACK), seen);

        controller.pause().stop().destroy();
        PrefsStore.putInt("color", Color.GREEN);
        PrefsStore.putInt("screen status", 0);
        activity = launch();
        pass(700);
        assertEquals(Color.GREEN, background(activity));
    }
}
