package com.cydevan.nfscarbon;

import com.RMIDlet;
import com.cydevan.rtool.mobile.CanvasController;
import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.CoreConstants;
import com.cydevan.rtool.mobile.Device;
import com.cydevan.rtool.mobile.RApplication;
import com.cydevan.rtool.mobile.Resources;
import com.cydevan.rtool.mobile.ui.MenuCustomizer;
import com.cydevan.rtool.mobile.ui.MenuItem;
import com.cydevan.rtool.mobile.ui.MenuPage;

import javax.microedition.lcdui.Graphics;

import logo.splashCanvas;

/**
 * Application callbacks and menu customization. The constructor stores the instance in m_instance.
 * Startup progress is tracked by two counters, load and actions, both guarded by sm_startupLock.
 */
public class AppMain implements RApplication, MenuCustomizer
{
	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// USER DEFINABLE CONSTANTS
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	private static int TITLE_IMAGE = 0; // 0 == title for English, 1 == title for Spanish
	private static int GRAPHICS_APPLICATION_TITLE_IMAGE = 50;
	private String sm_currentLanguage;
												  
	// name of the language storage
	private static final String LANGUAGE_RMS_NAME = "aa";

	// -----------------------------------------------------------------------------

	private static final int SETTINGS_MENU_CLEAR_SAVE_ITEM	= 0;

	/**
	 * Index 0 is the sound item only after prepareMenuPage has removed the other items of page 4.
	 * The music toggle action relies on this.
	 */
	private static final int SETTINGS_MENU_SOUND_ITEM		= 0;

	// index of the more games item in the main menu
	public static int sm_mainMenuMoreGamesItem = 5;
	// -----------------------------------------------------------------------------

	private static int sm_currentLocale = -1;
	private static String [][] sm_localeData = null;

    // progress of the resource loading at application startup
    private static final int STARTUP_LOAD_INITIAL                   = 1;
    private static final int STARTUP_LOAD_LOADING_TITLE_GRAPHICS    = 2;
    private static final int STARTUP_LOAD_TITLE_GRAPHICS_COMPLETE   = 4;
    private static final int STARTUP_LOAD_COMPLETE                  = 5;

    // progress of the splash screens etc. actions at the start of the application
    private static final int STARTUP_ACTIONS_INITIAL                = 1;
    private static final int STARTUP_ACTIONS_LANGUAGE_SET           = 3;
    private static final int STARTUP_ACTIONS_QUERYING_SOUND         = 4;
    private static final int STARTUP_ACTIONS_SOUND_VALUE_SET        = 5;
    private static final int STARTUP_ACTIONS_DISPLAYING_SPLASH      = 6;
    private static final int STARTUP_ACTIONS_COMPLETE               = 7;

    private static int sm_startupProgressLoad                        = STARTUP_LOAD_INITIAL;
    private static int sm_startupProgressActions                     = STARTUP_ACTIONS_INITIAL;
    private static Object sm_startupLock                             = new Object();

	private static final int SPLASH_COMPANY_LOGO_BG					= 0xFFFFFF;
    private static final int SPLASH_COMPANY_LOGO_TIME               = 3000;
	private static final int SPLASH_APPLICATION_TITLE_BG			= 0x000000;
	private static final int SPLASH_APPLICATION_TITLE_TIME			= 4000;

    private static int sm_startupSplashNumber                       = -1;

	// specify whether the application was interrupted when loading
	private boolean m_interruptedWhenLoading = false;

	// specify whether the music is allowed to be started by the application
	private boolean m_allowMusicToBeStarted = true;

	public int m_musicToStartInResume = -1;	// the music that will be started when canvas is Resumed after interruption

    // menu canvas controller
	private CanvasController m_menuCanvasControllerToActivate = null;

	// application runtime states
	public static final int APP_STATE_LOADING	= 1;
	public static final int APP_STATE_MENU	= 2;
	public static final int APP_STATE_GAME	= 3;

    public int m_appState = APP_STATE_LOADING;

	public static boolean m_gameAvailable = false;
	public static boolean m_saveAvailable = false;
	public static boolean m_recordsAvailable = false;

	public static Game m_game = null;

	public static AppMain m_instance;

	public static final String GAME_SAVE_RMS_NAME = "bb";

	// -----------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// USER DEFINABLE CONSTANTS
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	// determines if the application is multi-language or not
	private static final boolean MULTI_LANGUAGE = false;

	// does this game need any sound or not?
	public static final boolean HAS_SOUNDS = true;

	// does the game ask whether to enable the sounds at startup?
	private static final boolean STARTUP_ASK_SOUND			= false;

	// does the game have the bg-image enabled for the main menu and skip menu
	private static final boolean MENU_BG_ENABLED			= false;

	// can the game continue paused music when resuming after a pause? (false=stop paused music and start a new one instead)
	private static final boolean ALLOW_SOUNDS_AFTER_RESUME	= true;

	// constants for main menu item animation (how long is the icon enlarged etc.)
	public static	  int  sm_selectedItemTimer = 0;
	public static	  int  sm_selectedItem = 0;
	public static	  long sm_currentTime = 0;

	public static	short   sm_currentMusic = -1;

	public static final int MENU_ITEM_ANIMATION_TIME = 500;

	// id's of level's name texts
	public static final short[] LEVEL_NAMES = new short[]
	{
		13,
		14,
		15,
		16,
		17,
		18,
		19,
		20,
		21,
		22,
		23,
		24
	};

	public static int sm_titleHeight;

	// -----------------------------------------------------------------------------

    private boolean m_soundsInitialized = false;

	public static String sm_moreGamesMethod = null;
	public static String sm_moreGamesURI = null;

    // menu ui settings
	public static final int MAIN_MENU_TITLE_MARGINAL		= 4;
	public static final int MAIN_MENU_ITEM_X_MARGINAL		= 5;
	public static final int MAIN_MENU_ITEM_Y_MARGINAL		= 2;

    // game binaries and resources
    private static final int [] LEVEL_RESOURCES =
	{
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16,
		17
	};

	private static final int [] TRACK_RESOURCES =
	{
		18,
		19,
		20,
		21,
		22,
		23,
		24,
		25,
		26
	};

    // remember what level binary has been loaded already (avoid caching the same data twice in a row)
    private static int sm_levelCached = -1;

	// id's of the game resources
	public static final int [] GRAPHICS_RESOURCES =
	{
		55,
		54,
		69,
		32,
		60,
		31,
		43,
		44,
		45,
		67,
		61,
		62,
		63,
		64,
		65,
		28,
		29,
		30,
		36,
		66,
		35,
		27,
		57,
		58,
		33,
		68,
		56,
		59,
		GRAPHICS_APPLICATION_TITLE_IMAGE		// title image
	};

