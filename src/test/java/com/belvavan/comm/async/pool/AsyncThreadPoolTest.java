/*
 * Checks the pool, handler, task processor, callback and timeout task together, with the handler
 * joined to the pool as a caller would join it. Because the executors, queue, counters and run
 * flag are static in AsyncConfig, each test reads counters as before-and-after differences, and
 * @After closes whatever pool it built. Latches hold workers at known points so that queue-full
 * and rejection cases happen on purpose, and every wait has a time bound so that a broken pool
 * fails the test instead of hanging it.
 */
package com.belvavan.comm.async.pool;

import static org.junit.Assert.*;

import com.belvavan.comm.async.async.task.TaskEntity;
import com.belvavan.comm.async.async.task.TaskProcessor;
import com.belvavan.comm.async.async.task.TimeoutTask;
import com.belvavan.comm.async.handler.AsyncHandler;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The library's jobs, with the pool and handler joined as a caller joins them. The
 * pool's settings and run flag are static: each test builds its own pool and closes it.
 */
public class AsyncThreadPoolTest {

	private AsyncThreadPool pool;
	private AsyncHandler handler;

	/** Builds a pool and joins a handler to it with the setters, as @Resource would. */
	private void start(int maxCacheWork, int workThreadNum) {
		// Arguments in order: queue capacity, a 0 ms add wait, worker count, one callback thread
		// and a 5000 ms close wait.
		pool = new AsyncThreadPool(maxCacheWork, 0L, workThreadNum, 1, 5000L);
		handler = new AsyncHandler();
		handler.setClientThreadPool(pool);
		pool.setHandler(handler);
	}

