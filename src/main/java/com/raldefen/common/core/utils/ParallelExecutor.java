package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Runs submitted tasks on a pool of its own. await waits for all of them, shuts the pool down and
 * then gives the results by submission index through get.
 */
public class ParallelExecutor {
	private final String name;
	private final ExecutorService executor;
	private final List<Future<?>> futures = new ArrayList<>();
	private final List<Object> results = new ArrayList<>();

	public ParallelExecutor(String name, int threads) {
		this.name = name;
		int size = Math.max(1, threads);
		ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
				new ThreadFactoryBuilder().setNameFormat(name.replace("%", "%%") + "-%d").setDaemon(true).build());
		// Idle threads end on their own, so an executor that is never awaited does not linger.
		pool.allowCoreThreadTimeOut(true);
		this.executor = pool;
	}

	/**
	 * At most maxThreads threads, and never more than there are tasks.
	 */
	public ParallelExecutor(String name, int maxThreads, int tasks) {
		this(name, Math.min(maxThreads, tasks));
	}

	public void submit(Runnable task) {
		futures.add(executor.submit(task));
	}

	public <T> void submit(Callable<T> task) {
		futures.add(executor.submit(task));
	}

	/**
	 * Waits for every task, even after a failure. Throws ParallelExecutionException holding all
	 * failures if any task failed.
	 */
	public void await() {
		List<Throwable> exceptions = new ArrayList<>();
		try {
			results.clear();
			for (Future<?> future : futures) {
				try {
					results.add(future.get());
				} catch (ExecutionException e) {
					results.add(null);
					exceptions.add(e.getCause());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					results.add(null);
					exceptions.add(e);
				}
			}
		} finally {
			executor.shutdown();
		}
		if (!exceptions.isEmpty()) {
			throw new ParallelExecutionException(name, exceptions);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T get(int index) {
		return (T) results.get(index);
	}

	/**
	 * Runs the suppliers in parallel and returns their values in the given order.
	 */
	@SafeVarargs
	public static <T> List<T> call(String name, Supplier<T>... suppliers) {
		ParallelExecutor executor = new ParallelExecutor(name, suppliers.length);
		for (Supplier<T> supplier : suppliers) {
			executor.submit((Callable<T>) supplier::get);
		}
		executor.await();
		List<T> values = new ArrayList<>();
		for (int i = 0; i < suppliers.length; i++) {
			values.add(executor.get(i));
		}
		return values;
	}
}
