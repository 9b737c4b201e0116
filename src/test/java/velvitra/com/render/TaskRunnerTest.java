/*
 * Checks that TaskRunner.execute runs a callable away from the main thread and posts a TaskResult
 * on the default EventBus. That result carries the tag given at submit time plus either the value
 * or the thrown error. The test object subscribes through onEvent and records each result with its
 * thread. Posted results are only delivered when the main looper is idled, so the tests poll every
 * 10 ms for up to 5 s, idling it each time. Unregistering in finally keeps a failed test from
 * leaving this instance on the shared bus.
 */
package velvitra.com.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    /**
     * It is volatile because the worker thread writes it and the test thread reads it.
     */
    private volatile Thread callableThread;
    private TaskResult received;
    private Thread receivedOn;
    private final List<TaskResult> all = new ArrayList<>();

    /**
     * Greenrobot's EventBus finds this public one-argument method by its onEvent name and calls it
     * for each posted TaskResult.
     */
    public void onEvent(TaskResult result) {
        received = result;
        receivedOn = Thread.currentThread();
        all.add(result);
    }

    /**
     * The loop stops at the deadline, then asserts the exact count, so results still missing after
     * 5 s fail the test.
     */
    private void waitForEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (all.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, all.size());
    }

    @Test
    public void eachResultKeepsTheTagItWasSubmittedWithAndAFailureIsPosted() throws Exception {
        EventBus.getDefault().register(this);
        try {
            TaskRunner runner = new TaskRunner();
            // Both results wait on the main looper, so the second submit comes before the first
            // result is dispatched.
            runner.execute(() -> "layout", "FragRunner");
            runner.execute(() -> "notan", "MakeNotan");
            waitForEvents(2);
            for (TaskResult result : all) {
                // The expected value is picked from the tag, so this check does not depend on
                // arrival order.
                assertEquals(result.getTag().equals("FragRunner") ? "layout" : "notan", result.getValue());
            }
            // A render task that throws still reaches its listeners, which then end their progress.
            IllegalStateException failure = new IllegalStateException("no notan");
            // A block that only throws still fits the callable type, so the lambda compiles.
            runner.execute(() -> {
                throw failure;
            }, "MakeNotan");
            waitForEvents(3);
            assertEquals("MakeNotan", all.get(2).getTag());
            // assertSame requires the very exception object that was thrown, not one wrapping it.
            assertSame(failure, all.get(2).getError());
            assertNull(all.get(2).getValue());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void runsOffTheMainThreadAndPostsTheResultOnIt() throws Exception {
        EventBus.getDefault().register(this);
        try {
            new TaskRunner().execute(() -> {
                callableThread = Thread.currentThread();
                return "done";
            }, "MakeNotan");
            long end = System.currentTimeMillis() + 5000;
            // received stays null until the first event, so this waits for one result only.
            while (received == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(received);
            assertEquals("MakeNotan", received.getTag());
            assertEquals("done", received.getValue());
            assertSame(Looper.getMainLooper().getThread(), receivedOn);
            // The callable must have run on a different thread than the one the result was
            // delivered on.
            assertNotSame(receivedOn, callableThread);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
