/*
 * Static helpers for launching a client: a hex MD5 of a file's bytes, a message dialog, a stack
 * trace as text, Unix time in seconds, OS checks and extra JVM options read from a text file.
 * getJavaBinaryLocation picks the java binary from App.javaLoc, else from findCorretto11Path, else
 * from the running JVM's home.
 */
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class Misc {

	public static String getMD5Checksum(File file) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] digest = md5.digest(Files.readAllBytes(file.toPath()));
		// Signum 1 reads the digest as unsigned, and %032x pads with leading zeros, so the result
		// is always 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	public static void sendMessage(String message) {
		JOptionPane.showMessageDialog(null, message);
	}

	public static String getExceptionString(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static File findCorretto11Path() {
		if (isWindows()) {
			File[] jdks = new File("C:\\Program Files\\Amazon Corretto").listFiles((dir, name) -> name.startsWith("jdk11"));
			// listFiles gives null when the folder is absent or unreadable, and an empty array
			// when no name starts with jdk11.
			if (jdks == null || jdks.length == 0) {
				return null;
			}
			// Paths sort as strings and the last one is returned: of jdk11.0.12 and jdk11.0.15 it
			// picks jdk11.0.15.
			Arrays.sort(jdks);
			return jdks[jdks.length - 1];
		}
		File home = new File(isMac() ? "/Library/Java/JavaVirtualMachines/amazon-corretto-11.jdk/Contents/Home"
				: "/usr/lib/jvm/java-11-amazon-corretto");
		return home.exists() ? home : null;
	}

	public static long getUnixTime() {
		return System.currentTimeMillis() / 1000;
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	private static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static String getJavaBinaryLocation() {
		File javaHome = App.javaLoc != null ? App.javaLoc : findCorretto11Path();
		if (javaHome == null) {
			javaHome = new File(System.getProperty("java.home"));
		}
		// The binary is resolved under whichever home was chosen, with the .exe suffix only on
		// Windows.
		return new File(javaHome, isWindows() ? "bin/java.exe" : "bin/java").getAbsolutePath();
	}

	public static ArrayList<String> readExtraJavaParams(File file) {
		try {
			ArrayList<String> params = new ArrayList<>();
			for (String line : Files.readAllLines(file.toPath())) {
				// Blank lines are skipped and kept lines are trimmed, so "  -Dcustom=1 " becomes
				// "-Dcustom=1".
				if (!line.trim().isEmpty()) {
					params.add(line.trim());
				}
			}
			return params;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
