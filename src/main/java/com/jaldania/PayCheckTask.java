/*
 * Runs a check through PayTool on its own thread, then rewraps the canvas text and passes byte 4
 * to the tool. On an exception it does the same when a_2 exceeds 3; otherwise it shows b_3's text
 * and passes byte 6.
 */
package com.jaldania;

final class PayCheckTask extends Thread {
	private final PayTool tool;

	PayCheckTask(final PayTool tool) {
		this.tool = tool;
	}

	public final void run() {
		try {
			PayTool.a(tool,true, PayTool.a_2(tool)==3);

			PayTool.a_3((byte) 3);
			PayTool.b(tool);
			PayCanvas.wrapText(PayTool.a_5(tool), PayTool.a_4(tool));
			PayTool.a(tool,(byte) 4);
		} catch (final Exception e) {
			if(PayTool.a_2(tool)>3){
				PayTool.a_3((byte) 3);
				PayTool.b(tool);
				PayCanvas.wrapText(PayTool.a_5(tool), PayTool.a_4(tool));
				PayTool.a(tool,(byte) 4);
			}else{
			PayCanvas.wrapText(PayTool.a_5(tool), PayTool.b_3(tool));
			PayTool.a(tool,(byte) 6);
			PayTool.b(tool);
			}
		}
	}
}
