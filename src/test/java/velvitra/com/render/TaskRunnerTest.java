package velvitra.com.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    private volatile Thread callableThread;
    private TaskResult received;
    private Thread receivedOn;

    public void onEvent(TaskResult result) {
        received = result;
        receivedOn = Thread.currentThread();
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
            while (received == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(received);
            assertEquals("MakeNotan", received.getTag());
            assertEquals("done", received.getValue());
            assertSame(Looper.getMainLooper().getThread(), receivedOn);
            assertNotSame(receivedOn, callableThread);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
