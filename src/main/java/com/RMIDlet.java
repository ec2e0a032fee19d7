/*
 * Connects the MIDlet lifecycle to Core. The first startApp stores this MIDlet and its Display in
 * Core, may turn on debug mode, and posts a starting event. Later startApp calls post a resuming
 * event instead. pauseApp posts a pausing event and destroyApp asks Core to quit. Static fields
 * give other classes the instance, the Display and the shop-related flags.
 */
package com;

import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.CoreConstants;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class RMIDlet extends MIDlet {
    /**
     * Set by the constructor, so it holds the one running MIDlet before the platform first calls
     * startApp.
     */
    public static RMIDlet theMIDlet;

    static Display display;

    static Form f = new Form("");


    public static final boolean buyCheat = false;
	public static final boolean isTryVersion = false;
	public static final Font shopFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static boolean showShopping = false;
	public static boolean showSendError = false;
	public static boolean smsSending = false;
	public static boolean showMoreGame = false;
	public static boolean menuShowMoreGame=false;

	public RMIDlet()
    {
		theMIDlet = this;
    }

    public static void showMess(String mess)
    {
    }

    /**
     * 启动应用程序
     */
    public void startApp()
    {
        // Core.midlet is empty only on the first call, so it tells a first start apart from a
        // return after pauseApp.
        if (Core.midlet == null)
        {
            Core.midlet = this;
            Core.display = Display.getDisplay(this);
            display=Core.display;
            // Debug mode turns on only when the application property "debug" is exactly "true". A
            // missing or different value leaves Core.debug as it was.
            String debugstart = getAppProperty("debug");
            if (debugstart != null && debugstart.equals("true"))
            {
                Core.debug = true;
            }
            // 通知应用程序启动
            Core.postApplicationEvent(CoreConstants.APP_STARTING_EVENT);
        }
        else
        {
            // 通知应用程序恢复
            Core.postApplicationEvent(CoreConstants.APP_RESUMING_EVENT);
        }
    }

    /**
     * 应用程序暂停
     */
    public void pauseApp()
    {
        Core.postApplicationEvent(CoreConstants.APP_PAUSING_EVENT);
        // Tells the platform the MIDlet is now paused, after Core has heard the pausing event.
        notifyPaused();
    }

    /**
     * 销毁应用程序
     * 
     * @param unconditional -
     *            是否强制销毁
     */
    public void destroyApp(boolean unconditional)
    {
        Core.quitApp();
    }
    public static String gamelink="wap.d.cnd";
    public final void ConnectWap(){
		try
		{
			// Asks the device to open gamelink. Any exception, such as a refused request, is
			// printed and then ignored.
			platformRequest(gamelink);  
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
	} 
    
}
