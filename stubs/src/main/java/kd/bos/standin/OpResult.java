// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/** The outcome of an operation: whether it went through, the records it carried out, and every message. */
public class OpResult {
    public boolean success = true;
    public final List<Object> successPks = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();

    public static class Message {
        public final ErrorLevel level;
        public final String message;
        public final Object billPk;

        public Message(ErrorLevel level, String message, Object billPk) {
            this.level = level;
            this.message = message;
            this.billPk = billPk;
        }

        @Override
        public String toString() {
            return level + (billPk == null ? "" : " [" + billPk + "]") + ": " + message;
        }
    }

    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Message m : messages) {
            out.add(m.message);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "succeeded" : "failed");
        sb.append(" for ").append(successPks);
        for (Message m : messages) {
            sb.append("\n    ").append(m);
        }
        return sb.toString();
    }
}
