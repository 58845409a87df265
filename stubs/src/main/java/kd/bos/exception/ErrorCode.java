// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    /**
     * This stub drops the code argument and keeps only the message, unlike the platform's
     * ErrorCode, which also returns the code from getCode.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
