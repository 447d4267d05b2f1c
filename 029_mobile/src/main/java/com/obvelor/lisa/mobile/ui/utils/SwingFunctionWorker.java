/*
 * Runs a function off the Swing event thread via SwingWorker and hands its outcome to a callback
 * as a Tuple2 of (error, value), from done() on the event thread. A positive timeout other than
 * Integer.MAX_VALUE moves the call onto a separate thread that is joined with that limit. unwrap
 * peels the wrappers added on the way back.
 */
package com.obvelor.lisa.mobile.ui.utils;

import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.FunctionException;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class SwingFunctionWorker {

    public static <T1, T2, T3> void execute(final Function<T1, T2> background, final T1 param,
            final Function<Tuple2<Throwable, T2>, T3> callback) {
        // Timeout 0 selects the untimed path, so the function runs directly on the worker thread.
        execute(background, param, 0, callback);
    }

    public static <T1, T2, T3> void execute(final Function<T1, T2> function, final T1 param, final int timeout,
            final Function<Tuple2<Throwable, T2>, T3> callback) {
        (new SwingWorker<T2, T2>() {

            @Override
            protected T2 doInBackground() throws Exception {
                // join takes milliseconds. With timeout 500 the worker waits up to 500 ms,
                // interrupts, then waits up to 500 ms more, so about 1000 ms pass before it gives
                // up.
                if (timeout > 0 && timeout != Integer.MAX_VALUE) {
                    // The helper thread writes _2 on success or _1 on failure into this tuple,
                    // which is read back only after the joins.
                    final Tuple2<Throwable, T2> result = new Tuple2<Throwable, T2>(null, null);
                    Thread t = new Thread(SwingFunctionWorker.class.getSimpleName() + "-Background") {

                        @Override
                        public void run() {
                            try {
                                result._2 = function.apply(param);
                            } catch (Throwable throwable) {
                                result._1 = throwable;
                            }
                        }
                    };
                    t.start();
                    t.join(timeout);
                    if (t.isAlive()) {
                        // Ask the background thread to stop and give it one more timeout to finish
                        t.interrupt();
                        t.join(timeout);
                    }
                    if (t.isAlive()) {
                        // Raised when the function ignores the interrupt; the helper thread is
                        // left running.
                        throw new FunctionException("The background operation cannot be stopped");
                    }
                    // Exceptions and Errors thrown by the function are rethrown here so the
                    // callback receives them.
                    if (result._1 instanceof Exception) {
                        throw (Exception) result._1;
                    }
                    if (result._1 instanceof Error) {
                        throw (Error) result._1;
                    }
                    return result._2;
                } else {
                    return function.apply(param);
                }
            }

            @Override
            protected void done() {
                Tuple2<Throwable, T2> result = new Tuple2<Throwable, T2>(null, null);
                try {
                    // get() wraps a failure of doInBackground in an ExecutionException, so _1
                    // holds that wrapper; callbacks can pass it to unwrap.
                    result._2 = get();
                } catch (Throwable throwable) {
                    result._1 = throwable;
                }
                if (callback != null) {
                    callback.apply(result);
                }
            }
        }).execute();
    }

    /**
     * Example: a function throwing FunctionException with an IOException cause arrives as
     * ExecutionException(FunctionException(IOException)) and comes back as the IOException. Each
     * layer is removed at most once, and only when it has a cause.
     */
    public static Throwable unwrap(Throwable throwable) {
        if (throwable instanceof ExecutionException && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        if (throwable instanceof FunctionException && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable;
    }
}
