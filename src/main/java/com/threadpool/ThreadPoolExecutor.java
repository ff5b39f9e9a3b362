/*
 * Lazily creates one cached pool shared by all callers; the synchronized getter makes concurrent
 * first calls get the same instance, and idle pool threads are reused for later tasks.
 */
package com.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one thread pool. It grows as tasks arrive, because some tasks loop for a long time
 * and must not hold up the others.
 */
public class ThreadPoolExecutor {
	private static ExecutorService threadPool;

	public static synchronized ExecutorService getThreadPool() {
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}
		return threadPool;
	}
}
