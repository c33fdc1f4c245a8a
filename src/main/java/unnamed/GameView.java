/*
 * A full-screen game canvas that turns key presses and touch input into small action numbers and
 * keeps the latest one in the shared pendingAction slot, where renderFrame hands it either to the
 * game or to the menus before painting and flushing. Key codes pass through mapKey. Touches pass
 * through processGesture while a game is active and through handleTouch in the menus. Sounds are
 * built once by loadSounds, queued by queueSound and started by resumePendingSound, which waits
 * out stopAllSounds and the 500 ms after it or showNotify. The constructor reads
 * QuadraPop.images[0] and QuadraPop's fonts, so these must be loaded before it runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import eltanor.QuadraPop;

public class GameView extends GameCanvas implements CommandListener {
    // 用于quadra_pop类通信的变量
    private static QuadraPop game = null; // 游戏

    public static boolean isPaused = false; // 暂停
    /**
     * Fetched once in the constructor; every frame draws through it and flushGraphics pushes the
     * result to the screen.
     */
    public static Graphics graphics; // 画笔

    // 声音变量
    public static boolean soundEnabled = true; // 启用声音
    /**
     * Six slots filled by loadSounds; a slot stays null when its stored length is zero or its
     * player could not be created, and queueSound and stopAllSounds skip null slots.
     */
    public static Player sounds[]; // 声音数组
    /**
     * pendingSound holds at most one queued player, so a second queueSound before playback
     * replaces the first; currentSound is set on play and cleared by stopSound.
     */
    public static Player currentSound, pendingSound; // 当前播放的声音、待播放的声音
    public static Thread soundThread; // 音乐线程
    /**
     * Time of the last accepted action-6 release, used by keyReleased to enforce the 100 ms gap.
     */
    private static long lastReleaseTime = 0; // 最后释放时间
    /**
     * Single slot written by the key and touch handlers and read and cleared by renderFrame, so
     * only the last action posted between two frames is handled; storing -1 drops an unhandled
     * one.
     */
    public static int pendingAction = -1; // 待处理的操作

    /**
     * Stamped by stopAllSounds and showNotify; resumePendingSound holds a queued sound until 500
     * ms after it.
     */
    public static long lastSoundTime;
    /**
     * True only while stopAllSounds loops over the players, which keeps resumePendingSound from
     * starting one mid-stop.
     */
    public static boolean restartingSounds = false;
    /**
     * Calls of stopAllSounds left; each call uses one, and a play by resumePendingSound refills it
     * to maxSoundRestarts.
     */
    public static int soundRestartsLeft = 3;

    public static boolean dialogOpen = false; // 打开的对话框
    public static int maxSoundRestarts = 3; // 最大重启次数
    /**
     * handleTouch measures menu rows from touchOriginY and letter-grid columns from touchOriginX.
     */
    public static int touchOriginY = 0;//touch 原点
    public static int touchOriginX = 0;
    /**
     * handleTouch divides by cellHeight only when it is positive but divides by cellWidth
     * unchecked, so cellWidth must stay non-zero; both start at 1.
     */
    public static int cellHeight = 1; // 单元格
    /**
     * Touches on a row at or past rowCount are ignored by handleTouch.
     */
    public static int rowCount = 1;
    public static int cellWidth = 1;
    /**
     * Width of the centred horizontal band in which menu touches count; the constructor sets it
     * from the canvas height.
     */
    public static int touchBandWidth = 1;
    public boolean touchMenuEnabled = false;
    /**
     * Reset to the current point after every recognised swipe, so the next swipe in the same press
     * is measured from there.
     */
    public static int pressX, // pen-down X
            pressY;    // pen-down Y
    /**
     * pressTime times taps; lastMoveTime spaces out swipes recognised while dragging.
     */
    public static long pressTime, // pen-down time
            lastMoveTime; // time of last move
    public static boolean pointerEnabled = false;
    /**
     * Once a swipe is recognised in a press, the release is no longer measured as a gesture.
     */
    public static boolean swipeActive = false;
    /**
     * Set by an up swipe during a game; blocks down swipes until the next press resets it.
     */
    public static boolean swipeLocked = false;
    /**
     * Set by a left or right swipe; blocks up and down swipes for the rest of the press.
     */
    public static boolean verticalSwipeLocked = false;
    // 手势编号到操作的映射
    public static final byte[] actionMap = {0, 2, 4, 3, 2, 5};
    /**
     * True between a press and its release in handleTouch, so the first contact starts a gesture,
     * later ones count as drags, and the release of such a press skips the soft-key strip.
     */
    public boolean touchHeld = false;

    public GameView(QuadraPop parentMIDlet) {
        super(false); // 禁用GameCanvas类的抑制键检测
        // Set before the size queries below so getWidth and getHeight report the full-screen area.
        this.setFullScreenMode(true);
        graphics = this.getGraphics();

        game = parentMIDlet;
        // 有触摸屏时启用触摸控制
        pointerEnabled = touchMenuEnabled = hasPointerEvents();

        // 根据图形宽度确定屏幕类型。
        QuadraPop.screenWidth = QuadraPop.images[0].getWidth(); // 屏幕宽度
        QuadraPop.screenHeight = QuadraPop.images[0].getHeight(); // 屏幕高度
        // 图像不是240x256时使用画布尺寸
        if (QuadraPop.screenWidth != 240 || QuadraPop.screenHeight != 256) {
            QuadraPop.screenWidth = this.getWidth();
            QuadraPop.screenHeight = this.getHeight();
        }

        // 按屏幕高度选择字体
        if (QuadraPop.screenHeight == 128) {
            QuadraPop.tinyScreen = true;
            QuadraPop.currentFont = QuadraPop.smallFont;
        } else if (QuadraPop.screenHeight == 160) {
            QuadraPop.smallScreen = true;
            QuadraPop.currentFont = QuadraPop.smallFont;
        } else if (QuadraPop.screenHeight == 220) {
            QuadraPop.mediumScreen = true;
            QuadraPop.currentFont = QuadraPop.smallFont;
        } else if (QuadraPop.screenHeight == 256) {
            QuadraPop.largeScreen = true;
            QuadraPop.currentFont = QuadraPop.boldFont;
        } else {
            // Any other height, for example 320, gets compactLayout and the bold font.
            QuadraPop.compactLayout = true;
            QuadraPop.currentFont = QuadraPop.boldFont;
        }
        // handleTouch derives the height of the soft-key strip from this value.
        QuadraPop.lineHeight = QuadraPop.currentFont.getHeight();
        graphics.setFont(QuadraPop.currentFont); // 设置字体
        QuadraPop.originX = 0; // x偏移量
        QuadraPop.originY = 0; // y偏移量
        // For example, a 320 px tall canvas gives a 200 px band, which on a 240 px wide screen
        // spans x 20 to 220.
        touchBandWidth = this.getHeight() * 5 / 8;
    }

    // 将按键码和游戏动作映射为内部操作：
    // 0为左软键/确认，1为右软键，2上，3下，4左，5右，-1无对应操作。

    public static int mapKey(int code, int ev) {
        // Specific key codes are tested before the game action, so they win even when
        // getGameAction also maps the key.
        if (code == -6 || code == -5) {
            return 0;
        }
        if (QuadraPop.keyLayoutA && (code == 113 || code == 119)) {
            return 0;
        }
        if (QuadraPop.keyLayoutB && code == 113) {
            return 0;
        }
        if (code == -7) {
            return 1;
        }
        if (QuadraPop.keyLayoutA && (code == 111 || code == 112)) {
            return 1;
        }
        if (QuadraPop.keyLayoutB && code == 112) {
            return 1;
        }
        // Action 6 comes only from this code; under keyLayoutA or keyLayoutC keyPressed drops it
        // and keyReleased posts it instead.
        if (code == -11) {
            return 6;
        }
        // Action 7 comes from -8 always and from 127 or 108 only under keyLayoutC; handleTouch
        // also posts 7 for a left swipe above the letter grid.
        if (code == -8 || (QuadraPop.keyLayoutC && code == 127) ||
                (QuadraPop.keyLayoutC && code == 108)) {
            return 7;
        }
        // Number keys are read only when ev is 0, meaning no game action, which keyPressed also
        // passes when getGameAction throws; for example KEY_NUM5 then gives 0.
        switch (ev) {
            case 0:
                // 没有游戏动作时按数字键映射
                switch (code) {
                    case Canvas.KEY_NUM2:
                        return 2;
                    case Canvas.KEY_NUM4:
                        return 4;
                    case Canvas.KEY_NUM5:
                        return 0;
                    case Canvas.KEY_NUM6:
                        return 5;
                    case Canvas.KEY_NUM8:
                        return 3;
                    default:
                        return -1;
                }
            case Canvas.UP:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 5;
            case Canvas.DOWN:
                return 3;
            case Canvas.FIRE:
                return 0;
        }
        return -1;
    }

    // 当用户切换到其他应用程序时由系统调用。

    public void hideNotify() {
        game.pauseGame();
    }

    // 当切换回QuadraPop时由系统调用。

    public void showNotify() {
        QuadraPop.needsRedraw = true;
        game.resumeGame();
        // Restarting the 500 ms window holds back any queued sound right after the canvas returns.
        lastSoundTime = System.currentTimeMillis();
    }

    public void renderFrame() {
        // An exception while handling or painting ends the frame without flushGraphics.
        try {
            // Resetting the clip to the whole screen keeps a clip left by the previous frame's
            // painting from cutting this one.
            graphics.setClip(0, 0, QuadraPop.screenWidth, QuadraPop.screenHeight); // 设置剪贴区域
            // 把待处理的操作交给游戏或菜单
            int action = pendingAction;
            if (action != -1) {
                pendingAction = -1;
                if (QuadraPop.gameActive) {
                    QuadraPop.handleGameKey(action);
                } else {
                    game.handleKey(action);
                }
            }
            // gameActive is read again after dispatch, so a handler that switches between game and
            // menus has the new screen painted in the same frame.
            if (QuadraPop.gameActive) {
                QuadraPop.paintGame(graphics);
            } else {
                QuadraPop.paintMenus(graphics);
            }
            flushGraphics();

        } catch (Exception e) {

        }

    }

    public synchronized void commandAction(Command command, Displayable displayable) {
    }

    public void keyPressed(int keyCode) {
        int gameAction;
        try {
            // getGameAction can throw for a code it does not know; falling back to 0 routes the
            // key through mapKey's number-key table.
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }

        // 映射特殊事件
        int action = mapKey(keyCode, gameAction);
        // Every other result, including -1, is stored.
        if (!((QuadraPop.keyLayoutA || QuadraPop.keyLayoutC) && (action == 6))) {

            pendingAction = action;
        }

    }

    // 按住按键时重复方向操作

    public void keyRepeated(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }

        int action = mapKey(keyCode, gameAction);
        // Confirm, the right soft key and action 6 never repeat, so holding them fires once;
        // directions, 7 and -1 are stored on every repeat.
        if (action != 0 && action != 1 && action != 6) {
            pendingAction = action;
        }
    }

    // 这些键盘布局下操作6在松开时触发，两次之间至少间隔100毫秒

    public void keyReleased(int keyCode) {
        int action, gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }
        action = mapKey(keyCode, gameAction);

        long tick = System.currentTimeMillis();

        // Example: with releases at 1000 ms and 1080 ms the second is dropped because 1100 is not
        // below 1080; one at 1101 ms is accepted. Exactly 100 ms later is also dropped.
        if (((QuadraPop.keyLayoutA || QuadraPop.keyLayoutC) && (action == 6))
                && ((lastReleaseTime + 100) < tick)) {
            pendingAction = action;
            lastReleaseTime = tick;
        }
    }

    /**
     * Reads the stream in 512-byte blocks until end of stream and returns all bytes in order, or
     * null for a null stream; close errors are ignored, read errors are thrown.
     */
    public static byte[] readAll(InputStream as) throws Exception {
        int DEFAULT_BLOCK_SIZE = 512;

        byte[] ret;
        byte[] data = new byte[DEFAULT_BLOCK_SIZE];
        if (as == null) {
            return null;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        DataInputStream dis = new DataInputStream(as);
        int len = 0;

        while ((len = dis.read(data, 0, data.length)) != -1) {
            bo.write(data, 0, len);
        }

        ret = bo.toByteArray();

        try {
            bo.close();
            dis.close();
        } catch (IOException e) {
        }

        return ret;
    }

    // 从给定的文件名读取二进制数据。

    public static byte[] readResource(String fileName)
            throws Exception {

        // The name is resolved through String's Class object; loadSounds passes the absolute name
        // /sound.bin.
        InputStream is = fileName.getClass().getResourceAsStream(fileName);
        if (is == null) {
            // A missing resource only prints a warning; readAll then returns null.
            System.err.println("WARNING:" + fileName + " is null");
        }
        return readAll(is);
    }

    // 读取指定的文件 传资源名称1个参数。

    public static DataInputStream openResourceStream(String inputFileName) {
        DataInputStream result = null;
        try {
            // Any failure, including a missing resource whose null bytes fail in
            // ByteArrayInputStream, yields null; loadSounds then fails on its first read and its
            // outer catch stops loading.
            result = new DataInputStream(new ByteArrayInputStream(
                    readResource(inputFileName)));
        } catch (Exception e) {

        }
        return result;
    }

    // 从/sound.bin加载六个声音：0-3为WAV，4和5为循环播放的MIDI。

    public static void loadSounds(Graphics g) {
        try {
            sounds = new Player[6];
            int i = 0, length, loop;
            // Per slot the resource holds an unsigned big-endian 16-bit length followed by that
            // many bytes of sound data; a length of 0 means the slot is empty.
            DataInputStream data = openResourceStream("/sound.bin");
            for (i = 0; i < 6; i++) {
                System.out.println("loading sound:" + i);
                length = data.readUnsignedShort();
                if (length == 0) {
                    continue;
                }
                if (g != null) {
                    // Progress runs from 80 toward 100 in integer steps: i = 0 gives 80, i = 3
                    // gives 90, i = 5 gives 96.
                    QuadraPop.paintProgress(g, 80 + 20 * i / 6, true);
                }
                System.out.println("size:" + length);
                byte[] buffer = new byte[length];
                data.read(buffer);

                String contentType;
                if (i != 4 && i != 5) {
                    contentType = "audio/x-wav";
                    // A loop count of 1 plays once; -1 below makes the MIDI tracks loop without
                    // end.
                    loop = 1;
                } else {
                    contentType = "audio/midi";
                    loop = -1;
                }

                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                    Player p = Manager.createPlayer(bis, contentType);
                    sounds[i] = p;
                    p.setLoopCount(loop);
                    p.realize();
                } catch (MediaException me) {
                    System.out.println("error loading sound " + i + ": " + me);
                }
            }
        } catch (Exception e) {
            System.out.println("DEBUG: sound_init" + e);
            e.printStackTrace();
        }
    }

    // 播放排队的声音，距上次停止或恢复至少500毫秒后才播放

    public static void resumePendingSound() {
        // Never plays while stopAllSounds is running, or within 500 ms of lastSoundTime. A
        // successful play gives stopAllSounds its three uses back.
        if (soundEnabled && pendingSound != null && !restartingSounds
                && (lastSoundTime + 500 < System.currentTimeMillis())) {
            // playSound catches its own errors, so the queue is cleared and the restart budget
            // refilled even when starting fails.
            playSound(pendingSound);
            currentSound = pendingSound;
            pendingSound = null;
            soundRestartsLeft = maxSoundRestarts;
        }
    }

    // 将编号为0-5的声音排队，由resumePendingSound()播放。

    public static void queueSound(int value) {
        // value must be 0 to 5 once loadSounds has run, or indexing throws.
        if (soundEnabled && sounds != null && sounds[value] != null) {
            pendingSound = sounds[value];
        }
    }

    public static void playSound(Player player) {
        if (soundEnabled && player != null) {
            try {
                // Under keyLayoutC stopSound deallocates players, so they are realised and
                // prefetched again here; otherwise prefetch realises an unrealised player and the
                // following realize returns at once. Failures here are ignored so start is still
                // tried.
                if (QuadraPop.keyLayoutC) {
                    player.realize();
                    player.prefetch();
                } else {
                    player.prefetch();
                    player.realize();
                }
            } catch (Exception e) {
            }
            try {
                player.start();
            } catch (Exception e) {
                System.out.println("sound_start() Error: " + player);
            }
        }
    }

    // 停止指定的播放器。

    public static void stopSound(Player p) {
        if (!soundEnabled) {
            return;
        }

        if (p == null) {
            return;
        }
        try {
            p.stop();
            // Only under keyLayoutC is the player also deallocated, releasing its resources until
            // playSound prepares it again.
            if (QuadraPop.keyLayoutC) {
                p.deallocate();
            }
        } catch (Exception e) {
            System.out.println("error in method sound_stop(Player p)");
            e.printStackTrace();
        }
        // Cleared even when stop threw.
        if (currentSound == p) {
            currentSound = null;
        }

    }

    /**
     * 停止所有声音，次数受soundRestartsLeft限制。
     */
    public static void stopAllSounds() {
        if (!soundEnabled || sounds == null) {
            return;
        }
        // With the default budget of 3, a fourth call with no sound played in between returns at
        // once; a play by resumePendingSound restores the budget.
        if (soundRestartsLeft <= 0) {
            return;
        }
        soundRestartsLeft--;
        restartingSounds = true;
        try {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] == null) {
                    continue;
                } else {
                    stopSound(sounds[i]);
                }
            }
        } catch (Exception e) {
        }
        // Stamping the time makes the next queued sound wait 500 ms after this stop.
        lastSoundTime = System.currentTimeMillis();
        restartingSounds = false;
    }

    // 触摸手势识别：message 0为按下，1为拖动，2为松开。
    // 返回0表示无手势，1为轻点，2左滑，3下滑，4上滑，5右滑。

    public static int processGesture(byte message, int x, int y) {
        int returnValue = 0;
        if (message == 0) {            // INPUT_PRESS
            pressX = x;
            pressY = y;
            lastMoveTime = pressTime = System.currentTimeMillis();
            swipeLocked = false;
            verticalSwipeLocked = false;
            swipeActive = false;
        } else if (message == 1 || (!swipeActive && message == 2)) {
            // 拖动，或尚未识别出滑动时的松开
            int deltaX = x - pressX;
            int deltaY = y - pressY;
            // Distances stay squared to avoid a square root: 900 is a 30 px swipe, 400 a 20 px
            // drag step.
            int distance = deltaX * deltaX + deltaY * deltaY;
            int SWIPE_DISTANCE = 30 * 30;
            int MOVEMENT_DISTANCE = 20 * 20; // pixels squared
            int SWIPE_TIME = 100; // 1/10th second
            // Example: press at (100,100), release at (110,110) after 60 ms gives a squared
            // distance of 200, below 900, so it is a tap; at 150 ms it returns 0.
            if ((message == 2) && (distance < SWIPE_DISTANCE)) {
                if (System.currentTimeMillis() - pressTime < SWIPE_TIME) {
                    returnValue = 1;
                }
            }
            // A swipe is a release at least 30 px away, or a drag beyond 20 px at least 40 ms
            // after the last recognised move.
            if (((message == 2) && (distance >= SWIPE_DISTANCE))
                    || ((message == 1) && (distance > MOVEMENT_DISTANCE)
                    && (System.currentTimeMillis() - lastMoveTime > 40))) {
                lastMoveTime = System.currentTimeMillis();
                pressX = x;  // reset origin for new gesture
                pressY = y;
                swipeActive = true;
                // Screen y grows downward; the two diagonals split the plane. Example: deltaX -40,
                // deltaY 10 is left; 5, 40 down; 5, -40 up; 40, 5 right. A tie such as 30, 30
                // falls to right.
                if (deltaX < deltaY) {
                    // left or down
                    if (deltaY < -deltaX) {
                        // left
                        returnValue = 2;
                        // Locking vertical swipes keeps one sideways drag from also yielding up or
                        // down.
                        verticalSwipeLocked = true;
                    } else {
                        // down
                        if (!verticalSwipeLocked
                                && !swipeLocked) {
                            returnValue = 3;
                        }
                    }
                } else {
                    // up or right
                    if (deltaY < -deltaX) {
                        // up
                        if (!verticalSwipeLocked) {
                            returnValue = 4;
                            // 游戏模式下推迟下一次移动并屏蔽随后的下滑
                            if (QuadraPop.gameActive) {
                                // The next drag swipe then needs at least 240 ms: these 200 ms
                                // plus the usual 40.
                                lastMoveTime += 200;
                                swipeLocked = true;
                            }
                        }
                    } else {
                        // right
                        verticalSwipeLocked = true;
                        returnValue = 5;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * 处理菜单系统中的触摸事件：底部区域作为左右软键，其余区域按行选择菜单项或输入字母。
     */
    public void handleTouch(boolean pressed, int x, int y) {
        int selectedRow, selectedColumn;
        int action = 0;
        // On release, a bottom strip lineHeight*5/3 tall acts as the soft keys (for example, 25 px
        // for a 15 px font), unless a drag is in progress. halfWidth divides the left key from
        // the right.
        if ((!pressed) && (!touchHeld) && (y > (QuadraPop.screenHeight - (QuadraPop.lineHeight * 5 / 3)))) {
            if (x < QuadraPop.halfWidth) {
                pendingAction = 0;
            } else {
                pendingAction = 1;
            }
        } else {
            int relativeY = (y - touchOriginY);
            if (cellHeight > 0) {
                // Example: touchOriginY 40 and cellHeight 20 put y = 85 on row 2. Division
                // truncates toward zero, so y from 21 to 39 also gives row 0, which the negative
                // relativeY test below rejects.
                selectedRow = relativeY / cellHeight;
            } else {
                selectedRow = 0;
            }
            int bandLeft = (QuadraPop.screenWidth - touchBandWidth) >> 1;
            int bandRight = (QuadraPop.screenWidth + touchBandWidth) >> 1;
            // Only the letter-entry state, 8, accepts touches above the first row; everywhere else
            // they, rows past rowCount and touches outside the band are ignored.
            if (((relativeY < 0 || selectedRow < 0) && QuadraPop.state != 8) || selectedRow >= rowCount
                    || x < bandLeft || x > bandRight) {
                return;
            }
            if (QuadraPop.state == 8) {
                // 文字输入
                if (relativeY < 0) {
                    // With cellHeight 20, the accepted strip above the grid is relativeY -60 to
                    // -10. Only press and release are measured there, so a left swipe must show up
                    // at release.
                    if (relativeY < -cellHeight * 3 || relativeY > -cellHeight / 2) {
                        return;
                    }
                    if (pressed && !touchHeld) {
                        processGesture((byte) 0, x, y);
                    } else if (!pressed) {
                        action = processGesture((byte) 2, x, y);
                    }
                    touchHeld = pressed;
                    if (action == 2) {
                        pendingAction = 7;
                    }
                } else {
                    // Nine letters per row: row 2, column 7 is index 25, Z; index 26 and above
                    // show an underscore. A press only shows the letter; the release confirms it
                    // with action 0.
                    selectedColumn = ((x - touchOriginX) / cellWidth);
                    if ((selectedColumn > -1) && (selectedColumn < 9)) {
                        selectedColumn += (selectedRow * 9);
                        if (selectedColumn < 26) {
                            QuadraPop.currentLetter = "" + (char) ('A' + selectedColumn);
                        } else {
                            QuadraPop.currentLetter = "_";
                        }
                        if (!pressed) {
                            pendingAction = 0;
                        }
                    }
                }
            } else if (QuadraPop.state == 1) {
                // freshStart shifts the row by one, skipping the first menu item.
                if (QuadraPop.freshStart) {
                    selectedRow++;
                }
                // Rows past the menu list are ignored.
                if (selectedRow < QuadraPop.menuItems.length) {
                    if (pressed) {
                        QuadraPop.currentItem = QuadraPop.menuItems[selectedRow];
                    } else {
                        pendingAction = 0;
                    }
                }
            } else if (QuadraPop.state == 11) {
                if (pressed) {
                    // selectedRow is bounded only by rowCount, so rowCount must not exceed the
                    // length of SaveStore.locales here.
                    QuadraPop.language = SaveStore.locales[selectedRow];
                } else {
                    pendingAction = 0;
                }
            } else if (QuadraPop.state == 4) {
                if (pressed) {
                    // Row 0 picks setting 0, row 1 setting 2 and row 2 setting 1.
                    QuadraPop.settingIndex = new short[] {0, 2, 1} [selectedRow];
                } else {
                    pendingAction = 0;
                }
            } else if (QuadraPop.state == 10) {
                if (pressed) {
                    // Row 0 picks message 15 and row 1 message 5.
                    String[] choice = {SaveStore.getMessage(15),
                            SaveStore.getMessage(5)};
                    QuadraPop.helpChoice = choice[selectedRow];
                } else {
                    pendingAction = 0;
                }
            } else if (QuadraPop.state == 5) {
                // Drags pass through processGesture here too; only an up swipe, posted as 2, and a
                // down swipe, posted as 3, have an effect.
                if (pressed && !touchHeld) {
                    processGesture((byte) 0, x, y);
                } else if (pressed && touchHeld) {
                    action = processGesture((byte) 1, x, y);
                } else if (!pressed) {
                    action = processGesture((byte) 2, x, y);
                }
                touchHeld = pressed;
                if (action == 4) {
                    pendingAction = 2;
                } else if (action == 3) {
                    pendingAction = 3;
                }
            }
        }
    }

    public void pointerPressed(int x, int y) {
        if (!pointerEnabled) {
            return;
        }
        if (QuadraPop.gameActive){
            // A press during a game only records the gesture start; actions come from drags and
            // releases.
            processGesture((byte) 0, x, y);
        } else {
            if (touchMenuEnabled){handleTouch(true, x, y);}
        }
    }

    public void pointerDragged(int x, int y) {
        if (!pointerEnabled) {
            return;
        }
        if (QuadraPop.gameActive){
            int action = processGesture((byte) 1, x, y);
            if (action != 0){
                // actionMap turns a tap into action 2, the same as an up swipe; left gives 4, down
                // 3 and right 5.
                pendingAction = actionMap[action];
            }
        } else {
            if (touchMenuEnabled){handleTouch(true, x, y);}
        }
    }

    public void pointerReleased(int x, int y) {
        if (!pointerEnabled) {
            return;
        }
        if (QuadraPop.gameActive){
            int action = processGesture((byte) 2, x, y);
            if (action != 0){
                pendingAction = actionMap[action];
            }
        } else {
            if (touchMenuEnabled){handleTouch(false, x, y);}
            // A release ends any drag, also one that handleTouch dropped outside the rows.
            touchHeld = false;
        }
    }
}
