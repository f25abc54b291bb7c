import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// Positions in the effect tables are fixed point: a pixel value p is stored as p * 262144 / 15
// and read back with (v * 15 >> 18).
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	public static int[] table;
	public static int count;
	public static int total;
	public static final byte[] IEND_TYPE = "IEND".getBytes();
	public static final byte[] IDAT_TYPE = "IDAT".getBytes();
	public static int imageOffset;
	public static byte[] imageBuffer = new byte[22168];
	public static int imageWidth;
	public static int imageHeight;
	public static boolean[] flags;
	public static PlayerListener playerListener;
	public static int textIndex;
	public static int selection = -1;
	public static int phase;
	public static int lastTime;
	public static int currentTime;
	public static int frameDelta;
	public static boolean running;
	public static int[] keyStates = new int[4];
	public static byte[] saveData;
	public static DataInputStream input;
	public static String[] texts = new String[96];
	public static int[] values = new int[20];
	public static boolean[] switches = new boolean[114];
	public static boolean[] marks = new boolean[20];
	public static Graphics graphics;
	public static int[] slotsX = new int[5];
	public static int[] slotsY = new int[5];
	public static int level;
	public static int score;
	public static int lives;
	public static int bonus;
	public static int combo;
	public static int moves;
	public static int targetX;
	public static int targetY;
	public static int cursorX;
	public static int cursorY;
	public static int menuIndex;
	public static int menuCount;
	public static int menuTop;
	public static int boardX;
	public static int boardY;
	public static int boardWidth;
	public static int boardHeight;
	public static int scrollOffset;
	public static int popupMaxScroll;
	public static int popupLineCount;
	public static int popupTop;
	public static int popupHeight;
	public static int popupTextX;
	public static int popupTextY;
	public static int popupTextStart;
	public static int popupScroll;
	public static int[] sprites;
	public static int messageId;
	public static int seenMessages;
	public static int arrowX;
	public static int arrowY;
	public static int arrowStep;
	public static int arrowFlipTime;
	public static int arrowTransform;
	public static int hintTime;
	public static int messageX;
	public static int messageY;
	public static int messageWidth;
	public static int[] sparks;
	public static int sparkIndex;
	public static int[] shots;
	public static int shotIndex;
	public static int shotLife;
	public static int[] enemies;
	public static int gravity;
	public static int nextLandingCheck;
	public static int[] hits;
	public static int hitCount;
	public static int hitCursor;
	public static int hitMode;
	public static String saveName;
	public static int boardLeft;
	public static int reachedLevel;
	public static int gameState;
	public static int clockNow;
	public static int clockStep;
	public static boolean messageDirty;

	// Sprite records are 9 ints; slot 6 holds the layer in its low bits and a transform flag at 0x100.
	private static void drawSprites(final int layer)
	{
		for (int n = 0; n < 8; n++)
		{
			if (sprites[9 * n] >= 0 && layer == (sprites[9 * n + 6] & 0xf))
			{
				// Sprite x is stored in the fixed-point board space, so it is scaled back to
				// pixels and offset by boardLeft; y (slot 3) is already in pixels.
				int x = boardLeft + (sprites[9 * n + 2] * 15 >> 18);
				int transform = 0;
				// Bit 0x100 in slot 6 selects transform 4 for the frame; the layer test above only
				// looks at the low four bits.
				if ((sprites[9 * n + 6] & 0x100) != 0)
				{
					transform = 4;
				}
				drawFrame(sprites[9 * n], x, sprites[9 * n + 3], 3, transform);
			}
		}
	}

	private static void showMessage(final int id, final boolean withArrow, final int x, int y)
	{
		// Messages already seen or disabled are dropped here, before any popup state is touched.
		if (!isUnlocked(id))
		{
			return;
		}
		hintTime = currentTime + 1000;
		messageId = id;
		int top = 0;
		int height = 124;
		int padding = 15;
		arrowX = -255;
		arrowY = -255;
		messageX = x;
		messageY = y;
		if (withArrow)
		{
			// Above row 86 the box goes below the point with the arrow between; lower down the box
			// sits above the point.
			if (y < 86)
			{
				if (y < 25)
				{
					// Very near the top the arrow points down from below the point and y is pushed
					// down by 26 so the box clears the arrow.
					arrowTransform = 5;
					arrowY = y + 15;
					arrowStep = 7;
					y += 26;
				}
				else
				{
					arrowTransform = 0;
					arrowStep = -7;
					arrowY = y - 18;
				}
				top = y + 15;
				height = 173 - top - 5;
				arrowX = x - 4;
				padding = 11;
			}
			else
			{
				// Example: y = 140 gives 140 + 15 + 7 + 18 = 180 > 173, so the arrow flips to
				// point up and the box moves up 26.
				if (y + 15 + 7 + 18 > 173)
				{
					arrowTransform = 0;
					arrowStep = -7;
					arrowY = y - 18;
					y -= 26;
				}
				else
				{
					arrowTransform = 5;
					arrowY = y + 15;
					arrowStep = 7;
				}
				top = 0;
				height = y;
				arrowX = x - 4;
				padding = 15;
			}
			arrowFlipTime = currentTime + 1000;
		}
		// Line count is how many whole font lines fit in the free height; the box adds 12 pixels
		// of frame.
		int lines = (height + 1) / getFontHeight(0);
		int boxHeight = lines * getFontHeight(0) + 12;
		String text = texts[id];
		// Width is twice the room to the right of the board centre (boardLeft + 62), kept within
		// 124..248.
		messageWidth = 2 * (183 - (boardLeft + 62));
		if (messageWidth > 248)
		{
			messageWidth = 248;
		}
		if (messageWidth < 124)
		{
			messageWidth = 124;
		}
		int left;
		if ((left = boardLeft + 62 - (messageWidth >> 1)) < 0)
		{
			left = 0;
		}
		// A box reaching past 162 is cut to end at 162.
		if (top + boxHeight > 162)
		{
			boxHeight = 160 - top + 2;
		}
		placeTextBox(0, text, left, top, messageWidth, boxHeight, 6, 6, padding, true);
		messageDirty = false;
		// The popup is shown through state 10; the flag cleared above stops updateMenu rebuilding
		// it at once.
		setState(10);
	}

	private static void confirmSelection()
	{
		if (messageId == 85)
		{
			checkHint(false);
		}
		// Message ids start at 85, so id 85 maps to bit 0; the low 16 bits go to saveData[5] (low
		// byte) and [6] (high byte).
		int bit = 1 << messageId - 85;
		seenMessages |= bit;
		saveData[5] = (byte) seenMessages;
		saveData[6] = (byte) (seenMessages >> 8);
		saveOptions();
		seenMessages |= 1 << messageId - 85;
		messageId = -1;
	}

	private static void restoreState(final boolean reset)
	{
		if (reset)
		{
			seenMessages = 0;
			saveData[5] = 0;
			saveData[6] = 0;
			saveOptions();
			return;
		}
		// Bytes are signed in Java, so each is masked before being combined into the 16-bit seen
		// set.
		seenMessages = saveData[6] << 8 & 0xff00;
		seenMessages |= saveData[5] & 0xff;
		// Bits 9 and 8 are cleared until levels past 5 and 7 are reached, so those messages can
		// show again.
		if (reachedLevel <= 5)
		{
			seenMessages &= ~0x200;
		}
		if (reachedLevel <= 7)
		{
			seenMessages &= ~0x100;
		}
	}

	// A message is shown only while messages are enabled and it has not been seen yet.
	private static boolean isUnlocked(final int id)
	{
		boolean pending = false;
		// saveData[4] is the switch for messages; zero turns them all off.
		if (saveData[4] != 0 && (seenMessages & 1 << id - 85) == 0)
		{
			pending = true;
		}
		return pending;
	}

	private static void drawMenu2()
	{
		if (messageId < 0)
		{
			return;
		}
		int width = messageWidth;
		int left;
		if ((left = boardLeft + 62 - (messageWidth >> 1)) < 0)
		{
			left = 0;
		}
		int height = popupHeight;
		// The panel is clipped to the popup band, then the clip is restored to the full 208x173
		// play area.
		setClip(0, popupTop, 208, height);
		drawPanelRow(left - 3, popupTop, width + 3 + 5, height);
		setClip(0, 0, 208, 173);
		graphics.setColor(12683813);
		graphics.drawLine(left, popupTop + height, left + width, popupTop + height);
		graphics.setColor(15785134);
		graphics.drawLine(left, popupTop, left + width, popupTop);
		graphics.setColor(9134365);
		textIndex = 0;
		drawText(popupTextStart, popupTextX, popupTextY, popupScroll);
		// Arrows are drawn only when there is more text above or below the current scroll.
		if (popupScroll > 0 || popupScroll < popupMaxScroll)
		{
			boolean up = false;
			if (popupScroll > 0)
			{
				up = true;
			}
			boolean down = false;
			if (popupScroll < popupMaxScroll)
			{
				down = true;
			}
			drawScrollArrows(up, down);
		}
		if (arrowX >= -11)
		{
			// The arrow moves arrowStep pixels over each 1000 ms cycle; with 400 ms left in the
			// cycle it sits 0.6 of the step along.
			int y = arrowY + arrowStep * (1000 - (arrowFlipTime - currentTime)) / 1000;
			drawFrame(71, arrowX, y, 20, arrowTransform);
		}
	}

	private static void handleAction2(final int key)
	{
		if (keyMatches(key, 131104) && popupScroll > 0)
		{
			scrollText(4);
			return;
		}
		if (keyMatches(key, 131106) && popupScroll < popupMaxScroll)
		{
			scrollText(2);
			return;
		}
		if (keyMatches(key, 393229))
		{
			// A key that also matches 97 is left for handleKeyAction, so one press does not
			// confirm twice.
			if (keyMatches(key, 97))
			{
				return;
			}
			confirmSelection();
		}
	}

	private static void handleKeyAction(final int key)
	{
		if (keyMatches(key, 97))
		{
			if (isDpadPressed(2) && popupScroll > 0)
			{
				scrollText(4);
				return;
			}
			if (isDpadPressed(3) && popupScroll < popupMaxScroll)
			{
				scrollText(2);
				return;
			}
			confirmSelection();
		}
	}

	private static void updateMenu()
	{
		if (messageId < 0)
		{
			return;
		}
		// Every second the arrow's base moves by the step and the direction flips, making it bob
		// back and forth.
		if (currentTime > arrowFlipTime)
		{
			arrowFlipTime = currentTime + 1000;
			arrowY += arrowStep;
			arrowStep = -arrowStep;
		}
		if (messageDirty)
		{
			int id = messageId;
			boolean withArrow = false;
			// Rebuilding keeps the arrow only when a flip time has been set.
			if (arrowFlipTime >= 0)
			{
				withArrow = true;
			}
			showMessage(id, withArrow, messageX, messageY);
			messageDirty = false;
		}
		// Message 85 re-checks its hint every 1.8 s until checkHint(true) succeeds.
		if (messageId == 85 && currentTime > hintTime && !checkHint(true))
		{
			hintTime = currentTime + 1800;
		}
	}

	private static void clearEffectsA()
	{
		sparks = null;
	}

	// Spark records are 4 ints: x, y, value, expiry time.
	private static void initEffects()
	{
		sparkIndex = 0;
		if (sparks == null)
		{
			sparks = new int[48];
		}
		for (int n = 0; n < 12; n++)
		{
			sparks[n * 4 + 3] = 0;
		}
	}

	private static void clearEffects()
	{
		sparks = null;
		sparks = null;
	}

	private static void queueSpark(final int row, final int col, int value)
	{
		// Option saveData[7] == 1 shows values raised by half, e.g. 40 shown as 60.
		if (saveData[7] == 1)
		{
			value = value * 150 / 100;
		}
		// Cells are 15 pixels; the label is centred on the cell (+7) and kept inside the 120-pixel
		// board width.
		int x = boardLeft + 2 + col * 15 + 7;
		int y = 2 + row * 15;
		int halfWidth = measureDigits(value, 95) >> 1;
		if (x < boardLeft + 2 + halfWidth)
		{
			x = boardLeft + 2 + halfWidth;
		}
		if (x > boardLeft + 2 + 120 - halfWidth)
		{
			x = boardLeft + 2 + 120 - halfWidth;
		}
		if (y < 9)
		{
			y = 9;
		}
		// Positions are stored relative to boardLeft so they stay valid if the board moves.
		storeParticle((x - boardLeft) * 262144 / 15, y * 262144 / 15, value);
	}

	private static void storeParticle(final int x, final int y, final int value)
	{
		sparks[sparkIndex * 4] = x;
		sparks[sparkIndex * 4 + 1] = y;
		sparks[sparkIndex * 4 + 2] = value;
		sparks[sparkIndex * 4 + 3] = clockNow + 700;
		// The 12 spark slots are a ring; the oldest is overwritten when all are used.
		if (++sparkIndex == 12)
		{
			sparkIndex = 0;
		}
	}

	private static void fadeParticles()
	{
		for (int n = 0; n < 12; n++)
		{
			if (sparks[n * 4 + 3] > clockNow)
			{
				// Live sparks rise by 100 fixed-point units per clock step; expired ones get
				// expiry 0.
				int rise = clockStep * 100;
				sparks[n * 4 + 1] -= rise;
			}
			else
			{
				sparks[n * 4 + 3] = 0;
			}
		}
	}

	private static void drawParticles()
	{
		for (int n = 0; n < 12; n++)
		{
			if (sparks[n * 4 + 3] > clockNow)
			{
				int x = boardLeft + (sparks[n * 4] * 15 >> 18);
				int y = sparks[n * 4 + 1] * 15 >> 18;
				drawDigits(sparks[n * 4 + 2], x, y, 3, 95);
			}
		}
		setClip(0, 0, 208, 173);
	}

	// Draws the number right to left, one digit frame at a time.
	private static void drawDigits(int num, int x, final int y, final int align, final int frameOffset)
	{
		int width = measureDigits(num, frameOffset);
		// Aligns 1, 3, 17, 33 centre the number and 4, 6, 20, 36 right-align it; since digits are
		// drawn from the right end, x is moved to that end first.
		if (align != 1 && align != 33 && align != 17 && align != 3)
		{
			if (align == 4 || align == 36 || align == 20 || align == 6)
			{
				x += width;
			}
		}
		else
		{
			x += width >> 1;
		}
		int anchor;
		if (align != 2 && align != 3 && align != 6 && align != 10)
		{
			if (align != 16 && align != 17 && align != 20 && align != 24)
			{
				anchor = 40;
			}
			else
			{
				anchor = 24;
			}
		}
		else
		{
			anchor = 10;
		}
		// The do/while draws a single 0 for num == 0; negative numbers are not handled.
		do
		{
			int digit = num % 10;
			num /= 10;
			drawFrame(frameOffset + digit, x, y, anchor, 0);
			x -= getFrameWidth(frameOffset + digit);
		} while (num > 0);
	}

	private static int measureDigits(int num, final int offset)
	{
		int width = 0;
		do
		{
			width += getFrameWidth(offset + num % 10);
		} while ((num /= 10) > 0);
		return width;
	}

	// Newton iteration for the square root of value * 256.
	private static int integerSqrt(final int value)
	{
		// The result is about 16 * sqrt(value) (the root of value * 256); it stops once two
		// guesses differ by less than 256. value << 8 overflows above about 8.4 million.
		int guess = value;
		while (true)
		{
			if (guess == 0)
			{
				guess = 1;
			}
			int next = guess + (value << 8) / guess >> 1;
			if (guess - next < 256 && next - guess < 256)
			{
				return next;
			}
			guess = next;
		}
	}

	private static void releaseShots()
	{
		shots = null;
	}

	private static void initShots()
	{
		if (shots == null)
		{
			shots = new int[960];
		}
		resetShots();
	}

	private static void clearShots()
	{
		shots = null;
		shots = null;
	}

	// Shot records are 6 ints: x, y, dx, dy, colour, expiry time (-1 when free).
	private static void resetShots()
	{
		shotIndex = 0;
		for (int n = 0; n < 160; n++)
		{
			shots[6 * n + 5] = -1;
		}
	}

	private static void spawnShot(final int x, final int y, int count, final int life, final int direction)
	{
		while (count-- > 0)
		{
			int slot = shotIndex;
			// Shots keep positions relative to boardLeft in fixed point, like the other effect
			// tables.
			shots[6 * slot] = (x - boardLeft) * 262144 / 15;
			shots[6 * slot + 1] = y * 262144 / 15;
			shots[6 * slot + 5] = currentTime + life;
			// Speed is 251..400; dy is chosen so that dx and dy together have length speed, scaled
			// down by 16 by the shift.
			int speed = 400 - randomNonNegative() % 150;
			int dx;
			// Directions 1 (up) and 4 (down) limit sideways speed to 3/4 of the total; 2 and 3 fix
			// the x sign to left and right.
			if (direction != 1 && direction != 4)
			{
				dx = randomNonNegative() % speed;
			}
			else
			{
				dx = randomNonNegative() % (speed * 3 / 4);
			}
			int dy = integerSqrt(speed * speed - dx * dx) >> 4;
			int signs = randomNonNegative();
			if (direction == 2)
			{
				shots[6 * slot + 2] = -dx;
			}
			else if (direction == 3)
			{
				shots[6 * slot + 2] = dx;
			}
			else
			{
				shots[6 * slot + 2] = (signs & 1) == 0 ? dx : -dx;
			}
			if (direction == 1)
			{
				shots[6 * slot + 3] = -dy;
			}
			else if (direction == 4)
			{
				shots[6 * slot + 3] = dy;
			}
			else
			{
				shots[6 * slot + 3] = (signs & 2) == 0 ? dy : -dy;
			}
			int color;
			if ((color = randomNonNegative() % 3) == 0)
			{
				shots[6 * slot + 4] = 14462999;
			}
			else if (color == 1)
			{
				shots[6 * slot + 4] = 13613158;
			}
			else
			{
				shots[6 * slot + 4] = 13276672;
			}
			if (++shotIndex >= 160)
			{
				shotIndex = 0;
			}
			shotLife = life;
		}
	}

	private static void moveShots()
	{
		for (int n = 0; n < 160; n++)
		{
			if (shots[6 * n + 5] != -1)
			{
				shots[6 * n] += frameDelta * shots[6 * n + 2];
				shots[6 * n + 1] += frameDelta * shots[6 * n + 3];
				// Vertical speed grows by frameDelta every frame, which acts as gravity.
				shots[6 * n + 3] += frameDelta;
				if (currentTime > shots[6 * n + 5])
				{
					shots[6 * n + 5] = -1;
				}
			}
		}
	}

	private static void drawShots()
	{
		for (int n = 0; n < 160; n++)
		{
			if (shots[6 * n + 5] != -1)
			{
				int x = boardLeft + (shots[6 * n] * 15 >> 18);
				int y = shots[6 * n + 1] * 15 >> 18;
				graphics.setColor(shots[6 * n + 4]);
				// Shots shrink to 1 pixel for the last half of their life, with shotLife taken
				// from the most recent spawn.
				if (shots[6 * n + 5] - currentTime < shotLife >> 1)
				{
					graphics.fillRect(x, y, 1, 1);
				}
				else
				{
					graphics.fillRect(x, y, 2, 2);
				}
			}
		}
	}

	private static void releaseEnemies()
	{
		enemies = null;
	}

	// Enemy records are 10 ints: state, x, y, frame, target x, ground y, dx, dy, state time, base frame.
	private static void initEnemies()
	{
		gravity = 2;
		if (enemies == null)
		{
			enemies = new int[360];
		}
		// Slots 0..3 are reserved; slots 4..35 rest on ground rows from 149 down, three slots per
		// row.
		for (int n = 0; n < 4; n++)
		{
			enemies[n * 10] = 0;
			enemies[n * 10 + 5] = 2254438;
		}
		int row = 0;
		for (int n = 4; n < 36; n++)
		{
			enemies[n * 10] = 0;
			enemies[n * 10 + 5] = (149 + row) * 262144 / 15;
			int variant = 0;
			if ((randomNonNegative() & 1) == 1)
			{
				variant = 1;
			}
			enemies[n * 10 + 3] = variant + 19;
			enemies[n * 10 + 9] = enemies[n * 10 + 3];
			if ((n + 1) % 3 == 0)
			{
				row++;
			}
		}
	}

	private static void updateEnemies()
	{
		int step = frameDelta;
		for (int n = 0; n < 36; n++)
		{
			int state;
			if ((state = enemies[n * 10]) == 1)
			{
				int dx = enemies[n * 10 + 6] * step;
				// This is constant-acceleration motion: position moves by v*t + g*t^2/2, then
				// velocity by g*t.
				int dy = enemies[n * 10 + 7] * step + gravity * step * step / 2;
				enemies[n * 10 + 1] += dx;
				enemies[n * 10 + 2] += dy;
				enemies[n * 10 + 7] += gravity * step;
				// On reaching its ground y the enemy is snapped there and goes to state 2
				// (landed), stamped with the time.
				if (enemies[n * 10 + 2] >= enemies[n * 10 + 5])
				{
					enemies[n * 10 + 2] = enemies[n * 10 + 5];
					enemies[n * 10] = 2;
					enemies[n * 10 + 8] = currentTime;
					if (gameState == 1 && n >= 4 && currentTime > nextLandingCheck && !checkLandingSound())
					{
						nextLandingCheck = currentTime + 1000;
					}
					if (n >= 4)
					{
						spawnShot(boardLeft + (enemies[n * 10 + 1] * 15 >> 18), enemies[n * 10 + 2] * 15 >> 18, 10, 500, 1);
					}
				}
			}
			else if (state == 2 && n >= 4 && currentTime > enemies[n * 10 + 8] + 10000)
			{
				spawnShot(boardLeft + (enemies[n * 10 + 1] * 15 >> 18), enemies[n * 10 + 2] * 15 >> 18, 10, 500, 1);
				if (n >= 0)
				{
					enemies[n * 10] = 0;
				}
			}
		}
	}

	private static void spawnEnemies(final int x, final int y, int count)
	{
		int startX = (x - boardLeft) * 262144 / 15;
		int startY = y * 262144 / 15;
		for (int n = 4; n < 36; n++)
		{
			int index = n - 4;
			// Slots are visited in a spread-out order; index 1 maps to slot 8, index 8 to slot 5.
			int slot = 4 + ((index << 2) + index / 8) % 32;
			if (enemies[slot * 10] == 0)
			{
				int landingX = randomNonNegative() % 143 + 52;
				int landingY = enemies[slot * 10 + 5];
				int duration = 1500 + randomNonNegative() % 300;
				int targetPos;
				int vx = ((targetPos = (landingX - boardLeft) * 262144 / 15) - startX) / duration;
				// The start vertical speed is chosen so the arc under gravity reaches landingY
				// after duration ms.
				int vy = (landingY - startY) / duration - gravity * duration / 2;
				enemies[slot * 10] = 1;
				enemies[slot * 10 + 1] = startX;
				enemies[slot * 10 + 2] = startY;
				enemies[slot * 10 + 4] = targetPos;
				enemies[slot * 10 + 6] = vx;
				enemies[slot * 10 + 7] = vy;
				enemies[slot * 10 + 8] = currentTime;
				if (--count == 0)
				{
					return;
				}
			}
		}
	}

	private static boolean spawnPlayerShot(final int x, final int y, final int frame)
	{
		// Slot 0 holds at most one player shot; false means one is already in flight.
		if (enemies[0] != 0)
		{
			return false;
		}
		int posX = (x - boardLeft) * 262144 / 15;
		int posY = y * 262144 / 15;
		enemies[0] = 1;
		enemies[1] = posX;
		enemies[2] = posY;
		enemies[4] = posX;
		enemies[5] = enemies[5];
		enemies[6] = 0;
		enemies[7] = 200;
		enemies[3] = frame;
		enemies[8] = currentTime;
		return true;
	}

	// Finds a landed enemy within one pixel (17476) of y, or any landed one for -1.
	private static int findEnemyNear(final int y)
	{
		for (int n = 0; n < 36; n++)
		{
			if (enemies[n * 10] == 2 && (y == -1 || enemies[n * 10 + 2] >= y - 17476 && enemies[n * 10 + 2] <= y + 17476))
			{
				// A found enemy is marked state 3 so a second search does not return it again.
				enemies[n * 10] = 3;
				return n;
			}
		}
		return -1;
	}

	private static void clearEnemies()
	{
		for (int n = 4; n < 36; n++)
		{
			enemies[n * 10] = 0;
		}
	}

	private static void moveEnemy(final int n, final int dx, final int dy)
	{
		enemies[n * 10 + 1] += dx;
		enemies[n * 10 + 2] += dy;
	}

	private static int findFreeEnemy()
	{
		for (int n = 4; n < 36; n++)
		{
			if (enemies[n * 10] == 0)
			{
				return n;
			}
		}
		return -1;
	}

	private static void drawEnemy(final int n)
	{
		if (enemies[n * 10] != 0)
		{
			int x = boardLeft + (enemies[n * 10 + 1] * 15 >> 18);
			int y = enemies[n * 10 + 2] * 15 >> 18;
			drawFrame(enemies[n * 10 + 3], x, y, 33, 0);
		}
	}

	private static void releaseHits()
	{
		hits = null;
	}

	private static void initHits()
	{
		if (hits == null)
		{
			hits = new int[112];
		}
		resetHits();
	}

	// Hit records are 8 ints; slot 6 is the enemy index and slot 7 the state (0 when free).
	private static void resetHits()
	{
		for (int n = 0; n < 14; n++)
		{
			hits[n * 8 + 7] = 0;
			hits[n * 8] = (-16 - boardLeft) * 262144 / 15;
			hits[n * 8 + 6] = -1;
			hits[n * 8 + 5] = 0;
		}
		hitCursor = 0;
		hitCount = 0;
		hitMode = 0;
	}

	private static int findFreeHit(final int type)
	{
		if (type == 0)
		{
			for (int n = 0; n < 12; n++)
			{
				if (hits[n * 8 + 7] == 0)
				{
					return n;
				}
			}
			return -1;
		}
		for (int n = 12; n < 14; n++)
		{
			if (hits[n * 8 + 7] == 0)
			{
				return n;
			}
		}
		return -1;
	}

	private static int findHitSlot(final int type, final int y)
	{
		if (type == 0)
		{
			int row = y * 15 >> 18;
			for (int n = 0; n < 12; n++)
			{
				if (hits[n * 8 + 7] == 0)
				{
					return n;
				}
				int diff;
				if (hits[n * 8 + 7] == 3 && (diff = row - (hits[n * 8 + 1] * 15 >> 18)) >= -1 && diff <= 1)
				{
					return n;
				}
			}
			return -1;
		}
		for (int n = 12; n < 14; n++)
		{
			if (hits[n * 8 + 7] != 1 && hits[n * 8 + 7] != 2)
			{
				return n;
			}
		}
		return -1;
	}

	private static void setHitTarget(final int slot, final int enemy)
	{
		if (slot < 0)
		{
			return;
		}
		hits[slot * 8 + 6] = enemy;
		hits[slot * 8 + 4] = 7;
		hits[slot * 8 + 1] = enemies[enemy * 10 + 5];
		hits[slot * 8 + 7] = 1;
		hits[slot * 8 + 5] = currentTime;
		// 17476 is one pixel in fixed point; the centre is the landing x plus half the frame
		// width.
		int center = enemies[enemy * 10 + 4] + (getFrameWidth(enemies[enemy * 10 + 3]) * 17476 >> 1);
		int target;
		// Slots 0..11 and 12..13 are two pools with different offsets from the centre; frame 20
		// uses a smaller offset.
		if (slot >= 0 && slot < 12)
		{
			if (enemies[enemy * 10 + 3] == 20)
			{
				target = center - 69905;
			}
			else
			{
				target = center - 104857;
			}
		}
		else
		{
			target = center - 87381;
		}
		setTarget(slot, target, 180);
	}
}
