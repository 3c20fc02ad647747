/*
 * Contract for a named unit of work whose call returns a V or throws.
 */
package com.belvavan.comm.async.async.task;

public interface Task<V> {
	
   public V call() throws Exception;
   
   public String getName();
   
   
}
