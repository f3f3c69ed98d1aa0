package com.belrorel.util.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Stand-in for the document server's SerialFuture: waits for a group of futures one after the
 * other and collects their results.
 * 
 * @param <T> Type of the futures' results
 */
public class SerialFuture<T> {

	private final Collection<Future<T>> futures;

	/**
	 * @param futures The futures to wait for, in the order their results are wanted
	 */
	public SerialFuture(Collection<Future<T>> futures) {
		this.futures = futures;
	}

	/**
	 * Blocks until every future has completed.
	 * 
	 * @return The results, in the order of the futures
	 * 
	 * @throws InterruptedException if the current thread is interrupted while waiting
	 * @throws ExecutionException if a future ended with an exception; the later futures are not
	 *         waited for
	 */
	public List<T> getAll() throws InterruptedException, ExecutionException {
		List<T> results = new ArrayList<>(futures.size());
		for (Future<T> future : futures)
			results.add(future.get());
		return results;
	}
}
