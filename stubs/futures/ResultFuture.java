// Replacement (stubs/): a small stand-in for an outside camera library's future, written for
// FlashLightService. It holds a value that is already there when it is made.
package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class ResultFuture<V> {
    private final V value;

    public ResultFuture(V value) {
        this.value = value;
    }

    /** The value is already there, so the listener is handed to the executor at once. */
    public void addListener(Runnable listener, Executor executor) {
        executor.execute(listener);
    }

    public V get() throws ExecutionException, InterruptedException {
        return value;
    }
}
