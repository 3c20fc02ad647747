/*
 * A TimerTask that, when run, sleeps for timeout milliseconds on the timer's thread and then sets
 * ifTimeout. An interrupt during the sleep leaves ifTimeout false. targetOjbect and runOver are
 * plain holders that callers set and read.
 */
package com.belvavan.comm.async.async.task;

import java.util.TimerTask;

/**
* <p>超时自定义任务类</p>
*/
public class TimeoutTask extends TimerTask {

	private long timeout;//超时时间
	private boolean ifTimeout=false;//是否超时
	private Object targetOjbect;//超时回调的返回对象
	private boolean runOver;//回调是否执行完对象
	public TimeoutTask(long timeout) {
		this.timeout=timeout;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(timeout);
			ifTimeout = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean isIfTimeout() {
		return ifTimeout;
	}

	public Object getTargetOjbect() {
		return targetOjbect;
	}

	public void setTargetOjbect(Object targetOjbect) {
		this.targetOjbect = targetOjbect;
	}

	public boolean isRunOver() {
		return runOver;
	}

	public void setRunOver(boolean runOver) {
		this.runOver = runOver;
	}

	
	
	

}
