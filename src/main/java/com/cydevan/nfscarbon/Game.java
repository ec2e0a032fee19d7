/*
 * Runs the game's screens on a canvas controller, switching between them only through action 15,
 * which the controller owns. Static fields hold the career, the records, the loaded level and the
 * textbox stack, and survive controller instances; instance fields hold the race in progress and
 * the current menu selection. Levels must be loaded in order: AI car table, level, track, then
 * initializeForLevel. raceUpdate then advances the race each loop step, and raceFinish settles the
 * result and moves to the result screen. While any textbox is open it takes every key, and paint
 * draws it over the current screen.
 */
package com.cydevan.nfscarbon;

import com.cydevan.rtool.mobile.CanvasController;
import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.Resources;
import com.cydevan.rtool.mobile.ui.ContentItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game: car select, garage, race, result and completion, one mode at a time (sm_gameMode).
 * A mode is changed by setting sm_oldGameMode and sm_newGameMode and posting action 15, which
 * reloads the resources and the music of the new mode. The career (money, car, parts, levels) and
 * the race records are kept in statics and saved in record store AppMain.GAME_SAVE_RMS_NAME.
 *
 * Keys arrive as RCanvas codes: 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right soft key,
 * 7 fire; the input mode is directional, so digits 2, 4, 5, 6 and 8 arrive as 1, 3, 7, 4 and 2.
 */
public class Game extends CanvasController
{
	// game modes
	public static final int MODE_NONE			= 0;
	public static final int MODE_RACE			= 1;
	public static final int MODE_GARAGE			= 2;
	public static final int MODE_CAR_SELECT		= 3;
	public static final int MODE_RESULT			= 5;
	public static final int MODE_COMPLETION		= 7;
	public static final int MODE_COMPLETION_END	= 8;

	// race modes
	public static final int RACE_MODE_CAREER	= 0;
	public static final int RACE_MODE_PRACTICE	= 1;

	/**
	 * Read here for every key and paint call but written by the handler of action 15, not by this
	 * class.
	 */
	public static int sm_gameMode		= MODE_NONE;
	public static int sm_oldGameMode	= MODE_NONE;
	public static int sm_newGameMode	= MODE_NONE;
	public static int sm_gameRaceMode	= RACE_MODE_CAREER;

	// whether garageInit runs when the next non-race mode is activated
	public static boolean sm_initGarage = true;

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// CAREER
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	public static final int LEVEL_COUNT = AppMain.LEVEL_NAMES.length;

	/**
	 * Whole currency units: race prizes add to it, part purchases subtract.
	 */
	public static int sm_money;
	public static int sm_playerCarModel;
	/**
	 * sm_level is the level being raced; sm_levelCareer is the furthest career level, and reaches
	 * LEVEL_COUNT after the last career win while sm_level stays on the last index.
	 */
	public static int sm_level;
	public static int sm_levelCareer;
	public static boolean sm_gameCompleted;

	// parts: engine (top speed), chassis (grass and bump loss), tyres (grip), tuning (acceleration)
	public static final int PART_ENGINE		= 0;
	public static final int PART_CHASSIS	= 1;
	public static final int PART_TYRES		= 2;
	public static final int PART_TUNING		= 3;
	public static final int PART_COUNT		= 4;
	public static final int PART_MAX_LEVEL	= 4;

	/**
	 * One level per part, indexed by the PART_ constants, each 0 to PART_MAX_LEVEL; all are saved
	 * as single bytes.
	 */
	public static int[] sm_carParts = new int[PART_COUNT];

	// part labels, and the first price question of each part (one per level, price doubling)
	private static final short[] PART_LABELS = {61, 62, 64, 63};
	/**
	 * Base price of level 0; engine level 2 costs 5000 << 2 = 20000.
	 */
	private static final int[] PART_BASE_PRICES = {5000, 3000, 3000, 3000};
	/**
	 * Price questions are part-major, four per part, so tyres at level 1 use text 68 + 2 * 4 + 1 =
	 * 77; each part has one upgrade description from 86 on.
	 */
	private static final int TEXT_PRICE_QUESTIONS = 68;
	private static final int TEXT_UPGRADE_ITEMS = 86;

	// car models: names, top speed (km/h), acceleration (km/h per second); the last one is locked
	// until the career is completed
	private static final short[] CAR_NAMES = {65, 66, 67, 165};
	private static final int[] CAR_TOP_SPEEDS = {200, 210, 220, 240};
	private static final int[] CAR_ACCELERATIONS = {40, 44, 48, 56};
	/**
	 * Only this index is checked by isCarLocked; completing the career unlocks it.
	 */
	private static final int LOCKED_CAR_MODEL = 3;

	// best time of each level in milliseconds, 0 for none
	public static int[] sm_raceRecords = new int[LEVEL_COUNT];

	// minutes, seconds and hundredths filled by timeParse
	public static int[] sm_timeParseTMP = new int[3];

	public static int[] sm_multiPlayerTime = new int[2];

	// position of the player in the last race, 0 for the winner
	public static int sm_playerRacePosition;

	// keys held down, one bit per key code
	public static int sm_keyStatus;

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// TEXTBOX STACK
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	// a message closed with confirm, or a question answered yes or no
	static final int TEXTBOX_MESSAGE			= 0;
	static final int TEXTBOX_UPGRADE_QUESTION	= 1;
	static final int TEXTBOX_RESET_QUESTION		= 2;

	// soft-key labels of each kind: confirm; yes, upgrade / no; yes / no
	private static final int[] TEXTBOX_LEFT_LABELS	= {7, 90, 8};
	/**
	 * -1 draws no right label; a message also ignores the right soft key.
	 */
	private static final int[] TEXTBOX_RIGHT_LABELS	= {-1, 91, 9};

	/**
	 * Capacity 8; the entry at sm_textboxCount - 1 is the one shown and the one a key answers.
	 */
	static int[] sm_textboxTexts = new int[8];
	static int[] sm_textboxKinds = new int[8];
	static int sm_textboxCount = 0;

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// LEVEL DATA
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	// sprite resources of the AI cars, picked by the first column of the AI car table
	public static final int[] CAR_SPRITE_SHEETS = {34, 37, 38, 39, 40, 41, 42, 49};

