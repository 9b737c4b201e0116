/*
 * Always carries the status text "changed", set by the no-argument constructor.
 */
package velvitra.com.events;

public class StatusMessage {
    private final String status;

    public StatusMessage() {
        this.status = "changed";
    }

    public String getStatus() {
        return status;
    }
}
