/*
 * Runs background tasks on one thread pool for the whole process. The static execute builds the
 * pool on first use and then queues each task without waiting for it to run.
 */
package today.katha;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
    private static BackgroundExecutor instance;
    private ThreadPoolExecutor executor;
    BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private static int poolSize;

    private BackgroundExecutor() {
        int processors = Runtime.getRuntime().availableProcessors();
        // With 4 cores this gives 4 core threads and a maximum of 8. Idle threads above the core
        // count end after 10 seconds.
        poolSize = processors * 2;

        executor = new ThreadPoolExecutor(processors, poolSize, 10, TimeUnit.SECONDS, taskQueue);
    }

    /**
     * Synchronized so that two first callers cannot each build an instance.
     */
    public static synchronized void execute(Runnable task) {
        if(instance == null) instance = new BackgroundExecutor();
        instance.executor.execute(task);
    }
}
