// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.ext.scmc.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The host's thread pool of a task type: a real executor with one worker thread, so a type's tasks run in the
 * order they were handed in. A task's failure is logged, as a pool would, and not passed to the caller.
 */
public class SCMCThread {
    private static final Log LOG = LogFactory.getLog(SCMCThread.class);
    private static final Map<SCMCTaskType, SCMCThread> POOLS = new ConcurrentHashMap<>();
    private static final ThreadGroup WORKERS = new ThreadGroup("scmc");
    private static final Object LOCK = new Object();
    private static int pending;
    private final ExecutorService executor;

    private SCMCThread(SCMCTaskType type) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(WORKERS, r, "scmc-" + type);
            t.setDaemon(true);
            return t;
        });
    }

    public static SCMCThread get(SCMCTaskType type) {
        return POOLS.computeIfAbsent(type, SCMCThread::new);
    }

    public void execute(Runnable task) {
        synchronized (LOCK) {
            pending++;
        }
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("task failed", e);
            } finally {
                synchronized (LOCK) {
                    pending--;
                    LOCK.notifyAll();
                }
            }
        });
    }

    /**
     * Waits until every task handed in so far has run (the stand-in's store calls this before it reads, so a
     * reader sees what the pool wrote, as it would once the pool's transaction commits). Pool threads don't wait.
     */
    public static void awaitIdle() {
        if (Thread.currentThread().getThreadGroup() == WORKERS) {
            return;
        }
        synchronized (LOCK) {
            while (pending > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
