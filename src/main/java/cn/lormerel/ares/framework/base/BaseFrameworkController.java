/*
 * Runs queued commands one at a time on a dedicated background thread, hands ad-hoc runnables to a
 * separate cached thread pool, and keeps a set of registered callbacks of type T. Commands enter
 * the priority queue through putCommand, which drops any command whose description matches the one
 * running or one already queued. The loop in run picks the head, runs it and then removes it.
 * Foreground commands are ordered ahead of background ones, and within each group by creation
 * order.
 */
package cn.lormerel.ares.framework.base;

import android.os.Process;

import cn.lormerel.ares.framework.log.MLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseFrameworkController<T> implements Runnable {

    /**
     * Shared by every controller instance, so sequence numbers rise across all of them; only their
     * relative order within one queue affects scheduling.
     */
    private static AtomicInteger sequencing = new AtomicInteger(0);
    public static final String TAG = "FrameworkController";
    /**
     * Work passed to execute runs here, outside the command queue, so it gets no ordering or
     * description-based deduplication.
     */
    public final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    /**
     * Stores the commands that need to be executed, foreground commands first.
     */
    private BlockingQueue<BaseFrameworkController<T>.Command> mCommands = new PriorityBlockingQueue<BaseFrameworkController<T>.Command>();

    /**
     * 设置这个变量是为了保证重复任务不被执行两次
     */
    private BaseFrameworkController<T>.Command currentCommand;

    /**
     * All registered callbacks.
     */
    private Set<T> mCallbacks = new CopyOnWriteArraySet<T>();

    /**
     * 命令执行线程（单一线程）
     */
    private final Thread mThread;

    {
        // Each construction starts a new thread running this object's run loop, which never exits,
        // so every controller owns one command thread.
        mThread = new Thread(this);
        mThread.setName("FrameworkController");
        mThread.start();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            // peek leaves a queued head in place while it runs, so putCommand still finds it as a
            // duplicate; take blocks and removes the head only when the queue was empty.
            BaseFrameworkController<T>.Command command = mCommands.peek();
            try {
                if (command == null) {
                    command = mCommands.take();
                }
                // After take the command is no longer in the queue, so this field is what lets
                // putCommand reject a duplicate of it.
                currentCommand = command;
                if (command != null) {
                    command.runnable.run();
                }
                currentCommand = null;
            } catch (Exception e) {
                // A failing command is logged and the loop goes on to the next one.
                MLog.d(TAG, e.toString());
            } finally {
                if (command != null) {
                    // Removes the peeked head once it has run or failed; for a command obtained by
                    // take this finds nothing.
                    mCommands.remove(command);
                }
            }
        }
    }

    public void execute(Runnable runnable) {
        mThreadPool.execute(runnable);
    }

    public void clearCommands() {
        mCommands.clear();
    }

    /**
     * With null, returns the live registered set; otherwise returns a HashSet copy with listener
     * added, leaving the registered set unchanged.
     */
    public Set<T> getCallbacks(T listener) {
        Set<T> tempCallbacks;
        if (listener == null) {
            tempCallbacks = mCallbacks;
        } else {
            tempCallbacks = new HashSet<>(mCallbacks);
            tempCallbacks.add(listener);
        }

        return tempCallbacks;
    }

    public Set<T> getCallbacks() {
        return mCallbacks;
    }

    private void put(String description, Runnable runnable) {
        putCommand(mCommands, description, runnable, true);
    }

    private void putBackground(String description, Runnable runnable) {
        putCommand(mCommands, description, runnable, false);
    }

    private void putCommand(BlockingQueue<BaseFrameworkController<T>.Command> queue, String
            description, Runnable runnable, boolean isForeground) {
        try {
            //if same as current command or already existed in queue, skip it.
            if ((currentCommand != null && currentCommand.description.equals(description))) {
                return;
            }
            Iterator<BaseFrameworkController<T>.Command> iterator = queue.iterator();
            BaseFrameworkController<T>.Command command;
            while (iterator.hasNext()) {
                command = iterator.next();
                if (command.description.equals(description)) {
                    return;
                }
            }
            command = new Command();
            command.runnable = runnable;
            command.description = description;
            command.isForeground = isForeground;
            queue.put(command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void addCallback(T t) {
        mCallbacks.add(t);
    }

    public void removeCallback(T listener) {
        mCallbacks.remove(listener);
    }

    class Command implements Comparable<BaseFrameworkController<T>.Command> {
        /**
         * Assigned at creation, so within one priority class commands run in the order they were
         * built.
         */
        int sequence = sequencing.getAndIncrement();
        public String description;
        public Runnable runnable;
        boolean isForeground;

        @Override
        public int compareTo(BaseFrameworkController<T>.Command that) {
            // Foreground sorts first: a background command with sequence 3 runs after a foreground
            // one with sequence 5, while foreground commands 5 and 7 run 5 first.
            if (that.isForeground && !this.isForeground) {
                return 1;
            } else if (!that.isForeground && this.isForeground) {
                return -1;
            }
            return this.sequence - that.sequence;
        }
    }

}
