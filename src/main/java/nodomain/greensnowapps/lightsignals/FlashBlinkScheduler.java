package nodomain.greensnowapps.lightsignals;

import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This sends the same on/off pulse as its parent, but as the flash-light actions handled by
 * FlashLightService. The parent constructor still builds its own executor, and this class
 * schedules only on executor2.
 */
class FlashBlinkScheduler extends SosBroadcastScheduler implements Runnable
{
    /**
     * This replaces the parent's shutdown and acts on executor2 alone. Calling it twice throws,
     * because executor2 is then null.
     */
    @Override
    void shutdownExecutor()
    {
        // stop the broadcasting
        executor2.shutdownNow();
        executor2 = null;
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
    private ScheduledExecutorService executor2;
    private final int period2;

    Runnable flashOnTask = () ->{
        runFlashOn();
    };

    Runnable flashOffTask = () ->{
        runFlashOff();
    };

    FlashBlinkScheduler(int msec)
    {
        super(msec);
        period2 = msec;

        executor2 = Executors.newScheduledThreadPool(2);
    }

    @Override
    public void run()
    {
        // The flash goes on immediately and off after period2 ms. With 300, each run() lights the
        // torch for 300 ms.
        executor2.schedule(flashOnTask, 0L, TimeUnit.MILLISECONDS);
        executor2.schedule(flashOffTask, period2, TimeUnit.MILLISECONDS);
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