	private static final short [] BACKGROUND_RESOURCES = new short[]
	{
		43,
		44,
		45,
		46,
		47,
		48
	};

	private static final short [] INGAME_RESOURCES = new short[]
	{
		55,
		69,
		65,
		36,
		66,
		58,
		35,
		27,
		60,
		67,
		54,
		31
	};

	private static final short [] PLAYER_CAR_RESOURCES = new short[]
	{
		61,
		62,
		63,
		64
	};
	// -----------------------------------------------------------------------------

	public AppMain()
	{
		m_instance = this;
	}

	private void assignCorrectTitleImage()
	{
		// cache the text resource for languages
		Resources.cacheResource(70);
		sm_currentLanguage = Resources.getText(1);

		// Resource 70 must be cached before text 1 is read. "es" in any letter case selects the
		// Spanish title (id 51, sprite 1); anything else selects the English one (50, 0). The
		// previously cached title is not released here.
		if (sm_currentLanguage.toLowerCase().equals("es"))
		{
			GRAPHICS_APPLICATION_TITLE_IMAGE = 51;
			TITLE_IMAGE = 1;
		}
		else
		{
			GRAPHICS_APPLICATION_TITLE_IMAGE = 50;
			TITLE_IMAGE = 0;
		}

		Resources.cacheResource(GRAPHICS_APPLICATION_TITLE_IMAGE);
	}

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
	// CODE RELATED TO ASPECTS SPECIFIC TO THIS APPLICATION
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    private MenuPage generateLanguageSelectionPage(int selectedLanguageIndex)
    {
    	// read the available languages into a local field
		if (sm_localeData == null)
		{
			// .. read them from resource first time
			Resources.sm_localeData = new String[1][];
			// The table is taken from Resources.sm_localeData after caching 70, and that field is
			// then cleared, so only this class holds it. Columns used: 0 item label, 1 locale
			// prefix, 2 left softkey label, 3 page title.
			Resources.cacheResource(70);
			sm_localeData = Resources.sm_localeData;
			Resources.sm_localeData = null;
		}

		// create the page object
		MenuPage page = new MenuPage();
		page.setTitle(sm_localeData[selectedLanguageIndex == -1 ? 0 : selectedLanguageIndex][3], -1);

		// the left softkey label is shown only while no locale has been set yet
		page.setPageAction(0, (sm_currentLocale < 0) ? sm_localeData[selectedLanguageIndex == -1 ? 0 : selectedLanguageIndex][2] : "", MenuPage.ACTION_ACTIVATE_ITEM, -1, true);
		if (selectedLanguageIndex >= 0)
		{
			page.setPageAction(1, "", MenuPage.ACTION_OPEN_PAGE, 85, true);
		}

		// Figure out the default language (for the first time) and change the displayed menu item position
		String locale = System.getProperty("microedition.locale");
		if (locale != null)
		{
			if (locale.length() > 2)
			{
				// Only the first two characters are compared, so "en-US" becomes "en". With
				// several matches the last one wins. With no match or a null locale no item is
				// selected, and row 0 supplies the title.
				locale = locale.substring(0, 2);
			}

			if (selectedLanguageIndex == -1)
			{
				// first time, determine the default language item
				for (int i = 0; i < sm_localeData.length; i ++)
				{
					if (sm_localeData[i][1].startsWith(locale))
					{
						selectedLanguageIndex = i;
					}
				}
			}
		}

		// now fill the menu items
		for (int i = 0; i < sm_localeData.length; i ++)
		{
			MenuItem item = new MenuItem(sm_localeData[i][0], -1, page);
			item.action = 2;
			page.addItem(item);
			
			if (i == selectedLanguageIndex)
			{
				// select the item of the device's default language
				page.setSelectedItem(i);
			}
		}

		// if SHOWING this menu, it means that the language has already been set once
		if (sm_currentLocale >= 0)
		{
			// Page id 3 keeps the action labels visible in prepareMenuPage and gives the page the
			// selection animation when drawn.
			page.m_pageId = 3;
			prepareMenuPage(page, 3);
		}

		return page;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
	// RApplication -SPECIFIC CODE: CUSTOMIZE TO GET DESIRED BEHAVIOR
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	// this handles the various application-level events (startup, interruptions etc. global stuff)
	public void applicationEventNotify(int eventType)
	{
		// Event 1 runs the whole startup load and blocks on sm_startupLock until performAction
		// advances sm_startupProgressActions through the language, sound and splash steps. Event 2
		// is interruption, 3 is continue, 4 is ending.
		switch (eventType)
		{
			// startup
			case CoreConstants.APP_STARTING_EVENT:
			{
				// disable music while application is loading, so that even if the application is interrupted while loading, the music will not be started accidentally
				Device.setMusicEnabled(false);

				// initial language
				sm_currentLocale = 0;

				// apply the initial language
				Core.postAction(3, this);

				// load the small splash image which we can use for the initial splash
				Resources.cacheResource(52);

				// set the internal state to included moved forward
				synchronized (sm_startupLock)
				{
					// If the sound setting is already made, post the splash-finished action so the
					// splash sequence advances now that the title graphics are cached.
					sm_startupProgressLoad = STARTUP_LOAD_TITLE_GRAPHICS_COMPLETE;

					if (sm_startupProgressActions >= STARTUP_ACTIONS_SOUND_VALUE_SET)
					{
						Core.postAction(6, this);
					}
				}

				// cache the remaining startup graphics
				Resources.cacheResource(53);

				// give this instance as MenuPage's drawing customizer
				MenuPage.sm_menuCustomizer = this;

				// load the saved game data
				Game.gameLoad();

				Game.sm_gameRaceMode = Game.RACE_MODE_CAREER;

				// load the ai car table
				Game.levelLoadAICarTable();

				// load core menu resources
                cacheMenuResources();

				// wait for the sound setting to be set
				synchronized (sm_startupLock)
				{
					// Loops on the condition rather than waiting once: the language step notifies
					// at STARTUP_ACTIONS_LANGUAGE_SET (3), which still counts as querying. Only
					// STARTUP_ACTIONS_SOUND_VALUE_SET (5) or later releases this thread. An
					// interrupt is swallowed and the wait resumes.
					while (sm_startupProgressActions <= STARTUP_ACTIONS_QUERYING_SOUND)
					{
						try
						{
							sm_startupLock.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
				}

				if (HAS_SOUNDS && Device.isMusicEnabled())
				{
					initializeSounds();
				}

				// wait for the rest of the startup animations to be finished and the global state set ready
				synchronized (sm_startupLock)
				{
					// set loading completed
					sm_startupProgressLoad = STARTUP_LOAD_COMPLETE;

					// STARTUP_LOAD_COMPLETE is set under the same lock before waiting. So the
					// splash-finished notify is either caught here, or the loop already finds
					// STARTUP_ACTIONS_COMPLETE and never waits.
					while (sm_startupProgressActions < STARTUP_ACTIONS_COMPLETE)
					{
						try
						{
							sm_startupLock.wait();
						}
						catch (InterruptedException ie)
						{ }
					}

					// activate the first menu
					activateMenu(null);

					// release startup resources
					Resources.releaseResource(52);

                    // cache again the menu resources
					cacheMenuResources();
				}
			}
			break;

			// interrupted
			case CoreConstants.APP_PAUSING_EVENT:
			{
				// do not allow new music to be started accidentally
				m_allowMusicToBeStarted = false;
				// Cleared so that after continue activateGame starts the mode's music again
				// instead of treating the old track as still playing.
				sm_currentMusic = -1;

				// did we interrupt loading?
				if (m_appState == APP_STATE_LOADING)
				{
					// if we did, remember this fact
					m_interruptedWhenLoading = true;
				}
				else
				{
					// if we didn't interrupt loading

					// prepare for going back to the latest 'visual state'..
					m_interruptedWhenLoading = false;

					if (m_appState == APP_STATE_GAME)
					{
						// if we are in game state, the menu is entered again on continue
						m_menuCanvasControllerToActivate = null;
					}
					else
					{
						// we save a reference to the the currently active canvas controller so that it can be activated when returning back from interruption (menus etc.)
						m_menuCanvasControllerToActivate = Core.getCanvasController();
					}

					// stop using the current canvas controller
					Core.setCanvasController(null, false);

					// pause the music
					Device.handleInterruption();
				}
			}
			break;

			// continued
			case CoreConstants.APP_RESUMING_EVENT:
			{
				// ok to play the music now from the timing perspective
				m_allowMusicToBeStarted = true;

				// start play the desired music (start a new one or resume paused one)
				if (m_musicToStartInResume != -1)
				{
					Device.playMusic(m_musicToStartInResume, Device.INFINITE_LOOP);
					sm_currentMusic = (short) m_musicToStartInResume;
				}

				// restore the menu canvas controller if we continue from an interruption which wasn't done in the middle of loading
				if (!m_interruptedWhenLoading)
				{
					if (m_appState == APP_STATE_GAME)
					{
						// go back to the menu if we were in the game state when we got interrupted
						Core.postAction(8, this);
					}
					else
					{
						// return to menu if the application was in menu state
						if (Core.getCanvasController() == null)
						{
							activateMenu(m_menuCanvasControllerToActivate);
							m_menuCanvasControllerToActivate = null;
						}
					}
				}
			}
			break;

			// ending
			case CoreConstants.APP_FINALIZING_EVENT:
			{
				// stop the music now
				Device.stopMusic();

				// auto save the game
				Game.gameSave();
			}
			break;

            default:
			break;
		}
	}

	// performs various actions requested by the application space. This should be thought as an event dispatcher of the application.
	public void performAction(int action, Object subject)
	{
		RMIDlet.showMess("<A>" + action + "</A>");

		// this is the current menu page (null if not applicable)
		MenuPage page = null;
		if (subject instanceof MenuPage)
		{
			page = (MenuPage) subject;
		}
		else if (subject instanceof MenuItem)
		{
			page = ((MenuItem) subject).page;
		}

		switch (action)
		{
            // language selected by the user
            case 2:
            case 3:
			{
				try
				{
					// set the actual locale
					Resources.setLocale(sm_currentLocale);

					// check what title graphics to use after language has been set
					assignCorrectTitleImage();

					// reload the language dependent texts
					Resources.releaseResource(71);
					Resources.cacheResource(71);

					Resources.releaseResource(72);
					Resources.cacheResource(72);

					if (m_game != null)
					{
						Game.sm_initGarage = true;
					}

					// once the startup is complete, return to the menu
					if(sm_startupProgressLoad == STARTUP_LOAD_COMPLETE)
					{
						// After startup this is a language change from the menu, so go to page 85
						// and return without falling into the sound and splash steps. During
						// startup the else branch records STARTUP_ACTIONS_LANGUAGE_SET and falls
						// through.
						Core.setCanvasController(MenuPage.getMenuPage(85), true);
						return;
					}
					else
					{
						synchronized (sm_startupLock)
						{
							sm_startupProgressActions = STARTUP_ACTIONS_LANGUAGE_SET;
							sm_startupLock.notify();
							// This must run before the fall-through sets
							// STARTUP_ACTIONS_SOUND_VALUE_SET. Once that value is reached, the
							// loading thread decides from Device.isMusicEnabled() whether to
							// initialize sounds.
							Device.setMusicEnabled(splashCanvas.enableSoundEffect);
						}
					}
				}
				catch (Throwable t)
				{
					RMIDlet.showMess("XX" + t.toString());
				}
			}
			// WARNING: continues to the next case

			// sound setting done
			case 4:
			case 5:
			{
				synchronized (sm_startupLock)
				{
					sm_startupProgressActions = STARTUP_ACTIONS_SOUND_VALUE_SET;
					sm_startupLock.notify();

					// With the counter at 1, the splash case below advances it to 2. That shows
					// the title image with a loading bar and schedules action 6 after
					// SPLASH_APPLICATION_TITLE_TIME; the next action 6 then finishes startup.
					sm_startupSplashNumber = 1;
				}
			}
			// WARNING: continues to the next case

			// splash finished
			case 6:
			{
				// After the increment, sm_startupSplashNumber indexes the three arrays below, so
				// it must end in 0..2. Entry 0 gets no scheduled action, so a screen shown for it
				// stays until something else posts action 6.
				if (sm_startupSplashNumber < 2)
				{
					sm_startupProgressActions = STARTUP_ACTIONS_DISPLAYING_SPLASH;
					sm_startupSplashNumber ++;

					int [] animatedImages = new int [] { -1, 117, TITLE_IMAGE };
					int [] backgroundColors = new int [] { SPLASH_COMPANY_LOGO_BG, SPLASH_APPLICATION_TITLE_BG, SPLASH_APPLICATION_TITLE_BG };

					int [] delays = new int[] { 0, SPLASH_COMPANY_LOGO_TIME, SPLASH_APPLICATION_TITLE_TIME };

					NFSSplashScreen splashScreen;

					if (sm_startupSplashNumber == 1)
					{
						splashScreen = NFSSplashScreen.createNFSSplashScreen(animatedImages[sm_startupSplashNumber],	backgroundColors[sm_startupSplashNumber]);
					}
					else
					{
						splashScreen = NFSSplashScreen.createAutoLoadingBarScreen(animatedImages[sm_startupSplashNumber], backgroundColors[sm_startupSplashNumber]);
					}

					if (sm_startupSplashNumber > 0)
					{
						splashScreen.setAction(6);
						splashScreen.setActionTriggerTime(delays[sm_startupSplashNumber]);
					}

					Core.setCanvasController(splashScreen, true);
				}
				else
				{
					// disable any further splash action of the currently shown splash screen
					if (Core.getCanvasController() instanceof NFSSplashScreen)
					{
						((NFSSplashScreen) Core.getCanvasController()).setAction(-1);
					}

					synchronized (sm_startupLock)
					{
						sm_startupProgressActions = STARTUP_ACTIONS_COMPLETE;

						if (sm_startupProgressLoad == STARTUP_LOAD_COMPLETE)
						{
							// Notify only when loading is also complete. Otherwise the loading
							// thread has not reached its final wait yet, and its loop will see
							// STARTUP_ACTIONS_COMPLETE when it gets there.
							sm_startupLock.notify();
						}
					}
				}
			}
			break;

			//MAIN MENU - SINGLEPLAYER
            case 24:
			{

				// sm_levelCareer equal to LEVEL_NAMES.length (12) means the career is finished.
				// Only an unfinished saved career opens page 86; otherwise this falls through and
				// starts a new career.
				if (m_saveAvailable && Game.sm_levelCareer < LEVEL_NAMES.length)
				{
					Core.setCanvasController(MenuPage.getMenuPage(86), true);
					break;
				}
				// WARNING: continues to the next case
			}

			// start a new career
			case 20:
			{
				Game.sm_gameRaceMode = Game.RACE_MODE_CAREER;

				Game.textboxStackEmpty();

				// stop caching level binary
				sm_levelCached = -1;

				// set values immediately to defaults
				Game.reset();

				// reset the saved game
				Game.isInRMS(GAME_SAVE_RMS_NAME, true);

				Game.gameSave();

				m_saveAvailable = false;
				// WARNING: continues to the next case
			}

			case 21:
			{
				// load the saved game data
				Game.gameLoad();
			}
			// WARNING: continues to the next case

			case 9:
			case 12:
			{
				m_appState = APP_STATE_LOADING;

				int levelId;
				// Actions 20 and 24 (24 only by falling through) take the else branch: mode 3 at
				// sm_levelCareer. Action 9 takes the level from the selected index of the page, so
				// its subject must be a MenuPage or MenuItem. Actions 12 and 21 reuse the stored
				// level.
				if (action != 20 && action != 24)
				{
					if (action != 12 && action != 21)
					{
						// get the level from the current menu selection
						levelId = page.getSelectedIndex();

						if (Game.sm_gameRaceMode != 2)
						{
							Game.sm_gameMode = Game.MODE_GARAGE;
						}
						else
						{
							Game.sm_gameMode = Game.MODE_CAR_SELECT;
						}
					}
					else
					{
						levelId = Game.sm_level;
						if (action == 21)
						{
							// continue the career from the current career level
							levelId = Game.sm_levelCareer;
						}

						// By Java precedence this is (action == 21 && sm_gameRaceMode != 0) ||
						// sm_gameMode == 0 || a finished career.
						if (action == 21 && Game.sm_gameRaceMode != Game.RACE_MODE_CAREER || Game.sm_gameMode == Game.MODE_NONE || Game.sm_levelCareer >= LEVEL_NAMES.length)
						{
							Game.sm_gameRaceMode = Game.RACE_MODE_CAREER;
							// force initialization of cars
							m_gameAvailable = false;
							Game.sm_initGarage = true;

							if (Game.sm_levelCareer >= LEVEL_NAMES.length)
							{
								Game.sm_gameMode = Game.MODE_COMPLETION;
							}
							else
							{
								Game.sm_gameMode = Game.MODE_GARAGE;
							}
						}
					}
				}
				else
				{
					m_gameAvailable = false;

					Game.sm_gameMode = Game.MODE_CAR_SELECT;

					levelId = Game.sm_levelCareer;
				}

				gameResourceCachingRoutine(levelId);

				activateGame(levelId);
			}
			break;

			//MAIN MENU - MULTIPLAYER
			case 18:
			{
				Game.sm_multiPlayerTime[0] = -1;
				Game.sm_multiPlayerTime[1] = -1;

				// initialize multiplayer with defaults values
				m_gameAvailable = false;
				Game.sm_initGarage = true;

				Game.sm_gameMode = Game.MODE_NONE;

				Game.textboxStackEmpty();

				Game.sm_gameRaceMode = 2;

				Core.setCanvasController(MenuPage.getMenuPage(93), true);
			}
			break;

			case 19:
			{
				Game.gameLoad();

				Game.sm_gameRaceMode = Game.RACE_MODE_PRACTICE;

				m_gameAvailable = false;
				Game.sm_initGarage = true;

				Game.sm_gameMode = Game.MODE_NONE;

				Game.textboxStackEmpty();

				Core.setCanvasController(MenuPage.getMenuPage(93), true);
			}
			break;

			case 23:
			{
				Game.sm_gameRaceMode = Game.RACE_MODE_CAREER;

				Game.textboxStackEmpty();

				Core.setCanvasController(MenuPage.getMenuPage(83), true);
			}
			break;

			case 13:
			case 26:
			{
				// The loading screen is current while getMenuPage for 90 or 91 runs, and is then
				// replaced by that page.
				Core.setCanvasController(NFSSplashScreen.createAutoLoadingBarScreen(-1), true);

				Core.setCanvasController(MenuPage.getMenuPage(action == 13 ? 90 : 91), true);
			}
			break;

			// toggle the music
			case 0:
			{
				// Ends with return, not break. The label updated below belongs to the page the
				// action came from.
				Device.setMusicEnabled(!Device.isMusicEnabled());
				if (page != null)
				{
					MenuItem item = page.getItemAt(SETTINGS_MENU_SOUND_ITEM);

					item.setContent(Resources.getText(Device.isMusicEnabled() ? 48 : 49), item.content.m_image);
				}

				if (Device.isMusicEnabled())
				{
					// init sound system if he wasn't initialized before
					initializeSounds();

					Device.playMusic(75, Device.INFINITE_LOOP);
					sm_currentMusic = 75;

					Core.setCanvasController(page, true);
				}

                return;
			}

			case 15:
			{
				// the resources are reloaded only when the old or the new game mode needs its own resources
				boolean reloadResources = Game.sm_newGameMode == Game.MODE_RACE || Game.sm_oldGameMode == Game.MODE_RACE || Game.sm_oldGameMode == Game.MODE_COMPLETION
						|| Game.sm_newGameMode == Game.MODE_COMPLETION || Game.sm_oldGameMode == Game.MODE_GARAGE || Game.sm_newGameMode == Game.MODE_GARAGE
						|| Game.sm_oldGameMode == Game.MODE_CAR_SELECT || Game.sm_newGameMode == Game.MODE_CAR_SELECT || Game.sm_oldGameMode == Game.MODE_COMPLETION_END
						|| Game.sm_newGameMode == Game.MODE_COMPLETION_END;

				m_appState = APP_STATE_LOADING;

				Core.setCanvasController(NFSSplashScreen.createAutoLoadingBarScreen(-1), true);

				// Resources are dropped and reloaded when either the old or the new mode is 1, 2,
				// 3, 7 or 8. Switching between any other modes keeps what is cached.
				if (reloadResources)
				{
					sm_currentMusic = -1;
					Device.stopMusic();

					releaseGameResources();
				}

				// The new mode must be set before caching, because gameResourceCachingRoutine and
				// activateGame pick resources and music from sm_gameMode.
				Game.sm_gameMode = Game.sm_newGameMode;

				if (reloadResources)
				{
					gameResourceCachingRoutine(Game.sm_level);
				}

				activateGame(Game.sm_level);
			}
			break;

			// clear the saved game
			case 11:
			{
				Core.setCanvasController(NFSSplashScreen.createAutoLoadingBarScreen(-1), true);

				Game.reset();
				Game.resetTuning();
				Game.sm_gameCompleted = false;

				Game.isInRMS(GAME_SAVE_RMS_NAME, true);

				m_saveAvailable = false;

				Game.sm_gameMode = Game.MODE_NONE;
				Game.sm_oldGameMode = Game.MODE_NONE;
				// All three modes are reset to 0, which makes the main menu drop its continue
				// item.
				Game.sm_newGameMode = Game.MODE_NONE;

				Core.setCanvasController(MenuPage.getMenuPage(85), true);
			}
			break;

			// quit
			case 7:
			{
				// The first quit request only sets RMIDlet.showMoreGame; a later quit request,
				// with the flag set, quits.
				if (!RMIDlet.showMoreGame)
				{
					RMIDlet.showMoreGame = true;
				}
				else
				{
					Core.quitApp();
				}
			}
			break;

			case 25:
			{
				try
				{
					Core.setAllowCanvasHide(true);
					Core.midlet.platformRequest(sm_moreGamesURI);
					Core.quitApp();
				}
				catch (Exception e)
				{
					// If the platform request throws, the more-games method falls back to static
					// and page 92 is shown instead of quitting.
					System.out.println("AppMain.performAction() MORE_GAMES: connection not found");
					sm_moreGamesMethod = "static";
					Core.setCanvasController(MenuPage.getMenuPage(92), true);
				}
			}
			break;

			case 27:
			{
				Game.gameSave();
			}
			break;

			// the main menu's more games item shows RCanvas's more games screen
			case 14:
			{
				RMIDlet.menuShowMoreGame = (page.getSelectedIndex() == sm_mainMenuMoreGamesItem);
			}
			break;

			// reset the records
			case 22:
			{
				Core.setCanvasController(NFSSplashScreen.createAutoLoadingBarScreen(-1), true);

				boolean saveAvailable = m_saveAvailable;

				Game.resetRecords();

				Game.gameSave();

				// Put back to its value from before the reset and save, so resetting records
				// leaves the continue options unchanged.
				m_saveAvailable = saveAvailable;

				Core.setCanvasController(MenuPage.getMenuPage(85), true);
			}
			break;

			// return to the menu from the game
			case 8:
			{
				m_appState = APP_STATE_LOADING;

				Core.setCanvasController(NFSSplashScreen.createAutoLoadingBarScreen(-1), true);

				sm_currentMusic = -1;
				Device.stopMusic();

				releaseGameResources();
				cacheMenuResources();

				activateMenu(null);
			}
			break;

			default:
			break;
        }
    }

	// customizes the starting up of menu pages (changes the specified menu page to fulfill application functionality)
	public void prepareMenuPage(MenuPage page, int pageId)
	{
		// Page action labels stay visible only on pages 8 and 3. Softkey labels are cleared at the
		// end on every page except 8.
		if (pageId != 8 &&
			pageId != 3)
		{
			page.setPageActionLabelsVisible(false);
		}

		if (pageId == 0)
		{
			page.setTitle(" ", -1);
		}

		// TITLE_IMAGE (0 or 1) is used as a sprite index. The height is attribute 1 minus
		// attribute 3 plus 4, then raised to the page title height and to at least 31.
		sm_titleHeight = Resources.getSpriteAttribute(TITLE_IMAGE, Resources.SPRITE_HEIGHT) - Resources.getSpriteAttribute(TITLE_IMAGE, Resources.SPRITE_PIVOT_Y) + 4;

		if (page.getTitleHeight() > AppMain.sm_titleHeight)
		{
			sm_titleHeight = page.getTitleHeight();
		}

		if (sm_titleHeight < 31)
		{
			sm_titleHeight = 31;
		}

		// Half the extra title space, rounded up: a title height of 31 over a page title of 20
		// gives (31 - 20 + 1) >> 1 = 6.
		page.setFBBValue(7, (sm_titleHeight - page.getTitleHeight() + 1) >> 1);

		page.setFBBValue(11, 22);

		// content area top
		int contentTop = page.getTitleHeight() + page.getFBBValue(11);

		// Value 13 is the distance from the content top (page title plus value 11, which is 22)
		// down to the softkey row.
		page.setFBBValue(13, Game.getSoftKeyY() - contentTop);

		page.setFBBValue(14, 4);

		page.setFBAValue(15, 0xFFFF00);
		page.setFBAValue(12, 0xAAAAAA);

		// handle the each menu separately..
		switch (pageId)
		{
			// main menu
			case 0:
			{
				// the item for continuing the career is shown only while the career is in progress
				if (Game.sm_levelCareer < LEVEL_NAMES.length
					&& (Game.sm_gameMode != Game.MODE_NONE || Game.sm_newGameMode != Game.MODE_NONE
                     || Game.sm_oldGameMode != Game.MODE_NONE))
                {
					// The more-games index depends on whether the continue item at 0 is kept: 3
					// with it, 2 after removing it.
					sm_mainMenuMoreGamesItem = 3;
				}
				else
				{
					page.removeItem(0);
					sm_mainMenuMoreGamesItem = 2;
				}

				// MoreGames_Impl is matched case-insensitively; anything but static, wap or
				// wapstatic becomes off. wap needs a non-blank MoreGames_WAP_URI or it becomes
				// off. wapstatic becomes wap with a usable URI, otherwise static.
				sm_moreGamesMethod = Core.midlet.getAppProperty("MoreGames_Impl");

				if (sm_moreGamesMethod == null)
				{
					sm_moreGamesMethod = "off";
				}
				else
				{
					sm_moreGamesMethod = sm_moreGamesMethod.toLowerCase();

					if (!sm_moreGamesMethod.equals("static") &&
						!sm_moreGamesMethod.equals("wap") &&
						!sm_moreGamesMethod.equals("wapstatic"))
					{
						sm_moreGamesMethod = "off";
					}
					else
					{
						sm_moreGamesURI = Core.midlet.getAppProperty("MoreGames_WAP_URI");

						if (sm_moreGamesMethod.equals("wap") &&
							(sm_moreGamesURI == null || sm_moreGamesURI.trim().equals("")))
						{
							sm_moreGamesMethod = "off";
						}

						if (sm_moreGamesMethod.equals("wapstatic"))
						{
							if (sm_moreGamesURI != null && !sm_moreGamesURI.trim().equals(""))
							{
								sm_moreGamesMethod = "wap";
							}
							else
							{
								sm_moreGamesMethod = "static";
							}
						}
					}
				}

				if (sm_moreGamesMethod.equals("off"))
				{
				}

				page.setSelectedItem(0);
			}
			break;

			case 2:
			{
				// Each removal shifts later items down. In race mode 0, removing index 1 twice
				// drops the original items 1 and 2. Item 0 goes last, and only when no save
				// exists.
				page.removeItem(4);

				switch (Game.sm_gameRaceMode)
				{
					case Game.RACE_MODE_CAREER:
					{
						page.removeItem(1);
						page.removeItem(1);
					}
					break;

					case Game.RACE_MODE_PRACTICE:
					{
						page.removeItem(1);
					}
					break;

					case 2:
					{
						page.removeItem(2);
					}
					break;

					default:
					break;

				} // end switch-case

				// does a saved progress exist?
				if (!AppMain.m_saveAvailable)
				{

					// if there isn't, remove the option to load saved progress
					page.removeItem(0);
				}

				page.setSelectedItem(0);
			}
			break;

			case 4:
			{
				// Removing index 2 first and then index 0 twice drops the original items 0, 1 and
				// 2, leaving the original item 3 at index 0.
				page.removeItem(2);
				page.removeItem(0);
				page.removeItem(0);

				MenuItem item = page.getItemAt(SETTINGS_MENU_SOUND_ITEM);

				item.setContent(Resources.getText((Device.isMusicEnabled() ? 48 : 49)), item.content.m_image);
			}
			break;

			case 10:
			{
				// set the version number of this particular build
				MenuItem item = new MenuItem(Resources.getText(59, new String[] {Core.midlet.getAppProperty("MIDlet-Version")}), -1, page);
				page.removeItem(0);

				page.addItem(item, 0);
			}
			break;

			case 11:
			{
				// Unless the method is static, item 0 is removed and the left page action posts
				// 25, which opens sm_moreGamesURI. With static, item 0 stays and item 1 is
				// removed.
				if (!sm_moreGamesMethod.equals("static"))
				{
					page.setPageAction(0, Resources.getText(8), 25, -1, true);
					page.removeItem(0);
				}
				else
				{
					page.removeItem(1);
				}
			}
			break;

			case 12:
			{
				// disable the levels that are not reached yet
				switch (Game.sm_gameRaceMode)
				{
					case Game.RACE_MODE_PRACTICE:
					{
						page.setTitle(Resources.getText(32), -1);

						if (!Game.sm_gameCompleted)
						{
							for (int i = Game.sm_levelCareer; i < LEVEL_NAMES.length; i++)
							{
								page.getItemAt(i).enabled = false;
							}
						}
					}
					break;

					case 2:
					{
						page.setTitle(Resources.getText(31), -1);

						if (!Game.sm_gameCompleted)
						{
							// In race mode 2, level 0 stays enabled even when sm_levelCareer is 0.
							// Both loops assume the page has at least LEVEL_NAMES.length items.
							for (int i = Game.sm_levelCareer > 0 ? Game.sm_levelCareer : 1; i < LEVEL_NAMES.length; i++)
							{
								page.getItemAt(i).enabled = false;
							}
						}
					}
					break;

					default:
					break;
				}
			}
			break;

			case 13:
			{
				MenuItem item;
				for (int i = 0; i < Game.sm_raceRecords.length; i++)
				{
					String str = "";
					if (Game.sm_raceRecords[i] > 0)
					{
						// Each field is padded to two digits, so parsed values 1, 5 and 30 give
						// "01:05:30" and the item reads "3. name#01:05:30". Records of 0 or less
						// show "-".
						str = Game.timeText(Game.sm_raceRecords[i]);
					}
					else
					{
						str = "-";
					}

					item = new MenuItem(""	+ (i + 1) + ". " + Resources.getText(LEVEL_NAMES[i]) + "#" + str, -1, page);

					page.addItem(item);

				}
			}
			break;

			default:
			break;
		}

		if (pageId != 8)
		{
			page.setSoftkeyLabel(null, CanvasController.SOFTKEY_PRIMARY);
			page.setSoftkeyLabel(null, CanvasController.SOFTKEY_SECONDARY);
		}
	}

	// draws the background of the menu before the menu itself is painted
	public void drawMenuBackground(Graphics g, MenuPage page, int areaX, int areaY, int areaWidth, int areaHeight)
    {
		// Clip to the full 240x320 screen; all drawing below assumes this fixed size.
		g.setClip(0, 0, 240, 320);

		// no draw before the startup is complete
		if (sm_startupProgressActions < STARTUP_ACTIONS_COMPLETE ||
			sm_startupProgressLoad < STARTUP_LOAD_COMPLETE)
		{
			return;
		}

		int contentArrowLeft	= -1;
		int contentArrowRight	= -1;

		int startUpOffset       = 0;

		int margin = 20;
		int x = 0;
		int y = 0;

		int totalContentHeight = page.getContentHeight();
		int contentHeight = page.getContentVisibleHeight();
		int scrollDelta = page.getScrollY();

		int scrollableAmount = areaHeight - contentHeight;

		if (scrollableAmount < 0)
		{
			scrollableAmount = 0;
		}

		g.setColor(0xA2FF00);

		g.drawLine(0, y + page.getTitleHeight(), 240, y + page.getTitleHeight());

		int contentStartY   = y + page.getTitleHeight() + page.getFBBValue(11);

		// Centers the content in the spare height. For example, areaHeight 200 and visible height
		// 160 give scrollableAmount 40 and a start 20 below contentStartY. With no spare height,
		// the area starts margin (20) pixels higher and is 20 taller.
		int contentAreaY = contentStartY + (scrollableAmount >> 1) - (((scrollableAmount > 0) ? 0 : margin));
		int contentAreaHeight = contentHeight + (((scrollableAmount > 0) ? 0 : margin));

		// check for main menu
		if (page.m_pageId == 0)
		{
			if (sm_selectedItem != page.getSelectedIndex())
			{
				sm_selectedItemTimer = 0;
				sm_selectedItem = page.getSelectedIndex();
			}
			else
			{
				// increase the timer value if not already at maximum
				if (sm_selectedItemTimer < MENU_ITEM_ANIMATION_TIME)
				{
					sm_selectedItemTimer += (System.currentTimeMillis() - sm_currentTime);

					// The compound assignment narrows the long time difference to int, so a large
					// gap can wrap negative. That case and any sum over 500 end at
					// MENU_ITEM_ANIMATION_TIME.
					if (sm_selectedItemTimer > MENU_ITEM_ANIMATION_TIME || sm_selectedItemTimer < 0)
					{
						sm_selectedItemTimer = MENU_ITEM_ANIMATION_TIME;
					}
				}
			}

			sm_currentTime = System.currentTimeMillis();

			startUpOffset+=120;

			contentArrowLeft = page.getItemAt(sm_selectedItem).enabled ? 4 : -1;
			contentArrowRight = 5;

			Resources.drawSprite(startUpOffset, 0, 669, g);

			// find the longer item
			int xMargin = 0;

			for (int i = 0; i < page.getItemCount(); i++)
			{
				MenuItem item = page.getItemAt(i);

				if (item.content.m_widestLine > xMargin)
				{
					xMargin = item.content.m_widestLine;
				}
			}

			// Widest item line plus 10, capped at the 240-pixel screen width.
			xMargin += 10;

			// get the current margin for the marker plate
			if (xMargin > 240)
			{
				xMargin = 240;
			}

			// vertical position of the content
			if (scrollableAmount > 0)
			{
				if (scrollDelta == 0)
				{
					contentAreaY -= margin;
					contentAreaHeight += margin;
				}
				else if (scrollDelta == totalContentHeight - contentHeight)
				{
					contentAreaHeight += margin;
				}
			}

			// clip to the content area
			g.setClip(0, contentAreaY, 240, contentAreaHeight);

			// initialize the content (box) drawing
			int mainContentStartX = x + ((240 - xMargin) >> 1);
			int mainContentStartY = contentStartY - scrollDelta + ((scrollableAmount) >> 1) - 2;
		}
		else
		{
			if (page.m_pageId == 12 ||
				page.m_pageId == 4 ||
				page.m_pageId == 2 ||
				page.m_pageId == 3)
			{
				// check for moving
				if (sm_selectedItem != page.getSelectedIndex())
				{
					sm_selectedItemTimer = 0;
					sm_selectedItem = page.getSelectedIndex();
				}
				else
				{
					// increase the timer value if not already at maximum
					if (sm_selectedItemTimer < MENU_ITEM_ANIMATION_TIME)
					{
						sm_selectedItemTimer += (System.currentTimeMillis() - sm_currentTime);

						if (sm_selectedItemTimer > MENU_ITEM_ANIMATION_TIME || sm_selectedItemTimer < 0)
						{
							sm_selectedItemTimer = MENU_ITEM_ANIMATION_TIME;
						}
					}
				}

				sm_currentTime = System.currentTimeMillis();
			}


			// checking for correct softkeys

			if ((page.m_pageId == 6) || (page.m_pageId == 7) || (page.m_pageId == 5) || (page.m_pageId == 1) || ((page.m_pageId == 11) && sm_moreGamesMethod.equals("wap")))
			{
				contentArrowLeft = 8;
				contentArrowRight = 9;
			}
			else
			{
				contentArrowLeft = -1;
				contentArrowRight = 6;
			}

			if ((page.m_pageId == 12) || (page.m_pageId == 4) || (page.m_pageId == 2) || (page.m_pageId == 3))
			{
				contentArrowLeft = (page.getItemAt(sm_selectedItem).enabled ? 4 : -1);
				contentArrowRight = 6;
			}

			Game.garagePaintGrid(0, y + sm_titleHeight + 1, 240, Game.getSoftKeyY() - (y + sm_titleHeight + 1), g);
		}

		g.setClip(0, 0, 240, 320);

        if (contentArrowLeft != -1 || contentArrowRight != -1)
		{
            Game.garagePaintSoftkeyArrow(g, false, false, contentArrowLeft, contentArrowRight, page.m_pageId == 0);
		}
	}

	// draws a selection marker for the specified item (nothing is drawn)
	public void drawMenuSelectionMarker(Graphics g, MenuPage page, MenuItem item, int x, int y, int width, int height)
    {

	}

	/**
	 * Runs once; later calls return at once. Caches the music ids that activateMenu and
	 * activateGame play.
	 */
	private void initializeSounds()
	{
		if (m_soundsInitialized)
		{
			return;
		}

		m_soundsInitialized = true;

		Resources.cacheResource(75);
		Resources.cacheResource(80);
		Resources.cacheResource(78);
		Resources.cacheResource(79);
		Resources.cacheResource(77);
		Resources.cacheResource(76);

	}

	// activates a menu
	private void activateMenu(CanvasController menuCanvasController)
	{

		System.out.println("AM_______");
		// While an interruption blocks music, 75 is remembered and started by the continue event
		// instead.
		if (m_allowMusicToBeStarted)
		{
			m_musicToStartInResume = -1;

			// initialize menu music
			Device.playMusic(75, Device.INFINITE_LOOP);
			sm_currentMusic = 75;
		}
		else
		{
			// start this music when the application continues from interruption
			m_musicToStartInResume = 75;
		}

		// activate the first menu
		if (menuCanvasController == null)
		{
			Core.setCanvasController(MenuPage.getMenuPage(81), true);
		}
		else
		{
			Core.setCanvasController(menuCanvasController, true);
		}

		m_appState = APP_STATE_MENU;

		m_interruptedWhenLoading = false;

	}

	// activates a game
	private void activateGame(int levelID)
	{
		System.out.println("AG......");

		if (Game.sm_gameMode != Game.MODE_RACE)
		{
			if (Game.sm_initGarage)
			{
				m_game.garageInit();
			}
		}
		else
		{
			if (!m_gameAvailable)
			{
				m_game.initializeForLevel(levelID);
				m_gameAvailable = true;
			}
		}

		// set the music of the game mode
		int startGameMusic = -1;

		if (m_allowMusicToBeStarted)
		{
			if (Game.sm_gameMode == Game.MODE_RACE)
			{
				// Levels 3, 7 and 11 (every fourth) get music 77; these are the same levels that
				// use graphics 32 in cacheGameGraphics.
				if ((levelID + 1) % 4 == 0)
				{
					startGameMusic = 77;
				}
				else
				{
					startGameMusic = 76;
				}
			}
			else if (Game.sm_gameMode == Game.MODE_RESULT)
			{
				if (Game.sm_playerRacePosition == 0)
				{
					startGameMusic = 79;
				}
				else
				{
					startGameMusic = 80;
				}
			}
			else
			{
				startGameMusic = 78;
			}

			// start the music unless it is already playing (the race music is always restarted)
			if (startGameMusic >= 0)
			{
				// Race music (mode 1) always restarts; other modes leave an already playing track
				// running.
				if (Game.sm_gameMode == Game.MODE_RACE || sm_currentMusic != startGameMusic)
				{
					Device.playMusic(startGameMusic, Device.INFINITE_LOOP);
					sm_currentMusic = (short) startGameMusic;
				}
			}
		}

		// go directly to game?
		if (m_interruptedWhenLoading)
		{
		    // if we have been interrupted, get back to the main menu on continue
			Core.postAction(8, this);
		}
		else
		{
			Core.setCanvasController(m_game, true);

			// clear the key status so that the first key pressed event will not be ignored accidentally
			Game.sm_keyStatus = 0;

			// application now fully functioning in game state
			m_appState = APP_STATE_GAME;
		}
	}

	private void cacheMenuResources()
	{
		// menu text resources
		Resources.cacheResource(71);
		Resources.cacheResource(72);

		// menu graphics
		Resources.cacheResource(59);
		Resources.cacheResource(58);

		// title image
		Resources.cacheResource(GRAPHICS_APPLICATION_TITLE_IMAGE);
	}

	private void releaseMenuResources()
	{
        // Releasing menu resources also releases all game resources.
        releaseGameResources(); // make space for other resources too

		// menu texts
		Resources.releaseResource(71);
		Resources.releaseResource(72);
	}

	private void cacheGameBinary(int levelIndex)
	{
		Game.sm_level = levelIndex;

		// Reloads when the level changed, and always in race mode 2. sm_level is updated even when
		// nothing is loaded. Only mode 1 loads, and sm_levelCached is set only then.
		if (sm_levelCached != levelIndex || Game.sm_gameRaceMode == 2)
		{
			// the data is not cached yet, and only a race needs it
			if (Game.sm_gameMode == Game.MODE_RACE)
			{
				Game.levelLoad(LEVEL_RESOURCES[levelIndex], levelIndex);
				// sm_levelTrack is read only after levelLoad has run and indexes the nine track
				// resources.
				Game.trackLoad(TRACK_RESOURCES[Game.sm_levelTrack]);
				sm_levelCached = levelIndex;
			}
		}
	}

	private void cacheGameGraphics(int levelIndex)
	{
		switch (Game.sm_gameMode)
		{
			// race
			case Game.MODE_RACE:
			{
				// player car sprite sheets
				Resources.cacheResource(PLAYER_CAR_RESOURCES[Game.sm_playerCarModel]);

				// game dependent resources
				for (int i = 0; i < INGAME_RESOURCES.length; i++)
				{
					if (INGAME_RESOURCES[i] >= 0)
					{
						Resources.cacheResource(INGAME_RESOURCES[i]);
					}
				}

				// background image
				Resources.cacheResource(BACKGROUND_RESOURCES[Game.sm_backgroundID]);

				// graphics depending on the level group
				switch (levelIndex)
				{
					// Levels 3, 7 and 11 use 32. The rest use 28, 29 or 30 by group: 0-2, 4-6 and
					// 8-10.
					case 3:
					case 7:
					case 11:
					{
						Resources.cacheResource(32);
					}
					break;

					default:
					{
						if (levelIndex < 4)
						{
							Resources.cacheResource(28);
						}
						else if (levelIndex < 8)
						{
							Resources.cacheResource(29);
						}
						else
						{
							Resources.cacheResource(30);
						}
					}
				} // end switch-case
			}
			break;

			// Modes 2 and 3 add 57 and fall through into the default set. Modes 7 and 8 still
			// match their own cases although they are listed after default.
			case Game.MODE_GARAGE:
			case Game.MODE_CAR_SELECT:
			{
				Resources.cacheResource(57);
			}
			// WARNING: continues to the next case

			default:
			{
				Resources.cacheResource(58);
				Resources.cacheResource(33);
				Resources.cacheResource(69);
			}
			break;

			case Game.MODE_COMPLETION:
			{
				Resources.cacheResource(68);
				Resources.cacheResource(58);
				Resources.cacheResource(33);
			}
			break;

			case Game.MODE_COMPLETION_END:
			{
				Resources.cacheResource(58);
				Resources.cacheResource(56);
			}
			break;
		}
	}

	/**
	 * Releases every id in GRAPHICS_RESOURCES, which includes the menu graphics 58 and 59. The
	 * menu set must therefore be cached again afterwards, as action 8 does. The title entry in
	 * that array was copied from GRAPHICS_APPLICATION_TITLE_IMAGE at class initialization, so it
	 * stays 50.
	 */
	private void releaseGameResources()
	{
		Resources.releaseResource(73);

        // release all game resources
		for (int i = 0; i < GRAPHICS_RESOURCES.length; i ++)
		{
			Resources.releaseResource(GRAPHICS_RESOURCES[i]);
		}

		// release all possible car sprite sheet resources
		for (int i = 0; i < Game.CAR_SPRITE_SHEETS.length; i ++)
		{
			Resources.releaseResource(Game.CAR_SPRITE_SHEETS[i]);
		}
	}

    private void gameResourceCachingRoutine(int levelIndex)
    {
		// Shows a loading screen and stops music before resources are released. m_game is created
		// here on first use.
		Core.setCanvasController(NFSSplashScreen.createAutoLoadingBarScreen(-1), true);
		Device.stopMusic();

        // release menu resources and free some memory for stuff..
		releaseMenuResources();

		// cleanup some previous resources
		Game.aiCarsPreInitResources();

        // initialize the game (for garage)
		if(m_game == null)
		{
			m_game = new Game();
		}

		// should the level binary be re-cached?
        cacheGameBinary(levelIndex);

        // cache the graphics of the game mode
        cacheGameGraphics(levelIndex);

		// outside the race, request additional data..
		if (Game.sm_gameMode != Game.MODE_RACE)
		{
			Resources.cacheResource(71);
			Resources.cacheResource(73);
		}

		// cache the ai car resources
		Game.aiCarsCacheResources();
    }
}
