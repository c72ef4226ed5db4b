// Replacement (stubs/): a small stand-in for an outside camera library's bound camera, written for
// FlashLightService. Its control switches the torch through the platform's android.hardware.Camera.
package camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class TorchHandle {
    private final Control control;

    public TorchHandle(Camera camera) {
        control = new Control(camera);
    }

    public Control getControl() {
        return control;
    }

    public static class Control {
        private final Camera camera;

        Control(Camera camera) {
            this.camera = camera;
        }

        public void enableTorch(boolean on) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            if (on) {
                camera.startPreview();
            } else {
                camera.stopPreview();
            }
        }
    }
}
