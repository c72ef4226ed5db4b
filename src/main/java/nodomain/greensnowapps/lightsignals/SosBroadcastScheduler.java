/*
 * Each run() broadcasts an SOS-on action at once and an SOS-off action period ms later, on a
 * two-thread scheduled pool built in the constructor. shutdownExecutor stops that pool and clears
 * it.
 */
package nodomain.greensnowapps.lightsignals;

import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class SosBroadcastScheduler implements Runnable
{
    void shutdownExecutor()
    {
        // stop the broadcasting
        executor.shutdownNow();
        // After this neither run() nor a second shutdownExecutor() may be called, because executor
        // is then null.
        executor = null;
    }

    private void onSosOn()
    {
        sendSosOn();
    }

    private void onSosOff()
    {
        sendSosOff();
    }

    // Scheduling
    private ScheduledExecutorService executor;
    private final int period;

    Runnable runSosOn = () ->{
        onSosOn();
    };

    Runnable runSosOff = () ->{
        onSosOff();
    };

    SosBroadcastScheduler(int msec)
    {
        period = msec;

        executor = Executors.newScheduledThreadPool(2);
    }

    @Override
    public void run()
    {
        // With a period of 500, the on broadcast goes out at 0 ms and the off broadcast at 500 ms,
        // so one call gives one pulse.
        executor.schedule(runSosOn, 0L, TimeUnit.MILLISECONDS);
        executor.schedule(runSosOff, period, TimeUnit.MILLISECONDS);
    }

    private void sendSosOn()
    {
        Intent intent =  new Intent();
        intent.setAction("nodomain.greensnowapps.lightsignals.action_color_button_sos_on");
        MyApplication.getContext().sendBroadcast(intent);
    }

    private void sendSosOff()
    {
        Intent intent =  new Intent();
        intent.setAction("nodomain.greensnowapps.lightsignals.action_color_button_sos_off");
        MyApplication.getContext().sendBroadcast(intent);
    }
}
