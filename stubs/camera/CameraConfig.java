// Replacement (stubs/): a small stand-in for an outside camera library's camera settings, written
// for FlashLightService. It selects the back camera, the only one this replacement opens.
package camera;

public class CameraConfig {
    private CameraConfig() {
    }

    public static class Builder {
        public CameraConfig build() {
            return new CameraConfig();
        }
    }
}
