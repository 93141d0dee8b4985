/*
 * Static helpers run a Runnable in one of three ways: on the caller's thread, on a shared pool
 * with no upper bound, or on a cached pool that returns a Future. They also route an AsyncTask
 * onto the shared pool.
 */
package com.Renrivo.android.threads;

import android.os.AsyncTask;
import android.os.Build;

import com.Renrivo.android.helpers.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    /**
     * A SynchronousQueue holds no tasks, so each task goes straight to an idle thread or to a new
     * one, up to Integer.MAX_VALUE. A keep-alive of Long.MAX_VALUE nanoseconds means the extra
     * threads practically never expire.
     */
    public final static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory());
    public final static ExecutorService executorService = Executors.newCachedThreadPool();

    public static class SyncExecutor implements Executor {
        @Override
        public void execute(Runnable _command) {
            Logger.enter();
            _command.run();
        }
    }

    public static void executeSynchronous(Runnable _runnableTask) {
        Logger.enter();
        new SyncExecutor().execute(_runnableTask);
    }

    public static void executeAsynchronous(Runnable _runnableTask) {
        Logger.enter();
        threadPoolExecutor.execute(_runnableTask);
    }

    public static Future<?> submitTask(Runnable _runnableTask) {
        Logger.enter();
        return executorService.submit(_runnableTask);
    }


    public static <T, K, M> void executeAsyncTask(AsyncTask<T, K, M> _task, T... _params) {
        Logger.enter();
        // From Honeycomb on, executeOnExecutor with this pool lets AsyncTasks run in parallel
        // rather than on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            _task.executeOnExecutor(threadPoolExecutor, _params);
        else
            _task.execute(_params);
    }
}
