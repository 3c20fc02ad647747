/*
 * Weight levels LOW 1, MIDDLE 5 and HIGH 9, read back through getValue.
 */
package com.belvavan.comm.async.async.task;

/**
* <p>任务权重</p>
*/
public enum TaskWeight {
	  LOW(1),
	  MIDDLE(5),
	  HIGH(9);

	  private int value=0; 
	  
	  private TaskWeight(int value) { 
		     this.value = value; 
	  }
	  
	  public int getValue() { 
		     return value; 
		}

}
