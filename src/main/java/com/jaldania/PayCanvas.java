/*
 * Draws a full-screen dialog whose text, soft-key labels, sizes and scroll position all live in a
 * PayTool, and turns key and touch input into scroll steps or confirm and cancel actions.
 * keyPressed folds the many soft-key codes into 126 or 127 or a game action, scrolls, then acts
 * based on the value of PayTool.a_8(). run keeps repainting while PayTool.b_5 holds and shows this
 * canvas on its first repaint. wrapText splits a message into stored lines, and paint draws one
 * page of them starting at the current first line.
 */
package com.jaldania;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class PayCanvas extends Canvas implements Runnable {

	private final PayTool tool;

	/**
	 * True when the device reports key code -6 as DOWN; keyPressed then treats -6 as a down step
	 * rather than the left soft key.
	 */
	private boolean isMotoKeyCode;

	private PayCanvas(PayTool tool) {
		this.tool = tool;

		setFullScreenMode(true);
		try {

			// If getGameAction rejects -6, the exception is swallowed and the flag stays false.
			if (getGameAction(-6) == Canvas.DOWN) {//RIGHT_SOFT=-7,LEFT_SOFT=-6
				isMotoKeyCode = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The task argument is not kept, so this builds the same canvas as the private constructor.
	 */
	PayCanvas(PayTool tool, PayTask task) {
		this(tool);
	}

	/**
	 * A tap in the bottom 20 pixels acts as a soft key: the left third sends -21 and the right
	 * third sends -22. For a width of 240, x from 1 to 79 is left, x from 161 to 239 is right, and
	 * the middle third does nothing.
	 */
	protected final void pointerPressed(final int x, final int y) {
		final int w = getWidth();
		if (y > getHeight() - 20) {
			if (x > 0 && x < w / 3){
				keyPressed(-21);
			}else if (x > (w << 1) / 3 && x < w){
				keyPressed(-22);
			}
				
		}
	}

	// 126 为确认, 127 为取消
	protected final void keyPressed(int keyCode) {
		int action;
		// Right-soft codes and 127 mean cancel, and left-soft codes and 126 mean confirm, unless
		// a_6 is true, which swaps both together. -11 and -8 always cancel. Other keys use their
		// game action, with FIRE becoming confirm.
		switch (keyCode) {
		case -22:
		case -7:
		case 22:
		case 127:
			action = PayTool.a_6(tool) ? 126 : 127;
			break;
		case -21:
		case 21:
		case 126:
			action = PayTool.a_6(tool) ? 127 : 126;
			break;
		case -11:
		case -8:
			action = 127;
			break;
		case -6:
			action = isMotoKeyCode ? Canvas.DOWN : (PayTool.a_6(tool) ? 127 : 126);
			break;
		default:
			action = getGameAction(keyCode) == Canvas.FIRE ? 126 : getGameAction(keyCode);
			break;
		}

		// Scrolling uses the same bounds paint uses for the first line and the page size. With 10
		// lines and 4 per page, down is allowed while the first line is 5 or less.
		if (action == Canvas.DOWN) {
			if (PayTool.a_7(tool) + PayTool.b_4(tool) < PayTool.c(tool))
				PayTool.d(tool);
		} else if (action == Canvas.UP
				&& PayTool.a_7(tool) >0 ) {
			PayTool.e(tool);
		}

		// A scroll action is neither 126 nor 127, so the same key never both scrolls and confirms.
		// Values 2 and 3 ignore input; 4 and 7 react only to confirm.
		switch (PayTool.a_8()) {
		case 0:
		case 5:
			if (action == 126) {
				PayTool.a(tool,(byte) 2);
				PayTool.c_2(tool);
			} else if (action == 127)
				PayTool.a(tool,false);
			break;
		case 1:
		case 6:
			if (action == 126) {
				PayTool.a(tool,(byte) 3);
				PayTool.d_2(tool);
			} else if (action == 127)
				PayTool.a(tool,false);
			break;
		case 2:
		case 3:
			break;
		case 4:
			if (action == 126)
				PayTool.a(tool,true);
			break;
		case 7:
			if (action == 126) {
				PayTool.e_2(tool);
			}
			break;
		}

	}

	/**
	 * The canvas size is written into the tool on every paint, so f and g follow rotation or
	 * resizing. The layout is a white 24-pixel top bar, a black body, and a 20-pixel bottom bar
	 * for the soft-key labels.
	 */
	protected final void paint(final Graphics g) {
		PayTool.a(tool,getWidth());
		PayTool.b(tool,getHeight());

		PayTool.a_9(tool)[2] = PayTool.f(tool);
		PayTool.a_9(tool)[3] = PayTool.g(tool);

		g.setFont(PayTool.a_10(tool));

		g.setColor(0xffffff);
		g.fillRect(0, 0, PayTool.f(tool), PayTool.g(tool));

		g.setColor(0);
		g.fillRect(0, 24, PayTool.f(tool),PayTool.g(tool) - 24
				- 20);

		if (PayTool.a_11(tool) != null) {
			g.drawImage(PayTool.a_11(tool), PayTool.f(tool) >> 1, PayTool.g(tool) >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}

			
			
		if (PayTool.c_3(tool) != null) {
			PayTool.a(tool,g, PayTool.c_3(tool), PayTool.f(tool) >> 1, 22, Graphics.HCENTER | Graphics.BOTTOM,PayTool.h(tool), PayTool.i(tool));
		}
		// The labels swap corners when a_6 is true, which matches the soft-key swap in keyPressed.
		if ((PayTool.a_6(tool) ? PayTool.d_3(tool): PayTool.e_3(tool)) != null) 
			PayTool.a(tool,g, (PayTool.a_6(tool) ? PayTool.d_3(tool) : PayTool.e_3(tool)), 2, PayTool.g(tool) - 2,Graphics.LEFT | Graphics.BOTTOM, PayTool.j(tool), PayTool.k(tool));
		if ((PayTool.a_6(tool) ? PayTool.e_3(tool) : PayTool.d_3(tool)) != null) 
			PayTool.a(tool,g, (PayTool.a_6(tool) ? PayTool.e_3(tool) : PayTool.d_3(tool)), PayTool.f(tool) - 2, PayTool.g(tool) - 2,Graphics.RIGHT | Graphics.BOTTOM, PayTool.j(tool), PayTool.k(tool));

		g.setColor(0xffffff);

		int y = 26;
		// Drawing stops at the total line count, after one page, or at the first null entry,
		// whichever comes first. Blank lines from repeated newlines are empty strings, not nulls,
		// so they still take up a row.
		for (int i = PayTool.a_7(tool); (i < PayTool.c(tool))&& i < PayTool.a_7(tool) + PayTool.b_4(tool) && PayTool.a_12(tool)[i] != null; i++) {
			PayTool.a(tool, g, PayTool.a_12(tool)[i], PayTool.f(tool) >> 1, y,Graphics.HCENTER | Graphics.TOP, PayTool.l(tool), PayTool.m(tool));

			y += PayTool.n(tool);
		}


		// Arrows are drawn when more lines lie above or below the current page.
		if (PayTool.a_7(tool)  > 0)
			PayTool.a(tool,g, true, PayTool.l(tool), PayTool.m(tool));
		if ((PayTool.a_7(tool) + PayTool.b_4(tool) )< PayTool.c(tool))
			PayTool.a(tool,g, false, PayTool.l(tool), PayTool.m(tool));
		
	}

	/**
	 * Each pass repaints only when a_13 is below the current time minus b_6. The Display is
	 * fetched and this canvas made current once, on the first such pass, and then it repaints
	 * every 100 ms.
	 */
	public final void run() {
		while (PayTool.b_5(tool)) {
			if (PayTool.a_13(tool) < System.currentTimeMillis() - PayTool.b_6(tool)) {
				if (PayTool.a_14(tool) == null) {
					PayTool.a(tool,Display.getDisplay(PayTool.a_15(tool)));
					PayTool.a_14(tool).setCurrent(this);
				}

				repaint();
				serviceRepaints();

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			}
		}
	}

	/**
	 * Resets the view to the first line and sets the page size to the body height divided by the
	 * line height. For a 320-pixel screen and 16-pixel lines, that is 276 / 16 = 17 lines.
	 */
	static void wrapText(final PayCanvas p,
			final String text) {
		final PayTool tool = p.tool;
		PayTool.c(tool,0);
		PayTool.d(tool,(p.getHeight() - 24 - 20)
				/ PayTool.n(tool));

		for (int i = 0; i < PayTool.a_12(tool).length; ++i)
			PayTool.a_12(tool)[i] = null;

		// Lines wrap at the screen width minus 12 pixels, found by adding up character widths; for
		// a width of 240 that is 228 pixels.
		final int width = p.getWidth() - 12;

		int next = 0;
		int adv = 0;
		final int num = text.length();

		final char[] ch = text.toCharArray();
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < num; ++i) {
			final char cur = ch[i];
			if (cur == '\n') {
				adv = 0;

				PayTool.a_12(tool)[next++] = sb.toString();
				sb.setLength(0);
			} else {
				final int c = PayTool.a_10(tool).charWidth(cur);
				adv += c;
				// The character that overflows starts the next line, so its width becomes the new
				// running total.
				if (adv > width) {
					adv = c; 
					PayTool.a_12(tool)[next++] = sb.toString();
					sb.setLength(0);
					sb.append(cur);
				} else
					sb.append(cur);
			}
		}

		// Keeps the last unfinished line. An empty text leaves the line count at 0.
		if (sb.length() > 0) {
			PayTool.a_12(tool)[next++] = sb.toString();
			sb.setLength(0);
		}

		PayTool.e(tool,next);

	}
}
