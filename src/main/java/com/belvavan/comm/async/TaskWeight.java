/*
 * Three weight levels, LOW, MIDDLE and HIGH, each carrying the int value 1, 5 or 9.
 */
package com.belvavan.comm.async;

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
