/*
 * Runs a full-screen light signal: the background blinks between the chosen color and black, a
 * repeating SOS pattern is scheduled, or the camera flash is driven through package-scoped
 * broadcasts to FlashLightService. Settings live in PrefsStore; onCreate and onResume read them
 * back and most handlers write their change at once, so stored values and fields must stay in
 * step. screenStatus, sosSignalOn, flashOn and soundOn are shared by the handlers and decide
 * whether the executor, the SOS schedulers or the service does the blinking. setColor is the
 * common step after most changes; it repaints the background and color buttons and, by its action
 * code, turns the flash off or resends flash-on.
 */
package nodomain.greensnowapps.lightsignals;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.PrefsStore;
import app.util.SoundPlayer;
import app.util.StringResources;

public final class FullscreenActivity extends AppCompatActivity {
    /**
     * screenStatus values: SCREEN_MODE means the background, or the flash when flashOn, is
     * blinking; WRITE_CODE_MODE means it is not. The value is persisted under "screen status".
     */
    private static final int SCREEN_MODE = 1;
    private static final int WRITE_CODE_MODE = 0;
    /**
     * Action codes for setColor: UPDATE_STATE resends flash-on when the flash is on, FULL_PROCESS
     * turns a lit flash off, KEEP_FLASH sends nothing to the flash.
     */
    private static final int COLOR_ACTION_UPDATE_STATE = 0;
    private static final int COLOR_ACTION_FULL_PROCESS = 1;
    private static final int COLOR_ACTION_KEEP_FLASH = 2;

    /**
     * Created on the thread that builds the activity, the main thread, so the UI runnables posted
     * here touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True while the toolbar and controls are shown; toggleUi, showUi and hideControls keep it
     * current, and the sound choice depends on it.
     */
    private boolean uiVisible;
    private View controlsView;
    private View rootView;
    private Window window;
    private Menu optionsMenu;

    /**
     * Null until the first onResume; once set, the receiver is not registered again.
     */
    private IntentFilter screenFilter;
    private boolean flashOn = false;
    /**
     * Blink period in milliseconds, derived from the speed slider and stored under "period".
     */
    private int blinkPeriod;
    private int progress;

    private Button redButton;
    private Button customColorButton;
    private Button greenButton;
    private Button selectedColorButton;
    private Drawable originalBackground;
    private int selectedColorIcon;
    private TextView statusText;
    private Button sosButton;
    private ToggleButton flashToggle;
    /**
     * Both hold a FlashBlinkScheduler instead when the flash was on as SOS started; each is
     * non-null only while SOS runs.
     */
    private SosBroadcastScheduler shortSignalTask;
    private SosBroadcastScheduler longSignalTask;
    /**
     * Set only inside onFlashToggle to pick a 200 ms delay after a fresh service start, and reset
     * before that method returns.
     */
    boolean flashStarting = false;
    /**
     * Runs onColorFlashTick every blinkPeriod; null once blinking is stopped.
     */
    private ScheduledExecutorService screenExecutor;
    private ScheduledExecutorService sosExecutor;
    private SoundPlayer soundPlayer;
    private int beepOnId, beepOffId, beepLowId, beepZeroId;
    /**
     * Whether the sound button menu is expanded; while the controls are visible this also decides
     * soundOn.
     */
    private boolean soundFabOpened;
    /**
     * Whether blink ticks and SOS light-ups play currentSound, and whether sound broadcasts carry
     * currentSound or beepZeroId.
     */
    private boolean soundOn;
    /**
     * An id returned by one of the SoundPlayer load calls; persisted under "current_sound".
     */
    private int currentSound;
    /**
     * Sound on or off as chosen by long-pressing soundButton; used for soundOn while the controls
     * are hidden.
     */
    private boolean frontSoundSelected;
    private ExtendedFloatingActionButton soundFab;
    private ExtendedFloatingActionButton soundOneFab;
    private ExtendedFloatingActionButton soundTwoFab;
    private ExtendedFloatingActionButton soundThreeFab;
    private ImageButton soundButton;
    private int screenStatus;
    /**
     * True while SOS runs, and also after onPause stops it with true, so onResume can restart it.
     */
    private boolean sosSignalOn;
    /**
     * Saved color slider position, 0 to 1791; the default 1791 computes to white, matching the
     * colorPicker default.
     */
    private int progressColor;
    /**
     * Opaque color last picked on the slider, used by the custom button and by blinking whenever
     * the current color is neither red nor green.
     */
    private int colorPickerValue;
    private boolean startOnShake;
    /**
     * Keeps FlashLightService running when the flash is switched off or the activity is destroyed;
     * set from the start_on_boot menu item.
     */
    private boolean startServiceOnBoot;
    /**
     * Gates every flash and sound broadcast; read from the FEATURE_CAMERA_FLASH system feature.
     */
    private boolean hasFlash;
    /**
     * Color shown when the light is on; stored under "color".
     */
    private int currentColor;

