/*
 * All tasks share one cached thread pool. Each task posts its callbacks to a handler on the main
 * looper, so execute may be called from any thread.
 */
package pl.jallavan.mobile.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs call() on a background thread, then onSuccess or onException, then onFinally, on the main
 * thread.
 */
public abstract class SafeAsyncTask<T> implements Callable<T> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Future<?> future;

    public void execute() {
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = call();
                    // An exception thrown by onSuccess is handed to onException, still on the main
                    // thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onSuccess(result);
                            } catch (Exception e) {
                                onException(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onException(e);
                        }
                    });
                } finally {
                    // onFinally is posted after the success or exception post, to the same
                    // handler, which runs posts in order, so it always comes last.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onFinally();
                        }
                    });
                }
            }
        });
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // Before execute there is no future, and this returns false. A task cancelled before its
        // thread starts runs no callback at all.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    protected void onSuccess(T t) throws Exception {
    }

    protected void onException(Exception e) throws RuntimeException {
        Ln.e(e);
    }

    protected void onFinally() throws RuntimeException {
    }
}
