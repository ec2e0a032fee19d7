/*
 * Drives PayTool's pay screen inside a small example MIDlet run headless. start shows the canvas,
 * press sends keys through the emulator, and the listener records which outcome PayTool reported.
 * The test reads PayTool's state, scroll position and lines through its package-level accessors.
 */
package com.jaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PayToolTest {

	/**
	 * Volatile because the listener is called on a thread other than the test's.
	 */
	private volatile String heard;

	private final PayListener listener = new PayListener() {
		public void onSuccess() {
			heard = "onSuccess";
		}

		public void onFailed() {
			heard = "onFailed";
		}
	};

	@BeforeClass
	public static void startEmulator() {
		System.setProperty("java.awt.headless", "true");
		new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclassloader", "system", "com.jaldania.PayExample" })).start();
		waitFor(() -> PayExample.midlet != null && display().getCurrent() != null);
	}

	@Test
	public void promptScrollsFailsUnpaidAndCancels() {
		final StringBuffer prompt = new StringBuffer();
		// Thirty lines, more than the body shows, so the text can scroll.
		for (int i = 0; i < 30; i++)
			prompt.append(i).append(" 信息费2元，由短信收取。\n");
		final PayTool tool = new PayTool(PayExample.midlet, prompt.toString(), false, listener);
		start(tool);
		assertEquals(0, PayTool.a_8());
		// The prompt is split into lines at its newlines, which drop out of the joined text.
		assertEquals(prompt.toString().replace("\n", ""), text(tool));
		assertTrue(PayTool.c(tool) > PayTool.b_4(tool));

		final PayCanvas canvas = PayTool.a_5(tool);
		final int w = canvas.getWidth();
		final Image shot = Image.createImage(w, canvas.getHeight());
		canvas.paint(shot.getGraphics());
		final int[] titleBar = new int[w * 24];
		// The top 24 rows of an off-screen paint must hold at least one pixel that is not white.
		shot.getRGB(titleBar, 0, w, 0, 0, w, 24);
		boolean titled = false;
		for (int i = 0; i < titleBar.length; i++)
			titled |= (titleBar[i] & 0xffffff) != 0xffffff;
		assertTrue(titled);

		press(canvas.getKeyCode(Canvas.DOWN));
		waitFor(() -> PayTool.a_7(tool) == 1);
		press(canvas.getKeyCode(Canvas.UP));
		waitFor(() -> PayTool.a_7(tool) == 0);

		// With swapKeys false, the left soft key confirms; the unpaid send fails, which leads to
		// state 6 and the b_3 text.
		press(-6);
		waitFor(() -> PayTool.a_8() == 6);
		assertEquals(PayTool.b_3(tool), text(tool));

		// Right soft cancels from the failure state and restores the previous screen.
		press(-7);
		waitFor(() -> "onFailed".equals(heard) && display().getCurrent() != canvas);
	}

	@Test
	public void paidWhenTheTestSaysSo() {
		final PayTool tool = new PayTool(PayExample.midlet, "信息费2元。", true, listener);
		// The tool is marked paid, and swapKeys is true, so the right soft key confirms.
		PayTool.setPaid(tool);
		start(tool);
		press(-7);
		waitFor(() -> PayTool.a_8() == 4);
		assertEquals(PayTool.a_4(tool), text(tool));
		press(-7);
		waitFor(() -> "onSuccess".equals(heard));
	}

	private static void start(final PayTool tool) {
		tool.start();
		waitFor(() -> PayTool.a_5(tool) != null && display().getCurrent() == PayTool.a_5(tool));
	}

	private static String text(final PayTool tool) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < PayTool.c(tool); i++)
			sb.append(PayTool.a_12(tool)[i]);
		return sb.toString();
	}

	private static Display display() {
		return Display.getDisplay(PayExample.midlet);
	}

	private static void press(final int keyCode) {
		// Goes through the emulator's display access, so the key reaches whatever screen is
		// current.
		MIDletBridge.getMIDletAccess(PayExample.midlet).getDisplayAccess().keyPressed(keyCode);
	}

	private static void waitFor(final BooleanSupplier done) {
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}
}
