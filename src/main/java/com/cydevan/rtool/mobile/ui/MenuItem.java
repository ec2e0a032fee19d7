/*
 * Pairs an item's text with the page that owns it. The text is laid out at once into a ContentItem
 * wrapped to MenuPage.ITEM_WIDTH, so the page can sum item heights for layout and scrolling.
 */
package com.cydevan.rtool.mobile.ui;

/**
 * One item of a menu page: its text, and what activating it does (post its action, or open the
 * target page).
 */
public class MenuItem
{
	public MenuPage page;

	public ContentItem content;

	// action posted with this item when activated, or -1 for none
	public int action = -1;

	// menu page resource opened when activated without an action, or -1 for none
	public int target = -1;

	// a disabled item is drawn in the disabled colour and does nothing when activated
	public boolean enabled = true;

	public MenuItem(String text, int image, MenuPage page)
	{
		this.page = page;
		setContent(text, image);
	}

	/**
	 * A new ContentItem replaces the old one, so a text change also changes the height the page
	 * uses. The page's scroll offset is not adjusted here.
	 */
	public void setContent(String text, int image)
	{
		content = new ContentItem(text, MenuPage.ITEM_WIDTH, MenuPage.LINE_SPACING);
		content.m_image = image;
	}
}
