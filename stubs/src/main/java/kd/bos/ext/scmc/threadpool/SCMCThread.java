// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.ext.scmc.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The host's thread pool of a task type. The stand-in runs each task at once in the calling thread, so what a
 * task writes is there when execute returns (the example and the tests read it right after). A task's failure is
 * logged, as a pool would, and not passed to the caller.
 */
public class SCMCThread {
    private static final Log LOG = LogFactory.getLog(SCMCThread.class);
    private static final Map<SCMCTaskType, SCMCThread> POOLS = new ConcurrentHashMap<>();

    public static SCMCThread get(SCMCTaskType type) {
        return POOLS.computeIfAbsent(type, t -> new SCMCThread());
    }

    public void execute(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task failed", e);
        }
    }
}
