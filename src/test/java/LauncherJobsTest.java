import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the launcher, each run as a user runs it: App.main in a child JVM whose home and
 * working directory are temporary folders, against stubs/DownloadServer.java on 127.0.0.1.
 */
public class LauncherJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static Process server;
	static File served;
	static String serverUrl;
	static List<String> serverOptions = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		served = tmp.newFolder("served");
		Files.copy(Paths.get("stubs/www/launcher_params.html"), served.toPath().resolve("launcher_params.html"));
		for (String line : Files.readAllLines(Paths.get("stubs/www/launcher_params.html"))) {
			if (line.startsWith("-")) {
				serverOptions.add(line);
			}
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Client.class.getName());
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(served, "client.jar")), manifest)) {
			jar.putNextEntry(new JarEntry(Client.class.getName() + ".class"));
			jar.write(Files.readAllBytes(Paths.get(Client.class.getResource(Client.class.getName() + ".class").toURI())));
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder(JAVA, "stubs/DownloadServer.java", served.getPath(), String.valueOf(port));
		builder.environment().put("HOME", tmp.getRoot().getPath());
		server = builder.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.log")).start();
		serverUrl = "http://127.0.0.1:" + port;
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (tries > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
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
		long before = System.currentTimeMillis() / 1000;
		String out = runLauncher(home, work, serverUrl, null);
		long after = System.currentTimeMillis() / 1000;

		File folder = new File(home, "rpkzclient");
		assertEquals(0, new File(folder, "custom_java_params.txt").length());
		File jar = onlyJar(folder);
		long seconds = Long.parseLong(jar.getName().replaceAll("roat-rl-(\\d+)\\.jar", "$1"));
		assertTrue(jar.getName(), before <= seconds && seconds <= after);
		assertArrayEquals(Files.readAllBytes(new File(served, "client.jar").toPath()), Files.readAllBytes(jar.toPath()));
		assertFalse(out, out.contains("DIALOG"));
		assertEquals(serverOptions, clientOptions(work));
	}

	@Test
	public void upToDateNewestJarIsKeptOlderRemovedAndLaunchedWithAllOptions() throws Exception {
		File home = tmp.newFolder();
		File folder = new File(home, "rpkzclient");
		folder.mkdirs();
		Files.write(new File(folder, "roat-rl-1000000000.jar").toPath(), "older client".getBytes());
		File newest = new File(folder, "roat-rl-1000000001.jar");
		Files.copy(new File(served, "client.jar").toPath(), newest.toPath());
		Files.write(new File(folder, "custom_java_params.txt").toPath(), "  -Dcustom=1 \n\n-Dcustom=2\n".getBytes());
		File work = workFolder(true);
		String out = runLauncher(home, work, serverUrl, null);

		assertTrue(out, out.contains("Client is up to date"));
		assertEquals(newest, onlyJar(folder));
		List<String> options = new ArrayList<>(serverOptions);
		options.addAll(Arrays.asList("-Dcustom=1", "-Dcustom=2"));
		List<String> command = new ArrayList<>(Arrays.asList(new File(work, "jre/bin/java").getPath(), "-jar"));
		command.addAll(options);
		command.add(newest.getPath());
		assertTrue(out, out.contains(":" + command + "\n"));
		assertEquals(options, clientOptions(work));
	}

	@Test
	public void changedClientIsDownloadedAgain() throws Exception {
		File home = tmp.newFolder();
		File folder = new File(home, "rpkzclient");
		folder.mkdirs();
		Files.write(new File(folder, "roat-rl-1000000000.jar").toPath(), "older client".getBytes());
		File work = workFolder(true);
		String out = runLauncher(home, work, serverUrl, null);

		assertTrue(out, out.contains("Client is outdated"));
		File jar = onlyJar(folder);
		assertFalse(jar.getName().equals("roat-rl-1000000000.jar"));
		assertArrayEquals(Files.readAllBytes(new File(served, "client.jar").toPath()), Files.readAllBytes(jar.toPath()));
		assertEquals(serverOptions, clientOptions(work));
	}

	@Test
	public void noJavaFoundWarnsAndRunsAnywayWithTheLaunchersJava() throws Exception {
		assumeTrue(Misc.findCorretto11Path() == null);
		File work = workFolder(false);
		String out = runLauncher(tmp.newFolder(), work, serverUrl, "Run Anyway");

		assertTrue(out, out.contains("DIALOG Java Version Warning: Java 11 Corretto is recommended"));
		assertTrue(out, out.contains(":[" + JAVA + ", -jar, "));
		assertEquals(serverOptions, clientOptions(work));
	}

	@Test
	public void failuresAreShownAndTheLauncherGoesOn() throws Exception {
		// server down: both errors shown, the jar there is launched with the built-in options
		File home = tmp.newFolder();
		File folder = new File(home, "rpkzclient");
		folder.mkdirs();
		Files.copy(new File(served, "client.jar").toPath(), new File(folder, "roat-rl-1000000000.jar").toPath());
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		File work = workFolder(true);
		String out = runLauncher(home, work, "http://127.0.0.1:" + closedPort, null);
		assertTrue(out, out.contains("DIALOG Message: Failed to grab client version online(2):\njava.net.ConnectException"));
		assertTrue(out, out.contains("DIALOG Message: Failed to download client online (1):\njava.net.ConnectException"));
		assertTrue(clientOptions(work).containsAll(Arrays.asList("-Dsun.java2d.uiScale=2.0", "-Xmx4g", "-XX:+UseStringDeduplication")));

		// bad response: the server has no client.jar, the jar there is launched
		File moved = new File(tmp.getRoot(), "client.jar");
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

		// a folder that can't be listed
		home = tmp.newFolder();
		Files.write(new File(home, "rpkzclient").toPath(), "not a folder".getBytes());
		out = runLauncher(home, workFolder(true), serverUrl, null);
		assertTrue(out, out.contains("DIALOG Message: Failed to list folders inside:\n" + new File(home, "rpkzclient").getPath()));
		assertTrue(out, out.contains("main returned"));
	}

	static File workFolder(boolean bundledJava) throws IOException {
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

	static String runLauncher(File home, File work, String url, String answer) throws Exception {
		File log = new File(work, "launcher.log");
		ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Dlauncher.url=" + url, "-Danswer=" + answer, Runner.class.getName());
		builder.environment().put("HOME", home.getPath());
		Process launcher = builder.directory(work).redirectErrorStream(true).redirectOutput(log).start();
		if (!launcher.waitFor(60, TimeUnit.SECONDS)) {
			launcher.destroyForcibly().waitFor();
		}
		String out = new String(Files.readAllBytes(log.toPath()));
		assertEquals(out, 0, launcher.exitValue());
		return out;
	}

	/** The options the launched client was started with; null when it wasn't started. */
	static List<String> clientOptions(File work) throws Exception {
		File args = new File(work, "client-args.txt");
		for (int tries = 0; !args.exists() && tries < 300; tries++) {
			Thread.sleep(100);
		}
		return args.exists() ? Files.readAllLines(args.toPath()) : null;
	}

	/** Runs the launcher, printing each dialog it shows and answering it, and ends when App.main returns. */
	public static class Runner {
		public static void main(String[] args) throws Exception {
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
			System.out.println("main returned");
			System.exit(0);
		}
	}

	/** Served as client.jar: writes the JVM options it was started with to client-args.txt and ends. */
	public static class Client {
		public static void main(String[] args) throws Exception {
			Files.write(Paths.get("client-args.tmp"), ManagementFactory.getRuntimeMXBean().getInputArguments());
			Files.move(Paths.get("client-args.tmp"), Paths.get("client-args.txt"));
		}
	}

}
