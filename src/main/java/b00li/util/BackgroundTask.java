package b00li.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's pool for work off the main thread: up to the number of threads given to setup, each
 * ended after a minute idle.
 */
public class BackgroundTask {
    private static ExecutorService _pool;

    public static synchronized void setup(int maxThreads) {
        if (_pool == null) {
            _pool = new ThreadPoolExecutor(0, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
    }

    public static void execute(Runnable task) {
        setup(100);
        _pool.execute(task);
    }
}
