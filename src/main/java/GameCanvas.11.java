import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  public static int[] tileIds;
  public static int frameCounter;
  public static int colorMode;
  public static final byte[] TRNS_TYPE = "tRNS".getBytes();
  public static final byte[] IDAT_TYPE = "IDAT".getBytes();
  public static byte[] imageBuffer = new byte[22168];
  public static int imageDataLength;
  public static byte[] backBuffer = new byte[22168];
  public static int[] frameFlags = new int[317];
  public static boolean[] keyHeld;
  public static int cachedFontStyle = -1;
  public static int lastKey = -1;
  public static int clipX = 0;
  public static int currentTime;
  public static int gameTime;
  public static int speed;
  public static boolean pausedFlag;
  public static int dragOriginX;
  public static int dragOriginY;
  public static int dragStartX;
  public static byte[] saveData;
  public static short[] dataTable;
  public static boolean running;
  public static int dragStartY;
  public static int pointerX;
  public static int pointerY;
  public static int delay;
  public static int averageFrameMs;
  public static String[] labels = new String[96];
  public static boolean loading;
  public static Graphics graphics;
  public static boolean paintPending = false;
  public static boolean soundEnabled;
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteIn;
  public static DataInputStream dataIn;
  public static boolean gameOver3;
  public static boolean drawReady;
  public static int panelHeight;
  public static int lifeCount;
  public static int bombCount;
  public static int anchorX;
  public static int anchorY;
  public static int dirY;
  public static int textW;
  public static short[] animData = new short[80];
  public static int boardWidth;
  public static int health;
  public static int ammo;
  public static int damage;
  public static int listOffset;
  public static int inputRow;
  public static int bonusCount;
  public static int[] spawnTable;
  public static int nextSpawnTick;
  public static int activeItem;
  public static int popupTimeout;
  public static int popupFrame;
  public static int endTime;
  public static int popupX;
  public static int textWidth;
  public static int[] enemyTable;
  public static int gravity;
  public static int hitCount;
  public static int hitCursor;
  public static int messageType;
  public static int messageEndTime;
  public static int activeEffect;
  public static int effectEndTime;
  public static int limitTime;
  public static int dialogKind;
  public static int dialogEndTime;
  public static int dialogTarget;
  public static int bankIndex;
  public static int dialogState;
  public static int dialogStep;
  public static int bgmTrack;
  public static int leftEdgeX;
  public static int bgColor;
  public static int menuScroll;
  public static int menuCursor;
  public static int scrollX;
  public static int scrollY;
  public static int optionIndex;
  public static int autoPlay;
  public static int bonusCounter;
  public static int lastPlayTime;
  public static boolean boardActive;
  public static int bonusTimer;
  public static int bonusStep;
  public static int bonusLimit;
  public static int savedScore;
  public static int hintIndex;
  public static int hintRow;
  public static int targetCol;
  public static int boardOffsetX;
  public static int[] drawCommands;
  public static boolean halted;
  public static int score;
  public static int level;
  public static int gameState;
  public static int lives;
  public static int savedState;
  public static int highestLevel;
  public static boolean hasSaveData;
  public static boolean freshStart;
  public static boolean isLastPage;
  public static int groupIndex;
  public static boolean levelAssetsLoaded;
  public static int stageDeadline;
  public static int cutoffTime;
  public static int scoreFlashTime;
  public static int clockNow;
  public static int clockStep;
  public static int flipTime;
  public static int flipPhase;
  public static int lastTickTime;
  public static int tickCount;
  public static int blinkFrame;
  public static int waveIndex;
  public static int waveSize;
  public static int scrollPos;
  public static boolean introShown;
  public static boolean inputEnabled;
  public static boolean focused;

  // Runs a packed list of drawing commands starting at 'start'; an opcode of 128 or more ends the list.
  // Returns the index of the terminating opcode.
  private static int runDrawCommands(int x, int y, int start, boolean drawImages) {
    int pos = start;
    // The first opcode is masked with 0x7f so the list always runs at least one command, even when
    // 'start' points at a byte with the high bit set. Later opcodes are not masked, so any value
    // of 128 or more ends the loop.
    for (int op = drawCommands[pos++] & 0x7f; op < 128; op = drawCommands[pos++]) {
      int color = drawCommands[pos++];
      // A coordinate word packs x in the signed high 16 bits and y in the low 16 bits, and the
      // short cast sign-extends y. For example, 0x0005FFFE gives x = 5 and y = -2.
      int x1 = drawCommands[pos] >> 16;
      short y1 = (short) (drawCommands[pos++] & (char) -1);
      int x2 = drawCommands[pos] >> 16;
      short y2 = (short) (drawCommands[pos++] & (char) -1);
      switch (op) {
        case 1:
          graphics.setColor(color);
          graphics.fillRect(x + x1, y + y1, x2, y2);
          break;
        case 2:
          {
            int x3 = drawCommands[pos] >> 16;
            int y3 = drawCommands[pos++] & (char) -1;
            graphics.setColor(color);
            fillTriangle(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
            break;
          }
        case 3:
          graphics.drawRect(x + x1, y + y1, x2, y2);
          break;
        case 4:
          {
            int x3 = drawCommands[pos] >> 16;
            int y3 = drawCommands[pos++] & (char) -1;
            graphics.setColor(color);
            drawTriangle(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
            break;
          }
        case 5:
          graphics.setColor(color);
          graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
          break;
        case 6:
          graphics.setColor(color);
          graphics.fillArc(x + x1, y + y1, x2, y2, 0, 360);
          break;
        case 7:
          graphics.setColor(color);
          graphics.drawArc(x + x1, y + y1, x2, y2, 0, 360);
          break;
        case 8:
          // a frame command only uses one coordinate word
          drawFrame(color, x + x1, y + y1, 20, 0);
          // Step back one word, because the loop header already read a second coordinate word that
          // belongs to the next command.
          pos--;
          break;
        case 9:
          // The extra word holds an RGB colour in its low 24 bits and a signed value in its top
          // byte, taken with >> 24.
          drawShadedRect(x + x1, y + y1, x2, y2, color, drawCommands[pos] & 0xffffff, drawCommands[pos++] >> 24);
          break;
        case 10:
          {
            int extra = drawCommands[pos++];
            if (drawImages) {
              // For images, the colour word carries two 16-bit values, high half then low half.
              // The trailing word is read even when drawImages is false, so the list stays
              // aligned.
              drawClippedImage(color >> 16, color & (char) -1, x1, y1, x2, y2, extra);
            }
            break;
          }
        default:
          break;
      }
    }
    // pos has already moved past the terminating opcode, so step back one to return its index.
    return pos - 1;
  }

  private static void resetProgress() {
    focused = false;
    score = 0;
    level = 1;
    lives = 3;
    freshStart = true;
    gameState = 0;
    savedState = 0;
    cutoffTime = 0;
    stageDeadline = 0;
    groupIndex = -1;
    levelAssetsLoaded = false;
    initBoardState();
    initSprites();

    // saveData[2] holds the highest level reached, capped at 35. saveData[3] holds the current
    // level, which is kept in the range 1..highestLevel.
    highestLevel = saveData[2];
    if (highestLevel > 35) {
      highestLevel = 35;
    }

    level = saveData[3];
    if (level < 1) {
      // A stored level below 1 is repaired in both saveData[3] and saveData[4] before use.
      saveData[4] = 1;
      saveData[3] = 1;
      level = 1;
    } else if (level > highestLevel) {
      level = highestLevel;
    }

    applySettings();
  }

  private static void saveGame(int savedLevel, int savedPoints, int savedLives) {
    // The valid flag in saveData[8] is cleared first and set to 1 only after writeRecord returns.
    // Any exception therefore leaves the save marked invalid.
    saveData[8] = 0;
    try {
      byteOut = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteOut);
      // The field order of level, score, lives must match the reads in loadGame.
      dataOut.writeInt(savedLevel);
      dataOut.writeInt(savedPoints);
      dataOut.writeInt(savedLives);
      byte[] bytes = byteOut.toByteArray();
      byteOut = null;
      dataOut = null;
      writeRecord("savegame", bytes);
      saveData[8] = 1;
      saveData[3] = (byte) savedLevel;
      saveOptions();
    } catch (Exception e) {}
    // The menu is refreshed whether the save succeeded or not.
    refreshSaveMenu();
  }

  private static void loadGame() {
    resetStageState();
    freshStart = true;
    // The record is read only when the valid flag is 1. freshStart is still cleared if the record
    // is missing or a read throws; the fields then keep the values set by resetStageState.
    if (saveData[8] == 1) {
      byte[] bArray;
      if ((bArray = readRecord("savegame")) != null) {
        try {
          byteIn = new ByteArrayInputStream(bArray);
          dataIn = new DataInputStream(byteIn);
          level = dataIn.readInt();
          score = dataIn.readInt();
          lives = dataIn.readInt();
          savedScore = score;
          byteIn = null;
          dataIn = null;
        } catch (Exception e) {}
      }

      freshStart = false;
    }
  }

  private static void resetSave() {
    saveData[8] = 0;
    refreshSaveMenu();
    saveOptions();
  }

  private static void startStage() {
    clockNow = 0;
    clockStep = 0;
    isLastPage = false;
    hasSaveData = false;
    cutoffTime = 0;
    stageDeadline = 0;
    halted = false;
    drawReady = true;
    scoreFlashTime = 0;
    if (level < 1) {
      level = 1;
    }

    resetLevelState();
    prepareStage();
    saveOptions();
    // Levels past 35 are clamped to 35 and flagged with hasSaveData. saveData[3] is reset to 1, so
    // the next start begins at level 1.
    if (level > 35) {
      hasSaveData = true;
      level = 35;
      saveData[3] = 1;
    }

    setState(7);
  }

  private static void retryOrAdvance() {
    resetSave();
    submitScore(score);
    resetStageState();
    halted = true;
    lastTickTime = currentTime;
  }

  private static void resetStageState() {
    score = 0;
    level = saveData[3];
    lives = 3;
    gameState = 0;
    freshStart = true;
    savedScore = 0;
  }

  private static void finishStage() {
    startLevelTimer();
  }

  private static void markDirty() {
    halted = true;
    gameState = 0;
  }

  private static void onKeyPress(int key) {
    if (keyMatches(key, 131083)) {
      if (!isLastPage) {
        resetMenu();
      }
    } else if (gameState == 1) {
      if (keyMatches(key, 131100)) {
        moveCursor(-1, 0);
      } else if (keyMatches(key, 99)) {
        moveCursor(-1, -1);
      } else if (keyMatches(key, 105)) {
        moveCursor(-1, 1);
      } else if (keyMatches(key, 131102)) {
        moveCursor(1, 0);
      } else if (keyMatches(key, 101)) {
        moveCursor(1, -1);
      } else if (keyMatches(key, 107)) {
        moveCursor(1, 1);
      } else if (keyMatches(key, 131104)) {
        moveCursor(0, -1);
      } else if (keyMatches(key, 131106)) {
        moveCursor(0, 1);
      } else if (keyMatches(key, 131108)) {
        trySelectTile();
      }
    } else if (gameState == 10) {
      handleAction2(key);
    } else if (gameState == 7) {
      handleLevelKeys(key);
    } else if (gameState == 9) {
      handleDialogKeys(key);
    } else if (gameState == 6) {
      handleMenuKey(key);
    }
  }

  private static void onKeyRelease(int key) {
    if (keyMatches(key, 97)) {
      if (isTouchDown()) {
        if (!isLastPage) {
          resetMenu();
        }
        return;
      }
      if (gameState == 1) {
        // The board is 8 by 8 cells of 15 pixels with a 2 pixel margin. For example, pointerX =
        // boardOffsetX + 2 + 31 gives column 2. Taps outside the grid are ignored.
        int localX = pointerX - (boardOffsetX + 2);
        int localY = pointerY - 2;
        int col = localX / 15;
        int row;
        if ((row = localY / 15) >= 0 && row < 8 && col >= 0 && col < 8 && selectCell(row, col, false)) {
          trySelectTile();
        }
        return;
      }
      if (gameState == 10) {
        handleKeyAction(key);
        return;
      }
      if (gameState == 7) {
        handleLevelTouch(key);
        return;
      }
      if (gameState == 9) {
        handleDialogTouch(key);
        return;
      }
      if (gameState == 6) {
        handleDialogKeysAlt(key);
      }
    }
  }

  private static boolean advanceFrame() {
    if (halted) {
      return false;
    }

    // The step is capped at 200 ms, so a long stall advances the clock by at most one step.
    clockStep = speed;
    if (clockStep > 200) {
      clockStep = 200;
    }

    clockNow += clockStep;
    gameOver3 = true;
    fadeParticles();
    updateFloatingTexts();
    updateAnimation();
    updatePopups();
    switch (gameState) {
      case 0:
        setState(7);
        break;
      case 1:
        updateBoard();
        updateEnemies();
        updateEntities();
        updateAchievement();
        break;
      case 2:
        updateBoard();
        updateEnemies();
        updateEntities();
        updateAchievement();
        if (gameTime < effectEndTime && activeEffect != -1) {
          break;
        }

        updateDialog();
        if (dialogState == 2) {
          openDialog(0, -1, true);
          break;
        }

        if (dialogState != 1 && dialogState != 3) {
          setState(9);
        }
        break;
      case 3:
        updateBoard();
        updateEnemies();
        updateEntities();
        updateDialog();
        updateAchievement();
        if (scoreFlashTime != 0 && gameTime > scoreFlashTime) {
          scoreFlashTime = 0;
        }

        if (stageDeadline != 0) {
          if (gameTime > stageDeadline) {
            addScore(1000);
            stageDeadline = 0;
          }
          break;
        }

        if (allTilesSettled() && gameTime > cutoffTime && (gameTime >= effectEndTime || activeEffect == -1)) {
          if (dialogState == 2) {
            // moving to the next level also starts a new group of five
            boolean groupDone = false;
            // The group is 1 + (level - 1) / 5. Level 5 is in group 1 and level 6 in group 2, so
            // groupDone is true when clearing levels 5, 10, 15 and so on.
            if (1 + (level + 1 - 1) / 5 != 1 + (level - 1) / 5) {
              groupDone = true;
            }

            hasSaveData = groupDone;
            if (hasSaveData) {
              openDialog(100, 4000, true);
              break;
            }

            level++;
            // The dialog id is the level's position within its group times 20: 0, 20, 40, 60 or
            // 80.
            openDialog((level - 1) % 5 * 20, -1, true);
            break;
          }

          if (dialogState != 1 && dialogState != 3) {
            setState(9);
          }
        }
        break;
      case 4:
        updateBoard();
        updateEnemies();
        updateEntities();
        updateAchievement();
        if (stageDeadline != 0) {
          if (gameTime > stageDeadline) {
            addScore(200);
            stageDeadline = 0;
            lives--;
            onStageCleared();
          }
          break;
        }

        if (gameTime < effectEndTime && activeEffect != -1) {
          break;
        }

        updateDialog();
        if (dialogState == 2) {
          if (lives >= 0) {
            openDialog((level - 1) % 5 * 20, -1, true);
            break;
          }

          setState(2);
          break;
        }

        if (dialogState != 1 && dialogState != 3) {
          setState(9);
        }
        break;
      case 5:
        if (dialogState == 1) {
          updateDialog();
        } else if (spawnTick() && allTilesSettled()) {
          setState(1);
          int matches;
          if (isLevelCompleted(85) && (matches = countMatches(0, true)) > 0) {
            // The hint points between the two cells. It is shifted 7 pixels, half a cell, toward
            // the target column, or one cell down when both are in the same column.
            int baseX = boardOffsetX + 2 + hintRow * 15;
            int baseY = 2 + hintIndex * 15;
            if (hintRow > targetCol) {
              baseX -= 7;
            } else if (hintRow < targetCol) {
              baseX += 7;
            } else {
              baseY += 15;
            }

            showMessage(85, true, baseX, baseY);
            break;
          }
        }

        updateBoard();
        updateEnemies();
        updateEntities();
        break;
      case 6:
        updateDialog();
        updateFade();
        if (isFadeDone()) {
          setState(7);
        }
        break;
      case 7:
        updateTimers();
        if (limitTime != -1 && gameTime >= limitTime) {
          if (hasSaveData) {
            hasSaveData = false;
            level++;
            boolean finished = false;
            if (level > 35) {
              finished = true;
            }

            isLastPage = finished;
          }

          if (!levelAssetsLoaded) {
            resetLevelState();
          }

          // Frames are reloaded only when the group changes. Groups 1 to 7 map to frame groups 3
          // to 9, and other ids load nothing but are still recorded.
          if (1 + (level - 1) / 5 != groupIndex) {
            setLevelGroup(1 + (level - 1) / 5);
          }

          updateDialog();
          if (dialogState == 2) {
            if (level > 35) {
              openDialog(0, -1, true);
              break;
            }

            if (lives < 0) {
              setState(4);
              break;
            }

            openDialog((level - 1) % 5 * 20, -1, true);
            break;
          }

          if (dialogState != 1 && dialogState != 3) {
            setState(9);
          }
        }
        break;
      case 9:
        updateDialog();
        // A dialogEndTime of -1 means the dialog never times out on its own.
        if (dialogEndTime != -1 && gameTime >= dialogEndTime) {
          if (level <= 35 && lives >= 0) {
            if (hasSaveData) {
              openPendingDialog(true);
              setState(6);
              break;
            }

            openPendingDialog(true);
            stopAllSounds();
            inputEnabled = false;
            initLevel(true, 1000);
            setState(5);
            break;
          }

          retryOrAdvance();
        }
        break;
      case 10:
        updateMenu();
        if (activeItem != 86 && activeItem != 85) {
          updateEnemies();
          updateEntities();
        }

        // A negative activeItem closes the menu and returns to the state saved on entry.
        if (activeItem < 0) {
          setState(savedState);
          drawReady = true;
        }
        break;
      default:
        break;
    }

    return true;
  }

  private static void setState(int stateId) {
    // gameState is assigned only after this switch. The cases can therefore read the previous
    // state: case 7 checks for a fade and case 10 records where to return.
    switch (stateId) {
      case 1:
        boardActive = true;
        resetTimers();
        break;
      case 2:
        isLastPage = true;
        resetSave();
        break;
      case 3:
        scoreFlashTime = gameTime + 200;
        score += calcStageBonus();
        bonusCounter = 0;
        // Progress is saved as the next level before the bonus countdown. Finishing level 35 or
        // beyond resets the stored level to 1.
        saveGame(level + 1, score, lives);
        if (level >= 35) {
          saveData[3] = 1;
        }
        // The bonus is paid 1200 ms from now, and the level may advance 1333 ms after that.
        stageDeadline = gameTime + 1200;
        cutoffTime = stageDeadline + 1000 + 333;
        spawnShot(5, 3000);
        break;
      case 4:
        spawnShot(3, 3000);
        // Lives are saved already reduced by one. The in-memory decrement happens when
        // stageDeadline passes.
        saveGame(level, score, lives - 1);
        stageDeadline = gameTime + 1500;
        break;
      case 5:
        {
          if (level > highestLevel) {
            highestLevel = level;
          }

          if (level != saveData[3] || highestLevel != saveData[2]) {
            saveData[3] = (byte) level;
            saveData[2] = (byte) highestLevel;
            saveOptions();
          }

          boolean firstLevel = false;
          if (level == 1) {
            firstLevel = true;
          }

          restoreState(firstLevel);
          drawReady = true;
          break;
        }
      case 6:
        clearBoard();
        drawReady = true;
        break;
      case 7:
        if (level >= 35 && hasSaveData) {
          openLevelMenu(false, 1800, false);
        } else {
          boolean fresh = freshStart;
          boolean fromFade = false;
          if (gameState == 6) {
            fromFade = true;
          }

          openLevelMenu(fresh, -1, fromFade);
        }

        freshStart = false;
        break;
      case 9:
        drawReady = true;
        break;
      case 10:
        // Re-entering state 10 keeps the original return state instead of storing 10.
        if (stateId != gameState) {
          savedState = gameState;
        }

        boardActive = false;
        drawReady = true;
        break;
      default:
        break;
    }

    gameState = stateId;
  }

  private static void pauseScreen() {
    if (drawReady) {
      // 208 by 173 is the play area redrawn by this method.
      setClipRect(0, 0, 208, 173);
    }

    if (gameState == 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 173);
    } else if (gameState == 6) {
      drawFade();
    } else if (gameState == 7) {
      drawPauseTimer();
    } else if (gameState != 9) {
      if (drawReady) {
        if (gameState == 10) {
          drawSoftKeys(34, 36);
        } else {
          drawSoftKeys(-1, -1);
          drawSoftKeys(-1, 36);
        }
      }

      drawHeader();
      drawBackground();
      drawBoard();
      redrawScreen();
      if (gameState == 1) {
        drawCursor();
      }

      drawScoreBar();
      drawFooter();
      drawScorePop();
      boolean inMenu = false;
      if (gameState == 10) {
        inMenu = true;
      }
      boolean flag = inMenu;
      drawBackdrop(true, flag, true);
      drawHelpOverlay(flag);
      drawMessage();
      if (gameState == 10) {
        drawMenu2();
      }
    }

    if (gameState == 9 || dialogState == 1 || dialogState == 3) {
      drawDialog();
    }

    drawReady = false;
  }

  private static void resetLevelState() {
    loadFrameGroup(2);
    loadStrings(3);
    setColorMode(0);
    levelAssetsLoaded = true;
  }

  private static void setLevelGroup(int groupId) {
    lastTickTime = currentTime;
    switch (groupId) {
      case 1:
        loadFrameGroup(3);
        break;
      case 2:
        loadFrameGroup(4);
        break;
      case 3:
        loadFrameGroup(5);
        break;
      case 4:
        loadFrameGroup(6);
        break;
      case 5:
        loadFrameGroup(7);
        break;
      case 6:
        loadFrameGroup(8);
        break;
      case 7:
        loadFrameGroup(9);
        break;
      default:
        break;
    }

    groupIndex = groupId;
  }

  // Packed size of a row: width in the high 16 bits, height in the low 16 bits.
  private static int levelColor(int state) {
    if (state == 1) {
      return 4915215;
    }
    if (state == 6) {
      return 2097167;
    }
    if (state != 3 && state != 4 && state != 5) {
      if (state == 2) {
        return 2949150;
      }
      if (state == 7) {
        return 2949150;
      }
      return 0;
    }
    return 1114127;
  }

  private static void drawLevelRow(int levelIndex, int state, int boardX, int boardY) {
    if (boardY < 66) {
      return;
    }
    // A row is drawn only if it fits in the vertical band from 66 up to 137, using the height from
    // the low half of levelColor.
    if (boardY + (levelColor(state) & (char) -1) >= 137) {
      return;
    }

    if (state == 2) {
      if (flipTime < currentTime) {
        flipTime = currentTime + 4000;
        // Java binds & below -, so this is (1 - flipPhase) & 1, which toggles the phase between 0
        // and 1 every 4000 ms.
        flipPhase = 1 - flipPhase & 1;
      }

      for (int row = 0; row < 2; row++) {
        for (int col = 0; col < 3; col++) {
          drawFrame(63, 82 + col * 15, boardY + row * 15, 20, 0);
        }
      }

      int remaining = flipTime - currentTime;
      int offsetX = 15;
      if (remaining >= 3000) {
        offsetX = 0;
      } else if (remaining >= 2000) {
        // Over the last second before 2000 ms remain, the middle tile slides 0 to 15 pixels. For
        // example, with 2500 ms remaining it is offset 7.
        offsetX = 15 * (3000 - remaining) / 1000;
      }

      int frame1 = flipPhase < 3 ? 30 + 8 * flipPhase : 105 + 8 * (flipPhase - 3);
      int frame2 = 1 - flipPhase < 3 ? 30 + 8 * (1 - flipPhase) : 105 + 8 * (1 - flipPhase - 3);
      // The old top tiles are hidden in the final 1000 ms of each flip cycle.
      if (remaining > 1000) {
        drawFrame(frame1, 82, boardY, 20, 0);
        drawFrame(frame1, 97, boardY + 15 - offsetX, 20, 0);
        drawFrame(frame1, 112, boardY, 20, 0);
      }

      drawFrame(46, 82, boardY + 15, 20, 0);
      drawFrame(frame2, 97, boardY + offsetX, 20, 0);
      drawFrame(46, 112, boardY + 15, 20, 0);
      return;
    }
    if (state == 3) {
      drawFrame(63, boardX, boardY, 20, 0);
      drawFrame(66, boardX, boardY, 20, 0);
      return;
    }
    if (state == 4) {
      drawFrame(63, boardX, boardY, 20, 0);
      drawFrame(65, boardX, boardY, 20, 0);
      return;
    }
    if (state == 5) {
      drawFrame(63, boardX, boardY, 20, 0);
      drawFrame(67, boardX, boardY, 20, 0);
      return;
    }
    if (state == 6) {
      drawFrame(17, boardX, boardY, 20, 0);
      drawFrame(18, boardX + 15, boardY, 20, 0);
      return;
    }
    if (state == 7) {
      boardY += 15;
      drawFrame(62, boardX, boardY, 20, 0);
      drawFrame(62, boardX + 15, boardY, 20, 0);
      drawFrame(62, boardX + 30, boardY, 20, 0);
      boardY -= 15;
      drawFrame(62, boardX, boardY, 20, 0);
      drawFrame(63, boardX + 15, boardY, 20, 0);
      drawFrame(62, boardX + 30, boardY, 20, 0);
      drawSparkle(currentTime, boardX + 15, boardY);
      return;
    }
    if (state == 1) {
      int slot = 0;
      int cellX = 67;
      for (int cell = 0; cell < 5; cell++) {
        drawFrame(63, cellX, boardY, 20, 0);
        if (cell >= 4) {
          drawFrame(46, cellX, boardY, 20, 0);
        } else if (cell == 2) {
          drawFrame(38, cellX, boardY, 20, 0);
        } else {
          drawFrame(30, cellX, boardY, 20, 0);
        }

        if (cell == 3) {
          // Cycles 8 animation frames, one every 200 ms, drawn 3 pixels up and left of the cell.
          drawFrame(54 + currentTime / 200 % 8, cellX - 3, boardY - 3, 20, 0);
        }

        cellX += 15;
      }
      return;
    }
  }

  private static void updateGame() {
    // runs at most once per 200 ms, or again after the clock went back
    if (lastTickTime > currentTime || currentTime - lastTickTime > 200) {
      tickCount++;
      if (running && focused) {
        if (gameState == 7) {
          updateTimers();
        }

        if (introShown) {
          // After the first pass, blinkFrame loops through 11..14.
          if (++blinkFrame > 14) {
            blinkFrame = 11;
          }

          waveIndex += waveSize;
          scrollPos += 2;
        }
      }

      pauseGame();
      // The tick time is updated even when not running or focused, so the 200 ms gate still
      // applies.
      lastTickTime = currentTime;
    }
  }
}
