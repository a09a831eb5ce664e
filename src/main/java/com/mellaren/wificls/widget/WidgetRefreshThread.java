/*
 * Starts one of three worker threads for a widget, chosen by mode 0, 1 or 2, and shares a single
 * permit among these threads through a static one-slot queue. It waits up to 20 seconds to take
 * the permit, starts the worker with the queue, and then waits up to 3 seconds to take a permit
 * again, putting it straight back if it gets one. A widget id of 0 or an unknown mode starts
 * nothing.
 */
package com.mellaren.wificls.widget;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class WidgetRefreshThread extends Thread {

    /**
     * Capacity 1; the static block fills it, so exactly one permit exists at first.
     */
    private static final ArrayBlockingQueue<Integer> queue = new ArrayBlockingQueue<>(1);
    private Context context;
    private int widgetId;
    private int mode;

    // The queue holds a single permit shared by the update threads
    static {
        try {
            // A put on the empty one-slot queue does not block; any checked exception is rethrown
            // through sneakyThrow.
            queue.put(1);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public WidgetRefreshThread(Context ctx, int widgetid, int widgettype) {
        context = ctx;
        widgetId = widgetid;
        mode = widgettype;
    }

    @Override
    public void run() {
        try {
            switch (mode) {
                case 0:
                    // Id 0 returns before the permit is taken.
                    if (widgetId == 0) return;
                    // Returns null after 20 seconds without a permit, and then no worker is
                    // started.
                    Integer dummy = queue.poll(20L, TimeUnit.SECONDS);
                    if (dummy != null) new SimpleUpdateThread(context, widgetId, queue).start();
                    else return;
                    break;
                case 1:
                    if (widgetId == 0) return;
                    dummy = queue.poll(20L, TimeUnit.SECONDS);
                    if (dummy != null) new SignalPollThread(context, widgetId, queue).start();
                    else return;
                    break;
                case 2:
                    if (widgetId == 0) return;
                    dummy = queue.poll(20L, TimeUnit.SECONDS);
                    if (dummy != null) new RectUpdateThread(context, widgetId, queue).start();
                    else return;
                    break;
            }
            // The loop repeats only after an InterruptedException; otherwise the break after the
            // switch ends it after one pass.
            for (; ; ) {
                try {
                    switch (mode) {
                        case 0:
                        case 1:
                        case 2:
                            // Waits up to 3 seconds. A permit taken here is put back at once, so
                            // it is not used up; on timeout the thread simply ends.
                            Integer dummy = queue.poll(3L, TimeUnit.SECONDS);
                            if (dummy != null) queue.put(1);
                            break;
                    }
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is never checked, so the original throwable leaves as
        // it is; the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
