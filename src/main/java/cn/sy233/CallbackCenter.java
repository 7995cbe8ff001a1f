/*
 * Keeps tag-to-object registrations and calls annotated methods on them by id. dispatch reaches
 * every registered object, first moving to the main thread through post when asked to. answer
 * reaches only the object under one tag and always runs on the main thread. Both paths end in
 * invoke, which matches a method by its CallbackMethad id and calls it by reflection.
 */
package cn.sy233;

import android.os.Handler;
import android.os.Looper;

import cn.sy233.sdk.callback.CallbackMethad;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes named callbacks to the objects registered under a tag. A method is found by its
 * CallbackMethad id; a method taking Object... gets the arguments as one array.
 */
public class CallbackCenter {
    private static final CallbackCenter INSTANCE = new CallbackCenter();
    /**
     * Insertion order is the order in which dispatch visits targets; registering a tag again
     * replaces its object and keeps its original position.
     */
    private final Map<String, Object> targets = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static CallbackCenter getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String tag, Object target) {
        targets.put(tag, target);
    }

    public synchronized void unregister(String tag) {
        targets.remove(tag);
    }

    /**
     * Reaches every registered object that has a method for the id.
     */
    public void dispatch(final String id, boolean mainThread, final Object... args) {
        // Off the main thread the call is queued and returns at once, so the callbacks run after
        // dispatch has returned.
        if (mainThread && Looper.myLooper() != Looper.getMainLooper()) {
            post(id, args);
            return;
        }
        ArrayList<Object> all;
        synchronized (this) {
            // Targets are copied under the lock and called outside it, so a callback may register
            // or unregister without deadlock or a concurrent-modification error.
            all = new ArrayList<>(targets.values());
        }
        for (Object target : all) {
            invoke(target, id, args);
        }
    }

    public void post(final String id, final Object... args) {
        mainHandler.post(new Runnable() {
            public void run() {
                dispatch(id, false, args);
            }
        });
    }

    /**
     * Delivers a server answer to the one object registered under tag, on the main thread.
     */
    public void answer(final String tag, final String id, final Object... args) {
        if (id == null || id.length() == 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                Object target;
                synchronized (CallbackCenter.this) {
                    // The target is looked up only when the task runs, so an object unregistered
                    // before then receives nothing.
                    target = targets.get(tag);
                }
                if (target != null) {
                    invoke(target, id, args);
                }
            }
        });
    }

    private static void invoke(Object target, String id, Object[] args) {
        // The subclass is searched before its superclasses, and the first method whose id matches
        // is the only one tried.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                CallbackMethad mark = m.getAnnotation(CallbackMethad.class);
                if (mark == null || !mark.id().equals(id)) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                boolean varargs = types.length == 1 && types[0] == Object[].class;
                // A count mismatch ends the search, so a method with the same id further up is
                // never tried: two arguments sent to a one-parameter method only produce a log
                // line.
                if (!varargs && types.length != args.length) {
                    Logger.debug("callback " + id + " skipped: " + args.length + " args for " + m);
                    return;
                }
                try {
                    m.setAccessible(true);
                    m.invoke(target, varargs ? new Object[] { args } : args);
                } catch (Exception e) {
                    // A throwing callback propagates out of dispatch and stops the targets that
                    // come after it.
                    throw new RuntimeException("callback " + id + " failed", e);
                }
                return;
            }
        }
    }
}
