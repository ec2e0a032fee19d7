/*
 * A menu screen holding a title, an ordered item list with one selected index and a scroll offset,
 * and two soft-key page actions. Key codes become selection moves, posted actions or a switch to a
 * freshly built page. getMenuPage reads a page from a resource of 16-bit values and passes it to
 * the static sm_menuCustomizer, which getMenuPage and paint call without a null check, so it must
 * be set first. Layout and colours come from the m_fbbValues and m_fbaValues tables. Item
 * positions are summed afresh on each use rather than cached.
 */
package com.cydevan.rtool.mobile.ui;

import com.cydevan.rtool.mobile.CanvasController;
import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.Resources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu page: a title, a list of items with one selected, and two page actions on the soft keys.
 * Pages are read from menu resources by getMenuPage and finished by sm_menuCustomizer.
 *
 * Layout values (FBB): 7 title offset, 11 gap under the title, 13 visible content height, 14 item
 * spacing. Colours (FBA): 12 disabled item, 15 selected item.
 */
public class MenuPage extends CanvasController
{
	public static MenuCustomizer sm_menuCustomizer;

	// width the item texts are wrapped to, and the space between their lines
	public static final int ITEM_WIDTH = 220;
	public static final int LINE_SPACING = 2;

	// page actions other than posting an action: activate the selected item, open the target page
	public static final int ACTION_ACTIVATE_ITEM = -2;
	public static final int ACTION_OPEN_PAGE = -3;

	private static final int COLOR_TEXT = 0xFFFFFF;

	public int m_pageId = -1;

	private String m_title;

	private Vector m_items = new Vector();
	/**
	 * The selection index is kept within the list by removeItem and setSelectedItem, but
	 * insertions do not move it.
	 */
	private int m_selectedIndex = 0;
	/**
	 * The scroll offset is in content coordinates: the distance from the first item's top to the
	 * top of the visible window.
	 */
	private int m_scrollY = 0;

	/**
	 * Both tables start as zeros, so any entry left unset means a zero offset, gap, spacing,
	 * visible height or black colour.
	 */
	private int[] m_fbbValues = new int[16];
	private int[] m_fbaValues = new int[16];

	private String[] m_pageActionLabels = new String[2];
	private int[] m_pageActions = {-1, -1};
	private int[] m_pageActionTargets = {-1, -1};
	private boolean m_pageActionLabelsVisible = true;

	/**
	 * Builds a fresh page from menu resource id: page id, title text, item count, then per item
	 * its text, action and target page, then per soft key its label text, action and target page.
	 */
	public static MenuPage getMenuPage(int id)
	{
		MenuPage page = new MenuPage();

		try
		{
			// DataInputStream.readShort reads big-endian signed 16-bit values, so ids of -1 read
			// back as negative.
			DataInputStream data = new DataInputStream(new ByteArrayInputStream((byte[]) Resources.cacheResource(id)));

			page.m_pageId = data.readShort();

			int title = data.readShort();
			// A negative title id leaves m_title null, and paint then draws no title.
			if (title >= 0)
			{
				page.setTitle(Resources.getText(title), -1);
			}

			// The item count is counted down; a zero or negative count gives a page with no items.
			for (int i = data.readShort(); i > 0; i--)
			{
				MenuItem item = new MenuItem(Resources.getText(data.readShort()), -1, page);
				item.action = data.readShort();
				item.target = data.readShort();
				page.addItem(item);
			}

			for (int i = 0; i < 2; i++)
			{
				int label = data.readShort();
				// Java evaluates arguments left to right, so the action is read before the target,
				// matching their order in the resource.
				page.setPageAction(i, (label >= 0) ? Resources.getText(label) : null, data.readShort(), data.readShort(), true);
			}
		}
		catch (IOException e)
		{
			// the page keeps what was read
		}

		// The id is the one read from the resource, or -1 if reading failed before it.
		sm_menuCustomizer.prepareMenuPage(page, page.m_pageId);

		return page;
	}

	/**
	 * @param image title sprite, -1 for none (no page of this build has one)
	 */
	public void setTitle(String title, int image)
	{
		m_title = title;
	}