	// per car: sprite sheet index, top speed (km/h), acceleration (km/h per second)
	static int[] sm_aiCarTable;

	/**
	 * Filled by levelLoad; the AI car list holds rows of the AI car table, one per grid car.
	 */
	public static int sm_levelTrack;
	public static int sm_backgroundID;
	static int sm_levelLaps;
	static int sm_levelPrize;
	static int[] sm_levelAICars;

	// per segment: length (m) and curve (-6 left .. 6 right)
	static int[] sm_trackSegments;
	/**
	 * Sum of segment lengths in metres; curveAt and raceLength need it to be above zero.
	 */
	static int sm_trackLength;

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// RACE
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	// Units: speeds in 1/1000 km/h, so an acceleration in km/h per second adds that much per ms;
	// distances in mm; the lateral position in 1/1000 of the road's half width (beyond 1000 is
	// grass).
	private static final int ROAD_EDGE				= 1000;
	private static final int GRASS_LIMIT			= 2000;
	/**
	 * At 100 km/h, one second of steering moves 6 * 100 * 1000 / 1000 = 600 units, 0.6 of the half
	 * width.
	 */
	private static final int STEER_RATE				= 6;		// lateral units per second per km/h
	/**
	 * Curve 6 at 200 km/h on tyres 0 for one second gives 6 * 40000 * 8 * 1000 / 1400000 = 1371
	 * units, past the road edge.
	 */
	private static final int CURVE_PUSH_DIVISOR		= 1400000;	// curve * (km/h)^2 * (8 - tyres) per unit
	private static final int GRIP_STEPS				= 8;
	/**
	 * Per ms in 1/1000 km/h, so braking removes 150 km/h each second.
	 */
	private static final int BRAKE_DECELERATION		= 150;
	private static final int OVERSPEED_DECELERATION	= 60;
	private static final int GRASS_TOP_SPEED		= 90;
	private static final int GRASS_DECELERATION		= 200;
	private static final int CHASSIS_GRASS_SAVING	= 25;
	private static final int BUMP_SPEED_KEPT		= 50;		// percent of speed kept in a bump, +10 per chassis level
	private static final int ENGINE_TOP_SPEED_STEP	= 15;
	private static final int TUNING_ACCELERATION_STEP	= 8;
	private static final int NITRO_COUNT			= 3;
	private static final int NITRO_TIME				= 2000;
	private static final int NITRO_TOP_SPEED		= 60;
	private static final int NITRO_ACCELERATION_FACTOR	= 3;
	private static final int CAR_LENGTH				= 4000;
	private static final int CAR_WIDTH				= 300;
	/**
	 * AI car i of n starts (n - i) * 12 m ahead: with three cars, 36, 24 and 12 m.
	 */
	private static final int GRID_GAP				= 12000;
	/**
	 * Lanes repeat from the sixth car on.
	 */
	private static final int[] AI_LANES				= {-600, 600, 0, -300, 300};

	// drawing: horizon row, perspective depth (z in m = CAMERA_DEPTH / rows below the horizon),
	// road half width at the bottom row, stripe length and draw distance in m
	private static final int HORIZON				= 100;
	/**
	 * Row 110 is 900 / 10 = 90 m ahead, row 136 is 25 m ahead.
	 */
	private static final int CAMERA_DEPTH			= 900;
	private static final int ROAD_HALF_WIDTH		= 140;
	private static final int STRIPE_LENGTH			= 8;
	private static final int DRAW_DISTANCE			= 300;
	private static final int ROADSIDE_SPACING		= 40;
	private static final int SPRITE_NEAR_DISTANCE	= 25;
	private static final int SPRITE_MIDDLE_DISTANCE	= 80;

	// sprites
	private static final int SPRITE_GRID_TILE		= 700;
	private static final int SPRITE_CAR_PICTURES	= 720;
	private static final int SPRITE_PART_LEVEL		= 730;	// +1: a level not reached
	private static final int SPRITE_NITRO			= 740;
	private static final int SPRITE_COMPLETION		= 750;	// +1: the end picture
	private static final int SPRITE_PLAYER_CARS		= 800;
	private static final int SPRITE_AI_CARS			= 810;	// 3 per sheet: near, middle, far
	private static final int SPRITE_BACKGROUNDS		= 850;
	private static final int SPRITE_ROADSIDE		= 860;	// 3 per level group: near, middle, far

	private static final int GRID_TILE_STEP			= 16;
	private static final int SOFTKEY_HEIGHT			= 24;
	private static final int TEXT_WIDTH				= 220;

	/**
	 * Garage part or car-select model under the cursor; also the part bought by a confirmed
	 * upgrade question.
	 */
	int m_selection;

	int m_playerDistance;
	int m_playerSpeed;
	int m_playerX;
	int m_nitroLeft;
	int m_nitroTime;
	int m_raceTime;
	boolean m_raceMenu;
	private int m_roadsideSprite;

	/**
	 * Empty until the first race, so race position and drawing see no cars before
	 * initializeForLevel.
	 */
	int[] m_aiDistance = new int[0];
	int[] m_aiSpeed;
	int[] m_aiX;

	// road centre and half width of each screen row, filled while drawing the road
	private int[] m_rowCentre = new int[sm_screenHeight];
	/**
	 * Sized by the screen height when the controller is built, one slot per row.
	 */
	private int[] m_rowHalfWidth = new int[sm_screenHeight];

	// result of the last race
	int m_finishTime;
	int m_prize;

	public Game()
	{
		// Directional mode folds the digit keys onto the arrow and fire codes.
		setInputMode(INPUT_MODE_DIRECTIONAL);
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// SAVING AND LOADING
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Saves the career and the records; a save exists from then on.
	 */
	public static void gameSave()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);

