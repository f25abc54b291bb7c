import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static int[] cellIds;
   public static int crc;
   public static int frameCounter;
   public static int bonusCount2;
   public static boolean rgbaMode;
   public static final byte[] IHDR_TYPE = "IHDR".getBytes();
   public static final byte[] PLTE_TYPE = "PLTE".getBytes();
   public static final byte[] TRNS_TYPE = "tRNS".getBytes();
   public static final byte[] IEND_TYPE = "IEND".getBytes();
   public static final byte[] IDAT_TYPE = "IDAT".getBytes();
   public static short[][] levelLayouts;
   public static boolean isLoading = false;
   public static byte[] inflateBuffer = new byte[4096];
   public static byte[] imageBuffer = new byte[22168];
   public static int colorMode;
   public static boolean playerDirty;
   public static int bitDepth;
   public static int flashTimer;
   public static byte[] backBuffer = new byte[22168];
   public static int scaleFactor;
   public static Image[] frames = new Image[317];
   public static int[] frameFlags = new int[317];
   public static int mapOffset;
   public static boolean[] keyHeld;
   public static Player[] players;
   public static ToneControl[] toneControls;
   public static PlayerListener playerListener;
   public static boolean initialized = false;
   public static Font fontPlain = Font.getFont(64, 0, 0);
   public static Font fontBold = Font.getFont(64, 1, 0);
   public static Font boldFont = Font.getFont(64, 1, 16);
   public static Font fontTiny = Font.getFont(0, 0, 8);
   public static int textColor;
   public static int cachedFontStyle = -1;
   public static int lastKey = -1;
   public static Graphics screenGraphics = null;
   public static int clipX = 0;
   public static int clipY = 0;
   public static int boardTop2 = 208;
   public static int clipHeight = 173;
   public static int cursorX2;
   public static int bonusCount3;
   public static int gameTime;
   public static int speed;
   public static boolean blinkState;
   public static int elapsedTicks;
   public static boolean paused;
   public static int animationTick;
   public static int delay;
   public static int idleTicks;
   public static int averageFrameMs;
   public static int inputRow;
   public static int[] axisValues = new int[4];
   public static byte[] saveData;
   public static byte[] saveData2;
   public static short[] dataTable;
   public static int[] offsets;
   public static boolean gameStarted;
   public static boolean pausedFlag;
   public static boolean hidden2;
   public static int dragStartX;
   public static int pointerX;
   public static int pointerY;
   public static int dragOriginX;
   public static int dragOriginY;
   public static boolean gameOver;
   public static DataInputStream resourceStream;
   public static String[] labels = new String[96];
   public static boolean flagK = false;
   public static int[] counters = new int[20];
   public static boolean[] keyState = new boolean[114];
   public static boolean[] buttonDown = new boolean[20];
   public static int dropCounter = 0;
   public static boolean gameOver2;
   public static Graphics graphics;
   public static boolean flagM = false;
   public static boolean isLoading2;
   public static ByteArrayOutputStream byteOut;
   public static DataOutputStream dataOut;
   public static ByteArrayInputStream byteIn;
   public static DataInputStream dataIn;
   public static boolean busy3;
   public static boolean hidden3;
   public static boolean loadingScreen;
   public static boolean hidden4;
   public static boolean gameOver3;
   public static boolean drawReady;
   public static MainMidlet currentScreen;
   public static Thread gameThread;
   public static GameCanvas instance;
   public static int cursor;
   public static Object keyLock = new Object();
   public static boolean renderedFrame;
   public static boolean needsLayout;
   public static boolean exitKeyEnabled;
   public static boolean busy4;
   public static boolean dialogShown;
   public static boolean menuBuilt;
   public static int cameraX;
   public static String dialogText;
   public static int[] fadeLevels = new int[5];
   public static int[] fadeTimers = new int[5];
   public static int[] columnCount = new int[8];
   public static int boardWidth;
   public static int health;
   public static int ammo;
   public static int menuType;
   public static int damage;
   public static int armor;
   public static int keyCount;
   public static int commandKey;
   public static int listOffset;
   public static int panelHeight;
   public static int counterR;
   public static int cacheId;
   public static int[] highScores;
   public static String[] highScoreNames;
   public static String currentText;
   public static short[] lineRuns = new short[1200];
   public static short[] lineStarts = new short[200];
   public static short[] animData = new short[80];
   public static int posX;
   public static int bombsLeft;
   public static int lifeCount;
   public static int bombCount;
   public static int boxWidth;
   public static int boxHeight;
   public static int pauseCount;
   public static int animStart;
   public static int cooldownB;
   public static int maxScroll;
   public static int dirX;
   public static int dirY;
   public static int cursorX;
   public static String messageText;
   public static int bonusCount;
   public static int lastLevel;
   public static int textW;
   public static int panelBottom;
   public static int anchorX;
   public static int anchorY;
   public static int maxLineWidth;
   public static int anchorType;
   public static int credit;
   public static boolean textReady;
   public static boolean autoRepeat = false;
   public static Command okCommand;
   public static Random random;
   public static int[] spawnTable;
   public static int nextSpawnTick;
   public static int activeItem;
   public static int unlockMask;
   public static int popupY;
   public static int popupBaseY;
   public static int hintTime;
   public static int popupTimeout;
   public static int popupFrame;
   public static int endTime;
   public static int popupX;
   public static int boardLeft;
   public static int textWidth;
   public static int[] enemyTable;
   public static int shotIndex;
   public static int[] enemyXs;
   public static int particleIndex;
   public static int particleLife;
   public static int[] enemyTable2;
   public static int gravity;
   public static int nextEnemyTime;
   public static int[] enemyTypes;
   public static int hitCount;
   public static int hitMode;
   public static int hitCursor;
   public static int messageType;
   public static int messageEndTime;
   public static int messageColor;
   public static int menuLimitTime;
   public static int animFrame;
   public static int animNextTime;
   public static boolean levelMenuOpen;
   public static int dialogLimitTime;
   public static int currentPage;
   public static int boardX;
   public static int boardY;
   public static int lastInputTime;
   public static int inputActive;
   public static int boardTop;
   public static String dialogText2;
   public static int dialogKind;
   public static int dialogStartTimeAlt;
   public static int dialogState;
   public static int dialogTarget;
   public static int bankIndex;
   public static int dialogTimer;
   public static int dialogStep;
   public static int[] itemTable;
   public static int bgmTrack;
   public static int leftEdgeCol;
   public static int leftEdgeX;
   public static int bgColor;
   public static int menuScroll;
   public static int menuCursor;
   public static int limitTime;
   public static int foundCount;
   public static boolean dirty;
   public static boolean paused2;
   public static int scrollOffset;
   public static int pointsEarned;
   public static int lives;
   public static int health2;
   public static int ammo2;
   public static int shieldLevel;
   public static int barPosition;
   public static int barWidth;
   public static String saveName;
   public static int stageIndex;
   public static int stageEnd;
   public static boolean loaded2;
   public static int eventDelay;
   public static int eventStep;
   public static int eventSlot;
   public static int eventFlags;
   public static int moveDx;
   public static int moveDy;
   public static int cooldownEnd;
   public static short[] eventData;
   public static int collectedCount;
   public static int deadlineTime;
   public static int mineCount;
   public static int bombDelay;
   public static boolean firstRun;
   public static boolean warmup;
   public static int spawnTime;
   public static boolean flipX;
   public static int animStartTime;
   public static int animTarget;
   public static Cell[] cells;
   public static int cameraX2;
   public static boolean inMenu;
   public static boolean inGame;
   public static int lastPicked;
   public static boolean busy2;
   public static boolean fadeOut;
   public static int cursorRow;
   public static int cursorCol;
   public static int hintIndex;
   public static int hintRow;
   public static int targetRow;
   public static int targetCol;
   public static int boardOffsetX;
   public static int levelIndex;
   public static int boardHeight;
   public static boolean scrolling;
   public static short[] levelData;
   public static int[] levelParams;
   public static int remainingHits;
   public static int extraMovesA;
   public static int extraMovesB;
   public static int lastMoveTime;
   public static int rowBonus;
   public static int colBonus;
   public static int chainLeft;
   public static int chainCount;
   public static int bonusDeadline;
   public static int lastPickedCell;
   public static int nextHintTime;
   public static int hintIcon;
   public static int hintDeadline;
   public static boolean blink;
   public static boolean alarmed;
   public static int lastEvent;
   public static int deadlineTime2;
   public static int idleState;
   public static int scanPhase;
   public static int minRow;
   public static int maxRow;
   public static boolean pulse;
   public static int optionIndex;
   public static int level;
   public static int autoPlay;
   public static int unlockedLevel;
   public static int phaseBonus;
   public static int levelCount;
   public static boolean hasSaveData;
   public static boolean frozen;
   public static boolean isLastPage;
   public static int phaseCount;
   public static boolean hidden;
   public static int tickDelay;
   public static int tickCount;
   public static int tickLimit;
   public static int clockNow;
   public static int clockStep;
   public static int timeLeft;
   public static int timeRaw;
   public static int lastTapTime;
   public static int animPhase;
   public static int blinkFrame;
   public static int waveIndex;
   public static int waveSize;
   public static int scrollPos;
   public static boolean introShown;
   public static int cursorRow2;
   public static boolean enabled;
   public static String statusText;
   public static boolean expanded;
   public static boolean collapsed;
   public static int nextSpawnTime;
   public static int referenceX;
   public static int spawnCount;
   public static int phaseStart;
   public static int phaseEnd;
   public static int phaseLimit;
   public static boolean firstSpawn;
   public static boolean focused;
   public static int messageStart;
   public static int menuWidth;
   public static int menuHeight;

   // Builds the CRC-32 lookup table used for PNG chunk checksums.
   private static void initCrcTable() {
      cellIds = new int[256];

      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(int bit = 0; bit < 8; ++bit) {
            if ((value & 1) != 0) {
               // Reflected CRC-32 polynomial 0xEDB88320, written as a signed int. This table is
               // also what updateCrc reads.
               value = -306674912 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         cellIds[n] = value;
      }
   }

   private static void updateCrc(byte[] data, int length) {
      if (cellIds == null) {
         initCrcTable();
      }

      for(int index = 0; index < length; ++index) {
         // Table-driven CRC over a running crc. Callers must set crc to -1 first and invert the
         // result, as writeChunk does.
         crc = cellIds[(crc ^ data[index]) & 255] ^ crc >>> 8;
      }

   }

   private static void writeChunkInt(int offset, int value) {
      inflateBuffer[offset] = (byte)(value >>> 24);
      inflateBuffer[offset + 1] = (byte)(value >>> 16 & 255);
      inflateBuffer[offset + 2] = (byte)(value >>> 8 & 255);
      inflateBuffer[offset + 3] = (byte)(value & 255);
   }

   private static void appendBytes(byte[] data, int length) {
      for(int index = 0; index < length; ++index) {
         imageBuffer[frameCounter++] = data[index];
      }

   }

   private static void appendInt(int value) {
      imageBuffer[frameCounter++] = (byte)(value >>> 24);
      imageBuffer[frameCounter++] = (byte)(value >>> 16);
      imageBuffer[frameCounter++] = (byte)(value >>> 8);
      imageBuffer[frameCounter++] = (byte)value;
   }

   // Appends a PNG chunk (length, type, data from inflateBuffer, CRC) to imageBuffer.
   private static void writeChunk(byte[] type, int length) {
      // The CRC covers the type and data but not the length field, so it is reset here and fed
      // only those two parts.
      crc = -1;
      appendInt(length);
      appendBytes(type, 4);
      appendBytes(inflateBuffer, length);
      updateCrc(type, 4);
      updateCrc(inflateBuffer, length);
      appendInt(~crc);
   }

   // Encodes the raw pixels at pos as a PNG with stored (uncompressed) deflate blocks.
   private static int encodePng(int pos) throws Exception {
      frameCounter = 0;
      byte[] signature;
      appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
      // After a 90-degree rotation (playerDirty), the stored width and height swap places in the
      // header.
      int width = playerDirty ? flashTimer : bitDepth;
      int height = playerDirty ? bitDepth : flashTimer;
      int colorType = colorMode;
      writeChunkInt(0, width);
      writeChunkInt(4, height);
      inflateBuffer[8] = 8;
      boolean alpha = false;
      // Colour mode 255 marks four-byte RGBA pixels (PNG colour type 6). Any other value indexes a
      // palette in levelLayouts (colour type 3).
      if (colorType == 255) {
         alpha = true;
      }

      rgbaMode = alpha;
      if (rgbaMode) {
         inflateBuffer[9] = 6;
      } else {
         inflateBuffer[9] = 3;
      }

      inflateBuffer[10] = 0;
      inflateBuffer[11] = 0;
      inflateBuffer[12] = 0;
      writeChunk(IHDR_TYPE, 13);
      if (colorType != 255) {
         // Palette entry 0 is never filled from data. Entries from 1 up are RGB565 expanded to 8
         // bits by copying the top bits into the low ones: 31 becomes 255, and 63 becomes 255 for
         // green.
         for(int k = 1; k < levelLayouts[colorType].length; ++k) {
            short color;
            int red = (color = levelLayouts[colorType][k]) >> 11 & 31;
            inflateBuffer[k * 3] = (byte)((red << 3) + (red >> 2));
            int green = color >> 5 & 63;
            inflateBuffer[k * 3 + 1] = (byte)((green << 2) + (green >> 4));
            int blue = color & 31;
            inflateBuffer[k * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
         }

         // The palette length is entries*3 + 3 because index 0 is counted too. tRNS gets one byte,
         // so only index 0 carries alpha, and that byte is whatever inflateBuffer[0] holds at this
         // point.
         writeChunk(PLTE_TYPE, levelLayouts[colorType].length * 3 + 3);
         writeChunk(TRNS_TYPE, 1);
      }

      // mapOffset records how far the pixel data sits past the staged block. The transform
      // routines use it to skip the header bytes copied before the pixels.
      mapOffset = pos - scaleFactor;
      // zlib header bytes 0x78 0xDA go in their own IDAT chunk. The stored blocks that follow keep
      // the stream valid without any compression.
      inflateBuffer[0] = 120;
      inflateBuffer[1] = -38;
      writeChunk(IDAT_TYPE, 2);
      // Adler-32 running sums for the zlib trailer
      int sumA = 1;
      int sumB = 0;
      int total;
      // Every scanline carries one leading filter byte (0, no filter), hence width + 1 bytes per
      // row. A 10x4 palette image yields 44 bytes of deflate data.
      int remaining = total = (width + 1) * height;
      int index = 0;

      int chunk;
      do {
         chunk = remaining;
         // Each stored block is bounded so that five header bytes plus data fit in the 4096-byte
         // inflateBuffer. Palette rows allow 4087 bytes; RGBA counts pixels and writes up to four
         // bytes each, so 1015 pixels become at most 4060 bytes.
         if (colorType == 255 && chunk > 1015) {
            chunk = 1015;
         } else if (chunk > 4087) {
            chunk = 4087;
         }

         remaining -= chunk;
         if (colorType == 255) {
            int out = 0;

            for(int count = 0; count < chunk; ++out) {
               int pixel = 0;
               // The first byte of each scanline is the filter byte and takes no pixel from the
               // source. Only the other positions advance pos.
               if (index % (width + 1) != 0) {
                  int v1 = imageBuffer[pos];
                  ++pos;
                  int v2 = imageBuffer[pos];
                  ++pos;
                  int v3 = imageBuffer[pos];
                  ++pos;
                  int v4 = imageBuffer[pos];
                  ++pos;
                  if (v4 < 0) {
                     v4 += 256;
                  }

                  if (v3 < 0) {
                     v3 += 256;
                  }

                  if (v2 < 0) {
                     v2 += 256;
                  }

                  if (v1 < 0) {
                     v1 += 256;
                  }

                  // Source pixels are four bytes in an order that differs from PNG RGBA. The
                  // third, second and first bytes are written as the colour and the fourth as
                  // alpha, each folded into the Adler-32 sums in that same order.
                  inflateBuffer[out + 5] = (byte)v3;
                  int sumA1 = sumA + v3;
                  int sumB1 = sumB + sumA1;
                  int modA1 = sumA1 % 65521;
                  int modB1 = sumB1 % 65521;
                  ++out;
                  inflateBuffer[out + 5] = (byte)v2;
                  int sumA2 = modA1 + v2;
                  int sumB2 = modB1 + sumA2;
                  int modA2 = sumA2 % 65521;
                  int modB2 = sumB2 % 65521;
                  ++out;
                  inflateBuffer[out + 5] = (byte)v1;
                  int sumA3 = modA2 + v1;
                  int sumB3 = modB2 + sumA3;
                  sumA = sumA3 % 65521;
                  sumB = sumB3 % 65521;
                  ++out;
                  pixel = v4;
               }

               ++index;
               inflateBuffer[out + 5] = (byte)pixel;
               if (pixel < 0) {
                  pixel += 256;
               }

               int sumA4 = sumA + pixel;
               int sumB4 = sumB + sumA4;
               sumA = sumA4 % 65521;
               sumB = sumB4 % 65521;
               ++count;
            }

            // For RGBA, chunk is turned from a pixel count into the number of bytes actually
            // written, so the block LEN matches its data.
            chunk = out;
         } else {
            for(int out = 0; out < chunk; ++out) {
               int pixel = 0;
               if (index % (width + 1) != 0) {
                  pixel = imageBuffer[pos];
                  ++pos;
               }

               ++index;
               inflateBuffer[out + 5] = (byte)pixel;
               if (pixel < 0) {
                  pixel += 256;
               }

               int sumA5 = sumA + pixel;
               int sumB5 = sumB + sumA5;
               sumA = sumA5 % 65521;
               sumB = sumB5 % 65521;
            }
         }

         // BFINAL is set only on the block that uses up the remaining bytes. Types 00 (stored)
         // occupy the other bits as zero.
         if (remaining == 0) {
            inflateBuffer[0] = 1;
         } else {
            inflateBuffer[0] = 0;
         }

         // Stored-block header after the final flag byte: LEN as two little-endian bytes, then
         // NLEN, its 16-bit one's complement. For chunk 4087 that gives 0xF7 0x0F, then 0x08 0xF0.
         inflateBuffer[1] = (byte)(chunk & 255);
         inflateBuffer[2] = (byte)(chunk >>> 8 & 255);
         inflateBuffer[3] = (byte)((char)-1 - chunk & 255);
         inflateBuffer[4] = (byte)((char)-1 - chunk >>> 8 & 255);
         writeChunk(IDAT_TYPE, chunk + 5);
      } while(remaining > 0);

      // zlib trailer: Adler-32 as B<<16 | A, big-endian, written as its own IDAT chunk after the
      // last stored block.
      writeChunkInt(0, (sumB << 16) + sumA);
      writeChunk(IDAT_TYPE, 4);
      writeChunk(IEND_TYPE, 0);
      bonusCount2 = frameCounter;
      return pos;
   }

   private static void loadPalette() {
      // The palettes are loaded once. A failed load leaves isLoading false so the next frame group
      // tries again.
      if (!isLoading) {
         try {
            openResource("p", 0L);
            int layoutCount;
            // Counts are stored as unsigned bytes, so negative reads are shifted back into 0..255.
            if ((layoutCount = resourceStream.readByte()) < 0) {
               layoutCount += 256;
            }

            levelLayouts = new short[layoutCount][];

            for(int i = 0; i < layoutCount; ++i) {
               int entryCount;
               if ((entryCount = resourceStream.readByte()) < 0) {
                  entryCount += 256;
               }

               levelLayouts[i] = new short[entryCount];

               // Entry 0 of each palette is left at zero and not read from the stream. This
               // matches encodePng starting at index 1.
               for(int j = 1; j < entryCount; ++j) {
                  levelLayouts[i][j] = resourceStream.readShort();
               }
            }

            isLoading = true;
         } catch (Exception ignored) {
         }

      }
   }

   private static Image createImage(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   private static void stageBlock(int offset, int count) {
      scaleFactor = offset;

      for(int index = 0; index < count; ++index) {
         backBuffer[index] = imageBuffer[index + offset];
      }

   }

   private static void copyFlipped(boolean flipH, boolean flipV) {
      playerDirty = false;
      int step = 1;
      int skip = 0;
      int dst = scaleFactor + mapOffset;
      int src = mapOffset;
      if (flipH) {
         step = -1;
         // A horizontal mirror starts at the row's last pixel and walks backwards. Skip then jumps
         // two row-widths ahead to the end of the next row.
         dst += rgbaMode ? (bitDepth - 1) * 4 : bitDepth - 1;
         if (!flipV) {
            skip = bitDepth * 2;
         }
      }

      if (flipV) {
         // A vertical mirror starts at the last row. A negative skip moves back two rows, past the
         // row just written.
         dst += rgbaMode ? bitDepth * (flashTimer - 1) * 4 : bitDepth * (flashTimer - 1);
         if (!flipH) {
            skip = -bitDepth * 2;
         }
      }

      for(int row = 0; row < flashTimer; ++row) {
         for(int col = 0; col < bitDepth; ++col) {
            imageBuffer[dst] = backBuffer[src];
            if (rgbaMode) {
               imageBuffer[dst + 1] = backBuffer[src + 1];
               imageBuffer[dst + 2] = backBuffer[src + 2];
               imageBuffer[dst + 3] = backBuffer[src + 3];
               dst += step * 4;
               src += 4;
            } else {
               dst += step;
               ++src;
            }
         }

         dst += rgbaMode ? skip * 4 : skip;
      }

   }

   private static void rotateBlock(boolean flipH, boolean flipV) {
      playerDirty = true;
      // A rotated block has width and height swapped. These four bytes are assumed to be the two
      // stored 16-bit dimensions, and they are exchanged here before the pixels are remapped.
      imageBuffer[scaleFactor] = backBuffer[2];
      imageBuffer[scaleFactor + 1] = backBuffer[3];
      imageBuffer[scaleFactor + 2] = backBuffer[0];
      imageBuffer[scaleFactor + 3] = backBuffer[1];
      int stride = flashTimer;
      // Writing one source row down a destination column moves by the rotated row length
      // (flashTimer) per pixel. The step undoes the column walk and moves to the next column.
      int step = -flashTimer * bitDepth + 1;
      int dst = scaleFactor + mapOffset;
      int src = mapOffset;
      if (flipH && flipV) {
         stride = -flashTimer;
         step = flashTimer * bitDepth - 1;
         dst += rgbaMode ? (bitDepth * flashTimer - 1) * 4 : bitDepth * flashTimer - 1;
      } else if (flipH) {
         step = -flashTimer * bitDepth - 1;
         dst += rgbaMode ? (flashTimer - 1) * 4 : flashTimer - 1;
      } else if (flipV) {
         step = flashTimer * bitDepth + 1;
         stride = -flashTimer;
         dst += rgbaMode ? flashTimer * (bitDepth - 1) * 4 : flashTimer * (bitDepth - 1);
      }

      for(int row = 0; row < flashTimer; ++row) {
         for(int col = 0; col < bitDepth; ++col) {
            imageBuffer[dst] = backBuffer[src];
            if (rgbaMode) {
               imageBuffer[dst + 1] = backBuffer[src + 1];
               imageBuffer[dst + 2] = backBuffer[src + 2];
               imageBuffer[dst + 3] = backBuffer[src + 3];
               dst += stride * 4;
               src += 4;
            } else {
               dst += stride;
               ++src;
            }
         }

         dst += rgbaMode ? step * 4 : step;
      }

   }

   private static void applyTransform(int transform) throws Exception {
      int index = 0;

      while(true) {
         // The bytes ahead of the pixels (mapOffset of them) are copied through unchanged first.
         // Only after that does the selected transform run.
         if (index >= mapOffset) {
            switch(transform) {
               case 1:
                  rotateBlock(true, false);
                  break;
               case 2:
                  copyFlipped(true, true);
                  break;
               case 3:
                  rotateBlock(false, true);
                  break;
               case 4:
                  copyFlipped(true, false);
                  break;
               case 5:
                  copyFlipped(false, true);
                  break;
               case 6:
                  rotateBlock(false, false);
                  break;
               case 7:
                  rotateBlock(true, true);
                  break;
            }

            // The block is re-encoded from scaleFactor, so encodePng rebuilds a fresh PNG at the
            // start of imageBuffer for each variant.
            encodePng(scaleFactor);
            return;
         }

         imageBuffer[index + scaleFactor] = backBuffer[index];
         ++index;
      }
   }

   // Returns the frame of a group with the given transform; 15 marks the end of its variants.
   private static int findFrame(int group, int flags) {
      int frame = dataTable[55 + group];
      if (flags != 0) {
         int flag;
         do {
            // Walks frameFlags from the group's first frame until the requested transform or the
            // terminator 15 is found. An unknown transform falls back to the frame holding 15.
            if ((flag = frameFlags[frame]) == 15) {
               return frame;
            }

            ++frame;
         } while(flag != flags);

         return frame;
      } else {
         return frame;
      }
   }

   private static int getFrameHeight(int group) {
      int frame = findFrame(group, 0);
      return frames[frame].getHeight();
   }

   private static int getFrameWidth(int group) {
      int frame = findFrame(group, 0);
      return frames[frame].getWidth();
   }

   private static void loadFrameGroup(int group) {
      int start = dataTable[43 + group];
      loadPalette();
      // A group counts as loaded if its first frame exists. Frames run from its dataTable start up
      // to the next group's start.
      if (frames[start] == null) {
         try {
            openResource((new StringBuffer("g")).append(group).toString(), 0L);

            while(start < dataTable[43 + (group + 1)]) {
               onTick(2, start);
               start = loadFrame(start);
            }

            closeResource();
         } catch (Exception ignored) {
         }

      }
   }

   private static int loadFrame(int frameIndex) {
      try {
         bitDepth = resourceStream.readUnsignedShort();
         flashTimer = resourceStream.readUnsignedShort();
         colorMode = resourceStream.readUnsignedByte();
         int size = (colorMode == 255 ? bitDepth * 4 : bitDepth) * flashTimer;
         int start;
         // Raw data is read into the tail of imageBuffer so the PNG can be built from offset 0
         // without overwriting the pixels ahead of it. The extra byte leaves a gap at the end.
         readBytes(start = 22168 - size - 1, size, imageBuffer);
         playerDirty = false;
         stageBlock(start, size);
         encodePng(start);
         frames[frameIndex] = createImage(imageBuffer, 0, bonusCount2);
         byte flagByte;
         int groupCount;
         // The low nibble of the flag byte is the number of transformed variants stored straight
         // after this frame. Each one takes the next frame slot.
         if ((groupCount = (flagByte = resourceStream.readByte()) & 15) > 0) {
            int[] subs = new int[groupCount];

            for(int k = 0; k < groupCount; ++k) {
               subs[k] = resourceStream.readByte();
            }

            for(int k = 0; k < groupCount; ++k) {
               applyTransform(subs[k]);
               // Variants go into the slots after the base frame, while frameFlags at the
               // preceding slot records which transform produced the next image.
               frames[frameIndex + 1] = createImage(imageBuffer, 0, bonusCount2);
               frameFlags[frameIndex] = subs[k];
               ++frameIndex;
            }

            // 15 ends the variant list that findFrame walks. Without it the search would run into
            // the next group's frames.
            frameFlags[frameIndex] = 15;
         }
      } catch (Exception ignored) {
      }

      // Returns the next free frame slot, past the base frame and all its variants. This holds
      // even if reading fails midway.
      return frameIndex + 1;
   }

   private static void drawFrame(int group, int x, int y, int anchor, int flags) {
      int w = getFrameWidth(group);
      int h = getFrameHeight(group);
      // Transforms 1, 3, 6 and 7 rotate by 90 degrees. The base frame's width and height are
      // swapped before anchoring so the rotated image lines up.
      if (flags != 1 && flags != 3 && flags != 6 && flags != 7) {
         int drawX = x - getAlignedX(anchor, w);
         int drawY = y - getAlignedY(anchor, h);
         int frame = findFrame(group, flags);
         graphics.drawImage(frames[frame], drawX, drawY, 0);
      } else {
         int tmp = w;
         w = h;
         h = tmp;
         int drawX = x - getAlignedX(anchor, w);
         int drawY = y - getAlignedY(anchor, h);
         int frame = findFrame(group, flags);
         graphics.drawImage(frames[frame], drawX, drawY, 0);
      }
   }

   private static int getPlayerCount() {
      return 1;
   }

   private static void initPlayers() {
      keyHeld = new boolean[1];
      playerListener = new PlayerListener() {
         public final void playerUpdate(Player player, String event, Object data) {
         }
      };
      players = new Player[getPlayerCount()];
      // Only one player slot exists, matching getPlayerCount.
      for (int i = 0; i < 1; i++) {
         keyHeld[i] = false;
      }
      initialized = true;
   }

}
