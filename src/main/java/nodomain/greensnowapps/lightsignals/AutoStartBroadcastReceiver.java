/*
 * When a broadcast arrives, reads the saved starting mode and the boot auto-start flag from
 * PrefsStore. Only if the flag is true does it start FlashLightService, passing that mode on as
 * the "starting_mode" extra.
 */
package nodomain.greensnowapps.lightsignals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.PrefsStore;

public class AutoStartBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PrefsStore.getInstance();
        PrefsStore.init(context);
        int savedStartingMode = PrefsStore.getInt("starting_mode", 0);

        boolean isAutoStartOnBootEnabled = PrefsStore.getBoolean("start_service_on_boot", false);
        if (isAutoStartOnBootEnabled)
        {
            Intent i = new Intent(context, FlashLightService.class);
            // pass the saved starting mode on to the service
            i.putExtra("starting_mode", savedStartingMode);

            // From API 26 a started service must go foreground, so startForegroundService is used
            // there; older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(i);
            }
            else
            {
                context.startService(i);
            }
        }
    }
}
