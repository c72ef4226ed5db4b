// Replacement (stubs/): a small stand-in for an outside camera library's torch mode, written for
// FlashLightService.
package camera;

public enum TorchMode {
    DEFAULT
}
