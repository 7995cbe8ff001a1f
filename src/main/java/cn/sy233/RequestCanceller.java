/*
 * Counts cancellations per URL. Each cancel raises the URL's generation by one, starting from 0
 * for a URL that was never cancelled.
 */
package cn.sy233;

import java.util.HashMap;
import java.util.Map;

/**
 * Drops the pending answers of requests to a URL: cancel moves the URL to a new generation, and
 * HttpRequest delivers only answers sent in the current one.
 */
public class RequestCanceller {
    private static final RequestCanceller INSTANCE = new RequestCanceller();
    private final Map<String, Integer> generations = new HashMap<>();

    public static RequestCanceller getInstance() {
        return INSTANCE;
    }

    /**
     * Two cancels of a fresh URL leave its generation at 2. Synchronizing makes the read and the
     * increment a single step.
     */
    public synchronized void cancel(String url) {
        generations.put(url, generation(url) + 1);
    }

    public synchronized int generation(String url) {
        Integer value = generations.get(url);
        return value == null ? 0 : value;
    }
}
