import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static int[] crcTable;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();


    public static final byte[] IDAT_TYPE = "IDAT".getBytes();
    public static short[][] levelLayouts;
    public static boolean isLoading = false;

    public static byte[] inflateBuffer = new byte[4096]; // 临时缓冲区（4KB）

    public static byte[] imageBuffer = new byte[22168];

    public static int colorMode;

    public static boolean playerDirty;

    public static int bitDepth;

    public static byte[] backBuffer = new byte[22168];

    public static Image[] frames = new Image[317]; // 游戏图片资源数组
    public static int[] frameFlags = new int[317];      // frames数组对应标记
    public static boolean[] keyHeld; // 各音频资源组是否已加载
    public static Player[] players; // 音频播放器数组
    public static ToneControl[] toneControls; // 音调控制器
    public static PlayerListener playerListener; // 播放器事件监听器
    public static boolean initialized = false;
    public static Font fontPlain = Font.getFont(64, 0, 0); // 普通字体
    public static Font fontBold = Font.getFont(64, 1, 0); // 粗体字体
    public static Font boldFont = Font.getFont(64, 1, 16); // 大号粗体字体
    public static Font fontTiny = Font.getFont(0, 0, 8); // 小号字体
    public static int textColor; // 文字描边颜色
    public static int cachedFontStyle = -1; // 缓存的字体样式（避免重复切换）
    public static int lastKey = -1; // 字体缓存对应的帧号
    public static Graphics screenGraphics = null; // 字体缓存对应的图形上下文
    public static int clipX = 0; // 裁剪区域X坐标
    public static int clipY = 0; // 裁剪区域Y坐标
    public static int boardTop2 = 208;   // 裁剪区域宽度
    public static int clipHeight = 173; // 裁剪区域高度
    public static int cursorX2; // 游戏帧计数器
    public static int bonusCount3; // 平滑后的当前时间（毫秒）
    public static int gameTime; // 游戏运行时间（暂停时不累加）
    public static int speed; // 本帧时间增量（毫秒）
    public static boolean blinkState; // 闪烁状态标记（每300毫秒切换一次）
    public static int elapsedTicks; // 上次切换闪烁状态的时间
    public static boolean paused; // 暂停标记（true表示游戏暂停）
    public static int animationTick; // 自计时起点以来的实际时间（毫秒）
    public static int delay; // 上一帧的平滑时间
    public static int idleTicks; // 已记录的帧时间戳数量（最多4个）

    public static int averageFrameMs; // 平均帧耗时（毫秒）

    public static int inputRow; // 计时起点（毫秒）
    public static int[] axisValues = new int[4]; // 最近4帧的时间戳
    public static byte[] saveData; // 选项
    public static byte[] saveData2; // 音频资源类型表
    public static short[] dataTable; // 资源数据表（491个short值）
    public static int[] offsets; // 资源偏移数组

    public static boolean gameStarted;

    public static boolean hidden2; // 是否显示加载提示

    public static int dragStartX; // 加载提示的省略号动画计数
    public static int pointerX; // 触屏X坐标
    public static int pointerY; // 触屏Y坐标

    public static int dragOriginX; // 最后一次按下的X坐标
    public static int dragOriginY; // 最后一次按下的Y坐标

    public static boolean gameOver; // 本帧是否有触屏事件
    public static DataInputStream resourceStream; // 资源输入流
    public static String[] labels = new String[96];
    public static boolean flagK = false; // 触屏事件标记
    public static int[] counters = new int[20]; // 输入事件队列（按键码）
    public static boolean[] keyState = new boolean[114]; // 键盘状态数组
    public static boolean[] buttonDown = new boolean[20]; // 输入事件是否为按下
    public static int dropCounter = 0; // 输入事件计数器
    public static boolean gameOver2;
    public static Graphics graphics;
    public static boolean flagM = false; // 渲染请求标记
    public static boolean isLoading2;
    public static boolean hidden3; // 是否处于游戏逻辑运行态
    public static boolean loadingScreen;
    public static boolean hidden4; // 应用被隐藏时为true
    public static boolean gameOver3;
    public static boolean drawReady;
    public static GameCanvas instance; // 游戏主画布单例

    public static int cursor;

    public static Object keyLock = new Object();
    public static boolean exitKeyEnabled;
    public static boolean busy4;
    public static int health;
    public static int ammo;
    public static boolean autoRepeat = false;

    public static int menuCursor;

    public static int foundCount;

    public static int scrollOffset;


    /**
     * Loads all audio chunks of group paramInt from resource "s" and builds one player per chunk.
     * The group is marked loaded only when every chunk succeeds, so a failed load is retried on
     * the next call. dataTable[346+n] is the first entry and dataTable[345+n] the count. Note that
     * these two slots overlap between neighbouring groups.
     */
    private static void loadSound(int paramInt) {
        if (!initialized) {
            initPlayers();
        }
        if (keyHeld[paramInt]) {
            return;
        }
        short sTable = dataTable[346 + paramInt];
        short sTable64 = dataTable[345 + paramInt];
        int format = offsets[4 + sTable];
        try {
            openResource("s", format);
            // Every chunk must be read or skipped in order, because the stream is sequential and
            // offsets[7+i2] gives each chunk's byte length.
            for (int i2 = sTable; i2 < sTable + sTable64; i2++) {
                byte key = saveData2[i2];
                String mime;
                int chunkSize = offsets[7 + i2];
                switch (key) {
                    case 1:
                        mime = "audio/midi";
                        break;
                    case 3:
                        mime = "audio/x-wav";
                        break;
                    case 11:
                        int playerIndex = dataTable[347 + i2];
                        // The tone data is still in the stream, so continuing here without
                        // consuming it leaves the stream misaligned for later chunks.
                        if (players[playerIndex] != null) {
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
                int playerIndex = dataTable[347 + i2];
                // If the player already exists, the chunk bytes are not consumed here either, so
                // later chunks read from the wrong position.
                if (players[playerIndex] == null) {
                    byte[] audioData = new byte[chunkSize];
                    readBytes(0, audioData.length, audioData);
                    players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(audioData, 0, audioData.length), mime);
                    // MIDI and WAV players are prefetched at load time so that start() has less
                    // delay later.
                    players[playerIndex].prefetch();
                    players[playerIndex].addPlayerListener(playerListener);
                }
            }
            keyHeld[paramInt] = true;
        } catch (Exception ex) {
        }
    }

    /**
     * A loop argument of 1 keeps the default single play. 0 becomes -1, which loops forever, and
     * any other value sets the play count.
     */
    private static void startLooped(int paramInt1, int paramInt2) {
        try {
            if (paramInt2 != 1) {
                if (paramInt2 == 0) {
                    paramInt2 = -1;
                }
                players[paramInt1].setLoopCount(paramInt2);
            }
            players[paramInt1].start();
        } catch (Exception ex) {
        }
    }

    private static void startPlayer(int paramInt1) {
        try {
            players[paramInt1].start();
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing when sound is switched off (saveData[0] == 0) or the entry has type 0.
     * Otherwise it stops all sounds first, so only one sound plays at a time.
     */
    private static void playSound(int paramInt1, int paramInt2) {
        byte key = saveData2[paramInt1];
        if (saveData[0] == 0 || key == 0) {
            return;
        }
        stopAllSounds();
        switch (key) {
            case 1:
            case 3:
                int playerIndex = dataTable[347 + paramInt1];
                startLooped(playerIndex, paramInt2);
                return;
            case 11:
                playerIndex = dataTable[347 + paramInt1];
                startPlayer(playerIndex);
                return;
        }
    }

    private static void stopPlayer(int paramInt) {
        int playerIndex = dataTable[347 + paramInt];
        byte type = saveData2[paramInt];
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

    private static void stopSound(int paramInt) {
        if (keyHeld[paramInt]) {
            short sTable = dataTable[346 + paramInt];
            short sTable64 = dataTable[345 + paramInt];
            for (int i2 = sTable; i2 < sTable + sTable64; i2++) {
                stopPlayer(i2);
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
    private static int getAlignedX(int paramInt1, int paramInt2) {
        if ((paramInt1 & 1) != 0) {
            return paramInt2 >> 1;
        }
        if ((paramInt1 & 8) != 0) {
            return paramInt2;
        }
        return 0;
    }

    /**
     * VCENTER (2) gives half the height, BOTTOM (0x20) gives the full height, and anything else
     * gives 0.
     */
    private static int getAlignedY(int paramInt1, int paramInt2) {
        if ((paramInt1 & 2) != 0) {
            return paramInt2 >> 1;
        }
        if ((paramInt1 & 0x20) != 0) {
            return paramInt2;
        }
        return 0;
    }

    private static void drawClippedText(int paramInt1, String paramArrayOfChar, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        setFontStyle(graphics, paramInt1);
        graphics.drawSubstring(paramArrayOfChar, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6);
    }

    /**
     * The low 7 bits pick the font. Bit 0x200 adds a drop shadow offset down-left, and bit 0x400
     * adds a four-way outline in textColor. The main text is drawn last in the caller's colour, on
     * top.
     */
    private static void drawOutlinedText(int paramInt1, String paramArrayOfChar, int paramInt2, int paramInt3, int paramInt4) {
        setFontStyle(graphics, paramInt1 & 0x7f);
        int oldColor = graphics.getColor();
        graphics.setColor(textColor);
        if ((paramInt1 & 0x200) != 0) {
            graphics.drawString(paramArrayOfChar, paramInt2 - 1, paramInt3 + 1, paramInt4);
        }
        if ((paramInt1 & 0x400) != 0) {
            graphics.drawString(paramArrayOfChar, paramInt2 - 1, paramInt3, paramInt4);
            graphics.drawString(paramArrayOfChar, paramInt2, paramInt3 - 1, paramInt4);
            graphics.drawString(paramArrayOfChar, paramInt2 + 1, paramInt3, paramInt4);
            graphics.drawString(paramArrayOfChar, paramInt2, paramInt3 + 1, paramInt4);
        }
        graphics.setColor(oldColor);
        graphics.drawString(paramArrayOfChar, paramInt2, paramInt3, paramInt4);
    }

    private static int measureText(int paramInt, String paramArrayOfChar) {
        Font font = getFontForStyle(paramInt);
        return font.stringWidth(paramArrayOfChar);
    }

    /**
     * Style codes 0, 1, 2 and 16 map to the four fonts. Any other code returns null.
     */
    private static Font getFontForStyle(int paramInt) {
        switch (paramInt & 0x7f) {
            case 0:
                return fontPlain;
            case 1:
                return fontBold;
            case 2:
                return boldFont;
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
    private static void setFontStyle(Graphics paramInt1, int paramInt2) {
        int key = paramInt2 & 0x7f;
        if (screenGraphics != paramInt1 || lastKey != cursorX2 || cachedFontStyle != key) {
            screenGraphics = paramInt1;
            lastKey = cursorX2;
            cachedFontStyle = key;
            paramInt1.setFont(getFontForStyle(key));
        }
    }

    /**
     * Returns -1 for an unknown style, matching the null case in getFontForStyle.
     */
    private static int getFontHeight(int paramInt) {
        switch (paramInt & 0x7f) {
            default:
                return -1;
            case 0:
                return fontPlain.getHeight();
            case 1:
                return fontBold.getHeight();
            case 2:
                return boldFont.getHeight();
            case 16:
                return fontTiny.getHeight();
        }
    }

    private static void setClipRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        clipX = paramInt1;
        clipY = paramInt2;
        boardTop2 = paramInt3;
        clipHeight = paramInt4;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, boardTop2, clipHeight);
    }

    /**
     * Swaps the ends so the width is never negative. The right end pixel itself is not filled.
     */
    private static void drawHLine(int paramInt1, int paramInt2, int paramInt3) {
        if (paramInt3 < paramInt1) {
            int temp = paramInt1;
            paramInt1 = paramInt3;
            paramInt3 = temp;
        }
        graphics.fillRect(paramInt1, paramInt2, paramInt3 - paramInt1, 1);
    }

    /**
     * Sorts the vertices by y using three swaps, then fills the triangle scanline by scanline. The
     * x slopes are 8.8 fixed point: an x change of 10 over 4 rows gives (10<<8)/4 = 640, which is
     * 2.5 pixels per row. Triangles that lie wholly above row 0 or below row 173 are skipped.
     */
    private static void fillTriangle(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        if (paramInt4 < paramInt2) {
            int temp2 = paramInt2;
            paramInt2 = paramInt4;
            paramInt4 = temp2;
            int temp1 = paramInt1;
            paramInt1 = paramInt3;
            paramInt3 = temp1;
        }
        if (paramInt6 < paramInt4) {
            int temp2 = paramInt4;
            paramInt4 = paramInt6;
            paramInt6 = temp2;
            int temp1 = paramInt5;
            // This swap mixes x5 into x3 while y is swapped between points 2 and 3, rather than
            // keeping each x paired with its own y.
            paramInt5 = paramInt3;
            paramInt3 = temp1;
        }
        if (paramInt4 < paramInt2) {
            int temp2 = paramInt2;
            paramInt2 = paramInt4;
            paramInt4 = temp2;
            int temp1 = paramInt3;
            paramInt3 = paramInt1;
            paramInt1 = temp1;
        }
        if (paramInt6 < 0 || paramInt2 > 173) {
            return;
        }
        int v1 = paramInt4 - paramInt2;
        int v2 = paramInt6 - paramInt2;
        int v3 = paramInt6 - paramInt4;
        int tanInc1 = 0;
        int tanInc2 = 0;
        int tanInc3 = 0;
        if (v1 != 0) {
            tanInc1 = ((paramInt3 - paramInt1) << 8) / v1;
        }
        if (v2 != 0) {
            tanInc2 = ((paramInt5 - paramInt1) << 8) / v2;
        }
        if (v3 != 0) {
            tanInc3 = ((paramInt5 - paramInt3) << 8) / v3;
        }
        int xa = 0;
        int xb = 0;
        // The upper half runs from the top vertex to the middle one, along both edges that start
        // at the top vertex.
        for (int i = paramInt2; i < paramInt4; i++) {
            drawHLine(paramInt1 + (xa >> 8), i, paramInt1 + (xb >> 8));
            xa += tanInc1;
            xb += tanInc2;
        }
        // Only the short edge restarts here. xb carries on along the long edge from the top
        // vertex.
        xa = 0;
        for (int i = paramInt4; i < paramInt6; i++) {
            drawHLine(paramInt3 + (xa >> 8), i, paramInt1 + (xb >> 8));
            xa += tanInc3;
            xb += tanInc2;
        }
    }

    private static void drawTriangleOutline(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        graphics.drawLine(paramInt1, paramInt2, paramInt3, paramInt4);
        graphics.drawLine(paramInt3, paramInt4, paramInt5, paramInt6);
        graphics.drawLine(paramInt5, paramInt6, paramInt1, paramInt2);
    }

    private static void initTiming() {
        inputRow = (int) System.currentTimeMillis();
        bonusCount3 = 0;
        animationTick = 0;
        delay = 0;
        resetTiming();
    }

    private static void resetTiming() {
        cursorX2 = 0;
        idleTicks = 0;
        speed = 0;
        gameTime = 0;
        paused = false;
        bonusCount3 = (int) System.currentTimeMillis() - inputRow;
        for (int i = 0; i < 4; i++) {
            axisValues[i] = 0;
        }
        blinkState = true;
        elapsedTicks = 0;
    }

    /**
     * Advances the frame counter and updates the smoothed clock bonusCount3 from the wall clock
     * measured against inputRow. For example, with stamps 0, 50, 100 and 160, averageFrameMs is
     * (160-0)/3 = 53.
     */
    private static void updateFrameTiming() {
        int tmp;
        cursorX2++;
        delay = bonusCount3;
        animationTick = (int) System.currentTimeMillis() - inputRow;
        tmp = animationTick - delay;
        // Shifts the four-stamp history left and appends the newest, so axisValues[3] is always
        // the latest stamp.
        for (int i = 0; i < 3; i++) {
            axisValues[i] = axisValues[i + 1];
        }
        axisValues[3] = animationTick;
        if (idleTicks < 4) {
            idleTicks++;
        }
        if (idleTicks > 1) {
            // axisValues[4 - idleTicks] is the oldest stamp recorded so far, so the average spans
            // idleTicks - 1 intervals and never reads unfilled slots.
            averageFrameMs = (animationTick - axisValues[4 - idleTicks]) / (idleTicks - 1);
        } else {
            averageFrameMs = 0;
        }
        speed = bonusCount3;
        bonusCount3 += averageFrameMs;
        // 向实际时间靠拢四分之一，平滑帧间隔
        bonusCount3 += animationTick - bonusCount3 >> 2;
        // speed is the step the smoothed clock took this frame, not the raw wall-clock gap.
        speed = bonusCount3 - speed;
        // A jump of more than a second either way, such as after a suspend or a clock change, is
        // replaced by a fixed 10 ms step so game time does not leap.
        if (tmp < -1000 || tmp > 1000) {
            speed = 10;
        }
        if (speed < 0) {
            speed = 0;
        }
        // Game time runs only while game logic is active and not paused.
        if (hidden3 && !paused) {
            gameTime += speed;
        }
        // The blink flag toggles at most once per 300 ms of smoothed time.
        if (bonusCount3 - elapsedTicks > 300) {
            blinkState = !blinkState;
            elapsedTicks = bonusCount3;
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
            saveData2 = new byte[3];
            readBytes(0, 3, saveData2);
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
            if (hidden2) {
                String labelText = labels[18];
                // Appends 1 to 3 dots, cycling on each draw.
                for (int i = 0; i < 1 + dragStartX % 3; i++) {
                    labelText = new StringBuffer().append(labelText).append('.').toString();
                }
                dragStartX++;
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
                hidden2 = false;
            } else {
                drawLoadingScreen();
            }
        }else{
            if (!hidden3) {
                drawMenu();
            } else {
                pauseScreen();
            }
        }
    }

    private static void onTick(int paramInt1, int progress) {
        if (!gameStarted) {
            return;
        }
        updateFrameTiming();
        updateGame();
        drawReady = true;
    }

    private static void showLoading() {
        hidden2 = true;
        pauseGame();
    }

    /**
     * When exit-key handling is on, a synthetic key press is injected (dataTable[6] - 50 becomes
     * code dataTable[6] once offset). Sound is stopped when the canvas is hidden.
     */
    public final void hideNotify() {
        if (exitKeyEnabled && !busy4) {
            instance.keyPressed(dataTable[6] - 50);
        }
        drawReady = true;
        stopAllSounds();
        if (hidden3 && !autoRepeat) {
            resetMenu();
        }
        hidden4 = true;
    }

    public final void showNotify() {
        resetInput();
        drawReady = true;
        gameOver3 = true;
        if (exitKeyEnabled && !busy4) {
            instance.keyPressed(dataTable[6] - 50);
        }
        hidden4 = false;
    }

    private static boolean isTouchUp() {
        // The lower touch strip counts as up when the touch is left of centre by more than twice
        // the font height.
        if (pointerY > 160 && pointerX < 104 - (getFontHeight(0) << 1)) {
            return true;
        }
        return false;
    }

    private static boolean isTouchDown() {
        if (pointerY > 160 && pointerX > 104 + (getFontHeight(0) << 1)) {
            return true;
        }
        return false;
    }

    /**
     * Reads record 1 and returns null if the store is missing or reading fails. The store is
     * always closed.
     */
    private static byte[] readRecord(String paramString) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(paramString, false);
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
    private static boolean writeRecord(String paramString, byte[] paramArrayOfByte) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(paramString, true);
            ByteArrayOutputStream byteArrayOutputStream;
            (byteArrayOutputStream = new ByteArrayOutputStream()).write(paramArrayOfByte, 0, paramArrayOfByte.length);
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
    private static void openResource(String paramString, long paramLong) {
        try {
            onTick(4, (int) paramLong);
            closeResource();
            DataInputStream inputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(paramString).toString()));
            long skipSize = paramLong;
            // skip() may skip fewer bytes than asked, so it loops until the whole offset is
            // consumed. If skip keeps returning 0 this loop does not end.
            for (; skipSize > 0L; skipSize -= inputStream.skip(skipSize)) {
            }
            resourceStream = inputStream;
        } catch (Exception ex) {
        }
    }

    /**
     * read() may return fewer bytes than asked, so it loops, advancing the offset, until paramInt2
     * bytes are in place. A read past end of stream returns -1, which adds one to the remaining
     * count.
     */
    private static void readBytes(int paramInt1, int paramInt2, byte[] paramArrayOfByte) throws IOException {
        int bytesRead;
        for (int numRemaining = paramInt2; numRemaining > 0; numRemaining -= bytesRead) {
            bytesRead = resourceStream.read(paramArrayOfByte, paramInt1, numRemaining);
            paramInt1 += bytesRead;
        }
    }

    /**
     * Same short-skip loop as in openResource, used to step over audio chunks of types loadSound
     * does not handle.
     */
    private static void skipBytes(long paramLong) throws IOException {
        for (long skipSize = paramLong; skipSize > 0L; skipSize -= resourceStream.skip(skipSize)) {
        }
    }

    /**
     * The length is given in bytes. It reuses the array passed in if it is big enough, otherwise
     * allocates length/4 ints. On an IO error it returns the partly filled array.
     */
    private static int[] readIntArray(int paramInt1, int paramInt2, int paramInt3, int[] paramArrayOfInt) {
        if (paramArrayOfInt == null || paramArrayOfInt.length < paramInt3 >> 2) {
            paramArrayOfInt = new int[paramInt3 >> 2];
        }
        try {
            openResource(new StringBuffer().append("b").append(paramInt1).toString(), paramInt2);
            for (int i = 0; i < paramInt3 >> 2; i++) {
                paramArrayOfInt[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ex) {
        }
        return paramArrayOfInt;
    }

    /**
     * Same as readIntArray but for shorts, using length/2.
     */
    private static short[] readShortArray(int paramInt1, int paramInt2, int paramInt3, short[] paramArrayOfShort) {
        if (paramArrayOfShort == null || paramArrayOfShort.length < paramInt3 >> 1) {
            paramArrayOfShort = new short[paramInt3 >> 1];
        }
        try {
            openResource(new StringBuffer().append("b").append(paramInt1).toString(), paramInt2);
            for (int i = 0; i < paramInt3 >> 1; i++) {
                paramArrayOfShort[i] = resourceStream.readShort();
            }
            closeResource();
        } catch (Exception ex) {
        }
        return paramArrayOfShort;
    }

    /**
     * The strings are loaded all at once. The check on one label index stands for the whole set.
     */
    private static void loadStrings(int paramInt) {
        if (labels[dataTable[38 + paramInt]] != null) {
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
    private static String replacePlaceholder(String paramString1, String paramString2, int paramInt) {
        int placeholderIndex;
        if ((placeholderIndex = paramString1.indexOf(new StringBuffer().append("%").append(paramInt).toString())) == -1) {
            return paramString1;
        }
        String replacedString = new StringBuffer().append(paramString1.substring(0, placeholderIndex)).append(paramString2).append(paramString1.substring(placeholderIndex + 2, paramString1.length())).toString();
        return replacedString;
    }

    public final void pointerDragged(int paramInt1, int paramInt2) {
        pointerX = paramInt1;
        pointerY = paramInt2;
        flagK = true;
    }

    public final void pointerPressed(int paramInt1, int paramInt2) {
        pointerX = paramInt1;
        pointerY = paramInt2;
        dragOriginX = paramInt1;
        dragOriginY = paramInt2;
        flagK = true;
        //按下位置在屏幕区域内
        if (pointerX >= 0 && pointerX < 208 && pointerY >= 0 && pointerY < 173) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int paramInt1, int paramInt2) {
        pointerX = paramInt1;
        pointerY = paramInt2;
        flagK = true;
        //释放位置在屏幕区域内
        if (pointerX >= 0 && pointerX < 208 && pointerY >= 0 && pointerY < 173) {
            keyReleased(47);
        }
    }

    private static void resetInput() {
        dropCounter = 0;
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
    public final void keyPressed(int paramInt) {
        cursor = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        int maskHigh = 0;
        if (paramInt + 50 >= 114) {
            maskHigh = 1;
        }
        int maskLow = 0;
        if (paramInt < -50) {
            maskLow = 1;
        }
        if ((maskHigh | maskLow) != 0) {
            return;
        }
        gameOver2 = true;
        if (dropCounter >= 19) {
            resetInput();
        }
        paramInt += 50;
        counters[dropCounter] = paramInt;
        buttonDown[dropCounter] = true;
        dropCounter++;
    }

    public final void keyReleased(int paramInt) {
        int maskHigh = 0;
        if (paramInt + 50 >= 114) {
            maskHigh = 1;
        }
        int maskLow = 0;
        if (paramInt < -50) {
            maskLow = 1;
        }
        if ((maskHigh | maskLow) != 0) {
            return;
        }
        gameOver2 = true;
        if (dropCounter >= 19) {
            resetInput();
        }
        paramInt += 50;
        counters[dropCounter] = paramInt;
        buttonDown[dropCounter] = false;
        dropCounter++;
    }

    /**
     * Replays the queued events in order. A release counts only if the key was held, so a release
     * with no matching press is ignored.
     */
    private static void processInput() {
        if (flagK) {
            flagK = false;
            gameOver = true;
        } else {
            gameOver = false;
        }
        for (int i = 0; i < dropCounter; i++) {
            int key = counters[i];
            if (buttonDown[i]) {
                keyState[key] = true;
                if (!hidden3) {
                    handleKey(key);
                } else {
                    pressKey(key);
                }
            } else if (keyState[key]) {
                keyState[key] = false;
                if (!hidden3) {
                    handleTouch(key);
                } else {
                    releaseKey(key);
                }
            }
        }
        dropCounter = 0;
    }

    private static boolean isKeyHeld(int paramInt) {
        if (paramInt < 65536) {
            return keyState[paramInt];
        }
        // 高16位为按键数量，低16位为dataTable中按键列表的起始位置
        for (int i = 0; i < paramInt >> 16; i++) {
            if (keyState[dataTable[(paramInt & (char) -1) + i]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int paramInt1, int paramInt2) {
        if (paramInt2 < 65536) {
            boolean flag = false;
            if (paramInt1 == paramInt2) {
                flag = true;
            }
            return flag;
        }
        for (int i = 0; i < paramInt2 >> 16; i++) {
            if (dataTable[(paramInt2 & (char) -1) + i] == paramInt1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forces a synchronous repaint. paint() draws only when flagM is set, so system repaints do
     * nothing else.
     */
    private void requestPaint() {
        isLoading2 = false;
        flagM = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics paramGraphics) {
        cachedFontStyle = -1;
        if (!flagM) {
            return;
        }
        flagM = false;
        graphics = paramGraphics;
        drawScreen();
        isLoading2 = true;
    }
}