	/**
	 * @param index 0 for the left soft key, 1 for the right
	 * @param action action to post, ACTION_ACTIVATE_ITEM, or ACTION_OPEN_PAGE for the target
	 * @param showLabel whether the label is shown as the soft key label
	 */
	public void setPageAction(int index, String label, int action, int target, boolean showLabel)
	{
		m_pageActionLabels[index] = label;
		m_pageActions[index] = action;
		m_pageActionTargets[index] = target;

		// The label is stored even when hidden, so setPageActionLabelsVisible(true) can show it
		// later.
		setSoftkeyLabel((showLabel && m_pageActionLabelsVisible) ? label : null, index);
	}

	public void setPageActionLabelsVisible(boolean visible)
	{
		m_pageActionLabelsVisible = visible;

		// Turning labels back on shows both stored labels, including one set with showLabel false.
		for (int i = 0; i < 2; i++)
		{
			setSoftkeyLabel(visible ? m_pageActionLabels[i] : null, i);
		}
	}

	public void addItem(MenuItem item)
	{
		m_items.addElement(item);
	}

	public void addItem(MenuItem item, int index)
	{
		// The selection index is not shifted. With [A,B,C] and C selected, inserting at 0 leaves
		// index 2 on B.
		m_items.insertElementAt(item, index);
	}

	public void removeItem(int index)
	{
		m_items.removeElementAt(index);

		// Removing the selected last item selects the new last one; an empty list keeps 0. The
		// scroll offset is left as it was.
		if (m_selectedIndex >= m_items.size())
		{
			m_selectedIndex = Math.max(m_items.size() - 1, 0);
		}
	}

	public MenuItem getItemAt(int index)
	{
		return (MenuItem) m_items.elementAt(index);
	}

	public int getItemCount()
	{
		return m_items.size();
	}

	public int getSelectedIndex()
	{
		return m_selectedIndex;
	}

	/**
	 * Selects an item and scrolls it into view: its bottom when it comes from below, its top when
	 * it is taller than the visible area.
	 */
	public void setSelectedItem(int index)
	{
		// An out-of-range index is ignored, so moving past either end leaves the selection in
		// place.
		if (index < 0 || index >= m_items.size())
		{
			return;
		}

		m_selectedIndex = index;

		int top = getItemTop(index);
		int bottom = top + getItemAt(index).content.m_height;

		// For example, with a visible height of 100, a scroll of 0 and an item at 150 with height
		// 40, the bottom 190 passes 100 and the scroll becomes min(150, 90) = 90. An item of
		// height 120 at 150 gives min(150, 170) = 150, which aligns its top.
		if (top < m_scrollY)
		{
			m_scrollY = top;
		}
		else if (bottom > m_scrollY + getContentVisibleHeight())
		{
			m_scrollY = Math.min(top, bottom - getContentVisibleHeight());
		}
	}

	public int getFBBValue(int index)
	{
		return m_fbbValues[index];
	}

	public void setFBBValue(int index, int value)
	{
		m_fbbValues[index] = value;
	}

	public void setFBAValue(int index, int value)
	{
		m_fbaValues[index] = value;
	}

	public int getTitleHeight()
	{
		// The title offset is added both above and below the font height.
		return ContentItem.FONT.getHeight() + (m_fbbValues[7] << 1);
	}

	// y of an item's top within the content
	private int getItemTop(int index)
	{
		int top = 0;

		for (int i = 0; i < index; i++)
		{
			// getItemTop(size) therefore includes one trailing item spacing, which
			// getContentHeight subtracts.
			top += getItemAt(i).content.m_height + m_fbbValues[14];
		}

		return top;
	}

	public int getContentHeight()
	{
		return m_items.isEmpty() ? 0 : getItemTop(m_items.size()) - m_fbbValues[14];
	}

	public int getContentVisibleHeight()
	{
		// Content shorter than entry 13 sets the visible height to its own height, so no item ever
		// counts as out of view.
		return Math.min(getContentHeight(), m_fbbValues[13]);
	}

	public int getScrollY()
	{
		return m_scrollY;
	}

