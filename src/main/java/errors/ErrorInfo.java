// Error payload of a failed HTTPS JSON call: the server's text and whether retrying is pointless.
package errors;

public class ErrorInfo {

    public String message;
    /** Set by the server for a final refusal; callers then stop retrying and show the error. */
    public boolean fatal;

    public ErrorInfo(String message, boolean fatal) {
        this.message = message;
        this.fatal = fatal;
    }
}
