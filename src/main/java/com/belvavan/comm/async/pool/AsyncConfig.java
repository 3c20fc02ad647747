/*
 * Holds pool settings in static fields shared by every instance, so each constructor call
 * overwrites the values that all instances and AsyncThreadPool.init read. The semaphores are per
 * instance and are each sized to workThreadNum. Defaults derive from the CPU count: with 4
 * processors, workThreadNum is 9 and callbackThreadNum is 8.
 */
package com.belvavan.comm.async.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
* <p> 异步线程池配置类</p>
*/
public class AsyncConfig {

	/** CPU大小*/
	protected final static int CPU_NUMBER = Runtime.getRuntime().availableProcessors();
	/** 最大排队任务  默认 3000*/
	public static  int MAX_LENTH = 3000;
	/** 任务执行线程池*/
	protected static ExecutorService taskExecutor=null;
	/** 回调函数执行线程池*/
	protected static ExecutorService callBackExecutor=null;
	/**  任务回调队列*/
	protected static BlockingQueue<Runnable> callBackQueue=null;
	/**  任务执行排队队列*/
	protected static BlockingQueue<Runnable> taskQueue=null;
	
	/**  最大任务缓存任务数  默认 4000 */
	protected static int maxCacheJob = 4000;
	/**  提交任务使用的最大超时等待时间,默认为0ms ,设置为0的时候可能部分任务会被丢弃 */
	protected static long addWorkWaitTime = 0L;
	/**  任务线程数  默认为 CPU个数*2+1 */
	protected static int workThreadNum = CPU_NUMBER * 2 + 1;
	/**  回调线程数  默认为 CPU个数*2 */
	protected static int callbackThreadNum = CPU_NUMBER * 2 ;
	
	/**  关闭taskExecutor时等待任务自动执行完成的时间 建议在3秒以上 默认为3000ms */
	protected static long closeServiceWaitTime = 3000;
	
	
	
	
	//信号量 
    protected Semaphore clientSemaphore = null;
    protected Semaphore serverSemaphore = null;
	protected Semaphore nioClientSemaphore = null;
	protected Semaphore nioServerSemaphore = null;


    /**
     * totalWork is incremented by AsyncThreadPool.execute after a successful hand-off, and
     * callBackNum by AsyncTaskCallBack.run after apply returns.
     */
    public final static AtomicLong totalWork = new AtomicLong(0);  //input work num
    public final static AtomicLong executeWorkNum = new AtomicLong(0);  //execute work num  
    public final static AtomicLong callBackNum = new AtomicLong(0);  //callback num 
    
    

    
    
	
	/**
	 * maxCacheWork becomes maxCacheJob, which init uses as the capacity of taskQueue.
	 */
	public AsyncConfig(int maxCacheWork, long addWorkWaitTime, int workThreadNum, int callBackThreadNum,
			long closeServiceWaitTime) {
		super();
		AsyncConfig.maxCacheJob = maxCacheWork;
		AsyncConfig.addWorkWaitTime = addWorkWaitTime;
		AsyncConfig.workThreadNum = workThreadNum;
		AsyncConfig.callbackThreadNum = callBackThreadNum;
		AsyncConfig.closeServiceWaitTime = closeServiceWaitTime;
		//信号量
		this.clientSemaphore = new Semaphore(workThreadNum);
		this.serverSemaphore = new Semaphore(workThreadNum);
		this.nioClientSemaphore = new Semaphore(workThreadNum);
		this.nioServerSemaphore = new Semaphore(workThreadNum);
	}


   
    
	
}
