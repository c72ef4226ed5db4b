package nodomain.greensnowapps.lightsignals;

import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This sends the same on/off pulse as its parent, but as the flash-light actions handled by
 * FlashLightService. The parent constructor still builds its own executor, and this class
 * schedules only on flashExecutor.
 */
class FlashBlinkScheduler extends SosBroadcastScheduler implements Runnable
{
    /**
     * This replaces the parent's shutdown and acts on flashExecutor alone. Calling it twice throws,
     * because flashExecutor is then null.
     */
    @Override
    void shutdownExecutor()
    {
        // stop the broadcasting
        flashExecutor.shutdownNow();
        flashExecutor = null;
    }

    private void runFlashOn()
    {
        sendFlashOn();
    }

    private void runFlashOff()
    {
        sendFlashOff();
    }

    // Scheduling
    private ScheduledExecutorService flashExecutor;
    private final int flashPeriod;

    Runnable flashOnTask = () ->{
        runFlashOn();
    };

    Runnable flashOffTask = () ->{
        runFlashOff();
    };

    FlashBlinkScheduler(int msec)
    {
        super(msec);
        flashPeriod = msec;

        flashExecutor = Executors.newScheduledThreadPool(2);
    }

    @Override
    public void run()
    {
        // The flash goes on immediately and off after flashPeriod ms. With 300, each run() lights the
        // torch for 300 ms.
        flashExecutor.schedule(flashOnTask, 0L, TimeUnit.MILLISECONDS);
        flashExecutor.schedule(flashOffTask, flashPeriod, TimeUnit.MILLISECONDS);
    }

    private void sendFlashOn()
    {
        Intent intent =  new Intent();
        intent.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_on");
        MyApplication.getContext().sendBroadcast(intent);
    }

    private void sendFlashOff()
    {
        Intent intent =  new Intent();
        intent.setAction("nodomain.greensnowapps.lightsignals.action_flash_light_off");
        MyApplication.getContext().sendBroadcast(intent);
    }
}
