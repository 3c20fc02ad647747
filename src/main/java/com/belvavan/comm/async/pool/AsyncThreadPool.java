package com.belvavan.comm.async.pool;

import com.belvavan.comm.async.async.task.TaskProcessor;
import com.belvavan.comm.async.async.task.TaskThreadFactory;
import com.belvavan.comm.async.handler.AsyncHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsyncThreadPool extends AsyncConfig {

	private static final Log log = LogFactory.getLog(AsyncThreadPool.class);

	/**
	 * Static, so init builds executors once per JVM until close resets it.
	 */
	private static boolean run = false;

	@Resource
	private AsyncHandler handler;

	/**
	 * Passes the current static settings, so values from an earlier explicit config carry over.
	 */
	public AsyncThreadPool() {
		this(maxCacheJob, addWorkWaitTime, workThreadNum, callbackThreadNum, closeServiceWaitTime);
	}

	public AsyncThreadPool(int maxCacheWork, long addWorkWaitTime, int workThreadNum, int callBackThreadNum,
			long closeServiceWaitTime) {
		super(maxCacheWork, addWorkWaitTime, workThreadNum, callBackThreadNum, closeServiceWaitTime);

		// Field injection of handler happens after construction, so here handler is null and
		// process is not started.
		init();
	}

	public void init() {
		if (!run) {
			log.info(new StringBuilder("your cpu is :").append(CPU_NUMBER).append(" and your thread num is :").append(workThreadNum).toString());
			run = true;
			// Up to maxCacheJob tasks wait for the fixed pool; beyond that the handler takes them,
			// or without a handler the default policy throws RejectedExecutionException.
			taskQueue = new LinkedBlockingQueue<Runnable>(maxCacheJob);
			if (handler != null) {
				taskExecutor = new ThreadPoolExecutor(workThreadNum, workThreadNum, 0L, TimeUnit.MILLISECONDS, taskQueue, new TaskThreadFactory(), handler);
			} else {
				taskExecutor = new ThreadPoolExecutor(workThreadNum, workThreadNum, 0L, TimeUnit.MILLISECONDS, taskQueue, new TaskThreadFactory());
			}
			// Unbounded, so callbacks are never rejected for capacity.
			callBackQueue = new LinkedBlockingQueue<Runnable>();
			callBackExecutor = new ThreadPoolExecutor(callbackThreadNum, callbackThreadNum, 0L, TimeUnit.MILLISECONDS, callBackQueue);
			if (handler != null) {
				handler.process();
			}
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					AsyncThreadPool.this.close(closeServiceWaitTime);
				}
			});
		}
	}

	public void close() {
		close(closeServiceWaitTime);
	}

	/**
	 * Shuts both executors down, then waits up to waitTime for each.
	 */
	public void close(long waitTime) {
		if (run) {
			run = false;
			taskExecutor.shutdown();
			callBackExecutor.shutdown();
			try {
				taskExecutor.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
				callBackExecutor.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
	}

	public void execute(Runnable runnable) throws InterruptedException {

		if (!run) {
			throw new RuntimeException("it is not run !!!");
		}
		if (runnable == null) {
			throw new IllegalArgumentException("run is null !!");
		}
		// The permit is held only while handing off, not while the task runs. If none is free
		// within addWorkWaitTime (0 by default), the task goes to the handler's queue; when that
		// stays full, the caller gets RejectedExecutionException.
		if (clientSemaphore.tryAcquire(addWorkWaitTime, TimeUnit.MILLISECONDS)) {
			try {
				taskExecutor.execute(runnable);
				// Skipped if execute throws; the permit is still released.
				totalWork.incrementAndGet();
				// Registered by uuid so the result and timeout can be looked up later.
				if(runnable instanceof TaskProcessor){
					TaskProcessor task =(TaskProcessor)runnable;
					log.info(new StringBuilder(" [ this task uuid is :").append(task.getUuid()).append(" ]").toString());
					handler.addResultMap(task);
				}
			} finally {
				clientSemaphore.release();
			}
		} else if (!this.handler.add(runnable)) {
			throw new RejectedExecutionException("the handler queue is full !!!");
		}
	}

	public AsyncHandler getHandler() {
		return handler;
	}

	public void setHandler(AsyncHandler handler) {
		this.handler = handler;
	}

}
