package com.cydevan.rtool.mobile.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The application's hooks into the menu pages: it fills in a page after it is read from its
 * resource, and draws what lies behind and under the page's own title and items.
 */
public interface MenuCustomizer
{
	// Changes a page just read from its resource to fit the application's state.
	void prepareMenuPage(MenuPage page, int pageId);

	// Draws the page background before its title and items; the area is the content area.
	void drawMenuBackground(Graphics g, MenuPage page, int areaX, int areaY, int areaWidth, int areaHeight);

	// Draws the marker of the selected item at its place.
	void drawMenuSelectionMarker(Graphics g, MenuPage page, MenuItem item, int x, int y, int width, int height);
}
