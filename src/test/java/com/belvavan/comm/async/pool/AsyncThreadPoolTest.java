package com.belvavan.comm.async.pool;

import static org.junit.Assert.*;

import com.belvavan.comm.async.async.task.TaskEntity;
import com.belvavan.comm.async.async.task.TaskProcessor;
import com.belvavan.comm.async.handler.AsyncHandler;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of ../shared/jobs.md, with the pool and handler joined as a caller joins them. The
 * pool's settings and run flag are static: each test builds its own pool and closes it.
 */
public class AsyncThreadPoolTest {

	private AsyncThreadPool pool;
	private AsyncHandler handler;

	/** Builds a pool and joins a handler to it with the setters, as @Resource would. */
	private void start(int maxCacheWork, int workThreadNum) {
		pool = new AsyncThreadPool(maxCacheWork, 0L, workThreadNum, 1, 5000L);
		handler = new AsyncHandler();
		handler.setClientThreadPool(pool);
		pool.setHandler(handler);
	}

	@After
	public void closePool() {
		if (pool != null) {
			pool.close();
		}
	}

	/** A task that sets the status and returns the result. */
	private static TaskEntity<Object> entity(final String status, final Object result) {
		return new TaskEntity<Object>() {
			@Override
			public Object call() {
				setStatus(status);
				return result;
			}
		};
	}

	@Test
	public void taskProcessorRecordsResultOutcomeAndTiming() throws Exception {
		start(10, 2);
		TaskProcessor result = new TaskProcessor(entity(null, "result"), 0L, null, pool, "given-uuid");
		TaskProcessor done = new TaskProcessor(entity("OK", null), 60000L, null, pool);
		TaskProcessor nothing = new TaskProcessor(entity("WAIT", null), 60000L, null, pool);
		TaskProcessor failed = new TaskProcessor(new TaskEntity<Object>() {
			@Override
			public Object call() throws Exception {
				throw new IllegalStateException("task failed");
			}
		}, 60000L, null, pool);
		assertFalse(result.isIfTimeout());
		for (TaskProcessor task : new TaskProcessor[] { result, done, nothing, failed }) {
			pool.execute(task);
		}
		pool.close();

		Map<String, TaskProcessor> resultMap = handler.getResultMap();
		assertSame(result, resultMap.get("given-uuid"));
		assertSame(done, resultMap.get(done.getUuid()));
		assertNotEquals(done.getUuid(), nothing.getUuid());
		assertEquals("result", result.getResultObject());
		assertTrue(result.isRunOver());
		assertTrue(done.isRunOver());
		assertFalse(nothing.isRunOver());
		assertFalse(failed.isRunOver());
		assertTrue(failed.isIfException());
		assertFalse(result.isIfException());
		Thread.sleep(5);
		assertTrue(result.isIfTimeout());
		assertFalse(done.isIfTimeout());
		assertTrue(result.getRunTime() >= 5 && result.getRunTime() < 60000);
	}

	@Test
	public void handlerTakesWhatTheFullTaskQueueRejects() throws Exception {
		start(1, 1);
		pool.close();
		pool.init();
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch ran = new CountDownLatch(3);
		Runnable task = () -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ran.countDown();
		};
		// The first runs and waits, the second fills the task queue, the third is rejected.
		for (int i = 0; i < 3; i++) {
			pool.execute(task);
		}
		gate.countDown();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void closeShutsDownAndInitStartsAgain() throws Exception {
		start(10, 1);
		final CountDownLatch ran = new CountDownLatch(2);
		Runnable task = () -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ran.countDown();
		};
		pool.execute(task);
		ExecutorService taskExecutor = AsyncConfig.taskExecutor;
		ExecutorService callBackExecutor = AsyncConfig.callBackExecutor;
		pool.close(5000L);
		assertTrue(taskExecutor.isTerminated());
		assertTrue(callBackExecutor.isTerminated());
		assertEquals(1, ran.getCount());
		RuntimeException closed = assertThrows(RuntimeException.class, () -> pool.execute(task));
		assertEquals("it is not run !!!", closed.getMessage());

		pool.init();
		pool.execute(task);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
