import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static int[] crcTable;
   public static int crc;
   public static int pngPos;
   public static int pngLength;
   public static boolean rgbaMode;
   public static final byte[] IHDR_TYPE = "IHDR".getBytes();
   public static final byte[] PLTE_TYPE = "PLTE".getBytes();
   public static final byte[] TRNS_TYPE = "tRNS".getBytes();
   public static final byte[] IEND_TYPE = "IEND".getBytes();
   public static final byte[] IDAT_TYPE = "IDAT".getBytes();
   public static short[][] paletteTable;
   public static boolean palettesLoaded = false;
   public static byte[] chunkData = new byte[4096];
   public static byte[] imageBuffer = new byte[22168];
   public static int colorMode;
   public static boolean blockRotated;
   public static int blockWidth;
   public static int blockHeight;
   public static byte[] blockCopy = new byte[22168];
   public static int blockOffset;
   public static Image[] frames = new Image[317];
   public static int[] frameFlags = new int[317];
   public static int pixelOffset;
   public static boolean[] soundLoaded;
   public static Player[] players;
   public static ToneControl[] toneControls;
   public static PlayerListener playerListener;
   public static boolean initialized = false;
   public static Font fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font fontTiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int outlineColor;
   public static int cachedFontStyle = -1;
   public static int cachedFontFrame = -1;
   public static Graphics screenGraphics = null;
   public static int clipX = 0;
   public static int clipY = 0;
   public static int clipWidth = 208;
   public static int clipHeight = 173;
   public static int frameCount;
   public static int smoothedTime;
   public static int gameTime;
   public static int timeStep;
   public static boolean blinkState;
   public static int lastBlinkTime;
   public static boolean paused;
   public static int rawTime;
   public static int prevSmoothedTime;
   public static int stampCount;
   public static int averageFrameMs;
   public static int clockStart;
   public static int[] frameStamps = new int[4];
   public static byte[] saveData;
   public static byte[] soundTypes;
   public static short[] dataTable;
   public static int[] offsets;
   public static boolean setupDone;
   public static boolean framesLoaded;
   public static boolean showLoadingLabel;
   public static int dotCount;
   public static int pointerX;
   public static int pointerY;
   public static int dragOriginX;
   public static int dragOriginY;
   public static boolean pointerTouched;
   public static DataInputStream resourceStream;
   public static String[] labels = new String[96];
   public static boolean pointerPending = false;
   public static int[] keyQueue = new int[20];
   public static boolean[] keyState = new boolean[114];
   public static boolean[] keyQueuePressed = new boolean[20];
   public static int keyQueueLength = 0;
   public static boolean inputArrived;
   public static Graphics graphics;
   public static boolean paintRequested = false;
   public static boolean paintFinished;
   public static ByteArrayOutputStream byteOut;
   public static DataOutputStream dataOut;
   public static ByteArrayInputStream byteIn;
   public static DataInputStream dataIn;
   public static boolean gameInProgress;
   public static boolean gameRunning;
   public static boolean loadingScreen;
   public static boolean loopSuspended;
   public static boolean repaintNeeded;
   public static boolean fullRedraw;
   public static MainMidlet mainMidlet;
   public static Thread gameThread;
   public static GameCanvas instance;
   public static int lastKeyTime;
   public static Object keyLock = new Object();
   public static boolean menuDrawn;
   public static boolean leaveMenu;
   public static boolean showingTitle;
   public static boolean dialogOpen;
   public static boolean titleStarted;
   public static boolean menuBuilt;
   public static int dialogItem;
   public static String dialogText;
   public static int[] menuStack = new int[5];
   public static int[] selectionStack = new int[5];
   public static int[] menuItems = new int[8];
   public static int menuDepth;
   public static int selectedRow;
   public static int itemCount;
   public static int menuType;
   public static int menuHeader;
   public static int scrollTop;
   public static int pendingMenu;
   public static int resumeMenu;
   public static int textScroll;
   public static int visibleRows;
   public static int dialogPage;
   public static int cacheId;
   public static int[] highScores;
   public static String[] highScoreNames;
   public static String currentText;
   public static short[] lineRuns = new short[1200];
   public static short[] lineStarts = new short[200];
   public static short[] textImages = new short[80];
   public static int lineRunsLength;
   public static int textImagesLength;
   public static int scrollLineCount;
   public static int textLineCount;
   public static int viewHeight;
   public static int textHeight;
   public static int textImageSet;
   public static int linesPerPage;
   public static int pageCount;
   public static int maxScroll;
   public static int layoutFont;
   public static int layoutWidth;
   public static int layoutHeight;
   public static String layoutText;
   public static int textBoxX;
   public static int textBoxY;
   public static int textBoxWidth;
   public static int textBoxHeight;
   public static int anchorX;
   public static int anchorY;
   public static int maxLineWidth;
   public static int textFont;
   public static int scrollLine;
   public static boolean textReady;
   public static boolean promptOpen = false;
   public static Command okCommand;
   public static Random random;
   public static int[] sprites;
   public static int nextSpriteFrameTime;
   public static int popupMessageId;
   public static int seenMessages;
   public static int arrowX;
   public static int arrowBaseY;
   public static int arrowStep;
   public static int arrowFlipTime;
   public static int arrowFrame;
   public static int hintCheckTime;
   public static int popupPointX;
   public static int popupPointY;
   public static int textWidth;
   public static int[] scorePops;
   public static int scorePopIndex;
   public static int[] particles;
   public static int particleIndex;
   public static int particleLife;
   public static int[] cargoTable;
   public static int gravity;
   public static int nextLandingSound;
   public static int[] entityTable;
   public static int pickupTimer;
   public static int spawnTimer;
   public static int nextClearTime;
   public static int messageType;
   public static int messageEndTime;
   public static int messageColor;
   public static int mapCloseTime;
   public static int animFrame;
   public static int animNextTime;
   public static boolean levelMenuOpen;
   public static int pathStartTime;
   public static int mapStage;
   public static int mapSkyStage;
   public static int slideStartTime;
   public static int lastInputTime;
   public static int inputActive;
   public static int dialogEndTime;
   public static String levelDialogText;
   public static int dialogKind;
   public static int dialogSlideStart;
   public static int dialogState;
   public static int dialogTarget;
   public static int bankIndex;
   public static int dialogTimer;
   public static int dialogStep;
   public static int[] itemTable;
   public static int nextItemFrameTime;
   public static int leftEdgeCol;
   public static int leftEdgeX;
   public static int rightEdgeCol;
   public static int rightEdgeX;
   public static int timeBarHeight;
   public static int limitTime;
   public static int elapsedTime;
   public static boolean timerRunning;
   public static boolean warningShown;
   public static int blinkStep;
   public static int nextBlinkTime;
   public static int noticeTop;
   public static int noticeState;
   public static int noticeEndTime;
   public static int noticeHeight;
   public static int noticeColor;
   public static int noticeSlideEnd;
   public static String noticeText;
   public static int introTextTime;
   public static int stageEnd;
   public static boolean firstDraw;
   public static int nextEventTime;
   public static int eventStep;
   public static int boltTopX;
   public static int boltBottomX;
   public static int moveDx;
   public static int moveDy;
   public static int swapEndTime;
   public static short[] cellFlags;
   public static int collectedCount;
   public static int reminderTime;
   public static int mineCount;
   public static int bombDelay;
   public static boolean firstRun;
   public static boolean warmup;
   public static int spawnTime;
   public static boolean popsActive;
   public static int animStartTime;
   public static int targetCount;
   public static Cell[] cells;
   public static int displayedScore;
   public static boolean tilesFalling;
   public static boolean swapInProgress;
   public static int selectedCell;
   public static boolean removing;
   public static boolean matchCheckPending;
   public static int cursorRow;
   public static int cursorCol;
   public static int hintCellRow;
   public static int hintCellCol;
   public static int targetRow;
   public static int targetCol;
   public static int boardOffsetX;
   public static int levelGroup;
   public static int boardPixelWidth;
   public static boolean levelDataPending;
   public static short[] levelData;
   public static int[] levelParams;
   public static int remainingHits;
   public static int heldColBonus;
   public static int heldRowBonus;
   public static int lastMoveTime;
   public static int rowBonus;
   public static int colBonus;
   public static int reshuffleTurns;
   public static int chainCount;
   public static int bonusDeadline;
   public static int lastPickedCell;
   public static int nextHintTime;
   public static int hintIcon;
   public static int hintDeadline;
   public static boolean swapApplied;
   public static boolean clearHintPending;
   public static int pendingSound;
   public static int nextSweepTime;
   public static int sweepDiagonal;
   public static int scanPhase;
   public static int firstFilledCol;
   public static int lastFilledCol;
   public static boolean halted;
   public static int currentScore;
   public static int level;
   public static int gameState;
   public static int livesLeft;
   public static int returnState;
   public static int highestLevel;
   public static boolean groupFinished;
   public static boolean freshStart;
   public static boolean gameEnded;
   public static int loadedGroup;
   public static boolean levelAssetsLoaded;
   public static int resultTime;
   public static int nextLevelTime;
   public static int dropTilesTime;
   public static int clockNow;
   public static int clockStep;
   public static int flipCycleEnd;
   public static int flipPhase;
   public static int lastTickTime;
   public static int animPhase;
   public static int blinkFrame;
   public static int waveIndex;
   public static int waveSize;
   public static int scrollPos;
   public static boolean introShown;
   public static int scoreTopLine;
   public static boolean enabled;
   public static String playerName;
   public static boolean newHighScore;
   public static boolean needsRelayout;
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
      crcTable = new int[256];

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

         crcTable[n] = value;
      }
   }

   private static void updateCrc(byte[] data, int length) {
      if (crcTable == null) {
         initCrcTable();
      }

      for(int index = 0; index < length; ++index) {
         // Table-driven CRC over a running crc. Callers must set crc to -1 first and invert the
         // result, as writeChunk does.
         crc = crcTable[(crc ^ data[index]) & 255] ^ crc >>> 8;
      }

   }

   private static void writeChunkInt(int offset, int value) {
      chunkData[offset] = (byte)(value >>> 24);
      chunkData[offset + 1] = (byte)(value >>> 16 & 255);
      chunkData[offset + 2] = (byte)(value >>> 8 & 255);
      chunkData[offset + 3] = (byte)(value & 255);
   }

   private static void appendBytes(byte[] data, int length) {
      for(int index = 0; index < length; ++index) {
         imageBuffer[pngPos++] = data[index];
      }

   }

   private static void appendInt(int value) {
      imageBuffer[pngPos++] = (byte)(value >>> 24);
      imageBuffer[pngPos++] = (byte)(value >>> 16);
      imageBuffer[pngPos++] = (byte)(value >>> 8);
      imageBuffer[pngPos++] = (byte)value;
   }

   // Appends a PNG chunk (length, type, data from chunkData, CRC) to imageBuffer.
   private static void writeChunk(byte[] type, int length) {
      // The CRC covers the type and data but not the length field, so it is reset here and fed
      // only those two parts.
      crc = -1;
      appendInt(length);
      appendBytes(type, 4);
      appendBytes(chunkData, length);
      updateCrc(type, 4);
      updateCrc(chunkData, length);
      appendInt(~crc);
   }

   // Encodes the raw pixels at pos as a PNG with stored (uncompressed) deflate blocks.
   private static int encodePng(int pos) throws Exception {
      pngPos = 0;
      appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
      // After a 90-degree rotation (blockRotated), the stored width and height swap places in the
      // header.
      int width = blockRotated ? blockHeight : blockWidth;
      int height = blockRotated ? blockWidth : blockHeight;
      int colorType = colorMode;
      writeChunkInt(0, width);
      writeChunkInt(4, height);
      chunkData[8] = 8;
      boolean alpha = false;
      // Colour mode 255 marks four-byte RGBA pixels (PNG colour type 6). Any other value indexes a
      // palette in paletteTable (colour type 3).
      if (colorType == 255) {
         alpha = true;
      }

      rgbaMode = alpha;
      if (rgbaMode) {
         chunkData[9] = 6;
      } else {
         chunkData[9] = 3;
      }

      chunkData[10] = 0;
      chunkData[11] = 0;
      chunkData[12] = 0;
      writeChunk(IHDR_TYPE, 13);
      if (colorType != 255) {
         // Palette entry 0 is never filled from data. Entries from 1 up are RGB565 expanded to 8
         // bits by copying the top bits into the low ones: 31 becomes 255, and 63 becomes 255 for
         // green.
         for(int k = 1; k < paletteTable[colorType].length; ++k) {
            short color;
            int red = (color = paletteTable[colorType][k]) >> 11 & 31;
            chunkData[k * 3] = (byte)((red << 3) + (red >> 2));
            int green = color >> 5 & 63;
            chunkData[k * 3 + 1] = (byte)((green << 2) + (green >> 4));
            int blue = color & 31;
            chunkData[k * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
         }

         // The palette length is entries*3 + 3 because index 0 is counted too. tRNS gets one byte,
         // so only index 0 carries alpha, and that byte is whatever chunkData[0] holds at this
         // point.
         writeChunk(PLTE_TYPE, paletteTable[colorType].length * 3 + 3);
         writeChunk(TRNS_TYPE, 1);
      }

      // pixelOffset records how far the pixel data sits past the staged block. The transform
      // routines use it to skip the header bytes copied before the pixels.
      pixelOffset = pos - blockOffset;
      // zlib header bytes 0x78 0xDA go in their own IDAT chunk. The stored blocks that follow keep
      // the stream valid without any compression.
      chunkData[0] = 120;
      chunkData[1] = -38;
      writeChunk(IDAT_TYPE, 2);
      // Adler-32 running sums for the zlib trailer
      int sumA = 1;
      int sumB = 0;
      // Every scanline carries one leading filter byte (0, no filter), hence width + 1 bytes per
      // row. A 10x4 palette image yields 44 bytes of deflate data.
      int remaining = (width + 1) * height;
      int index = 0;

      int chunk;
      do {
         chunk = remaining;
         // Each stored block is bounded so that five header bytes plus data fit in the 4096-byte
         // chunkData. Palette rows allow 4087 bytes; RGBA counts pixels and writes up to four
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
                  chunkData[out + 5] = (byte)v3;
                  int sumA1 = sumA + v3;
                  int sumB1 = sumB + sumA1;
                  int modA1 = sumA1 % 65521;
                  int modB1 = sumB1 % 65521;
                  ++out;
                  chunkData[out + 5] = (byte)v2;
                  int sumA2 = modA1 + v2;
                  int sumB2 = modB1 + sumA2;
                  int modA2 = sumA2 % 65521;
                  int modB2 = sumB2 % 65521;
                  ++out;
                  chunkData[out + 5] = (byte)v1;
                  int sumA3 = modA2 + v1;
                  int sumB3 = modB2 + sumA3;
                  sumA = sumA3 % 65521;
                  sumB = sumB3 % 65521;
                  ++out;
                  pixel = v4;
               }

               ++index;
               chunkData[out + 5] = (byte)pixel;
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
               chunkData[out + 5] = (byte)pixel;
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
            chunkData[0] = 1;
         } else {
            chunkData[0] = 0;
         }

         // Stored-block header after the final flag byte: LEN as two little-endian bytes, then
         // NLEN, its 16-bit one's complement. For chunk 4087 that gives 0xF7 0x0F, then 0x08 0xF0.
         chunkData[1] = (byte)(chunk & 255);
         chunkData[2] = (byte)(chunk >>> 8 & 255);
         chunkData[3] = (byte)(0xFFFF - chunk & 255);
         chunkData[4] = (byte)(0xFFFF - chunk >>> 8 & 255);
         writeChunk(IDAT_TYPE, chunk + 5);
      } while(remaining > 0);

      // zlib trailer: Adler-32 as B<<16 | A, big-endian, written as its own IDAT chunk after the
      // last stored block.
      writeChunkInt(0, (sumB << 16) + sumA);
      writeChunk(IDAT_TYPE, 4);
      writeChunk(IEND_TYPE, 0);
      pngLength = pngPos;
      return pos;
   }

   private static void loadPalette() {
      // The palettes are loaded once. A failed load leaves palettesLoaded false so the next frame group
      // tries again.
      if (!palettesLoaded) {
         try {
            openResource("p", 0L);
            int layoutCount;
            // Counts are stored as unsigned bytes, so negative reads are shifted back into 0..255.
            if ((layoutCount = resourceStream.readByte()) < 0) {
               layoutCount += 256;
            }

            paletteTable = new short[layoutCount][];

            for(int i = 0; i < layoutCount; ++i) {
               int entryCount;
               if ((entryCount = resourceStream.readByte()) < 0) {
                  entryCount += 256;
               }

               paletteTable[i] = new short[entryCount];

               // Entry 0 of each palette is left at zero and not read from the stream. This
               // matches encodePng starting at index 1.
               for(int j = 1; j < entryCount; ++j) {
                  paletteTable[i][j] = resourceStream.readShort();
               }
            }

            palettesLoaded = true;
         } catch (Exception ignored) {
         }

      }
   }

   private static Image createImage(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   private static void stageBlock(int offset, int count) {
      blockOffset = offset;

      for(int index = 0; index < count; ++index) {
         blockCopy[index] = imageBuffer[index + offset];
      }

   }

   private static void copyFlipped(boolean flipH, boolean flipV) {
      blockRotated = false;
      int step = 1;
      int skip = 0;
      int dst = blockOffset + pixelOffset;
      int src = pixelOffset;
      if (flipH) {
         step = -1;
         // A horizontal mirror starts at the row's last pixel and walks backwards. Skip then jumps
         // two row-widths ahead to the end of the next row.
         dst += rgbaMode ? (blockWidth - 1) * 4 : blockWidth - 1;
         if (!flipV) {
            skip = blockWidth * 2;
         }
      }

      if (flipV) {
         // A vertical mirror starts at the last row. A negative skip moves back two rows, past the
         // row just written.
         dst += rgbaMode ? blockWidth * (blockHeight - 1) * 4 : blockWidth * (blockHeight - 1);
         if (!flipH) {
            skip = -blockWidth * 2;
         }
      }

      for(int row = 0; row < blockHeight; ++row) {
         for(int col = 0; col < blockWidth; ++col) {
            imageBuffer[dst] = blockCopy[src];
            if (rgbaMode) {
               imageBuffer[dst + 1] = blockCopy[src + 1];
               imageBuffer[dst + 2] = blockCopy[src + 2];
               imageBuffer[dst + 3] = blockCopy[src + 3];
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
      blockRotated = true;
      // A rotated block has width and height swapped. These four bytes are assumed to be the two
      // stored 16-bit dimensions, and they are exchanged here before the pixels are remapped.
      imageBuffer[blockOffset] = blockCopy[2];
      imageBuffer[blockOffset + 1] = blockCopy[3];
      imageBuffer[blockOffset + 2] = blockCopy[0];
      imageBuffer[blockOffset + 3] = blockCopy[1];
      int stride = blockHeight;
      // Writing one source row down a destination column moves by the rotated row length
      // (blockHeight) per pixel. The step undoes the column walk and moves to the next column.
      int step = -blockHeight * blockWidth + 1;
      int dst = blockOffset + pixelOffset;
      int src = pixelOffset;
      if (flipH && flipV) {
         stride = -blockHeight;
         step = blockHeight * blockWidth - 1;
         dst += rgbaMode ? (blockWidth * blockHeight - 1) * 4 : blockWidth * blockHeight - 1;
      } else if (flipH) {
         step = -blockHeight * blockWidth - 1;
         dst += rgbaMode ? (blockHeight - 1) * 4 : blockHeight - 1;
      } else if (flipV) {
         step = blockHeight * blockWidth + 1;
         stride = -blockHeight;
         dst += rgbaMode ? blockHeight * (blockWidth - 1) * 4 : blockHeight * (blockWidth - 1);
      }

      for(int row = 0; row < blockHeight; ++row) {
         for(int col = 0; col < blockWidth; ++col) {
            imageBuffer[dst] = blockCopy[src];
            if (rgbaMode) {
               imageBuffer[dst + 1] = blockCopy[src + 1];
               imageBuffer[dst + 2] = blockCopy[src + 2];
               imageBuffer[dst + 3] = blockCopy[src + 3];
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
         // The bytes ahead of the pixels (pixelOffset of them) are copied through unchanged first.
         // Only after that does the selected transform run.
         if (index >= pixelOffset) {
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

            // The block is re-encoded from blockOffset, so encodePng rebuilds a fresh PNG at the
            // start of imageBuffer for each variant.
            encodePng(blockOffset);
            return;
         }

         imageBuffer[index + blockOffset] = blockCopy[index];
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
         blockWidth = resourceStream.readUnsignedShort();
         blockHeight = resourceStream.readUnsignedShort();
         colorMode = resourceStream.readUnsignedByte();
         int size = (colorMode == 255 ? blockWidth * 4 : blockWidth) * blockHeight;
         int start;
         // Raw data is read into the tail of imageBuffer so the PNG can be built from offset 0
         // without overwriting the pixels ahead of it. The extra byte leaves a gap at the end.
         readBytes(start = 22168 - size - 1, size, imageBuffer);
         blockRotated = false;
         stageBlock(start, size);
         encodePng(start);
         frames[frameIndex] = createImage(imageBuffer, 0, pngLength);
         int groupCount;
         // The low nibble of the flag byte is the number of transformed variants stored straight
         // after this frame. Each one takes the next frame slot.
         if ((groupCount = resourceStream.readByte() & 15) > 0) {
            int[] subs = new int[groupCount];

            for(int k = 0; k < groupCount; ++k) {
               subs[k] = resourceStream.readByte();
            }

            for(int k = 0; k < groupCount; ++k) {
               applyTransform(subs[k]);
               // Variants go into the slots after the base frame, while frameFlags at the
               // preceding slot records which transform produced the next image.
               frames[frameIndex + 1] = createImage(imageBuffer, 0, pngLength);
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
      soundLoaded = new boolean[1];
      playerListener = new PlayerListener() {
         public final void playerUpdate(Player player, String event, Object data) {
         }
      };
      players = new Player[getPlayerCount()];
      toneControls = new ToneControl[getPlayerCount()];
      // Only one player slot exists, matching getPlayerCount.
      for (int i = 0; i < 1; i++) {
         soundLoaded[i] = false;
      }
      initialized = true;
   }


    /**
     * Loads all audio chunks of the given group from resource "s" and builds one player per chunk.
     * The group is marked loaded only when every chunk succeeds, so a failed load is retried on
     * the next call. dataTable[346+n] is the first entry and dataTable[345+n] the count. Note that
     * these two slots overlap between neighbouring groups.
     */
    private static void loadSound(int group) {
        if (!initialized) {
            initPlayers();
        }
        if (soundLoaded[group]) {
            return;
        }
        short firstSound = dataTable[346 + group];
        short soundCount = dataTable[345 + group];
        int format = offsets[4 + firstSound];
        try {
            openResource("s", format);
            // Every chunk must be read or skipped in order, because the stream is sequential and
            // offsets[7+soundId] gives each chunk's byte length.
            for (int soundId = firstSound; soundId < firstSound + soundCount; soundId++) {
                byte key = soundTypes[soundId];
                String mime;
                int chunkSize = offsets[7 + soundId];
                switch (key) {
                    case 1:
                        mime = "audio/midi";
                        break;
                    case 3:
                        mime = "audio/x-wav";
                        break;
                    case 11:
                        int playerIndex = dataTable[347 + soundId];
                        // An existing player's tone data is skipped, so later chunks stay aligned.
                        if (players[playerIndex] != null) {
                            skipBytes(chunkSize);
                            continue;
                        }
                        byte[] audioData = new byte[chunkSize];
                        readBytes(0, audioData.length, audioData);
                        // Type 11 is a tone sequence played through the tone device, not a file
                        // player.
                        players[playerIndex] = Manager.createPlayer("device://tone");
                        players[playerIndex].realize();
                        toneControls[playerIndex] = (ToneControl) players[playerIndex].getControl("ToneControl");
                        toneControls[playerIndex].setSequence(audioData);
                        continue;
                    default:
                        skipBytes(chunkSize);
                        continue;
                }
                int playerIndex = dataTable[347 + soundId];
                // If the player already exists, the chunk is skipped as for the tone data.
                if (players[playerIndex] == null) {
                    byte[] audioData = new byte[chunkSize];
                    readBytes(0, audioData.length, audioData);
                    players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(audioData, 0, audioData.length), mime);
                    // MIDI and WAV players are prefetched at load time so that start() has less
                    // delay later.
                    players[playerIndex].prefetch();
                    players[playerIndex].addPlayerListener(playerListener);
                } else {
                    skipBytes(chunkSize);
                }
            }
            soundLoaded[group] = true;
        } catch (Exception ex) {
        }
    }

    /**
     * A loop argument of 1 keeps the default single play. 0 becomes -1, which loops forever, and
     * any other value sets the play count.
     */
    private static void startLooped(int playerIndex, int loopCount) {
        try {
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                players[playerIndex].setLoopCount(loopCount);
            }
            players[playerIndex].start();
        } catch (Exception ex) {
        }
    }

    private static void startPlayer(int playerIndex) {
        try {
            players[playerIndex].start();
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing when sound is switched off (saveData[0] == 0) or the entry has type 0.
     * Otherwise it stops all sounds first, so only one sound plays at a time.
     */
    private static void playSound(int soundId, int loopCount) {
        byte key = soundTypes[soundId];
        if (saveData[0] == 0 || key == 0) {
            return;
        }
        stopAllSounds();
        switch (key) {
            case 1:
            case 3:
                int playerIndex = dataTable[347 + soundId];
                startLooped(playerIndex, loopCount);
                return;
            case 11:
                playerIndex = dataTable[347 + soundId];
                startPlayer(playerIndex);
                return;
        }
    }

    private static void stopPlayer(int soundId) {
        int playerIndex = dataTable[347 + soundId];
        byte type = soundTypes[soundId];
        switch (type) {
            default:
                return;
            case 1:
            case 3:
                try {
                    players[playerIndex].stop();
                } catch (Exception unused) {
                }
                return;
            case 11:
                try {
                    players[playerIndex].stop();
                } catch (Exception unused) {
                }
        }
    }

    private static void stopSound(int group) {
        if (soundLoaded[group]) {
            short firstSound = dataTable[346 + group];
            short soundCount = dataTable[345 + group];
            for (int soundId = firstSound; soundId < firstSound + soundCount; soundId++) {
                stopPlayer(soundId);
            }
        }
    }

    private static void stopAllSounds() {
        if (!initialized) {
            return;
        }
        // Only group 0 is stopped.
        for (int i = 0; i < 1; i++) {
            stopSound(i);
        }
    }

    /**
     * The bits follow Graphics anchors: HCENTER (1) gives half the width, RIGHT (8) gives the full
     * width, and anything else gives 0.
     */
    private static int getAlignedX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * VCENTER (2) gives half the height, BOTTOM (0x20) gives the full height, and anything else
     * gives 0.
     */
    private static int getAlignedY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawClippedText(int style, String text, int offset, int length, int x, int y, int anchor) {
        setFontStyle(graphics, style);
        graphics.drawSubstring(text, offset, length, x, y, anchor);
    }

    /**
     * The low 7 bits pick the font. Bit 0x200 adds a drop shadow offset down-left, and bit 0x400
     * adds a four-way outline in outlineColor. The main text is drawn last in the caller's colour, on
     * top.
     */
    private static void drawOutlinedText(int style, String text, int x, int y, int anchor) {
        setFontStyle(graphics, style & 0x7f);
        int oldColor = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(oldColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static int measureText(int style, String text) {
        Font font = getFontForStyle(style);
        return font.stringWidth(text);
    }

    /**
     * Style codes 0, 1, 2 and 16 map to the four fonts. Any other code returns null.
     */
    private static Font getFontForStyle(int style) {
        switch (style & 0x7f) {
            case 0:
                return fontPlain;
            case 1:
                return fontBold;
            case 2:
                return fontLarge;
            case 16:
                return fontTiny;
            default:
                return null;
        }
    }

    /**
     * The font is set again only when the graphics, frame or style changes. paint() resets
     * cachedFontStyle so that each new paint sets the font once.
     */
    private static void setFontStyle(Graphics g, int style) {
        int key = style & 0x7f;
        if (screenGraphics != g || cachedFontFrame != frameCount || cachedFontStyle != key) {
            screenGraphics = g;
            cachedFontFrame = frameCount;
            cachedFontStyle = key;
            g.setFont(getFontForStyle(key));
        }
    }

    /**
     * Returns -1 for an unknown style, matching the null case in getFontForStyle.
     */
    private static int getFontHeight(int style) {
        switch (style & 0x7f) {
            default:
                return -1;
            case 0:
                return fontPlain.getHeight();
            case 1:
                return fontBold.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return fontTiny.getHeight();
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Swaps the ends so the width is never negative. The right end pixel itself is not filled.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Sorts the vertices by y using three swaps, then fills the triangle scanline by scanline. The
     * x slopes are 8.8 fixed point: an x change of 10 over 4 rows gives (10<<8)/4 = 640, which is
     * 2.5 pixels per row. Triangles that lie wholly above row 0 or below row 173 are skipped.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int temp2 = y1;
            y1 = y2;
            y2 = temp2;
            int temp1 = x1;
            x1 = x2;
            x2 = temp1;
        }
        if (y3 < y2) {
            int temp2 = y2;
            y2 = y3;
            y3 = temp2;
            int temp1 = x3;
            // Points 2 and 3 trade both x and y, so each x stays paired with its own y.
            x3 = x2;
            x2 = temp1;
        }
        if (y2 < y1) {
            int temp2 = y1;
            y1 = y2;
            y2 = temp2;
            int temp1 = x2;
            x2 = x1;
            x1 = temp1;
        }
        if (y3 < 0 || y1 > 173) {
            return;
        }
        int v1 = y2 - y1;
        int v2 = y3 - y1;
        int v3 = y3 - y2;
        int tanInc1 = 0;
        int tanInc2 = 0;
        int tanInc3 = 0;
        if (v1 != 0) {
            tanInc1 = ((x2 - x1) << 8) / v1;
        }
        if (v2 != 0) {
            tanInc2 = ((x3 - x1) << 8) / v2;
        }
        if (v3 != 0) {
            tanInc3 = ((x3 - x2) << 8) / v3;
        }
        int xa = 0;
        int xb = 0;
        // The upper half runs from the top vertex to the middle one, along both edges that start
        // at the top vertex.
        for (int i = y1; i < y2; i++) {
            drawHLine(x1 + (xa >> 8), i, x1 + (xb >> 8));
            xa += tanInc1;
            xb += tanInc2;
        }
        // Only the short edge restarts here. xb carries on along the long edge from the top
        // vertex.
        xa = 0;
        for (int i = y2; i < y3; i++) {
            drawHLine(x2 + (xa >> 8), i, x1 + (xb >> 8));
            xa += tanInc3;
            xb += tanInc2;
        }
    }

    private static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    private static void initTiming() {
        clockStart = (int) System.currentTimeMillis();
        smoothedTime = 0;
        rawTime = 0;
        prevSmoothedTime = 0;
        resetTiming();
    }

    private static void resetTiming() {
        frameCount = 0;
        stampCount = 0;
        timeStep = 0;
        gameTime = 0;
        paused = false;
        smoothedTime = (int) System.currentTimeMillis() - clockStart;
        for (int i = 0; i < 4; i++) {
            frameStamps[i] = 0;
        }
        blinkState = true;
        lastBlinkTime = 0;
    }

    /**
     * Advances the frame counter and updates the smoothed clock smoothedTime from the wall clock
     * measured against clockStart. For example, with stamps 0, 50, 100 and 160, averageFrameMs is
     * (160-0)/3 = 53.
     */
    private static void updateFrameTiming() {
        int tmp;
        frameCount++;
        prevSmoothedTime = smoothedTime;
        rawTime = (int) System.currentTimeMillis() - clockStart;
        tmp = rawTime - prevSmoothedTime;
        // Shifts the four-stamp history left and appends the newest, so frameStamps[3] is always
        // the latest stamp.
        for (int i = 0; i < 3; i++) {
            frameStamps[i] = frameStamps[i + 1];
        }
        frameStamps[3] = rawTime;
        if (stampCount < 4) {
            stampCount++;
        }
        if (stampCount > 1) {
            // frameStamps[4 - stampCount] is the oldest stamp recorded so far, so the average spans
            // stampCount - 1 intervals and never reads unfilled slots.
            averageFrameMs = (rawTime - frameStamps[4 - stampCount]) / (stampCount - 1);
        } else {
            averageFrameMs = 0;
        }
        timeStep = smoothedTime;
        smoothedTime += averageFrameMs;
        // Move a quarter of the way toward the real time, to smooth the frame step.
        smoothedTime += rawTime - smoothedTime >> 2;
        // timeStep is the step the smoothed clock took this frame, not the raw wall-clock gap.
        timeStep = smoothedTime - timeStep;
        // A jump of more than a second either way, such as after a suspend or a clock change, is
        // replaced by a fixed 10 ms step so game time does not leap.
        if (tmp < -1000 || tmp > 1000) {
            timeStep = 10;
        }
        if (timeStep < 0) {
            timeStep = 0;
        }
        // Game time runs only while game logic is active and not paused.
        if (gameRunning && !paused) {
            gameTime += timeStep;
        }
        // The blink flag toggles at most once per 300 ms of smoothed time.
        if (smoothedTime - lastBlinkTime > 300) {
            blinkState = !blinkState;
            lastBlinkTime = smoothedTime;
        }
    }

    /**
     * Options must be exactly 9 bytes. Anything else, including a missing record, resets them to
     * zeros with sound on (saveData[0] = 1).
     */
    private static void loadOptions() {
        saveData = readRecord("ropt");
        if (saveData == null || saveData.length != 9) {
            saveData = new byte[9];
            for (int i = 0; i < 9; i++) {
                saveData[i] = 0;
            }
            saveData[0] = 1;
            return;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", saveData);
    }

    /**
     * Resource "i" holds, in order, 3 sound-type bytes, 491 shorts and then 10 ints. This reading
     * order must match the file.
     */
    private static void loadResources() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[3];
            readBytes(0, 3, soundTypes);
            dataTable = new short[491];
            for (int i = 0; i < dataTable.length; i++) {
                dataTable[i] = resourceStream.readShort();
            }
            offsets = new int[10];
            for (int i = 0; i < 10; i++) {
                offsets[i] = resourceStream.readInt();
            }
            closeResource();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    private static void drawScreen() {
        if(loadingScreen) {
            if (showLoadingLabel) {
                String labelText = labels[18];
                // Appends 1 to 3 dots, cycling on each draw.
                for (int i = 0; i < 1 + dotCount % 3; i++) {
                    labelText = new StringBuffer().append(labelText).append('.').toString();
                }
                dotCount++;
                // The box is sized for the longest form, with three dots, so it does not resize
                // while the dots animate.
                int labelWidth = measureText(0, new StringBuffer().append(labels[18]).append("...").toString());
                // Adds a quarter of the width as padding. For example, 80 becomes 100. The box is
                // centred on x 104.
                int bgWidth = labelWidth + (labelWidth >> 2);
                int fontHeight = fontPlain.getHeight();
                int labelX = 104 - (bgWidth >> 1);
                int labelY = 86 - (fontHeight >> 1) - fontHeight;
                graphics.setColor(0);
                graphics.fillRect(labelX - 1, labelY + 2, bgWidth, fontHeight << 1);
                graphics.setColor(15122042);
                graphics.fillRect(labelX, labelY, bgWidth, fontHeight << 1);
                graphics.setColor(16777215);
                graphics.drawRect(labelX, labelY, bgWidth, fontHeight << 1);
                graphics.setColor(16777215);
                drawOutlinedText(0, labelText, 104 - (measureText(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 86, 36);
                showLoadingLabel = false;
            } else {
                drawLoadingScreen();
            }
        }else{
            if (!gameRunning) {
                drawMenu();
            } else {
                drawGameScreen();
            }
        }
    }

    private static void onTick(int kind, int progress) {
        if (!setupDone) {
            return;
        }
        updateFrameTiming();
        updateLoadingScreen();
        fullRedraw = true;
    }

    private static void showLoading() {
        showLoadingLabel = true;
        repaintAndWait();
    }

    /**
     * When exit-key handling is on, a synthetic key press is injected (dataTable[6] - 50 becomes
     * code dataTable[6] once offset). Sound is stopped when the canvas is hidden.
     */
    public final void hideNotify() {
        if (showingTitle && !dialogOpen) {
            instance.keyPressed(dataTable[6] - 50);
        }
        fullRedraw = true;
        stopAllSounds();
        if (gameRunning && !promptOpen) {
            openPauseMenu();
        }
        loopSuspended = true;
    }

    public final void showNotify() {
        resetInput();
        fullRedraw = true;
        repaintNeeded = true;
        if (showingTitle && !dialogOpen) {
            instance.keyPressed(dataTable[6] - 50);
        }
        loopSuspended = false;
    }

    private static boolean isLeftSoftKeyTap() {
        // The lower touch strip counts as up when the touch is left of centre by more than twice
        // the font height.
        if (pointerY > 160 && pointerX < 104 - (getFontHeight(0) << 1)) {
            return true;
        }
        return false;
    }

    private static boolean isRightSoftKeyTap() {
        if (pointerY > 160 && pointerX > 104 + (getFontHeight(0) << 1)) {
            return true;
        }
        return false;
    }

    /**
     * Reads record 1 and returns null if the store is missing or reading fails. The store is
     * always closed.
     */
    private static byte[] readRecord(String storeName) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            data = recordStore.getRecord(1);
        } catch (Exception unused) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception unused) {
        }
        return data;
    }

    /**
     * Adds the first record or overwrites record 1, so each store keeps a single record.
     */
    private static boolean writeRecord(String storeName, byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream byteArrayOutputStream;
            (byteArrayOutputStream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] dataBytes = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(dataBytes, 0, dataBytes.length);
            } else {
                recordStore.setRecord(1, dataBytes, 0, dataBytes.length);
            }
        } catch (Exception ex) {
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return success;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
    }

    /**
     * Drives one game tick before switching streams, then closes any open stream, so only one
     * resource stream is ever held in resourceStream. The resource name gets a leading "/" so it
     * resolves from the jar root. On any failure resourceStream stays null and the next read
     * throws.
     */
    private static void openResource(String name, long offset) {
        try {
            onTick(4, (int) offset);
            closeResource();
            DataInputStream inputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            long skipSize = offset;
            // skip() may skip fewer bytes than asked, so it loops until the whole offset is
            // consumed. If skip keeps returning 0 this loop does not end.
            for (; skipSize > 0L; skipSize -= inputStream.skip(skipSize)) {
            }
            resourceStream = inputStream;
        } catch (Exception ex) {
        }
    }

    /**
     * read() may return fewer bytes than asked, so it loops, advancing the offset, until length
     * bytes are in place. A read past end of stream returns -1, which adds one to the remaining
     * count.
     */
    private static void readBytes(int offset, int length, byte[] buffer) throws IOException {
        int bytesRead;
        for (int numRemaining = length; numRemaining > 0; numRemaining -= bytesRead) {
            bytesRead = resourceStream.read(buffer, offset, numRemaining);
            offset += bytesRead;
        }
    }

    /**
     * Same short-skip loop as in openResource, used to step over audio chunks of types loadSound
     * does not handle.
     */
    private static void skipBytes(long byteCount) throws IOException {
        for (long skipSize = byteCount; skipSize > 0L; skipSize -= resourceStream.skip(skipSize)) {
        }
    }

    /**
     * The length is given in bytes. It reuses the array passed in if it is big enough, otherwise
     * allocates length/4 ints. On an IO error it returns the partly filled array.
     */
    private static int[] readIntArray(int fileNumber, int offset, int byteLength, int[] target) {
        if (target == null || target.length < byteLength >> 2) {
            target = new int[byteLength >> 2];
        }
        try {
            openResource(new StringBuffer().append("b").append(fileNumber).toString(), offset);
            for (int i = 0; i < byteLength >> 2; i++) {
                target[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ex) {
        }
        return target;
    }

    /**
     * Same as readIntArray but for shorts, using length/2.
     */
    private static short[] readShortArray(int fileNumber, int offset, int byteLength, short[] target) {
        if (target == null || target.length < byteLength >> 1) {
            target = new short[byteLength >> 1];
        }
        try {
            openResource(new StringBuffer().append("b").append(fileNumber).toString(), offset);
            for (int i = 0; i < byteLength >> 1; i++) {
                target[i] = resourceStream.readShort();
            }
            closeResource();
        } catch (Exception ex) {
        }
        return target;
    }

    /**
     * The strings are loaded all at once. The check on one label index stands for the whole set.
     */
    private static void loadStrings(int group) {
        if (labels[dataTable[38 + group]] != null) {
            return;
        }
        try {
            openResource("l", offsets[0]);
            for (int i = 0; i < labels.length; i++) {
                labels[i] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces only the first "%n". It assumes n is one digit, because exactly two characters are
     * cut.
     */
    private static String replacePlaceholder(String template, String replacement, int placeholderNumber) {
        int placeholderIndex;
        if ((placeholderIndex = template.indexOf(new StringBuffer().append("%").append(placeholderNumber).toString())) == -1) {
            return template;
        }
        String replacedString = new StringBuffer().append(template.substring(0, placeholderIndex)).append(replacement).append(template.substring(placeholderIndex + 2, template.length())).toString();
        return replacedString;
    }

    public final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerPending = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        dragOriginX = x;
        dragOriginY = y;
        pointerPending = true;
        // The press lies within the screen area.
        if (pointerX >= 0 && pointerX < 208 && pointerY >= 0 && pointerY < 173) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerPending = true;
        // The release lies within the screen area.
        if (pointerX >= 0 && pointerX < 208 && pointerY >= 0 && pointerY < 173) {
            keyReleased(47);
        }
    }

    private static void resetInput() {
        keyQueueLength = 0;
        for (int i = 0; i < 114; i++) {
            keyState[i] = false;
        }
        pointerX = -1;
        pointerY = -1;
        dragOriginX = -1;
        dragOriginY = -1;
    }

    /**
     * Key codes are stored offset by +50 so that codes from -50 to 63 fit in keyState[0..113].
     * Codes outside that range are dropped. A full queue of 19 entries is cleared along with all
     * held keys. Waiting threads on keyLock are woken.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        int maskHigh = 0;
        if (keyCode + 50 >= 114) {
            maskHigh = 1;
        }
        int maskLow = 0;
        if (keyCode < -50) {
            maskLow = 1;
        }
        if ((maskHigh | maskLow) != 0) {
            return;
        }
        inputArrived = true;
        if (keyQueueLength >= 19) {
            resetInput();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        int maskHigh = 0;
        if (keyCode + 50 >= 114) {
            maskHigh = 1;
        }
        int maskLow = 0;
        if (keyCode < -50) {
            maskLow = 1;
        }
        if ((maskHigh | maskLow) != 0) {
            return;
        }
        inputArrived = true;
        if (keyQueueLength >= 19) {
            resetInput();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    /**
     * Replays the queued events in order. A release counts only if the key was held, so a release
     * with no matching press is ignored.
     */
    private static void processInput() {
        if (pointerPending) {
            pointerPending = false;
            pointerTouched = true;
        } else {
            pointerTouched = false;
        }
        for (int i = 0; i < keyQueueLength; i++) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyState[key] = true;
                if (!gameRunning) {
                    handleKey(key);
                } else {
                    onKeyPress(key);
                }
            } else if (keyState[key]) {
                keyState[key] = false;
                if (!gameRunning) {
                    handleTouch(key);
                } else {
                    onKeyRelease(key);
                }
            }
        }
        keyQueueLength = 0;
    }

    private static boolean isKeyHeld(int keySpec) {
        if (keySpec < 65536) {
            return keyState[keySpec];
        }
        // The high 16 bits are the number of keys, the low 16 bits where their list starts in
        // dataTable.
        for (int i = 0; i < keySpec >> 16; i++) {
            if (keyState[dataTable[(keySpec & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int key, int keySpec) {
        if (keySpec < 65536) {
            boolean flag = false;
            if (key == keySpec) {
                flag = true;
            }
            return flag;
        }
        for (int i = 0; i < keySpec >> 16; i++) {
            if (dataTable[(keySpec & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forces a synchronous repaint. paint() draws only when paintRequested is set, so system repaints do
     * nothing else.
     */
    private void requestPaint() {
        paintFinished = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        cachedFontStyle = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        graphics = g;
        drawScreen();
        paintFinished = true;
    }


    // Main canvas of the game: runs the game loop, the menu stack and its dialogs, key and touch
    // input, menu drawing and the high-score table.
    //
    // Layout of dataTable used by the menus: each menu has a record at 350 + dataTable[401 + menuId]
    // (type, header, item count or text source, then item ids or text id); each item has four shorts
    // at 411 + item * 4 (type, parameter, state, label). Item state 0 is selectable, 1 is greyed out
    // and 2 is hidden.

    private static void repaintAndWait() {
        // Does nothing if a paint is still in progress, so two waits never overlap.
        if (!paintFinished) {
            return;
        }
        repaintNeeded = false;
        loadingScreen = true;
        instance.requestPaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!paintFinished);

        loadingScreen = false;
        // Setting fullRedraw after the wait makes the next paint redraw everything, not just part
        // of the screen.
        fullRedraw = true;
    }

    private static void initialize() {
        if (setupDone) {
            return;
        }
        initTiming();
        loadOptions();
        enterTitle();
        resetProgress();
        loadStrings(0);
        setupDone = true;
        loadFrameGroup(0);
        framesLoaded = true;
    }

    @Override
    public final void run() {
        // State is reset here, before loadResources and initialize, because the loop below relies
        // on these flags having known values on the first pass.
        setupDone = false;
        cacheId = -1;
        paintFinished = true;
        loadResources();
        initialize();
        gameInProgress = false;
        gameRunning = false;
        loadingScreen = false;
        repaintNeeded = false;
        fullRedraw = true;
        showLoadingLabel = false;
        loopSuspended = false;
        refreshMenu();
        resetInput();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            menuDrawn = false;
            do {
                if (!loopSuspended) {
                    updateFrameTiming();
                    processInput();
                    if (gameThread == null) {
                        return;
                    }

                    if (gameRunning) {
                        // A false return means the game has ended. gameThread is checked first so
                        // that a shutdown during the update is not followed by finishStage.
                        if (!advanceFrame()) {
                            if (gameThread == null) {
                                return;
                            }

                            finishStage();
                            resetTiming();
                            gameInProgress = false;
                            gameRunning = false;
                            fullRedraw = true;
                            repaintNeeded = false;
                            refreshMenu();
                            resetInput();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }

                        repaintNeeded = false;
                        fullRedraw = true;
                        gameRunning = true;
                        if (!gameInProgress) {
                            clearDialogText();
                            resetTiming();
                            gameInProgress = true;
                            startStage();
                        } else if (layoutText != null) {
                            fitTextLayout(layoutFont, layoutText, layoutWidth, layoutHeight);
                        }

                        resetInput();
                    }

                    if (gameThread == null) {
                        return;
                    }

                    if (repaintNeeded) {
                        instance.requestPaint();

                        // inputArrived is cleared on every pass, and the loop keeps yielding
                        // until a paint has finished with no new request arriving meanwhile. This
                        // stops game state from changing in the middle of a paint.
                        do {
                            inputArrived = false;

                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!paintFinished || inputArrived);

                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }

                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }

                    // While an idle menu is shown, sleep until woken up or ten seconds pass.
                    boolean idleInMenu = !gameRunning & menuDrawn;
                    boolean timeElapsed = false;
                    // lastKeyTime is updated only when the wait is interrupted. Otherwise the
                    // comparison stays true and each idle pass waits again. The milliseconds are
                    // cut to int on both sides, so the test is only meaningful while the values do
                    // not wrap.
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        timeElapsed = true;
                    }

                    if (idleInMenu & timeElapsed) {
                        synchronized (keyLock) {
                            try {
                                keyLock.wait(10000L);
                            } catch (Exception ex) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }

                // While suspended, the loop polls every 100 ms and does no update or input work.
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Clearing gameThread first makes the loop thread return at its next check, before sounds stop
     * and options are saved.
     */
    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitGame() {
        mainMidlet.exit();
    }

    private static void openPauseMenu() {
        stopAllSounds();
        gameRunning = false;
        fullRedraw = true;
        refreshMenu();
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Wakes any thread waiting on okCommand. Those threads must synchronize on the same
            // object.
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
        }

    }

    private static void enterTitle() {
        showingTitle = true;
        pendingMenu = -1;
        titleStarted = false;
        menuBuilt = false;
        menuHeader = -1;
        resumeMenu = -1;
        dialogOpen = false;
    }

    private static void setPendingMenu(int menuId) {
        pendingMenu = menuId;
    }

    private static void refreshMenu() {
        if (showingTitle) {
            loadFrameGroup(1);
            loadStrings(1);
            // saveData[0] is cleared on the title screen. Item 9 sets it back to 1 when confirmed.
            saveData[0] = 0;
            tryOpenDialog(9);
        } else {
            // The number of rows that fit in the 71-pixel menu area at the current font height.
            // For example, a 14-pixel font gives 5 rows.
            visibleRows = 71 / getFontHeight(0);
            leaveMenu = false;
            resetMenuLevel();
            if (gameInProgress) {
                // A menu saved for resuming is used once and then cleared. Otherwise the pause
                // menu, id 2, is opened.
                if (resumeMenu != -1) {
                    pushMenu(resumeMenu);
                    resumeMenu = -1;
                } else {
                    pushMenu(2);
                }
                stopAllSounds();
            } else {
                loadStrings(2);
                // initMenus runs only the first time the menus are shown after the title
                // screen.
                if (!menuBuilt) {
                    initMenus();
                    menuBuilt = true;
                }

                pushMenu(0);
                // The pending menu is pushed on top of menu 0, so backing out of it returns to the
                // root menu.
                if (pendingMenu != -1) {
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
            }
        }

    }

    private static void clearDialogText() {
        dialogText = null;
    }

    private static boolean updateMenu() {
        if (showingTitle) {
            if (!dialogOpen) {
                if (!titleStarted) {
                    initSceneTimers();
                    titleStarted = true;
                }

                updateScene();
            }

            repaintNeeded = true;
            return true;
        } else if (leaveMenu) {
            return false;
        } else {
            if (pointerTouched) {
                selectItemAtPointer();
            }

            // Adjusts scrollTop so that selectedRow stays within the visibleRows window.
            while (scrollTop > selectedRow) {
                --scrollTop;
            }

            while (scrollTop + visibleRows <= selectedRow) {
                ++scrollTop;
            }

            if (menuType == 0) {
                getFontHeight(0);
            }

            repaintNeeded = true;
            return true;
        }
    }

    private static boolean selectItemAtPointer() {
        // 66 is the top y of the first menu row. Rows are one font height tall and are offset by
        // scrollTop.
        int row = (pointerY - 66) / getFontHeight(0) + scrollTop;
        if (row >= scrollTop && row < scrollTop + visibleRows) {
            if (row >= itemCount) {
                return false;
            } else if (dataTable[411 + menuItems[row] * 4 + 2] != 0) {
                return false;
            } else {
                selectedRow = row;
                return true;
            }
        } else {
            return false;
        }
    }

    // Opens the confirmation dialog for an item that asks for one; returns true when the item may act now.
    private static boolean tryOpenDialog(int item) {
        short needsConfirm = dataTable[411 + item * 4 + 1];
        // The dialog opens only when no dialog is already open. When item 13 re-activates the
        // stored item, this check lets it act instead of opening the dialog again.
        if (!dialogOpen && needsConfirm == 1) {
            dialogOpen = true;
            dialogItem = item;
            dialogText = replacePlaceholder(
                    labels[3],
                    labels[dataTable[411 + item * 4 + 3]],
                    1
            );
            // The text is laid out to fit a 188 by 71 box, the same area used for text menus.
            fitTextLayout(0, dialogText, 188, 71);
            dialogPage = 0;
            return false;
        } else {
            return true;
        }
    }

    private static void activateItem(int item, int action) {
        short type = dataTable[411 + item * 4];
        short param = dataTable[411 + item * 4 + 1];
        // Only action 1 (select) has an effect. Actions 2 and 3 come from other keys but are
        // ignored by every item type here.
        if (type == 1 && action == 1) {
            pushMenu(param);
        }

        if (type == 4 && action == 1) {
            // Toggles the setting between 0 and 1 and saves it at once. Parameter 0 also stops any
            // sound that is playing.
            saveData[param] = (byte) (1 - saveData[param]);
            saveOptions();
            if (param == 0) {
                stopAllSounds();
            }

            onOptionToggled(param);
        }

        if (type == 2 && action == 1 && tryOpenDialog(item)) {
            handleAction(item);
        }

        if (type == 3 && action == 1 && tryOpenDialog(item)) {
            handleMenuAction(item);
        }

    }

    private static void handleAction(int item) {
        if (item == 10) {
            leaveMenu = true;
        }

        if (item == 5) {
            exitGame();
        }

        if (item == 12) {
            popMenu();
        }

        if (item == 13) {
            // Runs the item that opened the dialog. dialogOpen is still true at this point, so
            // tryOpenDialog lets it act. The dialog closes only afterwards.
            activateItem(dialogItem, 1);
            dialogOpen = false;
        }

        if (item == 14) {
            dialogOpen = false;
        }

        if (item == 7) {
            resetScores();
        }

        if (item == 9) {
            saveData[0] = 1;
        }

    }

    private static void handleKey(int key) {
        if (dialogOpen) {
            if (keyMatches(key, 327686)) {
                activateItem(13, 1);
            }

            if (keyMatches(key, 131083)) {
                activateItem(14, 1);
            }

            if (keyMatches(key, 196608)) {
                --dialogPage;
                if (dialogPage < 0) {
                    dialogPage = 0;
                }
            }

            if (keyMatches(key, 196611)) {
                ++dialogPage;
                // Limits scrolling to the last line of the dialog. If there are no lines, the
                // value becomes negative.
                if (dialogPage >= pageCount - 1) {
                    dialogPage = pageCount - 1;
                }
            }

        } else if (showingTitle) {
            if (titleStarted && keyMatches(key, 393229)) {
                showingTitle = false;
                refreshMenu();
                resetInput();
            }

        } else {
            switch (menuType) {
                case 0:
                    int step = 0;
                    if (keyMatches(key, 196608)) {
                        step = -1;
                    }

                    if (keyMatches(key, 196611)) {
                        step = 1;
                    }

                    // Move to the next selectable item, wrapping around the list.
                    while (step != 0) {
                        blinkState = true;
                        lastBlinkTime = smoothedTime;
                        selectedRow += step;
                        if (selectedRow < 0) {
                            selectedRow = itemCount - 1;
                        }

                        if (selectedRow >= itemCount) {
                            selectedRow = 0;
                        }

                        if (dataTable[411 + menuItems[selectedRow] * 4 + 2] == 0) {
                            step = 0;
                        }
                    }

                    int item = menuItems[selectedRow];
                    if (keyMatches(key, 327686) || keyMatches(key, 196627) || keyMatches(key, 196630)) {
                        int action = 1;
                        if (!keyMatches(key, 327686)) {
                            if (keyMatches(key, 196627)) {
                                action = 2;
                            } else if (keyMatches(key, 196630)) {
                                action = 3;
                            }
                        }

                        activateItem(item, action);
                    }
                    break;
                case 1:
                    if (keyMatches(key, 196611)) {
                        ++textScroll;
                    }

                    if (keyMatches(key, 196608)) {
                        --textScroll;
                    }

                    if (textScroll > maxScroll) {
                        textScroll = maxScroll;
                    }

                    if (textScroll < 0) {
                        textScroll = 0;
                    }
                    break;
                case 2:
                    // List menus handle their own keys and return early, so the back-key handling
                    // below does not run for them.
                    handleScoreListKeys(key, menuStack[menuDepth]);
                    if (keyMatches(key, 196608) || keyMatches(key, 196611)) {
                        blinkState = true;
                        lastBlinkTime = smoothedTime;
                    }

                    return;
                default:
                    break;
            }

            // The back key pops a submenu. At the root it resumes the running game, or exits when
            // no game has been started.
            if (keyMatches(key, 131083)) {
                if (menuDepth != 0) {
                    activateItem(12, 1);
                } else if (gameInProgress) {
                    activateItem(10, 1);
                } else {
                    activateItem(5, 1);
                }

            }
        }
    }

    private static void handleTouch(int key) {
        if (menuType == 2 && !keyMatches(key, 131083)) {
            handleScoreListTouch(key, menuStack[menuDepth]);
        }

        if (keyMatches(key, 97)) {
            // Touches below y 160 fall on the soft-key and pad strip, which is centred at x 104.
            // Touches above it select menu rows.
            if (pointerY > 160) {
                if (pointerX < 104 - getFontHeight(0)) {
                    instance.keyPressed(62);
                } else if (pointerX > 104 + getFontHeight(0)) {
                    instance.keyPressed(63);
                }

                if (menuType != 2) {
                    if (isDpadPressed(1)) {
                        instance.keyPressed(61);
                    }

                    if (isDpadPressed(0)) {
                        instance.keyPressed(60);
                    }

                    if (isDpadPressed(2)) {
                        instance.keyPressed(58);
                    }

                    if (isDpadPressed(3)) {
                        instance.keyPressed(59);
                    }
                }

            } else {
                if (!dialogOpen) {
                    if (menuType == 0 && selectItemAtPointer()) {
                        // A tap on a row is passed on as the key stored in dataTable[6] minus 50.
                        instance.keyPressed(dataTable[6] - 50);
                    }
                }

            }
        }
    }

    private static void resetMenuLevel() {
        menuDepth = -1;
    }

    private static void loadMenu() {
        int menuId = menuStack[menuDepth];
        // Reads the menu record for the current menu id. Its layout is described in the class
        // comment.
        short record = dataTable[401 + menuId];
        menuType = dataTable[350 + record];
        menuHeader = dataTable[350 + record + 1];
        itemCount = 0;
        scrollTop = 0;
        if (menuType == 0) {
            int firstSelectable = -1;
            // Hidden items (state 2) and empty slots (-1) are skipped, so menuItems holds only
            // the rows that are shown.
            for (int slot = 3; slot < dataTable[350 + record + 2] + 3; slot++) {
                short item = dataTable[350 + record + slot];
                if (item != -1 && dataTable[411 + item * 4 + 2] != 2) {
                    menuItems[itemCount] = item;
                    if (firstSelectable == -1 && dataTable[411 + item * 4 + 2] == 0) {
                        firstSelectable = itemCount;
                    }
                    itemCount++;
                }
            }

            // This looks up selectedRow as an item id, not as a row. If that entry is not in
            // state 0, the selection falls back to the first selectable row.
            if (dataTable[411 + selectedRow * 4 + 2] != 0 && firstSelectable > -1) {
                selectedRow = firstSelectable;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = dataTable[350 + record + 2];
            short textId = dataTable[350 + record + 3];
            switch (source) {
                case 1:
                    text = labels[textId];
                    // Menu 3 gets an extra paragraph appended from labels[60].
                    if (menuId == 3) {
                        text = text + "\n\n" + labels[60];
                    }
                    break;
                case 2:
                    // Only text ids below 256 build score text. Larger ids leave the text empty.
                    if (textId < 256) {
                        text = buildScoreText(textId);
                    }
                    break;
                default:
                    break;
            }

            fitTextLayout(0, text, 188, 71);
            textScroll = 0;
            // A text menu counts as one item.
            ++itemCount;
        } else if (menuType == 2) {
            prepareScoreList(menuId);
        }

        refreshMenuItems(menuId);
    }

    private static void pushMenu(int menuId) {
        // The cursor of the level being left is saved, so popMenu can restore it. menuStack holds
        // five levels, and a sixth push goes out of range.
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = selectedRow;
        }

        ++menuDepth;
        menuStack[menuDepth] = menuId;
        selectedRow = 0;
        loadMenu();
    }

    private static void popMenu() {
        // Must not be called at depth 0. Callers use item 12 only when menuDepth is not 0.
        --menuDepth;
        selectedRow = selectionStack[menuDepth];
        loadMenu();
    }

    private static int indexInMenu(int menuId, int item) {
        short record = dataTable[401 + menuId];

        for (int i = 0; i < dataTable[350 + record + 2]; ++i) {
            if (dataTable[350 + record + 3 + i] == item) {
                return i;
            }
        }

        return -1;
    }

    // Directions: 0 left, 1 right, 2 up, 3 down, taken from the pointer over the on-screen pad.
    private static boolean isDpadPressed(int direction) {
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        if (pointerY > 160) {
            // The pad is centred at x 104, with font-height units around it. Left and right are
            // the bands between half and a whole font height from the centre. Up and down lie in
            // the middle column, above or below y 160 plus half a font height. Points exactly on a
            // boundary match no direction.
            if (pointerX < 104 - (getFontHeight(0) >> 1) && pointerX > 104 - getFontHeight(0)) {
                left = true;
            }

            if (pointerX > 104 + (getFontHeight(0) >> 1) && pointerX < 104 + getFontHeight(0)) {
                right = true;
            }
        }

        if (pointerY > 160) {
            if (pointerX > 104 - (getFontHeight(0) >> 1) && pointerX < 104 + (getFontHeight(0) >> 1)) {
                if (pointerY < 160 + (getFontHeight(0) >> 1)) {
                    up = true;
                }

                if (pointerY > 160 + (getFontHeight(0) >> 1)) {
                    down = true;
                }
            }
        }

        if (direction == 0 && left) {
            return true;
        } else if (direction == 1 && right) {
            return true;
        } else if (direction == 2 && up) {
            return true;
        } else {
            return direction == 3 && down;
        }
    }

    private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (showLoadingLabel) {
            return;
        }

        graphics.setColor(2105376);
        // A dark triangle is drawn one pixel down and left of each arrow, giving it a shadow.
        if (canScrollUp) {
            fillTriangle(98, 166, 104, 160, 110, 166);
        }

        if (canScrollDown) {
            fillTriangle(98, 168, 104, 174, 110, 168);
        }

        boolean upPressed = isDpadPressed(2);
        boolean downPressed = isDpadPressed(3);
        if (upPressed) {
            graphics.setColor(16777164);
        } else {
            graphics.setColor(16777164);
        }

        if (canScrollUp) {
            fillTriangle(99, 165, 105, 159, 111, 165);
        }

        if (downPressed) {
            graphics.setColor(16777164);
        } else {
            graphics.setColor(16777164);
        }

        if (canScrollDown) {
            fillTriangle(99, 167, 105, 173, 111, 167);
        }

    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (showLoadingLabel) {
            return;
        }

        outlineColor = 7161856;
        boolean leftPressed = false;
        boolean rightPressed = false;
        // The soft keys respond only to touches within the 13-pixel strip from y 160 to y 173.
        if (pointerY > 160 && pointerY < 173) {
            if (pointerX < 104 - getFontHeight(0)) {
                leftPressed = true;
            } else if (pointerX > 104 + getFontHeight(0)) {
                rightPressed = true;
            }
        }

        graphics.setColor(16777164);
        if (leftPressed) {
            graphics.setColor(16777164);
        }

        if (leftLabel != -1) {
            drawOutlinedText(512, labels[leftLabel], 6, 160, 16 | 4);
        }

        graphics.setColor(16777164);
        if (rightPressed) {
            graphics.setColor(16777164);
        }

        if (rightLabel != -1) {
            drawOutlinedText(512, labels[rightLabel], 202, 160, 16 | 8);
        }

    }

    private static void drawMenu() {
        setClipRect(0, 0, 208, 173);
        if (dialogOpen) {
            drawCurrentScreen();
            outlineColor = 6964742;
            graphics.setColor(15153664);
            // The dialog text is drawn from y 66 and scrolled one line height per step.
            drawText(0, 10, 66, dialogPage * linesPerPage);
            boolean canScrollUp = false;
            if (dialogPage > 0) {
                canScrollUp = true;
            }

            boolean canScrollDown = false;
            if (dialogPage < pageCount - 1) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(1, 2);
        } else if (showingTitle) {
            drawScrollingScene();
            drawSoftKeys(57, -1);
        } else {
            menuDrawn = true;
            drawCurrentScreen();
            int lineY = 66;
            int leftLabel = -1;
            boolean canScrollUp = false;
            boolean canScrollDown = false;
            int rightLabel;
            // The right soft key shows back in a submenu, resume during a game, and exit at the
            // root.
            if (menuDepth > 0) {
                rightLabel = 5;
            } else if (gameInProgress) {
                rightLabel = 8;
            } else {
                rightLabel = 7;
            }

            switch (menuType) {
                case 0:
                    for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; ++row) {
                        int base = menuItems[row] * 4;
                        short type = dataTable[411 + base];
                        short param = dataTable[411 + base + 1];
                        short state = dataTable[411 + base + 2];
                        short labelId = dataTable[411 + base + 3];
                        String text = labels[labelId];
                        int color = 9134365;
                        if (type == 4) {
                            String prefix = text + " : ";
                            if (saveData[param] == 1) {
                                text = prefix + labels[9];
                            } else {
                                text = prefix + labels[10];
                            }
                        }

                        if (state == 1) {
                            color = 10982237;
                        } else if (row == selectedRow) {
                            color = 16777164;
                            if (type == 4) {
                                leftLabel = 6;
                            } else if (type == 5) {
                                int on = 0;
                                if (saveData[param] != 0) {
                                    on = 1;
                                }

                                leftLabel = on + 9;
                            } else {
                                leftLabel = 4;
                            }
                        }

                        outlineColor = 16641400;
                        graphics.setColor(color);
                        drawOutlinedText(0, text, 104, lineY, 1 | 16);
                        lineY += getFontHeight(0);
                    }

                    if (scrollTop > 0) {
                        canScrollUp = true;
                    }

                    // Down scrolling is possible while rows remain below the visible window.
                    if (scrollTop < itemCount - visibleRows) {
                        canScrollDown = true;
                    }

                    drawScrollArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(leftLabel, rightLabel);
                    break;
                case 1:
                    graphics.setColor(9134365);
                    drawText(0, 10, 66, textScroll);
                    if (textScroll > 0) {
                        canScrollUp = true;
                    }

                    if (textScroll < maxScroll) {
                        canScrollDown = true;
                    }

                    drawScrollArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(-1, rightLabel);
                    break;
                case 2:
                    drawScoreList(menuStack[menuDepth]);
                    break;
                default:
                    break;
            }
        }

    }

    // Inserts a score into the table; an entry with a known player id replaces that player's
    // lower entry. Returns the row used, or -1 when the score does not enter the table.
    private static int addHighScore(int table, String name, int score, int extra, int playerId, String note) {
        // Reloads the table when a different table is cached or nothing has been loaded yet. After
        // this call, highScores and highScoreNames describe the given table.
        if (cacheId != table || highScores == null) {
            loadScores(table);
        }

        int inserted = -1;

        // Finds the first row whose score is strictly lower than the new one, so a score equal to
        // an existing entry goes below it. Rows 0 to 9 are kept in descending score order, and
        // each column is a block of ten in highScores.
        for (int row = 0; row < 10; ++row) {
            if (score > highScores[row]) {
                if (playerId == 0) {
                    // Shifts rows down one place, starting from row 8, so the entry in row 9 drops
                    // off the table. Every data column and both name columns move together, so a
                    // row stays consistent.
                    for (int from = 8; from >= row; --from) {
                        int column;
                        for (column = 0; column < 5; ++column) {
                            highScores[from + 1 + column * 10] = highScores[from + column * 10];
                        }

                        for (column = 0; column < 2; ++column) {
                            highScoreNames[from + 1 + column * 10] = highScoreNames[from + column * 10];
                        }
                    }
                } else {
                    int existing = -1;
                    // The scan never stops early, so if the same player id appears twice, the last
                    // matching row wins.
                    for (int i = 0; i < 10; ++i) {
                        if (highScores[i + 40] == playerId) {
                            existing = i;
                        }
                    }

                    if (existing == -1) {
                        for (int from = 8; from >= row; --from) {
                            int column;
                            for (column = 0; column < 5; ++column) {
                                highScores[from + 1 + column * 10] = highScores[from + column * 10];
                            }

                            for (column = 0; column < 2; ++column) {
                                highScoreNames[from + 1 + column * 10] = highScoreNames[from + column * 10];
                            }
                        }
                    } else {
                        // The player already holds a better or equal row above this one. Nothing
                        // is inserted, and -1 is returned.
                        if (existing < row) {
                            break;
                        }

                        // Shifts only the rows between the insert point and the player's old row.
                        // The old entry is overwritten, so the player keeps a single entry and the
                        // rows below it stay where they are. For example, existing = 6 and row = 2
                        // moves rows 2 to 5 down into 3 to 6.
                        if (existing > row) {
                            for (int from = existing - 1; from >= row; --from) {
                                int column;
                                for (column = 0; column < 5; ++column) {
                                    highScores[from + 1 + column * 10] = highScores[from + column * 10];
                                }

                                for (column = 0; column < 2; ++column) {
                                    highScoreNames[from + 1 + column * 10] = highScoreNames[from + column * 10];
                                }
                            }
                        }
                    }
                }

                highScores[row] = score;
                // This rank is provisional. The ranking pass below overwrites it.
                highScores[row + 10] = row;
                highScores[row + 20] = extra;
                // Stored as whole seconds since the epoch so that it fits in an int.
                highScores[row + 30] = (int) (System.currentTimeMillis() / 1000L);
                highScores[row + 40] = playerId;
                highScoreNames[row] = name;
                // A null note is stored as an empty string, so readers of the note column never
                // see null.
                highScoreNames[row + 10] = note == null ? "" : note;
                inserted = row;
                break;
            }
        }

        if (inserted < 0) {
            return -1;
        } else {
            // Equal scores of known players share a rank.
            int rank = 1;
            int previousScore = -1;

            for (int row = 0; row < 10; ++row) {
                // Only rows with a nonzero player id share the rank of the row above. Anonymous
                // entries always take their row position plus one. For example, scores 50, 40, 40,
                // 30 with known ids give ranks 1, 2, 2, 4.
                if (highScores[row] == previousScore && highScores[row + 40] != 0) {
                    highScores[row + 10] = rank;
                } else {
                    highScores[row + 10] = row + 1;
                    rank = row + 1;
                    previousScore = highScores[row];
                }
            }

            // The table is saved only when a row changed. A rejected score leaves the stored table
            // untouched.
            saveScores();
            return inserted;
        }
    }


    /**
     * Loads the score table stored under the record name "420" followed by the slot id. The record
     * holds the 50 ints of highScores and then the 20 strings of highScoreNames, in that order. If
     * no record exists, the slot is filled with defaults, saved, and false is returned.
     */
    private static boolean loadScores(final int cacheId) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        // The slot id is set before reading, so a later buildScoreText call for the same id does
        // not load again.
        GameCanvas.cacheId = cacheId;
        byte[] data;
        if ((data = readRecord(new StringBuffer("420").append(GameCanvas.cacheId).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < highScores.length; ++i) {
                    highScores[i] = dataIn.readInt();
                }
                for (int j = 0; j < highScoreNames.length; ++j) {
                    highScoreNames[j] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            }
            catch (Exception ex) {
                // A read that fails partway still returns true. Entries read before the failure
                // keep their new values and the rest keep their old ones.
                return true;
            }
        }
        initScores(cacheId);
        return false;
    }

    /**
     * Writes the table in exactly the order loadScores reads it. A negative slot id means no
     * record is written. Returns false if any write fails.
     */
    private static boolean saveScores() {
        if (cacheId < 0) {
            return false;
        }
        boolean save = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < highScores.length; ++i) {
                dataOut.writeInt(highScores[i]);
            }
            for (int j = 0; j < highScoreNames.length; ++j) {
                dataOut.writeUTF(highScoreNames[j]);
            }
            final byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            save = writeRecord(new StringBuffer("420").append(cacheId).toString(), data);
        }
        catch (Exception ex) {}
        return save;
    }

    /**
     * initScores overwrites cacheId, so the current slot id is saved first and put back
     * afterwards.
     */
    private static void resetScores() {
        final int old = cacheId;
        for (int i = 0; i < 1; ++i) {
            initScores(i);
        }
        cacheId = old;
    }

    /**
     * Layout of the defaults for ten entries: 0..9 score, 10..19 rank 1..10, 20..29 initial value,
     * 30..39 time in whole seconds, 40..49 zero. Names 0..9 get a numeral and names 10..19 are
     * empty.
     */
    private static void initScores(final int cacheId) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        GameCanvas.cacheId = cacheId;
        for (int i = 0; i < 10; ++i) {
            highScores[i + 10] = i + 1;
            highScores[i] = getScoreThreshold(i);
            highScores[i + 20] = getInitialScore();
            highScoreNames[i] = romanNumeral(i);
            highScores[i + 40] = 0;
            highScores[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveScores();
    }

    /**
     * Each entry is written as 0x14 (left-aligned) with the rank and name, then 0x15
     * (right-aligned) with the score. wrapText therefore puts the score at the right edge of the
     * same line.
     */
    private static String buildScoreText(final int cacheId) {
        if (GameCanvas.cacheId != cacheId) {
            loadScores(cacheId);
        }
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; ++i) {
            buffer.append('\u0014').append(highScores[i + 10]).append(' ').append(highScoreNames[i]).append('\u0015').append(highScores[i]);
        }
        return buffer.toString();
    }

    /**
     * Lays out the text with two pixels less width. Then it counts pages by stepping through line
     * tops: a new page starts once a line lies a full box height below the current page's first
     * line.
     */
    private static void fitTextLayout(final int font, final String s, final int width, final int height) {
        wrapText(-1, font, s, width - 2, height, false, true);
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < textLineCount; ++i) {
            if (lineStarts[i] - lineStarts[scrollLine] >= viewHeight) {
                scrollLine = i - 1;
                ++pageCount;
            }
        }
        // maxScroll is the last first-line index that still fills the box, as computed by
        // wrapText.
        maxScroll = scrollLineCount - 1;
    }

    /**
     * Lays out text into flat tables. lineRuns holds 6 shorts per word run: start, length, x, y,
     * width, height. textImages holds 4 per image: id, x, y, height. lineStarts holds the top y of
     * each line. The capacities are 200 runs, 20 images and 200 lines; more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void wrapText(final int imageSet, final int font, final String s, final int width, final int height, final boolean remember, final boolean centered) {
        scrollLine = 0;
        textLineCount = 0;
        int lastYield = (int)System.currentTimeMillis();
        textReady = false;
        if (remember) {
            layoutFont = font;
            layoutWidth = width;
            layoutHeight = height;
            layoutText = s;
        }
        textImageSet = imageSet;
        currentText = null;
        currentText = s;
        // viewHeight receives the height. drawText and fitTextLayout compare vertical offsets
        // against it.
        viewHeight = height;
        lineRunsLength = 0;
        maxLineWidth = 0;
        scrollLineCount = 0;
        int runCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        final int fontHeight = getFontHeight(font);
        final int spaceWidth = measureText(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineStarts[0] = 0;
        int lineCount = 1;
        int penX = 0;
        int rightEdge = width;
        int imageCount = 0;
        int floatLeft = 0;
        int floatRight = rightEdge;
        int floatBottom = -1;
        int valignImage = 0;
        int alignImage = 0;
        int wordWidth = 0;
        int valignRun = 0;
        boolean alignChanged = false;
        int alignRun = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        final int length = s.length();
        while (pos < length) {
            // keep the screen updated while a long text is laid out
            if ((!gameInProgress || !gameRunning && gameInProgress) && (int)(System.currentTimeMillis() - lastYield) > 250) {
                showLoading();
                lastYield = (int)System.currentTimeMillis();
            }
            final char ch = s.charAt(pos);
            pos++;
            boolean lineBreak = false;
            boolean hardBreak = false;
            switch (ch) {
                case '\n': {
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    lineBreak = true;
                    hardBreak = true;
                    break;
                }
                // alignment codes: 0x14 left, 0x15 right, 0x16 centre
                case '\u0014':
                case '\u0015':
                case '\u0016': {
                    alignChanged = true;
                    // 0x14, 0x15 and 0x16 map to align 0, 1 and 2.
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    // Leaving a centred segment that already holds content ends the line, so the
                    // centred part stays alone on its line.
                    if (align == 2 && nextAlign != 2 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    break;
                }
                // embedded image followed by its number and ':'; 0x19 inline, 0x1c at line start
                case '\u0019':
                case '\u001c': {
                    final int tagStart = pos - 1;
                    int imageId = 0;
                    // Digits are read up to ':'. A tag without ':' runs past the end and throws
                    // StringIndexOutOfBoundsException.
                    for (; s.charAt(pos) != ':'; pos++) {
                        imageId = imageId * 10 + (s.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        break;
                    }
                    // The entry packs width in the high 16 bits and height in the low 16 bits.
                    final int size = inlineImageSize(imageId);
                    final int imageWidth = size >> 16 & 0xFFFF;
                    final int imageHeight = size & 0xFFFF;
                    if (ch == '\u0019') {
                        itemX = penX;
                        // An inline image that overflows is retried on the next line, unless it is
                        // wider than the whole line and would never fit.
                        if ((penX += imageWidth) > rightEdge && width >= imageWidth) {
                            pos = tagStart;
                            lineBreak = true;
                            break;
                        }
                        textImages[imageCount++] = (short)imageId;
                        textImages[imageCount++] = (short)itemX;
                        textImages[imageCount++] = (short)lineY;
                        textImages[imageCount++] = (short)imageHeight;
                        if (lineHeight < imageHeight) {
                            lineHeight = imageHeight;
                        }
                        segmentEnd = penX;
                        if (pos == length) {
                            lineBreak = true;
                        }
                        break;
                    }
                    // An image at line start floats. Left-aligned, the text continues to its
                    // right. Right-aligned, it narrows the right edge. Centred, it takes its own
                    // lines.
                    if (penX == 0) {
                        switch (align) {
                            case 0: {
                                itemX = 0;
                                floatLeft = imageWidth;
                                penX = imageWidth;
                                break;
                            }
                            case 1: {
                                final int left = width - imageWidth;
                                itemX = left;
                                floatRight = left;
                                rightEdge = left;
                                break;
                            }
                            case 2: {
                                itemX = (width - imageWidth) / 2;
                                lineHeight = imageHeight;
                                lineBreak = true;
                                hardBreak = true;
                                // Line tops are added for every font height the image spans. With
                                // font height 12 and image height 30, lines are added at lineY+12
                                // and lineY+24.
                                for (int dy = fontHeight; dy < imageHeight; dy += fontHeight) {
                                    lineStarts[lineCount] = (short)(lineY + dy);
                                    lineCount++;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        segmentStart = penX;
                        // The two-pixel gap keeps text below the float from touching it.
                        floatBottom = lineY + imageHeight + 2;
                        textImages[imageCount++] = (short)imageId;
                        textImages[imageCount++] = (short)itemX;
                        textImages[imageCount++] = (short)lineY;
                        textImages[imageCount++] = (short)imageHeight;
                        valignImage = imageCount;
                        alignImage = imageCount;
                        break;
                    }
                    // A float tag after content first ends the line, then the tag is read again at
                    // line start.
                    lineBreak = true;
                    hardBreak = true;
                    pos = tagStart;
                    break;
                }
                case ' ': {
                    // Spaces at segment start add no width, and a run of spaces counts as one.
                    if (penX > segmentStart) {
                        penX += spaceWidth;
                    }
                    while (pos < length && s.charAt(pos) == ' ') {
                        ++pos;
                    }
                    break;
                }
                default: {
                    pos--;
                    final int wordStart = pos;
                    int lastFit = -1;
                    final int room = rightEdge - penX;
                    boolean wrapAfter = false;
                    final int fullWidth = floatRight - floatLeft;
                    for (; pos <= length; pos++) {
                        final int next = pos == length ? -1 : s.charAt(pos);
                        // Words end at space, newline, tab, the control codes 19..28, or the end
                        // of the text.
                        if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1) {
                            final int measured = measureText(font, s.substring(wordStart, pos));
                            if (measured > room) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // If the word that did not fit could fit on a full empty line,
                                    // the line is ended after the last word that did fit.
                                    if (next == 32 && measured - wordWidth < fullWidth) {
                                        wrapAfter = true;
                                    }
                                    break;
                                }
                                // A word too wide for the remaining room but narrower than a full
                                // line moves whole to the next line.
                                if (room < fullWidth && measured < fullWidth) {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // the word alone is too wide: cut it where it still fits
                                pos = wordStart + 1;
                                int partWidth = measureText(font, s.substring(wordStart, pos));
                                int fitWidth = partWidth;
                                while (partWidth < room) {
                                    ++pos;
                                    fitWidth = partWidth;
                                    partWidth = measureText(font, s.substring(wordStart, pos));
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line breaks when a new line
                                // could help. Otherwise one character is forced so the loop always
                                // moves forward.
                                if (wordStart == --pos) {
                                    if (partWidth < fullWidth) {
                                        lineBreak = true;
                                        break;
                                    }
                                    ++pos;
                                    wordWidth = measureText(font, s.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            if (next != 32) {
                                // Trailing spaces before a break character are excluded from the
                                // measured width.
                                while (s.charAt(pos - 1) == ' ') {
                                    --pos;
                                }
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = measureText(font, s.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!lineBreak) {
                        itemX = penX;
                        segmentEnd = penX += wordWidth;
                        lineRuns[runCount++] = (short)wordStart;
                        lineRuns[runCount++] = (short)(pos - wordStart);
                        lineRuns[runCount++] = (short)itemX;
                        lineRuns[runCount++] = (short)lineY;
                        lineRuns[runCount++] = (short)wordWidth;
                        lineRuns[runCount++] = (short)fontHeight;
                        if (wrapAfter) {
                            lineBreak = true;
                        }
                        if (lineHeight < fontHeight) {
                            lineHeight = fontHeight;
                        }
                    }
                    if (pos == length) {
                        lineBreak = true;
                    }
                    break;
                }
            }
            // shift the finished segment according to its alignment
            if (alignChanged || lineBreak) {
                if (align != 0) {
                    // Shifts the runs and images of the segment just closed. Centring rounds up: a
                    // spare width of 5 shifts by 3.
                    int shift = rightEdge - segmentEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (alignRun < runCount) {
                        // A run starts with a non-negative text index, and is skipped six shorts
                        // at a time.
                        if (lineRuns[alignRun] >= 0) {
                            lineRuns[alignRun + 2] += shift;
                            alignRun += 6;
                            continue;
                        }
                        ++alignRun;
                    }
                    for (; alignImage < imageCount; alignImage += 4) {
                        textImages[alignImage + 1] += shift;
                    }
                    // A right-aligned segment moves the right edge left of itself, so later text
                    // on the line stays clear of it.
                    if (align == 1) {
                        penX = segmentStart;
                        rightEdge = segmentStart + shift;
                    }
                    else if (nextAlign == 1) {
                        penX = segmentEnd;
                    }
                    else {
                        penX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                }
                else {
                    alignRun = runCount;
                    alignImage = imageCount;
                }
                segmentStart = penX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineBreak) {
                // centre the items of the finished line vertically
                while (valignRun < runCount) {
                    if (lineRuns[valignRun] >= 0) {
                        // Each item is centred in the line height. A 12-high run in a 20-high line
                        // moves down by 4.
                        lineRuns[valignRun + 3] += (lineHeight - lineRuns[valignRun + 5]) / 2;
                        valignRun += 6;
                        continue;
                    }
                    ++valignRun;
                }
                for (; valignImage < imageCount; valignImage += 4) {
                    textImages[valignImage + 2] += (lineHeight - textImages[valignImage + 3]) / 2;
                }
                lineY += lineHeight;
                if (hardBreak) {
                    lineY += 0;
                }
                if (maxLineWidth < penX) {
                    maxLineWidth = penX;
                }
                lineHeight = fontHeight;
                // If less than half a line of a float remains, the next line starts just below the
                // float.
                if (lineY <= floatBottom && floatBottom - lineY < lineHeight / 2) {
                    lineY = floatBottom + 1;
                }
                // Once past the float's bottom, the full width is restored. Otherwise the float's
                // margins stay in place.
                if (lineY > floatBottom) {
                    penX = 0;
                    rightEdge = width;
                    floatLeft = 0;
                    floatRight = width;
                }
                else {
                    penX = floatLeft;
                    rightEdge = floatRight;
                }
                segmentStart = penX;
                segmentEnd = penX;
                lineStarts[lineCount] = (short)lineY;
                lineCount++;
            }
        }
        // Lines are added until the text height covers any float still open.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            lineStarts[lineCount] = (short)lineY;
            lineCount++;
        }
        textHeight = lineY;
        lineRunsLength = runCount;
        textImagesLength = imageCount;
        textLineCount = lineCount;
        // Counts back from the last line to find the earliest first line that still shows through
        // to the end within the height. scrollLineCount is that index plus one.
        while (lineCount > 1) {
            --lineCount;
            if (lineStarts[textLineCount - 1] - lineStarts[lineCount - 1] > height) {
                ++lineCount;
                break;
            }
        }
        scrollLineCount = lineCount;
        // drawText draws nothing until a layout has finished.
        textReady = true;
        showLoadingLabel = false;
    }

    /**
     * Draws the lines starting at firstLine. A run is drawn only if its full height fits within
     * the box. Runs and images are stored in increasing y order, so drawing stops at the first one
     * below the box.
     */
    private static void drawText(final int font, final int x, final int y, final int firstLine) {
        if (!textReady) {
            return;
        }
        final int color = graphics.getColor();
        final short top = lineStarts[firstLine];
        for (int i = 0; i < lineRunsLength; i += 6) {
            final int lineOffset = lineRuns[i + 3] - top;
            if (lineOffset >= 0 && lineOffset <= viewHeight - lineRuns[i + 5]) {
                final int drawY = lineOffset + y;
                final int drawX = x + lineRuns[i + 2];
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                drawClippedText(font, currentText, lineRuns[i], lineRuns[i + 1], drawX, drawY, 20);
            }
            else if (lineOffset >= 0) {
                break;
            }
        }
        for (int j = 0; j < textImagesLength; j += 4) {
            final int lineOffset = textImages[j + 2] - top;
            if (lineOffset >= -textImages[j + 3] && lineOffset < viewHeight) {
                final int drawX = x + textImages[j + 1];
                drawInlineImage(textImageSet, textImages[j], drawX, lineOffset + y);
            }
            else if (lineOffset >= 0) {
                break;
            }
        }
        graphics.setColor(color);
    }

    /**
     * Lays text out inside the padding. Bits 0x4 and 0x8 control vertical placement and are
     * applied only when the text fits on one page. Bits 0x1 and 0x2 control horizontal placement,
     * based on the widest line.
     */
    private static void placeTextBox(final int font, final String s, final int x, final int y, final int width, final int height, final int padX, final int padY, final int align, final boolean flag) {
        fitTextLayout(font, s, width - (padX << 1), height - (padY << 1));
        textBoxX = x + padX;
        textBoxY = y + padY;
        textBoxWidth = width - (padX << 1);
        textBoxHeight = height - (padY << 1);
        anchorX = textBoxX;
        anchorY = textBoxY;
        int i;
        if ((i = textHeight) < textBoxHeight) {
            anchorY = anchorY + (textBoxHeight >> 1) - (i >> 1);
        }
        if (align != 0) {
            if (pageCount == 1) {
                final int spareHeight = height - (padY << 1) - i;
                if ((align & 0x4) != 0x0 && (align & 0x8) != 0x0) {
                    textBoxY += spareHeight >> 1;
                    textBoxHeight -= spareHeight;
                }
                else if ((align & 0x4) != 0x0) {
                    anchorY = textBoxY + textBoxHeight - i;
                    textBoxY = anchorY;
                    textBoxHeight = i;
                }
                else if ((align & 0x8) != 0x0) {
                    anchorY = textBoxY;
                    textBoxHeight = i;
                }
            }
            final int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((align & 0x1) != 0x0 && (align & 0x2) != 0x0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth;
            }
            else if ((align & 0x1) != 0x0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth >> 1;
            }
            else if ((align & 0x2) != 0x0) {
                textBoxWidth -= spareWidth >> 1;
            }
        }
        // The padding is added back, so the stored box includes it.
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;
        textFont = font;
        scrollLine = 0;
    }

    /**
     * Moves the first shown line by one. Returns false when already at a limit, with the value
     * clamped.
     */
    private static boolean handleScroll(final int n) {
        if (n == 2) {
            if (++scrollLine > maxScroll) {
                scrollLine = maxScroll;
                return false;
            }
        }
        else if (n == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Shows a TextBox and blocks the calling thread until something notifies okCommand. Command
     * type 4 is Command.OK, and constraint 0 allows any input. If interrupted, it returns an empty
     * string without restoring the canvas.
     */
    private static String promptInput(final String title, final String s, final int n, final int n2) {
        promptOpen = true;
        final TextBox textBox = new TextBox(title, s, n2, 0);
        okCommand = new Command(labels[n], 4, 0);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(instance);
        MainMidlet.display.setCurrent(textBox);
        try {
            // wait until the command listener notifies this command
            synchronized (okCommand) {
                okCommand.wait();
            }
        }
        catch (final InterruptedException ex) {
            promptOpen = false;
            return "";
        }
        MainMidlet.display.setCurrent(instance);
        okCommand = null;
        promptOpen = false;
        resetInput();
        return textBox.getString();
    }

    private static int absValue(final int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    /**
     * A Random instance is created on first use.
     */
    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    private static void releaseSprites() {
        sprites = null;
    }

    /*
     * Eight sprite slots of nine ints each: frame (-1 when free), velocity, x,
     * y, first frame, last frame, flags, target x, start x.
     */
    private static void initSprites() {
        if (sprites == null) {
            sprites = new int[72];
        }
        for (int i = 0; i < 8; ++i) {
            sprites[9 * i] = -1;
        }
    }

    private static void clearSpriteState() {
        sprites = null;
    }

    /**
     * Each sprite's x advances by velocity times timeStep. Frames advance at most once per 100 units
     * of gameTime.
     */
    private static void updateSprites() {
        boolean advanceFrames = false;
        if (gameTime > nextSpriteFrameTime) {
            advanceFrames = true;
        }
        if (advanceFrames) {
            nextSpriteFrameTime = gameTime + 100;
        }
        for (int i = 0; i < 8; ++i) {
            if (sprites[9 * i] >= 0) {
                int x;
                // Reaching or passing the target x, in either direction, stops the sprite exactly
                // at the target.
                if ((x = sprites[9 * i + 2] + sprites[9 * i + 1] * timeStep) > sprites[9 * i + 7] && sprites[9 * i + 1] > 0
                        || x < sprites[9 * i + 7] && sprites[9 * i + 1] < 0) {
                    x = sprites[9 * i + 7];
                    // Flag 0x200 removes the sprite at its target. Flag 0x400 swaps the target and
                    // start and reverses direction, and with 0x1000 it also toggles 0x100.
                    // Otherwise the sprite jumps back just off the edge it came from.
                    if ((sprites[9 * i + 6] & 0x200) != 0x0) {
                        removeSprite(i);
                    }
                    else if ((sprites[9 * i + 6] & 0x400) != 0x0) {
                        sprites[9 * i + 7] = sprites[9 * i + 8];
                        sprites[9 * i + 8] = x;
                        sprites[9 * i + 1] = -sprites[9 * i + 1];
                        if ((sprites[9 * i + 6] & 0x1000) != 0x0) {
                            sprites[9 * i + 6] ^= 0x100;
                        }
                    }
                    else {
                        final int velocity = sprites[9 * i + 1];
                        final int frameWidth = getFrameWidth(sprites[9 * i]);
                        int edge;
                        if (velocity > 0) {
                            edge = -frameWidth;
                        }
                        else {
                            edge = 208 + frameWidth;
                        }
                        // Screen x is converted to fixed point as (px - boardOffsetX) * 262144 /
                        // 15. With px 30 and offset 0 this gives 524288. Positions and targets
                        // must stay in this unit.
                        x = (edge - boardOffsetX) * 262144 / 15;
                    }
                }
                sprites[9 * i + 2] = x;
                int frame;
                if (advanceFrames && sprites[9 * i + 5] != sprites[9 * i + 4] && (frame = sprites[9 * i]) >= 0) {
                    // animate back and forth between the first and last frame
                    if ((sprites[9 * i + 6] & 0x2000) == 0x0) {
                        // Reaching the last frame steps back to last-1 and sets 0x2000, so the
                        // animation runs backward.
                        if (frame++ >= sprites[9 * i + 5]) {
                            frame = sprites[9 * i + 5] - 1;
                            sprites[9 * i + 6] |= 0x2000;
                        }
                    }
                    else if (frame-- <= sprites[9 * i + 4]) {
                        frame = sprites[9 * i + 4] + 1;
                        sprites[9 * i + 6] &= ~0x2000;
                    }
                    sprites[9 * i] = frame;
                }
            }
        }
    }

    /**
     * Takes the first free slot of the eight, or returns -1 when all are in use. Positions are
     * given in screen pixels and stored in fixed point.
     */
    private static int spawnSprite(final int firstFrame, final int lastFrame, final int startX, final int y, final int endX, final int velocity, final int flags) {
        int i;
        for (i = 0; i < 8 && sprites[9 * i] != -1; ++i) {}
        if (i == 8) {
            return -1;
        }
        getFrameWidth(firstFrame);
        sprites[9 * i] = firstFrame;
        sprites[9 * i + 1] = velocity;
        sprites[9 * i + 3] = y;
        sprites[9 * i + 8] = (startX - boardOffsetX) * 262144 / 15;
        sprites[9 * i + 7] = (endX - boardOffsetX) * 262144 / 15;
        sprites[9 * i + 2] = sprites[9 * i + 8];
        sprites[9 * i + 4] = firstFrame;
        sprites[9 * i + 5] = lastFrame;
        sprites[9 * i + 6] = flags;
        // Flag 0x800 starts the sprite on a random frame between first and last.
        if ((flags & 0x800) != 0x0) {
            sprites[9 * i] += randomNonNegative() % (lastFrame - firstFrame + 1);
        }
        return i;
    }

    private static void removeSprite(final int n) {
        sprites[9 * n] = -1;
    }

    private static void clearAllSprites() {
        for (int i = 0; i < 8; ++i) {
            sprites[9 * i] = -1;
        }
    }


    // Positions in the effect tables are fixed point: a pixel value p is stored as p * 262144 / 15
    // and read back with (v * 15 >> 18).

	// Sprite records are 9 ints; slot 6 holds the layer in its low bits and a transform flag at 0x100.
	private static void drawSprites(final int layer)
	{
		for (int n = 0; n < 8; n++)
		{
			if (sprites[9 * n] >= 0 && layer == (sprites[9 * n + 6] & 0xf))
			{
				// Sprite x is stored in the fixed-point board space, so it is scaled back to
				// pixels and offset by boardOffsetX; y (slot 3) is already in pixels.
				int x = boardOffsetX + (sprites[9 * n + 2] * 15 >> 18);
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
		if (!isMessagePending(id))
		{
			return;
		}
		hintCheckTime = gameTime + 1000;
		popupMessageId = id;
		int top = 0;
		int height = 124;
		int padding = 15;
		arrowX = -255;
		arrowBaseY = -255;
		popupPointX = x;
		popupPointY = y;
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
					arrowFrame = 5;
					arrowBaseY = y + 15;
					arrowStep = 7;
					y += 26;
				}
				else
				{
					arrowFrame = 0;
					arrowStep = -7;
					arrowBaseY = y - 18;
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
					arrowFrame = 0;
					arrowStep = -7;
					arrowBaseY = y - 18;
					y -= 26;
				}
				else
				{
					arrowFrame = 5;
					arrowBaseY = y + 15;
					arrowStep = 7;
				}
				top = 0;
				height = y;
				arrowX = x - 4;
				padding = 15;
			}
			arrowFlipTime = gameTime + 1000;
		}
		// Line count is how many whole font lines fit in the free height; the box adds 12 pixels
		// of frame.
		int lines = (height + 1) / getFontHeight(0);
		int boxHeight = lines * getFontHeight(0) + 12;
		String text = labels[id];
		// Width is twice the room to the right of the board centre (boardOffsetX + 62), kept within
		// 124..248.
		textWidth = 2 * (183 - (boardOffsetX + 62));
		if (textWidth > 248)
		{
			textWidth = 248;
		}
		if (textWidth < 124)
		{
			textWidth = 124;
		}
		int left;
		if ((left = boardOffsetX + 62 - (textWidth >> 1)) < 0)
		{
			left = 0;
		}
		// A box reaching past 162 is cut to end at 162.
		if (top + boxHeight > 162)
		{
			boxHeight = 160 - top + 2;
		}
		placeTextBox(0, text, left, top, textWidth, boxHeight, 6, 6, padding, true);
		needsRelayout = false;
		// The popup is shown through state 10; the flag cleared above stops updatePopupMessage
		// rebuilding it at once.
		setState(10);
	}

	private static void dismissPopup()
	{
		if (popupMessageId == 85)
		{
			animateHintSwap(false);
		}
		// Message ids start at 85, so id 85 maps to bit 0; the low 16 bits go to saveData[5] (low
		// byte) and [6] (high byte).
		int bit = 1 << popupMessageId - 85;
		seenMessages |= bit;
		saveData[5] = (byte) seenMessages;
		saveData[6] = (byte) (seenMessages >> 8);
		saveOptions();
		seenMessages |= 1 << popupMessageId - 85;
		popupMessageId = -1;
	}

	private static void restoreSeenMessages(final boolean reset)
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
		if (level <= 5)
		{
			seenMessages &= ~0x200;
		}
		if (level <= 7)
		{
			seenMessages &= ~0x100;
		}
	}

	// A message is shown only while messages are enabled and it has not been seen yet.
	private static boolean isMessagePending(final int id)
	{
		boolean pending = false;
		// saveData[4] is the switch for messages; zero turns them all off.
		if (saveData[4] != 0 && (seenMessages & 1 << id - 85) == 0)
		{
			pending = true;
		}
		return pending;
	}

	private static void drawPopupMessage()
	{
		if (popupMessageId < 0)
		{
			return;
		}
		int width = textWidth;
		int left;
		if ((left = boardOffsetX + 62 - (textWidth >> 1)) < 0)
		{
			left = 0;
		}
		int height = textBoxHeight;
		// The panel is clipped to the popup band, then the clip is restored to the full 208x173
		// play area.
		setClipRect(0, textBoxY, 208, height);
		drawPanelRow(left - 3, textBoxY, width + 3 + 5, height);
		setClipRect(0, 0, 208, 173);
		graphics.setColor(12683813);
		graphics.drawLine(left, textBoxY + height, left + width, textBoxY + height);
		graphics.setColor(15785134);
		graphics.drawLine(left, textBoxY, left + width, textBoxY);
		graphics.setColor(9134365);
		outlineColor = 0;
		drawText(textFont, anchorX, anchorY, scrollLine);
		// Arrows are drawn only when there is more text above or below the current scroll.
		if (scrollLine > 0 || scrollLine < maxScroll)
		{
			boolean up = false;
			if (scrollLine > 0)
			{
				up = true;
			}
			boolean down = false;
			if (scrollLine < maxScroll)
			{
				down = true;
			}
			drawScrollArrows(up, down);
		}
		if (arrowX >= -11)
		{
			// The arrow moves arrowStep pixels over each 1000 ms cycle; with 400 ms left in the
			// cycle it sits 0.6 of the step along.
			int y = arrowBaseY + arrowStep * (1000 - (arrowFlipTime - gameTime)) / 1000;
			drawFrame(71, arrowX, y, 20, arrowFrame);
		}
	}

	private static void handlePopupKey(final int key)
	{
		if (keyMatches(key, 131104) && scrollLine > 0)
		{
			handleScroll(4);
			return;
		}
		if (keyMatches(key, 131106) && scrollLine < maxScroll)
		{
			handleScroll(2);
			return;
		}
		if (keyMatches(key, 393229))
		{
			// A key that also matches 97 is left for handlePopupTouch, so one press does not
			// confirm twice.
			if (keyMatches(key, 97))
			{
				return;
			}
			dismissPopup();
		}
	}

	private static void handlePopupTouch(final int key)
	{
		if (keyMatches(key, 97))
		{
			if (isDpadPressed(2) && scrollLine > 0)
			{
				handleScroll(4);
				return;
			}
			if (isDpadPressed(3) && scrollLine < maxScroll)
			{
				handleScroll(2);
				return;
			}
			dismissPopup();
		}
	}

	private static void updatePopupMessage()
	{
		if (popupMessageId < 0)
		{
			return;
		}
		// Every second the arrow's base moves by the step and the direction flips, making it bob
		// back and forth.
		if (gameTime > arrowFlipTime)
		{
			arrowFlipTime = gameTime + 1000;
			arrowBaseY += arrowStep;
			arrowStep = -arrowStep;
		}
		if (needsRelayout)
		{
			int id = popupMessageId;
			boolean withArrow = false;
			// Rebuilding keeps the arrow only when a flip time has been set.
			if (arrowFlipTime >= 0)
			{
				withArrow = true;
			}
			showMessage(id, withArrow, popupPointX, popupPointY);
			needsRelayout = false;
		}
		// Message 85 re-checks its hint every 1.8 s until animateHintSwap(true) succeeds.
		if (popupMessageId == 85 && gameTime > hintCheckTime && !animateHintSwap(true))
		{
			hintCheckTime = gameTime + 1800;
		}
	}

	private static void releaseScorePops()
	{
		scorePops = null;
	}

	// Score pop records are 4 ints: x, y, value, expiry time.
	private static void initScorePops()
	{
		scorePopIndex = 0;
		if (scorePops == null)
		{
			scorePops = new int[48];
		}
		for (int n = 0; n < 12; n++)
		{
			scorePops[n * 4 + 3] = 0;
		}
	}

	private static void clearScorePops()
	{
		scorePops = null;
		scorePops = null;
	}

	private static void queueScorePop(final int row, final int col, int value)
	{
		// Option saveData[7] == 1 shows values raised by half, e.g. 40 shown as 60.
		if (saveData[7] == 1)
		{
			value = value * 150 / 100;
		}
		// Cells are 15 pixels; the label is centred on the cell (+7) and kept inside the 120-pixel
		// board width.
		int x = boardOffsetX + 2 + col * 15 + 7;
		int y = 2 + row * 15;
		int halfWidth = measureDigits(value, 95) >> 1;
		if (x < boardOffsetX + 2 + halfWidth)
		{
			x = boardOffsetX + 2 + halfWidth;
		}
		if (x > boardOffsetX + 2 + 120 - halfWidth)
		{
			x = boardOffsetX + 2 + 120 - halfWidth;
		}
		if (y < 9)
		{
			y = 9;
		}
		// Positions are stored relative to boardOffsetX so they stay valid if the board moves.
		storeScorePop((x - boardOffsetX) * 262144 / 15, y * 262144 / 15, value);
	}

	private static void storeScorePop(final int x, final int y, final int value)
	{
		scorePops[scorePopIndex * 4] = x;
		scorePops[scorePopIndex * 4 + 1] = y;
		scorePops[scorePopIndex * 4 + 2] = value;
		scorePops[scorePopIndex * 4 + 3] = clockNow + 700;
		// The 12 score pop slots are a ring; the oldest is overwritten when all are used.
		if (++scorePopIndex == 12)
		{
			scorePopIndex = 0;
		}
	}

	private static void updateScorePops()
	{
		for (int n = 0; n < 12; n++)
		{
			if (scorePops[n * 4 + 3] > clockNow)
			{
				// Live score pops rise by 100 fixed-point units per clock step; expired ones get
				// expiry 0.
				int rise = clockStep * 100;
				scorePops[n * 4 + 1] -= rise;
			}
			else
			{
				scorePops[n * 4 + 3] = 0;
			}
		}
	}

	private static void drawScorePops()
	{
		for (int n = 0; n < 12; n++)
		{
			if (scorePops[n * 4 + 3] > clockNow)
			{
				int x = boardOffsetX + (scorePops[n * 4] * 15 >> 18);
				int y = scorePops[n * 4 + 1] * 15 >> 18;
				drawDigits(scorePops[n * 4 + 2], x, y, 3, 95);
			}
		}
		setClipRect(0, 0, 208, 173);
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

	private static void releaseParticles()
	{
		particles = null;
	}

	private static void initParticles()
	{
		if (particles == null)
		{
			particles = new int[960];
		}
		resetParticles();
	}

	private static void clearParticles()
	{
		particles = null;
		particles = null;
	}

	// Particle records are 6 ints: x, y, dx, dy, colour, expiry time (-1 when free).
	private static void resetParticles()
	{
		particleIndex = 0;
		for (int n = 0; n < 160; n++)
		{
			particles[6 * n + 5] = -1;
		}
	}

	private static void spawnParticles(final int x, final int y, int count, final int life, final int direction)
	{
		while (count-- > 0)
		{
			int slot = particleIndex;
			// Particles keep positions relative to boardOffsetX in fixed point, like the other effect
			// tables.
			particles[6 * slot] = (x - boardOffsetX) * 262144 / 15;
			particles[6 * slot + 1] = y * 262144 / 15;
			particles[6 * slot + 5] = gameTime + life;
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
				particles[6 * slot + 2] = -dx;
			}
			else if (direction == 3)
			{
				particles[6 * slot + 2] = dx;
			}
			else
			{
				particles[6 * slot + 2] = (signs & 1) == 0 ? dx : -dx;
			}
			if (direction == 1)
			{
				particles[6 * slot + 3] = -dy;
			}
			else if (direction == 4)
			{
				particles[6 * slot + 3] = dy;
			}
			else
			{
				particles[6 * slot + 3] = (signs & 2) == 0 ? dy : -dy;
			}
			int color;
			if ((color = randomNonNegative() % 3) == 0)
			{
				particles[6 * slot + 4] = 14462999;
			}
			else if (color == 1)
			{
				particles[6 * slot + 4] = 13613158;
			}
			else
			{
				particles[6 * slot + 4] = 13276672;
			}
			if (++particleIndex >= 160)
			{
				particleIndex = 0;
			}
			particleLife = life;
		}
	}

	private static void moveParticles()
	{
		for (int n = 0; n < 160; n++)
		{
			if (particles[6 * n + 5] != -1)
			{
				particles[6 * n] += timeStep * particles[6 * n + 2];
				particles[6 * n + 1] += timeStep * particles[6 * n + 3];
				// Vertical speed grows by timeStep every frame, which acts as gravity.
				particles[6 * n + 3] += timeStep;
				if (gameTime > particles[6 * n + 5])
				{
					particles[6 * n + 5] = -1;
				}
			}
		}
	}

	private static void drawParticles()
	{
		for (int n = 0; n < 160; n++)
		{
			if (particles[6 * n + 5] != -1)
			{
				int x = boardOffsetX + (particles[6 * n] * 15 >> 18);
				int y = particles[6 * n + 1] * 15 >> 18;
				graphics.setColor(particles[6 * n + 4]);
				// Particles shrink to 1 pixel for the last half of their life, with particleLife taken
				// from the most recent spawn.
				if (particles[6 * n + 5] - gameTime < particleLife >> 1)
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

	private static void releaseCargo()
	{
		cargoTable = null;
	}

	// Cargo records are 10 ints: state, x, y, frame, target x, ground y, dx, dy, state time, base frame.
	private static void initCargo()
	{
		gravity = 2;
		if (cargoTable == null)
		{
			cargoTable = new int[360];
		}
		// Slots 0..3 are reserved; slots 4..35 rest on ground rows from 149 down, three slots per
		// row.
		for (int n = 0; n < 4; n++)
		{
			cargoTable[n * 10] = 0;
			cargoTable[n * 10 + 5] = 2254438;
		}
		int row = 0;
		for (int n = 4; n < 36; n++)
		{
			cargoTable[n * 10] = 0;
			cargoTable[n * 10 + 5] = (149 + row) * 262144 / 15;
			int variant = 0;
			if ((randomNonNegative() & 1) == 1)
			{
				variant = 1;
			}
			cargoTable[n * 10 + 3] = variant + 19;
			cargoTable[n * 10 + 9] = cargoTable[n * 10 + 3];
			if ((n + 1) % 3 == 0)
			{
				row++;
			}
		}
	}

	private static void updateCargo()
	{
		int step = timeStep;
		for (int n = 0; n < 36; n++)
		{
			int state;
			if ((state = cargoTable[n * 10]) == 1)
			{
				int dx = cargoTable[n * 10 + 6] * step;
				// This is constant-acceleration motion: position moves by v*t + g*t^2/2, then
				// velocity by g*t.
				int dy = cargoTable[n * 10 + 7] * step + gravity * step * step / 2;
				cargoTable[n * 10 + 1] += dx;
				cargoTable[n * 10 + 2] += dy;
				cargoTable[n * 10 + 7] += gravity * step;
				// On reaching its ground y the cargo is snapped there and goes to state 2
				// (landed), stamped with the time.
				if (cargoTable[n * 10 + 2] >= cargoTable[n * 10 + 5])
				{
					cargoTable[n * 10 + 2] = cargoTable[n * 10 + 5];
					cargoTable[n * 10] = 2;
					cargoTable[n * 10 + 8] = gameTime;
					if (gameState == 1 && n >= 4 && gameTime > nextLandingSound && !checkLandingSound())
					{
						nextLandingSound = gameTime + 1000;
					}
					if (n >= 4)
					{
						spawnParticles(boardOffsetX + (cargoTable[n * 10 + 1] * 15 >> 18), cargoTable[n * 10 + 2] * 15 >> 18, 10, 500, 1);
					}
				}
			}
			else if (state == 2 && n >= 4 && gameTime > cargoTable[n * 10 + 8] + 10000)
			{
				spawnParticles(boardOffsetX + (cargoTable[n * 10 + 1] * 15 >> 18), cargoTable[n * 10 + 2] * 15 >> 18, 10, 500, 1);
				if (n >= 0)
				{
					cargoTable[n * 10] = 0;
				}
			}
		}
	}

	private static void launchCargo(final int x, final int y, int count)
	{
		int startX = (x - boardOffsetX) * 262144 / 15;
		int startY = y * 262144 / 15;
		for (int n = 4; n < 36; n++)
		{
			int index = n - 4;
			// Slots are visited in a spread-out order; index 1 maps to slot 8, index 8 to slot 5.
			int slot = 4 + ((index << 2) + index / 8) % 32;
			if (cargoTable[slot * 10] == 0)
			{
				int landingX = randomNonNegative() % 143 + 52;
				int landingY = cargoTable[slot * 10 + 5];
				int duration = 1500 + randomNonNegative() % 300;
				int targetPos;
				int vx = ((targetPos = (landingX - boardOffsetX) * 262144 / 15) - startX) / duration;
				// The start vertical speed is chosen so the arc under gravity reaches landingY
				// after duration ms.
				int vy = (landingY - startY) / duration - gravity * duration / 2;
				cargoTable[slot * 10] = 1;
				cargoTable[slot * 10 + 1] = startX;
				cargoTable[slot * 10 + 2] = startY;
				cargoTable[slot * 10 + 4] = targetPos;
				cargoTable[slot * 10 + 6] = vx;
				cargoTable[slot * 10 + 7] = vy;
				cargoTable[slot * 10 + 8] = gameTime;
				if (--count == 0)
				{
					return;
				}
			}
		}
	}

	private static boolean dropSpecial(final int x, final int y, final int frame)
	{
		// Slot 0 holds at most one dropped special; false means one is already in flight.
		if (cargoTable[0] != 0)
		{
			return false;
		}
		int posX = (x - boardOffsetX) * 262144 / 15;
		int posY = y * 262144 / 15;
		cargoTable[0] = 1;
		cargoTable[1] = posX;
		cargoTable[2] = posY;
		cargoTable[4] = posX;
		cargoTable[5] = cargoTable[5];
		cargoTable[6] = 0;
		cargoTable[7] = 200;
		cargoTable[3] = frame;
		cargoTable[8] = gameTime;
		return true;
	}

	// Finds landed cargo within one pixel (17476) of y, or any landed one for -1.
	private static int findLandedCargo(final int y)
	{
		for (int n = 0; n < 36; n++)
		{
			if (cargoTable[n * 10] == 2 && (y == -1 || cargoTable[n * 10 + 2] >= y - 17476 && cargoTable[n * 10 + 2] <= y + 17476))
			{
				// Found cargo is marked state 3 so a second search does not return it again.
				cargoTable[n * 10] = 3;
				return n;
			}
		}
		return -1;
	}

	private static void clearCargo()
	{
		for (int n = 4; n < 36; n++)
		{
			cargoTable[n * 10] = 0;
		}
	}

	private static void moveCargo(final int n, final int dx, final int dy)
	{
		cargoTable[n * 10 + 1] += dx;
		cargoTable[n * 10 + 2] += dy;
	}

	private static int findFreeCargo()
	{
		for (int n = 4; n < 36; n++)
		{
			if (cargoTable[n * 10] == 0)
			{
				return n;
			}
		}
		return -1;
	}

	private static void drawCargo(final int n)
	{
		if (cargoTable[n * 10] != 0)
		{
			int x = boardOffsetX + (cargoTable[n * 10 + 1] * 15 >> 18);
			int y = cargoTable[n * 10 + 2] * 15 >> 18;
			drawFrame(cargoTable[n * 10 + 3], x, y, 33, 0);
		}
	}

	private static void releaseEntities()
	{
		entityTable = null;
	}

	private static void initEntities()
	{
		if (entityTable == null)
		{
			entityTable = new int[112];
		}
		resetEntities();
	}

	// Entity records are 8 ints; slot 6 is the cargo index and slot 7 the state (0 when free).
	private static void resetEntities()
	{
		for (int n = 0; n < 14; n++)
		{
			entityTable[n * 8 + 7] = 0;
			entityTable[n * 8] = (-16 - boardOffsetX) * 262144 / 15;
			entityTable[n * 8 + 6] = -1;
			entityTable[n * 8 + 5] = 0;
		}
		spawnTimer = 0;
		pickupTimer = 0;
		nextClearTime = 0;
	}

	private static int findFreeEntity(final int type)
	{
		if (type == 0)
		{
			for (int n = 0; n < 12; n++)
			{
				if (entityTable[n * 8 + 7] == 0)
				{
					return n;
				}
			}
			return -1;
		}
		for (int n = 12; n < 14; n++)
		{
			if (entityTable[n * 8 + 7] == 0)
			{
				return n;
			}
		}
		return -1;
	}

	private static int findAvailableEntity(final int type, final int y)
	{
		if (type == 0)
		{
			int row = y * 15 >> 18;
			for (int n = 0; n < 12; n++)
			{
				if (entityTable[n * 8 + 7] == 0)
				{
					return n;
				}
				int diff;
				if (entityTable[n * 8 + 7] == 3 && (diff = row - (entityTable[n * 8 + 1] * 15 >> 18)) >= -1 && diff <= 1)
				{
					return n;
				}
			}
			return -1;
		}
		for (int n = 12; n < 14; n++)
		{
			if (entityTable[n * 8 + 7] != 1 && entityTable[n * 8 + 7] != 2)
			{
				return n;
			}
		}
		return -1;
	}

	private static void assignCargo(final int slot, final int cargo)
	{
		if (slot < 0)
		{
			return;
		}
		entityTable[slot * 8 + 6] = cargo;
		entityTable[slot * 8 + 4] = 7;
		entityTable[slot * 8 + 1] = cargoTable[cargo * 10 + 5];
		entityTable[slot * 8 + 7] = 1;
		entityTable[slot * 8 + 5] = gameTime;
		// 17476 is one pixel in fixed point; the centre is the landing x plus half the frame
		// width.
		int center = cargoTable[cargo * 10 + 4] + (getFrameWidth(cargoTable[cargo * 10 + 3]) * 17476 >> 1);
		int target;
		// Slots 0..11 and 12..13 are two pools with different offsets from the centre; frame 20
		// uses a smaller offset.
		if (slot >= 0 && slot < 12)
		{
			if (cargoTable[cargo * 10 + 3] == 20)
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


    // This section of the GameCanvas class holds the entity update loop, the drawing of
    // the track and its entities, the message box helpers and the level map screen.

	/**
	 * Runs one step of every busy entity, then the automatic play. With gameState 1 it returns
	 * before the gameState 3 branch is reached.
	 */
	private static void updateEntities()
	{
		// Advance the timers that drive the automatic spawning and hitting.
		spawnTimer += timeStep;
		pickupTimer += timeStep;

		boolean spawnDue = false;
		if(spawnTimer > 4000) spawnDue = true;

		boolean cursorDue = false;
		if(gameTime > nextClearTime) cursorDue = true;

		int busyEntitiesCount = 0;
		for(int i = 0; i < 14; i++)
		{
			// State 0 marks a free entity, so it is neither animated nor moved.
			if(entityTable[i * 8 + 7] == 0)
				continue;

			busyEntitiesCount++;

			// Animate the entity.
			if(gameTime > entityTable[i * 8 + 5])
			{
				int frame = entityTable[i * 8 + 4];
				int partSlot = entityTable[i * 8 + 6];

				switch(entityTable[i * 8 + 7])
				{
					case 1:
					case 3:
						// Frame 6 is the still pose set by standStill and turnAround, so it is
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
						cargoTable[partSlot * 10 + 0] = 4;
						entityTable[i * 8 + 7] = 5;
						break;
					case 5:
						entityTable[i * 8 + 7] = 2;
						standStill(i, 200);
						break;
					default:
						break;
				}

				entityTable[i * 8 + 4] = frame;
				// The next animation step comes 100 time units later.
				entityTable[i * 8 + 5] = gameTime + 100;
			}

			// This entity is moving.
			if(entityTable[i * 8 + 3] != 0)
			{
				// Velocity is scaled by the elapsed timeStep, so movement does not depend on the
				// frame rate.
				int step = entityTable[i * 8 + 3] * timeStep;
				entityTable[i * 8 + 0] += step;
				// A carrying entity takes its load along.
				if(entityTable[i * 8 + 7] == 2 && entityTable[i * 8 + 6] >= 0)
					moveCargo(entityTable[i * 8 + 6], step, 0);

				// The entity has reached or passed its target.
				if((entityTable[i * 8 + 3] > 0 && entityTable[i * 8 + 0] >= entityTable[i * 8 + 2]) ||
						(entityTable[i * 8 + 3] < 0 && entityTable[i * 8 + 0] <= entityTable[i * 8 + 2]))
				{
					// Clamping to the target stops an overshoot from piling up across updates.
					entityTable[i * 8 + 0] = entityTable[i * 8 + 2];

					if(entityTable[i * 8 + 7] == 1)
					{
						// Only entities 0 to 11 can pick something up. Entities 12 and 13 turn
						// straight into carriers.
						if(i >= 0 && i < 12)
						{
							// isStanding is true while the velocity is ±1. That is the pause phase
							// set by standStill or turnAround, as opposed to a full-speed run.
							if(isStanding(i))
							{
								entityTable[i * 8 + 7] = 4;
								startPickUp(i);
							}
							else if(entityTable[i * 8 + 3] > 0)
								turnAround(i, 300);
							else
								standStill(i, 300);
						}
						else
						{
							entityTable[i * 8 + 7] = 2;
							if(entityTable[i * 8 + 3] > 0)
								turnAround(i, 300);
							else
								standStill(i, 300);
						}
					}
					else if(entityTable[i * 8 + 7] == 2)
					{
						if(isStanding(i))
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
					else if(entityTable[i * 8 + 7] == 3)
					{
						int cargoSlot;
						// When a hittable slot lies on this entity's row, it goes for the slot.
						// Otherwise it alternates between running to a random spot and pausing.
						if((cargoSlot = findLandedCargo(entityTable[i * 8 + 1])) >= 0)
						{
							assignCargo(i, cargoSlot);
						}
						else if(isStanding(i))
						{
							// Run to a random spot on the track.
							setTarget(i, (randomNonNegative() % 224 - boardOffsetX) * 262144 / 15, 120);
						}
						else if((randomNonNegative() & 1) == 0)
						{
							turnAround(i, 2000 + randomNonNegative() % 2000);
						}
						else
						{
							standStill(i, 2000 + randomNonNegative() % 2000);
						}
					}
				}
			}
		}

		if(gameState == 1)
		{
			if(pickupTimer > 1700)
			{
				int cargoSlot;
				// With -1, findLandedCargo is not limited to one row. Slots 0 to 3 take an entity
				// from findAvailableEntity group 1, and the other slots from group 0.
				if((cargoSlot = findLandedCargo(-1)) >= 0)
				{
					spawnTimer = 0;
					int row = cargoTable[cargoSlot * 10 + 5];
					int entity;
					if(cargoSlot >= 4)
						entity = findAvailableEntity(0, row);
					else
						entity = findAvailableEntity(1, row);
					assignCargo(entity, cargoSlot);
				}
				// A negative restart makes the gap to the next hit vary between 1700 and about
				// 2550.
				pickupTimer = -(randomNonNegative() % 850);
			}
			else if(busyEntitiesCount == 0 || spawnDue && busyEntitiesCount < 3)
			{
				int entity;
				if((entity = findFreeEntity(0)) >= 0)
				{
					// Enter from the right or from the left side of the track.
					if((randomNonNegative() & 3) == 1)
						entityTable[entity * 8 + 0] = (208 - boardOffsetX) * 262144 / 15;
					else
						entityTable[entity * 8 + 0] = (-16 - boardOffsetX) * 262144 / 15;
					entityTable[entity * 8 + 7] = 3;
					// Rows are picked between pixel 149 and 156, and the target between pixel 52
					// and 194.
					entityTable[entity * 8 + 1] = (149 + randomNonNegative() % 8) * 262144 / 15;
					setTarget(entity, (randomNonNegative() % 143 + 52 - boardOffsetX) * 262144 / 15, 120);
				}
				spawnTimer = randomNonNegative() % 1000;
			}
			return;
		}

		if(cursorDue && busyEntitiesCount > 0 && gameState == 3)
		{
			// This clears at most one entity per call, and the next one waits until nextClearTime, 250
			// time units later. Only entities 0 to 11 are checked, so the loop can end without
			// clearing anything.
			for(int i = 0; i < 12; i++)
			{
				if(entityTable[i * 8 + 7] != 0)
				{
					// Only entities past this x score. The others are removed without points.
					if(entityTable[i * 8 + 0] > 35)
					{
						addScore(200);
						storeScorePop(entityTable[i * 8 + 0] + 131072, entityTable[i * 8 + 1] - 262144, 200);
						spawnParticles(boardOffsetX + (entityTable[i * 8 + 0] * 15 >> 18),
								(entityTable[i * 8 + 1] * 15 >> 18) - (getFrameHeight(entityTable[i * 8 + 4]) >> 1),
								20, 600, 0);
					}

					// Remove the entity and move it back off the left edge.
					entityTable[i * 8 + 7] = 0;
					entityTable[i * 8 + 0] = (-16 - boardOffsetX) * 262144 / 15;
					nextClearTime = gameTime + 250;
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
	private static void standStill(final int index, final int maxDistance)
	{
		int direction = entityTable[index * 8 + 3];

		if(direction > 0) direction = 1;
		else direction = -1;

		// Set the target the given distance ahead.
		entityTable[index * 8 + 3] = direction;
		entityTable[index * 8 + 2] = entityTable[index * 8 + 0] + (direction * maxDistance);
		entityTable[index * 8 + 4] = 6;
		entityTable[index * 8 + 5] = gameTime + (maxDistance * 2);
	}

	/**
	 * Like standStill, but the direction is reversed, and zero turns into rightwards. The frame
	 * time is left as it was.
	 */
	private static void turnAround(final int index, final int maxDistance)
	{
		int direction = entityTable[index * 8 + 3];

		if(direction > 0) direction = -1;
		else direction = 1;

		entityTable[index * 8 + 3] = direction;
		entityTable[index * 8 + 2] = entityTable[index * 8 + 0] + (direction * maxDistance);
		entityTable[index * 8 + 4] = 6;
	}

	private static void startPickUp(final int index)
	{
		// The path is set first because both helpers overwrite frame 4 with 6. Frame 226 must come
		// after them.
		if(entityTable[index * 8 + 3] > 0) turnAround(index, 300);
		else standStill(index, 300);

		entityTable[index * 8 + 4] = 226;
		entityTable[index * 8 + 5] = gameTime + 100;
	}

	private static void moveToTarget(final int index, final int x, final int speed)
	{
		setTarget(index, x, speed);
		// Change the animation.
		entityTable[index * 8 + 4] = 11;
	}

	private static void releaseEntity(final int index)
	{
		// Reset the entity.
		entityTable[index * 8 + 7] = 0;
		// If this entity used to have a target slot for a hit, free it.
		if(entityTable[index * 8 + 6] >= 0)
			cargoTable[entityTable[index * 8 + 6] * 10 + 0] = 0;
		entityTable[index * 8 + 6] = -1;
	}

	private static boolean isStanding(final int index)
	{
		boolean near = false;
		if(entityTable[index * 8 + 3] >= -1 && entityTable[index * 8 + 3] <= 1)
			near = true;
		return near;
	}

	/**
	 * This expects a slot in field 6 that is zero or more, since that value indexes cargoTable
	 * directly. Marking the slot with state 4 keeps drawTrack from drawing it while it is carried.
	 */
	private static void moveToTargetWithSlot(final int index, final int x, final int speed)
	{
		setTarget(index, x, speed);
		// Change the animation.
		entityTable[index * 8 + 4] = 11;
		// Reserve the target.
		int targetSlot;
		targetSlot = entityTable[index * 8 + 6];
		cargoTable[targetSlot * 10 + 0] = 4;
	}

	private static void setTarget(final int index, final int x, int speed)
	{
		// Set the target position of the entity.
		if(speed < 0) speed = -speed;
		entityTable[index * 8 + 2] = x;
		// The sign of the velocity comes from where the target lies. A target equal to x gives a
		// negative velocity.
		if(entityTable[index * 8 + 2] > entityTable[index * 8 + 0]) entityTable[index * 8 + 3] = speed;
		else entityTable[index * 8 + 3] = -speed;
		entityTable[index * 8 + 4] = 7;
		// Setting the frame time to now makes the animation advance on the next update.
		entityTable[index * 8 + 5] = gameTime;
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
		// This loop expects cargoTable slots with the same row to be stored next to each other.
		// Each pass draws one row group, then the entities on that row, so that entities cover the
		// slots behind them.
		while(slot < 32)
		{
			// Draw every slot on this row.
			int rowY = cargoTable[slot * 10 + 5];
			int screenY = rowY * 15 >> 18;
			do {
				if(cargoTable[slot * 10 + 0] != 4)
					drawCargo(slot);
			} while(++slot < 32 && cargoTable[slot * 10 + 5] == rowY);

			// Near the left edge, entities are raised linearly from lift at x 0 down to 0 at x 52.
			// For example, x 26 gets half the lift.
			int lift = sidesY - 3 - screenY;
			// Draw the entities on this row that are on the screen.
			for(int o = 0; o < 14; o++)
			{
				int x;
				if(entityTable[o * 8 + 1] == rowY && entityTable[o * 8 + 7] != 0
						&& (x = boardOffsetX + (entityTable[o * 8 + 0] * 15 >> 18)) >= -getFrameWidth(entityTable[o * 8 + 4]) && x < 208)
				{
					// Entities near the left edge are raised towards the sides.
					int offset = 0;
					if(o < 12 || o >= 14)
					{
						if(x > 0 && x < 52)
							offset = lift - x * lift / 52;
					}

					// An entity that sits exactly on its target is not drawn.
					if(entityTable[o * 8 + 0] < entityTable[o * 8 + 2])
					{
						drawFrame(entityTable[o * 8 + 4], x, screenY + offset, 36, 0);
					}
					else if(entityTable[o * 8 + 0] > entityTable[o * 8 + 2])
					{
						int carried;
						if((carried = entityTable[o * 8 + 6]) >= 0)
						{
							if(entityTable[o * 8 + 7] == 2)
							{
								if(carried < 4)
									drawFrame(cargoTable[carried * 10 + 3], x + 5, screenY + offset, 40, 0);
								else
									drawFrame(cargoTable[carried * 10 + 3], x + 6, screenY + offset - 6, 40, 0);
							}
							else if(entityTable[o * 8 + 7] == 5)
							{
								drawFrame(cargoTable[carried * 10 + 3], x + 6, screenY + offset - 3, 40, 0);
							}
						}
						// Drawn mirrored while moving left.
						drawFrame(entityTable[o * 8 + 4], x, screenY + offset, 36, 4);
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
		if(entityTable[index * 8 + 7] != 0)
		{
			// This is the only drawing here that subtracts referenceX.
			int x = boardOffsetX + ((entityTable[index * 8 + 0] - referenceX) * 15 >> 18);
			int y = entityTable[index * 8 + 1] * 15 >> 18;
			int carried;
			if((carried = entityTable[index * 8 + 6]) >= 0)
				drawFrame(cargoTable[carried * 10 + 3], x + 6 + 3, y - 6, 36, 0);
			if(entityTable[index * 8 + 3] >= 0)
			{
				drawFrame(entityTable[index * 8 + 4], x, y, 36, 0);
				// Flickering sparks of random size.
				int flicker = 2 + randomNonNegative() % 3;
				graphics.setColor(14462999);
				if(flicker == 4)
					graphics.fillRect(x - 3, y - 3, 1, 1);
				graphics.fillRect(x + 2, y - 1, flicker >> 1, 2);
				graphics.setColor(13276672);
				graphics.fillRect(x, y - flicker, 2, 2);
				graphics.fillRect(x - 2, y - (flicker >> 1), 1, 1);
				return;
			}
			drawFrame(entityTable[index * 8 + 4], x, y, 36, 4);
		}
	}

	private static void updateRunners()
	{
		for(int i = 0; i < 14; i++)
		{
			if(entityTable[i * 8 + 7] != 0)
			{
				// Runners are timed by smoothedTime rather than gameTime.
				if(smoothedTime > entityTable[i * 8 + 5])
				{
					int frame = entityTable[i * 8 + 4];
					if(entityTable[i * 8 + 7] == 2 && ++frame > 14)
						frame = 11;
					if(entityTable[i * 8 + 7] == 3 && ++frame > 10)
						frame = 7;
					entityTable[i * 8 + 4] = frame;
					entityTable[i * 8 + 5] = smoothedTime + 100;
					// Fast entities animate quicker.
					if(entityTable[i * 8 + 3] > 250)
						entityTable[i * 8 + 5] -= 50;
				}
				entityTable[i * 8 + 0] += entityTable[i * 8 + 3] * timeStep;
				// Remove the entity once it reaches its target.
				if(entityTable[i * 8 + 0] >= entityTable[i * 8 + 2] && entityTable[i * 8 + 3] > 0)
					entityTable[i * 8 + 7] = 0;
				if(entityTable[i * 8 + 0] <= entityTable[i * 8 + 2] && entityTable[i * 8 + 3] < 0)
					entityTable[i * 8 + 7] = 0;
			}
		}
	}

	private static void showBanner(final int type, final int duration)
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

	private static void hideBanner()
	{
		messageType = -1;
		messageEndTime = gameTime;
	}

	private static void drawBanner()
	{
		if(gameTime < messageEndTime && messageType >= 0)
		{
			// Centre the text within whole rows of the 36 pixel panel.
			int rows = (textBoxHeight + 36 - 1) / 36;
			int shift = (rows * 36 >> 1) - (textBoxHeight >> 1);
			int boxX = boardOffsetX + 7;
			drawPanelRow(boxX - 3, textBoxY - shift, 116, textBoxHeight);
			graphics.setColor(messageColor);
			outlineColor = 16641400;
			drawText(textFont, anchorX, anchorY, scrollLine);
		}
	}

	private static void initLevelMap()
	{
		mapCloseTime = 0;
		animNextTime = 0;
		animFrame = 284;
		levelMenuOpen = false;
		mapStage = 1;
		mapSkyStage = 1;
		loadFrameGroup(10);
	}

	private static void updateLevelMap()
	{
		// Cycle the marker animation.
		if(smoothedTime > animNextTime)
		{
			// The post-increment lets frame 287 show before the wrap, so the marker cycles through
			// 284 to 287.
			if(animFrame++ >= 287)
				animFrame = 284;
			animNextTime = smoothedTime + 150;
		}
		if(smoothedTime > lastInputTime)
			inputActive = 0;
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
		drawLevelBar(mapSkyStage, 0, panelHeight);
		drawPanelRow(0, 0, 208, panelHeight);
		// 1200 after an advance starts, the next stage is shown with its first level.
		if(pathStartTime >= 0 && gameTime > pathStartTime + 1200)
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
			graphics.setColor(9134365);
			drawOutlinedText(0, labels[47 + stage - 1], 104,
					((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + 100
					+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2 + 13
					+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2, 17);
		}

		// Draw the path to the next stage, growing while the advance is animated.
		boolean pathAnimating = false;
		if(pathStartTime >= 0 && gameTime > pathStartTime)
		{
			if(gameTime <= pathStartTime + 1200)
			{
				// Stage 7 has no following point, so no path is drawn. The stage is set to 8 so
				// that every point below draws as passed.
				if(stage >= 7)
				{
					stage = 8;
				}
				else
				{
					int fromX = levelParams[(stage - 1) * 12];
					int fromY = levelParams[(stage - 1) * 12 + 1];
					int toX = levelParams[stage * 12];
					int toY = levelParams[stage * 12 + 1];
					// The line grows in proportion to the time since the advance, and reaches the
					// next point at 1200.
					int dx = (toX - fromX) * (gameTime - pathStartTime) / 1200;
					int dy = (toY - fromY) * (gameTime - pathStartTime) / 1200;
					graphics.setColor(10956063);
					graphics.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY,
							50 + fromX + dx, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY + dy);
					graphics.setColor(16711680);
					graphics.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY - 1,
							50 + fromX + dx, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY + dy - 1);
					pathAnimating = true;
				}
			}
			else if(stage <= 7)
			{
				// Once the animation is over, the full segment into the current stage is drawn.
				// This needs a stage of at least 2.
				int fromX = levelParams[(stage - 2) * 12];
				int fromY = levelParams[(stage - 2) * 12 + 1];
				int toX = levelParams[(stage - 1) * 12];
				int toY = levelParams[(stage - 1) * 12 + 1];
				graphics.setColor(10956063);
				graphics.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY, 50 + toX,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + toY);
				graphics.setColor(16711680);
				graphics.drawLine(50 + fromX, ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + fromY - 1, 50 + toX,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + toY - 1);
			}
		}

		// Draw the stage points and the marker on the current one.
		for(int i = 0; i < 7; i++)
		{
			int pointX = 50 + levelParams[i * 12];
			int pointY = ((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + levelParams[i * 12 + 1];
			if(i == stage - 1 && !pathAnimating)
				drawFrame(animFrame, pointX, pointY, 3, 0);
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

		if(levelMenuOpen)
		{
			if(highestLevel > 1)
			{
				drawConfirmPrompt();
			}
			else if(highestLevel == 0)
			{
				drawOutlinedText(0, labels[75], 104,
						((162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) * 3 >> 1) + 100
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2 + 13
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2) / 2 + getFontHeight(0)
						+ (162 - (100 + getFontHeight(0) + (getFontHeight(0) + 1 & ~1) + 13) >> 2 >> 1), 17);
			}
		}

		if(mapCloseTime == -1 || levelMenuOpen)
			drawSoftKeys(34, 36);
	}


  private static final class Cell {
    public int special;
    public int kind;
    public int stateFlags;
    public int frame;
    public int pixelX;
    public int pixelY;
    public int timer;
    public int endFrame;
  }

  private static void drawDropItems() {
    for (int i = 0; i < 8; i++)
      if (itemTable[i * 9] != 0) {
        // Item positions are fixed point with 18 fractional bits scaled by 15 per cell: x*15>>18
        // turns a stored value into pixels, so 262144 (1<<18) units span 15 pixels, one board
        // cell.
        final int screenX = boardOffsetX + (itemTable[i * 9 + 1] * 15 >> 18);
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
    rightEdgeCol = 8;
    leftEdgeX = -1;
    rightEdgeX = -1;
    boolean animThreshold = false;
    // Animation frames advance at most once per 100 time units, no matter how many ticks pass, and
    // nextItemFrameTime serves as the time of the next frame step.
    if (gameTime > nextItemFrameTime) {
      animThreshold = true;
      nextItemFrameTime = gameTime + 100;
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
          // The boardOffsetX terms cancel, so minX and maxX are relative to the board just as the
          // stored x is; drawDropItems adds boardOffsetX back when drawing.
          int minX = (boardOffsetX + 2 + row * 15 - 1 - boardOffsetX) * 262144 / 15;
          int maxX = (boardOffsetX + 2 + row * 15 + 1 - boardOffsetX) * 262144 / 15;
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

        // Tracks the lowest column holding an item that moves right (rightEdgeCol/rightEdgeX) and one
        // that moves left (leftEdgeCol/leftEdgeX), each with the screen x of the item's centre.
        if (col >= 0) {
          if (itemTable[i * 9 + 3] > 0) {
            if (itemTable[i * 9 + 7] < rightEdgeCol) {
              rightEdgeCol = itemTable[i * 9 + 7];
              rightEdgeX = boardOffsetX + (itemTable[i * 9 + 1] * 15 >> 18)
                + (getFrameWidth(itemTable[i * 9 + 5]) >> 1);
            }
          } else if (itemTable[i * 9 + 3] < 0)
            if (itemTable[i * 9 + 7] < leftEdgeCol) {
              leftEdgeCol = itemTable[i * 9 + 7];
              leftEdgeX = boardOffsetX + (itemTable[i * 9 + 1] * 15 >> 18)
                + (getFrameWidth(itemTable[i * 9 + 5]) >> 1);
            }
        }

        if (itemTable[i * 9 + 6] <= 0)
          itemTable[i * 9] = 0;
      }
    if (leftEdgeCol == 8)
      leftEdgeCol = -1;
    if (rightEdgeCol == 8)
      rightEdgeCol = -1;
  }

  private static void setTimeLimit(final int time) {
    limitTime = time;
    elapsedTime = 0;
    timerRunning = false;
    warningShown = false;
    // A running low-time blink is cancelled when a new limit is set; a ready blink at 101+ is left
    // alone.
    if (blinkStep >= 0 && blinkStep < 12) {
      blinkStep = -1;
      nextBlinkTime = 0;
    }
  }

  private static void startLivesBlink() {
    blinkStep = 101;
    nextBlinkTime = gameTime;
  }

  private static int getRemainingSeconds() {
    int remain = 0;
    if (limitTime > elapsedTime)
      remain = (limitTime - elapsedTime) / 100;
    return remain;
  }

  private static void updateLevelTimer() {
    if (timerRunning)
      elapsedTime += timeStep;
    int target = 0;
    int next = limitTime - elapsedTime;
    if (limitTime != 0 && next > 0) {
      // The bar height is 104 pixels at full time and is held at 2 or more while any time is left,
      // so it does not vanish before time runs out.
      target = 104 * next / limitTime;
      if (target < 2)
        target = 2;
    }
    if (timeBarHeight != target) {
      // Eases timeBarHeight 1/8 of the way toward target each tick; e.g. cursor 50, target 10 gives
      // (350+10)>>3=45. If rounding would leave it unmoved it steps by 1, so it always arrives.
      next = timeBarHeight * 7 + target >> 3;
      if (next == timeBarHeight)
        next += target > timeBarHeight ? 1 : -1;
      timeBarHeight = next;
    }
    // Warns once when under 30000 units (30 s at /100 per second) remain; warningShown is set only
    // if queueMessage accepted the text, so a refused message is tried again next tick.
    if (limitTime > 0 && limitTime - elapsedTime < 30000
      && !warningShown && queueMessage(labels[70], 11862331, 5000)) {
      warningShown = true;
      blinkStep = 0;
      nextBlinkTime = gameTime;
    }
    // blinkStep runs as two blink sequences, 0..11 for the low-time warning and 101..112 for
    // "ready", one step per 150 units; any other value stops it at -1. drawControls blinks on the
    // odd steps.
    if (blinkStep >= 0 && gameTime > nextBlinkTime) {
      if (blinkStep >= 101 && blinkStep < 113
        || blinkStep >= 0 && blinkStep < 12) {
        nextBlinkTime = gameTime + 150;
        blinkStep++;
        return;
      }
      blinkStep = -1;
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
    if (blinkStep < 101 || blinkStep >= 113
      || (blinkStep & 1) == 0) {
      int startOffset = 0;
      if (livesLeft > 0)
        startOffset = livesLeft;
      drawDigits(startOffset, 198, 14, 33, 85);
    }

    if (blinkStep < 0 || blinkStep >= 12 || (blinkStep & 1) == 0) {
      setClipRect(0, 122 - timeBarHeight, 208, timeBarHeight);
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
    noticeText = null;
    noticeState = 0;
    noticeTop = 173;
    noticeEndTime = 0;
    noticeSlideEnd = 0;
  }

  private static void hideMessage() {
    if (noticeState != 0 && noticeState != 2) {
      noticeState = 2;
      noticeSlideEnd = gameTime + 300;
    }
  }

  private static boolean queueMessage(final String text, final int color,
      final int duration) {
    // Type 3 means a message is fully shown and waiting for its deadline; a new message is refused
    // then, and accepted in every other state, including while one slides in or out.
    if (noticeState != 3) {
      noticeText = text;
      noticeHeight = getFontHeight(1024) + 5;
      noticeState = 1;
      noticeEndTime = gameTime + duration;
      noticeColor = color;
      noticeSlideEnd = gameTime + 300;
      return true;
    }
    return false;
  }

  private static boolean hasMessage() {
    boolean has = false;
    if (noticeState != 0 && noticeText != null)
      has = true;
    return has;
  }

  private static void updateMessage() {
    if (currentScore != displayedScore) {
      // Moves the shown counter a quarter of the way to the real one each tick, with at least a
      // 1-step move so it cannot stall short of the target.
      displayedScore = displayedScore * 3 + currentScore >> 2;
      if (displayedScore < currentScore)
        displayedScore += 1;
      if (displayedScore > currentScore)
        displayedScore -= 1;
    }
    if (noticeState == 1) {
      // Type 1 slides the box up over 300 units from noticeSlideEnd; when remain reaches 0 it is
      // fully up and switches to type 3. Type 2 slides it down the same way and then clears it.
      int remain = noticeHeight * (noticeSlideEnd - gameTime) / 300;
      if (remain <= 0) {
        remain = 0;
        noticeState = 3;
      }
      noticeTop = 173 - (noticeHeight - remain);
      return;
    }
    if (noticeState == 2) {
      int remain = noticeHeight * (noticeSlideEnd - gameTime) / 300;
      if (remain <= 0) {
        remain = 0;
        noticeState = 0;
        noticeText = null;
      }
      noticeTop = 173 - remain;
      return;
    }
    // The hide starts only after the message has fully risen (type 3) and its deadline has passed.
    if (gameTime > noticeEndTime && noticeState == 3)
      hideMessage();
  }

  private static void drawCounterBox(int x, final int y,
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
      drawCounterBox(79, 173, 50);
      if (!right)
        drawCounterBox(2, 173, 20);
    }

    if (show)
      drawFrame(248, 206, 172, 40, 0);

    if (right)
      drawFrame(249, 2, 172, 36, 0);
  }

  private static void drawStatusBar(final boolean compact) {
    if (!compact) {
      int tens = 1 + (level - 1) / 5;
      drawDigits(tens, 4, 171, 36, 73);
      graphics.setColor(13421772);
      graphics.drawLine(10, 168, 13, 168);
      drawDigits(1 + (level - 1) % 5, 14, 171, 36, 73);
    }

    drawDigits(displayedScore, 104, 171, 33, 73);

    if (noticeState != 0 && noticeText != null) {
      int w = measureText(1024, noticeText) + 24;
      drawPanelRow(104 - (w >> 1), noticeTop, w, 173 - noticeTop);
      graphics.setColor(15785134);
      graphics.drawLine(104 - (w >> 1) + 4, noticeTop, 104
        + (w >> 1) - 4, noticeTop);
      outlineColor = 16641400;
      graphics.setColor(noticeColor);
      drawOutlinedText(1024, noticeText, 104, noticeTop + 4,
        17);
    }
  }

  private static void updateEvents() {
    // introTextTime is set just before now so the block below runs on this same tick.
    if (needsRelayout && introTextTime == 0)
      introTextTime = gameTime - 1;

    final int setIdx = 1 + (level - 1) / 5;

    if (introTextTime > 0 && gameTime > introTextTime) {
      final String text = labels[78 + setIdx - 1];
      int panelY = 120;
      // levelParams holds 12 ints per level set; index 2 is the horizon y. A horizon above 43
      // pushes the text panel down by the same amount, the shift drawStageIntro applies as offY.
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
      introTextTime = 0;
      needsRelayout = false;
    }

    if (gameTime > nextEventTime)
      if (setIdx == 6) {
        if (boltTopX < 0) {
          int offset;
          // The bolt's top x lies 26..78 or 130..182 (even or odd offset picks the side), staying
          // off the middle, and it stays lit 500 units before a 2000..9999 gap.
          if (((offset = randomNonNegative() % 52) & 1) == 0)
            boltTopX = 78 - offset;
          else
            boltTopX = 130 + offset;
          boltBottomX = boltTopX - 52 + randomNonNegative() % 104;
          nextEventTime = gameTime + 500;
        } else {
          boltTopX = -1;
          nextEventTime = gameTime + 2000 + randomNonNegative() % 8000;
        }
      } else if (setIdx == 7) {
        // The phase runs over 172 steps as a triangle wave, with longer pauses at the extremes 0
        // and 86; drawStageIntro folds it into 0..86 and sways the beams by ±43.
        eventStep = (eventStep + 1) % 172;
        if (eventStep == 0 || eventStep == 86)
          nextEventTime = gameTime + 1600;
        else
          nextEventTime = gameTime + 200;
      }

    updateSprites();
  }

  private static void drawStageIntro() {
    final int setIdx = 1 + (level - 1) / 5;
    int offY = 0;

    if (fullRedraw)
      drawSoftKeys(32, 36);

    int panelY = levelParams[(setIdx - 1) * 12 + 2];
    if (panelY < 43) {
      offY = 43 - panelY;
      panelY = 43;
    }

    final int topC = levelParams[(setIdx - 1) * 12 + 3];
    final int botC = levelParams[(setIdx - 1) * 12 + 4];
    final int dark = levelParams[(setIdx - 1) * 12 + 7];

    if (setIdx == 6 && boltTopX >= 0) {
      fillGradient(0, 0, 208, panelY, levelParams[65] + 527376,
        levelParams[66] + 527376, panelY >> 3);
      drawLightning(boltTopX, 0, boltBottomX, panelY - 1, 8, 8, true);
      if ((boltTopX & 0x3) == 0)
        drawLightning(208 - boltTopX, 0, 208 - boltBottomX,
          panelY - 1, 8, 8, true);
    } else
      drawLevelBar(setIdx, 0, panelY);

    fillGradient(0, panelY, 208, 173 - panelY, topC, botC,
      16);

    drawSprites(0);

    if (setIdx == 7) {
      graphics.setColor(15334082);
      int i;
      if (eventStep > 86)
        i = 172 - eventStep;
      else
        i = eventStep;

      int wing = i - 43;
      fillTriangle(107, 22, 208, 14 + wing, 208, 30
        + wing);
      fillTriangle(101, 22, 0, 14 - wing, 0, 30 - wing);
    }

    runDrawCommands(0, offY, levelParams[(setIdx - 1) * 12 + 9],
      firstDraw);
    firstDraw = false;
    drawSprites(2);
    drawFooter(false, true, true);

    if (introTextTime == 0) {
      graphics.setColor(dark);
      drawText(textFont, anchorX, anchorY, scrollLine);
      if (scrollLine > 0 || scrollLine < maxScroll) {
        boolean left = false;
        if (scrollLine > 0)
          left = true;
        boolean right = false;
        if (scrollLine < maxScroll)
          right = true;
        drawScrollArrows(left, right);
      }
    }
  }

  private static void resetEvents() {
    stageEnd = -1;
    introTextTime = gameTime + 1000;
    nextEventTime = gameTime + 1000 + 100;
    eventStep = 43;
    boltTopX = -1;
    boltBottomX = -1;
    firstDraw = true;
  }

  private static boolean hasStageDeadline() {
    boolean ended = false;
    if (stageEnd != -1 && gameTime > stageEnd)
      ended = true;
    return ended;
  }

  private static void stopStage() {
    introTextTime = -1;
    stageEnd = gameTime;
    clearAllSprites();
  }

  private static void handleIntroKey(final int keyCode) {
    // Skipping is blocked in dialogState 1 and 3.
    if (keyMatches(keyCode, 327686)
      && dialogState != 1 && dialogState != 3)
      stopStage();

    if (isKeyHeld(131104) && scrollLine > 0)
      handleScroll(4);

    if (isKeyHeld(131106) && scrollLine < maxScroll)
      handleScroll(2);
  }

  private static void handleIntroTouch(final int gameAction) {
    if (keyMatches(gameAction, 97)) {
      if (isLeftSoftKeyTap() && dialogState != 1 && dialogState != 3)
        stopStage();

      if (isDpadPressed(2) && scrollLine > 0)
        handleScroll(4);

      if (isDpadPressed(3) && scrollLine < maxScroll)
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
    levelDataPending = true;
    cells = null;
    cellFlags = null;
    computeBoardBounds();
    levelGroup = -1;
    // This must come before loadLevelState, which reads levelParams through the drawing and event
    // code.
    levelParams = readIntArray(0, 910, 1276, (int[]) null);
    releaseEntities();
    releaseSprites();
    releaseScorePops();
    releaseCargo();
    freeSlots();
    seenMessages = 0;
    releaseParticles();
  }

  private static void loadLevelState() {
    if (levelDataPending) {
      levelData = readShortArray(0, 0, 910, (short[]) null);
      levelDataPending = false;
    }

    messageType = -1;
    sweepDiagonal = -1;
    scanPhase = 0;
    swapApplied = false;
    clearHintPending = true;
    displayedScore = 0;
    swapInProgress = false;
    matchCheckPending = false;
    selectedCell = -1;
    removing = false;
    chainCount = 0;
    firstFilledCol = 0;
    lastFilledCol = 7;
    cursorRow = 4;
    cursorCol = 4;

    // Cells and flags survive between rounds and are only allocated after initLevelState or
    // releaseLevelState has cleared them. 64 board cells use index col*8+row; cell 64 is an extra
    // slot.
    if (cells == null) {
      cells = new Cell[65];
      for (int i = 0; i < 65; i++) {
        cells[i] = new Cell();
        cells[i].stateFlags = STATE_BLOCKED;
      }
    }

    if (cellFlags == null)
      cellFlags = new short[64];

    initLevelMap();
    initScorePops();
    initEntities();
    initCargo();
    allocateSlots();

    timeBarHeight = 0;
    resetDialog();
    initSprites();
    popupMessageId = -1;
    clearMessage();
    initParticles();
  }

  private static void releaseLevelState() {
    // Only the 64 board cells are cleared here; the array itself is dropped just after.
    for (int i = 0; i < 64; i++)
      cells[i] = null;

    cells = null;
    cells = null;
    cellFlags = null;
    cellFlags = null;
    clearScorePops();
    freeSlots();
    clearSpriteState();
    clearParticles();
  }

  private static void computeBoardBounds() {
    boardPixelWidth = 202;
    if (boardPixelWidth > 208)
      boardPixelWidth = 208;

    // With the fixed width of 202 the else branch always runs: spare is 60, so boardOffsetX =
    // 104-101+30 = 33.
    if (142 > boardPixelWidth) {
      boardOffsetX = -2;
    } else {
      int spare;
      if ((spare = boardPixelWidth - 142) < 0)
        spare = 0;
      boardOffsetX = 104 - (boardPixelWidth >> 1) + spare / 2;
    }

    if (boardOffsetX < 0)
      boardOffsetX = 0;
  }

  private static void updateLevelIndex() {
    levelGroup = 1 + (level - 1) / 5;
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

  private static int countVertical(final int col, final int row) {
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

  private static int countHorizontal(final int col, final int row) {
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
    cells[idx].stateFlags = 1024;
    cells[idx].timer = gameTime + 100;

    // Specials 3..5 take their own kinds 7..9, so they never equal a normal gem's kind; they get a
    // 3-frame animation range and a 100-unit scale-up.
    if (value == 3) {
      cells[idx].kind = 7;
      cells[idx].frame = 144;
      cells[idx].endFrame = 141;
    } else if (value == 4) {
      cells[idx].kind = 8;
      cells[idx].frame = 152;
      cells[idx].endFrame = 149;
    } else if (value == 5) {
      cells[idx].kind = 9;
      cells[idx].frame = 160;
      cells[idx].endFrame = 157;
    }
  }


    private static void addScore(int amount) {
        if (saveData[7] == 1) {
            amount = amount * 150 / 100;
        }
        // Scores are scaled by 150/100 first, so with saveData[7] == 1 an award of 700 adds 1050.
        int newScore = currentScore + amount;
        // Each crossing of a 250000 boundary adds one unlocked level. From 249900, adding 300
        // gives 250200, so 250200/250000 = 1 > 0 and startLivesBlink runs once. A single award
        // crossing two boundaries still counts only once.
        if (newScore / 250000 > currentScore / 250000) {
            livesLeft++;
            startLivesBlink();
        }
        currentScore = newScore;
    }

    private static void refillCell(int row, int col) {
        int kind;
        int pick;
        int i;
        int idx = row * 8 + col;
        // Up to ten tries to place a gem that does not already complete a line
        for (int attempt = 0; attempt < 10; attempt++) {
            kind = 0;
            // A special (kind 1 or 2) is placed only when bonuses remain, the column is enabled by
            // bit col of the level's fifth data word, and either 60 s have passed since the last
            // one, the limit is near, or allCollected() holds.
            if (rowBonus + colBonus > 0 && (
                    gameTime > lastMoveTime + 60000
                            || lastMoveTime + 60000 > limitTime
                            || allCollected()) && (levelData[(level - 1) * 13 + 4] & 1 << col) != 0) {
                // pick ends at the first row from the top of this column without the 0x10 cell
                // flag, or 8 if every row has it.
                for (pick = 0; pick < 8; pick++) {
                    if ((cellFlags[pick * 8 + col] & 0x10) == 0) break;
                }
                if (row == pick) {
                    // Stops at the first special below this cell. Only when none is found (i
                    // reaches 64) may another special go here, so a column never holds two.
                    for (i = (row + 1) * 8 + col; i < 64; i += 8) {
                        if (cells[i].special >= 1 && cells[i].special <= 2) break;
                    }
                    if (i >= 64) {
                        if (rowBonus > 0) {
                            rowBonus--;
                            kind = 2;
                        } else {
                            colBonus--;
                            kind = 1;
                        }
                        lastMoveTime = gameTime;
                    }
                }
            }

            cells[idx].timer = 0;
            cells[idx].special = kind;
            cells[idx].stateFlags = 0;
            if (kind == 0) {
                pick = randomKind();
                cells[idx].kind = pick;
                // Resting Y follows the gem slot. Slots 0-2 give 30, 38, 46; slot 3 and up start
                // again at 105, so slot 4 gives 113.
                cells[idx].frame = pick < 3 ? FRAME_BLOCK_START + 8 * pick : 105 + 8 * (pick - 3);
                cells[idx].endFrame = cells[idx].frame;
            } else if (kind == 1) {
                cells[idx].kind = 11;
                cells[idx].frame = 18;
                cells[idx].endFrame = 18;
            } else if (kind == 2) {
                cells[idx].kind = 10;
                cells[idx].frame = 17;
                cells[idx].endFrame = 17;
            }
            // The attempt is kept when it forms no run of 3 in either direction, or in gameState
            // mode 1. After ten failed tries the last attempt stays, even if it matches.
            if (gameState == 1 || countHorizontal(row, col) < 3 && countVertical(row, col) < 3) {
                return;
            }
        }
    }

    private static int triggerBomb(int row, int col) {
        int count = 0;
        int delay = 100;
        // The bomb cell counts as the first removal. Each other row then gets at most one random
        // plain gem, each delayed a further 100 ms.
        scheduleRemoval(row * 8 + col, 100, true);
        count++;
        for (int otherRow = 0; otherRow < 8; otherRow++) {
            int tries = 10;
            if (otherRow != row) {
                int otherCol;
                do {
                    otherCol = randomNonNegative() % 8;
                } while ((cells[otherRow * 8 + otherCol].special != 0
                        || (cellFlags[otherRow * 8 + otherCol] & 0x10) != 0) && tries-- > 0);
                if (cells[otherRow * 8 + otherCol].special == 0
                        && (cellFlags[otherRow * 8 + otherCol] & 0x10) == 0) {
                    delay += 100;
                    scheduleRemoval(otherRow * 8 + otherCol, delay, true);
                    count++;
                }
            }
        }
        queueScorePop(row, col, 3000);
        addScore(3000);
        return count;
    }

    private static int clearHorizontal(int row, int col) {
        int count = 0;
        if (scheduleRemoval(row * 8 + col, 0, true)) {
            count++;
        }
        int rightDelay = 54;
        for (int c = col + 1; c < 8; c++) {
            int idx = row * 8 + c;
            // Both sweeps stop at a special or a 0x10 cell. Cells already flagged 0x200 are passed
            // over but do not end the sweep.
            if (cells[idx].special >= 1 && cells[idx].special <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].stateFlags & STATE_BLOCKED) == 0 && scheduleRemoval(idx, rightDelay, true)) {
                count++;
            }
            // Delays grow outward: 54, 272, 490 ms, so the clear spreads out from the source cell.
            rightDelay += 218;
        }
        int leftDelay = 54;
        for (int c = col - 1; c >= 0; c--) {
            int idx = row * 8 + c;
            if (cells[idx].special >= 1 && cells[idx].special <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].stateFlags & STATE_BLOCKED) == 0 && scheduleRemoval(idx, leftDelay, true)) {
                count++;
            }
            leftDelay += 218;
        }
        queueScorePop(row, col, 700);
        addScore(700);
        chainCount += count;
        return count;
    }

    private static int clearCross(int row, int col) {
        int count = 0;
        if (scheduleRemoval(row * 8 + col, 0, true)) {
            count++;
        }
        int downDelay = 54;
        for (int r = row + 1; r < 8; r++) {
            int idx = r * 8 + col;
            if (cells[idx].special >= 1 && cells[idx].special <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].stateFlags & STATE_BLOCKED) == 0 && scheduleRemoval(idx, downDelay, true)) {
                count++;
            }
            downDelay += 218;
        }
        int upDelay = 54;
        for (int r = row - 1; r >= 0; r--) {
            int idx = r * 8 + col;
            if (cells[idx].special >= 1 && cells[idx].special <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].stateFlags & STATE_BLOCKED) == 0 && scheduleRemoval(idx, upDelay, true)) {
                count++;
            }
            upDelay += 218;
        }
        int rightDelay = 54;
        for (int c = col + 1; c < 8; c++) {
            int idx = row * 8 + c;
            if (cells[idx].special >= 1 && cells[idx].special <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].stateFlags & STATE_BLOCKED) == 0 && scheduleRemoval(idx, rightDelay, true)) {
                count++;
            }
            rightDelay += 218;
        }
        int leftDelay = 54;
        for (int c = col - 1; c >= 0; c--) {
            int idx = row * 8 + c;
            if (cells[idx].special >= 1 && cells[idx].special <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].stateFlags & STATE_BLOCKED) == 0 && scheduleRemoval(idx, leftDelay, true)) {
                count++;
            }
            leftDelay += 218;
        }
        queueScorePop(row, col, 1000);
        addScore(1000);
        chainCount += count;
        return count;
    }

    private static int markMatches() {
        int total = 0;
        int longest = 0;
        for (int row = 0; row < 8; row++) {
            int runStart = 1;
            for (int col = 1; col < 9; col++) {
                if (col < 8 && matchesCell(row, col, row, col - 1)) {
                    runStart++;
                    continue;
                }
                if (runStart >= 3) {
                    int idx;
                    // The run ends at col-1, so power starts at its third cell from the right. A
                    // cell carrying 0x2000 (set by copyCell, i.e. just moved) becomes the power
                    // cell instead.
                    int power = (idx = row * 8 + (col - 1)) - 2;
                    for (int count = 0; count < runStart; count++) {
                        if ((cells[idx].stateFlags & 0x2000) != 0) power = idx;
                        scheduleRemoval(idx, 100, false);
                        idx--;
                    }
                    // A run of 4 marks the power cell 0x400. A run of 5 or more marks it
                    // 0x100|0x200.
                    if (runStart == 4) cellFlags[power] |= 0x400;
                    if (runStart >= 5) cellFlags[power] |= 0x100 | 0x200;
                    if (runStart > longest) longest = runStart;
                    total += runStart;
                    // Score is 50 per cell beyond two: 50 for 3, 100 for 4, 150 for 5.
                    int score = 50 * (runStart - 2);
                    // Spark sits at the middle of the run. A run of 3 ending at col-1=4 gives
                    // col-(4>>1)=3.
                    queueScorePop(row, col - (runStart + 1 >> 1), score);
                    addScore(score);
                }
                runStart = 1;
            }
        }
        for (int col = 0; col < 8; col++) {
            int runStart = 1;
            for (int row = 1; row < 9; row++) {
                if (row < 8 && matchesCell(row, col, row - 1, col)) {
                    runStart++;
                    continue;
                }
                if (runStart >= 3) {
                    int idx;
                    // Going up a column the step is 8, so -16 is the third cell from the bottom of
                    // the run.
                    int power = (idx = (row - 1) * 8 + col) - 16;
                    for (int count = 0; count < runStart; count++) {
                        if ((cells[idx].stateFlags & 0x2000) != 0) power = idx;
                        scheduleRemoval(idx, 100, false);
                        idx -= 8;
                    }
                    if (runStart == 4) cellFlags[power] |= 0x400;
                    if (runStart >= 5) cellFlags[power] |= 0x100 | 0x200;
                    if (runStart > longest) longest = runStart;
                    total += runStart;
                    int score = 50 * (runStart - 2);
                    queueScorePop(row - (runStart + 1 >> 1), col, score);
                    addScore(score);
                }
                runStart = 1;
            }
        }
        if (longest == 3) pendingSound = 0;
        if (longest == 4) pendingSound = 1;
        if (longest >= 5) pendingSound = 2;
        // The 0x2000 marks only steer the power cell during this scan. They are cleared so later
        // scans do not read them.
        for (int i = 0; i < 64; i++) cells[i].stateFlags &= ~0x2000;
        return total;
    }

    private static boolean scheduleRemoval(int idx, int delay, boolean played) {
        // A played removal still tags 0x4000 on a cell that is already pending or resolving, so
        // resolveCell spawns its particles.
        if (played && (cells[idx].stateFlags & 0x140) != 0) {
            cells[idx].stateFlags |= 0x4000;
        }
        // Returns false if the cell is already pending, resolving or flagged 0x400. This keeps
        // overlapping clears from counting a cell twice.
        if ((cells[idx].stateFlags & 0x5c0) != 0) return false;
        if ((cells[idx].stateFlags & 4) != 0) {
            setTileSelected(idx, false);
            cells[idx].stateFlags &= ~STATE_SELECTED;
            if (selectedCell == idx) selectedCell = -1;
        }
        // Setting the whole word drops every earlier flag, including the selection bits cleared
        // above.
        cells[idx].stateFlags = 0x100;
        if (played) cells[idx].stateFlags |= 0x4000;
        cells[idx].timer = gameTime + delay;
        removing = true;
        return true;
    }

    private static int processPending() {
        int count = 0;
        for (int i = 0; i < 64; i++) {
            if ((cells[i].stateFlags & 0x100) != 0 && gameTime >= cells[i].timer) {
                resolveCell(i);
                count++;
            }
        }
        // Plays one sound per batch, chosen by the longest run from markMatches. -1 means nothing
        // is queued.
        if (pendingSound >= 0) {
            if (pendingSound == 0) {
                playSound(0, 1);
            } else if (pendingSound == 1) {
                playSound(1, 1);
            } else if (pendingSound == 2) {
                playSound(2, 1);
            }
            pendingSound = -1;
        }
        // A chain of 12 or more removals turns the last picked cell into a pending power cell.
        if (chainCount >= 12 && lastPickedCell >= 0) {
            cellFlags[lastPickedCell] |= 0x100 | 0x400;
            lastPickedCell = -1;
        }
        return count;
    }

    private static void resolveCell(int idx) {
        // Cells already resolving (0x40) or falling (0x20) are not resolved again.
        if ((cells[idx].stateFlags & 0x40) != 0) return;
        if ((cells[idx].stateFlags & STATE_LANDING) != 0) return;
        if (cells[idx].special == 4) {
            clearHorizontal(idx / 8, idx % 8);
            spawnRowSweep(idx / 8, idx % 8);
        } else if (cells[idx].special == 3) {
            clearCross(idx / 8, idx % 8);
            spawnCrossSweep(idx / 8, idx % 8);
        } else if (cells[idx].special == 5) {
            triggerBomb(idx / 8, idx % 8);
        }
        if ((cells[idx].stateFlags & 0x4000) != 0) {
            // Played removals last 400 ms and throw particles from the cell centre. Other removals
            // last 200 ms.
            cells[idx].stateFlags = 0x40 | 0x4000;
            cells[idx].timer = gameTime + 400;
            spawnParticles(boardOffsetX + 2 + idx % 8 * 15 + 7,
                    2 + idx / 8 * 15 + 7, 10, 1000, 0);
        } else {
            cells[idx].stateFlags = 0x40;
            cells[idx].timer = gameTime + 200;
        }
        // Specials keep their fixed Y. Other kinds get their slot Y plus 6.
        if (cells[idx].special >= 1 && cells[idx].special <= 2) return;
        if (cells[idx].special == 0) {
            cells[idx].frame = (cells[idx].kind < 3
                    ? FRAME_BLOCK_START + 8 * cells[idx].kind : 105 + 8 * (cells[idx].kind - 3)) + 6;
        } else {
            cells[idx].frame = (cells[idx].kind < 3
                    ? FRAME_BLOCK_START + 8 * cells[idx].kind : 105 + 8 * (cells[idx].kind - 3)) + 6;
        }
        cells[idx].endFrame = cells[idx].frame + 2 - 1;
    }

    private static void damageCell(int idx, boolean instant) {
        // The low byte of cellFlags is the hit count. A cell at zero takes no damage.
        if ((cellFlags[idx] & 0xFF) <= 0) return;
        int col = idx % 8;
        int row = idx / 8;
        launchCargo(boardOffsetX + 2 + 15 * col + 7,
                2 + 15 * row + 7, 2);
        // An instant hit clears bits 0-1, which zeroes a count of at most 3. Otherwise one hit is
        // taken.
        if (instant) cellFlags[idx] &= ~(0x01 | 0x02);
        else cellFlags[idx]--;
        // Once 10 or fewer targets remain, the deadline is pushed 25 s ahead on every hit.
        if (targetCount - collectedCount <= 10) reminderTime = gameTime + 25000;
        if ((cellFlags[idx] & 0xFF) != 0) return;
        if (++collectedCount < targetCount) {
            int pattern = levelData[(level - 1) * 13]
                    + levelData[(level - 1) * 13 + 1];
            boolean trigger = false;
            if (pattern == 1) {
                // Integer percent thresholds. With targetCount 25, pattern 2 triggers at 7 and 15.
                trigger = collectedCount == 50 * targetCount / 100;
            } else if (pattern == 2) {
                trigger = collectedCount == 30 * targetCount / 100
                        || collectedCount == 60 * targetCount / 100;
            }
            if (trigger) {
                // Each trigger moves one unit from heldRowBonus to rowBonus, or else from
                // heldColBonus to colBonus.
                if (heldRowBonus > 0) {
                    heldRowBonus--;
                    rowBonus++;
                } else if (heldColBonus > 0) {
                    heldColBonus--;
                    colBonus++;
                }
            }
        }
    }

    private static void copyCell(int target, int source) {
        cells[target].special = cells[source].special;
        cells[target].kind = cells[source].kind;
        cells[target].stateFlags = cells[source].stateFlags;
        cells[target].frame = cells[source].frame;
        cells[target].pixelX = cells[source].pixelX;
        cells[target].pixelY = cells[source].pixelY;
        cells[target].timer = cells[source].timer;
        cells[target].endFrame = cells[source].endFrame;
        // 0x2000 marks the cell as just moved so markMatches prefers it as the power cell.
        cells[target].stateFlags |= 0x2000;
        if (selectedCell == source) selectedCell = target;
    }

    // Slot 64 serves as scratch space for the exchange
    private static void swapCells(int a, int b) {
        copyCell(64, a);
        copyCell(a, b);
        copyCell(b, 64);
    }

    private static void dropGems() {
        for (int row = 7; row >= 0; row--) {
            int slideX = boardOffsetX + 2;
            for (int col = 0; col < 8; col++) {
                boolean collapse = false;
                // Only columns holding a 0x80 cell in this row are collapsed, working from that
                // row upward.
                if ((cells[row * 8 + col].stateFlags & 0x80) != 0) {
                    collapse = true;
                }
                if (!collapse) {
                    slideX += 15;
                    continue;
                }
                int slideY = 2;
                int source = row - 1;
                int moved = 0;
                for (int target = row; target >= 0; target--) {
                    // Cells flagged 0x10 in cellFlags are fixed. They are neither filled nor taken
                    // as a source.
                    if ((cellFlags[target * 8 + col] & 0x10) != 0) continue;
                    int idx = target * 8 + col;
                    int offset = 15;
                    while (source >= 0 && (
                            (cellFlags[source * 8 + col] & 0x10) != 0 ||
                                    (cells[source * 8 + col].stateFlags & 0x80) != 0
                    )) {
                        offset += 15;
                        source--;
                    }
                    int deferred;
                    if (source >= 0) {
                        copyCell(idx, source * 8 + col);
                        deferred = 0;
                        moved++;
                    } else {
                        refillCell(target, col);
                        // Each new gem starts one gap higher above the board. slideY falls by 15
                        // per skipped cell.
                        slideY -= offset;
                        cells[idx].pixelX = slideX;
                        cells[idx].pixelY = slideY;
                        // new gems wait behind the ones that fall from inside the board
                        deferred = moved * 150;
                    }
                    cells[idx].stateFlags &= ~STATE_BLOCKED;
                    if ((cells[idx].stateFlags & 0x1000) != 0) {
                        setTileBlink(idx, false);
                    }
                    cells[idx].stateFlags |= STATE_LANDING;
                    cells[idx].timer = gameTime
                            + (target - source) * 150 + deferred;
                    tilesFalling = true;
                    if (cells[idx].special >= 1 && cells[idx].special <= 2) {
                        // A special that lands with only fixed cells below it has reached the
                        // bottom, which uses up one remaining hit.
                        int gap = target + 1;
                        while (gap < 8 && (cellFlags[gap * 8 + col] & 0x10) != 0) {
                            gap++;
                        }
                        if (gap == 8) remainingHits--;
                    }
                    source--;
                }
                slideX += 15;
            }
        }
    }

    private static void activateSpecials() {
        for (int col = 0; col < 8; col++) {
            int row = 7;
            // Finds the lowest cell in the column that is not fixed. A special resting there gets
            // fired.
            while (row >= 0 && (cellFlags[row * 8 + col] & 0x10) != 0) {
                row--;
            }
            if (row < 0) continue;
            int idx = row * 8 + col;
            if (cells[idx].special != 1 && cells[idx].special != 2) continue;
            if ((cells[idx].stateFlags & STATE_BLOCKED) != 0) continue;
            int startX = boardOffsetX + 2 + col * 15 + 7;
            int endY = 122;
            // If it cannot be dropped now, the special stays for a later pass.
            if (!dropSpecial(startX, endY, cells[idx].frame)) continue;
            cells[idx].stateFlags = 0x40 | STATE_BLOCKED;
            cells[idx].timer = gameTime + 400;
            removing = true;
            if (levelData[(level - 1) * 13]
                    + levelData[(level - 1) * 13 + 1] <= 1 || remainingHits <= 0) {
                continue;
            }
            boolean others = false;
            int target;
            for (target = 0; target < 64; target++) {
                if (idx != target) {
                    if (cells[target].special >= 1 && cells[target].special <= 2) {
                        others = true;
                        break;
                    }
                }
            }
            // When no other special exists, target ends at 64, giving row 8 and column 0.
            int targetCol = target % 8;
            int targetRow = target / 8;
            showMessage(93, others, boardOffsetX + 2 + targetCol * 15,
                    2 + targetRow * 15);
        }
    }

    private static void updatePointer() {
        if (isKeyHeld(97)) {
            // With key 97 held, the pointer picks the cell, 15 px per cell. Otherwise the keyboard
            // cursor does.
            int col = (pointerX - (boardOffsetX + 2)) / 15;
            int row = (pointerY - 2) / 15;
            int idx = row * 8 + col;
            // Only a pointer over the grid picks a cell.
            if (pointerX >= boardOffsetX + 2 && pointerY >= 2 && col < 8 && idx < 64) {
                setTileBlink(idx, true);
            }
        } else {
            setTileBlink(cursorRow * 8 + cursorCol, true);
        }
        if (gameTime > nextSweepTime) {
            boolean done = false;
            if (sweepDiagonal == -1) sweepDiagonal = 0;
            if (scanPhase == 0) {
                int col = 0;
                int row = sweepDiagonal;
                // Walks the anti-diagonal row+col == sweepDiagonal, skipping cells off the board.
                while (row >= 0) {
                    if (row < 8 && col < 8) {
                        setTileBlink(row * 8 + col, true);
                    }
                    row--;
                    col++;
                }
                if (sweepDiagonal == 63) done = true;
            }
            if (done) {
                // Every 60 ms one more diagonal is swept. After the sweep the next one waits 25 s.
                nextSweepTime = gameTime + 25000;
                sweepDiagonal = -1;
                scanPhase = 0;
            } else {
                nextSweepTime = gameTime + 60;
                sweepDiagonal++;
            }
        }
    }


    private static void updateBoard() {
        boolean hasLocked = false;
        boolean dropping = false;
        boolean specialTurned = false;
        int settledCount = 0;
        int swapIndex = -1;
        removing = false;
        swapInProgress = false;
        if (gameTime > bonusDeadline) {
            bonusDeadline = gameTime + 500;
        }
        for (int index = 0; index < 64; index++) {
            int timeLeft = cells[index].timer - gameTime;
            if ((cells[index].stateFlags & STATE_LANDING) != 0) {
                if (timeLeft < 0) {
                    cells[index].stateFlags &= ~STATE_LANDING;
                    if (cells[index].special < 3 || cells[index].special > 5) {
                        if ((cells[index].stateFlags & 4) == 0) {
                            cells[index].timer = 0;
                        }
                        if (cells[index].special >= 1 && cells[index].special <= 2) {
                            showMessage(89, true, boardOffsetX + 2 + index % 8 * 15, 2 + index / 8 * 15);
                        }
                    }
                } else {
                    tilesFalling = true;
                }
            } else if ((cells[index].stateFlags & STATE_SWAPPING) != 0) {
                if (gameTime > swapEndTime) {
                    matchCheckPending = false;
                    if (swapIndex < 0) {
                        swapIndex = index;
                    } else {
                        // The first cell found with flag 2 waits in swapIndex until the second is
                        // found, and only then does the pair swap. Both cells must carry flag 2 in
                        // the same pass or the first one is never paired.
                        swapCells(index, swapIndex);
                        if ((cells[index].stateFlags & STATE_SELECTED) != 0) {
                            chainCount = 0;
                            lastPickedCell = -1;
                            matchCheckPending = false;
                            int row = index / 8;
                            int col = index % 8;
                            int otherRow = swapIndex / 8;
                            int otherCol = swapIndex % 8;
                            cells[index].stateFlags = 8192;
                            cells[swapIndex].stateFlags = 8192;
                            int type = cells[index].special;
                            int otherType = cells[swapIndex].special;
                            if (type == 4) {
                                scheduleRemoval(index, 100, true);
                                lastPickedCell = index;
                            } else if (type == 3) {
                                scheduleRemoval(index, 100, true);
                                lastPickedCell = index;
                            } else if (type == 5) {
                                scheduleRemoval(index, 100, true);
                            }
                            if (otherType == 4) {
                                scheduleRemoval(swapIndex, 100, true);
                                lastPickedCell = swapIndex;
                            } else if (otherType == 3) {
                                scheduleRemoval(swapIndex, 100, true);
                                lastPickedCell = swapIndex;
                            } else if (otherType == 5) {
                                scheduleRemoval(swapIndex, 100, true);
                            }
                            boolean matched = false;
                            if (markMatches() > 0) {
                                matched = true;
                            }
                            // A swap of two plain tiles that matches nothing is swapped back
                            if (type == 0 && otherType == 0 && (!matched
                                    || (cells[row * 8 + col].stateFlags & 0x1c0) == 0 && (cells[otherRow * 8 + otherCol].stateFlags & 0x1c0) == 0)) {
                                cells[index].stateFlags = STATE_SWAPPING;
                                cells[swapIndex].stateFlags = STATE_SWAPPING;
                                swapEndTime = gameTime + 500;
                                swapInProgress = true;
                                // Clearing swapIndex stops a third flagged cell later in this pass
                                // from pairing with a cell that is already being swapped back.
                                swapIndex = -1;
                            }
                        } else {
                            cells[index].stateFlags = 0;
                            cells[swapIndex].stateFlags = 0;
                            moveDx = 0;
                            moveDy = 0;
                            swapEndTime = 0;
                        }
                    }
                } else {
                    swapInProgress = true;
                }
            } else if ((cells[index].stateFlags & 0x80) != 0) {
                settledCount++;
                int effect;
                // The high byte of cellFlags holds a pending effect. It runs once, when nothing is
                // busy, and is then cleared so only the low byte stays.
                if (!isBusy() && (effect = cellFlags[index] >> 8) != 0) {
                    setCellType(index, effect);
                    dropping = true;
                    cellFlags[index] &= 0xff;
                }
            } else if ((cells[index].stateFlags & 0x40) != 0) {
                removing = true;
                if (gameTime >= cells[index].timer) {
                    boolean timed = false;
                    if ((cells[index].stateFlags & 0x4000) != 0) {
                        timed = true;
                    }
                    damageCell(index, timed);
                    cells[index].stateFlags &= ~0x4040;
                    cells[index].stateFlags |= 0x80;
                    settledCount++;
                    if (cells[index].special == 0 && clearHintPending) {
                        showMessage(86, true, boardOffsetX + 2 + index % 8 * 15, 2 + index / 8 * 15 - 7);
                        clearHintPending = false;
                    }
                } else if (cells[index].special < 1 || cells[index].special > 2) {
                    // First sprite frame of the tile's kind
                    int baseFrame = cells[index].kind < 3 ? FRAME_BLOCK_START + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                    if ((cells[index].stateFlags & 0x4000) != 0) {
                        // Timed clears hide the tile for the last 200 ms. Between 200 and 400 ms
                        // left, they play the two clearing frames, using the time shifted down by
                        // 200.
                        if (timeLeft < 200) {
                            cells[index].frame = -1;
                        } else if (timeLeft < 400) {
                            if (timeLeft > 200) {
                                spawnParticles(boardOffsetX + 2 + index % 8 * 15 + 7, 2 + index / 8 * 15 + 7, 10, 1000, 0);
                            }
                            timeLeft -= 200;
                            int step;
                            // step is 0 in the first 100 ms of the 200 ms window and 1 in the
                            // second. Outside the window the frame is left unchanged.
                            if ((step = 2 * (200 - timeLeft) / 200) >= 0 && step < 2) {
                                if (cells[index].special == 0) {
                                    cells[index].frame = baseFrame + 6 + step;
                                } else {
                                    cells[index].frame = baseFrame + 6 + step;
                                }
                            }
                        }
                    } else {
                        int step;
                        if ((step = 2 * (200 - timeLeft) / 200) >= 0 && step < 2) {
                            if (cells[index].special == 0) {
                                cells[index].frame = baseFrame + 6 + step;
                            } else {
                                cells[index].frame = baseFrame + 6 + step;
                            }
                        }
                    }
                }
            } else if ((cells[index].stateFlags & STATE_FALLING) != 0) {
                if (timeLeft <= 0) {
                    cells[index].stateFlags = STATE_BLOCKED;
                } else if (cells[index].special < 1 || cells[index].special > 2) {
                    int frame = cells[index].kind < 3 ? FRAME_BLOCK_START + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                    if (cells[index].special == 0) {
                        frame += 6;
                    } else {
                        frame += 6;
                    }
                    // Over 1000 ms this gives step 0, then 1, and reaches 2 at flipCycleEnd 0. The
                    // cell then switches to flag 512, so the frame never passes base+7.
                    int step = 2 * (1000 - timeLeft) / 1000;
                    cells[index].frame = frame + step;
                    if (step >= 2) {
                        cells[index].stateFlags = STATE_BLOCKED;
                    }
                }
            } else if ((cells[index].stateFlags & 0x100) != 0) {
                hasLocked = true;
            } else if ((cells[index].stateFlags & 0x400) != 0) {
                dropping = true;
                if (timeLeft <= 0) {
                    // The post-decrement compares the frame before stepping. The frame that equals
                    // endFrame is still drawn, and only the next tick resets the cell.
                    if (cells[index].frame-- == cells[index].endFrame) {
                        cells[index].stateFlags &= ~0x400;
                        cells[index].frame = cells[index].kind < 3 ? FRAME_BLOCK_START + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                        cells[index].endFrame = cells[index].frame + 6 - 1;
                        int messageId = -1;
                        if (cells[index].special == 3) {
                            messageId = 88;
                        } else if (cells[index].special == 4) {
                            messageId = 87;
                        } else if (cells[index].special == 5) {
                            messageId = 92;
                            if (!isMessagePending(92)) {
                                messageId = -1;
                            }
                            // messageId is -1 at this point exactly when message 92 is locked, so
                            // the notice replaces the locked message.
                            if (messageId <= 0) {
                                queueMessage(labels[71], 5292806, 5000);
                            }
                        }
                        if (messageId >= 0) {
                            showMessage(messageId, true, boardOffsetX + 2 + index % 8 * 15, 2 + index / 8 * 15);
                        }
                    }
                    cells[index].timer = gameTime + 100;
                }
            } else if (cells[index].timer != 0 && (cells[index].stateFlags & STATE_LANDING) == 0 && timeLeft <= 0) {
                if ((cells[index].stateFlags & 4) != 0) {
                    cells[index].timer = gameTime + 100;
                } else if (cells[index].special >= 3) {
                    cells[index].timer = gameTime + 100;
                }
                if (cells[index].special < 1 || cells[index].special > 2) {
                    boolean wrapped = false;
                    // The comparison uses the frame before the increment. Once it reaches
                    // endFrame, the frame runs one past and is then reset to the base frame.
                    if (cells[index].frame++ >= cells[index].endFrame) {
                        wrapped = true;
                    }
                    if (wrapped) {
                        int baseFrame = cells[index].kind < 3 ? FRAME_BLOCK_START + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                        if ((cells[index].stateFlags & 0x1000) != 0) {
                            setTileBlink(index, false);
                            cells[index].timer = gameTime + 4000;
                        } else if (cells[index].special == 0 && (cells[index].stateFlags & 4) == 0) {
                            cells[index].timer = 0;
                            cells[index].endFrame = cells[index].frame;
                            // reshuffleTurns 0 means the chain has ended. Setting it to -1 here makes
                            // the match check run only once.
                            if (reshuffleTurns == 0) {
                                reshuffleTurns = -1;
                                matchCheckPending = true;
                            }
                        }
                        cells[index].frame = baseFrame;
                    }
                }
                // Frame base+3 is the midpoint of a special tile's turn. Each counted turn
                // shuffles 8 tiles, and the special flag is dropped on the last turn.
                if (reshuffleTurns > 0 && (cells[index].stateFlags & 4) != 0
                        && cells[index].frame == (cells[index].kind < 3 ? FRAME_BLOCK_START + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3)) + 3) {
                    specialTurned = true;
                    if (reshuffleTurns == 1) {
                        cells[index].stateFlags &= ~4;
                    }
                }
            }
        }
        // The board reacts to one state per tick, in order of priority: chain turns first, then
        // locked cells, then settling, then falling.
        if (reshuffleTurns > 0) {
            if (specialTurned) {
                reshuffleTurns--;
                shuffleCells(8);
            }
            matchCheckPending = false;
        } else if (hasLocked) {
            if (processPending() != 0) {
                matchCheckPending = false;
            }
        } else if (!removing && !dropping && settledCount > 0 && !isBusy()) {
            dropGems();
            matchCheckPending = false;
            lastPickedCell = -1;
        } else if (tilesFalling) {
            matchCheckPending = false;
            if (allTilesSettled()) {
                tilesFalling = false;
                matchCheckPending = true;
                nextHintTime = gameTime + 10000;
            }
        }
        if (gameState == 1) {
            timerRunning = !removing;
            updatePointer();
            if (matchCheckPending) {
                matchCheckPending = false;
                activateSpecials();
                markMatches();
                // If no move is possible after the check, a two-turn reshuffle starts, and every
                // plain tile starts turning (flag 4), which drives the reshuffle turns.
                if (!removing && countMatches(1, false) == 0) {
                    reshuffleTurns = 2;
                    showBanner(2, 1700);
                    for (int index = 0; index < 64; index++) {
                        if (cells[index].special == 0) {
                            setTileSelected(index, true);
                        }
                    }
                }
            }
            // Winning or losing is tested only on a fully idle board, so a clear that is still
            // running can still complete the level.
            if (tilesFalling || removing || hasLocked || reshuffleTurns >= 0 || settledCount > 0 || isBusy() || dropping) {
                resetHint();
                return;
            }
            if (tryFinishLevel()) {
                resetHint();
                setState(3);
                return;
            }
            if (elapsedTime >= limitTime) {
                resetHint();
                setState(4);
                return;
            }
            reportProgress();
            if (hintCellRow < 0 && gameTime > nextHintTime) {
                pickRandomHint();
                hintDeadline = gameTime + 200;
                return;
            }
            if (gameTime > hintDeadline) {
                // The hint icon cycles through frames 54 to 61 at 200 ms each, then pauses for
                // 1600 ms before it repeats.
                if (hintIcon++ == 61) {
                    hintIcon = 54;
                    hintDeadline = gameTime + 1600;
                    return;
                }
                hintDeadline = gameTime + 200;
            }
        }
    }

    private static void reportProgress() {
        if (collectedCount >= targetCount) {
            return;
        }
        boolean reminderDue = false;
        int i = targetCount - collectedCount;
        if (gameTime >= reminderTime) {
            reminderDue = true;
            if (i <= 10) {
                reminderTime += 25000;
            } else {
                // levelData slot 3 is scaled by 1000 and then by 25/100. A value of 40 gives 10000
                // ms. The multiply-by-100-then-divide-by-100 step leaves the value unchanged.
                reminderTime += 25 * (1000 * levelData[(level - 1) * 13 + 3] * 100 / 100) / 100;
            }
            // The deadline is pushed forward so the next reminder comes at least 12 s after this
            // one.
            if (reminderTime < gameTime + 12000) {
                reminderTime = gameTime + 12000;
            }
        }
        if (reminderDue) {
            String message;
            if (i == 1) {
                message = labels[77];
            } else {
                message = replacePlaceholder(labels[76], new StringBuffer().append(i).toString(), 1);
            }
            queueMessage(message, 9906698, 3000);
            // When more than half the target has been collected, the flip animation starts.
            if (2 * collectedCount > targetCount) {
                popsActive = true;
                animStartTime = gameTime;
            }
        }
    }

    private static boolean allCollected() {
        boolean collected = false;
        if (collectedCount >= targetCount) {
            collected = true;
        }
        return collected;
    }

    private static boolean tryFinishLevel() {
        if (allCollected()) {
            // A level is finished only when every target is collected and no hits remain.
            if (remainingHits <= 0) {
                return true;
            }
            if (isMessagePending(91)) {
                int x = 0;
                int y = 0;
                for (int index = 0; index < 64; index++) {
                    if (cells[index].special >= 1 && cells[index].special <= 2) {
                        x = cells[index].pixelX;
                        y = cells[index].pixelY;
                        break;
                    }
                }
                showMessage(91, true, x, y);
                return false;
            }
        } else if (remainingHits <= 0) {
            showMessage(90, false, 0, 0);
        }
        return false;
    }

    private static void initLevel(boolean bReset, int startupDelay) {
        if (level < 1) {
            level = 1;
        }
        targetCount = 0;
        firstFilledCol = 7;
        lastFilledCol = 0;

        int index = 0;
        mineCount = 0;

        // Each level row is 16 bits, two bits per column
        for (int row = 0; row < 8; row++) {
            int shift = 14;
            // Masking with 0xFFFF turns the short into an unsigned 16-bit row.
            // Column 0 is read from the top two bits, starting at shift 14.
            int levelValue = levelData[(level - 1) * 13 + 5 + row] & 0xFFFF;
            for (int col = 0; col < 8; col++) {
                int kind;
                // Code 0 marks a hole, stored as 16. Codes 2 and 3 are mines; on reset they start
                // as 1 and are placed later by placeRandomBomb.
                if ((kind = levelValue >> shift & 3) == 0) {
                    cellFlags[index] = 16;
                } else {
                    if (bReset) {
                        if (kind > 1) {
                            mineCount++;
                        }
                        cellFlags[index] = 1;
                    } else {
                        cellFlags[index] = (short) kind;
                    }

                    targetCount++;
                    // firstFilledCol and lastFilledCol actually track the leftmost and rightmost filled columns.
                    if (col < firstFilledCol) {
                        firstFilledCol = col;
                    }
                    if (col > lastFilledCol) {
                        lastFilledCol = col;
                    }

                    // A negative kind that is unique to each cell keeps empty slots from ever
                    // matching one another.
                    cells[index].kind = -1 - index;
                }
                index++;
                shift -= 2;
            }
        }

        if (bReset) {
            resetCursor();
            // The cursor moves forward in row-major order, wrapping around, until it rests on a
            // cell that is not a hole. At least one non-hole cell must exist or this loop never
            // ends.
            while ((cellFlags[cursorRow * 8 + cursorCol] & 0x10) != 0) {
                if (cursorCol == 7) {
                    cursorRow = (cursorRow + 1) % 8;
                }
                cursorCol = (cursorCol + 1) % 8;
            }
            resetSlots();
            resetParticles();
            clearCargo();
        }

        pendingSound = -1;
        nextSweepTime = gameTime + 25000;
        sweepDiagonal = -1;
        resetHint();

        swapInProgress = false;
        selectedCell = -1;
        collectedCount = 0;
        heldColBonus = levelData[(level - 1) * 13];
        heldRowBonus = levelData[(level - 1) * 13 + 1];
        // Each level record has 13 shorts. Slots 0 and 1 are the two work counts, slot 2 is the
        // number of kinds, slot 3 is the time unit, slot 4 is not read here, and slots 5 to 12 are
        // the eight rows.
        remainingHits = levelData[(level - 1) * 13] + levelData[(level - 1) * 13 + 1];
        lastMoveTime = -60000;
        reshuffleTurns = -1;
        colBonus = 0;
        rowBonus = 0;
        chainCount = 0;
        lastPickedCell = -1;
        spawnTime = gameTime + startupDelay;
        animStartTime = -1;
        popsActive = false;
        firstRun = true;
        warmup = true;
        reminderTime = gameTime + 25 * (1000 * levelData[(level - 1) * 13 + 3] * 100 / 100) / 100;
        if (mineCount > 0) {
            // Mines are spread over about one second, with at most 100 ms between them. For
            // example, 4 mines gives 250, which is capped to 100, and 20 mines gives 50.
            bombDelay = 1000 / mineCount;
            if (bombDelay > 100) {
                bombDelay = 100;
            }
        }
    }

    private static void layoutBoard() {
        int index = 0;

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (cellFlags[index] == 16) {
                    cells[index].stateFlags = STATE_BLOCKED;
                    cells[index].special = -1;
                    cells[index].kind = -1 - index;
                    cells[index].frame = -1;
                } else {
                    refillCell(row, col);
                    // Tiles start above the board and fall into place
                    cells[index].pixelX = boardOffsetX + 2 + col * 15;
                    // Row r starts 61*(8-r) pixels above y 2. Row 0 starts at 2-488 and row 7 at
                    // 2-61, so lower rows have less distance to fall.
                    cells[index].pixelY = 2 - (60 * (8 - row) + (8 - row));
                    cells[index].stateFlags = STATE_LANDING;
                    cells[index].timer = gameTime + 1000;
                }
                index++;
            }
        }

        // The board is reshuffled up to 100 times until at least one move exists. After that the
        // board is accepted as it is.
        for (int attempts = 0; attempts < 100 && countMatches(1, false) <= 0; attempts++) {
            shuffleCells(8);
        }
        reshuffleTurns = -1;
    }

    private static boolean spawnTick() {
        if (spawnTime == -1) {
            return true;
        }
        if (gameTime > spawnTime) {
            if (warmup) {
                warmup = false;
                if (mineCount > 0) {
                    spawnTime = gameTime + 333;
                    return false;
                }
            }
            if (mineCount > 0) {
                if (firstRun) {
                    firstRun = false;
                    // Backdating by one delay makes the first mine drop on this tick.
                    spawnTime = gameTime - bombDelay;
                }
                // This catches up on every interval that has passed, so slow frames still place
                // the same number of mines.
                while (gameTime - spawnTime >= bombDelay) {
                    placeRandomBomb();
                    spawnTime += bombDelay;
                }

                if (mineCount <= 0) {
                    int index = 0;
                    // This finds the first cell whose low bits exceed 1, which is a placed mine.
                    // If none exists, index is 64, which maps to row 8.
                    while (index < 64 && (cellFlags[index] & 3) <= 1) {
                        index++;
                    }
                    int row = index / 8;
                    int col = index % 8;
                    showMessage(94, true, boardOffsetX + 2 + col * 15, 2 + row * 15);
                    return false;
                }
                return false;
            }
            spawnTime = -1;
            layoutBoard();
            setTimeLimit(1000 * levelData[(level - 1) * 13 + 3] * 100 / 100);
            return true;
        }
        return false;
    }

    private static void placeRandomBomb() {
        if (mineCount > 0) {
            int index = 0;
            // remaining selects the n-th unplaced mine in row-major order. A cell counts only
            // while its cellFlags value is below 2.
            int remaining = randomNonNegative() % mineCount;
            for (int row = 0; row < 8; row++) {
                int shift = 14;
                int levelValue = levelData[(level - 1) * 13 + 5 + row] & 0xFFFF;
                for (int col = 0; col < 8; col++) {
                    int kind;
                    if (cellFlags[index] < 2 && (kind = levelValue >> shift & 3) > 1 && remaining-- == 0) {
                        cellFlags[index] = (short) kind;
                        mineCount--;
                        return;
                    }
                    shift -= 2;
                    index++;
                }
            }
            return;
        }
    }

    private static void moveCursor(int stepX, int stepY) {
        int startRow = cursorRow;
        int startCol = cursorCol;

        do {
            selectCell(cursorRow + stepY, cursorCol + stepX, true);
            // The cursor keeps stepping in the same direction past holes. If it reaches an edge
            // without finding a tile, it goes back to where it started.
            if ((cellFlags[cursorRow * 8 + cursorCol] & 0x10) == 0) {
                return;
            }
        } while ((stepX <= 0 || cursorCol != 7) && (stepX >= 0 || cursorCol != 0) && (stepY <= 0 || cursorRow != 7) && (stepY >= 0 || cursorRow != 0));

        cursorRow = startRow;
        cursorCol = startCol;
    }

    private static boolean selectCell(int row, int col, boolean forceSelect) {
        if (col < 0) {
            col = 0;
        }
        if (col > 7) {
            col = 7;
        }
        if (row < 0) {
            row = 0;
        }
        if (row > 7) {
            row = 7;
        }

        // Clamping keeps any out-of-range request on the board. Holes can be selected only when
        // forceSelect is true.
        if (!forceSelect && cellFlags[row * 8 + col] == 16) {
            return false;
        }

        cursorRow = row;
        cursorCol = col;

        setTileBlink(cursorRow * 8 + cursorCol, true);
        return true;
    }

    private static void pickRandomHint() {
        int matchCount;
        // Passing 65535 asks for a count only. The second call then picks one of
        // the available moves at random.
        if ((matchCount = countMatches(65535, false)) > 0) {
            countMatches(randomNonNegative() % matchCount, true);
        }
    }

    private static void resetHint() {
        hintCellRow = -1;
        hintCellCol = -1;
        hintIcon = 54;
        nextHintTime = gameTime + 10000;
    }

    private static int randomKind() {
        int kinds = levelData[(level - 1) * 13 + 2];
        // When saveData[7] is 1, one extra kind is added. The total is capped at 7, and a
        // level value of 0 here would divide by zero.
        if (saveData[7] == 1) {
            kinds++;
        }
        if (kinds > 7) {
            kinds = 7;
        }
        return randomNonNegative() % kinds;
    }

    private static void shuffleCells(int count) {
        for (; count > 0; count--) {
            int index;
            do {
                index = randomNonNegative() % 64;
            } while ((cellFlags[index] & 0x10) != 0 || cells[index].special != 0);
            // The current animation offset is kept so the recoloured tile stays in step with its
            // animation.
            int frameOffset = cells[index].frame - (cells[index].kind < 3 ? FRAME_BLOCK_START + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3));
            int kind = randomKind();
            cells[index].kind = kind;
            cells[index].frame = (kind < 3 ? FRAME_BLOCK_START + 8 * kind : 105 + 8 * (kind - 3)) + frameOffset;
            cells[index].endFrame = (kind < 3 ? FRAME_BLOCK_START + 8 * kind : 105 + 8 * (kind - 3)) + 6 - 1;
        }
    }


  private static final int BOARD_SIZE = 8; // side of the board

  private static final int STATE_SELECTED = 0x0001; 
  private static final int STATE_SWAPPING = 0x0002; 
  private static final int STATE_FALLING = 0x0010; 
  private static final int STATE_LANDING = 0x0020; 
  private static final int STATE_BLOCKED = 0x0200; 

  private static final int STATE_WAIT = STATE_FALLING | STATE_LANDING; 

  private static final int FRAME_CURSOR = 72; 
  private static final int FRAME_BLOCK_START = 30; 

  private static final int FRAME_BLOCK_BLINK_START = 177; 

  private static final int FRAME_GROUP_ICON_START = 219; // first frame of the bottom-row icons, one per level group

  private static final int FRAME_ONE_HIT_START = 228; // first frame of the special board cell, from the second level group on

  /**
   * Checks whether swapping two neighbouring cells makes a match.
   * With storeTargets it remembers the move it found.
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
    if (cells[row1 * 8 + col1].special == 1 || cells[row1 * 8 + col1].special == 2) {
      return false;
    }
    if (cells[row2 * 8 + col2].special == 1 || cells[row2 * 8 + col2].special == 2) {
      return false;
    }
    // A cell of kind 3 or more counts as a valid move with any movable neighbour, without any
    // color test. In the stored move, the other cell becomes the hint cell.
    if (cells[row1 * 8 + col1].special >= 3)
    {
      if (storeTargets) {
        hintCellRow = row2;
        hintCellCol = col2;
        targetRow = row1;
        targetCol = col1;
      }
      return true;
    }
    if (cells[row2 * 8 + col2].special >= 3) {
      if (storeTargets) {
        hintCellRow = row1;
        hintCellCol = col1;
        targetRow = row2;
        targetCol = col2;
      }
      return true;
    }

    boolean result = false;

    // Swapping two cells of the same color changes nothing, so it cannot create a match.
    if (cells[row1 * 8 + col1].kind == cells[row2 * 8 + col2].kind) {
      return false;
    }

    // The colors are swapped only for the test and swapped back below before returning. Every exit
    // after this point must come through that restore, or the board would be left changed.
    int tmpCol = cells[row1 * 8 + col1].kind;
    cells[row1 * 8 + col1].kind = cells[row2 * 8 + col2].kind;
    cells[row2 * 8 + col2].kind = tmpCol;

    if (countHorizontal(row2, col2) >= 3 || countVertical(row2, col2) >= 3) {
      result = true;
      if (storeTargets) {
        hintCellRow = row1;
        hintCellCol = col1;
        targetRow = row2;
        targetCol = col2;
      }
    } else if (countHorizontal(row1, col1) >= 3 || countVertical(row1, col1) >= 3) {
      result = true;
      if (storeTargets) {
        hintCellRow = row2;
        hintCellCol = col2;
        targetRow = row1;
        targetCol = col1;
      }
    }

    tmpCol = cells[row1 * 8 + col1].kind;
    cells[row1 * 8 + col1].kind = cells[row2 * 8 + col2].kind;
    cells[row2 * 8 + col2].kind = tmpCol;

    return result;
  }

  /**
   * Counts the swaps of neighbouring cells, across and down, that
   * make a match. Stops as soon as requiredCount is reached.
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
   * Tells whether two cells are neighbours in the grid.
   */
  private static boolean isAdjacent(int r1, int c1, int r2, int c2) {
    int rowDelta = r2 - r1;
    int colDelta = c2 - c1;

    // Exactly one coordinate must differ by 1. Diagonal neighbours and the same cell both give
    // false.
    return ((rowDelta == 1 || rowDelta == -1) && colDelta == 0)
        || ((colDelta == 1 || colDelta == -1) && rowDelta == 0);
  }

  private static boolean animateHintSwap(boolean select) {
    int firstCell = hintCellRow * BOARD_SIZE + hintCellCol;

    if (!select) {
      int secondCell = targetRow * BOARD_SIZE + targetCol;

      cells[firstCell].stateFlags &= ~STATE_SWAPPING;
      cells[secondCell].stateFlags &= ~STATE_SWAPPING;

      // swapApplied is true when a swap was applied to the cells and not undone. Deselecting swaps the
      // pair back first so the board returns to its earlier colors.
      if (swapApplied) {
        swapCells(firstCell, secondCell);
        swapApplied = false;
      }
      return false;
    }

    if ((cells[firstCell].stateFlags & STATE_SWAPPING) == 0) {
      startSwap(hintCellRow, hintCellCol, targetRow, targetCol);
    } else {
      int secondCell = targetRow * BOARD_SIZE + targetCol;

      // Once the 500 ms swap animation has ended, the cells really exchange. swapApplied toggles, so
      // each completed cycle alternates between the applied and the undone swap.
      if (gameTime > swapEndTime) {
        cells[firstCell].stateFlags &= ~STATE_SWAPPING;
        cells[secondCell].stateFlags &= ~STATE_SWAPPING;

        swapCells(firstCell, secondCell);
        swapApplied = !swapApplied;
        return false;
      }
    }

    return true;
  }

  private static void startSwap(int row1, int col1, int row2, int col2) {
    int index1 = row1 * BOARD_SIZE + col1;
    int index2 = row2 * BOARD_SIZE + col2;

    int dx = cells[index2].pixelX - cells[index1].pixelX;
    int dy = cells[index2].pixelY - cells[index1].pixelY;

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
    // 500 in animateHintSwap's timing.
    swapEndTime = gameTime + 500;

    setTileBlink(index1, false);
    setTileBlink(index2, false);

    cells[index1].stateFlags |= STATE_SWAPPING;
    cells[index2].stateFlags |= STATE_SWAPPING;

    swapInProgress = true;
  }

  private static boolean trySelectTile() {
    // An sweepDiagonal of -1 pushes nextSweepTime 25 s past the current time on every selection
    // attempt, including attempts rejected below.
    if (sweepDiagonal == -1) {
      nextSweepTime = gameTime + 25000;
    }

    if (gameState != 1 || tryFinishLevel() || reshuffleTurns >= 0) {
      return false;
    }

    if (tilesFalling || removing || swapInProgress) {
      return false;
    }

    if ((cells[cursorRow * BOARD_SIZE + cursorCol].stateFlags & STATE_BLOCKED) != 0) {
      return false;
    }

    if (cells[cursorRow * BOARD_SIZE + cursorCol].special == 1
        || cells[cursorRow * BOARD_SIZE + cursorCol].special == 2) {
      return false;
    }

    if ((cells[cursorRow * BOARD_SIZE + cursorCol].stateFlags & STATE_LANDING) != 0) {
      return false;
    }

    if ((cells[cursorRow * BOARD_SIZE + cursorCol].stateFlags & 0x1c0) != 0) {
      return false;
    }

    resetHint();
    hintCellRow = -1;
    hintCellCol = -1;

    int cellIndex = cursorRow * BOARD_SIZE + cursorCol;

    // Picking a second cell that is not next to the first one cancels the first pick and selects
    // nothing. Picking an adjacent cell starts a swap and clears selectedCell.
    if (selectedCell >= 0) {
      if (!isAdjacent(selectedCell / BOARD_SIZE, selectedCell % BOARD_SIZE,
          cursorRow, cursorCol)) {
        setTileSelected(selectedCell, false);
        cells[selectedCell].stateFlags &= ~STATE_SELECTED;
        selectedCell = -1;
        return false;
      }

      // Plain assignment here drops any other state bits on both cells, keeping only
      // STATE_SELECTED.
      cells[cellIndex].stateFlags = STATE_SELECTED;
      cells[selectedCell].stateFlags = STATE_SELECTED;

      startSwap(selectedCell / BOARD_SIZE, selectedCell % BOARD_SIZE,
          cursorRow, cursorCol);

      setTileSelected(selectedCell, false);
      selectedCell = -1;
    } else {
      setTileSelected(cellIndex, true);
      cells[cellIndex].stateFlags |= STATE_SELECTED;
      selectedCell = cellIndex;
    }

    return true;
  }

  private static void setTileSelected(int index, boolean selected) {
    if (cells[index].special >= 3 && cells[index].special <= 5) {
      if (selected) {
        cells[index].stateFlags |= 0x800;
        bonusDeadline = gameTime + 500;
      } else {
        cells[index].stateFlags &= ~0x800;
      }
    } else if (cells[index].special == 0) {
      if (selected) {
        int baseFrame1 = cells[index].kind < 3 ? FRAME_BLOCK_START
            + cells[index].kind * 8 : 105
            + (cells[index].kind - 3) * 8;

        cells[index].endFrame = baseFrame1 + 5;

        cells[index].timer = gameTime + 25;

        cells[index].stateFlags |= 0x0004;
        cells[index].stateFlags &= ~0x1000;

        cells[index].frame = cells[index].kind < 3 ? FRAME_BLOCK_START
            + cells[index].kind * 8
            : 105 + (cells[index].kind - 3) * 8;
      } else {
        cells[index].frame = cells[index].kind < 3 ? FRAME_BLOCK_START
            + cells[index].kind * 8
            : 105 + (cells[index].kind - 3) * 8;

        cells[index].endFrame = cells[index].frame;

        cells[index].stateFlags &= ~(STATE_BLOCKED | 0x0004);
      }
    }
  }

  private static void setTileBlink(int index, boolean force) {
    if (cells[index].special == 0) {
      if (!force) {
        cells[index].frame = cells[index].kind < 3 ? FRAME_BLOCK_START
            + cells[index].kind * 8
            : 105 + (cells[index].kind - 3) * 8;

        cells[index].endFrame = cells[index].frame;
        cells[index].stateFlags &= ~0x1000;
      } else {
        // The blink starts only when none of the state bits in mask 0x12e6 are set and the
        // previous timer has expired. It then runs for 180 ms.
        if ((cells[index].stateFlags & 0x12e6) == 0
            && gameTime > cells[index].timer) {
          cells[index].stateFlags |= 0x1000;
          cells[index].timer = gameTime + 180;
          cells[index].endFrame = cells[index].frame;
        }
      }
    }
  }

  private static boolean allTilesSettled() {
    for (int i = 0; i < BOARD_SIZE * BOARD_SIZE; i++) {
      // Cells with flag 0x10 are ignored, so animations left on those cells never hold up the
      // settled check.
      if ((cellFlags[i] & 0x10) == 0 && (cells[i].stateFlags & STATE_WAIT) != 0) {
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
        int newY = cells[index].pixelY + BOARD_SIZE * 15 + 15;

        if ((cells[index].stateFlags & STATE_BLOCKED) == 0) {
          cells[index].stateFlags = STATE_FALLING;
        }
        cells[index].pixelY = newY;
        cells[index].timer = gameTime + animDelay;
      }
    }
  }

  private static void drawGameBackground() {
    // Levels 1–5 map to group 1, and levels 6–10 map to group 2. Only the lower bound is clamped
    // here, unlike drawLevelBar and fillTiled.
    levelGroup = 1 + (level - 1) / 5;
    if (levelGroup <= 1) {
      levelGroup = 1;
    }

    fillGradient(0, 0, 208, 129, levelParams[(levelGroup - 1) * 12 + 5],
        levelParams[(levelGroup - 1) * 12 + 6], 16);

    fillTiled(levelGroup, 0, 145, 208, 28);

    for (int x = 187; x > -4; x -= 21) {
      drawFrame(16, x, 135, Graphics.RIGHT | Graphics.BOTTOM, 0);
    }
    for (int x = 183; x < 208; x += 21) {
      drawFrame(16, x, 135, Graphics.LEFT | Graphics.BOTTOM, 0);
    }

    drawLevelButtons();

    for (int x = 0; x < 208; x += 35) {
      drawFrame(15, x, 125, Graphics.LEFT | Graphics.TOP, 0);
      drawFrame(FRAME_GROUP_ICON_START + (levelGroup - 1), x, 146,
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
    // FRAME_ONE_HIT_START. The first group uses frame 63.
    int bonusFrame = levelNum >= 2 ? FRAME_ONE_HIT_START + (levelNum - 2)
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
        if ((cells[cellIndex].stateFlags & STATE_BLOCKED) != 0
            || (cells[cellIndex].stateFlags & 0x80) != 0) {
          x += 15;
          cellIndex++;
          continue;
        }

        int dx = 0;
        int dy = 0;

        if ((cells[cellIndex].stateFlags & STATE_SWAPPING) != 0) {
          // remaining rises from 0 toward 500 over the 500 ms that startSwap sets on swapEndTime,
          // so the offset grows toward the full distance between the cells.
          int remaining = 500 - (swapEndTime - gameTime);

          dx = moveDx * remaining / 500;
          dy = moveDy * remaining / 500;

          // the two swapped cells move toward each other
          moveDx = -moveDx;
          moveDy = -moveDy;
        } else if ((cells[cellIndex].stateFlags & STATE_FALLING) != 0) {
          if (gameState == 4) {
            dx = 0;
            dy = 0;
          } else {
            int totalDuration = 1000;
            int elapsed = totalDuration - cells[cellIndex].timer + gameTime;

            dx = -(cells[cellIndex].pixelX - x) * elapsed / totalDuration;
            dy = -(cells[cellIndex].pixelY - y) * elapsed / totalDuration;

            if ((col & 1) == 1) {
              dy -= 2;
            }
          }
        } else if ((cells[cellIndex].stateFlags & STATE_LANDING) != 0) {
          int duration;

          if (gameState == 1) {
            // When gameState is 1, the rise lasts 150 ms for every 15-pixel row that the cell still
            // has to climb.
            duration = 150 * (y - cells[cellIndex].pixelY) / 15;
          } else {
            duration = 1000;
          }

          dx = (x - cells[cellIndex].pixelX)
              * (cells[cellIndex].timer - gameTime)
              / duration;

          dy = (y - cells[cellIndex].pixelY)
              * (cells[cellIndex].timer - gameTime)
              / duration;

          // Negative offsets are clamped to 0 so a rising cell is never drawn below its slot.
          if (dy < 0) {
            dy = 0;
          }

        } else if ((cells[cellIndex].stateFlags & 0x800) != 0) {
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

          cells[cellIndex].pixelY = y;
          cells[cellIndex].pixelX = x;
        }

        int drawX = x - dx;
        int drawY = y - dy;

        // cells under the edge lift up near its position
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

        if (row < rightEdgeCol
            && (cellFlags[(rightEdgeCol - 1) * BOARD_SIZE + col] & 0x10) == 0) {
          int distance = rightEdgeX - (drawX + 7);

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

        if (cells[cellIndex].stateFlags == 0x4040) {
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

          if ((cells[cellIndex].stateFlags & 0x1000) != 0) {
            int blinkBase = FRAME_BLOCK_BLINK_START
                + cells[cellIndex].kind * 3 + 3 - 1;

            int timeLeft = cells[cellIndex].timer - gameTime;
            // A timer set 180 ms ahead gives flipCycleEnd from 180 down to 0. The animIndex then runs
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

    if (gameState == 1 && hintCellCol >= 0) {
      if (hintDeadline - gameTime <= 200) {
        int ax = boardOffsetX + 2 + hintCellCol * 15 - 3;
        int ay = 2 + hintCellRow * 15 - 3;
        drawFrame(hintIcon, ax, ay, Graphics.LEFT | Graphics.TOP, 0);
      }
    }

    if (popsActive && targetCount > collectedCount) {
      popsActive = false;

      int t = animStartTime;
      int totalAnimTime = 1000;

      y = 2;
      cellIndex = 0;

      int cellsToAnimate = targetCount - collectedCount;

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
              drawSparkle(elapsed, x, y);
              // popsActive stays true only while at least one pop is still inside its window, so the
              // animation stops once the last one ends.
              popsActive = true;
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

  private static void drawSparkle(int elapsed, int x, int y) {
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
   * Draws a gradient bar whose colours depend on the level.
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

    if (levelAssetsLoaded) {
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
   * Draws a panel row from frames: left edge, middle and right edge.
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
   * Mixes each colour from the two base colours with bit operations.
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


  // Runs a packed list of drawing commands starting at 'start'; an opcode of 128 or more ends the list.
  // Returns the index of the terminating opcode.
  private static int runDrawCommands(int x, int y, int start, boolean drawImages) {
    int pos = start;
    // The first opcode is masked with 0x7f so the list always runs at least one command, even when
    // 'start' points at a byte with the high bit set. Later opcodes are not masked, so any value
    // of 128 or more ends the loop.
    for (int op = levelParams[pos++] & 0x7f; op < 128; op = levelParams[pos++]) {
      int color = levelParams[pos++];
      // A coordinate word packs x in the signed high 16 bits and y in the low 16 bits, and the
      // short cast sign-extends y. For example, 0x0005FFFE gives x = 5 and y = -2.
      int x1 = levelParams[pos] >> 16;
      short y1 = (short) (levelParams[pos++] & 0xFFFF);
      int x2 = levelParams[pos] >> 16;
      short y2 = (short) (levelParams[pos++] & 0xFFFF);
      switch (op) {
        case 1:
          graphics.setColor(color);
          graphics.fillRect(x + x1, y + y1, x2, y2);
          break;
        case 2:
          {
            int x3 = levelParams[pos] >> 16;
            int y3 = (short) (levelParams[pos++] & 0xFFFF);
            graphics.setColor(color);
            fillTriangle(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
            break;
          }
        case 3:
          graphics.setColor(color);
          graphics.drawRect(x + x1, y + y1, x2, y2);
          break;
        case 4:
          {
            int x3 = levelParams[pos] >> 16;
            int y3 = (short) (levelParams[pos++] & 0xFFFF);
            graphics.setColor(color);
            drawTriangleOutline(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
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
          fillGradient(x + x1, y + y1, x2, y2, color, levelParams[pos] & 0xffffff, levelParams[pos++] >> 24);
          break;
        case 10:
          {
            int extra = levelParams[pos++];
            if (drawImages) {
              // For images, the colour word carries two 16-bit values, high half then low half.
              // The trailing word is read even when drawImages is false, so the list stays
              // aligned.
              spawnSprite(color >> 16, color & 0xFFFF, x1, y1, x2, y2, extra);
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
    currentScore = 0;
    level = 1;
    livesLeft = 3;
    freshStart = true;
    gameState = 0;
    returnState = 0;
    nextLevelTime = 0;
    resultTime = 0;
    loadedGroup = -1;
    levelAssetsLoaded = false;
    initLevelState();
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

    resetScrollState();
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
    refreshContinueItem();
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
          currentScore = dataIn.readInt();
          livesLeft = dataIn.readInt();
          displayedScore = currentScore;
          byteIn = null;
          dataIn = null;
        } catch (Exception e) {}
      }

      freshStart = false;
    }
  }

  private static void resetSave() {
    saveData[8] = 0;
    refreshContinueItem();
    saveOptions();
  }

  private static void startStage() {
    clockNow = 0;
    clockStep = 0;
    gameEnded = false;
    groupFinished = false;
    nextLevelTime = 0;
    resultTime = 0;
    halted = false;
    fullRedraw = true;
    dropTilesTime = 0;
    if (level < 1) {
      level = 1;
    }

    loadGameAssets();
    loadLevelState();
    saveOptions();
    // Levels past 35 are clamped to 35 and flagged with groupFinished. saveData[3] is reset to 1, so
    // the next start begins at level 1.
    if (level > 35) {
      groupFinished = true;
      level = 35;
      saveData[3] = 1;
    }

    setState(7);
  }

  private static void endGame() {
    resetSave();
    submitScore(currentScore);
    resetStageState();
    halted = true;
    lastTickTime = smoothedTime;
  }

  private static void resetStageState() {
    currentScore = 0;
    level = saveData[3];
    livesLeft = 3;
    gameState = 0;
    freshStart = true;
    displayedScore = 0;
  }

  private static void finishStage() {
    releaseLevelState();
  }

  private static void quitGame() {
    halted = true;
    gameState = 0;
  }

  private static void onKeyPress(int key) {
    if (keyMatches(key, 131083)) {
      if (!gameEnded) {
        openPauseMenu();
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
      handlePopupKey(key);
    } else if (gameState == 7) {
      handleLevelKeys(key);
    } else if (gameState == 9) {
      handleDialogKeys(key);
    } else if (gameState == 6) {
      handleIntroKey(key);
    }
  }

  private static void onKeyRelease(int key) {
    if (keyMatches(key, 97)) {
      if (isRightSoftKeyTap()) {
        if (!gameEnded) {
          openPauseMenu();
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
        if (localX >= 0 && localY >= 0 && (row = localY / 15) < 8 && col < 8 && selectCell(row, col, false)) {
          trySelectTile();
        }
        return;
      }
      if (gameState == 10) {
        handlePopupTouch(key);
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
        handleIntroTouch(key);
      }
    }
  }

  private static boolean advanceFrame() {
    if (halted) {
      return false;
    }

    // The step is capped at 200 ms, so a long stall advances the clock by at most one step.
    clockStep = timeStep;
    if (clockStep > 200) {
      clockStep = 200;
    }

    clockNow += clockStep;
    repaintNeeded = true;
    updateScorePops();
    updateMessage();
    moveItems();
    moveParticles();
    switch (gameState) {
      case 0:
        setState(7);
        break;
      case 1:
        updateBoard();
        updateCargo();
        updateEntities();
        updateLevelTimer();
        break;
      case 2:
        updateBoard();
        updateCargo();
        updateEntities();
        updateLevelTimer();
        if (gameTime < messageEndTime && messageType != -1) {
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
        updateCargo();
        updateEntities();
        updateDialog();
        updateLevelTimer();
        if (dropTilesTime != 0 && gameTime > dropTilesTime) {
          dropTilesTime = 0;
          dropTiles(1000);
        }

        if (resultTime != 0) {
          if (gameTime > resultTime) {
            addScore(1000);
            resultTime = 0;
          }
          break;
        }

        if (allTilesSettled() && gameTime > nextLevelTime && (gameTime >= messageEndTime || messageType == -1)) {
          if (dialogState == 2) {
            // moving to the next level also starts a new group of five
            boolean groupDone = false;
            // The group is 1 + (level - 1) / 5. Level 5 is in group 1 and level 6 in group 2, so
            // groupDone is true when clearing levels 5, 10, 15 and so on.
            if (1 + (level + 1 - 1) / 5 != 1 + (level - 1) / 5) {
              groupDone = true;
            }

            groupFinished = groupDone;
            if (groupFinished) {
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
        updateCargo();
        updateEntities();
        updateLevelTimer();
        if (resultTime != 0) {
          if (gameTime > resultTime) {
            addScore(200);
            resultTime = 0;
            livesLeft--;
            startLivesBlink();
          }
          break;
        }

        if (gameTime < messageEndTime && messageType != -1) {
          break;
        }

        updateDialog();
        if (dialogState == 2) {
          if (livesLeft >= 0) {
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
          if (isMessagePending(85) && countMatches(0, true) > 0) {
            // The hint points between the two cells. It is shifted 7 pixels, half a cell, toward
            // the target column, or one cell down when both are in the same column.
            int baseX = boardOffsetX + 2 + hintCellCol * 15;
            int baseY = 2 + hintCellRow * 15;
            if (hintCellCol > targetCol) {
              baseX -= 7;
            } else if (hintCellCol < targetCol) {
              baseX += 7;
            } else {
              baseY += 15;
            }

            showMessage(85, true, baseX, baseY);
            break;
          }
        }

        updateBoard();
        updateCargo();
        updateEntities();
        break;
      case 6:
        updateDialog();
        updateEvents();
        if (hasStageDeadline()) {
          setState(7);
        }
        break;
      case 7:
        updateLevelMap();
        if (mapCloseTime != -1 && gameTime >= mapCloseTime) {
          if (groupFinished) {
            groupFinished = false;
            level++;
            boolean finished = false;
            if (level > 35) {
              finished = true;
            }

            gameEnded = finished;
          }

          if (!levelAssetsLoaded) {
            loadGameAssets();
          }

          // Frames are reloaded only when the group changes. Groups 1 to 7 map to frame groups 3
          // to 9, and other ids load nothing but are still recorded.
          if (1 + (level - 1) / 5 != loadedGroup) {
            setLevelGroup(1 + (level - 1) / 5);
          }

          updateDialog();
          if (dialogState == 2) {
            if (level > 35) {
              openDialog(0, -1, true);
              break;
            }

            if (livesLeft < 0) {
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
          if (level <= 35 && livesLeft >= 0) {
            if (groupFinished) {
              closeDialog(true);
              setState(6);
              break;
            }

            closeDialog(true);
            stopAllSounds();
            enabled = false;
            initLevel(true, 1000);
            setState(5);
            break;
          }

          endGame();
        }
        break;
      case 10:
        updatePopupMessage();
        if (popupMessageId != 86 && popupMessageId != 85) {
          updateCargo();
          updateEntities();
        }

        // A negative popupMessageId closes the menu and returns to the state saved on entry.
        if (popupMessageId < 0) {
          setState(returnState);
          fullRedraw = true;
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
        timerRunning = true;
        resetHint();
        break;
      case 2:
        gameEnded = true;
        resetSave();
        break;
      case 3:
        dropTilesTime = gameTime + 200;
        currentScore += getRemainingSeconds();
        limitTime = 0;
        // Progress is saved as the next level before the bonus countdown. Finishing level 35 or
        // beyond resets the stored level to 1.
        saveGame(level + 1, currentScore, livesLeft);
        if (level >= 35) {
          saveData[3] = 1;
        }
        // The bonus is paid 1200 ms from now, and the level may advance 1333 ms after that.
        resultTime = gameTime + 1200;
        nextLevelTime = resultTime + 1000 + 333;
        showBanner(5, 3000);
        break;
      case 4:
        showBanner(3, 3000);
        // Lives are saved already reduced by one. The in-memory decrement happens when
        // resultTime passes.
        saveGame(level, currentScore, livesLeft - 1);
        resultTime = gameTime + 1500;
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

          restoreSeenMessages(firstLevel);
          fullRedraw = true;
          break;
        }
      case 6:
        resetEvents();
        fullRedraw = true;
        break;
      case 7:
        if (level >= 35 && groupFinished) {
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
        fullRedraw = true;
        break;
      case 10:
        // Re-entering state 10 keeps the original return state instead of storing 10.
        if (stateId != gameState) {
          returnState = gameState;
        }

        timerRunning = false;
        fullRedraw = true;
        break;
      default:
        break;
    }

    gameState = stateId;
  }

  private static void drawGameScreen() {
    if (fullRedraw) {
      // 208 by 173 is the play area redrawn by this method.
      setClipRect(0, 0, 208, 173);
    }

    if (gameState == 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 173);
    } else if (gameState == 6) {
      drawStageIntro();
    } else if (gameState == 7) {
      drawLevelSelector();
    } else if (gameState != 9) {
      if (fullRedraw) {
        if (gameState == 10) {
          drawSoftKeys(34, 36);
        } else {
          drawSoftKeys(-1, -1);
          drawSoftKeys(-1, 36);
        }
      }

      drawGameBackground();
      drawControls();
      drawBoard();
      redrawScreen();
      if (gameState == 1) {
        drawCursor();
      }

      drawDropItems();
      drawParticles();
      drawScorePops();
      boolean inMenu = false;
      if (gameState == 10) {
        inMenu = true;
      }
      boolean flag = inMenu;
      drawFooter(true, flag, true);
      drawStatusBar(flag);
      drawBanner();
      if (gameState == 10) {
        drawPopupMessage();
      }
    }

    if (gameState == 9 || dialogState == 1 || dialogState == 3) {
      drawDialog();
    }

    fullRedraw = false;
  }

  private static void loadGameAssets() {
    loadFrameGroup(2);
    loadStrings(3);
    loadSound(0);
    levelAssetsLoaded = true;
  }

  private static void setLevelGroup(int groupId) {
    lastTickTime = smoothedTime;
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

    loadedGroup = groupId;
  }

  // Packed size of a row: width in the high 16 bits, height in the low 16 bits.
  private static int inlineImageSize(int state) {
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

  private static void drawInlineImage(int levelIndex, int state, int boardX, int boardY) {
    if (boardY < 66) {
      return;
    }
    // A row is drawn only if it fits in the vertical band from 66 up to 137, using the height from
    // the low half of inlineImageSize.
    if (boardY + (inlineImageSize(state) & 0xFFFF) >= 137) {
      return;
    }

    if (state == 2) {
      if (flipCycleEnd < smoothedTime) {
        flipCycleEnd = smoothedTime + 4000;
        // Java binds & below -, so this is (1 - flipPhase) & 1, which toggles the phase between 0
        // and 1 every 4000 ms.
        flipPhase = 1 - flipPhase & 1;
      }

      for (int row = 0; row < 2; row++) {
        for (int col = 0; col < 3; col++) {
          drawFrame(63, 82 + col * 15, boardY + row * 15, 20, 0);
        }
      }

      int remaining = flipCycleEnd - smoothedTime;
      int offsetX = 15;
      if (remaining >= 3000) {
        offsetX = 0;
      } else if (remaining >= 2000) {
        // Over the last second before 2000 ms remain, the middle tile slides 0 to 15 pixels. For
        // example, with 2500 ms remaining it is offset 7.
        offsetX = 15 * (3000 - remaining) / 1000;
      }

      int frame1 = flipPhase < 3 ? FRAME_BLOCK_START + 8 * flipPhase : 105 + 8 * (flipPhase - 3);
      int frame2 = 1 - flipPhase < 3 ? FRAME_BLOCK_START + 8 * (1 - flipPhase) : 105 + 8 * (1 - flipPhase - 3);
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
      drawSparkle(smoothedTime, boardX + 15, boardY);
      return;
    }
    if (state == 1) {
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
          drawFrame(54 + smoothedTime / 200 % 8, cellX - 3, boardY - 3, 20, 0);
        }

        cellX += 15;
      }
      return;
    }
  }

  private static void updateLoadingScreen() {
    // runs at most once per 200 ms, or again after the clock went back
    if (lastTickTime > smoothedTime || smoothedTime - lastTickTime > 200) {
      animPhase++;
      if (framesLoaded && focused) {
        if (gameState == 7) {
          updateLevelMap();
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

      repaintAndWait();
      // The tick time is updated even when not running or focused, so the 200 ms gate still
      // applies.
      lastTickTime = smoothedTime;
    }
  }


    private static void drawLoadingScreen() {
        String text = labels[18];
        // One to three dots follow the label as animPhase counts up.
        int dots = animPhase % 3;
        for(int n = 0; n <= dots; n++) {
            text = new StringBuffer().append(text).append('.').toString();
        }

        setClipRect(0, 0, 208, 173);
        if(framesLoaded && focused) {
            if(gameState == 7) {
                drawLevelSelector();
                graphics.setColor(2775432);
                drawOutlinedText(0, text, 6, 160, 20);
                return;
            }

            if(introShown) {
                fillGradient(0, 0, 208, 120, 162513, 12381179, 16);
                fillGradient(0, 120, 208, 53, 16772051, 15780228, 8);
                for(int x = 208; x >= 0; x -= 35) {
                    drawFrame(15, x, 109, 24, 0);
                }

                int frame = blinkFrame;
                // Tiles repeat every 207 pixels; a positive start is moved one period left so the
                // row also covers the left edge.
                int startX = scrollPos % 207;
                if(startX > 0) {
                    startX -= 207;
                }

                int endX = scrollPos > 208 ? 208 : scrollPos;
                for(int x = startX; x <= endX + 15; x += 69) {
                    // After frame 14 the frame drops by four, so it cycles through 11 to 14 when
                    // starting from the default 11.
                    if(++frame > 14) {
                        frame -= 4;
                    }

                    drawFrame(17, x, 113, 36, 0);
                    drawFrame(frame, x + 5, 113, 40, 0);
                }
            } else {
                fillGradient(0, 0, 208, 173, 162513, 12381179, 32);
                fillGradient(0, 130, 208, 43, 16772051, 15780228, 8);
                int column = 0;
                int phase = animPhase;
                // Counts 0..25 at half the rate of animPhase; 0..13 grows the column and 14..25
                // shrinks it from the top.
                int count = (animPhase >> 1) % 26;
                int y = 7;
                // in the second half of the cycle the column scrolls off the top
                if(count > 13) {
                    int past = count - 13;
                    y = 7 + 15 * past;
                    column = past % 3;
                    count = 13 - past;
                }

                while(count-- > 0) {
                    int frame;
                    if(column < 3) {
                        frame = FRAME_BLOCK_START + 8 * column;
                    } else {
                        frame = 105 + 8 * (column - 3);
                    }

                    frame += phase % 6;
                    drawFrame(frame, y, 86, 6, 0);
                    if(++column == 3) {
                        column = 0;
                    }
                    y += 15;
                }
            }

            graphics.setColor(2775432);
            drawFooter(false, false, false);
            // Centred on the label without dots, so the text does not shift as dots are added.
            drawOutlinedText(0, text, 104 - (measureText(0, labels[18]) >> 1), 154, 36);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 173);
            graphics.setColor(2775432);
            drawOutlinedText(0, text, 6, 160, 20);
        }

    }

    private static void resetScrollState() {
        waveIndex = 0;
        blinkFrame = 11;
        waveSize = 3;
        scrollPos = 0;
        introShown = true;
    }

    private static void resetMenuState() {
        scoreTopLine = 0;
        enabled = false;
        messageStart = -1000;
        needsRelayout = false;
        menuWidth = 78;
        menuHeight = 0;
    }

    private static void initMenus() {
        refreshContinueItem();
        focused = true;
        // Stores a pixel x of 416 in the fixed-point form used by referenceX, so a pixel value p
        // is kept as (p - boardOffsetX) * 262144 / 15.
        referenceX = (416 - boardOffsetX) * 262144 / 15;
        messageStart = smoothedTime;
        newHighScore = false;
        // Entry 490 is the label field of item 19, kept in step with saveData[7].
        if(saveData[7] == 0) {
            dataTable[490] = 38;
        } else {
            dataTable[490] = 39;
        }

    }

    private static void refreshContinueItem() {
        if(saveData[8] == 1) {
            // Entry 413 is the third field of item 0; 2 hides the item's line and 0 shows it.
            dataTable[413] = 0;
        } else {
            dataTable[413] = 2;
        }

    }

    private static void startLevel(int newLevel, int option) {
        resetStageState();
        level = newLevel;
        currentScore = option;
        displayedScore = 0;
        leaveMenu = true;
    }

    private static void handleMenuAction(int action) {
        if(action == 1) {
            freshStart = true;
            startLevel(level, 0);
        }

        if(action == 0) {
            freshStart = false;
            loadGame();
            leaveMenu = true;
        }

        if(action == 11) {
            leaveMenu = true;
            quitGame();
        }

        if(action == 10) {
            fullRedraw = true;
            needsRelayout = true;
            clearMessage();
            leaveMenu = true;
        }

        if(action == 19) {
            // Flips the option between 0 and 1 and saves it; item 19's label then switches between
            // labels 38 and 39, as initMenus sets.
            saveData[7] = (byte)(saveData[7] ^ 1);
            saveOptions();
            if(saveData[7] == 0) {
                dataTable[411 + (action * 4 + 3)] = 38;
            } else {
                dataTable[411 + (action * 4 + 3)] = 39;
            }
        }

    }

    /**
     * All three phases start one second from now; phaseEnd falls 2 s after phaseStart and
     * phaseLimit 6 s after it, so phaseStart < phaseEnd < phaseLimit always holds here.
     */
    private static void initSceneTimers() {
        phaseStart = smoothedTime;
        phaseEnd = smoothedTime;
        phaseLimit = smoothedTime;
        phaseStart += 1000;
        phaseEnd += 1000;
        phaseLimit += 1000;
        phaseEnd += 2000;
        phaseLimit += 2000;
        phaseLimit += 4000;
        initEntities();
        initCargo();
        nextSpawnTime = phaseStart + 500;
        spawnCount = 0;
        firstSpawn = false;
        referenceX = 0;
        // Starts the scroll at pixel 33 in fixed point; the assignment just above is overwritten.
        referenceX = (33 - boardOffsetX) * 262144 / 15;
    }

    private static void drawScrollingScene() {
        if(phaseEnd != -1 && smoothedTime >= phaseEnd) {
            // Scroll speed is 1.5 times entityTable[3], multiplied by timeStep so the distance
            // follows elapsed time rather than frame rate.
            int scrollSpeed = entityTable[3] * 3 / 2;
            referenceX += scrollSpeed * timeStep;
            // Until phaseLimit the scroll stops at pixel 208; after that it may run on to 416,
            // which the next check caps.
            if(smoothedTime < phaseLimit && referenceX > (208 - boardOffsetX) * 262144 / 15) {
                referenceX = (208 - boardOffsetX) * 262144 / 15;
            }

            if(referenceX > (416 - boardOffsetX) * 262144 / 15) {
                referenceX = (416 - boardOffsetX) * 262144 / 15;
            }

            // fixed-point position back to pixels
            int cameraX = boardOffsetX + (referenceX * 15 >> 18);
            fillGradient(0, 0, 208, 149, 162513, 12381179, 20);
            graphics.setColor(16362280);
            graphics.fillRect(0, 115, 312 - cameraX, 58);
            graphics.fillRect(312 - cameraX, 127, 624 - (312 - cameraX), 46);
            fillGradient(0, 149, 208, 24, 16362280, 16436828, 8);
            drawFrame(70, 312 - cameraX, 3, 17, 0);
            drawMenu(0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 173);
            if(smoothedTime >= phaseStart + 200 || phaseStart == -1 && phaseEnd == -1) {
                // The fade runs over the span from phaseStart+200 to phaseEnd; if that span is
                // zero or negative the division below fails or goes backwards.
                int span = phaseEnd - phaseStart - 200;
                int progress = 256 * (smoothedTime - (phaseStart + 200)) / span;
                // Rounds progress up to the next multiple of 32, so the fade steps in eight coarse
                // levels; e.g. progress 40 gives (40+31)>>5<<5 = 64.
                int fade = progress + 31 >> 5 << 5;
                // colours scaled by fade/256: red and blue together, green apart
                fillGradient(0, 0, 208, 149, (0 + 131281 * fade & ~16711935 | 0 + 31232 * fade & 16711680) >> 8,
                        (0 + 12321019 * fade & ~16711935 | 0 + 60160 * fade & 16711680) >> 8, 20);
                int groundTop = (0 + 16318504 * fade & ~16711935 | 0 + 43776 * fade & 16711680) >> 8;
                int groundBottom = (0 + 16384092 * fade & ~16711935 | 0 + 52736 * fade & 16711680) >> 8;
                graphics.setColor((0 + 16318504 * fade & ~16711935 | 0 + 43776 * fade & 16711680) >> 8);
                graphics.fillRect(0, 115, 208, 58);
                fillGradient(0, 149, 208, 24, groundTop, groundBottom, 8);
                if(fade < 150) {
                    drawFrame(69, 104, 42, 17, 0);
                }

                for(int n = 0; n < 14; ++n) {
                    drawSparkingEntity(n);
                }
            }

            if(smoothedTime < phaseStart || phaseStart == -1) {
                drawFrame(68, 104, 66, 17, 0);
            }
        }

    }

    private static void updateScene() {
        boolean finished = false;
        // The scene ends 3 s after phaseLimit by sending a synthetic key press to the canvas.
        if(smoothedTime >= phaseLimit + 3000) {
            finished = true;
        }

        if(finished) {
            lastTickTime = smoothedTime;
            instance.keyPressed(dataTable[6] - 50);
        } else {
            if(smoothedTime < phaseEnd) {
                updateRunners();
            }

            if(smoothedTime >= nextSpawnTime) {
                if(!firstSpawn) {
                    firstSpawn = true;
                }

                if(spawnRunner()) {
                    nextSpawnTime = smoothedTime + 150 + randomNonNegative() % 100;
                } else {
                    // With no free slot, spawning is pushed a thousand seconds out, which in
                    // practice stops it until nextSpawnTime is reset.
                    nextSpawnTime = smoothedTime + 1000000;
                }
            }

        }
    }

    /**
     * Fills a free entry of entityTable, eight ints per slot: 0 is x, 1 is y (both fixed point), 6
     * is the target, 7 is the state. Returns false when no slot is free.
     */
    private static boolean spawnRunner() {
        int slot;
        if((slot = findFreeEntity(0)) < 0) {
            return false;
        }

        int target = -1;
        int targetX = (832 - boardOffsetX) * 262144 / 15;
        int y = 149 - randomNonNegative() % 5;
        int speed;
        if(focused) {
            speed = 180 + randomNonNegative() % 360;
            entityTable[slot * 8] = (168 - boardOffsetX) * 262144 / 15;
            // About one spawn in four (rolls 6 and 7 of 0..7) comes in from the right with negated
            // speed and no target.
            if(randomNonNegative() % 8 >= 6) {
                // enters from the other side, moving back
                targetX = entityTable[slot * 8];
                entityTable[slot * 8] = (664 - boardOffsetX) * 262144 / 15;
                speed = -speed;
                y = 143;
            } else {
                y = 141;
                target = findFreeCargo();
            }
        } else {
            int roll;
            // The first spawn of a scene always gets the higher row, as does a quarter of the
            // later ones.
            if((roll = randomNonNegative() % 4) == 0 || spawnCount == 0) {
                y = 141;
                ++spawnCount;
            }

            // Rolls 0 to 2 take a target; roll 3 moves straight to targetX.
            if(roll < 3) {
                target = findFreeCargo();
            }

            speed = 900 + randomNonNegative() % 90;
        }

        entityTable[slot * 8 + 1] = y * 262144 / 15;
        entityTable[slot * 8 + 6] = target;
        // A target of -1 means findFreeCargo found none, so the entity just moves to a point with
        // state 3.
        if(target >= 0) {
            entityTable[slot * 8 + 7] = 2;
            moveToTargetWithSlot(slot, targetX, speed);
        } else {
            entityTable[slot * 8 + 7] = 3;
            setTarget(slot, targetX, speed);
        }

        return true;
    }

    private static void drawScreenBackground(boolean withTitle, int style, int menuBottom) {
        if(style == 0) {
            drawLevelBar(1, 0, 130);
            fillTiled(1, 0, 130, 208, 43);
        } else if(style == 2) {
            graphics.setColor(16505191);
            graphics.fillRect(4, 4, 199, 132);
            graphics.setColor(4737088);
            graphics.drawRect(4, 4, 199, 132);
            if(withTitle) {
                outlineColor = 15246880;
                graphics.setColor(16776992);
                drawOutlinedText(1025, labels[20], 104, 10, 17);
            }
        } else if(style == 4) {
            fillGradient(0, 0, 208, 149, 162513, 12381179, 20);
            graphics.setColor(16362280);
            graphics.fillRect(0, 127, 208, 46);
            fillGradient(0, 149, 208, 24, 16362280, 16436828, 8);
            drawMenu(menuBottom);
        } else {
            graphics.setColor(6768129);
            graphics.fillRect(0, 0, 208, 173);
            drawPanelRow(0, 0, 208, 173);
            drawFrame(5, 10, 4, 20, 0);
            drawFrame(5, 198, 4, 24, 0);
            if(withTitle) {
                outlineColor = 15246880;
                graphics.setColor(16776992);
                drawOutlinedText(1025, labels[20], 104, 10, 17);
            }
        }

    }

    private static void drawMenu(int height) {
        int shift = 0;
        if(gameRunning || !gameInProgress) {
            for(int n = 0; n < 14; ++n) {
                drawSparkingEntity(n);
            }
        }

        if(!focused) {
            // Offset of the board as referenceX moves off pixel 416; the menu slides with it.
            int boardX = boardOffsetX + (((416 - boardOffsetX) * 262144 / 15 - referenceX) * 15 >> 18);
            shift = boardX - boardOffsetX;
            // ignore a one-pixel jitter
            if(shift == -1 || shift == 1) {
                shift = 0;
            }
        }

        drawFrame(21, shift + 104, 0, 17, 0);
        int y = 57;

        for(int n = 0; n < 1; ++n) {
            drawFrame(22, shift + 104, y, 17, 0);
            y += 54;
        }

        drawFrame(23, shift + 104, y, 17, 0);
        drawFrame(27, shift + 104, 131, 33, 0);
        drawFrame(28, shift + 104, 9, 17, 0);
        int left = 104 - (menuWidth >> 1);
        int clipBottom = 173;
        // For the first 500 ms after messageStart the panel height grows in proportion to elapsed
        // time, e.g. 250 ms gives half the height.
        if(smoothedTime >= messageStart && smoothedTime < messageStart + 500) {
            height = height * (smoothedTime - messageStart) / 500;
            clipBottom = 50 + height + 14 - 1;
        }

        // 22 pixels of frame are added and the panel is capped at 85 pixels tall.
        height += 22;
        if(height > 85) {
            height = 85;
        }

        // The clip limits the panel fill to its current height during the opening animation.
        setClipRect(0, 0, 208, 50 + height);
        drawPanelRow(shift + left + 3, 50, 208 - (left + 2 << 1), height);
        setClipRect(0, 0, 208, 173);
        drawFrame(24, shift + left, 50, 20, 0);

        for(int x = shift + left + 17; x < shift + 208 - left - 17; x += 18) {
            drawFrame(25, x, 50, 20, 0);
        }

        drawFrame(26, shift + 208 - left, 50, 24, 0);
        graphics.setColor(12683813);
        graphics.drawLine(shift + left + 3 + 3, 50 + height, shift + left + menuWidth - 5 - 3, 50 + height);
        if(gameRunning || !gameInProgress) {
            for(int n = 0; n < 14; ++n) {
                // Entities at pixel row 139 or lower are drawn again over the menu panel so they
                // stay in front; those below row 141 are drawn a third time.
                if(entityTable[n * 8 + 7] != 0 && entityTable[n * 8 + 1] * 15 >> 18 >= 139) {
                    drawSparkingEntity(n);
                }
            }

            for(int n = 0; n < 14; ++n) {
                if(entityTable[n * 8 + 7] != 0 && entityTable[n * 8 + 1] * 15 >> 18 > 141) {
                    drawSparkingEntity(n);
                }
            }

            if(smoothedTime >= nextSpawnTime) {
                spawnRunner();
                nextSpawnTime = smoothedTime + 100 + randomNonNegative() % 12000;
            }

            updateRunners();
        }

        // While the panel opens, soft keys are drawn first and then the clip is narrowed to the
        // panel so what follows stays inside it.
        if(focused && clipBottom < 173) {
            drawSoftKeys(4, 7);
            setClipRect(0, 0, 208, clipBottom);
        }

    }

    private static void drawCurrentScreen() {
        boolean withMenu = false;
        int menuBottom = 173;
        int style = 0;
        if(!focused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 173);
        } else {
            if(dialogOpen) {
                style = 1;
            } else {
                switch(menuStack[menuDepth]) {
                    case 0:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 1:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 2:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 3:
                        style = 1;
                        break;
                    case 4:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 5:
                        style = 1;
                        break;
                    case 6:
                        style = 1;
                        break;
                    case 7:
                        style = 1;
                        break;
                    case 8:
                        style = 1;
                        break;
                    case 9:
                        style = 1;
                }
            }

            drawScreenBackground(withMenu, style, menuBottom);
            if(!withMenu && !dialogOpen) {
                String title = labels[menuHeader];
                if(menuStack[menuDepth] == 0) {
                    title = labels[20];
                }

                graphics.setColor(2775432);
                outlineColor = 16641400;
                drawOutlinedText(1025, title, 104, 10, 17);
            }
        }

    }

    private static void onOptionToggled(int screen) {
        if(screen == 0) {
            // While saveData[0] is 0 the menu state stays disabled.
            if(saveData[0] == 0) {
                enabled = false;
            } else if(!enabled) {
                enabled = true;
            }
        }

        if(screen == 4) {
            // Clears two bytes of saved progress before restoring state.
            saveData[5] = 0;
            saveData[6] = 0;
            restoreSeenMessages(true);
        }

    }

    private static void drawScoreList(int screen) {
        if(screen == 5) {
            graphics.setColor(9134365);
            drawText(0, 10, 28, scoreTopLine);
            boolean canScrollUp = false;
            if(scoreTopLine > 0) {
                canScrollUp = true;
            }

            boolean canScrollDown = false;
            if(scoreTopLine < maxScroll) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(-1, newHighScore?36:5);
        }

    }

    private static void handleScoreListKeys(int key, int screen) {
        if(screen == 5) {
            // Each key code goes through keyMatches, so one action can be bound to several keys.
            if(keyMatches(key, 131083)) {
                newHighScore = false;
                activateItem(12, 1);
            } else if(keyMatches(key, 196611)) {
                // scoreTopLine is kept within 0..maxScroll for both presses and held keys.
                ++scoreTopLine;
                if(scoreTopLine > maxScroll) {
                    scoreTopLine = maxScroll;
                }
            } else if(keyMatches(key, 196608)) {
                --scoreTopLine;
                if(scoreTopLine < 0) {
                    scoreTopLine = 0;
                }
            }
        }

    }

    private static void handleScoreListTouch(int key, int screen) {
        if(screen == 5 && keyMatches(key, 97)) {
            if(isDpadPressed(3)) {
                ++scoreTopLine;
                if(scoreTopLine > maxScroll) {
                    scoreTopLine = maxScroll;
                }
            }

            if(isDpadPressed(2)) {
                --scoreTopLine;
                if(scoreTopLine < 0) {
                    scoreTopLine = 0;
                }
            }
        }

    }

    private static void refreshMenuItems(int menu) {
        if(menu == 0 && !enabled && saveData[0] == 1) {
            enabled = true;
        }

        if(menu == 1) {
            if(!gameRunning && gameInProgress) {
                dataTable[489] = 1;
            } else {
                dataTable[489] = 0;
            }
        }

        menuWidth = menu == 1?96:78;
        if(menu == 0) {
            menuHeight = 6 * getFontHeight(0);
        } else if(menu == 2) {
            menuHeight = 4 * getFontHeight(0);
        } else if(menu == 1) {
            menuHeight = 6 * getFontHeight(0);
        } else if(menu == 4) {
            menuHeight = 3 * getFontHeight(0);
        }

        // Resets the height set just above, so only the sum of visible item lines below counts.
        menuHeight = 0;
        if(!dialogOpen && (menu == 0 || menu == 2 || menu == 1 || menu == 4)) {
            for(int item = 0; item < 20; ++item) {
                if(indexInMenu(menu, item) != -1) {
                    // dataTable from index 411 holds four shorts per item; the fourth is a labels
                    // index for the item text and the third marks with 2 an item that takes no
                    // line.
                    int width = measureText(0, labels[dataTable[411 + (item * 4 + 3)]]) + 16;
                    if(width > menuWidth) {
                        menuWidth = width;
                    }

                    // Items whose third field is 2 add to the width but not to the height.
                    if(dataTable[411 + (item * 4 + 2)] != 2) {
                        menuHeight += getFontHeight(0);
                    }
                }
            }
        }

        // Setting nextSpawnTime to now makes the menu spawn an entity on its next draw.
        nextSpawnTime = smoothedTime;
    }

    private static void prepareScoreList(int screen) {
        if(screen == 5) {
            loadScores(0);
            scoreTopLine = 0;
            fitTextLayout(0, buildHighScoreText(), 188, 130);
        }
    }

    private static String romanNumeral(int index) {
        switch(index) {
        case 0:
            return "I";
        case 1:
            return "II";
        case 2:
            return "III";
        case 3:
            return "IV";
        case 4:
            return "V";
        case 5:
            return "VI";
        case 6:
            return "VII";
        case 7:
            return "VIII";
        case 8:
            return "IX";
        case 9:
            return "X";
        default:
            return "";
        }
    }

    private static int getInitialScore() {
        return 0;
    }

    private static int getScoreThreshold(int rank) {
        switch(rank) {
            case 0:
                return 1000000;
            case 1:
                return 800000;
            case 2:
                return 600000;
            case 3:
                return 500000;
            case 4:
                return 400000;
            case 5:
                return 300000;
            case 6:
                return 200000;
            case 7:
                return 150000;
            case 8:
                return 100000;
            case 9:
                return 50000;
            default:
                return 0;
        }
    }

    private static String buildHighScoreText() {
        StringBuffer buffer = new StringBuffer();

        // Each of ten lines is built from control characters 0x14 and 0x15 around rank, name and
        // score; highScores keeps scores in 0..9 and rank labels in 10..19.
        for(int n = 0; n < 10; ++n) {
            buffer.append('\u0014');
            buffer.append(highScores[n + 10]);
            buffer.append(". ");
            buffer.append(highScoreNames[n]);
            buffer.append('\u0015');
            buffer.append(highScores[n]);
        }

        String text = buffer.toString();
        return text;
    }

    /**
     * Returns the empty string if the record is missing or cannot be read.
     */
    private static String loadPlayerName() {
        String name = "";
        byte[] record;
        if((record = readRecord("hsname")) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                name = dataIn.readUTF();
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
        }

        return name;
    }

    private static void savePlayerName(String name) {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(name);
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("hsname", record);
        } catch (Exception e) {
        }

    }

    private static void submitScore(int score) {
        loadScores(0);
        newHighScore = false;
        // Only a score above the tenth entry asks for a name; equal scores are not added.
        if(score > highScores[9]) {
            playerName = loadPlayerName();
            String previousName = playerName;
            // The name prompt starts with the last name entered and takes up to 8 characters.
            String name = promptInput(labels[29], previousName, 34, 8);
            addHighScore(0, name, score, 0, 0, null);
            savePlayerName(name);
            setPendingMenu(5);
            newHighScore = true;
            saveScores();
        }

    }

    public GameCanvas() {
    }

    public GameCanvas(MainMidlet midlet) {
        mainMidlet = midlet;
        instance = this;
        gameThread = new Thread(this);
    }

    // The dialog between levels (game state 9). dialogState: 2 idle, 3 opening, 0 shown,
    // 1 closing. dialogEndTime is the time the dialog ends, or -1 to wait for a key. levelDialogText keeps
    // the text so the layout can be rebuilt.
    private static void resetDialog() {
        dialogState = 2;
        dialogEndTime = -1;
    }

    // Ids: 20 * n is the intro of a level (n = its place in the stage of five), 100 a finished
    // stage, 0 also game over (no lives left) or the end of the game (level past 35).
    private static void openDialog(int id, int durationMs, boolean animate) {
        int label = 40;
        int value = level;
        if (id == 100) {
            label = 41;
            value = 1 + (level - 1) / 5;
        } else if (id == 0 && (livesLeft < 0 || level > 35)) {
            label = level > 35 ? 43 : 42;
            value = currentScore;
        }
        levelDialogText = replacePlaceholder(labels[label], String.valueOf(value), 1);
        placeTextBox(0, levelDialogText, 16, 50, 176, 72, 10, 8, 15, true);
        dialogEndTime = durationMs < 0 ? -1 : gameTime + durationMs;
        dialogSlideStart = gameTime;
        dialogState = animate ? 3 : 0;
    }

    private static void updateDialog() {
        // Opening ends shown and closing ends idle, each 300 ms after it started.
        if ((dialogState == 3 || dialogState == 1) && gameTime - dialogSlideStart >= 300) {
            dialogState = dialogState == 3 ? 0 : 2;
        }
        // The pause menu overwrites the shared text layout; resuming sets needsRelayout.
        if (needsRelayout && dialogState != 2) {
            placeTextBox(0, levelDialogText, 16, 50, 176, 72, 10, 8, 15, true);
            needsRelayout = false;
        }
    }

    // Starts closing the shown dialog.
    private static void closeDialog(boolean animate) {
        dialogSlideStart = gameTime;
        dialogState = animate ? 1 : 2;
    }

    private static void drawDialog() {
        // The box slides down from above the screen while opening and back up while closing.
        int t = gameTime - dialogSlideStart;
        if (t > 300) {
            t = 300;
        }
        int top = 50;
        if (dialogState == 3) {
            top -= 122 * (300 - t) / 300;
        } else if (dialogState == 1) {
            top -= 122 * t / 300;
        }
        // In state 9 nothing else is drawn: the sky of the current stage and the soft keys.
        if (gameState == 9) {
            drawLevelBar(1 + (level - 1) / 5, 0, 173);
            drawSoftKeys(dialogEndTime == -1 ? 34 : -1, 36);
            if (scrollLine > 0 || scrollLine < maxScroll) {
                drawScrollArrows(scrollLine > 0, scrollLine < maxScroll);
            }
        }
        setClipRect(0, top, 208, 72);
        drawPanelRow(12, top, 184, 72);
        setClipRect(0, 0, 208, 173);
        graphics.setColor(12683813);
        graphics.drawLine(16, top + 72, 192, top + 72);
        graphics.setColor(15785134);
        graphics.drawLine(16, top, 192, top);
        graphics.setColor(9134365);
        drawText(textFont, anchorX, anchorY + top - 50, scrollLine);
    }

    private static void handleDialogKeys(int key) {
        if (keyMatches(key, 131104) && scrollLine > 0) {
            handleScroll(4);
        } else if (keyMatches(key, 131106) && scrollLine < maxScroll) {
            handleScroll(2);
        } else if ((keyMatches(key, 327686) || keyMatches(key, 393229)) && !keyMatches(key, 97)) {
            // A touch is left to handleDialogTouch, so a tap on the menu key does not confirm.
            dialogEndTime = gameTime;
        }
    }

    private static void handleDialogTouch(int key) {
        if (keyMatches(key, 97)) {
            if (isDpadPressed(2) && scrollLine > 0) {
                handleScroll(4);
            } else if (isDpadPressed(3) && scrollLine < maxScroll) {
                handleScroll(2);
            } else {
                dialogEndTime = gameTime;
            }
        }
    }

    // autoMs < 0 waits for the confirm key; otherwise the map closes by itself after autoMs.
    private static void openLevelMenu(boolean fresh, int autoMs, boolean fromIntro) {
        // initLevelMap loads the map frames and resets the map fields, so it comes first.
        initLevelMap();
        mapStage = 1 + (level - 1) / 5;
        mapSkyStage = mapStage;
        // Only a new game slides the map in; Continue and a finished stage show it at once. After
        // a finished stage the path to the next stage grows (case 7 then moves on to its first
        // level).
        slideStartTime = fresh ? gameTime : -1;
        pathStartTime = fromIntro || groupFinished ? gameTime : -1;
        mapCloseTime = autoMs < 0 ? -1 : gameTime + autoMs;
        levelMenuOpen = autoMs < 0;
    }

    private static void handleLevelKeys(int key) {
        // A touch is left to handleLevelTouch; the back key is handled by onKeyPress.
        if (levelMenuOpen && (keyMatches(key, 327686) || keyMatches(key, 393229)) && !keyMatches(key, 97)) {
            levelMenuOpen = false;
            mapCloseTime = gameTime;
        }
    }

    private static void handleLevelTouch(int key) {
        // Any tap but the menu soft key (taken by onKeyRelease) confirms.
        if (levelMenuOpen && keyMatches(key, 97)) {
            levelMenuOpen = false;
            mapCloseTime = gameTime;
        }
    }

    // Shown instead of labels[75] once more than one level was reached, at the same place;
    // %1 is the level that starts on confirm.
    private static void drawConfirmPrompt() {
        int h = getFontHeight(0);
        int m = 162 - (100 + h + (h + 1 & ~1) + 13) >> 2;
        graphics.setColor(9134365);
        drawOutlinedText(0, replacePlaceholder(labels[74], String.valueOf(groupFinished ? level + 1 : level), 1),
                104, (m * 3 >> 1) + 100 + m / 2 + 13 + m / 2 + h + (m >> 1), 17);
    }

    // itemTable holds the sweep items of line (type 4) and cross (type 3) gems: 8 records of
    // 9 ints: type, x, y, vx, vy, frame, travel left, row (horizontal movers, else -1), column
    // (vertical movers, else -1). x and y are board pixels * 262144 / 15.
    private static void allocateSlots() {
        if (itemTable == null) {
            itemTable = new int[72];
        }
        resetSlots();
    }

    private static void freeSlots() {
        itemTable = null;
    }

    private static void resetSlots() {
        for (int i = 0; i < 72; i += 9) {
            itemTable[i] = 0;
        }
    }

    private static void spawnRowSweep(int row, int col) {
        spawnSweep(4, row, col, 2);
    }

    private static void spawnCrossSweep(int row, int col) {
        spawnSweep(3, row, col, 4);
    }

    // Directions 0 right, 1 left, 2 down, 3 up. Items move one cell per 218 ms, the pace of the
    // clear delays, to the edge cell; a direction with no free record is dropped.
    private static void spawnSweep(int type, int row, int col, int dirs) {
        for (int d = 0; d < dirs; d++) {
            for (int i = 0; i < 72; i += 9) {
                if (itemTable[i] == 0) {
                    boolean across = d < 2;
                    int sign = (d & 1) == 0 ? 1 : -1;
                    int pos = across ? col : row;
                    itemTable[i] = type;
                    itemTable[i + 1] = ((2 + col * 15) * 262144 + 14) / 15;
                    itemTable[i + 2] = ((2 + row * 15) * 262144 + 14) / 15;
                    // Horizontal movers bob 1 pixel per 100 ms inside their 2-pixel band.
                    itemTable[i + 3] = across ? sign * 1202 : 0;
                    itemTable[i + 4] = across ? 175 : sign * 1202;
                    itemTable[i + 5] = type == 4 ? 165 : 171;
                    itemTable[i + 6] = (sign > 0 ? 7 - pos : pos) * 262144;
                    itemTable[i + 7] = across ? row : -1;
                    itemTable[i + 8] = across ? -1 : col;
                    break;
                }
            }
        }
    }

    // True while a sweep item runs, so the swept cells do not collapse and the level is not
    // decided under it.
    private static boolean isBusy() {
        for (int i = 0; i < 72; i += 9) {
            if (itemTable[i] != 0) {
                return true;
            }
        }
        return false;
    }

    // A landed fragment plays sound 0; false makes the caller wait 1000 ms before the next.
    private static boolean checkLandingSound() {
        playSound(0, 1);
        return false;
    }

    // Each level starts with the cursor in the middle; initLevel then moves it off holes.
    private static void resetCursor() {
        cursorRow = 4;
        cursorCol = 4;
    }
}
