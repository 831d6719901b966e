/*
 * End-to-end tests that drive the launcher as a separate process. startServer builds client.jar
 * from the nested Client class, records the lines of launcher_params.html that start with "-" as
 * the expected options, and starts DownloadServer on a free port. Each test seeds a fresh home
 * folder, calls runLauncher, and then reads two things: the launcher's output, where Runner prints
 * every dialog as "DIALOG title: message", and client-args.txt, which the launched Client writes
 * into the working folder. The served folder, the client bytes, the URL and the options are shared
 * by all tests, so a test that changes the served folder must restore it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs App.main, each time in a child JVM with temporary home and working folders, against stubs/DownloadServer.java. */
public class LauncherTest {

	/**
	 * One temporary root serves the whole class and is deleted after the last test; every folder
	 * and log below lives under it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The running JVM's java, used to start each child and expected as the fallback binary when no
	 * java is found in the working folder.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static Process server;
	static File served;
	static byte[] client;
	static String serverUrl;
	static List<String> serverOptions;

	@BeforeClass
	public static void startServer() throws Exception {
		served = tmp.newFolder("served");
		Files.copy(Paths.get("stubs/www/launcher_params.html"), served.toPath().resolve("launcher_params.html"));
		serverOptions = Files.readAllLines(served.toPath().resolve("launcher_params.html")).stream()
				.filter(line -> line.startsWith("-")).collect(Collectors.toList());
		// getResource("") resolves to the folder of the default-package test classes, from which
		// jar -C takes LauncherTest$Client.class.
		String classes = Paths.get(Client.class.getResource("").toURI()).toString();
		run(new ProcessBuilder(System.getProperty("java.home") + "/bin/jar", "--create", "--file", served + "/client.jar",
				"--main-class", Client.class.getName(), "-C", classes, Client.class.getName() + ".class"), tmp.getRoot());
		client = Files.readAllBytes(new File(served, "client.jar").toPath());
		int port;
		// Binding port 0 yields a free port, which is closed again so that the server started
		// below can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File log = new File(tmp.getRoot(), "server.log");
		server = new ProcessBuilder(JAVA, "stubs/DownloadServer.java", served.getPath(), String.valueOf(port)).redirectOutput(log).start();
		serverUrl = "http://127.0.0.1:" + port;
		// The log is polled every 100 ms until DownloadServer prints "Serving", giving up after
		// 300 tries (about 30 s).
		for (int tries = 0; !new String(Files.readAllBytes(log.toPath())).contains("Serving") && tries < 300; tries++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	public void firstStartCreatesFolderDownloadsAndLaunchesClient() throws Exception {
		File home = tmp.newFolder();
		File work = workFolder(true);
		// Taken before the launch, so the number in the downloaded jar's name must lie between
		// this and the time after.
		long before = System.currentTimeMillis() / 1000;
		String out = runLauncher(home, work, serverUrl, null);

		File folder = new File(home, "rpkzclient");
		// A length of 0 means the file is empty; File.length also gives 0 when the file is absent.
		assertEquals(0, new File(folder, "custom_java_params.txt").length());
		File jar = onlyJar(folder);
		// The regex keeps only the digits, so roat-rl-123.jar gives 123; any other name is left
		// unchanged and parseLong throws.
		long seconds = Long.parseLong(jar.getName().replaceAll("roat-rl-(\\d+)\\.jar", "$1"));
		assertTrue(jar.getName(), before <= seconds && seconds <= System.currentTimeMillis() / 1000);
		assertArrayEquals(client, Files.readAllBytes(jar.toPath()));
		assertFalse(out, out.contains("DIALOG"));
		assertEquals(serverOptions, clientOptions(work));
	}

	@Test
	public void updateCheckDownloadsAChangedClientOnlyAndLaunchesTheNewestWithAllOptions() throws Exception {
		File home = tmp.newFolder();
		// The seeded jar's bytes differ from the served client, so its MD5 differs and a download
		// is expected; onlyJar then checks that exactly one jar remains.
		File folder = clientFolder(home, "older client".getBytes());
		String out = runLauncher(home, workFolder(true), serverUrl, null);
		assertTrue(out, out.contains("Client is outdated"));
		File newest = onlyJar(folder);
		assertArrayEquals(client, Files.readAllBytes(newest.toPath()));

		// The padding and the blank line exercise readExtraJavaParams trimming, which yields
		// -Dcustom=1 and -Dcustom=2, appended after the server options.
		Files.write(new File(folder, "custom_java_params.txt").toPath(), "  -Dcustom=1 \n\n-Dcustom=2\n".getBytes());
		File work = workFolder(true);
		out = runLauncher(home, work, serverUrl, null);
		assertTrue(out, out.contains("Client is up to date"));
		assertEquals(newest, onlyJar(folder));
		List<String> options = new ArrayList<>(serverOptions);
		options.addAll(Arrays.asList("-Dcustom=1", "-Dcustom=2"));
		// Matches a List.toString of the command: the jre link from workFolder, -jar, the options
		// in order, and the jar path.
		assertTrue(out, out.contains(":[" + work + "/jre/bin/java, -jar, " + String.join(", ", options) + ", " + newest + "]\n"));
		assertEquals(options, clientOptions(work));
	}

	@Test
	public void noJavaFoundWarnsAndRunsAnywayWithTheLaunchersJava() throws Exception {
		// The test is skipped on a machine where findCorretto11Path finds a JDK.
		assumeTrue(Misc.findCorretto11Path() == null);
		File work = workFolder(false);
		// "Run Anyway" is the value Runner sets on any dialog that has options.
		String out = runLauncher(tmp.newFolder(), work, serverUrl, "Run Anyway");

		assertTrue(out, out.contains("DIALOG Java Version Warning: Java 11 Corretto is recommended"));
		assertTrue(out, out.contains(":[" + JAVA + ", -jar, "));
		assertEquals(serverOptions, clientOptions(work));
	}

	@Test
	public void failuresAreShownAndTheLauncherGoesOn() throws Exception {
		// server down: both errors shown, the jar there is launched with the built-in options
		File home = tmp.newFolder();
		clientFolder(home, client);
		File work = workFolder(true);
		// Nothing listens on port 1 of the loopback address, so every request fails with
		// ConnectException.
		String out = runLauncher(home, work, "http://127.0.0.1:1", null);
		assertTrue(out, out.contains("DIALOG Message: Failed to grab client version online(2):\njava.net.ConnectException"));
		assertTrue(out, out.contains("DIALOG Message: Failed to download client online (1):\njava.net.ConnectException"));
		assertTrue(clientOptions(work).containsAll(Arrays.asList("-Dsun.java2d.uiScale=2.0", "-Xmx4g", "-XX:+UseStringDeduplication")));

		// bad response: the server has no client.jar, the jar there is launched
		File moved = new File(tmp.getRoot(), "client.jar");
		// Without client.jar in the folder, DownloadServer answers 404; the finally below puts the
		// file back for the tests that follow.
		Files.move(new File(served, "client.jar").toPath(), moved.toPath());
		work = workFolder(true);
		try {
			out = runLauncher(home, work, serverUrl, null);
		} finally {
			Files.move(moved.toPath(), new File(served, "client.jar").toPath());
		}
		assertTrue(out, out.contains("DIALOG Message: Failed to grab client version online:\n" + serverUrl + "/client.jar\n\nResponse(404)"));
		assertTrue(out, out.contains("DIALOG Message: Failed to download client online (1):\njava.io.FileNotFoundException"));
		assertEquals(serverOptions, clientOptions(work));

		// the network drops partway through an update: the part is removed, the older jar kept and launched
		HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// HEAD gets 200 with no body; GET announces the full length but writes only half the bytes
		// and closes, so the download is cut short.
		dropping.createContext("/", exchange -> {
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(200, head ? -1 : client.length);
			if (!head) {
				exchange.getResponseBody().write(client, 0, client.length / 2);
			}
			exchange.close();
		});
		dropping.start();
		home = tmp.newFolder();
		File older = onlyJar(clientFolder(home, client));
		work = workFolder(true);
		try {
			out = runLauncher(home, work, "http://127.0.0.1:" + dropping.getAddress().getPort(), null);
		} finally {
			dropping.stop(0);
		}
		assertTrue(out, out.contains("DIALOG Message: Failed to download client online (1):\njava.io.IOException"));
		// The same file name is still the only jar, so the partial download left no file behind.
		assertEquals(older, onlyJar(older.getParentFile()));
		assertTrue(clientOptions(work) != null);

		// a folder that can't be listed: nothing to launch
		home = tmp.newFolder();
		Files.write(new File(home, "rpkzclient").toPath(), "not a folder".getBytes());
		out = runLauncher(home, workFolder(true), serverUrl, null);
		assertTrue(out, out.contains("DIALOG Message: Failed to list folders inside:\n" + new File(home, "rpkzclient")));
		assertTrue(out, out.contains("No local client found to launch."));
	}

	/**
	 * Seeds home/rpkzclient with a single jar of the given bytes under a fixed name.
	 */
	static File clientFolder(File home, byte[] jar) throws Exception {
		File folder = new File(home, "rpkzclient");
		folder.mkdirs();
		Files.write(new File(folder, "roat-rl-1000000000.jar").toPath(), jar);
		return folder;
	}

