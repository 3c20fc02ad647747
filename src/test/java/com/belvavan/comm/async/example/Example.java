/*
 * Joins a pool and handler the way a caller does, runs three tasks through TaskProcessor, then
 * reads their outcomes back by uuid. The pool and handler each hold the other, so both setters run
 * before handler.process(). close() comes before the reads so that every task has finished when
 * its flags are printed.
 */
package com.belvavan.comm.async.example;

import com.belvavan.comm.async.async.task.TaskEntity;
import com.belvavan.comm.async.async.task.TaskProcessor;
import com.belvavan.comm.async.handler.AsyncHandler;
import com.belvavan.comm.async.pool.AsyncConfig;
import com.belvavan.comm.async.pool.AsyncThreadPool;

/**
 * The caller's part: tasks, a pool joined to a handler, and the results looked up by uuid.
 */
public class Example {

	/** Adds the numbers 1 to 1000. */
	static class Sum extends TaskEntity<Object> {
		@Override
		public Object call() {
			long sum = 0;
			for (int i = 1; i <= 1000; i++) {
				sum += i;
			}
			// For the numbers 1 to 1000 this is 1000 × 1001 / 2 = 500500, returned boxed as a
			// Long.
			return sum;
		}
	}

	/** Returns nothing, but marks its work done with the status "OK". */
	static class Mark extends TaskEntity<Object> {
		@Override
		public Object call() {
			setStatus("OK");
			return null;
		}
	}

	/** Takes longer than the 100 ms it is given. */
	static class Slow extends TaskEntity<Object> {
		@Override
		public Object call() throws Exception {
			Thread.sleep(300);
			return "slow done";
		}
	}

	public static void main(String[] args) throws Exception {
		// By the order the tests check: up to 100 queued tasks, a 10 ms add wait, 2 task threads,
		// 1 callback thread and a 3000 ms wait at close.
		AsyncThreadPool pool = new AsyncThreadPool(100, 10L, 2, 1, 3000L);
		AsyncHandler handler = new AsyncHandler();
		handler.setClientThreadPool(pool);
		pool.setHandler(handler);
		handler.process();

		// Each processor gets its own time limit in ms and no callback; Slow's 100 ms is shorter
		// than its 300 ms sleep.
		TaskProcessor[] tasks = { new TaskProcessor(new Sum(), 1000L, null, pool),
				new TaskProcessor(new Mark(), 1000L, null, pool), new TaskProcessor(new Slow(), 100L, null, pool) };
		for (TaskProcessor task : tasks) {
			pool.execute(task);
		}
		pool.close();

		for (TaskProcessor task : tasks) {
			// The handler's result map is keyed by each processor's uuid, so the same processor
			// comes back.
			TaskProcessor tracked = handler.getResultMap().get(task.getUuid());
			System.out.println(tracked.getUuid() + " result=" + tracked.getResultObject() + " runOver="
					+ tracked.isRunOver() + " timeout=" + tracked.isIfTimeout());
		}
		// totalWork is a shared static counter, so it also counts work done by anything else in
		// the same JVM.
		System.out.println("totalWork=" + AsyncConfig.totalWork);
	}
}
