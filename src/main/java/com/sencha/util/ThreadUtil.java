/*
 * Creates, starts and waits on threads whose Runnable is wrapped so it can first install a given
 * context class loader. create builds an unstarted BasicThread, spawn starts it, and run starts it
 * and then joins for up to a timeout, returning the thread whether or not it has finished.
 * Failures while waiting are raised as ExThread.
 */
package com.sencha.util;

import com.sencha.exceptions.ExThread;

public class ThreadUtil
{
    /**
     * Integer.MAX_VALUE milliseconds is about 24.8 days, so run without a timeout waits in effect
     * until the thread ends.
     */
    public static int DefaultTimeoutMills = Integer.MAX_VALUE;

    public static Thread create(Runnable r) {
        return create(r, null);
    }

    public static Thread create(Runnable r, ClassLoader loader)
    {
        Thread t = new BasicThread(wrapRunnableForThread(r, loader));
        return t;
    }

    public static Thread spawn(Runnable r) {
        return spawn(r, null);
    }

    public static Thread spawn(Runnable r, ClassLoader loader)
    {
        Thread t = create(r, loader);
        t.start();
        return t;
    }

    public static Thread run(Runnable r, int timeoutMills) {
        return run(r, null, timeoutMills);
    }

    public static Thread run(Runnable r)
    {
        return run(r, DefaultTimeoutMills);
    }

    public static Thread run(Runnable r, ClassLoader loader)
    {
        return run(r, loader, DefaultTimeoutMills);
    }

    public static Thread run(Runnable r, ClassLoader loader, int timeoutMills)
    {
        try {
            Thread t = spawn(r, loader);
            // Returns once the timeout passes even if the thread is still running, so callers must
            // check isAlive; a timeout of 0 waits until the thread ends.
            t.join(timeoutMills);
            return t;
        } catch (Exception ex) {
            throw new ExThread(ex).raise();
        }
    }

    public static Thread join(Thread t, int timeoutMills) {
        try {
            t.join(timeoutMills);
            return t;
        } catch (Exception ex) {
            // Thread.join throws InterruptedException when the waiting thread is interrupted,
            // which is reported here as ExThread.
            throw new ExThread(ex, "Interrupted").raise();
        }
    }

    public static Runnable wrapRunnableForThread(Runnable r, ClassLoader loader)
    {
        final ClassLoader fLoader = loader;
        final Runnable fR = r;

        return new Runnable() {
            @Override
            public void run() {
                if (fLoader != null) {
                    // With a null loader the thread keeps the context class loader it inherited
                    // when it was created.
                    Thread.currentThread().setContextClassLoader(fLoader);
                }
                fR.run();
            }
        };
    }

    /**
     * Starts a thread; a daemon thread does not keep the program running.
     */
    public static Thread spawn(Runnable r, boolean daemon)
    {
        Thread t = create(r, null);
        // setDaemon must come before start, since Thread rejects it once the thread is running.
        t.setDaemon(daemon);
        t.start();
        return t;
    }

    public static Thread spawn(ThreadGroup group, Runnable r)
    {
        // Builds a plain Thread rather than BasicThread so it can be placed in the given group.
        Thread t = new Thread(group, wrapRunnableForThread(r, null));
        t.start();
        return t;
    }

    /**
     * True when the current thread's group, or one of its parents, has the given name.
     */
    public static boolean isCurrentThreadInGroup(String groupName)
    {
        // Walks from the current thread's group up through its parents until getParent returns
        // null at the top.
        for (ThreadGroup g = Thread.currentThread().getThreadGroup(); g != null; g = g.getParent())
        {
            if (g.getName().equals(groupName))
                return true;
        }
        return false;
    }
}
