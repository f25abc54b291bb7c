import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  public static int[] palette;
  public static int canvasState;
  public static int nextState;
  public static final byte[] IEND_TYPE = "IEND".getBytes();
  public static short[][] frameTables;
  public static byte[] imageBuffer = new byte[22168];
  public static int loadProgress;
  public static Image[] images = new Image[317];
  public static boolean[] imageLoaded;
  public static Font font = Font.getFont(64, 0, 0);
  public static int textColor;
  public static int pendingState = -1;
  public static int viewHeight = 173;
  public static int viewTop;
  public static int gameTime;
  public static int speed;
  public static int[] softKeyCodes = new int[4];
  public static boolean paused;
  public static int pressedKey;
  public static int heldKeys;
  public static int releasedKey;
  public static String[] labels = new String[96];
  public static int[] tempValues = new int[20];
  public static boolean[] stageFlags = new boolean[114];
  public static int frameCount = 0;
  public static Graphics graphics;
  public static boolean fadeOut;
  public static int touchX;
  public static int touchY;
  public static int[] scores = new int[5];
  public static int[] options = new int[8];
  public static int menuIndex;
  public static int menuCount;
  public static int menuTop;
  public static int menuRows;
  public static int soundVolume;
  public static int vibration;
  public static short[] animData = new short[80];
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static int maxScroll;
  public static int lineCount;
  public static int anchorY;
  public static int anchorType;
  public static int anchorX;
  public static int credit;
  public static int hintCell;
  public static int stageCounter;
  public static int lineHeight;
  public static int firstLine;
  public static int popupX;
  public static int popupY;
  public static int popupBaseY;
  public static int popupTimeout;
  public static int popupFrame;
  public static int hitCount;
  public static int hitMode;
  public static int hitCursor;
  public static int nextEnemyTime;
  public static int destroyCount;
  public static int shotIndex;
  public static int particleIndex;
  public static int particleLife;
  public static int gravity;
  public static int selectedSlot;
  public static int lastPicked;
  public static int refillStage;
  public static int oldCameraX;
  public static int selectedState;
  // 8 moving items of 9 ints each
  public static int[] itemTable;
  public static int bgmTrack;
  public static int leftEdgeCol;
  public static int leftEdgeX;
  public static int bgColor;
  public static int menuScroll;
  public static int menuCursor;
  public static int limitTime;
  public static int foundCount;
  public static boolean timerRunning;
  public static boolean warningShown;
  public static int scrollOffset;
  public static int pointsEarned;
  public static int messageY;
  public static int messageType;
  public static int messageDeadline;
  public static int messageLength;
  public static int messageColor;
  public static int messageMode;
  public static String saveName;
  public static int stageStart;
  public static int stageDeadline;
  public static boolean firstLoad;
  public static int nextEvent;
  public static int eventPhase;
  public static int eventX;
  public static int eventY;
  public static short[] cellFlags;
  public static Cell[] cells;
  public static int displayedCount;
  public static boolean inGame;
  public static int focusIndex;
  public static boolean busy2;
  public static boolean swapPending;
  public static int cursorRow;
  public static int cursorCol;
  public static int boardLeft;
  public static int levelIndex;
  public static int boardWidth;
  public static boolean firstLoad2;
  public static short[] levelData;
  public static int[] levelParams;
  public static int chainCount;
  public static boolean soundPlaying;
  public static boolean musicOn;
  public static int selectedItem;
  public static int comboStep;
  public static int clipShift;
  public static int clipMax;
  public static int menuCursorCount;
  public static int level;
  public static int unlockedLevel;
  public static int clockStep;
  public static boolean collapsed;

  private static final class Cell {
    public int special;
    public int kind;
    public int scale;
    public int frame;
    public int offsetX;
    public int offsetY;
    public int timer;
    public int startFrame;
  }

  private static void drawDropItems() {
    for (int i = 0; i < 8; i++)
      if (itemTable[i * 9] != 0) {
        // Item positions are fixed point with 18 fractional bits scaled by 15 per cell: x*15>>18
        // turns a stored value into pixels, so 262144 (1<<18) units span 15 pixels, one board
        // cell.
        final int screenX = boardLeft + (itemTable[i * 9 + 1] * 15 >> 18);
        final int screenY = itemTable[i * 9 + 2] * 15 >> 18;
        int dirFrame = 0;
        if (itemTable[i * 9 + 3] > 0)
          dirFrame = 4;
        else if (itemTable[i * 9 + 3] < 0)
          dirFrame = 0;
        drawFrame(itemTable[i * 9 + 5], screenX, screenY, 20, dirFrame);
      }
  }

  private static void moveItems() {
    // The value 8, one past the last column, marks "no item found"; after the loop it becomes -1
    // so callers test for a negative value.
    leftEdgeCol = 8;
    bgColor = 8;
    leftEdgeX = -1;
    menuScroll = -1;
    boolean animThreshold = false;
    // Animation frames advance at most once per 100 time units, no matter how many ticks pass, and
    // bgmTrack serves as the time of the next frame step.
    if (gameTime > bgmTrack) {
      animThreshold = true;
      bgmTrack = gameTime + 100;
    }
    final int deadBand = clockStep;

    for (int i = 0; i < 8; i++)
      if (itemTable[i * 9] == 0) {
      } else {
        // Velocity is scaled by clockStep each tick, so the distance moved per tick follows the
        // clock step rather than the frame count.
        int newVx = itemTable[i * 9 + 3] * deadBand;
        int newVy = itemTable[i * 9 + 4] * deadBand;
        itemTable[i * 9 + 1] += newVx;
        itemTable[i * 9 + 2] += newVy;

        final int col = itemTable[i * 9 + 7];
        final int row = itemTable[i * 9 + 8];
        if (col >= 0) {
          // Items locked to a column bounce vertically inside a 2-pixel band around that column's
          // line; e.g. col 1 gives minY=16*262144/15 and maxY=19*262144/15, i.e. pixels 16 to 19
          // after the >>18 scale.
          int minY = (2 + col * 15 - 1) * 262144 / 15;
          int maxY = (2 + col * 15 + 1 + 1) * 262144 / 15;
          if (itemTable[i * 9 + 2] <= minY) {
            itemTable[i * 9 + 2] = minY;
            itemTable[i * 9 + 4] = -itemTable[i * 9 + 4];
          } else if (itemTable[i * 9 + 2] >= maxY) {
            itemTable[i * 9 + 2] = maxY;
            itemTable[i * 9 + 4] = -itemTable[i * 9 + 4];
          }
          // Slot 6 is the remaining travel distance, charged by the absolute distance moved along
          // the item's main axis; when it reaches zero the item is retired below.
          itemTable[i * 9 + 6] -= newVx > 0 ? newVx : -newVx;
        } else if (row >= 0) {
          // The boardLeft terms cancel, so minX and maxX are relative to the board just as the
          // stored x is; drawDropItems adds boardLeft back when drawing.
          int minX = (boardLeft + 2 + row * 15 - 1 - boardLeft) * 262144 / 15;
          int maxX = (boardLeft + 2 + row * 15 + 1 - boardLeft) * 262144 / 15;
          if (itemTable[i * 9 + 1] <= minX) {
            itemTable[i * 9 + 1] = minX;
            itemTable[i * 9 + 3] = -itemTable[i * 9 + 3];
          } else if (itemTable[i * 9 + 1] >= maxX) {
            itemTable[i * 9 + 1] = maxX;
            itemTable[i * 9 + 3] = -itemTable[i * 9 + 3];
          }
          itemTable[i * 9 + 6] -= newVy > 0 ? newVy : -newVy;
        }

        if (animThreshold) {
          final int animFrameTemp = itemTable[i * 9 + 5];
          // Type 4 loops frames 165..170 and type 3 loops 171..176; any other type keeps its
          // frame.
          if (itemTable[i * 9] == 4)
            if (animFrameTemp >= 170)
              itemTable[i * 9 + 5] = 165;
            else
              itemTable[i * 9 + 5] = animFrameTemp + 1;
          else if (itemTable[i * 9] == 3)
            if (animFrameTemp >= 176)
              itemTable[i * 9 + 5] = 171;
            else
              itemTable[i * 9 + 5] = animFrameTemp + 1;
        }

        // Tracks the lowest column holding an item that moves right (bgColor/menuScroll) and one
        // that moves left (leftEdgeCol/leftEdgeX), each with the screen x of the item's centre.
        if (col >= 0) {
          if (itemTable[i * 9 + 3] > 0) {
            if (itemTable[i * 9 + 7] < bgColor) {
              bgColor = itemTable[i * 9 + 7];
              menuScroll = boardLeft + (itemTable[i * 9 + 1] * 15 >> 18)
                + (getFrameWidth(itemTable[i * 9 + 5]) >> 1);
            }
          } else if (itemTable[i * 9 + 3] < 0)
            if (itemTable[i * 9 + 7] < leftEdgeCol) {
              leftEdgeCol = itemTable[i * 9 + 7];
              leftEdgeX = boardLeft + (itemTable[i * 9 + 1] * 15 >> 18)
                + (getFrameWidth(itemTable[i * 9 + 5]) >> 1);
            }
        }

        if (itemTable[i * 9 + 6] <= 0)
          itemTable[i * 9] = 0;
      }
    if (leftEdgeCol == 8)
      leftEdgeCol = -1;
    if (bgColor == 8)
      bgColor = -1;
  }

  private static void setWorkTotal(final int time) {
    limitTime = time;
    foundCount = 0;
    timerRunning = false;
    warningShown = false;
    // A running low-time blink is cancelled when a new limit is set; a ready blink at 101+ is left
    // alone.
    if (scrollOffset >= 0 && scrollOffset < 12) {
      scrollOffset = -1;
      pointsEarned = 0;
    }
  }

  private static void showReadyMessage() {
    scrollOffset = 101;
    pointsEarned = gameTime;
  }

  private static int getRemainingSeconds() {
    int remain = 0;
    if (limitTime > foundCount)
      remain = (limitTime - foundCount) / 100;
    return remain;
  }

  private static void updateWorkProgress() {
    if (timerRunning)
      foundCount += speed;
    int target = 0;
    int next = limitTime - foundCount;
    if (limitTime != 0 && next > 0) {
      // The bar height is 104 pixels at full time and is held at 2 or more while any time is left,
      // so it does not vanish before time runs out.
      target = 104 * next / limitTime;
      if (target < 2)
        target = 2;
    }
    if (menuCursor != target) {
      // Eases menuCursor 1/8 of the way toward target each tick; e.g. cursor 50, target 10 gives
      // (350+10)>>3=45. If rounding would leave it unmoved it steps by 1, so it always arrives.
      next = menuCursor * 7 + target >> 3;
      if (next == menuCursor)
        next += target > menuCursor ? 1 : -1;
      menuCursor = next;
    }
    // Warns once when under 30000 units (30 s at /100 per second) remain; warningShown is set only
    // if queueMessage accepted the text, so a refused message is tried again next tick.
    if (limitTime > 0 && limitTime - foundCount < 30000
      && !warningShown && queueMessage(labels[70], 11862331, 5000)) {
      warningShown = true;
      scrollOffset = 0;
      pointsEarned = gameTime;
    }
    // scrollOffset runs as two blink sequences, 0..11 for the low-time warning and 101..112 for
    // "ready", one step per 150 units; any other value stops it at -1. drawControls blinks on the
    // odd steps.
    if (scrollOffset >= 0 && gameTime > pointsEarned) {
      if (scrollOffset >= 101 && scrollOffset < 113
        || scrollOffset >= 0 && scrollOffset < 12) {
        pointsEarned = gameTime + 150;
        scrollOffset++;
        return;
      }
      scrollOffset = -1;
    }
  }

  private static void drawLevelButtons() {
    final int setIdx = 1 + (level - 1) / 5;
    final int iconIdx = 240 + (setIdx - 1);
    drawFrame(iconIdx, 183, 18, 36, 0);
    drawFrame(247, 208, 22, 40, 0);

    int y = 18;
    for (int i = 0; i < 4; i++) {
      drawFrame(iconIdx, 183, y, 20, 0);
      y += 28;
    }

    y = 122;
    drawFrame(234, 190, y, 36, 0);
    y -= 26;
    for (int buttonIndex = 0; buttonIndex < 2; buttonIndex++) {
      drawFrame(235, 190, y, 36, 0);
      y -= 26;
    }
    drawFrame(236, 190, y, 36, 0);
  }

  private static void drawControls() {
    if (scrollOffset < 101 || scrollOffset >= 113
      || (scrollOffset & 1) == 0) {
      int startOffset = 0;
      if (unlockedLevel > 0)
        startOffset = unlockedLevel;
      drawDigits(startOffset, 198, 14, 33, 85);
    }

    if (scrollOffset < 0 || scrollOffset >= 12 || (scrollOffset & 1) == 0) {
      setClipRect(0, 122 - menuCursor, 208, menuCursor);
      drawFrame(237, 190, 122, 36, 0);
      int bar = 122 - 26;
      for (int buttonIndex = 0; buttonIndex < 2; buttonIndex++) {
        drawFrame(238, 190, bar, 36, 0);
        bar -= 26;
      }

      drawFrame(239, 190, bar, 36, 0);
      setClipRect(0, 0, 208, 173);
    }
  }

  private static void clearMessage() {
    saveName = null;
    messageType = 0;
    messageY = 173;
    messageDeadline = 0;
    messageMode = 0;
  }

  private static void hideMessage() {
    if (messageType != 0 && messageType != 2) {
      messageType = 2;
      messageMode = gameTime + 300;
    }
  }

  private static boolean queueMessage(final String text, final int color,
      final int duration) {
    // Type 3 means a message is fully shown and waiting for its deadline; a new message is refused
    // then, and accepted in every other state, including while one slides in or out.
    if (messageType != 3) {
      saveName = text;
      messageLength = getFontHeight(1024) + 5;
      messageType = 1;
      messageDeadline = gameTime + duration;
      messageColor = color;
      messageMode = gameTime + 300;
      return true;
    }
    return false;
  }

  private static boolean hasMessage() {
    boolean has = false;
    if (messageType != 0 && saveName != null)
      has = true;
    return has;
  }

  private static void updateMessage() {
    if (menuCursorCount != displayedCount) {
      // Moves the shown counter a quarter of the way to the real one each tick, with at least a
      // 1-step move so it cannot stall short of the target.
      displayedCount = displayedCount * 3 + menuCursorCount >> 2;
      if (displayedCount < menuCursorCount)
        displayedCount += 1;
      if (displayedCount > menuCursorCount)
        displayedCount -= 1;
    }
    if (messageType == 1) {
      // Type 1 slides the box up over 300 units from messageMode; when remain reaches 0 it is
      // fully up and switches to type 3. Type 2 slides it down the same way and then clears it.
      int remain = messageLength * (messageMode - gameTime) / 300;
      if (remain <= 0) {
        remain = 0;
        messageType = 3;
      }
      messageY = 173 - (messageLength - remain);
      return;
    }
    if (messageType == 2) {
      int remain = messageLength * (messageMode - gameTime) / 300;
      if (remain <= 0) {
        remain = 0;
        messageType = 0;
        saveName = null;
      }
      messageY = 173 - remain;
      return;
    }
    // The hide starts only after the message has fully risen (type 3) and its deadline has passed.
    if (gameTime > messageDeadline && messageType == 3)
      hideMessage();
  }

  private static void drawProgressBar(int x, final int y,
      final int width) {
    drawFrame(83, x, y, 36, 0);
    // The caps are 9 pixels wide; the dark middle fill spans between them, with a light top edge
    // and a dark bottom edge.
    final int endX = x + width - 9;
    x += 9;
    graphics.setColor(0);
    graphics.fillRect(x, y - 10, endX - x, 10);
    graphics.setColor(7817750);
    graphics.drawLine(x, y - 10, endX, y - 10);
    graphics.setColor(12691604);
    graphics.drawLine(x, y - 1, endX, y - 1);
    drawFrame(84, endX, y, 36, 0);
  }

  private static void drawFooter(final boolean left, final boolean right,
      final boolean show) {
    for (int i = 0; i < 208; i += 64)
      drawFrame(29, i, 173, 36, 0);

    if (left) {
      drawProgressBar(79, 173, 50);
      if (!right)
        drawProgressBar(2, 173, 20);
    }

    if (show)
      drawFrame(248, 206, 172, 40, 0);

    if (right)
      drawFrame(249, 2, 172, 36, 0);
  }

  private static void drawLevelHeader(final boolean compact) {
    if (!compact) {
      int tens = 1 + (level - 1) / 5;
      drawDigits(tens, 4, 171, 36, 73);
      graphics.setColor(13421772);
      graphics.drawLine(10, 168, 13, 168);
      drawDigits(1 + (level - 1) % 5, 14, 171, 36, 73);
    }

    drawDigits(displayedCount, 104, 171, 33, 73);

    if (messageType != 0 && saveName != null) {
      int w = measureText(1024, saveName) + 24;
      drawMessageBox(104 - (w >> 1), messageY, w, 173 - messageY);
      graphics.setColor(15785134);
      graphics.drawLine(104 - (w >> 1) + 4, messageY, 104
        + (w >> 1) - 4, messageY);
      textColor = 16641400;
      graphics.setColor(messageColor);
      drawOutlinedText(1024, saveName, 104, messageY + 4,
        17);
    }
  }

  private static void updateEvents() {
    // stageStart is set just before now so the block below runs on this same tick.
    if (collapsed && stageStart == 0)
      stageStart = gameTime - 1;

    final int setIdx = 1 + (level - 1) / 5;

    if (stageStart > 0 && gameTime > stageStart) {
      final String text = labels[78 + setIdx - 1];
      int panelY = 120;
      // levelParams holds 12 ints per level set; index 2 is the horizon y. A horizon above 43
      // pushes the text panel down by the same amount, the shift drawPlayfield applies as offY.
      if (levelParams[(setIdx - 1) * 12 + 2] < 43)
        panelY += 43 - levelParams[(setIdx - 1) * 12 + 2];
      final int lineH = getFontHeight(0);
      final int bottom = 173 - getFontHeight(512);
      int boxH = 2 + lineH * ((bottom - panelY) / lineH);

      // Keeps at least one text line above the footer font, even if the panel would otherwise not
      // fit.
      if (panelY > bottom - lineH - 1) {
        panelY = bottom - lineH - 1;
        boxH = lineH;
      }
      placeTextBox(0, text, 6, panelY, 196, boxH, 0, 0, 12, true);
      stageStart = 0;
      collapsed = false;
    }

    if (gameTime > nextEvent)
      if (setIdx == 6) {
        if (eventX < 0) {
          int offset;
          // The bolt's top x lies 26..78 or 130..182 (even or odd offset picks the side), staying
          // off the middle, and it stays lit 500 units before a 2000..9999 gap.
          if (((offset = randomNonNegative() % 52) & 1) == 0)
            eventX = 78 - offset;
          else
            eventX = 130 + offset;
          eventY = eventX - 52 + randomNonNegative() % 104;
          nextEvent = gameTime + 500;
        } else {
          eventX = -1;
          nextEvent = gameTime + 2000 + randomNonNegative() % 8000;
        }
      } else if (setIdx == 7) {
        // The phase runs over 172 steps as a triangle wave, with longer pauses at the extremes 0
        // and 86; drawPlayfield folds it into 0..86 and sways the beams by ±43.
        eventPhase = (eventPhase + 1) % 172;
        if (eventPhase == 0 || eventPhase == 86)
          nextEvent = gameTime + 1600;
        else
          nextEvent = gameTime + 200;
      }

    updateSprites();
  }

  private static void drawPlayfield() {
    final int setIdx = 1 + (level - 1) / 5;
    int offY = 0;

    if (fadeOut)
      applyFade(32, 36);

    int panelY = levelParams[(setIdx - 1) * 12 + 2];
    if (panelY < 43) {
      offY = 43 - panelY;
      panelY = 43;
    }

    final int topC = levelParams[(setIdx - 1) * 12 + 3];
    final int botC = levelParams[(setIdx - 1) * 12 + 4];
    final int dark = levelParams[(setIdx - 1) * 12 + 7];

    if (setIdx == 6 && eventX >= 0) {
      fillGradient(0, 0, 208, panelY, levelParams[65] + 527376,
        levelParams[66] + 527376, panelY >> 3);
      drawLightning(eventX, 0, eventY, panelY - 1, 8, 8, true);
      if ((eventX & 0x3) == 0)
        drawLightning(208 - eventX, 0, 208 - eventY,
          panelY - 1, 8, 8, true);
    } else
      drawLevelBar(setIdx, 0, panelY);

    fillGradient(0, panelY, 208, 173 - panelY, topC, botC,
      16);

    drawSprites(0);

    if (setIdx == 7) {
      graphics.setColor(15334082);
      int i;
      if (eventPhase > 86)
        i = 172 - eventPhase;
      else
        i = eventPhase;

      int wing = i - 43;
      fillTriangle(107, 22, 208, 14 + wing, 208, 30
        + wing);
      fillTriangle(101, 22, 0, 14 - wing, 0, 30 - wing);
    }

    drawBanner(0, offY, levelParams[(setIdx - 1) * 12 + 9],
      firstLoad);
    firstLoad = false;
    drawSprites(2);
    drawFooter(false, true, true);

    if (stageStart == 0) {
      graphics.setColor(dark);
      drawText(anchorX, anchorY, anchorType, credit);
      if (credit > 0 || credit < maxScroll) {
        boolean left = false;
        if (credit > 0)
          left = true;
        boolean right = false;
        if (credit < maxScroll)
          right = true;
        drawScrollArrows(left, right);
      }
    }
  }

  private static void resetEvents() {
    stageDeadline = -1;
    stageStart = gameTime + 1000;
    nextEvent = gameTime + 1000 + 100;
    eventPhase = 43;
    eventX = -1;
    eventY = -1;
    firstLoad = true;
  }

  private static boolean hasStageDeadline() {
    boolean ended = false;
    if (stageDeadline != -1 && gameTime > stageDeadline)
      ended = true;
    return ended;
  }

  private static void stopStage() {
    stageStart = -1;
    stageDeadline = gameTime;
    updateSprites2();
  }

  private static void handlePress(final int keyCode) {
    // Skipping is blocked in selectedState 1 and 3.
    if (keyMatches(keyCode, 327686)
      && selectedState != 1 && selectedState != 3)
      stopStage();

    if (isKeyHeld(131104) && credit > 0)
      handleScroll(4);

    if (isKeyHeld(131106) && credit < maxScroll)
      handleScroll(2);
  }

  private static void handleRepeat(final int gameAction) {
    if (keyMatches(gameAction, 97)) {
      if (isTouchUp() && selectedState != 1 && selectedState != 3)
        stopStage();

      if (isDpadPressed(2) && credit > 0)
        handleScroll(4);

      if (isDpadPressed(3) && credit < maxScroll)
        handleScroll(2);
    }
  }

  private static void drawLightning(int x1, int y1, final int x2,
      final int y2, int depth, final int maxOffset, final boolean branch) {
    // Integer division: when the span is under depth, the step is 0 and the zigzag comes only from
    // random jitter. maxOffset must be at least 1 for the modulo; branches halve it, so branches
    // more than three levels below 8 would fail, but branch=false stops the recursion after one
    // level.
    final int stepX = (x2 - x1) / depth;
    final int dy = (y2 - y1) / depth;
    int px = x1;
    int py = y1;

    for (int i = 1; i < depth; i++) {
      final int nx = x1 + i * stepX
        + randomNonNegative() % maxOffset
        - (maxOffset >> 1);
      final int ny = y1 + i * dy
        + randomNonNegative() % maxOffset
        - (maxOffset >> 1);

      graphics.setColor(9811405);
      graphics.drawLine(px - 1, py, nx - 1, ny);
      graphics.drawLine(px + 1, py, nx + 1, ny);

      graphics.setColor(11729919);
      graphics.drawLine(px, py, nx, ny);

      px = nx;
      py = ny;

      // Branches come off only in the second half of the main bolt and go to a point within ±32 of
      // its end x.
      if (branch && i > depth / 2) {
        final int endX = x2 - 32 + randomNonNegative() % 64;
        drawLightning(nx, ny, endX, y2, depth, maxOffset / 2, false);
      }
    }

    graphics.drawLine(px, py, x2, y2);
  }

  private static void initLevelState() {
    firstLoad2 = true;
    cells = null;
    cellFlags = null;
    computeBoardBounds();
    levelIndex = -1;
    // This must come before loadLevelState, which reads levelParams through the drawing and event
    // code.
    levelParams = readIntArray(0, 910, 1276, (int[]) null);
    releaseHits();
    releaseSprites();
    loadEnemies();
    releaseEnemies();
    releaseSlots();
    stageCounter = 0;
    releaseLevelShim();
  }

  private static void loadLevelState() {
    if (firstLoad2) {
      levelData = readShortArray(0, 0, 910, (short[]) null);
      firstLoad2 = false;
    }

    selectedSlot = -1;
    selectedItem = -1;
    comboStep = 0;
    soundPlaying = false;
    musicOn = true;
    displayedCount = 0;
    inGame = false;
    swapPending = false;
    focusIndex = -1;
    busy2 = false;
    chainCount = 0;
    clipShift = 0;
    clipMax = 7;
    cursorRow = 4;
    cursorCol = 4;

    // Cells and flags survive between rounds and are only allocated after initLevelState or
    // releaseLevelState has cleared them. 64 board cells use index col*8+row; cell 64 is an extra
    // slot.
    if (cells == null) {
      cells = new Cell[65];
      for (int i = 0; i < 65; i++) {
        cells[i] = new Cell();
        cells[i].scale = 512;
      }
    }

    if (cellFlags == null)
      cellFlags = new short[64];

    resetState();
    initEffects();
    initHits();
    initEnemies();
    allocateSlots();

    menuCursor = 0;
    resetDialog();
    initSprites();
    hintCell = -1;
    clearMessage();
    initShots();
  }

  private static void releaseLevelState() {
    // Only the 64 board cells are cleared here; the array itself is dropped just after.
    for (int i = 0; i < 64; i++)
      cells[i] = null;

    cells = null;
    cells = null;
    cellFlags = null;
    cellFlags = null;
    clearEffects();
    freeSlots();
    clearSpriteState();
    clearShots();
  }

  private static void computeBoardBounds() {
    boardWidth = 202;
    if (boardWidth > 208)
      boardWidth = 208;

    // With the fixed width of 202 the else branch always runs: spare is 60, so boardLeft =
    // 104-101+30 = 33.
    if (142 > boardWidth) {
      boardLeft = -2;
    } else {
      int spare;
      if ((spare = boardWidth - 142) < 0)
        spare = 0;
      boardLeft = 104 - (boardWidth >> 1) + spare / 2;
    }

    if (boardLeft < 0)
      boardLeft = 0;
  }

  private static void updateLevelIndex() {
    levelIndex = 1 + (level - 1) / 5;
  }

  private static boolean matchesCell(final int x1, final int y1,
      final int x2, final int y2) {
    boolean match = false;
    // A special cell never starts a match, and the kind is compared only between neighbours, so
    // the counts below stop at the first special or differing cell.
    if (cells[x1 * 8 + y1].kind == cells[x2 * 8 + y2].kind
      && cells[x1 * 8 + y1].special == 0)
      match = true;
    return match;
  }

  private static int countRow(final int col, final int row) {
    int count = 1;

    for (int x = col - 1; x >= 0; x--) {
      if (!matchesCell(x, row, x + 1, row))
        break;
      count++;
    }
    for (int x = col + 1; x < 8; x++) {
      if (!matchesCell(x, row, x - 1, row))
        break;
      count++;
    }
    return count;
  }

  private static int countColumn(final int col, final int row) {
    int count = 1;

    for (int y = row - 1; y >= 0; y--) {
      if (!matchesCell(col, y, col, y + 1))
        break;
      count++;
    }
    for (int y = row + 1; y < 8; y++) {
      if (!matchesCell(col, y, col, y - 1))
        break;
      count++;
    }
    return count;
  }

  private static void setCellType(final int idx, final int value) {
    cells[idx].special = value;
    cells[idx].scale = 1024;
    cells[idx].timer = gameTime + 100;

    // Specials 3..5 take their own kinds 7..9, so they never equal a normal gem's kind; they get a
    // 3-frame animation range and a 100-unit scale-up.
    if (value == 3) {
      cells[idx].kind = 7;
      cells[idx].frame = 144;
      cells[idx].startFrame = 141;
    } else if (value == 4) {
      cells[idx].kind = 8;
      cells[idx].frame = 152;
      cells[idx].startFrame = 149;
    } else if (value == 5) {
      cells[idx].kind = 9;
      cells[idx].frame = 160;
      cells[idx].startFrame = 157;
    }
  }
}
