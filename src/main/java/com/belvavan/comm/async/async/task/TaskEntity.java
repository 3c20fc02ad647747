/*
 * Base for the tasks a caller writes: subclasses supply call() and may set the status inside it,
 * while name and status are plain fields with no locking.
 */
package com.belvavan.comm.async.async.task;

/**
* <p>任务实体: the unit of work a caller writes; the status "OK" marks the work done.</p>
*/
public abstract class TaskEntity<V> implements Task<V> {

	private String name;//任务名称
	private String status;//任务状态

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
