package com.velvevex.android.lib.downloadmanager;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A work queue for a ThreadPoolExecutor that hands out the newest task first, so the work asked
 * for last (the photo now on screen) runs before older requests.
 */
public class LinkedBlockingStack extends LinkedBlockingDeque<Runnable> {

	private static final long serialVersionUID = 1L;

	/**
	 * The executor queues with offer and takes from the head, so new tasks go to the head.
	 */
	@Override
	public boolean offer(Runnable task) {
		return offerFirst(task);
	}

	/**
	 * Drops the task that has waited longest.
	 */
	public Runnable removeOldest() {
		return pollLast();
	}
}
