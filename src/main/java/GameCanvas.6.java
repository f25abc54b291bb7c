import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// This section of the GameCanvas class holds the entity update loop, the drawing of
// the track and its entities, the message box helpers and the level map screen.
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	public static int[] intBuffer;
	public static int bitBuffer;
	public static int bitCount;
	public static final byte[] PLTE_TYPE = {'P', 'L', 'T', 'E'};
	public static final byte[] TRNS_TYPE = {'t', 'R', 'N', 'S'};
	public static final byte[] IEND_TYPE = {'I', 'E', 'N', 'D'};
	public static final byte[] IDAT_TYPE = {'I', 'D', 'A', 'T'};
	public static byte[] inflateBuffer = new byte[4096];
	public static byte[] imageBuffer = new byte[22168];
	public static int dropCounter;
	public static byte[] scratchBuffer = new byte[22168];
	public static int scratchLength;
	public static int textColor;
	public static int pendingKeyCode = -1;
	public static int lastKeyCode = -1;
	public static int keyRepeatCount = 0;
	public static int clockTime;
	public static int gameTime;
	public static int speed;
	public static int startTime;
	public static int pausedTime;
	public static int lastInputTime;
	public static byte[] saveData;
	public static boolean gameStarted;
	public static String[] labels = new String[96];
	public static boolean[] keyState = new boolean[114];
	public static int score = 0;
	public static Graphics g;
	public static int[] powerupTimers = new int[5];
	public static int textBoxX;
	public static int textBoxY;
	public static int textBoxWidth;
	public static int messageBoxY;
	public static int textBoxHeight;
	public static int messageBoxHeight;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textStart;
	public static int textLineCount;
	// Ten ints per slot; [0] is the slot state, [3] the frame and [5] the row it sits on.
	public static int[] enemyTable2;
	// Eight ints per entity: x, row, target x, velocity, frame, next frame time,
	// carried slot in enemyTable2 and state.
	public static int[] enemyTypes;
	public static int hitCount;
	public static int hitMode;
	public static int hitCursor;
	public static int messageType;
	public static int messageEndTime;
	public static int messageColor;
	public static int mapState;
	public static int markerFrame;
	public static int markerNextTime;
	public static boolean mapPromptShown;
	public static int stageAdvanceTime;
	public static int mapStage;
	public static int mapBackground;
	public static int slideStartTime;
	public static int flashEndTime;
	public static int flashState;
	public static int boardOffsetX;
	// Twelve ints per map stage; the first two are the stage's x and y on the map.
	public static int[] mapPoints;
	public static int level;
	public static int autoPlay;
	public static int promptMode;
	public static int cameraX;

	/**
	 * Runs one step of every busy entity, then the automatic play. With autoPlay 1 it returns
	 * before the autoPlay 3 branch is reached.
	 */
	private static void updateEntities()
	{
		// Advance the timers that drive the automatic spawning and hitting.
		hitMode += speed;
		hitCount += speed;

		boolean spawnDue = false;
		if(hitMode > 4000) spawnDue = true;

		boolean cursorDue = false;
		if(gameTime > hitCursor) cursorDue = true;

		int busyEntitiesCount = 0;
		for(int i = 0; i < 14; i++)
		{
			// State 0 marks a free entity, so it is neither animated nor moved.
			if(enemyTypes[i * 8 + 7] == 0)
				continue;

			busyEntitiesCount++;

			// Animate the entity.
			if(gameTime > enemyTypes[i * 8 + 5])
			{
				int frame = enemyTypes[i * 8 + 4];
				int partSlot = enemyTypes[i * 8 + 6];

				switch(enemyTypes[i * 8 + 7])
				{
					case 1:
					case 3:
						// Frame 6 is the still pose set by startRising and startFalling, so it is
						// held. Other frames cycle through 7 to 10.
						if(frame != 6 && ++frame > 10) frame = 7;
						break;
					case 2:
						// A carrying entity cycles through frames 11 to 14 instead.
						if(frame != 6 && ++frame > 14) frame = 11;
						break;
					case 4:
						// State 4 hides its carried slot from drawTrack and moves on to state 5.
						// On the next frame tick, state 5 turns into a carrier (state 2) that
						// pauses for 200.
						enemyTable2[partSlot * 10 + 0] = 4;
						enemyTypes[i * 8 + 7] = 5;
						break;
					case 5:
						enemyTypes[i * 8 + 7] = 2;
						startRising(i, 200);
						break;
					default:
						break;
				}

				enemyTypes[i * 8 + 4] = frame;
				// The next animation step comes 100 time units later.
				enemyTypes[i * 8 + 5] = gameTime + 100;
			}

			// This entity is moving.
			if(enemyTypes[i * 8 + 3] != 0)
			{
				// Velocity is scaled by the elapsed speed, so movement does not depend on the
				// frame rate.
				int step = enemyTypes[i * 8 + 3] * speed;
				enemyTypes[i * 8 + 0] += step;
				// A carrying entity takes its load along.
				if(enemyTypes[i * 8 + 7] == 2 && enemyTypes[i * 8 + 6] >= 0)
					moveEnemy(enemyTypes[i * 8 + 6], step, 0);

				// The entity has reached or passed its target.
				if((enemyTypes[i * 8 + 3] > 0 && enemyTypes[i * 8 + 0] >= enemyTypes[i * 8 + 2]) ||
						(enemyTypes[i * 8 + 3] < 0 && enemyTypes[i * 8 + 0] <= enemyTypes[i * 8 + 2]))
				{
					// Clamping to the target stops an overshoot from piling up across updates.
					enemyTypes[i * 8 + 0] = enemyTypes[i * 8 + 2];

					if(enemyTypes[i * 8 + 7] == 1)
					{
						// Only entities 0 to 11 can pick something up. Entities 12 and 13 turn
						// straight into carriers.
						if(i >= 0 && i < 12)
						{
							// isNearStop is true while the velocity is ±1. That is the pause phase
							// set by startRising or startFalling, as opposed to a full-speed run.
							if(isNearStop(i))
							{
								enemyTypes[i * 8 + 7] = 4;
								resetEntityPath(i);
							}
							else if(enemyTypes[i * 8 + 3] > 0)
								startFalling(i, 300);
							else
								startRising(i, 300);
						}
						else
						{
							enemyTypes[i * 8 + 7] = 2;
							if(enemyTypes[i * 8 + 3] > 0)
								startFalling(i, 300);
							else
								startRising(i, 300);
						}
					}
					else if(enemyTypes[i * 8 + 7] == 2)
					{
						if(isNearStop(i))
						{
							if(i >= 0 && i < 12)
								moveToTargetWithSlot(i, (-16 - boardOffsetX) * 262144 / 15, 180);
							else
								moveToTarget(i, (-16 - boardOffsetX) * 262144 / 15, 150);
						}
						else
						{
							releaseEntity(i);
						}
					}
					else if(enemyTypes[i * 8 + 7] == 3)
					{
						int hitSlot;
						// When a hittable slot lies on this entity's row, it goes for the slot.
						// Otherwise it alternates between running to a random spot and pausing.
						if((hitSlot = findEnemyNear(enemyTypes[i * 8 + 1])) >= 0)
						{
							setHitTarget(i, hitSlot);
						}
						else if(isNearStop(i))
						{
							// Run to a random spot on the track.
							setTarget(i, (randomNonNegative() % 224 - boardOffsetX) * 262144 / 15, 120);
						}
						else if((randomNonNegative() & 1) == 0)
						{
							startFalling(i, 2000 + randomNonNegative() % 2000);
						}
						else
						{
							startRising(i, 2000 + randomNonNegative() % 2000);
						}
					}
				}
			}
		}

		if(autoPlay == 1)
		{
			if(hitCount > 1700)
			{
				int hitSlot;
				// With -1, findEnemyNear is not limited to one row. Slots 0 to 3 take an entity
				// from findHitSlot group 1, and the other slots from group 0.
				if((hitSlot = findEnemyNear(-1)) >= 0)
				{
					hitMode = 0;
					int row = enemyTable2[hitSlot * 10 + 5];
					int entity;
					if(hitSlot >= 4)
						entity = findHitSlot(0, row);
					else
						entity = findHitSlot(1, row);
					setHitTarget(entity, hitSlot);
				}
				// A negative restart makes the gap to the next hit vary between 1700 and about
				// 2550.
				hitCount = -(randomNonNegative() % 850);
			}
			else if(busyEntitiesCount == 0 || spawnDue && busyEntitiesCount < 3)
			{
				int entity;
				if((entity = findFreeHit(0)) >= 0)
				{
					// Enter from the right or from the left side of the track.
					if((randomNonNegative() & 3) == 1)
						enemyTypes[entity * 8 + 0] = (208 - boardOffsetX) * 262144 / 15;
					else
						enemyTypes[entity * 8 + 0] = (-16 - boardOffsetX) * 262144 / 15;
					enemyTypes[entity * 8 + 7] = 3;
					// Rows are picked between pixel 149 and 156, and the target between pixel 52
					// and 194.
					enemyTypes[entity * 8 + 1] = (149 + randomNonNegative() % 8) * 262144 / 15;
					setTarget(entity, (randomNonNegative() % 143 + 52 - boardOffsetX) * 262144 / 15, 120);
				}
				hitMode = randomNonNegative() % 1000;
			}
			return;
		}

		if(cursorDue && busyEntitiesCount > 0 && autoPlay == 3)
		{
			// This clears at most one entity per call, and the next one waits until hitCursor, 250
			// time units later. Only entities 0 to 11 are checked, so the loop can end without
			// clearing anything.
			for(int i = 0; i < 12; i++)
			{
				if(enemyTypes[i * 8 + 7] != 0)
				{
					// Only entities past this x score. The others are removed without points.
					if(enemyTypes[i * 8 + 0] > 35)
					{
						addScore(200);
						storeParticle(enemyTypes[i * 8 + 0] + 131072, enemyTypes[i * 8 + 1] - 262144, 200);
						spawnShot(boardOffsetX + (enemyTypes[i * 8 + 0] * 15 >> 18),
								(enemyTypes[i * 8 + 1] * 15 >> 18) - (getFrameHeight(enemyTypes[i * 8 + 4]) >> 1),
								20, 600, 0);
					}

					// Remove the entity and move it back off the left edge.
					enemyTypes[i * 8 + 7] = 0;
					enemyTypes[i * 8 + 0] = (-16 - boardOffsetX) * 262144 / 15;
					hitCursor = gameTime + 250;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Starts a pause that keeps the current direction, or goes left when the velocity is zero. The
	 * velocity becomes ±1, the target lies maxDistance ahead, and frame 6 is held for 2 *
	 * maxDistance.
	 */
	private static void startRising(final int index, final int maxDistance)
	{
		int direction = enemyTypes[index * 8 + 3];

		if(direction > 0) direction = 1;
		else direction = -1;

		// Set the target the given distance ahead.
		enemyTypes[index * 8 + 3] = direction;
		enemyTypes[index * 8 + 2] = enemyTypes[index * 8 + 0] + (direction * maxDistance);
		enemyTypes[index * 8 + 4] = 6;
		enemyTypes[index * 8 + 5] = gameTime + (maxDistance * 2);
	}

	/**
	 * Like startRising, but the direction is reversed, and zero turns into rightwards. The frame
	 * time is left as it was.
	 */
	private static void startFalling(final int index, final int maxDistance)
	{
		int direction = enemyTypes[index * 8 + 3];

		if(direction > 0) direction = -1;
		else direction = 1;

		enemyTypes[index * 8 + 3] = direction;
		enemyTypes[index * 8 + 2] = enemyTypes[index * 8 + 0] + (direction * maxDistance);
		enemyTypes[index * 8 + 4] = 6;
	}

	private static void resetEntityPath(final int index)
	{
		// The path is set first because both helpers overwrite frame 4 with 6. Frame 226 must come
		// after them.
		if(enemyTypes[index * 8 + 3] > 0) startFalling(index, 300);
		else startRising(index, 300);

		enemyTypes[index * 8 + 4] = 226;
		enemyTypes[index * 8 + 5] = gameTime + 100;
	}

	private static void moveToTarget(final int index, final int x, final int speed)
	{
		setTarget(index, x, speed);
		// Change the animation.
		enemyTypes[index * 8 + 4] = 11;
	}

	private static void releaseEntity(final int index)
	{
		// Reset the entity.
		enemyTypes[index * 8 + 7] = 0;
		// If this entity used to have a target slot for a hit, free it.
		if(enemyTypes[index * 8 + 6] >= 0)
			enemyTable2[enemyTypes[index * 8 + 6] * 10 + 0] = 0;
		enemyTypes[index * 8 + 6] = -1;
	}

	private static boolean isNearStop(final int index)
	{
		boolean near = false;
		if(enemyTypes[index * 8 + 3] >= -1 && enemyTypes[index * 8 + 3] <= 1)
			near = true;
		return near;
	}

	/**
	 * This expects a slot in field 6 that is zero or more, since that value indexes enemyTable2
	 * directly. Marking the slot with state 4 keeps drawTrack from drawing it while it is carried.
	 */
	private static void moveToTargetWithSlot(final int index, final int x, final int speed)
	{
		setTarget(index, x, speed);
		// Change the animation.
		enemyTypes[index * 8 + 4] = 11;
		// Reserve the target.
		int targetSlot;
		targetSlot = enemyTypes[index * 8 + 6];
		enemyTable2[targetSlot * 10 + 0] = 4;
	}

	private static void setTarget(final int index, final int x, int speed)
	{
		// Set the target position of the entity.
		if(speed < 0) speed = -speed;
		enemyTypes[index * 8 + 2] = x;
		// The sign of the velocity comes from where the target lies. A target equal to x gives a
		// negative velocity.
		if(enemyTypes[index * 8 + 2] > enemyTypes[index * 8 + 0]) enemyTypes[index * 8 + 3] = speed;
		else enemyTypes[index * 8 + 3] = -speed;
		enemyTypes[index * 8 + 4] = 7;
		// Setting the frame time to now makes the animation advance on the next update.
		enemyTypes[index * 8 + 5] = gameTime;
	}

	private static void drawTrack()
	{
		boolean sidesPending = true;
		// The track art changes every five levels. Levels 1 to 5 use frame 198 and levels 6 to 10
		// use 199.
		int sidesFrame = 198 + (1 + (level - 1) / 5) - 1;
		int sidesY = 158;
		// A tall sides frame is pushed down so that its top never rises above y 122.
		if(158 - getFrameHeight(sidesFrame) < 122)
			sidesY = 122 + getFrameHeight(sidesFrame);

		int slot = 0;
		// This loop expects enemyTable2 slots with the same row to be stored next to each other.
		// Each pass draws one row group, then the entities on that row, so that entities cover the
		// slots behind them.
		while(slot < 32)
		{
			// Draw every slot on this row.
			int rowY = enemyTable2[slot * 10 + 5];
			int screenY = rowY * 15 >> 18;
			do {
				if(enemyTable2[slot * 10 + 0] != 4)
					drawEnemy(slot);
			} while(++slot < 32 && enemyTable2[slot * 10 + 5] == rowY);

			// Near the left edge, entities are raised linearly from lift at x 0 down to 0 at x 52.
			// For example, x 26 gets half the lift.
			int lift = sidesY - 3 - screenY;
			// Draw the entities on this row that are on the screen.
			for(int o = 0; o < 14; o++)
			{
				int x;
				if(enemyTypes[o * 8 + 1] == rowY && enemyTypes[o * 8 + 7] != 0
						&& (x = boardOffsetX + (enemyTypes[o * 8 + 0] * 15 >> 18)) >= -getFrameWidth(enemyTypes[o * 8 + 4]) && x < 208)
				{
					// Entities near the left edge are raised towards the sides.
					int offset = 0;
					if(o < 12 || o >= 14)
					{
						if(x > 0 && x < 52)
							offset = lift - x * lift / 52;
					}

					// An entity that sits exactly on its target is not drawn.
					if(enemyTypes[o * 8 + 0] < enemyTypes[o * 8 + 2])
					{
						drawFrame(enemyTypes[o * 8 + 4], x, screenY + offset, 36, 0);
					}
					else if(enemyTypes[o * 8 + 0] > enemyTypes[o * 8 + 2])
					{
						int carried;
						if((carried = enemyTypes[o * 8 + 6]) >= 0)
						{
							if(enemyTypes[o * 8 + 7] == 2)
							{
								if(carried < 4)
									drawFrame(enemyTable2[carried * 10 + 3], x + 5, screenY + offset, 40, 0);
								else
									drawFrame(enemyTable2[carried * 10 + 3], x + 6, screenY + offset - 6, 40, 0);
							}
							else if(enemyTypes[o * 8 + 7] == 5)
							{
								drawFrame(enemyTable2[carried * 10 + 3], x + 6, screenY + offset - 3, 40, 0);
							}
						}
						// Drawn mirrored while moving left.
						drawFrame(enemyTypes[o * 8 + 4], x, screenY + offset, 36, 4);
					}
				}
			}

			if(sidesPending)
			{
				// The sides are drawn once, after the first row group. Later rows are drawn over
				// them.
				sidesPending = false;
				drawFrame(sidesFrame, 0, sidesY, 36, 0);
			}
		}
		int topFrame;
		drawFrame(topFrame = 205 + (1 + (level - 1) / 5) - 1, 0, sidesY - getFrameHeight(topFrame), 20, 0);
	}

	private static void drawSparkingEntity(final int index)
	{
		if(enemyTypes[index * 8 + 7] != 0)
		{
			// This is the only drawing here that subtracts cameraX.
			int x = boardOffsetX + ((enemyTypes[index * 8 + 0] - cameraX) * 15 >> 18);
			int y = enemyTypes[index * 8 + 1] * 15 >> 18;
			int carried;
			if((carried = enemyTypes[index * 8 + 6]) >= 0)
				drawFrame(enemyTable2[carried * 10 + 3], x + 6 + 3, y - 6, 36, 0);
			if(enemyTypes[index * 8 + 3] >= 0)
			{
				drawFrame(enemyTypes[index * 8 + 4], x, y, 36, 0);
				// Flickering sparks of random size.
				int flicker = 2 + randomNonNegative() % 3;
				g.setColor(14462999);
				if(flicker == 4)
					g.fillRect(x - 3, y - 3, 1, 1);
				g.fillRect(x + 2, y - 1, flicker >> 1, 2);
				g.setColor(13276672);
				g.fillRect(x, y - flicker, 2, 2);
				g.fillRect(x - 2, y - (flicker >> 1), 1, 1);
				return;
			}
			drawFrame(enemyTypes[index * 8 + 4], x, y, 36, 4);
		}
	}

	private static void updateRunners()
	{
		for(int i = 0; i < 14; i++)
		{
			if(enemyTypes[i * 8 + 7] != 0)
			{
				// Runners are timed by clockTime rather than gameTime.
				if(clockTime > enemyTypes[i * 8 + 5])
				{
					int frame = enemyTypes[i * 8 + 4];
					if(enemyTypes[i * 8 + 7] == 2 && ++frame > 14)
						frame = 11;
					if(enemyTypes[i * 8 + 7] == 3 && ++frame > 10)
						frame = 7;
					enemyTypes[i * 8 + 4] = frame;
					enemyTypes[i * 8 + 5] = clockTime + 100;
					// Fast entities animate quicker.
					if(enemyTypes[i * 8 + 3] > 250)
						enemyTypes[i * 8 + 5] -= 50;
				}
				enemyTypes[i * 8 + 0] += enemyTypes[i * 8 + 3] * speed;
				// Remove the entity once it reaches its target.
				if(enemyTypes[i * 8 + 0] >= enemyTypes[i * 8 + 2] && enemyTypes[i * 8 + 3] > 0)
					enemyTypes[i * 8 + 7] = 0;
				if(enemyTypes[i * 8 + 0] <= enemyTypes[i * 8 + 2] && enemyTypes[i * 8 + 3] < 0)
					enemyTypes[i * 8 + 7] = 0;
			}
		}
	}

	private static void showMessage(final int type, final int duration)
	{
		messageType = type;
		String text;
		switch(type)
		{
			case 2:
				messageColor = 9906698;
				text = labels[67];
				break;
			case 3:
				messageColor = 9906698;
				text = labels[69];
				break;
			case 5:
				messageColor = 9906698;
				text = labels[72];
				break;
			default:
				// Unknown types clear the message and leave messageEndTime unchanged.
				messageType = -1;
				return;
		}
		placeTextBox(1025, text, boardOffsetX + 7, 7, 108, 93, 3, 3, 15, true);
		messageEndTime = gameTime + duration;
	}

	private static void hideMessage()
	{
		messageType = -1;
		messageEndTime = gameTime;
	}

	private static void drawMessage()
	{
		if(gameTime < messageEndTime && messageType >= 0)
		{
			// Centre the text within whole rows of the 36 pixel panel.
			int rows = (messageBoxHeight + 36 - 1) / 36;
			int shift = (rows * 36 >> 1) - (messageBoxHeight >> 1);
			int boxX = boardOffsetX + 7;
			drawPanel(boxX - 3, messageBoxY - shift, 116, messageBoxHeight);
			g.setColor(messageColor);
			textColor = 16641400;
			drawText(textStart, textX, textY, textLineCount);
		}
	}

	private static void initLevelMap()
	{
		mapState = 0;
		markerNextTime = 0;
		markerFrame = 284;
		mapPromptShown = false;
		mapStage = 1;
		mapBackground = 1;
		loadFrameGroup(10);
	}

	private static void updateLevelMap()
	{
		// Cycle the marker animation.
		if(clockTime > markerNextTime)
		{
			// The post-increment lets frame 287 show before the wrap, so the marker cycles through
			// 284 to 287.
			if(markerFrame++ >= 287)
				markerFrame = 284;
			markerNextTime = clockTime + 150;
		}
		if(clockTime > flashEndTime)
			flashState = 0;
	}

	private static void drawLevelSelector()
	{
		int stage = mapStage;
		int currentLevel = level;
		int panelHeight = 173;
		// Slide the panel in.
		if(slideStartTime >= 0 && gameTime < slideStartTime + 1000)
		{
			// The panel grows from 0 to 173 over 1000 time units. At 500 it is 173 - 86 = 87.
			panelHeight = 173 - 173 * (1000 - (gameTime - slideStartTime)) / 1000;
			setClipRect(0, 0, 208, panelHeight - 8);
		}
		drawLevelBar(mapBackground, 0, panelHeight);
		drawPanel(0, 0, 208, panelHeight);
		// 1200 after an advance starts, the next stage is shown with its first level.
		if(stageAdvanceTime >= 0 && gameTime > stageAdvanceTime + 1200)
		{
			stage++;
			currentLevel = 1;
		}
		drawFrame(281, 50, (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1, 20, 0);

		// One icon per level of the stage, lit up to the current level.
		int x = 66;
		for(int i = 0; i < 5; i++)
		{
			// The number of lit icons is 1 + (level - 1) % 5. Level 7 lights 2 of them.
			if(i >= 1 + (currentLevel - 1) % 5)
			{
				drawFrame(288, x,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + 100
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2, 20, 0);
			}
			else
			{
				drawFrame(289, x,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + 100
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2, 20, 0);
			}
			x += 15;
		}

		if(stage <= 7)
		{
			g.setColor(9134365);
			drawOutlinedText(0, labels[47 + stage - 1], 104,
					((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + 100
					+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2 + 13
					+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2, 17);
		}

		// Draw the path to the next stage, growing while the advance is animated.
		boolean pathAnimating = false;
		if(stageAdvanceTime >= 0 && gameTime > stageAdvanceTime)
		{
			if(gameTime <= stageAdvanceTime + 1200)
			{
				// Stage 7 has no following point, so no path is drawn. The stage is set to 8 so
				// that every point below draws as passed.
				if(stage >= 7)
				{
					stage = 8;
				}
				else
				{
					int fromX = mapPoints[(stage - 1) * 12];
					int fromY = mapPoints[(stage - 1) * 12 + 1];
					int toX = mapPoints[stage * 12];
					int toY = mapPoints[stage * 12 + 1];
					// The line grows in proportion to the time since the advance, and reaches the
					// next point at 1200.
					int dx = (toX - fromX) * (gameTime - stageAdvanceTime) / 1200;
					int dy = (toY - fromY) * (gameTime - stageAdvanceTime) / 1200;
					g.setColor(10956063);
					g.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY,
							50 + fromX + dx, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY + dy);
					g.setColor(16711680);
					g.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY - 1,
							50 + fromX + dx, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY + dy - 1);
					pathAnimating = true;
				}
			}
			else if(stage <= 7)
			{
				// Once the animation is over, the full segment into the current stage is drawn.
				// This needs a stage of at least 2.
				int fromX = mapPoints[(stage - 2) * 12];
				int fromY = mapPoints[(stage - 2) * 12 + 1];
				int toX = mapPoints[(stage - 1) * 12];
				int toY = mapPoints[(stage - 1) * 12 + 1];
				g.setColor(10956063);
				g.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY, 50 + toX,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + toY);
				g.setColor(16711680);
				g.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY - 1, 50 + toX,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + toY - 1);
			}
		}

		// Draw the stage points and the marker on the current one.
		for(int i = 0; i < 7; i++)
		{
			int pointX = 50 + mapPoints[i * 12];
			int pointY = ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + mapPoints[i * 12 + 1];
			if(i == stage - 1 && !pathAnimating)
				drawFrame(markerFrame, pointX, pointY, 3, 0);
			if(i >= stage - 1 && (!pathAnimating || i >= stage))
				drawFrame(283, pointX, pointY, 3, 0);
			else
				drawFrame(282, pointX, pointY, 3, 0);
		}

		// During the slide, the clip is restored and the prompts and buttons are skipped.
		if(slideStartTime >= 0 && gameTime < slideStartTime + 1000)
		{
			setClipRect(0, 0, 208, 173);
			drawFrameEdges(0, panelHeight);
			return;
		}

		if(mapPromptShown)
		{
			if(promptMode > 1)
			{
				drawConfirmPrompt();
			}
			else if(promptMode == 0)
			{
				drawOutlinedText(0, labels[75], 104,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + 100
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2 + 13
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2 + getFontHeight(0)
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2 >> 1), 17);
			}
		}

		if(mapState == -1 || mapPromptShown)
			drawDialogButtons(34, 36);
	}
}