	/**
	 * With bundledJava, work/jre is a link to the running JVM's home, so work/jre/bin/java exists.
	 */
	static File workFolder(boolean bundledJava) throws Exception {
		File work = tmp.newFolder();
		if (bundledJava) {
			Files.createSymbolicLink(new File(work, "jre").toPath(), Paths.get(System.getProperty("java.home")));
		}
		return work;
	}

	static File onlyJar(File folder) {
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		assertEquals(Arrays.toString(jars), 1, jars.length);
		return jars[0];
	}

	/**
	 * user.home and HOME both point at the given folder. A null answer is passed as the literal
	 * string "null".
	 */
	static String runLauncher(File home, File work, String url, String answer) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Dlauncher.url=" + url, "-Danswer=" + answer, Runner.class.getName());
		builder.environment().put("HOME", home.getPath());
		return run(builder, work);
	}

	/**
	 * Output and errors are merged into one log. A run taking longer than 60 s is killed, and any
	 * non-zero exit fails the test with the log as the message.
	 */
	static String run(ProcessBuilder builder, File work) throws Exception {
		File log = File.createTempFile("out", ".log", tmp.getRoot());
		Process process = builder.directory(work).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
		String out = new String(Files.readAllBytes(log.toPath()));
		assertEquals(out, 0, process.exitValue());
		return out;
	}

	/** The options the launched client was started with; null when it wasn't started. */
	static List<String> clientOptions(File work) throws Exception {
		File args = new File(work, "client-args.txt");
		// The client is a separate process that can finish after the launcher exits, so this polls
		// for up to 300 × 100 ms.
		for (int tries = 0; !args.exists() && tries < 300; tries++) {
			Thread.sleep(100);
		}
		return args.exists() ? Files.readAllLines(args.toPath()) : null;
	}

	/** Runs the launcher, printing each dialog it shows and answering it, and ends when App.main returns. */
	public static class Runner {
		public static void main(String[] args) throws Exception {
			// The Swing timer runs on the event thread and takes the first content component of
			// each showing dialog as its JOptionPane. setValue closes the dialog: panes with
			// options get the answer property, and plain messages get OK_OPTION.
			new Timer(100, event -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						System.out.println("DIALOG " + ((JDialog) window).getTitle() + ": " + pane.getMessage());
						pane.setValue(pane.getOptions() != null ? System.getProperty("answer") : JOptionPane.OK_OPTION);
					}
				}
			}).start();
			App.main(args);
			// Exits explicitly with 0, because Swing's event thread could keep the JVM alive and
			// run expects exit 0.
			System.exit(0);
		}
	}

	/** Served as client.jar: writes the JVM options it was started with to client-args.txt and ends. */
	public static class Client {
		public static void main(String[] args) throws Exception {
			// getInputArguments lists the JVM options the client was started with, one per line.
			Files.write(Paths.get("client-args.tmp"), ManagementFactory.getRuntimeMXBean().getInputArguments());
			// Writing to a temporary file and then renaming it means clientOptions never sees a
			// half-written client-args.txt.
			Files.move(Paths.get("client-args.tmp"), Paths.get("client-args.txt"));
		}
	}

}