    /**
     * Registered in onResume as not exported, so of the custom actions it receives only this app's
     * broadcasts, while system screen broadcasts still reach it.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wake request acts only when no display is on: it applies the lock-screen window
            // options and recreates the activity, which re-reads preferences and restarts blinking
            // in onResume.
            if (intent.getAction() != null && intent.getAction().equals("make_screen_on")) {
                if (!hasActiveDisplay()) {
                    wakeScreen(FullscreenActivity.this);
                    recreate();
                }
            } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Dropping FLAG_TURN_SCREEN_ON once the screen goes off means the window no longer
                // turns the screen on when shown again.
                getScreenWindow(FullscreenActivity.this).clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else if (intent.getAction() != null && intent.getAction().equals("nodomain.greensnowapps.lightsignals.action_color_button_sos_on")) {
                // These two actions switch the background between the lit color and black through
                // onSosOn and onSosOff; a receiver registered without a handler gets them on the
                // main thread.
                onSosOn();
            } else if (intent.getAction() != null && intent.getAction().equals("nodomain.greensnowapps.lightsignals.action_color_button_sos_off")) {
                onSosOff();
            }
        }

    };

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * the answer to the notification permission request lands in onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                onPermissionResult(isGranted);
            });

    /**
     * Immersive sticky hiding of the status and navigation bars; posted 300 ms after hideControls
     * so it follows the toolbar hiding.
     */
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            getRootView(FullscreenActivity.this).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Posted 300 ms after showUi by delayedSetupUi; shows the toolbar if there is one, then the
     * control panel.
     */
    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }

            getControlsView(FullscreenActivity.this).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posted by scheduleHideUi 100 ms after creation.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached for the lock-screen flags set in setupLockScreenWindow and cleared in onPause.
        window = getWindow();
        setContentView(R.layout.activity_fullscreen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Init PrefsStore.
        PrefsStore.getInstance();
        // PrefsStore must be initialized before the reads below; onResume repeats them with the
        // same keys and defaults.
        PrefsStore.init(this);

        // Restore preferences.
        blinkPeriod = PrefsStore.getInt("period", 500);
        progress = PrefsStore.getInt("progress", 7);
        currentColor = PrefsStore.getInt("color", Color.RED);
        screenStatus = PrefsStore.getInt("screen status", SCREEN_MODE);
        soundFabOpened = PrefsStore.getBoolean("sound_fab_opened", false);
        frontSoundSelected = PrefsStore.getBoolean("front_sound_button_selected", false);
        sosSignalOn = PrefsStore.getBoolean("show_sos_signal", false);
        currentSound = PrefsStore.getInt("current_sound", 3);

        startOnShake = PrefsStore.getBoolean("start_on_shake_checked", false);
        startServiceOnBoot = PrefsStore.getBoolean("start_service_on_boot", false);
        progressColor = PrefsStore.getInt("progressColor", 1791);
        colorPickerValue = PrefsStore.getInt("colorPicker", Color.WHITE);
        controlsView = findViewById(R.id.fullscreen_controls);
        rootView = findViewById(R.id.fullscreen_content);

        // The background starts steady in the saved color; onResume starts blinking if the saved
        // status asks for it.
        rootView.setBackgroundColor(currentColor);

        statusText = findViewById(R.id.statusText);

        // Long press shows or hides the controls, then picks the matching sound state: the menu
        // state when controls are now visible, the front button choice when hidden. Returning true
        // consumes the press so the click handler does not also run.
        rootView.setOnLongClickListener(v -> {
            toggleUi();
            soundOn = uiVisible ? soundFabOpened : frontSoundSelected;
            return true;
        });
        // A click shows a hint while the controls are hidden and hides them while they are shown.
        rootView.setOnClickListener(v -> onScreenClick(v));

        ExtendedFloatingActionButton modeButton = findViewById(R.id.main_fab);
        // Icon and tint follow screenStatus as restored above.
        updateFabAppearance(modeButton);
        modeButton.setOnClickListener(v -> onModeButtonClick(modeButton, v));

        soundButton = findViewById(R.id.image_button);
        soundButton.setOnLongClickListener(v -> onSoundLongClick(v));

        soundButton.setOnClickListener(v -> onSoundClick(v));

        SeekBar seekBar = findViewById(R.id.seekBar);
        // The change listener is attached after this call, so restoring the position does not
        // rewrite preferences.
        seekBar.setProgress(progress);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: position 7 gives 1100 - 700 = 400 ms and position 10 gives 100 ms;
                // higher positions blink faster.
                blinkPeriod = 1100 - progress * 100;
                PrefsStore.putInt("period", blinkPeriod);
                PrefsStore.putInt("progress", progress);
                // Saved on every move so period, slider position and mode are stored together.
                PrefsStore.putInt("screen status", screenStatus);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider restarts blinking with the new period: the blink and SOS
                // are torn down, then restartScreenFlash sets SCREEN_MODE, so blinking starts even
                // if it was off. soundOn is captured first and written back before the restart.
                boolean temp = soundOn;
                stopScreenMode(FullscreenActivity.this);
                setSosSignal(FullscreenActivity.this, false);
                setSoundOn(FullscreenActivity.this, temp);
                restartScreenFlash(FullscreenActivity.this);
                // UPDATE_STATE resends flash-on when the flash is on; the mode icon is then
                // refreshed for the new status.
                applyColorSelection(FullscreenActivity.this, getCurrentColor(FullscreenActivity.this), COLOR_ACTION_UPDATE_STATE);
                updateFabIcon(FullscreenActivity.this, modeButton);
            }
        });

        // Eight gradient stops drawn behind the color slider as its track; the picked color itself
        // is computed from the position in the listener below.
        int[] colors = new int[]{Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setStroke(1, Color.WHITE);
        gradientDrawable.setCornerRadius(10);

        SeekBar seekBarColor = findViewById(R.id.seekBarColor);
        seekBarColor.setProgressDrawable(gradientDrawable);
        // Seven bands of 256 steps give positions 0 to 1791.
        final int colorSteps = 256 * 7;
        seekBarColor.setMax(colorSteps - 1);
        seekBarColor.setProgress(progressColor);
        seekBarColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Each 256-step band blends channels. Example: position 300 lies in the second
                    // band, giving g = 300 % 256 = 44 and b = 255 - 44 = 211; position 100 gives
                    // blue at 100. Only user drags are handled, so setProgress in onCreate does
                    // not overwrite the saved color.
                    int r = 0, g = 0, b = 0;
                    if (progress < 256) {
                        b = progress;
                    } else if (progress < 512) {
                        g = progress % 256;
                        b = 255 - g;
                    } else if (progress < 768) {
                        b = progress % 256;
                        g = 255;
                    } else if (progress < 1024) {
                        r = progress % 256;
                        b = 255 - r;
                        g = b;
                    } else if (progress < 1280) {
                        r = progress % 256;
                        g = 0;
                        b = r;
                        r = 255;
                    } else if (progress < 1536) {
                        r = 255;
                        g = progress % 256;
                        b = 255 - g;
                    } else if (progress < 1792) {
                        r = 255;
                        g = 255;
                        b = progress % 256;
                    }
                    // Alpha 255 keeps the picked color opaque.
                    setColorPickerValue(FullscreenActivity.this, Color.argb(255, r, g, b));
                    // The custom button takes the new tint on every drag; the background changes
                    // only when the custom button is the selected one, and FULL_PROCESS then turns
                    // a lit flash off.
                    getCustomColorButton(FullscreenActivity.this).setBackgroundTintList(ColorStateList.valueOf(getColorPickerValue(FullscreenActivity.this)));
                    if (getSelectedColorButton(FullscreenActivity.this).equals(getCustomColorButton(FullscreenActivity.this))) {
                        applyColorSelection(FullscreenActivity.this, getColorPickerValue(FullscreenActivity.this), COLOR_ACTION_FULL_PROCESS);
                    }

                    // Both position and color are saved, so onCreate restores the slider and the
                    // custom color.
                    PrefsStore.putInt("progressColor", progress);
                    PrefsStore.putInt("colorPicker", getColorPickerValue(FullscreenActivity.this));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Button mapping: soundOneFab plays beepOnId (loadBeepOn), soundTwoFab plays beepOffId
        // (loadBeepOff) and soundThreeFab plays beepLowId (loadBeepLow). beepZeroId has no
        // button; it is sent only when sound is off.
        soundPlayer = new SoundPlayer();
        beepOffId = soundPlayer.loadBeepOff();
        beepLowId = soundPlayer.loadBeepLow();
        beepOnId = soundPlayer.loadBeepOn();
        beepZeroId = soundPlayer.loadBeepZero();

        soundFab = findViewById(R.id.sound_fab);
        soundOneFab = findViewById(R.id.sound_fab_1);
        // The mini buttons start collapsed; expandSoundFabs extends them.
        soundOneFab.setExtended(false);

        soundTwoFab = findViewById(R.id.sound_fab_2);
        soundTwoFab.setExtended(false);
        soundThreeFab = findViewById(R.id.sound_fab_3);
        soundThreeFab.setExtended(false);

        soundFab.setOnClickListener(v -> onSoundFabClick(v));
        // Sound follows the saved menu state at start; onResume later replaces it with the saved
        // front button choice.
        soundOn = soundFabOpened;
        if (soundFabOpened) {
            // Reopens the menu without selecting a sound, so nothing is broadcast here.
            expandSoundFabs();
        }

        soundOneFab.setOnClickListener(v -> onSoundOneClick(v));
        soundTwoFab.setOnClickListener(v -> onSoundTwoClick(v));
        soundThreeFab.setOnClickListener(v -> onSoundThreeClick(v));

        redButton = findViewById(R.id.redButton);
        customColorButton = findViewById(R.id.customColorButton);
        greenButton = findViewById(R.id.greenButton);

        redButton.setOnClickListener(v -> onRedClick(v));
        customColorButton.setOnClickListener(v -> onCustomColorClick(v));
        greenButton.setOnClickListener(v -> onGreenClick(v));

        // Marks the button for the saved color; flashOn is still false, so no flash broadcast is
        // sent.
        setColor(currentColor, COLOR_ACTION_UPDATE_STATE);

        sosButton = findViewById(R.id.sos_button);
        sosButton.setOnClickListener(v -> onSosButtonClick(modeButton, v));

        // Read once here and again in onResume.
        hasFlash = hasFlashFeature();

        flashToggle = findViewById(R.id.toggle_flash);
        // Without a flash the toggle is hidden and never gets a listener, so flashOn stays false.
        if (hasFlash) {
            flashToggle.setOnCheckedChangeListener((v, isChecked) -> onFlashToggle(v, isChecked));
        } else {
            flashToggle.setVisibility(View.GONE);
        }
    }

    private void onScreenClick(View v) {
        if (!uiVisible) {
            Toast.makeText(FullscreenActivity.this, StringResources.touchHintText, Toast.LENGTH_SHORT).show();
        } else {
            toggleUi();
        }
    }

    /**
     * Switches screen blinking on or off. Any SOS is stopped first while soundOn is kept. Stopping
     * sets WRITE_CODE_MODE and repaints the steady color; starting sets SCREEN_MODE. The icon is
     * updated after the status changes, and the new status is saved.
     */
    private void onModeButtonClick(ExtendedFloatingActionButton modeButton, View v) {
        boolean temp = soundOn;
        setSosSignal(FullscreenActivity.this, false);
        soundOn = temp;
        if (screenStatus == SCREEN_MODE) {
            stopScreenExecutor();
            rootView.setBackgroundColor(currentColor);
        } else {
            startScreenFlash();
        }
        updateFabIcon(this, modeButton);
        setColor(currentColor, COLOR_ACTION_UPDATE_STATE);
        PrefsStore.putInt("screen status", screenStatus);
    }

    /**
     * Toggles sound for the hidden-controls state and saves the choice; returning true keeps the
     * click hint from also showing.
     */
    private boolean onSoundLongClick(View v) {
        soundOn = !soundOn;
        updateSoundIcon(soundOn);
        frontSoundSelected = soundOn;
        PrefsStore.putBoolean("front_sound_button_selected", frontSoundSelected);
        return true;
    }

    private void onSoundClick(View v) {
        Toast toast = Toast.makeText(FullscreenActivity.this, StringResources.touchHintText, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Closing the menu turns sound off, so the broadcast below sends beepZeroId; opening it
     * reselects currentSound, which turns sound on and already broadcasts once before this second
     * broadcast.
     */
    private void onSoundFabClick(View v) {
        if (soundFabOpened) {
            soundOn = false;
            collapseSoundFabs();
        } else {
            soundOn = true;
            expandSoundFabs();
            selectSound(currentSound);
        }
        sendSoundBroadcast();
        PrefsStore.putBoolean("sound_fab_opened", soundFabOpened);
    }

    /**
     * Each mini button selects its loaded sound; selectSound saves it and turns sound on.
     */
    private void onSoundOneClick(View v) {
        selectSound(beepOnId);
    }

    private void onSoundTwoClick(View v) {
        selectSound(beepOffId);
    }

    private void onSoundThreeClick(View v) {
        selectSound(beepLowId);
    }

    /**
     * FULL_PROCESS means a color picked by hand turns a lit flash off. The custom button uses the
     * slider's last color.
     */
    private void onRedClick(View v) {
        setColor(Color.RED, COLOR_ACTION_FULL_PROCESS);
    }

    private void onCustomColorClick(View v) {
        setColor(colorPickerValue, COLOR_ACTION_FULL_PROCESS);
    }

    private void onGreenClick(View v) {
        setColor(Color.GREEN, COLOR_ACTION_FULL_PROCESS);
    }

    /**
     * Starting SOS blanks the screen and stops blinking, which sets WRITE_CODE_MODE before the
     * icon refresh. Stopping clears flashOn and the toggle; if the toggle was checked, setChecked
     * runs onFlashToggle(false) through its listener, which may restart SOS itself, and the
     * stopSosSignal call that follows ends it.
     */
    private void onSosButtonClick(ExtendedFloatingActionButton modeButton, View v) {
        if (!sosSignalOn) {
            rootView.setBackgroundColor(Color.BLACK);
            stopScreenExecutor();
            updateFabIcon(this, modeButton);
            startSosSignal();
        } else {
            flashOn = false;
            flashToggle.setChecked(false);
            stopSosSignal(false);
        }
    }

    /**
     * Without the needed permissions the toggle is reset and a dialog is shown; the
     * "start_settings" flag, set after a permanent denial, picks the settings dialog instead of a
     * new request. API 33 and up use the general permissions texts, older versions the camera
     * texts.
     */
    private void onFlashToggle(CompoundButton v, boolean isChecked) {
        if (!hasPermissions()) {
            flashToggle.setChecked(false);
            if (!PrefsStore.getBoolean("start_settings", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showPermissionRequestDialog(StringResources.permissionsTitle, StringResources.permissionsMessage);
                } else {
                    showPermissionRequestDialog(StringResources.cameraPermissionTitle, StringResources.cameraPermissionMessage);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showAppSettingsDialog(StringResources.permissionsDeniedTitle, StringResources.permissionsDeniedMessage);
                } else {
                    showAppSettingsDialog(StringResources.cameraDeniedTitle, StringResources.cameraDeniedMessage);
                }
            }
        } else {
            flashOn = isChecked;

            if (flashOn) {
                // Turning on starts the service if it is not running; turning off stops it unless
                // start-on-boot should keep it alive.
                if (!isServiceRunning(FlashLightService.class)) {
                    startFlashLightService();
                    flashStarting = true;
                }
            } else {
                if (!startServiceOnBoot) {
                    stopFlashLightService();
                }
            }

            // After a fresh start the restart waits 200 ms; otherwise it is posted with no delay.
            // The flag is cleared before the callback runs, which only uses the delay computed
            // here.
            int timerPeriod = flashStarting ? 200 : 0;
            new Handler().postDelayed(() -> restartFlashMode(isChecked), timerPeriod);

            // A running SOS is rebuilt so its schedulers match the new flashOn; sendFlashOnOff
            // runs after the stop, when sosSignalOn is false, and acts only outside blink mode.
            if (sosSignalOn) {
                stopSosSignal(false);
                sendFlashOnOff(isChecked);
                startSosSignal();
            }

            flashStarting = false;
        }
    }

    /**
     * Visible controls take the menu state; hidden ones take the front button state, which
     * updateSoundIcon also writes to soundOn.
     */
    void refreshSoundState() {
        if (uiVisible) {
            soundOn = soundFabOpened;
        } else {
            updateSoundIcon(frontSoundSelected);
        }
    }

    // updating the button
    void updateSoundIcon(boolean isChecked) {
        // Besides the icon, this writes soundOn, so calling it changes whether sound plays.
        if (isChecked) {
            soundOn = true;
            soundButton.setImageResource(R.drawable.volume_on);
        } else {
            soundOn = false;
            soundButton.setImageResource(R.drawable.volume_off);
        }
        soundButton.setColorFilter(getResources().getColor(R.color.IconTint));
    }

    /**
     * Slides the three mini buttons to their dimension offsets and extends them; DarkGrey on the
     * main button marks the menu as open, the same tint used for active buttons elsewhere.
     */
    private void expandSoundFabs() {
        soundFabOpened = true;
        soundOneFab.animate().translationY(getResources().getDimension(R.dimen.mini_fab_margin_one));
        soundOneFab.extend();
        soundTwoFab.animate().translationY(getResources().getDimension(R.dimen.mini_fab_margin_two));
        soundTwoFab.extend();
        soundThreeFab.animate().translationY(getResources().getDimension(R.dimen.mini_fab_margin_three));
        soundThreeFab.extend();

        soundFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DarkGrey)));
    }

    /**
     * Returns the mini buttons to offset 0, shrinks them and restores FabColor on the main button.
     */
    private void collapseSoundFabs() {
        soundFabOpened = false;
        soundOneFab.animate().translationY(0);
        soundOneFab.shrink();
        soundTwoFab.animate().translationY(0);
        soundTwoFab.shrink();
        soundThreeFab.animate().translationY(0);
        soundThreeFab.shrink();

        soundFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
    }

    /**
     * Id 0 falls back to beepOnId. Selecting any sound turns sound on.
     */
    private void selectSound(int soundId) {
        if (soundId == 0) {
            soundId = beepOnId;
        }
        currentSound = soundId;
        // Saved at once and followed by a sound broadcast, so the broadcasts carry the new id.
        PrefsStore.putInt("current_sound", currentSound);
        soundOn = true;
        sendSoundBroadcast();
        updateSoundButtons();
    }

    /**
     * Any id other than beepOnId or beepOffId, including a stale saved one, highlights the third
     * button.
     */
    private void updateSoundButtons() {
        if (currentSound == beepOnId) {
            soundOneFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DarkGrey)));
            soundTwoFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
            soundThreeFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
        } else if (currentSound == beepOffId) {
            soundOneFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
            soundTwoFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DarkGrey)));
            soundThreeFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
        } else {
            soundOneFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
            soundTwoFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
            soundThreeFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DarkGrey)));
        }
    }

    /**
     * Static wrappers take the activity explicitly; the slider listeners in onCreate call them
     * with FullscreenActivity.this.
     */
    static void stopScreenMode(FullscreenActivity fullscreenActivity) {
        fullscreenActivity.stopScreenExecutor();
    }

    /**
     * Stops SOS whatever the argument; the flag only decides what sosSignalOn records afterwards.
     */
    static void setSosSignal(FullscreenActivity fullscreenActivity, boolean isSosMode) {
        fullscreenActivity.stopSosSignal(isSosMode);
    }

    static void restartScreenFlash(FullscreenActivity fullscreenActivity) {
        fullscreenActivity.startScreenFlash();
    }

    static void applyColorSelection(FullscreenActivity fullscreenActivity, int color, int colorAction) {
        fullscreenActivity.setColor(color, colorAction);
    }

    static boolean isSoundOn(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.soundOn;
    }

    static void setSoundOn(FullscreenActivity fullscreenActivity, boolean isSoundOn) {
        fullscreenActivity.soundOn = isSoundOn;
    }

    static void updateFabIcon(FullscreenActivity fullscreenActivity, ExtendedFloatingActionButton modeButton) {
        fullscreenActivity.updateFabAppearance(modeButton);
    }

    /**
     * SCREEN_MODE shows the blink-on icon on DarkGrey; any other status shows blink-off on
     * FabColor.
     */
    private void updateFabAppearance(ExtendedFloatingActionButton modeButton) {
        int iconId;
        if (screenStatus == SCREEN_MODE) {
            modeButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DarkGrey)));
            iconId = R.drawable.ic_screen_blink_on;
        } else {
            modeButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
            iconId = R.drawable.ic_screen_blink_off;
        }
        modeButton.setIcon(ContextCompat.getDrawable(this, iconId));
    }

    /**
     * Lets the activity show over the lock screen and turn the screen on: API 27 and up use the
     * activity methods and ask to dismiss the keyguard, older versions set window flags that
     * onPause clears again.
     */
    private void setupLockScreenWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            // Device runs lesser api version. Apply deprecated method.
            final int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            window.addFlags(flags);
        }
    }

    /**
     * Returns true if any display is in a state other than STATE_OFF and false when there are
     * none; the wake request uses it to skip waking a screen that is already on.
     */
    public boolean hasActiveDisplay() {
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        boolean hasActiveDisplay = false;
        for (Display display : displayManager.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                hasActiveDisplay = true;
            }
        }

        return hasActiveDisplay;
    }

    /**
     * Six periodic runs share a pool of nine threads. In each 4 s cycle shortSignalTask fires at
     * 400, 800 and 1200 ms. longSignalTask fires at 2000, 2800 and 3600 ms with an 8 s period, so
     * it appears only in every other slow cycle. With the flash on, flash schedulers are used and
     * the service is told before scheduling.
     */
    private void startSosSignal() {
        // A new pool is created on each start; stopSosSignal shuts it down and clears the field.
        sosExecutor = Executors.newScheduledThreadPool(9);

        // The scheduler kind is fixed at start; onFlashToggle restarts SOS when flashOn changes.
        if (!flashOn) {
            shortSignalTask = new SosBroadcastScheduler(200);
            longSignalTask = new SosBroadcastScheduler(600);
        } else {
            shortSignalTask = new FlashBlinkScheduler(200);
            longSignalTask = new FlashBlinkScheduler(600);
            sendSosFlashBroadcast();
        }

        // Set before setColor so that call writes the switch-off text on the selected color
        // button.
        sosSignalOn = true;

        setColor(currentColor, COLOR_ACTION_KEEP_FLASH);
        PrefsStore.putBoolean("show_sos_signal", sosSignalOn);

        // The same scheduler object serves all three short runs, and likewise one object serves
        // the three long runs.
        sosExecutor.scheduleAtFixedRate(shortSignalTask, 400, 4000, TimeUnit.MILLISECONDS);
        sosExecutor.scheduleAtFixedRate(shortSignalTask, 800, 4000, TimeUnit.MILLISECONDS);
        sosExecutor.scheduleAtFixedRate(shortSignalTask, 1200, 4000, TimeUnit.MILLISECONDS);

        sosExecutor.scheduleAtFixedRate(longSignalTask, 2000, 8000, TimeUnit.MILLISECONDS);
        sosExecutor.scheduleAtFixedRate(longSignalTask, 2800, 8000, TimeUnit.MILLISECONDS);
        sosExecutor.scheduleAtFixedRate(longSignalTask, 3600, 8000, TimeUnit.MILLISECONDS);

        updateSosButtonTint(sosSignalOn);
        statusText.setText(StringResources.switchOffText);
    }

    /**
     * Stops both schedulers and the pool; shutdownNow cancels runs not yet started. The argument
     * only sets what sosSignalOn records: onPause passes true so onResume restarts SOS.
     */
    private void stopSosSignal(boolean isSosSignal) {
        // Cancel currently running task
        if (shortSignalTask != null) {
            shortSignalTask.shutdownExecutor();
            shortSignalTask = null;
        }
        if (longSignalTask != null) {
            longSignalTask.shutdownExecutor();
            longSignalTask = null;
        }
        if (sosExecutor != null) {
            sosExecutor.shutdownNow();
            sosExecutor = null;
        }

        sosSignalOn = isSosSignal;

        // KEEP_FLASH repaints the steady color and, with sosSignalOn false, clears the button
        // texts without touching the flash.
        setColor(currentColor, COLOR_ACTION_KEEP_FLASH);
        PrefsStore.putBoolean("show_sos_signal", sosSignalOn);

        updateSosButtonTint(sosSignalOn);

        statusText.setText(StringResources.switchOnText);
        // Sent on every stop, even when SOS ran without the flash, but skipped on devices without
        // one.
        sendSosFlashOffBroadcast();
    }

    static void wakeScreen(FullscreenActivity fullscreenActivity) {
        fullscreenActivity.setupLockScreenWindow();
    }

    /**
     * Flash broadcasts name this app's package, so only its own receivers get them, and none are
     * sent without a flash.
     */
    private void sendSosFlashOffBroadcast() {
        if (hasFlash) {
            Intent intentFOff = new Intent();
            intentFOff.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_for_sos_off");
            intentFOff.setPackage(getPackageName());
            sendBroadcast(intentFOff);
        }
    }

    private void sendFlashOnBroadcast() {
        if (hasFlash) {
            Intent intentFOn = new Intent();
            intentFOn.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_on");
            intentFOn.setPackage(getPackageName());
            sendBroadcast(intentFOn);
        }
    }

    private void sendFlashOffBroadcast() {
        if (hasFlash) {
            Intent intentFOff = new Intent();
            intentFOff.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_off");
            intentFOff.setPackage(getPackageName());
            sendBroadcast(intentFOff);
        }
    }

    /**
     * Marks and saves SCREEN_MODE even when the flash does the blinking; with flashOn the service
     * gets a blink broadcast and the new executor stays idle, otherwise onColorFlashTick runs at
     * once and then every blinkPeriod ms.
     */
    private void startScreenFlash() {

        screenStatus = SCREEN_MODE;
        PrefsStore.putInt("screen status", screenStatus);

        screenExecutor = Executors.newSingleThreadScheduledExecutor();
        if (flashOn) {
            sendBlinkBroadcast();
        } else {
            screenExecutor.scheduleAtFixedRate(this::onColorFlashTick, 0, blinkPeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Carries the period and the sound flag, then sends the sound id in its own broadcast.
     */
    private void sendBlinkBroadcast() {
        if (hasFlash) {
            Intent intentBlink = new Intent();
            intentBlink.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_start_blink");
            intentBlink.setPackage(getPackageName());
            intentBlink.putExtra("period", blinkPeriod);
            intentBlink.putExtra("sound", soundOn);
            sendBroadcast(intentBlink);
            sendSoundBroadcast();
        }
    }

    /**
     * Tells the service that SOS started with the flash, with the current sound flag and, in a
     * second broadcast, the sound id.
     */
    private void sendSosFlashBroadcast() {
        if (hasFlash) {
            Intent intentFOn = new Intent();
            intentFOn.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_for_sos_on");
            intentFOn.setPackage(getPackageName());
            intentFOn.putExtra("sound", soundOn);
            sendBroadcast(intentFOn);
            sendSoundBroadcast();
        }
    }

    private void sendStopBlinkBroadcast() {
        if (hasFlash) {
            Intent intentStop = new Intent();
            intentStop.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_stop_blink");
            intentStop.setPackage(getPackageName());
            sendBroadcast(intentStop);
        }
    }

    /**
     * With sound off, the service receives beepZeroId instead of currentSound.
     */
    private void sendSoundBroadcast() {
        if (hasFlash) {
            Intent intentSound = new Intent();
            int sendSound = soundOn ? currentSound : beepZeroId;
            intentSound.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_play_sound");
            intentSound.setPackage(getPackageName());
            intentSound.putExtra("currentSound", sendSound);
            sendBroadcast(intentSound);
        }
    }

    /**
     * Plays once at 0.9 volume on both channels, priority 1, normal rate.
     */
    private void playCurrentSound() {
        float leftVolume = 0.9f;
        float rightVolume = 0.9f;
        int priority = 1;
        int no_loop = 0;
        float normal_playback_rate = 1f;
        soundPlayer.play(currentSound, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
    }

    /**
     * Layout flags without the hide flags bring the bars back; the controls follow 300 ms later
     * through delayedSetupUi, which also cancels a pending immersive hide.
     */
    private void showUi() {
        rootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
        uiVisible = true;
        delayedSetupUi();
    }

    /**
     * Hides at once, cancels a pending show and re-enters immersive mode after 300 ms.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        uiVisible = false;

        handler.removeCallbacks(showUiRunnable);
        handler.postDelayed(hideUiRunnable, 300);
    }

    private void toggleUi() {
        if (uiVisible) {
            hideControls();
        } else {
            showUi();
        }
    }

    /**
     * Removing an earlier post first leaves only one hide pending.
     */
    private void scheduleHideUi() {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 100);
    }

    private void delayedSetupUi() {
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(showUiRunnable, 300);
    }

    /**
     * Before API 23 permissions are granted at install, so this returns true; otherwise each entry
     * of requiredPermissions must be granted, and an empty list passes.
     */
    private boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : StringResources.requiredPermissions)
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used by requestMissingPermissions.
        if (requestCode == 101) {
            // Denials are examined only while something is still missing.
            if (!hasPermissions()) {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // user has denied permission and checked never show permission dialog,
                        // so the next request redirects to the application settings page
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            PrefsStore.putBoolean("start_settings", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Result of the notification request launched from the start_on_boot item; when granted, the
     * item is handled again and now gets past the notification check. optionsMenu must already be
     * set by onCreateOptionsMenu.
     */
    private void onPermissionResult(boolean isGranted) {
        if (isGranted) {
            onOptionsItemSelected(optionsMenu.findItem(R.id.start_on_boot));
        } else {
            Toast.makeText(this, StringResources.requestCameraPermissionText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancel dismisses and shows the controls again; OK opens this app's system settings page.
     */
    private void showAppSettingsDialog(String title, String message) {
        AlertDialog msgDialog = new AlertDialog.Builder(this).create();
        msgDialog.setIcon(R.mipmap.ic_launcher);
        msgDialog.setTitle(title);
        msgDialog.setMessage(message);

        msgDialog.setButton(AlertDialog.BUTTON_NEGATIVE, StringResources.cancelButtonText, (dialog, which) -> onAppSettingsDialogCancel(dialog, which));
        msgDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> openAppSettings(dialog, which));

        msgDialog.show();
    }

    /**
     * OK handler of showPermissionRequestDialog: asks for the missing permissions in place.
     */
    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();

        //Ask for permission
        requestMissingPermissions();

        showUi();

        return;
    }

    private void onAppSettingsDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        showUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fullscreen, menu);
        // Kept for onPermissionResult, which replays the start_on_boot item.
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the controls shortly after the activity has been created.
        scheduleHideUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        boolean isOnSensorClick = intent.getBooleanExtra("upScreen", false);
        // Lock-screen options are applied on every resume because onPause clears the window flags.
        setupLockScreenWindow();

        // Restore preferences
        blinkPeriod = PrefsStore.getInt("period", 500);
        progress = PrefsStore.getInt("progress", 7);
        currentColor = PrefsStore.getInt("color", Color.RED);
        screenStatus = PrefsStore.getInt("screen status", SCREEN_MODE);
        soundFabOpened = PrefsStore.getBoolean("sound_fab_opened", false);
        frontSoundSelected = PrefsStore.getBoolean("front_sound_button_selected", false);
        sosSignalOn = PrefsStore.getBoolean("show_sos_signal", false);
        currentSound = PrefsStore.getInt("current_sound", 3);

        progressColor = PrefsStore.getInt("progressColor", 1791);
        colorPickerValue = PrefsStore.getInt("colorPicker", Color.WHITE);
        hasFlash = hasFlashFeature();

        // soundOn is assigned three times in this method; the last one, from the saved front
        // button choice at the end, is what remains.
        refreshSoundState();
        updateSoundButtons();
        soundOn = soundFabOpened;

        hasFlash = hasFlashFeature();
        // A saved SOS wins over saved blinking, so the two are not started together.
        if (sosSignalOn && screenStatus == SCREEN_MODE) {
            screenStatus = WRITE_CODE_MODE;
        }
        // Without the flash, SOS restarts by clicking the SOS button; sosSignalOn is cleared first
        // so the click takes the start branch. Blinking restarts only with the flash off; with it
        // on, onPause left both running.
        if (!flashOn && sosSignalOn) {
            sosSignalOn = false;
            sosButton.performClick();
        } else {
            if (screenStatus == SCREEN_MODE && !flashOn) {
                startScreenFlash();
            }
        }

        // Registered once per activity instance; the non-null filter marks the receiver as
        // registered.
        if (screenFilter == null) {
            screenFilter = createScreenFilter();
            ContextCompat.registerReceiver(this, screenReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (screenReceiver == null) {
            ContextCompat.registerReceiver(this, screenReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Controls start hidden on each resume.
        hideControls();
        soundOn = PrefsStore.getBoolean("front_sound_button_selected", frontSoundSelected);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With the flash on, SOS and blinking keep running while paused; otherwise both stop, SOS
        // with true so it resumes. stopScreenExecutor does not save WRITE_CODE_MODE, so the stored
        // status still restarts blinking in onResume.
        if (!flashOn && sosSignalOn) {
            stopSosSignal(true);
        }
        if (!flashOn) stopScreenExecutor();

        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Records whether SOS should resume at the next start: only when it ran without the flash.
        stopSosSignal(!flashOn && sosSignalOn);

        // With start-on-boot the service stays alive and is only told to stop blinking and switch
        // the flash off; otherwise it is stopped.
        if (startServiceOnBoot) {
            sendStopBlinkBroadcast();
            sendFlashOffBroadcast();
        } else {
            stopFlashLightService();
        }

        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);
        // Frees the loaded sounds.
        soundPlayer.release();
    }

    /**
     * DarkGrey marks the active state and FabColor the idle one, as on the other buttons.
     */
    private void updateSosButtonTint(boolean isActive) {
        if (isActive) {
            sosButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.DarkGrey)));
        } else {
            sosButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.FabColor)));
        }
    }

    /**
     * Also tells the service to stop any flash blink; WRITE_CODE_MODE is set in memory only, not
     * saved.
     */
    private void stopScreenExecutor() {
        if (screenExecutor != null) {
            screenExecutor.shutdownNow();
            screenExecutor = null;
        }
        sendStopBlinkBroadcast();
        screenStatus = WRITE_CODE_MODE;
    }

    private boolean hasFlashFeature() {
        return this.getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Requests only what is missing: the camera always, notifications from API 33; nothing is
     * requested when both are granted. Results return to onRequestPermissionsResult with code 101.
     */
    private void requestMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 101);
        }
    }

    /**
     * Gives the selected button its unselected icon, chosen by color: red and green get their own
     * icons, white and any other color the white one. Does nothing while no button is selected.
     */
    private void setColorButtonBackground(int currentColor) {
        if (selectedColorButton != null) {
            switch (currentColor) {
                case Color.RED:
                    selectedColorButton.setBackgroundResource(R.drawable.ic_r_unselected);
                    break;
                case Color.GREEN:
                    selectedColorButton.setBackgroundResource(R.drawable.ic_g_unselected);
                    break;
                case Color.WHITE:
                    selectedColorButton.setBackgroundResource(R.drawable.ic_w_unselected);
                    break;
                default:
                    Drawable src = AppCompatResources.getDrawable(this, R.drawable.ic_w_unselected);
                    Drawable drawable = DrawableCompat.wrap(src);
                    DrawableCompat.setTint(drawable, currentColor);
                    selectedColorButton.setBackgroundResource(R.drawable.ic_w_unselected);
            }
        }
    }

    /**
     * Covers the wake request, screen on and off, and the two SOS light actions handled by
     * screenReceiver.
     */
    private static IntentFilter createScreenFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("make_screen_on");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("nodomain.greensnowapps.lightsignals.action_color_button_sos_on");
        filter.addAction("nodomain.greensnowapps.lightsignals.action_color_button_sos_off");
        return filter;
    }

    /**
     * Static accessors used by the slider listeners in onCreate.
     */
    static Button getSelectedColorButton(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.selectedColorButton;
    }

    static int getBlinkPeriod(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.blinkPeriod;
    }

    static int getColorPickerValue(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.colorPickerValue;
    }

    static int getScreenStatus(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.screenStatus;
    }

    static Window getScreenWindow(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.window;
    }

    static void setColorPickerValue(FullscreenActivity fullscreenActivity, int colorPickerValue) {
        fullscreenActivity.colorPickerValue = colorPickerValue;
    }

    static Button getCustomColorButton(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.customColorButton;
    }

    static void setBlinkPeriod(FullscreenActivity fullscreenActivity, int blinkPeriod) {
        fullscreenActivity.blinkPeriod = blinkPeriod;
    }

    static View getControlsView(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.controlsView;
    }

    static View getRootView(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.rootView;
    }

    static int getCurrentColor(FullscreenActivity fullscreenActivity) {
        return fullscreenActivity.currentColor;
    }

    /**
     * Every color change goes through here: the background shows the color at once and it is
     * saved. Example: setColor(Color.BLUE, COLOR_ACTION_FULL_PROCESS) selects the custom button
     * with its selected icon and, with a lit flash, unchecks the toggle and sends flash-off.
     */
    private void setColor(int color, int colorAction) {
        currentColor = color;
        rootView.setBackgroundColor(currentColor);
        PrefsStore.putInt("color", currentColor);
        if (sosSignalOn) {
            // Text is cleared first and rewritten below while SOS runs.
            if (selectedColorButton != null) {
                selectedColorButton.setText("");
            }
        }
        if (colorAction == COLOR_ACTION_FULL_PROCESS && hasFlash) {

            if (flashOn) {
                // Unchecking runs onFlashToggle(false) through the toggle listener before flashOn
                // is cleared here.
                flashToggle.setChecked(false);
                flashOn = false;
                sendFlashOffBroadcast();
            }

        } else if (colorAction == COLOR_ACTION_UPDATE_STATE && hasFlash) {
            if (flashOn) {
                sendFlashOnBroadcast();
            }
        }
        // Matching is by exact value: only RED and GREEN select their own buttons; every other
        // color, white included, selects the custom button.
        switch (color) {
            case Color.RED: {
                selectedColorButton = redButton;
                applyButtonIcon(customColorButton, R.drawable.ic_w_unselected);
                greenButton.setBackgroundResource(R.drawable.ic_g_unselected);
                selectedColorButton.setBackgroundResource(R.drawable.ic_r_selected);
                break;
            }
            case Color.GREEN: {
                selectedColorButton = greenButton;
                applyButtonIcon(customColorButton, R.drawable.ic_w_unselected);
                redButton.setBackgroundResource(R.drawable.ic_r_unselected);
                selectedColorButton.setBackgroundResource(R.drawable.ic_g_selected);
                break;
            }
            default: {
                selectedColorButton = customColorButton;
                redButton.setBackgroundResource(R.drawable.ic_r_unselected);
                greenButton.setBackgroundResource(R.drawable.ic_g_unselected);
                applyButtonIcon(customColorButton, R.drawable.ic_w_selected);
            }
        }
        // Derived from the chosen button so updateColorButtons and onSosOn can restore the lit
        // icon.
        selectedColorIcon = selectedColorButton.getId() == redButton.getId() ? R.drawable.ic_r_selected : selectedColorButton.getId() == greenButton.getId() ? R.drawable.ic_g_selected : R.drawable.ic_w_selected;

        // While SOS runs the selected button shows the switch-off text in black at 20 sp;
        // otherwise all three texts are cleared.
        if (sosSignalOn) {
            selectedColorButton.setText(StringResources.switchOffText);
            selectedColorButton.setTextColor(Color.BLACK);
            selectedColorButton.setTextSize(20);
        } else {
            redButton.setText("");
            customColorButton.setText("");
            greenButton.setText("");
        }
    }

    private void applyButtonIcon(Button button, int iconId) {
        Drawable src = AppCompatResources.getDrawable(this, iconId);
        Drawable drawable = DrawableCompat.wrap(src);
        DrawableCompat.setTint(drawable, colorPickerValue);
        button.setBackgroundResource(iconId);
    }

    /**
     * Matches running services by class name; getRunningServices is deprecated and on newer
     * platforms lists only the caller's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the service when it is not running and permissions allow, then asks for the ongoing
     * notification by broadcast.
     */
    private void startOngoingNotification() {
        if (!isServiceRunning(FlashLightService.class)) {
            if (hasPermissions()) {
                startFlashLightService();
            }
        }
        Intent intent = new Intent();
        intent.setAction("nodomain.greensnowapps.lightsignals.action_ongoing_notification_on");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * starting_mode 1 is passed to the service; API 26 and up need startForegroundService.
     */
    private void startFlashLightService() {
        Intent intent = new Intent(this, FlashLightService.class);
        intent.putExtra("starting_mode", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void stopFlashLightService() {
        stopService(new Intent(this, FlashLightService.class));
    }

    /**
     * Runs on the executor thread: the view toggle is posted to the main thread, while the sound
     * plays from this thread.
     */
    private void onColorFlashTick() {
        runOnUiThread(() -> updateColorButtons());
        if (soundOn) {
            playCurrentSound();
        }
    }

    /**
     * Advances one blink step by reading the current background. A non-color background reads as
     * 0, which is not black, so the step paints black. Example with red: red becomes black with
     * the unselected red icon, then black becomes red with the selected icon.
     */
    private void updateColorButtons() {
        originalBackground = rootView.getBackground();
        int rootBackgroundColor = originalBackground instanceof ColorDrawable ? ((ColorDrawable) originalBackground).getColor() : 0;

        if (selectedColorButton == null) {
            switch (rootBackgroundColor) {
                case Color.RED: {
                    selectedColorButton = redButton;
                    selectedColorIcon = R.drawable.ic_r_selected;
                    break;
                }
                case Color.GREEN: {
                    selectedColorButton = redButton;
                    selectedColorIcon = R.drawable.ic_g_selected;
                    break;
                }
                case Color.WHITE: {
                    selectedColorButton = redButton;
                    selectedColorIcon = R.drawable.ic_w_selected;
                    break;
                }
                default:
                    break;
            }
        }

        if (rootBackgroundColor == Color.BLACK) {
            // Any color other than red or green is replaced by colorPickerValue on each lit step,
            // so slider changes show on the next tick.
            if (!(currentColor == Color.RED || currentColor == Color.GREEN)) {
                selectedColorButton = customColorButton;
                currentColor = colorPickerValue;
            }
            rootView.setBackgroundColor(currentColor);
            Drawable src = AppCompatResources.getDrawable(this, selectedColorIcon);
            Drawable drawable = DrawableCompat.wrap(src);
            DrawableCompat.setTint(drawable, currentColor);
            selectedColorButton.setBackgroundResource(selectedColorIcon);
        } else {
            rootView.setBackgroundColor(Color.BLACK);
            setColorButtonBackground(rootBackgroundColor);
        }
    }

    /**
     * Opens the details page for this package in a new task.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Dark half of an SOS signal: black background, unselected icon and the switch-off text in
     * white.
     */
    void onSosOff() {
        rootView.setBackgroundColor(Color.BLACK);

        setColorButtonBackground(currentColor);

        selectedColorButton.setText(StringResources.switchOffText);
        selectedColorButton.setTextColor(Color.WHITE);
        selectedColorButton.setTextSize(20);
    }

    /**
     * Lit half: custom colors take colorPickerValue, the selected icon returns and the current
     * sound plays when on. Relies on setColor having set selectedColorButton.
     */
    void onSosOn() {
        if (!(currentColor == Color.RED || currentColor == Color.GREEN)) {
            currentColor = colorPickerValue;
        }
        rootView.setBackgroundColor(currentColor);

        selectedColorButton.setBackgroundResource(selectedColorIcon);

        selectedColorButton.setText(StringResources.switchOffText);
        selectedColorButton.setTextColor(Color.BLACK);
        selectedColorButton.setTextSize(20);

        if (soundOn) {
            playCurrentSound();
        }
    }

    /**
     * Cancelable; its only button requests the missing permissions.
     */
    private void showPermissionRequestDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.yes, (dialog, which) -> onPermissionDialogOk(dialog, which));

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Handles the start_on_boot checkbox. Unchecking only clears the flag and leaves the service
     * running. Checking needs permissions; on API 33 and up a missing notification grant launches
     * a request and returns early without saving, and onPermissionResult re-enters on grant.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.start_on_boot) {
            if (item.isChecked()) {
                item.setChecked(false);
                startServiceOnBoot = false;
            } else {
                if (!hasPermissions()) {
                    if (!PrefsStore.getBoolean("start_settings", false)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            showPermissionRequestDialog(StringResources.permissionsTitle, StringResources.permissionsMessage);
                        } else {
                            showPermissionRequestDialog(StringResources.cameraPermissionTitle, StringResources.cameraPermissionMessage);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            showAppSettingsDialog(StringResources.permissionsDeniedTitle, StringResources.permissionsDeniedMessage);
                        } else {
                            showAppSettingsDialog(StringResources.cameraDeniedTitle, StringResources.cameraDeniedMessage);
                        }
                    }
                } else {
                    if (!isServiceRunning(FlashLightService.class)) {
                        startFlashLightService();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        return false;
                    } else {
                        item.setChecked(true);
                        startServiceOnBoot = true;

                        startOngoingNotification();
                    }
                }

                // Reached whenever the item was unchecked, permitted or not; without
                // start-on-shake, "starting_mode" is reset to 0.
                if (!startOnShake) {
                    PrefsStore.putInt("starting_mode", 0);
                }
            }
            PrefsStore.putBoolean("start_service_on_boot", startServiceOnBoot);

            // false is returned for this item on every path.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Reflects the saved flag by checking the item; it never unchecks it.
        if (startServiceOnBoot) {
            menu.findItem(R.id.start_on_boot).setChecked(true);
        }
        return true;
    }

    /**
     * Steady torch only: skipped while SOS runs or the screen is in blink mode.
     */
    private void sendFlashOnOff(boolean isChecked) {
        if (hasFlash && !sosSignalOn && screenStatus != SCREEN_MODE) {
            if (isChecked) {
                sendFlashOnBroadcast();
            } else {
                sendFlashOffBroadcast();
            }
        }
    }

    /**
     * Posted from onFlashToggle. In steady mode it stops any service blink and sets the torch. In
     * blink mode stopScreenExecutor drops to WRITE_CODE_MODE, so sendFlashOnOff briefly sets the
     * torch before startScreenFlash starts blinking on the executor or the service per flashOn.
     * With SOS running outside blink mode nothing happens here.
     */
    private void restartFlashMode(boolean isChecked) {
        if (screenStatus != SCREEN_MODE && !sosSignalOn) {
            sendStopBlinkBroadcast();
            sendFlashOnOff(isChecked);
        } else if (screenStatus == SCREEN_MODE) {
            stopScreenExecutor();
            sendFlashOnOff(isChecked);
            startScreenFlash();
        }
    }
}
