/*
 * Two callbacks with no arguments: one for success, one for failure.
 */
package com.jaldania;

public interface PayListener {
	public void onSuccess();
	
	public void onFailed();
}