	@After
	public void closePool() {
		// Tests that build no pool leave the field null, so they skip the close.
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

	/** Holds its worker until the gate opens. */
	private static void await(CountDownLatch gate) {
		try {
			gate.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the worker's interruption is still visible after the
			// catch.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void executeRunsOnTaskThreadsAndCounts() throws Exception {
		start(10, 2);
		// Read first because other tests also add to this static counter.
		long totalWork = AsyncConfig.totalWork.get();
		final String[] threadName = new String[1];
		final CountDownLatch ran = new CountDownLatch(1);
		pool.execute(() -> {
			threadName[0] = Thread.currentThread().getName();
			ran.countDown();
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(threadName[0].startsWith("async-task-"));
		assertEquals(totalWork + 1, AsyncConfig.totalWork.get());
		// A null task is refused with IllegalArgumentException instead of being queued.
		assertThrows(IllegalArgumentException.class, () -> pool.execute(null));
	}

	@Test
	public void taskProcessorRecordsResultOutcomeAndTiming() throws Exception {
		start(10, 2);
		// A 0 ms limit makes the timeout check below pass after a short sleep, and the given uuid
		// becomes the map key.
		TaskProcessor result = new TaskProcessor(entity(null, "result"), 0L, null, pool, "given-uuid");
		TaskProcessor done = new TaskProcessor(entity("OK", null), 60000L, null, pool);
		TaskProcessor nothing = new TaskProcessor(entity("WAIT", null), 60000L, null, pool);
		TaskProcessor failed = new TaskProcessor(new TaskEntity<Object>() {
			@Override
			public Object call() throws Exception {
				throw new IllegalStateException("task failed");
			}
		}, 60000L, null, pool);
		// Right after construction the timeout is not yet flagged, even with a 0 ms limit.
		assertFalse(result.isIfTimeout());
		for (TaskProcessor task : new TaskProcessor[] { result, done, nothing, failed }) {
			pool.execute(task);
		}
		// close() waits for all four tasks, so the flags read below are final.
		pool.close();

		Map<String, TaskProcessor> resultMap = handler.getResultMap();
		assertSame(result, resultMap.get("given-uuid"));
		assertSame(done, resultMap.get(done.getUuid()));
		assertNotEquals(done.getUuid(), nothing.getUuid());
		assertEquals("result", result.getResultObject());
		assertTrue(result.isRunOver());
		assertTrue(done.isRunOver());
		// Status "WAIT" with a null result does not count as run over, while status "OK" with a
		// null result does.
		assertFalse(nothing.isRunOver());
		// A thrown exception leaves run over false and sets ifException instead.
		assertFalse(failed.isRunOver());
		assertTrue(failed.isIfException());
		assertFalse(result.isIfException());
		// The 5 ms sleep puts the 0 ms limit in the past, and the run-time assertion expects at
		// least these 5 ms.
		Thread.sleep(5);
		assertTrue(result.isIfTimeout());
		assertFalse(done.isIfTimeout());
		assertTrue(result.getRunTime() >= 5 && result.getRunTime() < 60000);
	}

	@Test
	public void executeWithoutPermitOverflowsToHandlerAndProcessRunsIt() throws Exception {
		start(10, 1);
		final CountDownLatch ran = new CountDownLatch(1);
		Runnable task = ran::countDown;
		// With no permits left, execute hands the task to the handler's queue instead of the
		// executors.
		pool.clientSemaphore.drainPermits();
		pool.execute(task);
		assertSame(task, handler.get());
		// get() returns null when the queue is empty.
		assertNull(handler.get());
		// With the handler's queue full too, the caller is told, not left with a dropped task.
		AsyncHandler full = new AsyncHandler(1);
		pool.setHandler(full);
		pool.execute(task);
		assertThrows(RejectedExecutionException.class, () -> pool.execute(task));
		assertThrows(RejectedExecutionException.class, () -> full.rejectedExecution(task, null));
		pool.setHandler(handler);

		// One task is queued, one permit is returned, and process() then has a permit to run it
		// with.
		pool.execute(task);
		pool.clientSemaphore.release();
		handler.process();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void processGoesOnAfterATaskTheFullTaskQueueRejects() throws Exception {
		// One worker and a task queue of 1, so two gated tasks fill the pool.
		start(1, 1);
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch ran = new CountDownLatch(1);
		// The first runs and waits, the second fills the task queue; no handler was set at init.
		for (int i = 0; i < 2; i++) {
			pool.execute(() -> await(gate));
		}
		// This empty task is offered while the task queue is still full, so it is rejected; the
		// next lines check that process() keeps going afterwards.
		handler.add(() -> { });
		handler.process();
		// Gives process() time to meet the rejection before the gate opens.
		Thread.sleep(200);
		gate.countDown();
		// After the gate opens, a later task still runs, so process() did not stop at the
		// rejection.
		handler.add(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void handlerQueueIsSizedAndRefusesWhenFull() {
		Runnable first = () -> { };
		// MAX_LENTH is static and sizes the no-argument handler, so it is restored in finally for
		// the other tests.
		int maxLength = AsyncConfig.MAX_LENTH;
		AsyncConfig.MAX_LENTH = 1;
		try {
			AsyncHandler sizedByConfig = new AsyncHandler();
			assertTrue(sizedByConfig.add(first));
			assertFalse(sizedByConfig.add(() -> { }));
			assertSame(first, sizedByConfig.get());
		} finally {
			AsyncConfig.MAX_LENTH = maxLength;
		}
		AsyncHandler sized = new AsyncHandler(2);
		assertTrue(sized.add(first));
		assertTrue(sized.add(first));
		// With an explicit capacity of 2, the third add returns false.
		assertFalse(sized.add(first));
	}

	@Test
	public void handlerTakesWhatTheFullTaskQueueRejects() throws Exception {
		start(1, 1);
		// The constructor built the executors before setHandler ran; close() followed by init()
		// builds them again with the handler in place.
		pool.close();
		pool.init();
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch ran = new CountDownLatch(3);
		Runnable task = () -> {
			await(gate);
			ran.countDown();
		};
		// The first runs and waits, the second fills the task queue, the third is rejected.
		for (int i = 0; i < 3; i++) {
			pool.execute(task);
		}
		gate.countDown();
		// All three, including the rejected third, are expected to run once the gate opens.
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
		// Captured before close(), since init() puts new executors in these static fields.
		ExecutorService taskExecutor = AsyncConfig.taskExecutor;
		ExecutorService callBackExecutor = AsyncConfig.callBackExecutor;
		pool.close(5000L);
		assertTrue(taskExecutor.isTerminated());
		assertTrue(callBackExecutor.isTerminated());
		// A count of 1 shows that close(5000L) waited for the 100 ms task to finish.
		assertEquals(1, ran.getCount());
		RuntimeException closed = assertThrows(RuntimeException.class, () -> pool.execute(task));
		assertEquals("it is not run !!!", closed.getMessage());

		// init() starts new executors after close(), so execute works again.
		pool.init();
		pool.execute(task);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void constructorSetsTheSharedSettings() {
		pool = new AsyncThreadPool(7, 20L, 3, 2, 1000L);
		assertEquals(3, ((ThreadPoolExecutor) AsyncConfig.taskExecutor).getCorePoolSize());
		assertEquals(7, AsyncConfig.taskQueue.remainingCapacity());
		assertEquals(2, ((ThreadPoolExecutor) AsyncConfig.callBackExecutor).getCorePoolSize());
		// The permits equal the worker count, 3.
		assertEquals(3, pool.clientSemaphore.availablePermits());

		// The no-argument constructor reuses the static settings left by the previous constructor.
		AsyncThreadPool current = new AsyncThreadPool();
		assertEquals(7, AsyncConfig.maxCacheJob);
		assertEquals(20L, AsyncConfig.addWorkWaitTime);
		assertEquals(3, AsyncConfig.workThreadNum);
		assertEquals(2, AsyncConfig.callbackThreadNum);
		assertEquals(1000L, AsyncConfig.closeServiceWaitTime);
		assertEquals(3, current.clientSemaphore.availablePermits());
	}

	@Test
	public void callBackReadsInvokeResultAndCounts() {
		final Object[] applied = new Object[1];
		AsyncTaskCallBack callBack = new AsyncTaskCallBack() {
			@Override
			public void apply() {
				// callBackResult is read inside apply(), after setInokeResult stored it.
				applied[0] = callBackResult;
			}
		};
		long callBackNum = AsyncConfig.callBackNum.get();
		callBack.setInokeResult("result");
		callBack.run();
		assertEquals("result", applied[0]);
		assertEquals(callBackNum + 1, AsyncConfig.callBackNum.get());
	}

	@Test
	public void timeoutTaskSetsFlagAfterItsTime() throws Exception {
		// A daemon timer does not keep the JVM alive if cancel() is never reached.
		Timer timer = new Timer(true);
		TimeoutTask timeoutTask = new TimeoutTask(200L);
		timer.schedule(timeoutTask, 0L);
		assertFalse(timeoutTask.isIfTimeout());
		// 600 ms leaves a 400 ms margin over the 200 ms limit for slow schedulers.
		Thread.sleep(600);
		assertTrue(timeoutTask.isIfTimeout());
		timer.cancel();
	}
}
