/*
 * Loading this class starts one gateway process for the whole test JVM, waits until it reports
 * that it is listening, then keeps its console output in GATEWAY_OUTPUT on a daemon thread. Tests
 * reach the gateway through phone, which posts an incoming text, and codeSentTo, which reads the
 * codes the gateway printed. The Swing helpers poll for windows through await, run work on the
 * event thread through onEdt, and read private fields by reflection so a test can press buttons it
 * cannot otherwise reach.
 */
package prinolio;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Starts the stand-in gateway from stubs/ once for the test JVM and points the JVM's HTTP proxy at
 * it; helpers to drive the program's windows.
 */
public final class TestSupport {

    /**
     * The gateway process gets these as the credentials of its one account.
     */
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    /**
     * Picked by freePort when the class loads; the gateway listens on it and the proxy setting
     * points at it.
     */
    public static final int PORT = freePort();
    /**
     * Holds each line the gateway prints after its listening line. The reader thread appends while
     * codeSentTo iterates, so iteration locks the list itself, as a synchronized list requires.
     */
    private static final List<String> GATEWAY_OUTPUT = Collections.synchronizedList(new ArrayList<String>());

    static {
        try {
            // Runs the gateway as a single-file source program with this JVM's java. The arguments
            // are port, user, password, a credit of 500 and a latest version of 1.1. Standard
            // error is merged in so that one reader sees all output.
            Process gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/SmsGateway.java", "" + PORT, USER, PASSWORD, "500", "1.1").redirectErrorStream(true).start();
            // Kills the gateway when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
            // Blocks until the gateway prints its startup line, so the class only finishes loading
            // once the server accepts requests.
            String line = out.readLine();
            while (line != null && !line.contains("listening")) {
                line = out.readLine();
            }
            // Null means the output ended first, for example when the process exited with its
            // usage message.
            if (line == null) {
                throw new IllegalStateException("the stand-in gateway did not start");
            }
            // Keeps draining output after startup. Without it the pipe could fill, and the gateway
            // would then block while printing.
            Thread reader = new Thread(() -> {
                try {
                    for (String l = out.readLine(); l != null; l = out.readLine()) {
                        GATEWAY_OUTPUT.add(l);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            // The proxy covers http URLs opened through URLConnection in this JVM. Any host name,
            // such as gateway in phone, then reaches the local server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + PORT);
        } catch (Exception ex) {
            // A failure here makes the class unusable, and later uses get NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    private TestSupport() {
    }

    private static int freePort() {
        // Binding port 0 lets the OS pick an unused loopback port. The socket is closed on return
        // so that the gateway can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * A peer on loopback that answers every HTTP request with status 200 and body, or resets the
     * connection when body is null; gives its port.
     */
    public static int answering(String body) throws Exception {
        // Each call opens a new server on its own port. The thread below serves one connection at
        // a time, forever.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and drops the request line and headers up to the blank line; any
                    // request body is not read.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    if (body == null) {
                        // Linger on with a timeout of zero makes the close at the end of the try
                        // send a reset, so the client sees the connection reset instead of a
                        // response.
                        socket.setSoLinger(true, 0);
                    } else {
                        // There is no Content-Length, so under HTTP/1.0 the client reads the body
                        // until the socket closes.
                        socket.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                }
            }
        });
        peer.setDaemon(true);
        peer.start();
        return server.getLocalPort();
    }

    /** Removes ~/CBFSender; user.home is under target/. */
    public static void clearHome() {
        // Only the CBFSender folder is removed; the home folder itself is recreated if it is
        // missing.
        delete(new File(CBFUtils.USERHOME, "CBFSender"));
        new File(CBFUtils.USERHOME).mkdirs();
    }

    /** Removes ~/CBFSender and lays out new data files. */
    public static void resetHome() throws Exception {
        clearHome();
        CBFUtils.initConfig();
    }

    /**
     * Deletes depth first, so a folder goes only after its children. listFiles gives null for a
     * plain file or a missing path, which ends the recursion. Failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static File dataFile(String name) {
        return new File(CBFUtils.USERHOME + "/CBFSender/" + name);
    }

    /** A phone texts the account through the gateway. */
    public static void phone(String from, String text) throws Exception {
        // The host name gateway is not looked up here: the proxy gets the request, and the gateway
        // matches on the path alone. Only text is URL-encoded, so from must already be safe in a
        // query.
        URL url = new URL("http://gateway/phone?from=" + from + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getResponseCode is what sends the request; opening the connection sends nothing.
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("phone: " + connection.getResponseCode());
        }
        connection.disconnect();
    }

    /** The last code the gateway sent to number. */
    public static String codeSentTo(String number) {
        // Each poll scans all output and keeps the last match, so a later code for the same number
        // wins. For example, the line "Code sent to 12345678: 042137" gives "042137".
        return await("a code for " + number, () -> {
            String code = null;
            synchronized (GATEWAY_OUTPUT) {
                for (String line : GATEWAY_OUTPUT) {
                    if (line.startsWith("Code sent to " + number + ": ")) {
                        code = line.substring(line.lastIndexOf(' ') + 1);
                    }
                }
            }
            return code;
        });
    }

    /** Polls probe until it gives something other than null or false. */
    public static <T> T await(String what, Callable<T> probe) {
        // Gives up after 20 seconds, polling every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                T value = probe.call();
                // A probe may return a Boolean condition or the object it found; TRUE or any
                // non-null object ends the wait.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception ex) {
                // The last exception becomes the cause of the timeout error, so a probe that kept
                // throwing shows why.
                last = ex;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        throw new AssertionError("timed out waiting for " + what, last);
    }

    /**
     * Runs call on the event dispatch thread and waits for it. An exception from call is rethrown
     * on the caller's thread. invokeAndWait itself throws when it is called from the event thread.
     */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static void run(Runnable action) throws Exception {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Walks from the runtime class up through its superclasses, so a private field declared in
        // a parent is found. The first class declaring name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // setAccessible lets tests read private fields. The unchecked cast only fails at
                // the call site if the caller takes the value as the wrong type.
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                throw new AssertionError(ex);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Clicks a button held in owner's field later on the event thread, as a modal window may open. */
    public static void click(Object owner, String button) {
        AbstractButton target = field(owner, button);
        // Returns before the click runs, so a test then waits for its effect with showing, dialog
        // or answer.
        EventQueue.invokeLater(target::doClick);
    }

    public static <T extends Window> T showing(Class<T> type) {
        return await("a showing " + type.getSimpleName(), () -> {
            // getWindows also lists hidden and disposed windows, so isShowing filters them out.
            // The first showing match is returned.
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            return null;
        });
    }

    public static JDialog dialog(String title) {
        return await("the dialog " + title, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            return null;
        });
    }

    public static void awaitHidden(Window window) {
        // The probe gives a Boolean, which await accepts only once it is true.
        await("window hidden", () -> !window.isShowing());
    }

    /** Answers the message box on screen with value and gives its message. */
    public static String answer(Object value) throws Exception {
        // Any showing dialog whose content pane starts with a JOptionPane counts, as in a box that
        // JOptionPane creates. If several are open, the first found is taken.
        JDialog box = await("a message box", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    Container content = ((JDialog) window).getContentPane();
                    if (content.getComponentCount() > 0 && content.getComponent(0) instanceof JOptionPane) {
                        return (JDialog) window;
                    }
                }
            }
            return null;
        });
        JOptionPane pane = (JOptionPane) box.getContentPane().getComponent(0);
        // The message is read now because the box will be closed by the time this returns.
        // String.valueOf also turns a null or non-text message into text.
        String message = String.valueOf(pane.getMessage());
        // the box resets its value when its shown event comes through, which is posted just after
        // it starts showing; an answer given before that would be lost
        Thread.sleep(100);
        // setValue on the event thread lets the dialog JOptionPane made close itself, and the code
        // that showed it then gets value back.
        run(() -> pane.setValue(value));
        // Waiting for the box to close means the next step sees the state after the answer.
        awaitHidden(box);
        return message;
    }

    public static String ok() throws Exception {
        // OK_OPTION equals YES_OPTION, so this also answers yes on a yes/no box.
        return answer(JOptionPane.OK_OPTION);
    }
}
