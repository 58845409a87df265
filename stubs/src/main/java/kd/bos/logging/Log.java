// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.logging;

/** Writes to standard error only when the setting standin.log is true. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return Boolean.getBoolean("standin.log");
    }

    public void info(String msg) {
        if (isInfoEnabled()) {
            System.err.println("INFO " + name + ": " + msg);
        }
    }

    public void error(String msg, Exception e) {
        System.err.println("ERROR " + name + ": " + msg + " " + e);
    }

    public void error(String msg, String arg, Exception e) {
        error(msg.replace("{}", String.valueOf(arg)), e);
    }

    public void error(Exception e) {
        error("", e);
    }
}
