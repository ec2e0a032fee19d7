/*
 * A MIDlet that, on its first start, launches PayTool with a fixed prompt and itself as the
 * listener. Either listener callback prints which one ran and then ends the application.
 */
package com.jaldania;

import javax.microedition.midlet.MIDlet;

/**
 * Shows the pay screen once and prints what the listener heard.
 */
public final class PayExample extends MIDlet implements PayListener {

	static PayExample midlet;

	protected void startApp() {
		// startApp runs again after every pause, and the static field keeps a second PayTool from
		// starting.
		if (midlet == null) {
			midlet = this;
			new PayTool(this, "开启完整版，解锁全部赛道和赛车。\n信息费2元，由短信收取，不含通信费。\n按确认购买，按取消返回。", false, this).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}

	public void onSuccess() {
		System.out.println("onSuccess");
		notifyDestroyed();
	}

	public void onFailed() {
		System.out.println("onFailed");
		notifyDestroyed();
	}
}
