/*
 * Exercises FullscreenActivity's screen signalling through its views. Each test launches the
 * activity from a fresh preference store and acts through clicks, long presses, key presses and
 * touches. It then checks the window background, button drawables and tints, and the saved
 * preferences. Time passes through TestHost.pass, and backgroundsDuring collects the sampled
 * backgrounds into a set, so one colour means a still screen and two mean blinking. Most tests
 * first long-press the screen to show the controls, which start hidden.
 */
package nodomain.greensnowapps.lightsignals;

import static nodomain.greensnowapps.lightsignals.TestHost.background;
import static nodomain.greensnowapps.lightsignals.TestHost.field;
import static nodomain.greensnowapps.lightsignals.TestHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import app.util.PrefsStore;
import app.util.StringResources;

/** The screen signal jobs, run from the launched FullscreenActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSignalTest {
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test begins with an empty preference store, so launch() shows what the app starts
        // with: red blinking with black.
        TestHost.freshStore();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        controller = TestHost.launch();
        activity = controller.get();
    }

    /** Launches with screen blinking saved as off, so the screen holds still. */
    private void launchStill() {
        // "screen status" 0 is what the mode button saves when blinking is off, and 1 when it is
        // on.
        PrefsStore.putInt("screen status", 0);
        launch();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void longPressScreen() {
        view(R.id.fullscreen_content).performLongClick();
        // Lets 400 ms of main-looper work run after the long press, so whatever it posted has run
        // before the controls are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private int tint(int id) {
        // The default colour of the button's tint list, used when no state-specific colour
        // applies.
        return view(id).getBackgroundTintList().getDefaultColor();
    }

    private int drawableId(android.graphics.drawable.Drawable drawable) {
        // The resource id the shadow recorded when the drawable was built, so drawables are
        // compared by resource rather than by object.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Moves the bar by the given steps with one press of a direction key. */
    private void press(SeekBar bar, int keyCode, int steps) {
        // Sets the key increment to the wanted step count, so a single DPAD key moves the bar that
        // far; SeekBar clamps the result to its range.
        bar.setKeyProgressIncrement(steps);
        bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Touches the bar at the given position and lets go there. */
    private void slide(SeekBar bar, int position) {
        // Places x on the bar's track in proportion to position over max. For example, with
        // padding 16 on each side, width 432 and max 20, position 10 gives 16 + 400 * 10 / 20 =
        // 216.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * position / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same x, 50 ms apart, so the bar moves there and reports the end
        // of tracking on release; the idle then runs what its listener posted.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<Integer> backgroundsDuring(long millis) throws InterruptedException {
        Set<Integer> seen = new HashSet<>();
        // Samples the background after each 50 ms pass; 1200 ms gives 24 samples.
        for (long t = 0; t < millis; t += 50) {
            pass(50);
            seen.add(background(activity));
        }
        return seen;
    }

    @Test
    public void launchShowsSavedColourHidesControlsAndBlinks() throws Exception {
        launch();
        // Unset preferences give hidden controls and red blinking with black.
        assertEquals(View.GONE, view(R.id.fullscreen_controls).getVisibility());
        assertEquals(Set.of(Color.RED, Color.BLACK), backgroundsDuring(1200));

        controller.pause().stop().destroy();
        // With a saved colour and blinking off, that colour is still on screen after 700 ms.
        PrefsStore.putInt("color", Color.GREEN);
        launchStill();
        pass(700);
        assertEquals(Color.GREEN, background(activity));
    }

    @Test
    public void longPressTogglesControlsAndTapWhileHiddenShowsHint() {
        launchStill();
        // Tapping while the controls are hidden only shows the touch hint toast.
        view(R.id.fullscreen_content).performClick();
        assertEquals(StringResources.touchHintText, ShadowToast.getTextOfLatestToast());

        // Each long press flips the controls and the action bar together.
        longPressScreen();
        assertEquals(View.VISIBLE, view(R.id.fullscreen_controls).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());

        longPressScreen();
        assertEquals(View.GONE, view(R.id.fullscreen_controls).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void colourButtonsSetMarkAndSaveTheColour() {
        launchStill();
        longPressScreen();

        // A colour button sets the background, marks itself with its selected drawable, unmarks
        // the others and saves the colour.
        view(R.id.greenButton).performClick();
        assertEquals(Color.GREEN, background(activity));
        assertEquals(R.drawable.ic_g_selected, drawableId(view(R.id.greenButton).getBackground()));
        assertEquals(R.drawable.ic_r_unselected, drawableId(view(R.id.redButton).getBackground()));
        assertEquals(Color.GREEN, (int) PrefsStore.getInt("color", 0));

        view(R.id.customColorButton).performClick();
        // In a fresh store the custom button shows white.
        assertEquals(Color.WHITE, background(activity));
        assertEquals(R.drawable.ic_w_selected, drawableId(view(R.id.customColorButton).getBackground()));
        assertEquals(R.drawable.ic_g_unselected, drawableId(view(R.id.greenButton).getBackground()));

        view(R.id.redButton).performClick();
        assertEquals(Color.RED, background(activity));
        assertEquals(R.drawable.ic_r_selected, drawableId(view(R.id.redButton).getBackground()));
        assertEquals(Color.RED, (int) PrefsStore.getInt("color", 0));
    }

    @Test
    public void colourPickerMakesTheColourAndAppliesItOnlyWhileCustomIsSelected() {
        launchStill();
        longPressScreen();
        SeekBar bar = (SeekBar) view(R.id.seekBarColor);
        int blue = Color.argb(255, 0, 44, 211);

        // red is selected: the custom button takes the colour, the screen stays red
        press(bar, KeyEvent.KEYCODE_DPAD_LEFT, 1791 - 300);
        assertEquals(blue, tint(R.id.customColorButton));
        assertEquals(Color.RED, background(activity));
        assertEquals(300, (int) PrefsStore.getInt("progressColor", 0));
        assertEquals(blue, (int) PrefsStore.getInt("colorPicker", 0));

        // Selecting custom puts the picked colour on screen.
        view(R.id.customColorButton).performClick();
        assertEquals(blue, background(activity));

        // custom is selected: the screen follows the bar at once; position 1000 gives r 232, g b 23
        press(bar, KeyEvent.KEYCODE_DPAD_RIGHT, 700);
        assertEquals(Color.argb(255, 232, 23, 23), background(activity));
        assertEquals(Color.argb(255, 232, 23, 23), (int) PrefsStore.getInt("color", 0));

        // the magenta band starts at 1280 with b at 255, joining the band below it
        press(bar, KeyEvent.KEYCODE_DPAD_RIGHT, 280);
        assertEquals(Color.MAGENTA, background(activity));
    }

    @Test
    public void releasingTheSpeedBarEndsSosAndRestartsBlinkingAtItsPeriod() throws Exception {
        launchStill();
        longPressScreen();
        // SOS is on before the slide, so releasing the bar must end it, as the saved
        // show_sos_signal false and the switch-on status text show.
        view(R.id.sos_button).performClick();

        // Position 10 saves a 100 ms period.
        slide((SeekBar) view(R.id.seekBar), 10);
        assertEquals(100, (int) PrefsStore.getInt("period", 0));
        assertEquals(10, (int) PrefsStore.getInt("progress", 0));
        assertFalse(PrefsStore.getBoolean("show_sos_signal", true));
        assertEquals(StringResources.switchOnText, ((TextView) view(R.id.statusText)).getText().toString());

        // Counts colour changes over 20 samples taken 50 ms apart, 1000 ms in all; at least five
        // changes are required.
        int flips = 0;
        int last = background(activity);
        for (int i = 0; i < 20; i++) {
            pass(50);
            if (background(activity) != last) {
                flips++;
                last = background(activity);
            }
        }
        assertTrue("flips at 100 ms: " + flips, flips >= 5);

        // Position 3 saves 800 ms, so a lower position gives a longer period.
        slide((SeekBar) view(R.id.seekBar), 3);
        assertEquals(800, (int) PrefsStore.getInt("period", 0));
    }

    @Test
    public void modeButtonStopsAndStartsBlinking() throws Exception {
        launch();
        longPressScreen();
        // The button's icon and tint mark the blink state: the blink-on icon with dark grey while
        // blinking, the blink-off icon with FabColor while still.
        ExtendedFloatingActionButton mode = (ExtendedFloatingActionButton) view(R.id.main_fab);
        int darkGrey = activity.getColor(R.color.DarkGrey);
        assertEquals(R.drawable.ic_screen_blink_on, drawableId(mode.getIcon()));
        assertEquals(darkGrey, tint(R.id.main_fab));

        // After stopping, 1200 ms of samples show only red, and "screen status" is saved as 0.
        mode.performClick();
        assertEquals(Set.of(Color.RED), backgroundsDuring(1200));
        assertEquals(0, (int) PrefsStore.getInt("screen status", 1));
        assertEquals(R.drawable.ic_screen_blink_off, drawableId(mode.getIcon()));
        assertEquals(activity.getColor(R.color.FabColor), tint(R.id.main_fab));

        mode.performClick();
        assertEquals(Set.of(Color.RED, Color.BLACK), backgroundsDuring(1200));
        assertEquals(1, (int) PrefsStore.getInt("screen status", 0));
        assertEquals(R.drawable.ic_screen_blink_on, drawableId(mode.getIcon()));
        assertEquals(darkGrey, tint(R.id.main_fab));
    }

    @Test
    public void sosButtonSendsTheSignalThroughTheScreenReceiverAndSurvivesPause() throws Exception {
        launch();
        longPressScreen();
        Button red = (Button) view(R.id.redButton);
        TextView status = (TextView) view(R.id.statusText);

        // While SOS runs, the status text and the red button's text both show the switch-off
        // string.
        view(R.id.sos_button).performClick();
        assertEquals(StringResources.switchOffText, status.getText().toString());
        // the first flash is broadcast at 400 ms and ends 200 ms later
        assertEquals(Set.of(Color.RED, Color.BLACK), backgroundsDuring(1500));
        assertEquals(StringResources.switchOffText, red.getText().toString());
        assertTrue(PrefsStore.getBoolean("show_sos_signal", false));

        // After pause and resume, SOS keeps running with the same status text and both colours.
        controller.pause();
        controller.resume();
        assertEquals(StringResources.switchOffText, status.getText().toString());
        assertEquals(Set.of(Color.RED, Color.BLACK), backgroundsDuring(1500));

        // A second click ends SOS: the status returns to switch-on, the red button's text is
        // empty, the flag is saved false and 1000 ms show one colour.
        view(R.id.sos_button).performClick();
        assertEquals(StringResources.switchOnText, status.getText().toString());
        assertEquals("", red.getText().toString());
        assertFalse(PrefsStore.getBoolean("show_sos_signal", true));
        assertEquals(1, backgroundsDuring(1000).size());
    }

    @Test
    public void soundButtonsSelectBeepsThatPlayOnBlinkTicks() throws Exception {
        launch();
        longPressScreen();
        ExtendedFloatingActionButton one = (ExtendedFloatingActionButton) view(R.id.sound_fab_1);
        ExtendedFloatingActionButton two = (ExtendedFloatingActionButton) view(R.id.sound_fab_2);
        // Reaches the SoundPool through the activity's sound player by reflection, so played
        // resources can be checked.
        ShadowSoundPool pool = shadowOf((android.media.SoundPool) field(field(activity, "soundPlayer"), "pool"));
        int darkGrey = activity.getColor(R.color.DarkGrey);

        // Opening the sound menu: after one second of main-looper time the first mini button is
        // extended, the second is moved by mini_fab_margin_two, and the open state is saved.
        view(R.id.sound_fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(one.isExtended());
        assertEquals(activity.getResources().getDimension(R.dimen.mini_fab_margin_two), two.getTranslationY(), 0.1);
        assertTrue(PrefsStore.getBoolean("sound_fab_opened", false));

        // Choosing the second button tints it dark grey and saves beepOffId as the current sound;
        // the next 1200 ms of blinking must play beep_off.
        two.performClick();
        assertEquals(darkGrey, tint(R.id.sound_fab_2));
        assertEquals(activity.getColor(R.color.FabColor), tint(R.id.sound_fab_1));
        assertEquals((int) field(activity, "beepOffId"), (int) PrefsStore.getInt("current_sound", 0));
        pool.clearPlayed();
        pass(1200);
        assertTrue(pool.wasResourcePlayed(R.raw.beep_off));

        one.performClick();
        assertEquals(darkGrey, tint(R.id.sound_fab_1));
        pool.clearPlayed();
        pass(1200);
        assertTrue(pool.wasResourcePlayed(R.raw.beep_on));

        // Closing the menu saves it as closed, and blink ticks then play no beep.
        view(R.id.sound_fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(one.isExtended());
        assertFalse(PrefsStore.getBoolean("sound_fab_opened", true));
        pool.clearPlayed();
        pass(1200);
        assertFalse(pool.wasResourcePlayed(R.raw.beep_on));
    }

    @Test
    public void frontSoundButtonTogglesOnLongPressAndHintsOnTap() {
        launchStill();
        ImageButton front = (ImageButton) view(R.id.image_button);

        // A long press switches between volume_on and volume_off and saves the choice; a plain tap
        // only shows the hint toast at top centre.
        front.performLongClick();
        assertEquals(R.drawable.volume_on, shadowOf(front.getDrawable()).getCreatedFromResId());
        assertTrue(PrefsStore.getBoolean("front_sound_button_selected", false));
        front.performLongClick();
        assertEquals(R.drawable.volume_off, shadowOf(front.getDrawable()).getCreatedFromResId());
        assertFalse(PrefsStore.getBoolean("front_sound_button_selected", true));

        front.performClick();
        assertEquals(StringResources.touchHintText, ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void makeScreenOnRecreatesOnlyWhileEveryDisplayIsOff() {
        launchStill();
        FullscreenActivity first = activity;
        // With the display on, make_screen_on leaves the same activity instance in place.
        activity.sendBroadcast(new Intent("make_screen_on").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, controller.get());

        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        // With the default display off, the same broadcast recreates the activity, which asks to
        // show over the lock screen and to turn the screen on.
        shadowOf(displays.getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        activity.sendBroadcast(new Intent("make_screen_on").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertNotSame(first, activity);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        // The flag is added by hand so the SCREEN_OFF broadcast can be seen to clear it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
