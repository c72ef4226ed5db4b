/*
 * A foreground service that switches the camera torch in response to app broadcasts.
 * actionReceiver is registered in onCreate with the filter from buildActionFilter, and maps each
 * action to setTorch, startBlinking, stopBlinking, the sound and SOS flags, or posting the
 * notification. From API 23 the torch goes through CameraManager on the first camera id. Below
 * that it goes through a TorchHandle that prepareTorch binds asynchronously, so torch calls made
 * before binding finishes change nothing. Blinking runs toggleTorch on a single-thread scheduler,
 * and onStartCommand shows the ongoing notification as the foreground notification.
 */
package nodomain.greensnowapps.lightsignals;

import provider.TorchHelper;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import camera.CameraConfig;
import camera.TorchHandle;
import camera.TorchMode;

import futures.ResultFuture;

import app.util.SoundPlayer;
import app.util.StringResources;

public class FlashLightService extends LifecycleService implements StringResources
{

    /**
     * Last state chosen by toggleTorch. Only the blink loop reads or writes it, so the direct on
     * and off actions leave it unchanged.
     */
    private boolean torchOn = false;

    private CameraManager cameraManager;
    /**
     * Refilled from getCameraIdList each time the torch is switched on API 23 and above.
     */
    private String cameraId = null;

    private NotificationManagerCompat notificationManager;
    private SoundPlayer soundPlayer;
    /**
     * Gates every playSelectedSound call. The play-sound action sets it and the stop-sound action
     * clears it.
     */
    private boolean soundEnabled = false;
    /**
     * While true, each setTorch(true) also plays the selected sound. The SOS-on action sets it and
     * the SOS-off action clears it.
     */
    private boolean sosEnabled = false;

    /**
     * Holds the scheduler only while a blink schedule exists; stopBlinking shuts it down and sets
     * it back to null.
     */
    private ScheduledExecutorService blinkExecutor;

    /**
     * Sound id handed to SoundPlayer.play, taken from the "currentSound" extra, which defaults to
     * 0.
     */
    private int currentSound;

    private IntentFilter actionFilter;

    /**
     * Used only below API 23. It stays null until the listener in prepareTorch binds it, and
     * turnOffTorch resets it to null.
     */
    private TorchHandle torchHandle;
    /**
     * Obtained from the future in prepareTorch; turnOffTorch unbinds through it.
     */
    private TorchHelper torchHelper;

    BroadcastReceiver  actionReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Actions without a case below fall through the switch and do nothing.
            String action = intent.getAction();
            if (action != null)
            {
                switch (action)
                {
                    case "nodomain.greensnowapps.lightsignals.action_flash_light_off":

                        setTorch(false);
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_flash_light_on":
                        // Below API 23 the torch needs a bound handle. If none exists yet,
                        // prepareTorch(true) binds one and switches the torch on itself once
                        // binding completes, so setTorch is skipped here.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            if (null == torchHandle)
                            {
                                prepareTorch(true);
                                break;
                            }
                        }

                        setTorch(true);


                        break;

                    case "nodomain.greensnowapps.lightsignals.action_flash_light_start_blink":
                        // Binding starts but is not awaited, so on these releases early blink
                        // ticks find torchHandle null and leave the torch alone until binding
                        // finishes.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            if (null == torchHandle)
                            {
                                prepareTorch(false);
                            }
                        }

