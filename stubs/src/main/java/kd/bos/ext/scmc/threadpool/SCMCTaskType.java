// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.ext.scmc.threadpool;

/** The host's thread pools by task. */
public enum SCMCTaskType {
    SCMC_QUOTATION
}
