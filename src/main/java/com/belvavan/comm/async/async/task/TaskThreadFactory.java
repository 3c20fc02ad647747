/*
 * Numbers each thread it makes from one atomic counter, so names stay unique even when threads are
 * created at once, and numbering starts at 1.
 */
package com.belvavan.comm.async.async.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
* <p>任务执行线程工厂: threads named async-task-1, async-task-2, ...</p>
*/
public class TaskThreadFactory implements ThreadFactory {

	private final AtomicInteger threadNumber = new AtomicInteger(0);

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, "async-task-" + threadNumber.incrementAndGet());
	}
}
