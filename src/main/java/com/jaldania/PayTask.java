/*
 * Thread that only runs PayTool.a on the tool it was given.
 */
package com.jaldania;

final class PayTask extends Thread{
	
	private final PayTool tool;
	
	PayTask(PayTool tool) {
		this.tool = tool;
	}
	
	public final void run() {
		PayTool.a(tool);
	}
}
