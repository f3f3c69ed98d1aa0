package com.belrorel.core.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the document server's lock manager: named locks, each held by one transaction at a
 * time, inside this server.
 */
@Component("lockManager")
public class LockManager {

	private final Map<String, String> locks = new HashMap<>();

	/**
	 * Takes the lock for the transaction
	 * 
	 * @return true if the transaction holds the lock now
	 */
	public synchronized boolean get(String lockName, String transactionId) {
		return getInternal(lockName, transactionId);
	}

	/**
	 * Takes the lock for the transaction, the caller holding the manager
	 */
	protected boolean getInternal(String lockName, String transactionId) {
		String holder = locks.putIfAbsent(lockName, transactionId);
		return holder == null || holder.equals(transactionId);
	}

	public synchronized void release(String lockName, String transactionId) {
		locks.remove(lockName, transactionId);
	}

	/**
	 * The transactions holding a lock now
	 */
	public synchronized Collection<String> getAllTransactions() {
		return new ArrayList<>(locks.values());
	}
}
