/*
 * Wraps UUID.randomUUID so callers get a 36-character random id string.
 */
package com.belvavan.util;

import java.util.UUID;

/**
 * Ids for tasks.
 */
public class UUIDUtil {

	/**
	 * A fresh random id at each call.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
