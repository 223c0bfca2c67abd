/*
 * Runs two copies of the game over BlueCove's emulated Bluetooth stack and checks the menus, the
 * lobby, a full networked game and the engine's multiplayer classes. up starts the emulator server
 * and the game in this JVM. startOther launches a second JVM running main, which reads command
 * lines on stdin, passes each to run and prints the result after "= "; other() sends a line and
 * reads until such a reply. Through run and on, the same command strings steer either phone, and
 * field, of and call reach private state by reflection. Tests run in name order, and several start
 * on the screen the previous test left.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two phones against BlueCove's emulator server on localhost (started here): this JVM runs one in
 * Headless, a child JVM the other (this class's main, driven by the same command lines).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    /**
     * Prefix of a get command that reads a field of the static multiplayerSession, as in SESSION +
     * "sessionState".
     */
    static final String SESSION = "get fensaro.TopTrumpsCanvas multiplayerSession ";
    /**
     * other holds only the latest child JVM and is null until startOther runs; t4 kills one child
     * and t5 starts a new one.
     */
    static Process server, other;
    static PrintStream toOther;
    /**
     * Reads the child's stdout, which carries only answers because main moves System.out to stderr
     * and the child's stderr is discarded.
     */
    static BufferedReader fromOther;

    @BeforeClass
    public static void up() throws Exception {
        // The server's classpath is the jar or directory each named class was loaded from in this
        // JVM, with "stubs" placed first.
        String jars = jar("com.intel.bluetooth.emu.EmuServer") + File.pathSeparator + jar("javax.bluetooth.LocalDevice");
        // Output is discarded rather than piped, so a full pipe buffer can never stall the server.
        server = new ProcessBuilder("java", "-Djava.rmi.server.hostname=localhost", "-cp", "stubs" + File.pathSeparator + jars,
                "com.intel.bluetooth.emu.EmuServer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The server counts as ready once a TCP connect to port 8090 succeeds; the probe socket
        // closes at once.
        waitFor("the emulator server", () -> {
            try (Socket s = new Socket("localhost", 8090)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // These are set before the game starts here, so this phone uses the same emulator that the
        // child reaches through its -D flags.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        startInEnglish();
    }

    @AfterClass
    public static void down() {
        // other is still null when no test has started a child.
        if (other != null) {
            other.destroy();
        }
        server.destroy();
    }

    static String jar(String cls) throws Exception {
        // Throws if the class is not on this JVM's classpath.
        return new File(Class.forName(cls).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    static void startOther() throws Exception {
        // The child gets this JVM's classpath and the same emulator properties, and its stderr is
        // discarded so only the answer stream is read.
        other = new ProcessBuilder("java", "-Dsun.reflect.inflationThreshold=2147483647", "-Djava.awt.headless=true",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-cp", System.getProperty("java.class.path"), BluetoothTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Autoflush pushes each command out at once; without it, other() would block waiting for
        // the answer to a command still sitting in the buffer.
        toOther = new PrintStream(other.getOutputStream(), true);
        fromOther = new BufferedReader(new InputStreamReader(other.getInputStream()));
        // An empty command sends nothing and only waits for the "= up" that main prints once its
        // game has started.
        assertEquals("up", other(""));
    }

    /** A command line run by the other phone; returns its answer. */
    static String other(String command) throws Exception {
        if (!command.isEmpty()) {
            toOther.println(command);
        }
        // Lines without the "= " prefix are skipped. End of stream means the child has exited.
        for (String line; (line = fromOther.readLine()) != null; ) {
            if (line.startsWith("= ")) {
                return line.substring(2);
            }
        }
        throw new AssertionError("the other phone ended");
    }

    /** The second phone: the game in Headless, answering command lines on stdin with "= answer". */
    public static void main(String[] args) throws Exception {
        // answers keeps the real stdout, and the game's own prints go to stderr, so other() sees
        // nothing but replies.
        PrintStream answers = System.out;
        System.setOut(System.err);
        startInEnglish();
        answers.println("= up");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String answer;
            try {
                // Any Throwable turns into an "error ..." answer, which keeps the loop alive; the
                // test then fails on its comparison.
                answer = run(line);
            } catch (Throwable t) {
                answer = "error " + t;
            }
            answers.println("= " + answer);
        }
        // Runs once the parent closes stdin, and ends the JVM even if game threads are still
        // running.
        System.exit(0);
    }

    /** press KEY, screen N, get CLASS FIELD [FIELD...], rig CARD,CARD.. CARD.. (GameTest.rig), call METHOD [INT] (on the session). */
    static String run(String line) throws Exception {
        // Words are split on single spaces, so every argument is one word.
        String[] w = line.split(" ");
        switch (w[0]) {
            case "press":
                press(Integer.parseInt(w[1]));
                return "ok";
            case "screen":
                waitForScreen(Integer.parseInt(w[1]));
                return "ok";
            case "rig":
                // Each word after "rig" is a comma list: "rig 2,17 9,15" becomes {{2,17},{9,15}}.
                GameTest.rig(java.util.Arrays.stream(w, 1, w.length).map(s -> java.util.Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray()).toArray(int[][]::new));
                return "ok";
            case "get":
                // Reads static field w[2] of class w[1], then each further word as a field of the
                // value before it.
                Object o = get(w[1], w[2]);
                for (int i = 3; i < w.length; i++) {
                    o = field(o, w[i]).get(o);
                }
                // Byte arrays are read as ISO-8859-1 with zero bytes shown as dots, which is why
                // peerNames is checked with startsWith("A2."). int arrays print like "[2, 2, 0, 0,
                // 0]", and null prints as "null".
                return o instanceof byte[] ? new String((byte[]) o, "ISO-8859-1").replace('\0', '.')
                        : o instanceof int[] ? java.util.Arrays.toString((int[]) o) : String.valueOf(o);
            // Any other first word (the documented "call") is ignored. The first public session
            // method named w[1] is run, with one argument parsed as a byte if its first parameter
            // is byte, and as an Integer otherwise.
            default:
                Object session = get("fensaro.TopTrumpsCanvas", "multiplayerSession");
                for (Method m : session.getClass().getMethods()) {
                    if (m.getName().equals(w[1])) {
                        Object arg = m.getParameterCount() == 0 ? null
                                : m.getParameterTypes()[0] == byte.class ? (Object) Byte.valueOf(w[2]) : (Object) Integer.valueOf(w[2]);
                        return String.valueOf(arg == null ? m.invoke(session) : m.invoke(session, arg));
                    }
                }
                throw new IllegalArgumentException(line);
        }
    }

    static Field field(Object o, String name) throws NoSuchFieldException {
        // Walks from the runtime class up through its superclasses, so inherited private fields
        // are found. The NoSuchFieldException from the topmost class is rethrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Unchecked wrapper around field, for use inside lambdas.
     */
    static Object of(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object menus() {
        // Read again on every call, so it follows whichever instance is current.
        return get("fensaro.GameScreen2", "instance");
    }

    /** The text at string entry N of a table, up to its 0 byte. */
    static String text(int table, int entry) {
        // The address from getIndexedAddress(table, entry) is resolved by shown.
        return shown(call(null, "fensaro.mengine.TextRenderer", "getIndexedAddress", table, entry));
    }

    /** The text at a resource address, or what a row widget shows (its int slot 1 holds that address). */
    static String shown(Object widget) {
        // An Integer is used as the address itself. Any other object is asked for its int slot 1.
        Object address = widget instanceof Integer ? widget : call(widget, "fensaro.mengine.menu.MenuWidget", "getIntSlot", 1);
        byte[] b = (byte[]) call(null, "fensaro.mengine.TextRenderer", "getByteArray", address);
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).split("\0")[0];
    }

    /**
     * Only methods declared on the class itself are searched, and the first one with the name
     * runs; target is null for static methods. The args must box to the parameter types, so an int
     * parameter needs an Integer.
     */
    static Object call(Object target, String cls, String method, Object... args) {
        try {
            for (Method m : gameClass(cls).getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(method);
    }

    /** Runs a command line on this phone, or on the other one. */
    static String on(boolean here, String command) {
        try {
            return here ? run(command) : other(command);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the main menu: multiplayer, Bluetooth, host or join, a one-letter name (key 2 = A), confirm. */
    static void enterGame(boolean here, boolean join) throws Exception {
        // Every non-empty entry must answer "ok". An empty entry sleeps 1200 ms instead: a host
        // does this where a joiner presses -2, and every phone pauses after the name key (50 is
        // the character code of '2').
        String[] keys = {"press -2", "press -5", "screen 29", "press -2", "press -5", "screen 32", join ? "press -2" : "",
                "press -5", "screen 31", "press 50", "", "press -5"};
        for (String k : keys) {
            if (k.isEmpty()) {
                sleep(1200);
            } else {
                assertEquals("ok", on(here, k));
            }
        }
    }

    @Test
    public void t1HostAdvertisesAndGivesUpAfterAMinute() throws Exception {
        enterGame(true, false);
        // The minute is counted down through waitDeadline. left is measured against the last frame
        // time, so a value above 55000 allows up to five seconds between advertising and this
        // check.
        waitForScreen(35);
        waitFor("the game advertised", () -> on(true, SESSION + "sessionState").equals("52"));
        assertTrue(text(256, 36).startsWith("EMUDEVICE"));
        long left = field(menus(), "waitDeadline").getLong(menus()) - (Long) get("fensaro.mengine.GameCanvas", "lastFrameTime");
        assertTrue(left > 55000 && left <= 60000);
        // A zero deadline makes the timeout fire now instead of after a minute.
        field(menus(), "waitDeadline").setLong(menus(), 0);
        waitForScreen(7);
        assertEquals(1, canvas("hasBanner"));
        assertEquals("Nobody answered", text(65536, canvas("bannerBottom")));
        assertNull(get("fensaro.TopTrumpsCanvas", "multiplayerSession"));
    }

    @Test
    public void t2SearchRunsItsDotsThenSaysNoGamesAndSearchesAgain() throws Exception {
        // Closes the banner that t1 left on the main menu.
        press(FIRE);
        enterGame(true, true);
        waitForScreen(34);
        Object[] buttons = (Object[]) field(menus(), "buttons").get(menus());
        assertEquals("Searching", shown(buttons[0]));
        // A different blinkIndex two frames later shows the dots are moving.
        int dots = field(menus(), "blinkIndex").getInt(menus());
        frames(2);
        assertNotEquals(dots, field(menus(), "blinkIndex").getInt(menus()));
        // Only this phone is on the emulator, so the search finds nothing; it gets up to 30 s.
        waitFor("the search's end", () -> shown(buttons[0]).equals("No games found"), 30000);
        // The thread must be gone before FIRE, so the check sees a new search rather than the old
        // one.
        waitFor("the session thread's end", () -> on(true, SESSION + "thread").equals("null"));
        press(FIRE);
        waitFor("a new search", () -> on(true, SESSION + "sessionState").startsWith("6"));
        frames(2);
        assertEquals("Searching", shown(buttons[0]));
    }

    @Test
    public void t3FoundHostListCutsNamesAndMoves() throws Exception {
        // t3 picks up t2's second search and waits for it to finish, so it cannot overwrite the
        // records written below.
        waitFor("the search's end", () -> on(true, SESSION + "thread").equals("null"), 30000);
        Object session = get("fensaro.TopTrumpsCanvas", "multiplayerSession");
        byte[] names = (byte[]) field(session, "recordNames").get(session);
        // Writes three 9-byte names at a 31-byte stride (offsets 0, 31 and 62). Entry 38 then
        // shows "HOST2", which is the third name cut at its first dash.
        for (int i = 0; i < 3; i++) {
            System.arraycopy(("HOST" + i + "-1-2").getBytes(), 0, names, 31 * i, 9);
        }
        field(session, "recordCount").setInt(session, 3);
        // Sets lastLoadTime to the last frame time before three frames are drawn.
        field(menus(), "lastLoadTime").setLong(menus(), (Long) get("fensaro.mengine.GameCanvas", "lastFrameTime"));
        frames(3);
        assertEquals("HOST2", text(256, 38));
        // Three DOWN presses over three records stop at index 2, and three UP presses stop at 0:
        // the cursor is clamped, not wrapped.
        press(DOWN, 3);
        assertEquals(2, canvas("screenState"));
        press(UP, 3);
        assertEquals(0, canvas("screenState"));
        // Clears the records, then four RIGHT_SOFT presses step back through screens 31, 32 and 29
        // to 7.
        field(session, "recordCount").setInt(session, 0);
        press(RIGHT_SOFT);
        waitForScreen(31);
        press(RIGHT_SOFT);
        waitForScreen(32);
        press(RIGHT_SOFT);
        waitForScreen(29);
        press(RIGHT_SOFT);
        waitForScreen(7);
    }

    @Test
    public void t4HostLostFromTheLobbyEndsItWithABanner() throws Exception {
        startOther();
        enterGame(false, false);
        enterGame(true, true);
        waitFor("the host found", () -> text(256, 36).startsWith("EMUDEVICE"), 30000);
        other.destroy();
        // Waits until the host's JVM is fully gone before this phone presses FIRE on the found
        // host.
        other.waitFor();
        press(FIRE);
        waitFor("the banner", () -> screen() == 7 && canvas("hasBanner") == 1);
        assertEquals("Connection lost", text(65536, canvas("bannerBottom")));
        waitForScreen(7);
        assertEquals("One player", shown(((Object[]) field(menus(), "buttons").get(menus()))[0]));
    }

    /** The other phone hosts, this one joins (after a banner here is closed); the game starts on both. */
    static void startGame(boolean banner) throws Exception {
        // The other phone starts hosting first; FIRE here closes a banner from the previous test
        // when there is one.
        enterGame(false, false);
        if (banner) {
            press(FIRE);
        }
        enterGame(true, true);
        waitFor("the host found", () -> text(256, 36).startsWith("EMUDEVICE"), 30000);
        press(FIRE);
        for (boolean here : new boolean[]{true, false}) {
            waitFor("the game", () -> on(here, "get fensaro.TopTrumps canvas currentScreen").startsWith("fensaro.GameScreen@"));
        }
        // networkPending goes false on this joining phone once the host's order has arrived.
        waitFor("the host's order", () -> on(true, "get fensaro.TopTrumpsCanvas networkPending").equals("false"));
    }

    @Test
    public void t5JoinWithTheHostsNameStartsTheGameOnBoth() throws Exception {
        startOther();
        startGame(true);
        for (boolean here : new boolean[]{true, false}) {
            assertEquals("36", on(here, "get fensaro.TopTrumpsCanvas screenId"));
            assertEquals("false", on(here, "get fensaro.TopTrumpsCanvas networkPending"));
            assertEquals("100", on(here, SESSION + "sessionState"));
        }
        // The joiner took the host's name A: the host calls it A2 and tells it so.
        assertTrue(other(SESSION + "peerNames").startsWith("A2."));
        assertTrue(on(true, SESSION + "peerNames").startsWith("A."));
        assertTrue(on(true, SESSION + "ownName").startsWith("A2"));
    }

    /** A round as a phone shows it: the stat chosen, pile sizes, leader, turned cards, end, winner. */
    static String round(boolean here) {
        // For example "0 [2, 2, 0, 0, 0] 0 true false -1": the chosen stat followed by five canvas
        // fields.
        String r = on(here, "get fensaro.GameScreen chosen");
        for (String f : new String[]{"pileSizes", "turnIndex", "showingResult", "gameOver", "winnerIndex"}) {
            r += " " + on(here, "get fensaro.TopTrumpsCanvas " + f);
        }
        return r;
    }

    @Test
    public void t6BothPhonesPlayTheHostsDealToTheSameEnd() throws Exception {
        // t6 plays on in t5's game. Both phones hold the same card order because the joiner uses
        // the host's deal.
        assertEquals(other("get fensaro.TopTrumpsCanvas cardOrder"), run("get fensaro.TopTrumpsCanvas cardOrder"));
        // The joiner's own name (the lobby's slot 32) names seat 1, the host's (the lobby made it A2) seat 0.
        assertEquals("A2 A", text(256, 32) + " " + text(256, 33));
        // Host 2 and 17, joiner 9 and 15: 9 is longer than 2 and 15 than 17 (stat 0).
        for (boolean here : new boolean[]{true, false}) {
            // Both phones get identical hands, so their rounds stay in step.
            on(here, "rig 2,17 9,15");
        }
        press(FIRE);
        assertEquals("-1", run("get fensaro.GameScreen chosen"));
        // In the first pass the host (the other phone) leads and the expected piles read [2, 2]
        // with leader 0. In the second this phone leads, expecting [1, 3] and leader 1.
        for (boolean joinerLeads : new boolean[]{false, true}) {
            assertEquals(1, canvas("shownSeat"));
            on(joinerLeads, "press -5");
            // Both phones must show the same round, and this one must be showing its result.
            waitFor("the choice on both", () -> round(true).equals(round(false)) && canvas("showingResult") == 1);
            assertEquals("0 " + (joinerLeads ? "[1, 3" : "[2, 2") + ", 0, 0, 0] " + (joinerLeads ? 1 : 0) + " true false -1", round(true));
            // Both phones press on past the result, so the next round can start.
            press(FIRE);
            other("press -5");
        }
        waitFor("the end on both", () -> round(true).equals(round(false)));
        assertEquals("-1 [0, 4, 0, 0, 0] 1 false true 1", round(true));
        assertTrue(text(256, 50).startsWith("A\n"));
        // The joiner's score goes into its table; the host's two rounds don't.
        ((int[]) get("fensaro.TopTrumpsCanvas", "roundsWon"))[1] = 30;
        press(FIRE);
        waitForScreen(37);
        enterName('2');
        press(FIRE);
        waitForScreen(7);
        waitFor("this session closed", () -> get("fensaro.TopTrumpsCanvas", "multiplayerSession") == null);
        // The closed link doesn't spoil the host's end.
        waitFor("the host's link closed", () -> on(false, SESSION + "sessionState").equals("0"));
        assertEquals("36 true", other("get fensaro.TopTrumpsCanvas screenId") + " " + other("get fensaro.TopTrumpsCanvas gameOver"));
        other("press -5");
        assertEquals("ok", other("screen 7"));
        waitFor("the host's session closed", () -> on(false, "get fensaro.TopTrumpsCanvas multiplayerSession").equals("null"));
        assertEquals("false", other("get fensaro.TopTrumpsCanvas hasBanner"));
    }

    @Test
    public void t7AFrameWithWrongParityDropsTheLinkAndEndsTheGameOnBothWithABanner() throws Exception {
        // No banner to close, because t6 ended without one.
        startGame(false);
        // The first peer link of this phone's session, and the raw L2CAP connection under it.
        Object link = field(get("fensaro.TopTrumpsCanvas", "multiplayerSession"), "peers").get(get("fensaro.TopTrumpsCanvas", "multiplayerSession"));
        link = ((java.util.Vector<?>) link).elementAt(0);
        Object l2cap = field(link, "l2capConnection").get(link);
        Method send = l2cap.getClass().getMethod("send", byte[].class);
        send.setAccessible(true);
        // Sends a frame straight past the session's own framing; both phones are expected to drop
        // the link.
        send.invoke(l2cap, (Object) new byte[]{0, 1, 0, 81});
        for (boolean here : new boolean[]{true, false}) {
            // Each phone must end with no session, on screen 7, with a banner.
            waitFor("the end and its banner", () -> on(here, "get fensaro.TopTrumpsCanvas multiplayerSession").equals("null")
                    && on(here, "get fensaro.TopTrumpsCanvas screenId").equals("7") && on(here, "get fensaro.TopTrumpsCanvas hasBanner").equals("true"));
        }
        assertEquals("The other player left", text(65536, canvas("bannerTop")));
    }

    static final String MP = "fensaro.mengine.multiplayer.", MC = MP + "MultiplayerConnection", BC = MP + "BluetoothConnection";

    /** An engine session as the game makes one, but without its thread. */
    static Object session() throws Exception {
        // Each call builds a fresh session, so the t8 and t9 tests share no state.
        return gameClass(MC).getConstructor(byte[].class, int.class, boolean.class, int.class, int.class, int.class, int.class, int.class,
                int.class, long.class, long.class, long.class).newInstance(new byte[1], 0, false, 10, 50, 10, 50, 4, 3, 4000L, 25000L, 60000L);
    }

    /** A server link on a stand-in RFCOMM connection that reads these bytes, then finds the stream closed. */
    static Object link(Object session, byte... in) throws Exception {
        Class<?> sc = gameClass("javax.microedition.io.StreamConnection");
        // The proxy gives a new stream over the same bytes on each openInputStream, an in-memory
        // sink for output, and null from every other method.
        Object c = java.lang.reflect.Proxy.newProxyInstance(sc.getClassLoader(), new Class<?>[]{sc}, (p, m, a) -> m.getName().equals("openInputStream")
                ? new java.io.ByteArrayInputStream(in) : m.getName().equals("openOutputStream") ? new java.io.ByteArrayOutputStream() : null);
        // The link is built with a null BluetoothServer.
        return gameClass(BC).getConstructor(gameClass(MP + "BluetoothServer"), sc, gameClass(MC)).newInstance(null, c, session);
    }

    @Test
    public void t8AHostedNameFromAnOffsetAndAMessageLongerThanItsBuffer() throws Exception {
        Object s = session();
        // The name is one byte taken from offset 1 of "AB", so hostedName starts "B-".
        assertEquals(true, call(s, MC, "hostSession", new byte[1], 1, "AB".getBytes(), 1, '2'));
        assertTrue(of(s, "hostedName").toString().startsWith("B-"));
        call(s, MC, "disconnect");
        assertEquals(true, call(s, MC, "beginWrite"));
        // Writes 81 bytes into one buffer; the assertion below expects its length to read 80.
        for (int i = 0; i < 81; i++) {
            call(s, MC, "writeByte", (byte) i);
        }
        call(s, MC, "releaseBuffer");
        assertEquals(80, ((int[]) of(s, "bufferLengths"))[2]);
    }

    @Test
    public void t8BServerShutAtOnceStaysShutAndAnRfcommOneNamesItsService() throws Exception {
        java.lang.reflect.Constructor<?> c = gameClass(MP + "BluetoothServer").getConstructors()[0];
        String url = "//localhost:E6B05ED031494AE5AA8B47E77EB85000;authenticate=false;authorize=false;encrypt=false";
        // Shut down right after construction; two seconds later l2capNotifier must still be null.
        Object server = c.newInstance(url + ";TransmitMTU=672", session(), "S".getBytes(), 256);
        call(server, MP + "BluetoothServer", "shutdown");
        sleep(2000);
        assertNull(of(server, "l2capNotifier"));
        Object rfcomm = c.newInstance(url, session(), "S".getBytes(), 3);
        // getRecord can throw BluetoothStateException while the service is not yet registered, so
        // the check polls. Attribute 0x100 must read back as the "S" given to the constructor.
        waitFor("the service name", () -> {
            try {
                return javax.bluetooth.LocalDevice.getLocalDevice().getRecord((javax.microedition.io.Connection) of(rfcomm, "streamNotifier"))
                        .getAttributeValue(0x100).getValue().equals("S");
            } catch (javax.bluetooth.BluetoothStateException e) {
                return false;
            }
        });
        // Shuts the service down so its notifier does not outlive the test.
        call(rfcomm, MP + "BluetoothServer", "shutdown");
    }

    @Test
    public void t9AnRfcommLinkTakesAnEmptyMessageThenTheNextAndClosesAtTheStreamsEndOrOnAMessageTooLong() throws Exception {
        // Each message is read as a two-byte length followed by that many bytes. 0,0 is an empty
        // message and 0,2 carries "DE"; they are expected in buffers 12 and 13.
        Object s = session(), link = link(s, (byte) 0, (byte) 0, (byte) 0, (byte) 2, (byte) 'D', (byte) 'E');
        // The pool must be set before start, because the link queues what it reads into the
        // session's buffers.
        call(link, BC, "setBufferPool", s);
        call(link, BC, "start");
        waitFor("the link closed", () -> (Boolean) of(link, "closed"));
        int[] lengths = (int[]) of(s, "bufferLengths");
        assertEquals("2 0 2 DE", of(s, "queuedCount") + " " + lengths[12] + " " + lengths[13] + " " + new String(((byte[][]) of(s, "buffers"))[13], 0, 2));
        // A length of 101 followed by 101 body bytes, more than a buffer holds.
        byte[] tooLong = new byte[103];
        tooLong[1] = 101;
        Object other = link(s, tooLong);
        call(other, BC, "setBufferPool", s);
        call(other, BC, "start");
        waitFor("the link with a message longer than its buffer closed", () -> (Boolean) of(other, "closed"));
    }

    @Test
    public void t9BTheSecondPeerToLeaveAHostedGameLeavesItsList() throws Exception {
        Object s = session();
        // Hosts under a null name, and accepting is set by hand so addPeer takes both links.
        call(s, MC, "hostSession", new byte[1], 1, null, 0, '3');
        field(s, "accepting").setBoolean(s, true);
        for (int i = 0; i < 2; i++) {
            assertEquals(true, call(s, MC, "addPeer", link(s)));
        }
        // Each link reads an empty stream and closes, and the second must leave peers just as the
        // first did.
        waitFor("both peers gone", () -> ((java.util.Vector<?>) of(s, "peers")).isEmpty());
        call(s, MC, "disconnect");
    }
}
