/*
 * Drives the flashlight side of the app under Robolectric. The camera shadow stands in for the
 * torch, and the application shadow records started and stopped services and sent broadcasts. The
 * shadow only records a start request, so each FlashLightService is built by hand. Most tests
 * launch FullscreenActivity and toggle the flash, then hand the recorded start intent to
 * startRequestedService, which builds the service and keeps its controller for tearDown. Torch and
 * broadcast state are then sampled while TestHost.pass lets time go by. The last tests check the
 * start-on-boot menu item and the boot broadcast, which both read the saved
 * "start_service_on_boot" flag.
 */
package nodomain.greensnowapps.lightsignals;

import static nodomain.greensnowapps.lightsignals.TestHost.field;
import static nodomain.greensnowapps.lightsignals.TestHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.util.PrefsStore;
import app.util.StringResources;
import provider.TorchHelper;

/** The flash, service and boot jobs, with Robolectric's shadows as the device and its user. */
@RunWith(RobolectricTestRunner.class)
public class FlashServiceTest {
    /**
     * Prefix of every app action the tests send or look for; send and lastBroadcast append the
     * suffix, so "flash_light_on" becomes this prefix followed by that suffix.
     */
    private static final String ACTION = "nodomain.greensnowapps.lightsignals.action_";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;
    /**
     * Every service a test builds, kept so tearDown can destroy each one; a test that destroys one
     * itself clears the list so it is not destroyed twice.
     */
    private final List<ServiceController<FlashLightService>> services = new ArrayList<>();
    /**
     * The real SDK level, read when the test instance is made, before any test overwrites
     * Build.VERSION.SDK_INT.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty preference store, so a flag saved in one test, such as
        // start-on-boot, does not reach the next.
        TestHost.freshStore();
        // Sets up a device with flash and one camera with id "0". torch() reads that camera's
        // torch mode, and switching it off here gives every test a known starting state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the launched activity through pause, stop and destroy, in the order Android
            // uses.
            controller.pause().stop().destroy();
        }
        for (ServiceController<FlashLightService> service : services) {
            service.destroy();
        }
        // Puts back the SDK level, which the API 22 test overwrites through reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private boolean torch() {
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void launch(boolean blinking) {
        // "screen status" 1 saves screen blinking as running and 0 as stopped; the activity reads
        // it when it launches.
        PrefsStore.putInt("screen status", blinking ? 1 : 0);
        controller = TestHost.launch();
        activity = controller.get();
    }

    /** Android's part: the service that the app asked for is created and started. */
    private FlashLightService startRequestedService() {
        // The shadow records the start request without running anything, so the test checks that
        // the intent names FlashLightService and then builds the service from that intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(FlashLightService.class.getName(), intent.getComponent().getClassName());
        return startService(intent);
    }

