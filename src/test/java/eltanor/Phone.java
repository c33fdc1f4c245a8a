package eltanor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher and drives it as a player would: keys, pointer
 * events, hide and show. The MIDlet's classes live in the emulator's class loader, so its static state is
 * reached by reflection. Record stores are files under user.home (target/home), kept across starts.
 */
final class Phone {
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8, END = -11;

    final Class<?> game;
    final Object midlet;
    final Object canvas;
    final Class<?> view;
    final Class<?> store;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        game = midlet.getClass();
        view = game.getClassLoader().loadClass("unnamed.GameView");
        store = game.getClassLoader().loadClass("unnamed.SaveStore");
        canvas = get("canvas");
    }

    /** removes every record store, as on a phone where the game never ran. */
    static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** starts the MIDlet, from the shipped JAD with the given theme, in the given device locale, and waits until it shows the given state. */
    static Phone start(String theme, String locale, int untilState, String... deviceArgs) throws Exception {
        if (deviceArgs.length == 0) {
            deviceArgs = new String[] {"--device", "org/microemu/device/default/device.xml"};
        }
        File jad = new File("target/test-" + theme + ".jad");
        String shipped = new String(Files.readAllBytes(Paths.get("QuadraPop.jad")), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), shipped.replaceAll("QP-GameTheme: .*", "QP-GameTheme: " + theme)
                .getBytes(StandardCharsets.UTF_8));
        MIDletSystemProperties.setProperty("microedition.locale", locale);
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = {"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", jad.getPath()};
        String[] all = new String[args.length + deviceArgs.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(deviceArgs, 0, all, args.length, deviceArgs.length);
        all[all.length - 1] = "eltanor.QuadraPop";
        Headless.main(all);
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("eltanor.QuadraPop")) {
            check(end);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        while (phone.get("gameThread") == null) {
            check(end);
        }
        phone.await(untilState);
        return phone;
    }

    static Phone start() throws Exception {
        return start("OCEAN", "en-US", 1);
    }

    private static void check(long end) throws InterruptedException {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
        }
        Thread.sleep(10);
    }

    void await(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (state() != state) {
            check(end);
        }
    }

    int state() throws Exception {
        return (Integer) get("state");
    }

    /**
     * Stops the MIDlet's two threads, so that the test steps the frames itself. startApp paints a frame of its
     * own, and the phone's first showNotify starts the threads again, so this waits until both are over.
     */
    Phone hold() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread gameThread = (Thread) get("gameThread"), soundThread = (Thread) get(view, "soundThread");
            call(game, "stopThreads");
            for (Thread t : new Thread[] {gameThread, soundThread}) {
                if (t != null) {
                    t.join(20000);
                }
            }
            check(end);
        } while (!(Boolean) call(canvas, "isShown") || inStartApp() || get("gameThread") != null);
        return this;
    }

    private static boolean inStartApp() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            if (runs(trace, "eltanor.QuadraPop", "startApp")) {
                return true;
            }
        }
        return false;
    }

    /** whether a thread's stack is inside the given method. */
    private static boolean runs(StackTraceElement[] trace, String className, String method) {
        for (StackTraceElement e : trace) {
            if (e.getClassName().equals(className) && e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** one 40 ms frame of the game loop: the pending key is handed on, then the screen is painted. */
    Phone frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call(canvas, "renderFrame");
        }
        return this;
    }

    /**
     * presses and releases keys, each followed by one frame: the test's own, or the game thread's while it runs.
     * The game thread takes the key inside a frame, so that frame is over once the thread is seen outside one.
     */
    Phone press(int... keys) throws Exception {
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            call(canvas, "keyReleased", key);
            Thread gameThread = (Thread) get("gameThread");
            if (gameThread == null) {
                frames(1);
            } else {
                long end = System.currentTimeMillis() + 20000;
                while ((Integer) get(view, "pendingAction") != -1
                        || runs(gameThread.getStackTrace(), "unnamed.GameView", "renderFrame")) {
                    check(end);
                }
            }
        }
        return this;
    }

    Phone tap(int x, int y) throws Exception {
        call(canvas, "pointerPressed", x, y);
        call(canvas, "pointerReleased", x, y);
        return frames(1);
    }

    Phone swipe(int x0, int y0, int x1, int y1) throws Exception {
        call(canvas, "pointerPressed", x0, y0);
        Thread.sleep(50);
        call(canvas, "pointerDragged", x1, y1);
        call(canvas, "pointerReleased", x1, y1);
        return frames(1);
    }

    String text(int id) throws Exception {
        return (String) call(store, "getMessage", id);
    }

    Object get(String name) throws Exception {
        return get(game, name);
    }

    Object get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
        return f.get(owner instanceof Class ? null : owner);
    }

    Phone set(String name, Object value) throws Exception {
        return set(game, name, value);
    }

    Phone set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
        return this;
    }

    static Field field(Object owner, String name) throws Exception {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** calls a static method of the MIDlet by name. */
    Object call(String name, Object... args) throws Exception {
        return call(game, name, args);
    }

    /** calls a method by name on an object, or a static one on a class. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(owner instanceof Class ? null : owner, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** a new piece of the given colour (0-4; 5 is a grey single piece), resting in a cell of the board. */
    Object piece(int state, int col, int row) throws Exception {
        Object a = game.getClassLoader().loadClass("unnamed.Actor").getConstructor(int.class, int.class)
                .newInstance(state == 5 ? 1 : 0, 0);
        call(a, "setState", state);
        call(a, "setPosX", (Integer) get("boardX") + col * (Integer) get("cellSize"));
        call(a, "setPosY", (Integer) get("nextY") + row * (Integer) get("cellSize"));
        return a;
    }

    /**
     * Lays out the bottom rows of the board, the last string being row 10: R G B Y P are the colours 0-4,
     * X a grey piece, '.' an empty cell. The connections are set as the game sets them.
     */
    Phone board(String... rows) throws Exception {
        Object[] grid = (Object[]) get("grid");
        for (int i = 0; i < rows.length; i++) {
            int row = 11 - rows.length + i;
            for (int col = 0; col < 6; col++) {
                int state = "RGBYPX".indexOf(rows[i].charAt(col));
                if (state >= 0) {
                    Object a = piece(state, col, row);
                    set(a, "running", false);
                    set(a, "canWander", false);
                    grid[col * 11 + row] = a;
                }
            }
        }
        call("settleGrid");
        return this;
    }

    /** the board as strings in the same notation, rows 0-10. */
    String[] board() throws Exception {
        Object[] grid = (Object[]) get("grid");
        String[] rows = new String[11];
        for (int row = 0; row < 11; row++) {
            StringBuilder b = new StringBuilder();
            for (int col = 0; col < 6; col++) {
                Object a = grid[col * 11 + row];
                b.append(a == null ? '.' : "RGBYPX".charAt((Integer) call(a, "getState")));
            }
            rows[row] = b.toString();
        }
        return rows;
    }

    /** gives the falling pair these colours. */
    Phone pair(int first, int second) throws Exception {
        call(get("currentPiece1"), "setState", first);
        call(get("currentPiece2"), "setState", second);
        return this;
    }

    /** steps frames until the pair has landed and the board has settled, and the next pair falls. */
    Phone settle() throws Exception {
        Object pair = get("currentPiece1");
        for (int i = 0; i < 2000 && (Boolean) get("gameActive")
                && (get("currentPiece1") == pair || (Integer) get("comboTimer") > 0); i++) {
            frames(1);
        }
        return this;
    }

    /**
     * Presses a key that quits and waits until the MIDlet is gone. The frame that hands the key on paints
     * on the destroyed MIDlet's canvas and never returns, so it runs on a thread of its own.
     */
    void quitBy(int key) throws Exception {
        call(canvas, "keyPressed", key);
        Thread frame = new Thread() {
            public void run() {
                try {
                    frames(1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        frame.setDaemon(true);
        frame.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            check(end);
        }
    }

    /** ends the MIDlet's threads so the next start runs alone. */
    void close() throws Exception {
        call(game, "stopThreads");
    }
}
