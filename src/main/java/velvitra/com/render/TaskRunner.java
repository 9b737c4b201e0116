/*
 * Runs Callables on a cached thread pool and announces each outcome on the EventBus from the main
 * thread. execute wraps the Callable in a CallTask. On a worker thread, CallTask calls it and
 * posts a ResultDispatcher or an error lambda to a Handler on the main Looper, so every EventBus
 * post here happens on the main thread. ResultDispatcher maps the task type string to a TaskResult
 * with that tag; an unknown type posts nothing.
 */
package velvitra.com.render;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import velvitra.com.events.StringPair;

public class TaskRunner {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent tasks do not
     * queue behind each other.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <R> void execute(Callable<R> callable, String taskType) {
        // If the executor refuses the task, the exception is swallowed and no TaskResult is ever
        // posted for it.
        try {
            executor.execute(new CallTask<>(mainHandler, callable, taskType));
        } catch (Exception e) {
        }
    }

    public class ResultDispatcher<R> implements Runnable {
        private final R result;
        // Each result carries the type it was submitted with, so a later submit cannot retag it.
        private final String taskName;

        public ResultDispatcher(Callable<R> callable, R result, String taskName) {
            this.result = result;
            this.taskName = taskName;
        }

        @Override
        public void run() {
            // Listeners tell a completed task from a failed one by the error field, which is null
            // in every case here.
            switch (taskName) {
                case "SetSelectedBitmap":
                    EventBus.getDefault().post(new TaskResult("SetSelectedBitmap", false, null, result));
                    break;
                case "GetLayout":
                    EventBus.getDefault().post(new TaskResult("GetLayout", false, null, result));
                    break;
                case "FragRunner":
                    EventBus.getDefault().post(new TaskResult("FragRunner", false, null, result));
                    break;
                // GeneratePalette posts a null value instead of the result, followed by the
                // reset_toolbar and show_palette pairs under the key "generate".
                case "GeneratePalette":
                    EventBus.getDefault().post(new TaskResult("GeneratePalette", false, null, null));
                    EventBus.getDefault().post(new StringPair("generate", "reset_toolbar"));
                    EventBus.getDefault().post(new StringPair("generate", "show_palette"));
                    break;
                case "RunColorShift":
                    EventBus.getDefault().post(new TaskResult("RunColorShift", false, null, result));
                    break;
                case "RunMakePoster":
                    EventBus.getDefault().post(new TaskResult("RunMakePoster", false, null, result));
                    break;
                case "RunEdgeFind":
                    EventBus.getDefault().post(new TaskResult("RunEdgeFind", false, null, result));
                    break;
                case "RunPixelMatch":
                    EventBus.getDefault().post(new TaskResult("RunPixelMatch", false, null, result));
                    break;
                case "RunHueShift1":
                    EventBus.getDefault().post(new TaskResult("RunHueShift1", false, null, result));
                    break;
                case "RunHueShift2":
                    EventBus.getDefault().post(new TaskResult("RunHueShift2", false, null, result));
                    break;
                case "MakeNotan":
                    EventBus.getDefault().post(new TaskResult("MakeNotan", false, null, result));
                    break;
            }
        }

    }

    public class CallTask<R> implements Runnable {
        private final Handler handler;
        private final Callable<R> callable;
        private final String taskName;

        public CallTask(Handler handler, Callable<R> callable, String taskName) {
            this.handler = handler;
            this.callable = callable;
            this.taskName = taskName;
        }

        @Override
        public void run() {
            try {
                // This runs on a pool thread; posting to the Handler moves the result onto the
                // main thread, where ResultDispatcher delivers it.
                R result = callable.call();
                handler.post(new ResultDispatcher<>(callable, result, taskName));
            } catch (Exception e) {
                // A failure is posted with its exception and no value, so the task's listeners
                // learn that it ended.
                handler.post(() -> EventBus.getDefault().post(new TaskResult(taskName, false, e, null)));
            }
        }
    }
}