    private FlashLightService startService(Intent intent) {
        // Calls create before startCommand, matching Android's onCreate-then-onStartCommand order,
        // with flags 0 and start id 1.
        ServiceController<FlashLightService> service = Robolectric.buildService(FlashLightService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    private void toggleFlash() {
        activity.findViewById(R.id.toggle_flash).performClick();
        // Runs whatever the click posted to the main looper, so its effects can be read when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<Boolean> torchStatesDuring(long millis) throws InterruptedException {
        Set<Boolean> seen = new HashSet<>();
        // Samples the torch after each 50 ms pass and returns the distinct states seen; 1200 ms
        // gives 24 samples, and a set holding both true and false means the torch blinked rather
        // than held still.
        for (long t = 0; t < millis; t += 50) {
            pass(50);
            seen.add(torch());
        }
        return seen;
    }

    private void send(String action) {
        // The one-argument form adds a filler extra, "none" = 0, so both forms build the intent
        // the same way.
        send(action, "none", 0);
    }

    private void send(String action, String extra, int value) {
        // setPackage limits delivery to the app's own package, and the idle lets the receivers run
        // before send returns.
        app.sendBroadcast(new Intent(ACTION + action).setPackage(app.getPackageName()).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Scans every broadcast the application sent and keeps the last match, so a repeated
        // action yields its newest extras; returns null when the action was never sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** With the permissions and blinking off, the toggle starts the service, which lights the torch. */
    private void turnFlashOn() throws InterruptedException {
        grant(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        launch(false);
        toggleFlash();
        startRequestedService();
        // Gives the service 400 ms to switch the torch on before torch() is read.
        pass(400);
        assertTrue(torch());
    }

    @Test
    public void flashToggleStartsTheServiceAndLightsTheTorchThenSwitchesItOff() throws Exception {
        turnFlashOn();
        toggleFlash();
        // Toggling off only asks for a stop, which the shadow records. So the test destroys the
        // service itself and only then expects the torch to be off.
        assertEquals(FlashLightService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        services.get(0).destroy();
        // Cleared so tearDown does not destroy the same controller a second time.
        services.clear();
        assertFalse(torch());
    }

    /** API 22: what the manifest requests is granted at install; the torch goes through stubs/. */
    @Test
    public void belowApi23TheAppLaunchesAndTheToggleSwitchesTheTorchThroughTheCamera() throws Exception {
        // From here on, code that reads Build.VERSION.SDK_INT takes its below-23 path for the rest
        // of this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        grant(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The old Camera API finds a back camera only if the shadow has camera info for it, so
        // index 0 is registered as facing back.
        ShadowCamera.addCameraInfo(0, back);
        launch(false);
        toggleFlash();
        startRequestedService();
        pass(400);
        // The Camera that the TorchHelper instance holds, read from its private "camera" field;
        // its flash mode must be torch while the light is on.
        Camera camera = (Camera) field(TorchHelper.getInstance(app).get(), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // off stops the service's blink first, which releases the camera, and with it the torch
        toggleFlash();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void flashToggleKeepsTheServiceWithStartOnBoot() throws Exception {
        // With start on boot saved, turning the flash off must switch the torch off but request no
        // stop, so the service keeps running.
        PrefsStore.putBoolean("start_service_on_boot", true);
        turnFlashOn();
        toggleFlash();
        pass(400);
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(torch());
    }

    @Test
    public void flashToggleBlinksTheTorchAtTheSavedPeriodWhileBlinkingRuns() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        // A 300 ms period is saved before launch; the same number must reach the start-blink
        // broadcast as its "period" extra.
        PrefsStore.putInt("period", 300);
        launch(true);
        toggleFlash();
        startRequestedService();
        // 1200 ms at a 300 ms period spans four periods, so both torch states must show up.
        assertEquals(Set.of(true, false), torchStatesDuring(1200));
        assertEquals(300, lastBroadcast("flash_light_start_blink").getIntExtra("period", 0));
    }

    @Test
    public void flashToggleSendsSosOnTheTorchWhileSosRuns() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        launch(false);
        // SOS is switched on first, so the flash toggle then starts the service while SOS runs.
        activity.findViewById(R.id.sos_button).performClick();
        toggleFlash();
        startRequestedService();
        pass(300);
        // The first 300 ms pass and the broadcast log is cleared, so lastBroadcast only sees what
        // is sent during the sampled 1500 ms.
        shadowOf(app).clearBroadcastIntents();
        assertEquals(Set.of(true, false), torchStatesDuring(1500));
        // the flash schedulers broadcast to the service, no longer to the screen
        assertNotNull(lastBroadcast("flash_light_on"));
        assertNull(lastBroadcast("color_button_sos_on"));
    }

    @Test
    public void flashToggleWithoutPermissionsSpringsBackAndExplains() throws Exception {
        // No permission is granted here, so the toggle must neither stay checked nor start the
        // service.
        launch(false);
        ToggleButton toggle = activity.findViewById(R.id.toggle_flash);
        toggleFlash();
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringResources.permissionsTitle, shadowOf(dialog).getTitle().toString());
        assertEquals(StringResources.permissionsMessage, shadowOf(dialog).getMessage().toString());

        // The positive button asks for both permissions at once, CAMERA first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), List.of(asked));

        // the user denies for good: the next dialog leads to the app's settings page
        activity.onRequestPermissionsResult(101, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A permanent denial saves "start_settings", which switches the next dialog to the denied
        // variant. The started-activity queue is then cleared, so only the settings intent can be
        // found afterwards.
        assertTrue(PrefsStore.getBoolean("start_settings", false));
        shadowOf(activity).clearNextStartedActivities();
        toggleFlash();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringResources.permissionsDeniedTitle, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // A third toggle shows the denied dialog again; its cancel button closes it without
        // starting any activity.
        toggleFlash();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringResources.cancelButtonText, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serviceRunsInTheForegroundAndActsOnItsBroadcasts() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // The service is started from a plain intent with only POST_NOTIFICATIONS granted and no
        // activity, so each broadcast below reaches it directly.
        FlashLightService service = startService(new Intent(app, FlashLightService.class));
        // The service must post its foreground notification under id 11111 on that channel and
        // declare the special-use foreground type.
        assertEquals(11111, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Light_Signals_notification_channel", notification.getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        // Reaches the SoundPool inside the service's sound player through two reflective field
        // reads, so the shadow can report which raw resources were played.
        ShadowSoundPool pool = shadowOf((SoundPool) field(field(service, "soundPlayer"), "pool"));

        send("flash_light_on");
        assertTrue(torch());
        send("flash_light_off");
        assertFalse(torch());

        // sound 3 is the third sound the service loads, beep_on
        send("flash_light_play_sound", "currentSound", 3);
        send("flash_light_start_blink", "period", 200);
        // 1000 ms at a 200 ms period covers five periods; beep_on must have played because sound 3
        // was selected first.
        assertEquals(Set.of(true, false), torchStatesDuring(1000));
        assertTrue(pool.wasResourcePlayed(R.raw.beep_on));

        send("flash_light_stop_blink");
        assertFalse(torch());
        send("flash_light_stop_sound");
        pool.clearPlayed();
        // a second start without a stop in between: one stop still ends the blinking
        send("flash_light_start_blink", "period", 200);
        send("flash_light_start_blink", "period", 200);
        pass(600);
        // After stop_sound, blinking again plays no beep.
        assertFalse(pool.wasResourcePlayed(R.raw.beep_on));
        send("flash_light_stop_blink");
        // All twelve samples over 600 ms must find the torch off.
        assertEquals(Set.of(false), torchStatesDuring(600));

        // in SOS each torch-on plays the sound
        send("flash_light_play_sound", "currentSound", 3);
        send("flash_light_for_sos_on");
        pool.clearPlayed();
        // With SOS on, a plain torch-on broadcast also plays the selected sound.
        send("flash_light_on");
        assertTrue(pool.wasResourcePlayed(R.raw.beep_on));
        send("flash_light_for_sos_off");
        assertFalse(torch());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // While the permission is held, the ongoing notification is posted under id 11111 and a
        // toast with the request-permission text appears.
        send("ongoing_notification_on");
        assertNotNull(shadowOf(notifications).getNotification(11111));
        assertEquals(StringResources.requestPermissionText, ShadowToast.getTextOfLatestToast());
        notifications.cancelAll();
        // After every notification is cancelled, notification_deleted makes the service post it
        // again.
        send("notification_deleted");
        assertNotNull(shadowOf(notifications).getNotification(11111));

        // Once the permission is denied, the same steps leave no notification.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications.cancelAll();
        send("ongoing_notification_on");
        send("notification_deleted");
        assertNull(shadowOf(notifications).getNotification(11111));
    }

    private MenuItem startOnBoot() {
        // The start-on-boot item lives in the toolbar's menu, so its checked state is read from
        // there.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.start_on_boot);
    }

    private void selectStartOnBoot() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.start_on_boot, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOnBootItemStartsTheServiceAndIsSaved() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        launch(false);
        // With both permissions granted, selecting the item checks it, saves the flag, broadcasts
        // ongoing_notification_on and asks to start the service.
        selectStartOnBoot();
        assertTrue(startOnBoot().isChecked());
        assertTrue(PrefsStore.getBoolean("start_service_on_boot", false));
        assertNotNull(lastBroadcast("ongoing_notification_on"));
        startRequestedService();

        // Relaunching reads the saved flag back into the item's checked state; selecting it again
        // unchecks it and saves false.
        controller.pause().stop().destroy();
        launch(false);
        assertTrue(startOnBoot().isChecked());

        selectStartOnBoot();
        assertFalse(startOnBoot().isChecked());
        assertFalse(PrefsStore.getBoolean("start_service_on_boot", true));
    }

    @Test
    public void startOnBootItemWithoutPermissionsShowsTheDialog() {
        // Only CAMERA is granted, so the item stays unchecked and the dialog's positive button
        // asks only for POST_NOTIFICATIONS.
        grant(Manifest.permission.CAMERA);
        launch(false);
        selectStartOnBoot();
        assertFalse(startOnBoot().isChecked());
        assertFalse(PrefsStore.getBoolean("start_service_on_boot", true));
        assertEquals(StringResources.permissionsTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenStartOnBootIsSaved() {
        // With nothing saved, boot starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        PrefsStore.putBoolean("start_service_on_boot", true);
        // The saved starting_mode 2 must be carried into the boot start intent as its extra.
        PrefsStore.putInt("starting_mode", 2);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashLightService.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("starting_mode", 0));
    }
}
