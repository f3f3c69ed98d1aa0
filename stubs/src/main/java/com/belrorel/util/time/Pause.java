package com.belrorel.util.time;

/**
 * Stand-in for the document server's Pause: suspends the current thread.
 */
public class Pause {

	private Pause() {
	}

	/**
	 * Sleeps the current thread.
	 * 
	 * @param millis The pause in milliseconds
	 * 
	 * @throws InterruptedException if the thread is interrupted meanwhile
	 */
	public static void doPause(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}
