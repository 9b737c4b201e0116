/*
 * Carries one task outcome over the EventBus: a tag naming the task, a success flag, any exception
 * and an untyped result value, all fixed at construction.
 */
package velvitra.com.render;

public class TaskResult {
    private final String tag;
    private final Boolean success;
    private final Exception error;
    private final Object value;

    public TaskResult(String tag, Boolean success, Exception error, Object value) {
        this.tag = tag;
        this.success = success;
        this.error = error;
        this.value = value;
    }

    public Exception getError() {
        return error;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Object getValue() {
        return value;
    }

    public String getTag() {
        return tag;
    }
}
