import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
  implements Runnable, CommandListener {

  private static final int BOARD_SIZE = 8; // сторона игрового поля

  private static final int STATE_SELECTED = 0x0001; 
  private static final int STATE_SWAPPING = 0x0002; 
  private static final int STATE_FALLING = 0x0010; 
  private static final int STATE_RISING = 0x0020; 
  private static final int STATE_BLOCKED = 0x0200; 

  private static final int STATE_WAIT = STATE_FALLING | STATE_RISING; 

  private static final int FRAME_CURSOR = 72; 
  private static final int FRAME_BLOCK_START = 30; 

  private static final int FRAME_BLOCK_BLINK_START = 177; 

  private static final int ICON_BOX = 219; // первый фрейм иконок нижнего ряда, по одному на группу уровней

  private static final int ICON_X2 = 228; // первый фрейм особой клетки поля, начиная со второй группы уровней

  public static int[] decoderTable;
  public static int decoderBits;
  public static int decoderBitCount;
  public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
  public static final byte[] IEND_CHUNK = "IEND".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static byte[] inflateBuffer = new byte[2048 * 2]; 
  public static byte[] imageBuffer = new byte[22168]; 
  public static byte[] backBuffer = new byte[imageBuffer.length]; 
  public static int imageIndex = -1;
  public static int chunkIndex = -1;
  public static int gameTime; // сколько прошло миллисекунд
  public static int elapsedTicks;
  public static short[] dataTable;
  public static boolean imageLoaded;
  public static DataInputStream resourceStream;
  public static String[] labels = new String[6 * 16]; 
  public static boolean inputLocked;
  public static Graphics graphics; // объект рисования
  public static boolean boardReady = false;
  public static int[] columnCount = new int[BOARD_SIZE]; 
  public static int shiftDelay;
  public static int trackPhase;
  public static int panelPhase;
  public static int idleTime;
  public static int headerTime;
  public static int cursorTime;
  public static int boardTime;
  public static int redrawTime;
  public static int leftEdgeCol;
  public static int leftEdgeX;
  public static int bgColor;
  public static int menuScroll;
  public static int moveDx; 
  public static int moveDy; 
  public static int cooldownEnd;
  public static short[] cellFlags; 
  public static int collectedCount;
  public static boolean flipX;
  public static int animStartTime;
  public static int animTarget;
  public static Cell[] cells; 
  public static boolean inMenu;
  public static boolean inGame;
  public static int lastPicked; 
  public static boolean busy2;
  public static int cursorRow; 
  public static int cursorCol; 
  public static int hintIndex; 
  public static int hintRow; 
  public static int targetRow; 
  public static int targetCol; 
  public static int boardOffsetX; 
  public static int levelIndex; 
  public static int[] levelParams; // параметры уровней, по 12 на группу
  public static int chainLeft;
  public static int bonusDeadline; // окончание анимации выбранного спецтайла
  public static int hintIcon; // номер фрейма с иконкой подсказки
  public static int hintDeadline; // дедлайн подсказки
  public static boolean blink;
  public static int deadlineTime2;
  public static int idleState;
  public static int level; 
  public static int autoPlay; 
  public static boolean hidden;

  /**
   * Проверяет, даст ли обмен двух соседних клеток совпадение.
   * При storeTargets запоминает найденный ход.
   */
  private static boolean canSwap(int row1, int col1, int row2, int col2, boolean storeTargets) {
    // Cells with flag 0x10 in cellFlags are skipped everywhere on the board and can never take
    // part in a swap.
    if ((cellFlags[row1 * 8 + col1] & 0x10) != 0) {
      return false;
    }
    if ((cellFlags[row2 * 8 + col2] & 0x10) != 0) {
      return false;
    }
    // Kinds 1 and 2 never move, neither here nor in trySelectTile.
    if (cells[row1 * 8 + col1].kind == 1 || cells[row1 * 8 + col1].kind == 2) {
      return false;
    }
    if (cells[row2 * 8 + col2].kind == 1 || cells[row2 * 8 + col2].kind == 2) {
      return false;
    }
    // A cell of kind 3 or more counts as a valid move with any movable neighbour, without any
    // color test. In the stored move, the other cell becomes the hint cell.
    if (cells[row1 * 8 + col1].kind >= 3)
    {
      if (storeTargets) {
        hintIndex = row2;
        hintRow = col2;
        targetRow = row1;
        targetCol = col1;
      }
      return true;
    }
    if (cells[row2 * 8 + col2].kind >= 3) {
      if (storeTargets) {
        hintIndex = row1;
        hintRow = col1;
        targetRow = row2;
        targetCol = col2;
      }
      return true;
    }

    boolean result = false;

    // Swapping two cells of the same color changes nothing, so it cannot create a match.
    if (cells[row1 * 8 + col1].color == cells[row2 * 8 + col2].color) {
      return false;
    }

    // The colors are swapped only for the test and swapped back below before returning. Every exit
    // after this point must come through that restore, or the board would be left changed.
    int tmpCol = cells[row1 * 8 + col1].color;
    cells[row1 * 8 + col1].color = cells[row2 * 8 + col2].color;
    cells[row2 * 8 + col2].color = tmpCol;

    if (countHorizontal(row2, col2) >= 3 || countVertical(row2, col2) >= 3) {
      result = true;
      if (storeTargets) {
        hintIndex = row1;
        hintRow = col1;
        targetRow = row2;
        targetCol = col2;
      }
    } else if (countHorizontal(row1, col1) >= 3 || countVertical(row1, col1) >= 3) {
      result = true;
      if (storeTargets) {
        hintIndex = row2;
        hintRow = col2;
        targetRow = row1;
        targetCol = col1;
      }
    }

    tmpCol = cells[row1 * 8 + col1].color;
    cells[row1 * 8 + col1].color = cells[row2 * 8 + col2].color;
    cells[row2 * 8 + col2].color = tmpCol;

    return result;
  }

  /**
   * Считает обмены соседних клеток по горизонтали и вертикали, которые
   * дают совпадение. Останавливается, как только набрано requiredCount.
   */
  private static int countMatches(int requiredCount, boolean storeMove) {
    int matchCount = 0;

    for (int row = 0; row < BOARD_SIZE; row++) {
      for (int col = 0; col < BOARD_SIZE - 1; col++) {

        if (canSwap(row, col, row, col + 1, storeMove)) {
          matchCount++;
          if (matchCount >= requiredCount) {
            return matchCount;
          }
        }
      }
    }

    // The arguments are transposed here, so this loop tests vertical pairs; the first loop tested
    // horizontal pairs. When storeMove is set, each later hit overwrites the stored move. With an
    // early return, the stored move is the one that reached requiredCount.
    for (int row = 0; row < BOARD_SIZE; row++) {
      for (int col = 0; col < BOARD_SIZE - 1; col++) {

        if (canSwap(col, row, col + 1, row, storeMove)) {
          matchCount++;

          if (matchCount >= requiredCount) {
            return matchCount;
          }
        }
      }
    }

    return matchCount;
  }

  /**
   * Метод используется для проверки, являются ли две клетки соседними
   * в сетке.
   */
  private static boolean isAdjacent(int r1, int c1, int r2, int c2) {
    int rowDelta = r2 - r1;
    int colDelta = c2 - c1;

    // Exactly one coordinate must differ by 1. Diagonal neighbours and the same cell both give
    // false.
    return ((rowDelta == 1 || rowDelta == -1) && colDelta == 0)
        || ((colDelta == 1 || colDelta == -1) && rowDelta == 0);
  }

  private static boolean handleSelection(boolean select) {
    int firstCell = hintIndex * BOARD_SIZE + hintRow;

    if (!select) {
      int secondCell = targetRow * BOARD_SIZE + targetCol;

      cells[firstCell].state &= ~STATE_SWAPPING;
      cells[secondCell].state &= ~STATE_SWAPPING;

      // blink is true when a swap was applied to the cells and not undone. Deselecting swaps the
      // pair back first so the board returns to its earlier colors.
      if (blink) {
        swapCells(firstCell, secondCell);
        blink = false;
      }
      return false;
    }

    if ((cells[firstCell].state & STATE_SWAPPING) == 0) {
      startSwap(hintIndex, hintRow, targetRow, targetCol);
    } else {
      int secondCell = targetRow * BOARD_SIZE + targetCol;

      // Once the 500 ms swap animation has ended, the cells really exchange. blink toggles, so
      // each completed cycle alternates between the applied and the undone swap.
      if (gameTime > cooldownEnd) {
        cells[firstCell].state &= ~STATE_SWAPPING;
        cells[secondCell].state &= ~STATE_SWAPPING;

        swapCells(firstCell, secondCell);
        blink = !blink;
        return false;
      }
    }

    return true;
  }

  private static void startSwap(int row1, int col1, int row2, int col2) {
    int index1 = row1 * BOARD_SIZE + col1;
    int index2 = row2 * BOARD_SIZE + col2;

    int dx = cells[index2].x - cells[index1].x;
    int dy = cells[index2].y - cells[index1].y;

    // The offset sign depends only on which cell comes first in row-major order. Callers may
    // therefore pass the pair in either order.
    if (row1 < row2 || (row1 == row2 && col1 < col2)) {
      moveDx = -dx;
      moveDy = -dy;
    } else {
      moveDx = dx;
      moveDy = dy;
    }

    // The 500 ms here must match the 500 used as the divisor in drawBoard's swap offset and the
    // 500 in handleSelection's timing.
    cooldownEnd = gameTime + 500;

    updateTileTimer(index1, false);
    updateTileTimer(index2, false);

    cells[index1].state |= STATE_SWAPPING;
    cells[index2].state |= STATE_SWAPPING;

    inGame = true;
  }

  private static boolean trySelectTile() {
    // An idleState of -1 pushes deadlineTime2 25 s past the current time on every selection
    // attempt, including attempts rejected below.
    if (idleState == -1) {
      deadlineTime2 = gameTime + 25000;
    }

    if (autoPlay != 1 || tryFinishLevel() || chainLeft >= 0) {
      return false;
    }

    if (inMenu || busy2 || inGame) {
      return false;
    }

    if ((cells[cursorRow * BOARD_SIZE + cursorCol].state & STATE_BLOCKED) != 0) {
      return false;
    }

    if (cells[cursorRow * BOARD_SIZE + cursorCol].kind == 1
        || cells[cursorRow * BOARD_SIZE + cursorCol].kind == 2) {
      return false;
    }

    if ((cells[cursorRow * BOARD_SIZE + cursorCol].state & STATE_RISING) != 0) {
      return false;
    }

    if ((cells[cursorRow * BOARD_SIZE + cursorCol].state & 0x1c0) != 0) {
      return false;
    }

    resetTimers();
    hintIndex = -1;
    hintRow = -1;

    int cellIndex = cursorRow * BOARD_SIZE + cursorCol;

    // Picking a second cell that is not next to the first one cancels the first pick and selects
    // nothing. Picking an adjacent cell starts a swap and clears lastPicked.
    if (lastPicked >= 0) {
      if (!isAdjacent(lastPicked / BOARD_SIZE, lastPicked % BOARD_SIZE,
          cursorRow, cursorCol)) {
        setTileSelected(lastPicked, false);
        cells[lastPicked].state &= ~STATE_SELECTED;
        lastPicked = -1;
        return false;
      }

      // Plain assignment here drops any other state bits on both cells, keeping only
      // STATE_SELECTED.
      cells[cellIndex].state = STATE_SELECTED;
      cells[lastPicked].state = STATE_SELECTED;

      startSwap(lastPicked / BOARD_SIZE, lastPicked % BOARD_SIZE,
          cursorRow, cursorCol);

      setTileSelected(lastPicked, false);
      lastPicked = -1;
    } else {
      setTileSelected(cellIndex, true);
      cells[cellIndex].state |= STATE_SELECTED;
      lastPicked = cellIndex;
    }

    return true;
  }

  private static void setTileSelected(int index, boolean selected) {
    if (cells[index].kind >= 3 && cells[index].kind <= 5) {
      if (selected) {
        cells[index].state |= 0x800;
        bonusDeadline = gameTime + 500;
      } else {
        cells[index].state &= ~0x800;
      }
    } else if (cells[index].kind == 0) {
      if (selected) {
        int baseFrame1 = cells[index].color < 3 ? FRAME_BLOCK_START
            + cells[index].color * 8 : 105
            + (cells[index].color - 3) * 8;

        cells[index].targetFrame = baseFrame1 + 5;

        cells[index].timer = gameTime + 25;

        cells[index].state |= 0x0004;
        cells[index].state &= ~0x1000;

        cells[index].frame = cells[index].color < 3 ? FRAME_BLOCK_START
            + cells[index].color * 8
            : 105 + (cells[index].color - 3) * 8;
      } else {
        cells[index].frame = cells[index].color < 3 ? FRAME_BLOCK_START
            + cells[index].color * 8
            : 105 + (cells[index].color - 3) * 8;

        cells[index].targetFrame = cells[index].frame;

        cells[index].state &= ~(STATE_BLOCKED | 0x0004);
      }
    }
  }

  private static void updateTileTimer(int index, boolean force) {
    if (cells[index].kind == 0) {
      if (!force) {
        cells[index].frame = cells[index].color < 3 ? FRAME_BLOCK_START
            + cells[index].color * 8
            : 105 + (cells[index].color - 3) * 8;

        cells[index].targetFrame = cells[index].frame;
        cells[index].state &= ~0x1000;
      } else {
        // The blink starts only when none of the state bits in mask 0x12e6 are set and the
        // previous timer has expired. It then runs for 180 ms.
        if ((cells[index].state & 0x12e6) == 0
            && gameTime > cells[index].timer) {
          cells[index].state |= 0x1000;
          cells[index].timer = gameTime + 180;
          cells[index].targetFrame = cells[index].frame;
        }
      }
    }
  }

  private static boolean allTilesSettled() {
    for (int i = 0; i < BOARD_SIZE * BOARD_SIZE; i++) {
      // Cells with flag 0x10 are ignored, so animations left on those cells never hold up the
      // settled check.
      if ((cellFlags[i] & 0x10) == 0 && (cells[i].state & STATE_WAIT) != 0) {
        return false;
      }
    }
    return true;
  }

  private static void dropTiles(int animDelay) {
    for (int col = 0; col < BOARD_SIZE; col++) {
      for (int row = 0; row < BOARD_SIZE; row++) {
        int index = row * BOARD_SIZE + col;
        // Every cell's y is moved by 8*15 + 15 = 135 pixels and its timer is set animDelay ahead.
        // Cells with STATE_BLOCKED keep their other state bits.
        int newY = cells[index].y + BOARD_SIZE * 15 + 15;

        if ((cells[index].state & STATE_BLOCKED) == 0) {
          cells[index].state = STATE_FALLING;
        }
        cells[index].y = newY;
        cells[index].timer = gameTime + animDelay;
      }
    }
  }

  private static void drawHeader() {
    // Levels 1–5 map to group 1, and levels 6–10 map to group 2. Only the lower bound is clamped
    // here, unlike drawLevelBar and fillTiled.
    levelIndex = 1 + (level - 1) / 5;
    if (levelIndex <= 1) {
      levelIndex = 1;
    }

    fillGradient(0, 0, 208, 129, levelParams[(levelIndex - 1) * 12 + 5],
        levelParams[(levelIndex - 1) * 12 + 6], 16);

    fillTiled(levelIndex, 0, 145, 208, 28);

    for (int x = 187; x > -4; x -= 21) {
      drawFrame(16, x, 135, Graphics.RIGHT | Graphics.BOTTOM, 0);
    }
    for (int x = 183; x < 208; x += 21) {
      drawFrame(16, x, 135, Graphics.LEFT | Graphics.BOTTOM, 0);
    }

    drawSidePanel();

    for (int x = 0; x < 208; x += 35) {
      drawFrame(15, x, 125, Graphics.LEFT | Graphics.TOP, 0);
      drawFrame(ICON_BOX + (levelIndex - 1), x, 146,
          Graphics.LEFT | Graphics.BOTTOM, 0);
    }
  }

  private static void drawCursor() {
    drawFrame(FRAME_CURSOR, boardOffsetX + 2 + cursorCol * 15 - 5, 2
        + cursorRow * 15 - 2, Graphics.LEFT | Graphics.TOP, 0);
  }

  private static void drawBoard() {
    int y = 2;
    int cellIndex = 0;

    int levelNum = 1 + (level - 1) / 5;
    // From the second group onward, each group uses its own frame for special cells, starting at
    // ICON_X2. The first group uses frame 63.
    int bonusFrame = levelNum >= 2 ? ICON_X2 + (levelNum - 2)
        : 63;

    for (int row = 0; row < BOARD_SIZE; row++) {
      int x = boardOffsetX + 2;

      for (int col = 0; col < BOARD_SIZE; col++) {
        if ((cellFlags[cellIndex] & 0x10) != 0) {
          x += 15;
          cellIndex++;
          continue;
        }

        int frame = 62 + (cellFlags[cellIndex] & 0x03);

        if (cellFlags[cellIndex] == 1) {
          frame = bonusFrame;
        }

        drawFrame(frame, x, y, Graphics.LEFT | Graphics.TOP, 0);

        x += 15;
        cellIndex++;
      }
      y += 15;
    }

    cellIndex = 0;
    y = 2;

    for (int row = 0; row < BOARD_SIZE; row++) {
      int x = boardOffsetX + 2;

      for (int col = 0; col < BOARD_SIZE; col++) {
        if ((cells[cellIndex].state & STATE_BLOCKED) != 0
            || (cells[cellIndex].state & 0x80) != 0) {
          x += 15;
          cellIndex++;
          continue;
        }

        int dx = 0;
        int dy = 0;

        if ((cells[cellIndex].state & STATE_SWAPPING) != 0) {
          // remaining rises from 0 toward 500 over the 500 ms that startSwap sets on cooldownEnd,
          // so the offset grows toward the full distance between the cells.
          int remaining = 500 - (cooldownEnd - gameTime);

          dx = moveDx * remaining / 500;
          dy = moveDy * remaining / 500;

          // две клетки обмена движутся навстречу друг другу
          moveDx = -moveDx;
          moveDy = -moveDy;
        } else if ((cells[cellIndex].state & STATE_FALLING) != 0) {
          if (autoPlay == 4) {
            dx = 0;
            dy = 0;
          } else {
            int totalDuration = 1000;
            int elapsed = totalDuration - cells[cellIndex].timer + gameTime;

            dx = -(cells[cellIndex].x - x) * elapsed / totalDuration;
            dy = (cells[cellIndex].y - y) * elapsed / totalDuration;

            if ((col & 1) == 1) {
              dy -= 2;
            }
          }
        } else if ((cells[cellIndex].state & STATE_RISING) != 0) {
          int duration;

          if (autoPlay == 1) {
            // When autoPlay is 1, the rise lasts 150 ms for every 15-pixel row that the cell still
            // has to climb.
            duration = 150 * (y - cells[cellIndex].y) / 15;
          } else {
            duration = 1000;
          }

          dx = (x - cells[cellIndex].x)
              * (cells[cellIndex].timer - gameTime)
              / duration;

          dy = (y - cells[cellIndex].y)
              * (cells[cellIndex].timer - gameTime)
              / duration;

          // Negative offsets are clamped to 0 so a rising cell is never drawn below its slot.
          if (dy < 0) {
            dy = 0;
          }

        } else if ((cells[cellIndex].state & 0x800) != 0) {
          int elapsed = 500 - (bonusDeadline - gameTime);

          int pulse = 4 * elapsed / 500;

          if (pulse > 2) {
            dy = pulse - 3;
          } else {
            dy = 1 - pulse;
          }
          dx = 0;
        } else {
          dx = 0;
          dy = 0;

          cells[cellIndex].y = y;
          cells[cellIndex].x = x;
        }

        int drawX = x - dx;
        int drawY = y - dy;

        // клетки под краем приподнимаются рядом с его позицией
        if (row < leftEdgeCol
            && (cellFlags[(leftEdgeCol - 1) * BOARD_SIZE + col] & 0x10) == 0) {
          // Cells within 22 pixels of leftEdgeX are raised, and the raise is largest nearest the
          // edge. The lift goes 3, 2, then 1 pixel in 7-pixel bands, and cells up to 6 pixels past
          // the edge are raised by 3.
          int distance = drawX + 7 - leftEdgeX;

          if (distance >= 0) {
            if (distance < 7) {
              drawY -= 3;
            } else if (distance < 15) {
              drawY -= 2;
            } else if (distance < 22) {
              drawY -= 1;
            }
          } else if (distance > -7) {
            drawY -= 3;
          }
        }

        if (row < bgColor
            && (cellFlags[(bgColor - 1) * BOARD_SIZE + col] & 0x10) == 0) {
          int distance = menuScroll - (drawX + 7);

          if (distance >= 0) {
            if (distance < 7) {
              drawY -= 3;
            } else if (distance < 15) {
              drawY -= 2;
            } else if (distance < 22) {
              drawY -= 1;
            }
          } else if (distance > -7) {
            drawY -= 3;
          }
        }

        if (cells[cellIndex].state == 0x4040) {
          int phase = cells[cellIndex].timer - gameTime;

          if (phase <= 300) {
            phase = 4 * (300 - phase) / 300;
            int scaleX = x + 7;
            int scaleY = y + 7;

            if (phase <= 164) {
              drawFrame(161 + phase, scaleX, scaleY,
                  Graphics.HCENTER | Graphics.VCENTER, 0);
            }
          }
        }

        if (cells[cellIndex].frame >= 0) {
          // Subtraction binds tighter than >>, so this equals (15 - width) / 2 and centres the
          // sprite in the 15-pixel cell.
          int spriteX = drawX + (15 - getFrameWidth(cells[cellIndex].frame) >> 1);
          int spriteY = drawY
              + (15 - getFrameHeight(cells[cellIndex].frame) >> 1);

          drawFrame(cells[cellIndex].frame, spriteX, spriteY,
              Graphics.LEFT | Graphics.TOP, 0);

          if ((cells[cellIndex].state & 0x1000) != 0) {
            int blinkBase = FRAME_BLOCK_BLINK_START
                + cells[cellIndex].color * 3 + 3 - 1;

            int timeLeft = cells[cellIndex].timer - gameTime;
            // A timer set 180 ms ahead gives timeLeft from 180 down to 0. The animIndex then runs
            // 2, 1, 0, and the range check hides frames that fall outside it.
            int animIndex = (timeLeft * 3) / 181;

            if (animIndex >= 0 && animIndex < 3) {
              drawFrame(blinkBase - animIndex, spriteX, spriteY,
                  Graphics.LEFT | Graphics.TOP, 0);
            }
          }
        }

        x += 15;
        cellIndex++;
      }
      y += 15;
    }

    if (autoPlay == 1 && hintRow >= 0) {
      if (hintDeadline - gameTime <= 200) {
        int ax = boardOffsetX + 2 + hintRow * 15 - 3;
        int ay = 2 + hintIndex * 15 - 3;
        drawFrame(hintIcon, ax, ay, Graphics.LEFT | Graphics.TOP, 0);
      }
    }

    if (flipX && animTarget > collectedCount) {
      flipX = false;

      int t = animStartTime;
      int totalAnimTime = 1000;

      y = 2;
      cellIndex = 0;

      int cellsToAnimate = animTarget - collectedCount;

      // A single cell gets a 2000 ms window instead of 1000.
      if (cellsToAnimate == 1) {
        totalAnimTime += 1 * 1000;
      }

      // cellsToAnimate is at least 1 because of the guard above, so this division is never by
      // zero. For 4 cells, 5000 / 4 = 1250, which is capped to 500. For 20 cells the result is
      // 250, so the pops are staggered 250 ms apart.
      int animDelay = 5000 / cellsToAnimate;
      if (animDelay > 500) {
        animDelay = 500;
      }

      for (int row = 0; row < BOARD_SIZE; row++) {
        int x = boardOffsetX + 2;

        for (int col = 0; col < BOARD_SIZE; col++) {
          if ((cellFlags[cellIndex] & 0x10) == 0
              && cellFlags[cellIndex] != 0) {

            int elapsed = gameTime - t;

            if (elapsed >= 0 && elapsed < totalAnimTime) {
              drawScorePop(elapsed, x, y);
              // flipX stays true only while at least one pop is still inside its window, so the
              // animation stops once the last one ends.
              flipX = true;
            }
            t += animDelay;
          }

          x += 15;
          cellIndex++;
        }
        y += 15;
      }
    }
  }

  private static void drawScorePop(int elapsed, int x, int y) {
    int t = elapsed % 1000;

    int progress = 28 * t / 1000;

    int dx, dy;
    // Over each 1000 ms, progress runs from 0 to 27. For the first half the pop moves down; for
    // the second half it moves sideways. At t = 500, progress is 14, giving dx = 0 and dy = 14.
    if (progress < 14) {
      dx = 0;
      dy = progress;
    } else {
      dx = progress - 14;
      dy = 14;
    }

    int startColor = 8 * t / 1000;
    // The second sprite's frame runs two steps ahead of the first, wrapping within the eight
    // frames starting at 54.
    int endColor = (startColor + 2) % 8;

    drawFrame(54 + startColor, x + dx + 1, y + dy + 1,
        Graphics.HCENTER | Graphics.VCENTER, 0);

    drawFrame(54 + endColor, x + 15 - dx, y + 15 - dy,
        Graphics.HCENTER | Graphics.VCENTER, 0);
  }

  private static void redrawScreen() {
    drawTrack();
  }

  /**
   * Отрисовка градиентной полосы, цвета которой зависят от уровня.
   */
  private static void drawLevelBar(int levelNum, int y, int height) {
    if (levelNum <= 1) {
      levelNum = 1;
    }
    // Clamping to 1..7 keeps the index into levelParams, which holds 12 entries per group, within
    // seven groups.
    if (levelNum > 7) {
      levelNum = 7;
    }
    fillGradient(0, y, 208, height, levelParams[(levelNum - 1) * 12 + 5],
        levelParams[(levelNum - 1) * 12 + 6], height / 8);
  }

  private static void fillTiled(int levelNum, int x, int y, int w, int h) {
    if (levelNum <= 1) {
      levelNum = 1;
    }

    if (levelNum > 7) {
      levelNum = 7;
    }

    int frame = 212 + (levelNum - 1);

    if (hidden) {
      int frameW = getFrameWidth(frame);
      int frameH = getFrameHeight(frame);

      for (int cy = y; cy < y + h; cy += frameH) {
        for (int cx = x; cx < x + w; cx += frameW) {
          drawFrame(frame, cx, cy, Graphics.LEFT | Graphics.TOP, 0);
        }
      }
      return;
    }

    fillGradient(x, y, w, h, 16772051, 15780228, 8);
  }

  /**
   * Отрисовка рамки панели из фреймов: левый край, середина и правый край.
   */
  private static void drawPanelRow(int left, int top, int level, int count) {
    // The level parameter is used as the panel width. For example, a width of 208 gives a middle
    // of 136, which needs 4 tiles of 36 pixels. Those 144 pixels are centred with an offset of
    // (208 - 144) >> 1 = 32.
    int panelWidth = level - 36 - 36;
    int repeat = (panelWidth + 36 - 1) / 36;

    for (int y = 0; y < count; y += 36) {
      drawFrame(0, left, y + top, Graphics.LEFT | Graphics.TOP, 0);
    }

    for (int y = 0; y < count; y += 36) {
      int x = level - repeat * 36 >> 1;

      for (int i = 0; i < repeat; i++) {
        drawFrame(2, left + x, top + y, Graphics.LEFT | Graphics.TOP, 0);
        x += 36;
      }
    }

    for (int y = 0; y < count; y += 36) {
      drawFrame(1, left + level, y + top, Graphics.RIGHT | Graphics.TOP, 0);
    }
  }

  private static void drawFrameEdges(int left, int top) {
    for (int x = left + 5; x < 208 - left - 5 - 36; x += 36) {
      drawFrame(3, x, top, Graphics.LEFT | Graphics.BOTTOM, 0);
    }

    drawFrame(3, 208 - left - 5, top, Graphics.RIGHT | Graphics.BOTTOM, 0);

    drawFrame(4, left, top - 20, Graphics.LEFT | Graphics.TOP, 0);

    drawFrame(4, 208 - left, top - 20, Graphics.RIGHT | Graphics.TOP, 4);
  }

  /**
   * Используем битовую магию для составления цвета из двух базовых
   */
  private static void fillGradient(int x, int y, int w, int h, int colorA,
      int colorB, int steps) {
    // A zero or negative height draws nothing. This also keeps the later division from receiving a
    // zero step count.
    if (h <= 0) {
      return;
    }

    if (steps <= 0) {
      steps = 1;
    }

    // Limiting steps to h keeps stepH at least 1, so every band except the last is at least one
    // pixel tall.
    if (steps > h) {
      steps = h;
    }

    int stepH = h / steps;
    int stepColorMix = 256 / steps;

    int endY = y + h;
    int segmentEndY = y;

    int colorMix = 0;

    for (int i = 0; i < steps - 1; i++) {
      segmentEndY += stepH;

      // Red and blue are blended together inside the 0xff00ff mask and green separately inside
      // 0xff00, so no channel spills into its neighbour. Each product carries an extra factor of
      // 256, which the shift by 8 below removes. With steps = 8, colorMix goes 0, 32, 64, …, so
      // each band moves one eighth of the way from colorA toward colorB.
      int currentColor = ((colorA & 0xff00ff) * (256 - colorMix)
          + (colorB & 0xff00ff) * colorMix & 0xff00ff00)
          | ((colorA & 0xff00) * (256 - colorMix) + (colorB & 0xff00)
              * colorMix & 0xff0000);

      graphics.setColor(currentColor >> 8);
      graphics.fillRect(x, y, w, stepH);

      y = segmentEndY;
      colorMix += stepColorMix;
    }

    // The last band is always drawn in exactly colorB. It also takes whatever height the integer
    // division left over. For example, h = 129 and steps = 16 give stepH = 8, and the last band is
    // 129 - 15*8 = 9 pixels tall.
    graphics.setColor(colorB);
    graphics.fillRect(x, y, w, endY - y);
  }

}
