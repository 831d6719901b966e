/*
 * Keeps a game client jar current in a folder under the user's home directory and then starts it
 * in a separate Java process. main creates the folder and an empty extra-options file, then picks
 * the newest local jar by the number in its name. It compares that jar's MD5 with a checksum the
 * server returns in a HEAD response header, and downloads a new timestamped jar when none exists
 * or the two differ. When no Java runtime is found, the user may be warned first.
 * launchLocalClient then deletes the other jars, builds the command line from a parameter page on
 * the server, and exits the launcher.
 */
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class App {
	
	public static final double VERSION = 1.2;

	/**
	 * Every URL below is built from this base, which the launcher.url system property replaces
	 * when set; the jar URL is always the base plus /client.jar.
	 */
	public static final String BASE_URL = System.getProperty("launcher.url", "https://downloads.launcher.example/runelite");
	public static final String CLIENT_DOWNLOAD_JAR_URL = BASE_URL + "/client.jar";
	public static final String LAUNCHER_PARAM_URL_WINDOWS = BASE_URL + "/launcher_params.html";
	public static final String LAUNCHER_PARAM_URL_MAC = BASE_URL + "/launcher_params_mac.html";
	public static String folderName = "rpkzclient";
	public static File clientFolderPath = new File(System.getProperty("user.home") + "/" + folderName + "/");
	public static File clientExtraJavaParam = new File(System.getProperty("user.home") + "/" + folderName + "/custom_java_params.txt");

	/**
	 * Set only when main finds a jre folder in the working directory; null here, together with no
	 * Java 11 install found by Misc, brings up the runtime warning.
	 */
	public static File javaLoc = null; // setup to use bundled JVM
	
	/**
	 * Status window shared by main, the download and the launch step, each of which rewrites its
	 * label.
	 */
	static LauncherGui frame = new LauncherGui();

	public static void main(String[] args) {
		
		if (new File(System.getProperty("user.dir") + "/jre").exists()) {
			javaLoc =  new File(System.getProperty("user.dir") + "/jre");
		}
		
		System.out.println("Launcher starting...");
		System.setProperty("java.net.preferIPv4Stack" , "true");
		App.frame.setVisible(true);
		App.frame.setResizable(false);
		
		if (!clientFolderPath.exists()) {
			clientFolderPath.mkdirs();
		}

		{ // create empty client param file
			// Created empty so the launch step finds a file to read extra JVM options from; a
			// creation failure is only printed and startup continues.
			if (!clientExtraJavaParam.exists()) {
				try {
					clientExtraJavaParam.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		File latestJarFile = getLatestLocalClient();

		System.out.println("Latest jar file found: "+(latestJarFile != null ? latestJarFile.getAbsolutePath() : "n/a"));
		if (latestJarFile == null) {
			downloadJarFromOnline();
		} else {
			// check if up to date
			frame.setLoadingText("Checking for updates...");
			// getOnlineMd5 returns an empty string when the header is missing or the request
			// fails. That empty value differs from any real local checksum, so such a failure
			// leads to a fresh download.
			String onlineMd5 = "";
			String localMd5 = "";
			try {
				onlineMd5 = getOnlineMd5();
				localMd5 = Misc.getMD5Checksum(latestJarFile);

			} catch (Exception e) {
				e.printStackTrace();
				Misc.sendMessage("Failed to get local/online md5:\n" + Misc.getExceptionString(e));
			}

			// Compared ignoring case, so a hex digest in capitals still matches the same digest in
			// lower case.
			if (!onlineMd5.equalsIgnoreCase(localMd5)) {
				System.out.println("Client is outdated, downloading new one, local:"+localMd5+", online:"+onlineMd5);
				downloadJarFromOnline();
			} else {
				System.out.println("Client is up to date, local:"+localMd5+", online:"+onlineMd5);
			}
		}
		
		boolean launchClient = true; // if we dont have a java to use, prompt user to download it

		if (javaLoc == null && Misc.findCorretto11Path() == null) {
			JFrame frame = new JFrame();
			JPanel panel = new JPanel();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(panel);
			// Create the options

			Object[] options = {"Download Java 11 Corretto", "Run Anyway"};

			// Show the dialog and get the user's choice
			int result = JOptionPane.showOptionDialog(
			    frame,
			    "Java 11 Corretto is recommended while running Roat Pkz JAR.\n\nWithout it, unexpected problems may arise, or the client may not run at all.",
			    "Java Version Warning",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.WARNING_MESSAGE,
			    null,
			    options,
			    options[0]
			);

			// Handle the user's choice
			if (result == JOptionPane.YES_OPTION) {
			    System.out.println("Download Java 11 Corretto selected");          
			    // Only a successful browser open cancels the launch. Without browse support, when
			    // opening fails, or when the dialog is closed without a choice, launchClient stays
			    // true and the client starts anyway.
			    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			        try {
			            Desktop.getDesktop().browse(new URI("https://docs.aws.amazon.com/corretto/latest/corretto-11-ug/downloads-list.html"));
			             launchClient = false;
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			} else if (result == JOptionPane.NO_OPTION) {
			    System.out.println("Run Anyway selected");
			}

			frame.pack();
			frame.setVisible(true);
		}
		if (launchClient)
		launchLocalClient();
	}

	/**
	 * Sends a HEAD request for the client jar and returns the value of its MD5 metadata header. A
	 * non-200 status is shown to the user, but the headers are still scanned. An IOException or a
	 * missing header yields an empty string.
	 */
	private static String getOnlineMd5() throws Exception {
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(CLIENT_DOWNLOAD_JAR_URL);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("HEAD");

			int responseCode = httpConn.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				Misc.sendMessage("Failed to grab client version online:\n" + CLIENT_DOWNLOAD_JAR_URL + "\n\nResponse("+responseCode+"): \n"+httpConn.getResponseMessage());
			}

			// Indices start at 1 because index 0 is the status line, whose key is null. The loop
			// stops at the first index where both the key and the value are null.
			for (int i = 1; true; i++) {
				String header = httpConn.getHeaderFieldKey(i);
				String value = httpConn.getHeaderField(i);
				if (header == null && value == null)
					break;
				if (header == null) {
					System.out.println("Header " + i + ": " + value);
				} else {
					if (header.equalsIgnoreCase("x-amz-meta-md5")) {
						return value;
					}
				}
			}

			return "";

		} catch (IOException e) {
			e.printStackTrace();
			Misc.sendMessage("Failed to grab client version online(2):\n" + Misc.getExceptionString(e));
		} finally {
			if (httpConn != null)
				httpConn.disconnect();
		}
		return "";

	}

	/**
	 * Streams the jar in 1 KB chunks into a new file named with the current Unix time, so
	 * getLatestLocalClient can rank it by that number. Errors are shown to the user instead of
	 * being thrown, and main then launches whatever jar remains.
	 */
	private static void downloadJarFromOnline() {
		frame.setLoadingText("Downloading latest client... (0%)");
		FileOutputStream fos = null;
		ReadableByteChannel rbc = null;
		InputStream is = null;
		File jarFile = null;
		boolean downloaded = false;
		try {
			URL website = new URL(CLIENT_DOWNLOAD_JAR_URL);

			// Create an HttpURLConnection and open a connection to the URL
			HttpURLConnection httpConn = (HttpURLConnection) website.openConnection();

			// Get the total size of the file
			int fileSize = httpConn.getContentLength();

			is = httpConn.getInputStream();
			rbc = Channels.newChannel(is);
			jarFile = new File(System.getProperty("user.home") + "/" + folderName + "/roat-rl-" + Misc.getUnixTime() + ".jar");
			fos = new FileOutputStream(jarFile);

			// Create a buffer to read from the input stream
			long totalBytesRead = 0;
			ByteBuffer buffer = ByteBuffer.allocate(1024);

			// Read from the input stream and write to the output stream; an unknown size (-1) reads until end of stream
			while (fileSize < 0 || totalBytesRead < fileSize) {
				int bytesRead = rbc.read(buffer);
				if (bytesRead == -1) {
					break;
				}
				totalBytesRead += bytesRead;
				// flip limits the buffer to the bytes just read so they can be written. clear then
				// resets it for the next read.
				buffer.flip();
				fos.getChannel().write(buffer);
				buffer.clear();

				// Update the loading text
				if (fileSize > 0) {
					// The multiplication is done in long before dividing, so large files cannot
					// overflow int. For example, 512,000 of 2,048,000 bytes gives 51,200,000 /
					// 2,048,000 = 25%.
					int progress = (int) (totalBytesRead * 100 / fileSize);
					
					frame.setLoadingText("Downloading latest client... ("+progress+"%)");
				}
			}
			// When the size is unknown (-1) this check never fires. With a known size, a stream
			// that ends early fails the download, and the finally block deletes the partial file.
			if (totalBytesRead < fileSize) {
				throw new IOException("Download ended after " + totalBytesRead + " of " + fileSize + " bytes");
			}
			downloaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			Misc.sendMessage("Failed to download client online (1):\n" + Misc.getExceptionString(e));
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (rbc != null)
					rbc.close();
				if (is != null)
					is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// a download that failed partway must not be taken for the latest client
			if (!downloaded && jarFile != null) {
				jarFile.delete();
			}
		}
	}

	/**
	 * Re-reads the folder instead of taking a file from main, so a jar downloaded just before is
	 * the one picked.
	 */
	private static void launchLocalClient() {
		frame.setLoadingText("Launching client...");
		File localClient = getLatestLocalClient();

		// cleanup folders * Remove old clients
		File[] filesInFolder = clientFolderPath.listFiles();
		if (filesInFolder != null) {
			for (File fileInFolder : filesInFolder) {
				// Every .jar except the chosen one is deleted, so older downloads do not pile up
				// in the folder.
				if (fileInFolder.getName().contains(".jar")) {
					if (!fileInFolder.getName().equalsIgnoreCase(localClient.getName())) {
						System.out.println("Removing old client : " + fileInFolder.getAbsolutePath());
						fileInFolder.delete();
					}
				}
			}
		} else {
			System.err.println("Failed to list files inside: " + clientFolderPath.getAbsolutePath());
		}

		if (localClient != null) {
			String[] launchParameters = getLaunchParams(localClient);
			System.out.println("getLaunchParams(" + localClient + "):" + Arrays.toString(getLaunchParams(localClient)));
			try {
				Runtime.getRuntime().exec(launchParameters);
			} catch (Exception e) {
				e.printStackTrace();
				Misc.sendMessage("Failed to download client online (2):\n" + Misc.getExceptionString(e));
			}
			// The launcher exits right after exec returns, including when exec failed and the
			// error was shown.
			System.exit(0);
		} else {
			System.err.println("No local client found to launch.");
		}
	}

	/**
	 * Returns the jar with the highest number after "roat-rl-", or null when the folder is empty
	 * or cannot be listed. A listing failure is also reported to the user.
	 */
	public static File getLatestLocalClient() {
		File latestJarFile = null;
		int latestJarFileUnix = -1;
		File[] filesInFolder = clientFolderPath.listFiles();
		if (filesInFolder != null) {
			for (File fileInFolder : filesInFolder) {
				if (fileInFolder.getName().contains(".jar") || fileInFolder.getName().contains("roat-rl-")) {
					int newJarFileUnix = 0;
					try {
						// For example, roat-rl-1700000000.jar becomes 1700000000 once the prefix
						// and ".jar" are removed (".jar" is a regex whose dot matches any
						// character). Names without the "roat-rl-1" prefix count as 0. A number
						// that does not fit in an int throws, is printed, and also counts as 0.
						newJarFileUnix = fileInFolder.getName().startsWith("roat-rl-1")
								? Integer.parseInt(fileInFolder.getName().replaceAll("roat-rl-", "").replaceAll(".jar", ""))
								: 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The first match is always taken. After that, a file replaces it only with a
					// strictly larger number, so ties keep the file listed first.
					if (newJarFileUnix > latestJarFileUnix || latestJarFile == null) {
						latestJarFile = fileInFolder;
						latestJarFileUnix = newJarFileUnix;
					}
				}
			}
		} else {
			System.err.println("Failed to list files inside: " + clientFolderPath.getAbsolutePath());
			Misc.sendMessage("Failed to list folders inside:\n" + clientFolderPath.getAbsolutePath());

		}

		return latestJarFile;
	}

	/**
	 * Builds the command as the Java binary, then -jar, then the server's option lines, then the
	 * user's extra options, and finally the jar path. A network or read error, including a timeout
	 * after 5 seconds, falls back to the default list.
	 */
	public static String[] getLaunchParams(File localClient) {
		BufferedReader in = null;
		try {
			URL url = new URL(Misc.isMac() ? LAUNCHER_PARAM_URL_MAC : LAUNCHER_PARAM_URL_WINDOWS);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			ArrayList<String> params = new ArrayList<>();
			params.add(Misc.getJavaBinaryLocation());
			params.add("-jar");

			while ((inputLine = in.readLine()) != null) {
				if (!inputLine.trim().isEmpty()) {
					// Only lines whose first character is '-' are kept. For example, "-Xmx2g" is
					// kept, while " -Xmx2g" with a leading space and "# note" are both dropped.
					if (inputLine.startsWith("-")) {
						params.add(inputLine.trim());
					}
				}
			}
			in.close();

			// add our extra java params
			ArrayList<String> extraParams = Misc.readExtraJavaParams(clientExtraJavaParam);
			if (extraParams != null) {
				params.addAll(extraParams);
			}

			// add the jar location to parameters as last param
			params.add(localClient.getAbsolutePath());

			// A size of 3 means only the binary, -jar and the jar path were collected, so the
			// built-in options are used instead.
			if (params.size() <= 3) {
				// fallback in case parameters url didnt have any additional parameters past the
				// "-jar" requirement
				return getDefaultLaunchParams(localClient);
			}

			return params.toArray(new String[params.size()]);

		} catch (Exception e) {
			e.printStackTrace();
			return getDefaultLaunchParams(localClient);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fixed command used when the parameter page cannot be read or adds no options; the jar path
	 * stays last.
	 */
	private static String[] getDefaultLaunchParams(File localClient) {
		return new String[] { Misc.getJavaBinaryLocation(), "-jar", "-Dsun.java2d.uiScale=2.0",
				"-Dsun.java2d.dpiaware=false", "-XX:+DisableAttachMechanism", "-Drunelite.launcher.nojvm=true",
				"-Xmx4g", "-Xms1g", "-Xss2m", "-XX:CompileThreshold=1500", "-Djna.nosys=true",
				"-XX:+UseStringDeduplication", localClient.getAbsolutePath() };
	}

}
