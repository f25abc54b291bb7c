import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.control.ToneControl;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static int[] cellIds;
    public static int frameCounter;
    public static int bonusCount2;
    public static final byte[] IDAT_TYPE = "IDAT".getBytes();
    public static int bitDepth;
    public static int flashTimer;
    public static ToneControl[] toneControls;
    public static int boardTop2 = 208;
    public static int panelBottom = 173;
    public static int cursorX2;
    public static int gameTime;
    public static int speed;
    public static boolean blinkState;
    public static int[] offsets;
    public static boolean hidden2;
    public static int dragOriginY;
    public static String[] labels = new String[96];
    public static int[] counters = new int[20];
    public static boolean[] keyState = new boolean[114];
    public static int dropCounter = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean busy3;
    public static boolean hidden3;
    public static GameCanvas instance;
    public static int cursor;
    public static int cameraX;
    public static int boardWidth;
    public static int health;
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
    public static int textH;
    public static int anchorX;
    public static int anchorY;
    public static int maxLineWidth;
    public static int anchorType;
    public static int credit;
    public static boolean busy;
    public static boolean autoRepeat = false;
    public static Command okCommand;
    public static Random random;
    public static int[] spawnTable;
    public static int nextSpawnTick;
    public static int boardOffsetX;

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
        animStart = height / getFontHeight(font);
        if (animStart < 1) {
            animStart = 1;
        }
        cooldownB = 1;
        for (int i = 1; i < bombCount; ++i) {
            if (lineStarts[i] - lineStarts[credit] >= boxWidth) {
                credit = i - 1;
                ++cooldownB;
            }
        }
        // maxScroll is the last first-line index that still fills the box, as computed by
        // wrapText.
        maxScroll = lifeCount - 1;
    }

    /**
     * Lays out text into flat tables. lineRuns holds 6 shorts per word run: start, length, x, y,
     * width, height. animData holds 4 per image: id, x, y, height. lineStarts holds the top y of
     * each line. The capacities are 200 runs, 20 images and 200 lines; more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void wrapText(final int imageSet, final int font, final String s, final int width, final int height, final boolean remember, final boolean centered) {
        credit = 0;
        bombCount = 0;
        int lastYield = (int)System.currentTimeMillis();
        busy = false;
        if (remember) {
            dirX = font;
            dirY = width;
            cursorX = height;
            messageText = s;
        }
        pauseCount = imageSet;
        currentText = null;
        currentText = s;
        // boxWidth receives the height. drawText and fitTextLayout compare vertical offsets
        // against it.
        boxWidth = height;
        posX = 0;
        lifeCount = 0;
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
            if ((!busy3 || !hidden3 && busy3) && (int)(System.currentTimeMillis() - lastYield) > 250) {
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
                    final int size = getSpawnEntry(imageId);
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
                        animData[imageCount++] = (short)imageId;
                        animData[imageCount++] = (short)itemX;
                        animData[imageCount++] = (short)lineY;
                        animData[imageCount++] = (short)imageHeight;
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
                        animData[imageCount++] = (short)imageId;
                        animData[imageCount++] = (short)itemX;
                        animData[imageCount++] = (short)lineY;
                        animData[imageCount++] = (short)imageHeight;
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
                        final int next = pos == length ? -1 : (int)s.charAt(pos);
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
                        animData[alignImage + 1] += shift;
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
                    animData[valignImage + 2] += (lineHeight - animData[valignImage + 3]) / 2;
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
        boxHeight = lineY;
        posX = runCount;
        bombsLeft = imageCount;
        bombCount = lineCount;
        // Counts back from the last line to find the earliest first line that still shows through
        // to the end within the height. lifeCount is that index plus one.
        while (lineCount > 1) {
            --lineCount;
            if (lineStarts[bombCount - 1] - lineStarts[lineCount - 1] > height) {
                ++lineCount;
                break;
            }
        }
        lifeCount = lineCount;
        // drawText draws nothing until a layout has finished.
        busy = true;
        hidden2 = false;
    }

    /**
     * Draws the lines starting at firstLine. A run is drawn only if its full height fits within
     * the box. Runs and images are stored in increasing y order, so drawing stops at the first one
     * below the box.
     */
    private static void drawText(final int font, final int x, final int y, final int firstLine) {
        if (!busy) {
            return;
        }
        final int color = GameCanvas.graphics.getColor();
        final short top = lineStarts[firstLine];
        for (int i = 0; i < posX; i += 6) {
            final int lineOffset = lineRuns[i + 3] - top;
            if (lineOffset >= 0 && lineOffset <= boxWidth - lineRuns[i + 5]) {
                final int drawY = lineOffset + y;
                final int drawX = x + lineRuns[i + 2];
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                drawClippedText(font, currentText, lineRuns[i], lineRuns[i + 1], drawX, drawY, 20);
            }
            else if (lineOffset >= 0) {
                break;
            }
        }
        for (int j = 0; j < bombsLeft; j += 4) {
            final int lineOffset = animData[j + 2] - top;
            if (lineOffset >= -animData[j + 3] && lineOffset < boxWidth) {
                final int drawX = x + animData[j + 1];
                drawRun(pauseCount, animData[j], drawX, lineOffset + y);
            }
            else if (lineOffset >= 0) {
                break;
            }
        }
        GameCanvas.graphics.setColor(color);
    }

    /**
     * Lays text out inside the padding. Bits 0x4 and 0x8 control vertical placement and are
     * applied only when the text fits on one page. Bits 0x1 and 0x2 control horizontal placement,
     * based on the widest line.
     */
    private static void placeTextBox(final int font, final String s, final int x, final int y, final int width, final int height, final int padX, final int padY, final int align, final boolean flag) {
        fitTextLayout(font, s, width - (padX << 1), height - (padY << 1));
        bonusCount = x + padX;
        lastLevel = y + padY;
        textW = width - (padX << 1);
        textH = height - (padY << 1);
        anchorX = bonusCount;
        anchorY = lastLevel;
        int i;
        if ((i = boxHeight) < textH) {
            anchorY = anchorY + (textH >> 1) - (i >> 1);
        }
        if (align != 0) {
            if (cooldownB == 1) {
                final int spareHeight = height - (padY << 1) - i;
                if ((align & 0x4) != 0x0 && (align & 0x8) != 0x0) {
                    lastLevel += spareHeight >> 1;
                    textH -= spareHeight;
                }
                else if ((align & 0x4) != 0x0) {
                    anchorY = lastLevel + textH - i;
                    lastLevel = anchorY;
                    textH = i;
                }
                else if ((align & 0x8) != 0x0) {
                    anchorY = lastLevel;
                    textH = i;
                }
            }
            final int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((align & 0x1) != 0x0 && (align & 0x2) != 0x0) {
                bonusCount += spareWidth >> 1;
                textW -= spareWidth;
            }
            else if ((align & 0x1) != 0x0) {
                bonusCount += spareWidth >> 1;
                textW -= spareWidth >> 1;
            }
            else if ((align & 0x2) != 0x0) {
                textW -= spareWidth >> 1;
            }
        }
        // The padding is added back, so the stored box includes it.
        bonusCount -= padX;
        lastLevel -= padY;
        textW += padX << 1;
        textH += padY << 1;
        anchorType = font;
        credit = 0;
    }

    /**
     * Moves the first shown line by one. Returns false when already at a limit, with the value
     * clamped.
     */
    private static boolean handleScroll(final int n) {
        if (n == 2) {
            if (++credit > maxScroll) {
                credit = maxScroll;
                return false;
            }
        }
        else if (n == 4 && --credit < 0) {
            credit = 0;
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
        autoRepeat = true;
        final TextBox textBox = new TextBox(title, s, n2, 0);
        okCommand = new Command(labels[n], 4, 0);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(GameCanvas.instance);
        MainMidlet.display.setCurrent(textBox);
        try {
            // wait until the command listener notifies this command
            synchronized (GameCanvas.okCommand) {
                GameCanvas.okCommand.wait();
            }
        }
        catch (final InterruptedException ex) {
            autoRepeat = false;
            return "";
        }
        MainMidlet.display.setCurrent(GameCanvas.instance);
        GameCanvas.okCommand = null;
        GameCanvas.autoRepeat = false;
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
        if (GameCanvas.random == null) {
            GameCanvas.random = new Random();
        }
        return absValue(GameCanvas.random.nextInt());
    }

    private static void releaseSprites() {
        GameCanvas.spawnTable = null;
    }

    /*
     * Eight sprite slots of nine ints each: frame (-1 when free), velocity, x,
     * y, first frame, last frame, flags, target x, start x.
     */
    private static void initSprites() {
        if (GameCanvas.spawnTable == null) {
            GameCanvas.spawnTable = new int[72];
        }
        for (int i = 0; i < 8; ++i) {
            GameCanvas.spawnTable[9 * i] = -1;
        }
    }

    private static void clearSpriteState() {
        GameCanvas.spawnTable = null;
        GameCanvas.spawnTable = null;
    }

    /**
     * Each sprite's x advances by velocity times speed. Frames advance at most once per 100 units
     * of gameTime.
     */
    private static void updateSprites() {
        boolean advanceFrames = false;
        if (gameTime > nextSpawnTick) {
            advanceFrames = true;
        }
        if (advanceFrames) {
            nextSpawnTick = gameTime + 100;
        }
        for (int i = 0; i < 8; ++i) {
            if (GameCanvas.spawnTable[9 * i] >= 0) {
                int x;
                // Reaching or passing the target x, in either direction, stops the sprite exactly
                // at the target.
                if ((x = GameCanvas.spawnTable[9 * i + 2] + GameCanvas.spawnTable[9 * i + 1] * speed) > GameCanvas.spawnTable[9 * i + 7] && GameCanvas.spawnTable[9 * i + 1] > 0
                        || x < GameCanvas.spawnTable[9 * i + 7] && GameCanvas.spawnTable[9 * i + 1] < 0) {
                    x = GameCanvas.spawnTable[9 * i + 7];
                    // Flag 0x200 removes the sprite at its target. Flag 0x400 swaps the target and
                    // start and reverses direction, and with 0x1000 it also toggles 0x100.
                    // Otherwise the sprite jumps back just off the edge it came from.
                    if ((GameCanvas.spawnTable[9 * i + 6] & 0x200) != 0x0) {
                        removeSprite(i);
                    }
                    else if ((GameCanvas.spawnTable[9 * i + 6] & 0x400) != 0x0) {
                        GameCanvas.spawnTable[9 * i + 7] = GameCanvas.spawnTable[9 * i + 8];
                        GameCanvas.spawnTable[9 * i + 8] = x;
                        GameCanvas.spawnTable[9 * i + 1] = -GameCanvas.spawnTable[9 * i + 1];
                        if ((GameCanvas.spawnTable[9 * i + 6] & 0x1000) != 0x0) {
                            GameCanvas.spawnTable[9 * i + 6] ^= 0x100;
                        }
                    }
                    else {
                        final int velocity = GameCanvas.spawnTable[9 * i + 1];
                        final int frameWidth = getFrameWidth(GameCanvas.spawnTable[9 * i]);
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
                GameCanvas.spawnTable[9 * i + 2] = x;
                int frame;
                if (advanceFrames && GameCanvas.spawnTable[9 * i + 5] != GameCanvas.spawnTable[9 * i + 4] && (frame = GameCanvas.spawnTable[9 * i]) >= 0) {
                    // animate back and forth between the first and last frame
                    if ((GameCanvas.spawnTable[9 * i + 6] & 0x2000) == 0x0) {
                        // Reaching the last frame steps back to last-1 and sets 0x2000, so the
                        // animation runs backward.
                        if (frame++ >= GameCanvas.spawnTable[9 * i + 5]) {
                            frame = GameCanvas.spawnTable[9 * i + 5] - 1;
                            GameCanvas.spawnTable[9 * i + 6] |= 0x2000;
                        }
                    }
                    else if (frame-- <= GameCanvas.spawnTable[9 * i + 4]) {
                        frame = GameCanvas.spawnTable[9 * i + 4] + 1;
                        GameCanvas.spawnTable[9 * i + 6] &= ~0x2000;
                    }
                    GameCanvas.spawnTable[9 * i] = frame;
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
        for (i = 0; i < 8 && GameCanvas.spawnTable[9 * i] != -1; ++i) {}
        if (i == 8) {
            return -1;
        }
        getFrameWidth(firstFrame);
        GameCanvas.spawnTable[9 * i] = firstFrame;
        GameCanvas.spawnTable[9 * i + 1] = velocity;
        GameCanvas.spawnTable[9 * i + 3] = y;
        GameCanvas.spawnTable[9 * i + 8] = (startX - boardOffsetX) * 262144 / 15;
        GameCanvas.spawnTable[9 * i + 7] = (endX - boardOffsetX) * 262144 / 15;
        GameCanvas.spawnTable[9 * i + 2] = GameCanvas.spawnTable[9 * i + 8];
        GameCanvas.spawnTable[9 * i + 4] = firstFrame;
        GameCanvas.spawnTable[9 * i + 5] = lastFrame;
        GameCanvas.spawnTable[9 * i + 6] = flags;
        // Flag 0x800 starts the sprite on a random frame between first and last.
        if ((flags & 0x800) != 0x0) {
            GameCanvas.spawnTable[9 * i] += randomNonNegative() % (lastFrame - firstFrame + 1);
        }
        return i;
    }

    private static void removeSprite(final int n) {
        GameCanvas.spawnTable[9 * n] = -1;
    }

    private static void clearAllSprites() {
        for (int i = 0; i < 8; ++i) {
            GameCanvas.spawnTable[9 * i] = -1;
        }
    }
}