                        // A missing or non-positive period makes startBlinking return at once,
                        // leaving any running schedule as it is.
                        int msec = intent.getIntExtra("period", 0);
                        startBlinking(msec);
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_flash_light_stop_blink":
                        stopBlinking();
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_flash_light_play_sound":
                        soundEnabled = true;
                        // Only records the choice. Playback happens in toggleTorch, or in
                        // setTorch(true) while in SOS mode.
                        currentSound = intent.getIntExtra("currentSound", 0);
                        // do not call setTorch(...),
                        // just enable sound playing
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_flash_light_stop_sound":
                        soundEnabled = false;
                        // do not call setTorch(...),
                        // just disable sound playing
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_flash_light_for_sos_on":
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            if (null == torchHandle)
                            {
                                prepareTorch(false);
                            }
                        }

                        // From here on, each setTorch(true) also plays the selected sound,
                        // provided sound is enabled.
                        sosEnabled = true;
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_flash_light_for_sos_off":
                        // Below API 23 this also unbinds the handle, so the next SOS-on action
                        // binds again.
                        turnOffTorch();
                        sosEnabled = false;
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_ongoing_notification_on":
                        // Without POST_NOTIFICATIONS the action is dropped and onReceive returns
                        // early.
                        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                        {
                          return;
                        }
                        // Uses id 11111, the same id that startForeground uses, so it replaces
                        // that notification instead of adding a second one.
                        notificationManager.notify(11111, buildNotification());
                        Toast.makeText(MyApplication.getContext(), requestPermissionText, Toast.LENGTH_SHORT).show();
                        break;

                    case "nodomain.greensnowapps.lightsignals.action_notification_deleted":
                        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                        {
                            return;
                        }
                        // Posts the notification again under the same id after the user dismisses
                        // it.
                        notificationManager.notify(11111, buildNotification());
                        break;

                }
            }
        } // onReceive end
    };

    /**
     * Below API 23 it unbinds everything through torchHelper and drops torchHandle, rather than
     * calling enableTorch(false).
     */
    private void turnOffTorch()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
            }
            catch (CameraAccessException e)
            {
                // Only CameraAccessException is caught. It is logged, and the torch state is left
                // as it was.
                e.printStackTrace();
            }
        }
        else
        {
            if (null != torchHelper)
            {
                torchHelper.unbindAll();
                torchHandle = null;
            }
        }
    }

    /**
     * Cancels the blink schedule, then switches the torch off if the device has a flash. It also
     * turns the torch off when no schedule is running.
     */
    private void stopBlinking()
    {
        if (null != blinkExecutor)
        {
            blinkExecutor.shutdownNow();
            // A tick already running finishes first, so it cannot switch the torch on again after
            // the turn-off below.
            try
            {
                // The wait lasts at most one second. If it is interrupted it ends early, and the
                // executor is cleared anyway.
                blinkExecutor.awaitTermination(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            blinkExecutor = null;
        }

        if (hasFlash())
        {
            turnOffTorch();
        }
        return;
    }

    /**
     * Sets the torch state directly. Below API 23 it does nothing to the torch while torchHandle
     * is null, but in SOS mode it still plays the sound when switching on.
     */
    private void setTorch(boolean onOff)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, onOff);
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (null != torchHandle)
            {
                torchHandle.getControl().enableTorch(onOff);
            }
        }

        if (onOff && sosEnabled)
        {
            playSelectedSound();
        }
    }

    /**
     * Builds the ongoing notification: tapping it opens FullscreenActivity, and dismissing it
     * broadcasts the deleted action. From API 26 it first creates the channel, asks for the
     * foreground notification to show at once, and is silent; from API 33 it uses another small
     * icon.
     */
    private Notification buildNotification()
    {
        Intent notificationIntent = new Intent(this, FullscreenActivity.class);

        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists from API 23; below that the FLAG_MUTABLE value is passed.
        int pendingFlags = PendingIntent.FLAG_MUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags);

        NotificationCompat.Builder notificationBuilder;
        // Before API 26 there are no channels, so priority and sound are set on the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(this, "Light_Signals_notification_channel")
                            .setContentTitle(requestCameraPermissionText)
                            .setContentText(requestPermissionText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(requestPermissionText))
                            .setColor(Color.BLUE)
                            .setSmallIcon(R.drawable.ic_connection_stat)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setSound(null)
                            .setDeleteIntent(buildDeleteIntent());
        }
        else
        {
            createNotificationChannel();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                notificationBuilder =
                        new NotificationCompat.Builder(this, "Light_Signals_notification_channel")
                                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                                .setContentTitle(requestCameraPermissionText)
                                .setContentText(requestPermissionText)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(requestPermissionText))
                                .setColor(Color.BLUE)
                                .setSmallIcon(R.drawable.ic_connection_stat);
            }
            else
            {
                notificationBuilder =
                        new NotificationCompat.Builder(this, "Light_Signals_notification_channel")
                                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                                .setContentTitle(requestCameraPermissionText)
                                .setContentText(requestPermissionText)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(requestPermissionText))
                                .setColor(Color.BLUE)
                                .setSmallIcon(R.drawable.ic_baseline_notifications_24);
            };

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(null)
                    .setDeleteIntent(buildDeleteIntent()).setSilent(true)
            ;
        }

        // Every branch ends here, so the result is always ongoing and always carries the tap
        // intent.
        return notificationBuilder.setOngoing(true).
                setContentIntent(pendingIntent).build();
    }

    /**
     * Returns an immutable, one-shot broadcast of the notification-deleted action, which
     * actionReceiver handles by posting the notification again.
     */
    private PendingIntent buildDeleteIntent()
    {
        Intent intent = new Intent();
        intent.setAction("nodomain.greensnowapps.lightsignals.action_notification_deleted");

        int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
        return PendingIntent.getBroadcast(MyApplication.getContext(),
                0,
                intent,
                pendingFlags);
    }

    private void createNotificationChannel()
    {
        // Only called on API 26+, where the NotificationChannel class exists
        CharSequence name = "Light_Signals_notifications";

        // High importance, with full content shown on the lock screen.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel =
                new NotificationChannel("Light_Signals_notification_channel", name, importance);

        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager.createNotificationChannel(channel);
        return;
    }

    /**
     * Checks only the system feature flag, not whether a camera is free right now.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The super call keeps LifecycleService's own handling. Returning null means clients
        // cannot bind.
        super.onBind(intent);
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // All four beeps are loaded up front so that playSelectedSound can play any of them
        // without waiting.
        soundPlayer = new SoundPlayer();
        soundPlayer.loadBeepOff();
        soundPlayer.loadBeepLow();
        soundPlayer.loadBeepOn();
        soundPlayer.loadBeepZero();

        if (null == actionFilter)
        {
            actionFilter = buildActionFilter();
            // Registered on the application context, so onDestroy unregisters it from that same
            // context.
            ContextCompat.registerReceiver(MyApplication.getContext(), actionReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (null == actionReceiver)
        {
            ContextCompat.registerReceiver(MyApplication.getContext(), actionReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // CameraManager is fetched only on API 23 and above, the only releases where setTorch
            // and turnOffTorch use it.
            cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            cameraId = null; // Usually back camera is at 0 position.
        }

        // Must be set before any notification action or onStartCommand uses it.
        notificationManager = NotificationManagerCompat.from(this);

    }

    /**
     * Gets the TorchHelper asynchronously and, on the main executor, binds a torch handle unless
     * one already exists. When onOff is true it switches the torch on right after binding. Callers
     * return before binding finishes.
     */
    private void prepareTorch(boolean onOff)
    {
        ResultFuture<TorchHelper> torchHelperFuture = TorchHelper.getInstance(this);
        torchHelperFuture.addListener(() -> {
            try
            {
                torchHelper = torchHelperFuture.get();

                TorchMode torchMode = TorchMode.DEFAULT;
                CameraConfig config = new CameraConfig.Builder().
                        build();

                // Checked again inside the listener, because several actions may call prepareTorch
                // before the first binding completes; only the first bind is kept.
                if (null == torchHandle)
                {

                    torchHandle = torchHelper.bind(this, torchMode, config);
                    if (onOff)
                    {
                        setTorch(true);
                    }
                }
            }
            catch (ExecutionException | InterruptedException e)
            {
                e.printStackTrace();
            }

        }, ContextCompat.getMainExecutor(this));

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops blinking and turns the torch off before the sound player is released and the
        // receiver is removed.
        stopBlinking();
        soundPlayer.release();

        if (null != actionReceiver)
        {
            MyApplication.getContext().unregisterReceiver(actionReceiver);
        }

        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start makes the service foreground with notification id 11111. API 34 and above
        // also need a service type, and special use is given here.
        super.onStartCommand(intent, flags, startId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            startForeground(11111, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else
        {
            startForeground(11111, buildNotification());
        }

        if (null != notificationManager)
        {
            notificationManager.cancelAll();
        }

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Each blink tick flips torchOn and the torch. With a 500 ms period the torch goes on at 0 ms,
     * off at 500 ms, on at 1000 ms, and so on.
     */
    private void toggleTorch()
    {
        // Flips the state the blink loop last set, whatever a direct on or off action did since.
        boolean onOff = (!torchOn);
        setTorch(onOff);

        torchOn = onOff;
        // In SOS mode setTorch(true) has already played the sound for this tick.
        if (!(onOff && sosEnabled))
        {
            playSelectedSound();
        }
    }

    /**
     * An action left out here never reaches onReceive, even if it has a case there.
     */
    private IntentFilter buildActionFilter()
    {
        IntentFilter filter = new IntentFilter();

        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_on");
        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_off");

        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_start_blink");
        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_stop_blink");

        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_play_sound");
        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_stop_sound");

        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_for_sos_on");
        filter.addAction("nodomain.greensnowapps.lightsignals.action_flash_light_for_sos_off");

        filter.addAction("nodomain.greensnowapps.lightsignals.action_ongoing_notification_on");
        filter.addAction("nodomain.greensnowapps.lightsignals.action_ongoing_notification_off");

        filter.addAction("nodomain.greensnowapps.lightsignals.action_notification_deleted");

        return filter;
    }

    /**
     * Replaces any running blink schedule with a new single-thread one, which calls toggleTorch at
     * once and then every msec ms.
     */
    private void startBlinking(int msec)
    {
        if (msec <= 0)
        {
            return;
        }

        if (null != blinkExecutor)
        {
            blinkExecutor.shutdownNow();
        }
        // A single thread means ticks never overlap. If one tick runs late, the next ones still
        // start at most one after another.
        blinkExecutor = Executors.newSingleThreadScheduledExecutor();

        blinkExecutor.scheduleAtFixedRate(this::toggleTorch, 0, msec, TimeUnit.MILLISECONDS);
    }

    private void playSelectedSound()
    {
        // Does nothing unless soundEnabled is set, so SOS mode and blinking stay silent by
        // default.
        if (soundEnabled)
        {
            soundPlayer.play(currentSound, 0.9f, 0.9f, 1, 0, 1f);
        }
    }
}