			// The field order here must match gameLoad; the byte fields come back signed, so they
			// must stay below 128.
			data.writeInt(sm_money);
			data.writeByte(sm_playerCarModel);
			for (int i = 0; i < PART_COUNT; i++)
			{
				data.writeByte(sm_carParts[i]);
			}
			data.writeByte(sm_levelCareer);
			data.writeByte(sm_level);
			data.writeBoolean(sm_gameCompleted);
			for (int i = 0; i < LEVEL_COUNT; i++)
			{
				data.writeInt(sm_raceRecords[i]);
			}

			Core.saveRMSData(bytes.toByteArray(), AppMain.GAME_SAVE_RMS_NAME);
			// Reached only when writing succeeds; any exception skips it.
			AppMain.m_saveAvailable = true;
		}
		catch (Exception e)
		{
			// the game goes on unsaved
		}
	}

	/**
	 * Loads the saved career and records; without a save the current values stay.
	 */
	public static void gameLoad()
	{
		try
		{
			// A save that ends early leaves the fields read before the failure updated and the
			// flag unset.
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(Core.loadRMSData(AppMain.GAME_SAVE_RMS_NAME)));

			sm_money = data.readInt();
			sm_playerCarModel = data.readByte();
			for (int i = 0; i < PART_COUNT; i++)
			{
				sm_carParts[i] = data.readByte();
			}
			sm_levelCareer = data.readByte();
			sm_level = data.readByte();
			sm_gameCompleted = data.readBoolean();
			for (int i = 0; i < LEVEL_COUNT; i++)
			{
				sm_raceRecords[i] = data.readInt();
			}

			AppMain.m_saveAvailable = true;
		}
		catch (Exception e)
		{
			// no save yet
		}
	}

	/**
	 * @return whether record store name exists; it is deleted when delete is set
	 */
	public static boolean isInRMS(String name, boolean delete)
	{
		// The record store API returns null when no store exists, hence the null check in the
		// loop.
		String[] names = RecordStore.listRecordStores();

		for (int i = 0; names != null && i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				if (delete)
				{
					Core.deleteRMSData(name);
				}
				return true;
			}
		}
		return false;
	}

	// career defaults: no money, the first car without upgrades, at the first level; a completed
	// game stays completed
	public static void reset()
	{
		// Records and the completed flag are left as they are.
		sm_money = 0;
		sm_playerCarModel = 0;
		sm_level = 0;
		sm_levelCareer = 0;
		resetTuning();
		sm_initGarage = true;
	}

	public static void resetTuning()
	{
		for (int i = 0; i < PART_COUNT; i++)
		{
			sm_carParts[i] = 0;
		}
	}

	public static void resetRecords()
	{
		for (int i = 0; i < LEVEL_COUNT; i++)
		{
			sm_raceRecords[i] = 0;
		}
	}

	/**
	 * Fills sm_timeParseTMP with the minutes, seconds and hundredths of a time in milliseconds.
	 */
	public static void timeParse(int time)
	{
		// 83456 ms gives 1, 23 and 45; minutes are not capped.
		sm_timeParseTMP[0] = time / 60000;
		sm_timeParseTMP[1] = (time / 1000) % 60;
		sm_timeParseTMP[2] = (time / 10) % 100;
	}

	// a time as mm:ss:cc
	static String timeText(int time)
	{
		timeParse(time);

		String text = "";
		for (int i = 0; i < 3; i++)
		{
			// Pads each part to two digits, so 83456 gives "01:23:45", while 100 minutes or more
			// give three.
			text += ((i > 0) ? ":" : "") + ((sm_timeParseTMP[i] < 10) ? "0" : "") + sm_timeParseTMP[i];
		}
		return text;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// LEVEL DATA
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	// the shorts of a raw data resource
	private static DataInputStream openData(int resource)
	{
		// The cached resource must be a byte array; each loader releases it after reading.
		return new DataInputStream(new ByteArrayInputStream((byte[]) Resources.cacheResource(resource)));
	}

	// reads the AI car table (resource 5): count, then sprite, top speed and acceleration per car
	public static void levelLoadAICarTable()
	{
		try
		{
			DataInputStream data = openData(5);
			sm_aiCarTable = new int[data.readShort() * 3];
			for (int i = 0; i < sm_aiCarTable.length; i++)
			{
				sm_aiCarTable[i] = data.readShort();
			}
		}
		catch (IOException e)
		{
		}
		// Released even when reading failed, leaving the table partly read.
		Resources.releaseResource(5);
	}

	/**
	 * Reads a level resource: track, background, laps, prize, AI car count and AI cars.
	 *
	 * @param level the level the resource belongs to
	 */
	public static void levelLoad(int resource, int level)
	{
		try
		{
			DataInputStream data = openData(resource);
			// Each value is one big-endian short, in this order.
			sm_levelTrack = data.readShort();
			sm_backgroundID = data.readShort();
			sm_levelLaps = data.readShort();
			sm_levelPrize = data.readShort();
			sm_levelAICars = new int[data.readShort()];
			for (int i = 0; i < sm_levelAICars.length; i++)
			{
				sm_levelAICars[i] = data.readShort();
			}
		}
		catch (IOException e)
		{
		}
		Resources.releaseResource(resource);
	}

	// reads a track resource: segment count, then length and curve per segment
	public static void trackLoad(int resource)
	{
		try
		{
			DataInputStream data = openData(resource);
			sm_trackSegments = new int[data.readShort() * 2];
			sm_trackLength = 0;
			for (int i = 0; i < sm_trackSegments.length; i++)
			{
				sm_trackSegments[i] = data.readShort();
				// Even indices are lengths: segments (100, 0) and (50, 3) give a track of 150 m.
				if ((i & 1) == 0)
				{
					sm_trackLength += sm_trackSegments[i];
				}
			}
		}
		catch (IOException e)
		{
		}
		Resources.releaseResource(resource);
	}

	// the sprite resource of an AI car of the level
	private static int aiCarSpriteSheet(int car)
	{
		// Two lookups: the car's table row gives the sheet index, CAR_SPRITE_SHEETS the resource,
		// so index 2 gives 38.
		return CAR_SPRITE_SHEETS[sm_aiCarTable[sm_levelAICars[car] * 3]];
	}

	// releases the sprites of the loaded level's AI cars
	public static void aiCarsPreInitResources()
	{
		for (int i = 0; sm_levelAICars != null && i < sm_levelAICars.length; i++)
		{
			Resources.releaseResource(aiCarSpriteSheet(i));
		}
	}

	// caches the sprites of the loaded level's AI cars
	public static void aiCarsCacheResources()
	{
		for (int i = 0; sm_levelAICars != null && i < sm_levelAICars.length; i++)
		{
			Resources.cacheResource(aiCarSpriteSheet(i));
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// MODES
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	// goes to another mode through action 15
	private void changeGameMode(int mode)
	{
		// Each new screen starts at its first item unless garageInit changes it.
		m_selection = 0;
		sm_oldGameMode = sm_gameMode;
		sm_newGameMode = mode;
		Core.postAction(15, this);
	}

	/**
	 * Prepares the car select or the garage on its first activation: the car select starts at the
	 * career's car, a practice garage tells that prizes count and offers to reset the parts.
	 */
	public void garageInit()
	{
		m_selection = (sm_gameMode == MODE_CAR_SELECT) ? sm_playerCarModel : 0;

		if (sm_gameMode == MODE_GARAGE && sm_gameRaceMode == RACE_MODE_PRACTICE)
		{
			// the stack shows its last entry first
			textboxPush(164, TEXTBOX_RESET_QUESTION);
			// Pushed after the reset question so it is shown first; confirming it uncovers the
			// question.
			textboxPush(163, TEXTBOX_MESSAGE);
		}

		// Cleared so later activations keep the selection and push no boxes.
		sm_initGarage = false;
	}

	/**
	 * Sets up a race on the loaded level: the player behind the AI cars on the grid, full nitro.
	 */
	public void initializeForLevel(int levelID)
	{
		m_playerDistance = 0;
		m_playerSpeed = 0;
		m_playerX = 0;
		m_nitroLeft = NITRO_COUNT;
		m_nitroTime = 0;
		m_raceTime = 0;
		// For the roadside group set next, levels 0 to 2 use 860, 4 to 6 use 863, 8 to 10 use 866,
		// and 3, 7 and 11 use 869.
		m_raceMenu = false;

		// levels 3, 7 and 11 share a roadside group, the others go by four
		m_roadsideSprite = SPRITE_ROADSIDE + 3 * (((levelID + 1) % 4 == 0) ? 3 : levelID / 4);

		// Requires levelLoad first; AI speeds start at zero from the new arrays.
		int cars = sm_levelAICars.length;
		m_aiDistance = new int[cars];
		m_aiSpeed = new int[cars];
		m_aiX = new int[cars];

		for (int i = 0; i < cars; i++)
		{
			m_aiDistance[i] = (cars - i) * GRID_GAP;
			m_aiX[i] = AI_LANES[i % AI_LANES.length];
		}
	}

	public void mainLoopIteration(int timePassed)
	{
		// Updates stop while the menu is open and once the finish distance is reached, so
		// raceFinish runs only once.
		if (sm_gameMode == MODE_RACE && !m_raceMenu && m_playerDistance < raceLength())
		{
			raceUpdate(timePassed);
		}

		try
		{
			// Holds each loop step to at least 20 ms.
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
		}
	}

	public void keyReleased(int keyCode)
	{
		if (keyCode >= 0)
		{
			// Negative codes carry no bit and are ignored on both press and release.
			sm_keyStatus &= ~(1 << keyCode);
		}
	}

	public void keyPressed(int keyCode)
	{
		if (keyCode < 0)
		{
			return;
		}

		sm_keyStatus |= (1 << keyCode);

		// Left soft key and fire both confirm.
		boolean confirm = (keyCode == 5 || keyCode == 7);

		if (sm_textboxCount > 0)
		{
			int kind = sm_textboxKinds[sm_textboxCount - 1];

			// The right soft key answers a question with no; a message closes only on confirm.
			if (confirm || (keyCode == 6 && kind != TEXTBOX_MESSAGE))
			{
				sm_textboxCount--;

				if (confirm && kind == TEXTBOX_UPGRADE_QUESTION)
				{
					// Buys the part still selected, since garage keys are blocked while the box is
					// open.
					garageBuyPart(m_selection);
				}
				else if (confirm && kind == TEXTBOX_RESET_QUESTION)
				{
					resetTuning();
				}
			}
			return;
		}

		switch (sm_gameMode)
		{
			case MODE_RACE:
			{
				if (m_raceMenu)
				{
					// game menu: continue or quit
					if (confirm)
					{
						m_raceMenu = false;
					}
					else if (keyCode == 6)
					{
						Core.postAction(8, this);
					}
				}
				else if (keyCode == 6)
				{
					m_raceMenu = true;
				}
				else if (keyCode == 1 && m_nitroLeft > 0 && m_nitroTime <= 0)
				{
					m_nitroLeft--;
					m_nitroTime = NITRO_TIME;
				}
			}
			break;

			case MODE_GARAGE:
			{
				if (keyCode == 1 || keyCode == 2)
				{
					// Wraps around: up on the first part selects the last.
					m_selection = (m_selection + ((keyCode == 1) ? PART_COUNT - 1 : 1)) % PART_COUNT;
				}
				else if (keyCode == 7)
				{
					if (sm_carParts[m_selection] >= PART_MAX_LEVEL)
					{
						textboxPush(92, TEXTBOX_MESSAGE);
					}
					else
					{
						// Asks the price of the next level of the selected part.
						textboxPush(TEXT_PRICE_QUESTIONS + m_selection * PART_MAX_LEVEL + sm_carParts[m_selection], TEXTBOX_UPGRADE_QUESTION);
					}
				}
				else if (keyCode == 5)
				{
					// a finished career races its last level again
					if (sm_level >= LEVEL_COUNT)
					{
						// After the last career win sm_level may be past the end, so it is held on
						// the last level.
						sm_level = LEVEL_COUNT - 1;
					}
					changeGameMode(MODE_RACE);
				}
				else if (keyCode == 6)
				{
					Core.postAction(8, this);
				}
			}
			break;

			case MODE_CAR_SELECT:
			{
				if (keyCode == 3 || keyCode == 4)
				{
					m_selection = (m_selection + ((keyCode == 3) ? CAR_NAMES.length - 1 : 1)) % CAR_NAMES.length;
				}
				else if (confirm && !isCarLocked(m_selection))
				{
					sm_playerCarModel = m_selection;
					gameSave();
					// The message stays on the stack across the mode change and shows over the
					// garage.
					textboxPush(85, TEXTBOX_MESSAGE);
					changeGameMode(MODE_GARAGE);
				}
				else if (keyCode == 6)
				{
					Core.postAction(8, this);
				}
			}
			break;

			case MODE_RESULT:
			{
				if (confirm)
				{
					// Only the first career completion goes to the completion screens; otherwise
					// the result returns to the garage.
					boolean careerEnds = sm_gameRaceMode == RACE_MODE_CAREER && sm_levelCareer >= LEVEL_COUNT && !sm_gameCompleted;
					changeGameMode(careerEnds ? MODE_COMPLETION : MODE_GARAGE);
				}
			}
			break;

			case MODE_COMPLETION:
			{
				if (confirm)
				{
					changeGameMode(MODE_COMPLETION_END);
				}
			}
			break;

			case MODE_COMPLETION_END:
			{
				if (confirm)
				{
					// Completing unlocks the locked car and is saved at once.
					sm_gameCompleted = true;
					gameSave();
					Core.postAction(8, this);
				}
			}
			break;

			default:
			break;
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// GARAGE
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	public static boolean isCarLocked(int model)
	{
		return model == LOCKED_CAR_MODEL && !sm_gameCompleted;
	}

	// price of the part's next level: doubles with every level
	public static int partPrice(int part)
	{
		// Each level doubles the price: chassis level 3 costs 3000 << 3 = 24000.
		return PART_BASE_PRICES[part] << sm_carParts[part];
	}

	// buys the part's next level when the money suffices, and saves
	static void garageBuyPart(int part)
	{
		if (sm_money < partPrice(part))
		{
			// A failed purchase only shows a message; money and parts stay unchanged.
			textboxPush(93, TEXTBOX_MESSAGE);
			return;
		}

		sm_money -= partPrice(part);
		sm_carParts[part]++;
		gameSave();
	}

	private static void textboxPush(int text, int kind)
	{
		// Nothing checks the count against the eight slots.
		sm_textboxTexts[sm_textboxCount] = text;
		sm_textboxKinds[sm_textboxCount] = kind;
		sm_textboxCount++;
	}

	public static void textboxStackEmpty()
	{
		sm_textboxCount = 0;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// RACE
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	private static boolean isKeyDown(int keyCode)
	{
		return (sm_keyStatus & (1 << keyCode)) != 0;
	}

	// distance of the level's laps in mm
	static int raceLength()
	{
		// Three laps of 1500 m give 4,500,000 mm.
		return sm_levelLaps * sm_trackLength * 1000;
	}

	// curve of the track at a distance in mm
	private static int curveAt(int distance)
	{
		// The modulo wraps every lap back to the track's start.
		int metres = (distance / 1000) % sm_trackLength;

		for (int i = 0; ; i += 2)
		{
			// Subtracts lengths until the distance falls inside a segment: with (100, 0) and (50,
			// 3), 120 m leaves 20 after the first and goes below zero in the second, giving curve
			// 3.
			metres -= sm_trackSegments[i];
			if (metres < 0)
			{
				return sm_trackSegments[i + 1];
			}
		}
	}

	// 0 for the leader: the number of AI cars ahead of the player
	int getRacePosition()
	{
		int position = 0;

		for (int i = 0; i < m_aiDistance.length; i++)
		{
			// A car exactly level with the player does not count as ahead.
			if (m_aiDistance[i] > m_playerDistance)
			{
				position++;
			}
		}
		return position;
	}

	/**
	 * One step of the race. The car speeds up by itself to its top speed (engine) at its
	 * acceleration (tuning); nitro raises both for a while; down brakes. Left and right steer;
	 * curves push the car outward with its speed squared, less with better tyres, not at all while
	 * drifting (fire while steering). On the grass and in a bump into an AI car it loses speed,
	 * less with a better chassis.
	 */
	void raceUpdate(int timePassed)
	{
		m_raceTime += timePassed;

		// Car 0 with engine level 1 gives (200 + 15) * 1000 = 215000.
		int topSpeed = (CAR_TOP_SPEEDS[sm_playerCarModel] + ENGINE_TOP_SPEED_STEP * sm_carParts[PART_ENGINE]) * 1000;
		// In 1/1000 km/h per ms: car 0 with tuning 2 adds 56 per ms, 1.12 km/h in a 20 ms step.
		int acceleration = CAR_ACCELERATIONS[sm_playerCarModel] + TUNING_ACCELERATION_STEP * sm_carParts[PART_TUNING];

		if (m_nitroTime > 0)
		{
			m_nitroTime -= timePassed;
			topSpeed += NITRO_TOP_SPEED * 1000;
			acceleration *= NITRO_ACCELERATION_FACTOR;
		}

		// Braking overrides acceleration; once nitro ends, speed above top speed falls by 60 km/h
		// per second back to it.
		if (isKeyDown(2))
		{
			m_playerSpeed -= BRAKE_DECELERATION * timePassed;
		}
		else if (m_playerSpeed < topSpeed)
		{
			m_playerSpeed = Math.min(m_playerSpeed + acceleration * timePassed, topSpeed);
		}
		else
		{
			m_playerSpeed = Math.max(m_playerSpeed - OVERSPEED_DECELERATION * timePassed, topSpeed);
		}

		if (Math.abs(m_playerX) > ROAD_EDGE && m_playerSpeed > GRASS_TOP_SPEED * 1000)
		{
			// Chassis 4 halves the loss, 200 - 100 per ms; speed never falls below 90 km/h on the
			// grass this way.
			int loss = (GRASS_DECELERATION - CHASSIS_GRASS_SAVING * sm_carParts[PART_CHASSIS]) * timePassed;
			m_playerSpeed = Math.max(m_playerSpeed - loss, GRASS_TOP_SPEED * 1000);
		}

		if (m_playerSpeed < 0)
		{
			m_playerSpeed = 0;
		}

		int kmh = m_playerSpeed / 1000;
		int steer = (isKeyDown(3) ? -1 : 0) + (isKeyDown(4) ? 1 : 0);

		// Steer is -1, 0 or 1; both keys held cancel out.
		m_playerX += steer * STEER_RATE * kmh * timePassed / 1000;

		if (steer == 0 || !isKeyDown(7))
		{
			// A right curve lowers the position, pushing outward; holding fire while steering
			// skips this push. The long keeps the product from overflowing at high speed.
			m_playerX -= (int) ((long) curveAt(m_playerDistance) * kmh * kmh * (GRIP_STEPS - sm_carParts[PART_TYRES]) * timePassed / CURVE_PUSH_DIVISOR);
		}

		// Keeps the car within the grass band on either side.
		m_playerX = Math.max(-GRASS_LIMIT, Math.min(GRASS_LIMIT, m_playerX));

		// Speed in 1/1000 km/h times ms over 3600 gives mm: 100 km/h for 1000 ms is 27777 mm.
		m_playerDistance += m_playerSpeed * timePassed / 3600;

		for (int i = 0; i < m_aiDistance.length; i++)
		{
			int car = sm_levelAICars[i] * 3;

			// AI cars only speed up to their top speed; they ignore curves and never change lane.
			m_aiSpeed[i] = Math.min(m_aiSpeed[i] + sm_aiCarTable[car + 2] * timePassed, sm_aiCarTable[car + 1] * 1000);
			m_aiDistance[i] += m_aiSpeed[i] * timePassed / 3600;

			// bumping into a car ahead: kept behind it, slowed
			int gap = m_aiDistance[i] - m_playerDistance;
			if (gap > 0 && gap < CAR_LENGTH && Math.abs(m_aiX[i] - m_playerX) < CAR_WIDTH && m_playerSpeed > m_aiSpeed[i])
			{
				// Player is put one car length behind and slowed to a share of the AI speed: at
				// 150 km/h with chassis 2, 70 percent gives 105 km/h.
				m_playerDistance = m_aiDistance[i] - CAR_LENGTH;
				m_playerSpeed = m_aiSpeed[i] * (BUMP_SPEED_KEPT + 10 * sm_carParts[PART_CHASSIS]) / 100;
			}
		}

		// Checked after the cars move, so a bump on the last step can delay the finish.
		if (m_playerDistance >= raceLength())
		{
			raceFinish();
		}
	}

	/**
	 * Ends the race: position, record, prize (the winner takes the level's prize, the others
	 * nothing), a career win on the career level opens the next level; then saves and shows the
	 * result.
	 */
	void raceFinish()
	{
		sm_playerRacePosition = getRacePosition();
		m_finishTime = m_raceTime;

		// 0 marks no record, so the first finish always sets one; practice races set records and
		// earn prizes too.
		if (sm_raceRecords[sm_level] <= 0 || m_finishTime < sm_raceRecords[sm_level])
		{
			sm_raceRecords[sm_level] = m_finishTime;
		}

		m_prize = (sm_playerRacePosition == 0) ? sm_levelPrize : 0;
		sm_money += m_prize;

		// Only a win on the furthest career level advances; winning an earlier level pays the
		// prize only.
		if (sm_gameRaceMode == RACE_MODE_CAREER && sm_playerRacePosition == 0 && sm_level == sm_levelCareer)
		{
			sm_levelCareer++;
			if (sm_levelCareer < LEVEL_COUNT)
			{
				sm_level = sm_levelCareer;
			}
		}

		gameSave();

		AppMain.m_gameAvailable = false;
		changeGameMode(MODE_RESULT);
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// DRAWING
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	public static int getSoftKeyY()
	{
		return sm_screenHeight - SOFTKEY_HEIGHT;
	}

	// fills an area with the grid tiles
	public static void garagePaintGrid(int x, int y, int width, int height, Graphics g)
	{
		g.setClip(x, y, width, height);
		g.setColor(0x000000);
		g.fillRect(x, y, width, height);

		for (int tileY = y; tileY < y + height; tileY += GRID_TILE_STEP)
		{
			for (int tileX = x; tileX < x + width; tileX += GRID_TILE_STEP)
			{
				Resources.drawSprite(tileX, tileY, SPRITE_GRID_TILE, g);
			}
		}

		// The clip goes back to the full screen, not to whatever clip was set before.
		g.setClip(0, 0, sm_screenWidth, sm_screenHeight);
	}

	public static void garagePaintSoftkeyArrow(Graphics g, boolean up, boolean down, int left, int right)
	{
		garagePaintSoftkeyArrow(g, up, down, left, right, false);
	}

	/**
	 * Draws the soft-key labels (text ids, -1 for none) and the scroll arrows asked for, on a bar
	 * of their own unless drawn over a full-screen picture (main).
	 */
	public static void garagePaintSoftkeyArrow(Graphics g, boolean up, boolean down, int left, int right, boolean main)
	{
		int y = getSoftKeyY();
		int middle = sm_screenWidth >> 1;

		// Over the race view no bar is drawn, so the road stays visible behind the labels.
		if (!main)
		{
			g.setColor(0x000000);
			g.fillRect(0, y, sm_screenWidth, SOFTKEY_HEIGHT);
			g.setColor(0xA2FF00);
			g.drawLine(0, y, sm_screenWidth, y);
		}

		g.setFont(ContentItem.FONT);
		g.setColor(0xFFFFFF);

		if (left >= 0)
		{
			g.drawString(Resources.getText(left), 3, sm_screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right >= 0)
		{
			g.drawString(Resources.getText(right), sm_screenWidth - 3, sm_screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (up)
		{
			// The up arrow sits in the top half of the bar, the down arrow at its bottom.
			g.fillTriangle(middle, y + 3, middle - 6, y + 9, middle + 6, y + 9);
		}
		if (down)
		{
			g.fillTriangle(middle, sm_screenHeight - 3, middle - 6, sm_screenHeight - 9, middle + 6, sm_screenHeight - 9);
		}
	}

	// a text wrapped and centered from y down
	private static void paintText(Graphics g, int text, int y, int color)
	{
		g.setColor(color);
		new ContentItem(Resources.getText(text), TEXT_WIDTH, 2).paint(g, sm_screenWidth >> 1, y);
	}

	// a black box with a yellow border, under a textbox or the game menu
	private static void paintFrame(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0x000000);
		g.fillRect(x, y, width, height);
		g.setColor(0xFFFF00);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public void paint(Graphics g)
	{
		// Defaults: the confirm label on the left and nothing on the right.
		int softkeyLeft = 7;
		int softkeyRight = -1;

		g.setFont(ContentItem.FONT);

		if (sm_gameMode == MODE_RACE)
		{
			racePaint(g);
			// In the race, the right soft key opens the menu; with the menu open both keys are
			// labelled.
			softkeyLeft = m_raceMenu ? 11 : -1;
			softkeyRight = m_raceMenu ? 5 : 10;
		}
		else
		{
			garagePaintGrid(0, 0, sm_screenWidth, getSoftKeyY(), g);

			switch (sm_gameMode)
			{
				case MODE_GARAGE:
				{
					paintText(g, 60, 4, 0xFFFFFF);
					Resources.drawSprite(sm_screenWidth >> 1, 28, SPRITE_CAR_PICTURES + sm_playerCarModel, g);
					g.drawString("$" + sm_money, sm_screenWidth >> 1, 80, Graphics.HCENTER | Graphics.TOP);

					for (int i = 0; i < PART_COUNT; i++)
					{
						int y = 108 + 26 * i;
						g.setColor((i == m_selection) ? 0xFFFF00 : 0xFFFFFF);
						g.drawString(Resources.getText(PART_LABELS[i]), 20, y, Graphics.LEFT | Graphics.TOP);

						for (int level = 0; level < PART_MAX_LEVEL; level++)
						{
							Resources.drawSprite(110 + 16 * level, y + 4, SPRITE_PART_LEVEL + ((level < sm_carParts[i]) ? 0 : 1), g);
						}
					}

					paintText(g, TEXT_UPGRADE_ITEMS + m_selection, 216, 0xFFFF00);
					softkeyLeft = 30;
					softkeyRight = 6;
				}
				break;

				case MODE_CAR_SELECT:
				{
					paintText(g, 94, 4, 0xFFFFFF);
					Resources.drawSprite(sm_screenWidth >> 1, 60, SPRITE_CAR_PICTURES + m_selection, g);
					g.drawString("<", 20, 76, Graphics.LEFT | Graphics.TOP);
					g.drawString(">", sm_screenWidth - 20, 76, Graphics.RIGHT | Graphics.TOP);
					paintText(g, CAR_NAMES[m_selection], 120, 0xFFFF00);

					if (isCarLocked(m_selection))
					{
						paintText(g, 158, 150, 0xAAAAAA);
						softkeyLeft = -1;
					}
					softkeyRight = 6;
				}
				break;

				case MODE_RESULT:
				{
					paintText(g, (sm_playerRacePosition == 0) ? 157 : 95, 10, 0xFFFF00);
					g.setColor(0xFFFFFF);
					g.drawString((sm_playerRacePosition + 1) + "/" + (sm_levelAICars.length + 1), sm_screenWidth >> 1, 120, Graphics.HCENTER | Graphics.TOP);
					g.drawString(timeText(m_finishTime), sm_screenWidth >> 1, 150, Graphics.HCENTER | Graphics.TOP);
					g.drawString("$" + m_prize, sm_screenWidth >> 1, 180, Graphics.HCENTER | Graphics.TOP);
				}
				break;

				case MODE_COMPLETION:
				case MODE_COMPLETION_END:
				{
					Resources.drawSprite(sm_screenWidth >> 1, 10, SPRITE_COMPLETION + ((sm_gameMode == MODE_COMPLETION) ? 0 : 1), g);
					paintText(g, (sm_gameMode == MODE_COMPLETION) ? 155 : 156, 170, 0xFFFFFF);
				}
				break;

				default:
				break;
			}
		}

		if (sm_textboxCount > 0)
		{
			int kind = sm_textboxKinds[sm_textboxCount - 1];
			ContentItem text = new ContentItem(Resources.getText(sm_textboxTexts[sm_textboxCount - 1]), TEXT_WIDTH - 20, 2);
			int height = text.m_height + 16;
			// The box sits above the soft-key bar with a 6 px gap, growing upward with the text.
			int y = getSoftKeyY() - height - 6;

			paintFrame(g, 10, y, sm_screenWidth - 20, height);
			g.setColor(0xFFFFFF);
			text.paint(g, sm_screenWidth >> 1, y + 8);

			// An open textbox replaces the labels the screen chose.
			softkeyLeft = TEXTBOX_LEFT_LABELS[kind];
			softkeyRight = TEXTBOX_RIGHT_LABELS[kind];
		}

		boolean partList = sm_gameMode == MODE_GARAGE && sm_textboxCount == 0;
		// The arrows show whether parts lie above or below the selection, though the selection
		// wraps around.
		garagePaintSoftkeyArrow(g, partList && m_selection > 0, partList && m_selection < PART_COUNT - 1, softkeyLeft, softkeyRight, sm_gameMode == MODE_RACE);
	}

	/**
	 * The race view: the background above the horizon, the road row by row below it, bending with
	 * the curves ahead, the roadside objects and the cars in three sizes by distance, the HUD.
	 */
	private void racePaint(Graphics g)
	{
		// The background is drawn first; road rows then cover everything below the horizon.
		Resources.drawSprite(0, 0, SPRITE_BACKGROUNDS + sm_backgroundID, g);

		int metres = m_playerDistance / 1000;
		int slope = 0;
		int offset = 0;
		int previousZ = 0;

		for (int y = sm_screenHeight - 1; y > HORIZON; y--)
		{
			// Rows are walked from the bottom up, so z grows and dz is the depth each row adds.
			int z = CAMERA_DEPTH / (y - HORIZON);
			int dz = z - previousZ;
			previousZ = z;

			// the road ahead bends by the curves it passes
			slope += curveAt(m_playerDistance + z * 1000) * dz;
			// Slope collects each curve passed times depth and offset collects slope, so a curve
			// ahead bends the road more the further it lies.
			offset += slope * dz / 3;

			// Half width falls linearly from 140 px on the bottom row to 0 at the horizon.
			int halfWidth = ROAD_HALF_WIDTH * (y - HORIZON) / (sm_screenHeight - 1 - HORIZON);
			// At the road edge (x 1000) the centre moves one half width left, so the right edge
			// sits under the car at mid-screen.
			int centre = (sm_screenWidth >> 1) + (offset - m_playerX) * halfWidth / ROAD_EDGE;
			// Bands change every 8 m of track distance, so they pass as the player moves.
			boolean stripe = (((metres + z) / STRIPE_LENGTH) & 1) == 0;
			int rumble = halfWidth / 8 + 1;

			m_rowCentre[y] = centre;
			m_rowHalfWidth[y] = halfWidth;

			g.setColor(stripe ? 0x2E8B2E : 0x267A26);
			g.fillRect(0, y, sm_screenWidth, 1);
			g.setColor(stripe ? 0xCC0000 : 0xFFFFFF);
			g.fillRect(centre - halfWidth - rumble, y, (halfWidth + rumble) << 1, 1);
			g.setColor(stripe ? 0x6B6B6B : 0x636363);
			g.fillRect(centre - halfWidth, y, halfWidth << 1, 1);

			if (stripe)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(centre - halfWidth / 40, y, halfWidth / 20 + 1, 1);
			}
		}

		// roadside objects on both sides, far ones first
		for (int z = DRAW_DISTANCE - (metres + DRAW_DISTANCE) % ROADSIDE_SPACING; z > 0; z -= ROADSIDE_SPACING)
		{
			// Objects sit every 40 m of track: at 1000 m, (1300 % 40) = 20 gives z = 280, track
			// position 1280. With z at most 300, y is at least 103, always a row filled above.
			int y = HORIZON + CAMERA_DEPTH / z;

			if (y < sm_screenHeight)
			{
				// Objects stand 1.4 half widths from the centre, outside the road.
				int side = m_rowHalfWidth[y] * 14 / 10;
				Resources.drawSprite(m_rowCentre[y] - side, y, m_roadsideSprite + spriteSize(z), g);
				Resources.drawSprite(m_rowCentre[y] + side, y, m_roadsideSprite + spriteSize(z), g);
			}
		}

		// AI cars ahead, far ones first
		int[] order = new int[m_aiDistance.length];
		int visible = 0;

		for (int i = 0; i < m_aiDistance.length; i++)
		{
			int gap = m_aiDistance[i] - m_playerDistance;

			if (gap > 0 && gap < DRAW_DISTANCE * 1000)
			{
				int k = visible++;
				// Insertion sort by distance, furthest first, so nearer cars are drawn over
				// further ones.
				for (; k > 0 && m_aiDistance[order[k - 1]] < m_aiDistance[i]; k--)
				{
					order[k] = order[k - 1];
				}
				order[k] = i;
			}
		}

		for (int k = 0; k < visible; k++)
		{
			int car = order[k];
			// At least 1 m, keeping the division defined for a car within a metre.
			int z = Math.max((m_aiDistance[car] - m_playerDistance) / 1000, 1);
			int y = Math.min(HORIZON + CAMERA_DEPTH / z, sm_screenHeight - 1);
			int x = m_rowCentre[y] + m_aiX[car] * m_rowHalfWidth[y] / ROAD_EDGE;

			// Each car sheet has three sizes from 810, so sheet index 2 at 50 m uses 810 + 6 + 1.
			Resources.drawSprite(x, y, SPRITE_AI_CARS + 3 * sm_aiCarTable[sm_levelAICars[car] * 3] + spriteSize(z), g);
		}

		Resources.drawSprite(sm_screenWidth >> 1, getSoftKeyY() - 4, SPRITE_PLAYER_CARS + sm_playerCarModel, g);

		// HUD: position, lap, time, nitro, speed
		int lap = Math.min(m_playerDistance / (sm_trackLength * 1000), sm_levelLaps - 1);

		// Held on the last lap so the finish does not show one lap too many.
		g.setColor(0xFFFFFF);
		g.drawString((getRacePosition() + 1) + "/" + (m_aiDistance.length + 1), 4, 4, Graphics.LEFT | Graphics.TOP);
		g.drawString("L" + (lap + 1) + "/" + sm_levelLaps, 4, 24, Graphics.LEFT | Graphics.TOP);
		g.drawString(timeText(m_raceTime), sm_screenWidth - 4, 4, Graphics.RIGHT | Graphics.TOP);
		g.drawString((m_playerSpeed / 1000) + "km/h", sm_screenWidth - 4, 44, Graphics.RIGHT | Graphics.TOP);

		for (int i = 0; i < m_nitroLeft; i++)
		{
			// Icons are laid right to left, one per charge left.
			Resources.drawSprite(sm_screenWidth - 16 - 14 * i, 26, SPRITE_NITRO, g);
		}

		if (m_raceMenu)
		{
			paintFrame(g, 40, 130, sm_screenWidth - 80, 40);
			paintText(g, 35, 140, 0xFFFFFF);
		}
	}

	// near, middle or far sprite by distance in m
	private static int spriteSize(int z)
	{
		// Under 25 m gives 0, under 80 m gives 1, otherwise 2.
		return (z < SPRITE_NEAR_DISTANCE) ? 0 : ((z < SPRITE_MIDDLE_DISTANCE) ? 1 : 2);
	}
}
