/*
 * Stand-in for the payment SDK's core. Its SMS billing service cannot be reached here, so the
 * send step always answers unpaid; only a test may mark a tool paid (setPaid).
 */
package com.jaldania;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PayTool {

	private static final String TITLE = "短信购买";
	private static final String SUCCESS = "购买成功！感谢您的支持，请按确认返回游戏。";
	private static final String FAILURE = "购买失败，短信未能发送。按确认重试，按取消返回。";
	private static final String CONFIRM = "确认";
	private static final String CANCEL = "取消";

	private static volatile byte state;

	private final MIDlet midlet;
	private final String prompt;
	private final boolean swapKeys;
	private final PayListener listener;

	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private final String[] lines = new String[64];
	private final int[] screen = new int[4];

	private PayTask task;
	private PayCanvas canvas;
	private Display display;
	private Displayable previous;
	private volatile boolean running;
	private long startTime;
	private int top, visible, count, width, height;
	private String confirmLabel, cancelLabel;
	private volatile boolean paid;
	private int accepted;

	/**
	 * swapKeys true makes the right soft key confirm and the left one cancel.
	 */
	public PayTool(final MIDlet midlet, final String prompt, final boolean swapKeys,
			final PayListener listener) {
		this.midlet = midlet;
		this.prompt = prompt;
		this.swapKeys = swapKeys;
		this.listener = listener;
	}

	/**
	 * Shows the pay screen from a thread of its own; the listener hears the outcome.
	 */
	public void start() {
		task = new PayTask(this);
		task.start();
	}

	/** Only a test calls this: the billing service then accepts the tool's messages. */
	static void setPaid(final PayTool tool) {
		tool.paid = true;
	}

	static void a(final PayTool tool) {
		tool.previous = Display.getDisplay(tool.midlet).getCurrent();
		tool.display = null;
		tool.canvas = new PayCanvas(tool, tool.task);
		a(tool, (byte) 0);
		PayCanvas.wrapText(tool.canvas, tool.prompt);
		tool.startTime = System.currentTimeMillis();
		tool.running = true;
		new Thread(tool.canvas).start();
	}

	static void a(final PayTool tool, final boolean ok) {
		tool.running = false;
		Display.getDisplay(tool.midlet).setCurrent(tool.previous);
		if (ok)
			tool.listener.onSuccess();
		else
			tool.listener.onFailed();
	}

	/**
	 * The SDK sends an SMS to the billing service here. The service cannot be reached, so this
	 * throws unless a test marked the tool paid; both flags make no difference here.
	 */
	static void a(final PayTool tool, final boolean first, final boolean last) throws Exception {
		if (!tool.paid)
			throw new Exception("SMS billing service unreachable");
		tool.accepted++;
	}

	static int a_2(final PayTool tool) {
		return tool.accepted;
	}

	static byte a_8() {
		return state;
	}

	static void a_3(final byte s) {
		state = s;
	}

	static void a(final PayTool tool, final byte s) {
		state = s;
		b(tool);
	}

	/**
	 * Soft-key labels for the state: none while sending or checking, cancel only where the
	 * canvas acts on it.
	 */
	static void b(final PayTool tool) {
		final byte s = state;
		tool.confirmLabel = s == 2 || s == 3 ? null : CONFIRM;
		tool.cancelLabel = s == 0 || s == 1 || s == 5 || s == 6 ? CANCEL : null;
	}

	static void c_2(final PayTool tool) {
		new PayCheckTask(tool).start();
	}

	static void d_2(final PayTool tool) {
		new PayCheckTask(tool).start();
	}

	static void e_2(final PayTool tool) {
		a(tool, false);
	}

	static PayCanvas a_5(final PayTool tool) {
		return tool.canvas;
	}

	static MIDlet a_15(final PayTool tool) {
		return tool.midlet;
	}

	static Display a_14(final PayTool tool) {
		return tool.display;
	}

	static void a(final PayTool tool, final Display display) {
		tool.display = display;
	}

	static boolean b_5(final PayTool tool) {
		return tool.running;
	}

	static long a_13(final PayTool tool) {
		return 100;
	}

	static long b_6(final PayTool tool) {
		return tool.startTime;
	}

	static boolean a_6(final PayTool tool) {
		return tool.swapKeys;
	}

	static int a_7(final PayTool tool) {
		return tool.top;
	}

	static int b_4(final PayTool tool) {
		return tool.visible;
	}

	static int c(final PayTool tool) {
		return tool.count;
	}

	static void c(final PayTool tool, final int top) {
		tool.top = top;
	}

	static void d(final PayTool tool, final int visible) {
		tool.visible = visible;
	}

	static void e(final PayTool tool, final int count) {
		tool.count = count;
	}

	static void d(final PayTool tool) {
		tool.top++;
	}

	static void e(final PayTool tool) {
		tool.top--;
	}

	static String[] a_12(final PayTool tool) {
		return tool.lines;
	}

	static Font a_10(final PayTool tool) {
		return tool.font;
	}

	static int n(final PayTool tool) {
		return tool.font.getHeight() + 4;
	}

	static int[] a_9(final PayTool tool) {
		return tool.screen;
	}

	static void a(final PayTool tool, final int w) {
		tool.width = w;
	}

	static void b(final PayTool tool, final int h) {
		tool.height = h;
	}

	static int f(final PayTool tool) {
		return tool.width;
	}

	static int g(final PayTool tool) {
		return tool.height;
	}

	/** No background art in the stand-in. */
	static Image a_11(final PayTool tool) {
		return null;
	}

	static String c_3(final PayTool tool) {
		return TITLE;
	}

	static String a_4(final PayTool tool) {
		return SUCCESS;
	}

	static String b_3(final PayTool tool) {
		return FAILURE;
	}

	static String e_3(final PayTool tool) {
		return tool.confirmLabel;
	}

	static String d_3(final PayTool tool) {
		return tool.cancelLabel;
	}

	// Colour pairs (text, outline): title, soft keys, body.
	static int h(final PayTool tool) {
		return 0x000080;
	}

	static int i(final PayTool tool) {
		return 0xc0c0ff;
	}

	static int j(final PayTool tool) {
		return 0x000000;
	}

	static int k(final PayTool tool) {
		return 0xc0c0c0;
	}

	static int l(final PayTool tool) {
		return 0xffffff;
	}

	static int m(final PayTool tool) {
		return 0x404040;
	}

	static void a(final PayTool tool, final Graphics g, final String text, final int x, final int y,
			final int anchor, final int colour, final int outline) {
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * A small triangle at the right edge of the body: pointing up at its top, down at its bottom.
	 */
	static void a(final PayTool tool, final Graphics g, final boolean up, final int colour,
			final int outline) {
		final int x = tool.width - 8;
		final int tip = up ? 28 : tool.height - 24;
		final int base = up ? tip + 5 : tip - 5;
		g.setColor(colour);
		g.fillTriangle(x, tip, x - 4, base, x + 4, base);
		g.setColor(outline);
		g.drawLine(x, tip, x - 4, base);
		g.drawLine(x, tip, x + 4, base);
		g.drawLine(x - 4, base, x + 4, base);
	}
}
