/*
 * Overflow buffer for AsyncThreadPool. It is the task executor's RejectedExecutionHandler, and it
 * is also the fallback when execute gets no semaphore permit, keeping runnables in a bounded
 * LinkedBlockingQueue. process starts a daemon thread that feeds the queue back into
 * clientThreadPool.execute, so the pool must be set before process runs. resultMap indexes
 * TaskProcessors by uuid so their state can be looked up later.
 */
package com.belvavan.comm.async.handler;

import com.belvavan.comm.async.async.task.TaskProcessor;
import com.belvavan.comm.async.pool.AsyncConfig;
import com.belvavan.comm.async.pool.AsyncThreadPool;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsyncHandler implements RejectedExecutionHandler {

	private static final Log log = LogFactory.getLog(AsyncHandler.class);

	@Resource
	private AsyncThreadPool clientThreadPool;

	private BlockingQueue<Runnable> queue;
	
	private Map<String, TaskProcessor> resultMap;
	
	public AsyncHandler() {
		// The capacity is read from AsyncConfig.MAX_LENTH (3000 by default) at construction, so
		// changing MAX_LENTH later affects only handlers created afterwards.
		this.queue = new LinkedBlockingQueue<Runnable>(AsyncConfig.MAX_LENTH);
		this.resultMap = new ConcurrentHashMap<>();
	}

	public AsyncHandler(int len) {
		this.queue = new LinkedBlockingQueue<Runnable>(len);
		this.resultMap = new ConcurrentHashMap<>();
	}

	public boolean add(Runnable task) {
		// offer returns false at once when the queue is full, so add retries exactly once after 50
		// ms, and a caller waits about 50 ms at most before getting false.
		boolean result = this.queue.offer(task);
		if (!result) {
			log.info("the queue is full, try again");
			try {
				Thread.sleep(50);
				result = this.queue.offer(task);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The interrupt flag is restored for the caller; result keeps the false from the
				// first offer.
				Thread.currentThread().interrupt();
			}
		}
		if (!result) {
			log.info("this queue is full !!!");
		}
		return result;
	}
	
	public void addResultMap(TaskProcessor task) {
		int i=0;
		// The loop runs at most twice. A null task only sleeps, so nothing is stored for it. A
		// task whose uuid is already present replaces the earlier entry.
		while(++i<=2){
			if(task==null){
					try {
						Thread.sleep(50);
						continue ;
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue ;
					}
			}
			this.resultMap.put(task.getUuid(), task);
			break;
		}
	}
	
	
	

	/**
	 * A runnable that the pool's task executor rejects goes to this handler's queue; when that
	 * stays full, RejectedExecutionException reaches the caller.
	 */
	@Override
	public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
		if (!add(task)) {
			throw new RejectedExecutionException("the handler queue is full !!!");
		}
	}

	public Runnable get() {
		return this.queue.poll();
	}

	public void process() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				while (true) {
					// When the queue is empty, the thread checks again every 500 ms instead of
					// blocking in take.
					if (AsyncHandler.this.queue.isEmpty()) {
						try {
							log.debug("the queue is empty, wait 3s");
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					} else {
						try {
							// execute may put the task back into this queue when no pool permit is
							// free; a task that execute refuses is printed, and the loop goes on.
							AsyncHandler.this.clientThreadPool.execute(AsyncHandler.this.queue.take());
						} catch (InterruptedException | RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// Being a daemon, this thread does not keep the JVM alive; each call to process starts
		// another draining thread.
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	public AsyncThreadPool getClientThreadPool() {
		return clientThreadPool;
	}

	public void setClientThreadPool(AsyncThreadPool clientThreadPool) {
		this.clientThreadPool = clientThreadPool;
	}

	public Map<String, TaskProcessor> getResultMap() {
		return resultMap;
	}

	
}
