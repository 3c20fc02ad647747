/*
 * Runs a TaskEntity's call on its own thread and records the outcome in volatile flags that other
 * threads can poll. runOver is set when the entity's status is "OK" or the result is non-null, and
 * ifException is set when call throws. isIfTimeout measures the time since run began against
 * timeout and reports false until run has started. The uuid, either passed in or generated, is the
 * key AsyncThreadPool uses to register this processor in AsyncHandler's result map.
 */
package com.belvavan.comm.async.async.task;

import com.belvavan.comm.async.pool.AsyncConfig;
import com.belvavan.util.UUIDUtil;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*异步线程执行类
*/
@SuppressWarnings("rawtypes")
public class TaskProcessor extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(TaskProcessor.class);
	private TaskEntity<Object> task;
	private Timer timer;
	private TimeoutTask timeoutTask;
	private Object notfyObject;//同步锁的触发对象
	private Object resultObject = null;
    private AsyncConfig asyncConfig;
    private String uuid;//当前线程标示
    private long timeout;//超时时间
    private volatile boolean ifTimeout =false;
    private volatile  boolean runOver = false;
    private volatile  boolean ifException = false;
	private volatile long beginTime;
	private volatile boolean ifRun = false;
	public TaskProcessor(TaskEntity<Object> task, long timeout, Object notfyObject, AsyncConfig asyncConfig, String uuid) {
		this.task=task;
		this.notfyObject = notfyObject;
		this.asyncConfig = asyncConfig;
		this.uuid=uuid;
		this.timeout=timeout;
	}
	public TaskProcessor(TaskEntity<Object> task, long timeout, Object notfyObject, AsyncConfig asyncConfig) {
		this.task=task;
		this.notfyObject = notfyObject;
		this.asyncConfig = asyncConfig;
		this.uuid=UUIDUtil.getUUID();
		this.timeout=timeout;
	}
	@Override
	public void run() {
		// beginTime is written before ifRun, and both are volatile, so a thread that sees ifRun
		// true also sees the start time.
		beginTime = System.currentTimeMillis();
		ifRun = true;
		try {
			   resultObject = task.call();//线程执行方法
			   // Putting the literal first means a null status compares false instead of throwing.
			   if("OK".equals(task.getStatus())){
				   logger.info("async\u951b?-------------\u6769\u612f\ue511\u7f01\u64b4\u6f6b\u6769\u65bf\u6d16\u951b\u4f8a\u7d12\u951b?--------------");
				   runOver = true;
			   }
			   // A non-null result also counts as finished, so a call that returns null without an
			   // "OK" status leaves runOver false.
			   if(resultObject != null){//异步线程操作已完成
				   runOver = true;
			   }
			
		} catch (Exception e) {
			// The task threw: runOver stays false.
			ifException = true;
			e.printStackTrace();
		}
		
	}
	public Timer getTimer() {
		return timer;
	}
	public TimeoutTask getTimeoutTask() {
		return timeoutTask;
	}
	public Object getNotfyObject() {
		return notfyObject;
	}
	public void setNotfyObject(Object notfyObject) {
		this.notfyObject = notfyObject;
	}
	public Object getResultObject() {
		return resultObject;
	}
	public void setResultObject(Object resultObject) {
		this.resultObject = resultObject;
	}
	public TaskEntity<Object> getTask() {
		return task;
	}
	public void setTask(TaskEntity<Object> task) {
		this.task = task;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public boolean isIfTimeout() {
		if(ifRun){//判断线程运行后的时间
			// Example: beginTime 1000, now 1600 and timeout 500 give 600 > 500, so the result is
			// true; an elapsed time equal to timeout is not yet a timeout.
			ifTimeout = (System.currentTimeMillis()-beginTime)>timeout;
		}else{
			ifTimeout = false;
		}
		return ifTimeout;
	}
	public void setIfTimeout(boolean ifTimeout) {
		this.ifTimeout = ifTimeout;
	}
	public boolean isRunOver() {
		return runOver;
	}
	public void setRunOver(boolean runOver) {
		this.runOver = runOver;
	}
	public boolean isIfException() {
		return ifException;
	}
	public void setIfException(boolean ifException) {
		this.ifException = ifException;
	}
	
	public long getRunTime(){
		// Before run has started, beginTime is 0, so this returns the whole current epoch time in
		// milliseconds.
		return System.currentTimeMillis()-beginTime;
	}
	
	
	
}