	public void paint(Graphics g)
	{
		// The content area starts below the title plus the gap from entry 11.
		int areaY = getTitleHeight() + m_fbbValues[11];
		int areaHeight = m_fbbValues[13];

		g.setColor(0x000000);
		g.fillRect(0, 0, sm_screenWidth, sm_screenHeight);

		sm_menuCustomizer.drawMenuBackground(g, this, 0, areaY, sm_screenWidth, areaHeight);

		g.setFont(ContentItem.FONT);

		if (m_title != null)
		{
			g.setColor(COLOR_TEXT);
			g.drawString(m_title, sm_screenWidth >> 1, m_fbbValues[7], Graphics.HCENTER | Graphics.TOP);
		}

		int[] clip = new int[4];

		// Items are drawn only when Core.cutClip returns true; the rectangle it left in clip is
		// set back as the clip afterwards.
		if (Core.cutClip(g, 0, areaY, sm_screenWidth, areaHeight, clip))
		{
			// content shorter than the area is centered in it
			int y = areaY + ((areaHeight - getContentVisibleHeight()) >> 1) - m_scrollY;

			for (int i = 0; i < m_items.size(); i++)
			{
				MenuItem item = getItemAt(i);

				if (i == m_selectedIndex)
				{
					sm_menuCustomizer.drawMenuSelectionMarker(g, this, item, (sm_screenWidth - ITEM_WIDTH) >> 1, y, ITEM_WIDTH, item.content.m_height);
					// Set after the marker call, so the marker's drawing cannot leave its colour
					// on the text. A selected disabled item also gets this colour.
					g.setColor(m_fbaValues[15]);
				}
				else
				{
					g.setColor(item.enabled ? COLOR_TEXT : m_fbaValues[12]);
				}

				item.content.paint(g, sm_screenWidth >> 1, y);

				y += item.content.m_height + m_fbbValues[14];
			}

			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
	}

	public void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
			// up, down
			case 1:
			case 2:
			{
				moveSelection(keyCode == 1 ? -1 : 1);
			}
			break;

			// fire
			case 7:
			{
				activateSelectedItem();
			}
			break;

			// left, right soft key
			case 5:
			case 6:
			{
				// 0 is the left soft key and 1 the right.
				int index = keyCode - 5;

				if (m_pageActions[index] == ACTION_ACTIVATE_ITEM)
				{
					activateSelectedItem();
				}
				else if (m_pageActions[index] >= 0)
				{
					Core.postAction(m_pageActions[index], this);
				}
				else
				{
					// Every other negative action, including -1 and ACTION_OPEN_PAGE, lands here;
					// with a target of -1 the key does nothing.
					openPage(m_pageActionTargets[index]);
				}
			}
			break;

			default:
			break;
		}
	}

	/**
	 * Scrolls through a selected item that does not fit the visible area line by line before the
	 * selection moves on.
	 */
	private void moveSelection(int direction)
	{
		if (m_items.isEmpty())
		{
			return;
		}

		ContentItem content = getItemAt(m_selectedIndex).content;
		int top = getItemTop(m_selectedIndex);
		int bottom = top + content.m_height;
		int step = content.getLineHeight();

		if (direction > 0 && bottom > m_scrollY + getContentVisibleHeight())
		{
			// For example, with a visible height of 100, an item from 0 to 160 and a line height
			// of 18, each down press scrolls by 18 until the scroll stops at 60. The next press
			// moves the selection on.
			m_scrollY = Math.min(m_scrollY + step, bottom - getContentVisibleHeight());
		}
		else if (direction < 0 && top < m_scrollY)
		{
			m_scrollY = Math.max(m_scrollY - step, top);
		}
		else
		{
			// At either end of the list setSelectedItem ignores the index, so the key has no
			// effect.
			setSelectedItem(m_selectedIndex + direction);
		}
	}

	private void activateSelectedItem()
	{
		if (m_items.isEmpty())
		{
			return;
		}

		MenuItem item = getItemAt(m_selectedIndex);

		if (!item.enabled)
		{
			return;
		}

		if (item.action >= 0)
		{
			// Item actions are posted with the item as source, and page actions with the page.
			Core.postAction(item.action, item);
		}
		else
		{
			openPage(item.target);
		}
	}

	// called from key handlers, so the change is not waited for
	private void openPage(int menuResource)
	{
		if (menuResource >= 0)
		{
			// Each open builds a new page from its resource, so it starts with the first item
			// selected and no scroll.
			Core.setCanvasController(getMenuPage(menuResource), false);
		}
	}

	public void mainLoopIteration(int timePassed)
	{
		try
		{
			// a menu needs no more than about twenty frames a second
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
		}
	}
}
