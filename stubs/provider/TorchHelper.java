// Replacement (stubs/): a small stand-in for an outside camera library's camera provider, written
// for FlashLightService's torch path below API 23. It opens the back camera with the platform's
// android.hardware.Camera.
package provider;

import android.content.Context;
import android.hardware.Camera;

import androidx.lifecycle.LifecycleOwner;

import camera.CameraConfig;
import camera.TorchHandle;
import camera.TorchMode;
import futures.ResultFuture;

@SuppressWarnings("deprecation")
public class TorchHelper {
    private static final TorchHelper instance = new TorchHelper();

    private Camera camera;

    public static ResultFuture<TorchHelper> getInstance(Context context) {
        return new ResultFuture<>(instance);
    }

    /** Opens the back camera, once until unbindAll, and hands it on in a TorchHandle. */
    public TorchHandle bind(LifecycleOwner owner, TorchMode mode, CameraConfig config) {
        if (camera == null) {
            camera = Camera.open();
        }
        return new TorchHandle(camera);
    }

    public void unbindAll() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
