/*
 * Lays out a text once, at construction, into lines that fit a pixel width in one fixed bold
 * system font. It also records the total height and the widest line, which menu code uses to place
 * and scroll items. paint only draws the stored lines.
 */
package com.cydevan.rtool.mobile.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text laid out in lines: broken at every '#' and wrapped, one character at a time, to the
 * width it is given.
 */
public class ContentItem
{
	public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public String[] m_lines;

	// total height of the lines, with the line spacing between them
	public int m_height;

	// width of the widest line in pixels
	public int m_widestLine;

	// sprite shown with the text, or -1 for none
	public int m_image = -1;

	private int m_lineSpacing;

	public ContentItem(String text, int width, int lineSpacing)
	{
		m_lineSpacing = lineSpacing;

		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;

		// The loop runs one step past the end and treats that step as '#', so the last line is
		// always stored. For example, "a#b" gives ["a","b"], "a#" gives ["a",""], and an empty
		// text gives one empty line.
		for (int i = 0; i <= text.length(); i++)
		{
			char c = (i < text.length()) ? text.charAt(i) : '#';

			if (c == '#')
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}

			int charWidth = FONT.charWidth(c);

			// a character that would pass the width starts a new line
			if (lineWidth + charWidth > width && line.length() > 0)
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}

			line.append(c);
			lineWidth += charWidth;

			// The widest line can exceed width only when a single character is wider than width.
			if (lineWidth > m_widestLine)
			{
				m_widestLine = lineWidth;
			}
		}

		m_lines = new String[lines.size()];
		lines.copyInto(m_lines);

		// There is no spacing after the last line. With a font height of 16 and a spacing of 2,
		// two lines give 2*18-2 = 34.
		m_height = m_lines.length * getLineHeight() - m_lineSpacing;
	}

	public int getLineHeight()
	{
		return FONT.getHeight() + m_lineSpacing;
	}

	// draws the lines centered on x, from y down
	public void paint(Graphics g, int x, int y)
	{
		g.setFont(FONT);

		for (int i = 0; i < m_lines.length; i++)
		{
			// Each line is centred on x, one line pitch below the last; m_image is not drawn here.
			g.drawString(m_lines[i], x, y + i * getLineHeight(), Graphics.HCENTER | Graphics.TOP);
		}
	}
}
