/*
 * Keeps a weak reference to the Application instance, set in onCreate, so static code can reach a
 * Context through getContext.
 */
package nodomain.greensnowapps.lightsignals;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public class MyApplication extends Application
{
    private static WeakReference<Context> appContext;

    public static Context getContext()
    {
        return appContext.get();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = new WeakReference<>(this);
    }

}
