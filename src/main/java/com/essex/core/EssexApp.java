/*
 * The static fields initialise in textual order when the class is first used: the data folder
 * path, the log path, a logger that creates the folder and writes into it, and the settings kept
 * in the same folder. Other classes reach the logger and the settings straight through these
 * fields. The helpers for files, versions and opening targets keep no state of their own.
 */
package com.essex.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The program's shared services: its log, its settings, its version and the desktop's opener.
 * Everything the program keeps lives in a data folder of its own under the user's home.
 */
public class EssexApp {

	public static String appVersion = "1.0.0";
	public static String appDetailName = "Bulk File Merger Pro";

	public static String dataFolder = System.getProperty("user.home") + File.separator + ".essex-merger";
	public static String logPath = dataFolder + File.separator + "merger.log";

	/**
	 * Declared after dataFolder and logPath, which createLogger reads; moved above them, it would
	 * see them as null.
	 */
	public static Logger logger = createLogger();
	public static EssexSettings settings = new EssexSettings(dataFolder + File.separator + "settings.json");

	private static Logger createLogger() {

		// The folder has to exist before the appender opens the log file and before the settings
		// are saved there.
		new File(dataFolder).mkdirs();
		Logger log = Logger.getLogger(EssexApp.class);
		log.setLevel(Level.DEBUG);

		try {
			// Each line holds the date, the level padded to five, the thread and the message. A
			// log that can't be opened leaves a logger with no file output instead of stopping the
			// program.
			log.addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %m%n"), logPath));
		} catch (IOException e) {
			System.err.println("Can't write the log file " + logPath + ": " + e);
		}

		return log;
	}

	public static String getJarWorkingFolder() {

		try {
			// The location is the jar file when the program is packaged, which gives its folder,
			// or the classes folder itself; any failure falls back to the working directory.
			File location = new File(EssexApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return location.isDirectory() ? location.getPath() : location.getParent();
		} catch (Exception e) {
			return System.getProperty("user.dir");
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * The text after the last dot of the file name, or null when the name has none.
	 */
	public static String getExtension(String name) {

		String fileName = new File(name).getName();
		// Only the name is searched, so a dot in a folder doesn't count. For example, a.b/c gives
		// null, x.tar.gz gives gz, and name. gives an empty string.
		int dot = fileName.lastIndexOf('.');

		if (dot < 0)
			return null;

		return fileName.substring(dot + 1);
	}

	/**
	 * Compares two versions part by part as numbers: above 0 when a is newer, 0 when equal, below 0
	 * when older. A missing part counts as 0.
	 */
	public static int compareVersions(String a, String b) {

		String[] partsA = a.trim().split("\\.");
		String[] partsB = b.trim().split("\\.");

		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {

			// For example, 1.10 against 1.9 compares 10 with 9 and returns above 0, where text
			// order would rank 1.9 higher. A part that isn't a number throws
			// NumberFormatException.
			int numberA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
			int numberB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;

			if (numberA != numberB)
				return Integer.compare(numberA, numberB);
		}

		return 0;
	}

	/**
	 * True only when an existing file can't be opened and locked for writing.
	 */
	public static boolean isFileLocked(File file) {

		if (!file.exists())
			return false;

		// A lock held by another process gives null, and any failure to open or lock counts as
		// locked. The try releases the lock and closes the file on return.
		try (RandomAccessFile access = new RandomAccessFile(file, "rw"); FileLock lock = access.getChannel().tryLock()) {
			return lock == null;
		} catch (Exception e) {
			return true;
		}
	}

	public static String getStackTrace(Throwable throwable) {

		StringWriter text = new StringWriter();
		throwable.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	public static void systemOpenFile(File file) {
		systemOpen(file.getAbsolutePath());
	}

	public static void openWebpage(String url) {
		systemOpen(url);
	}

	public static void openEmailClient(String address) {
		systemOpen("mailto:" + address);
	}

	/**
	 * Hands a file, a page or a mail link to the desktop's opener. A failure is logged, never thrown.
	 */
	private static void systemOpen(String target) {

		// xdg-open is used unless the OS name starts with Windows or Mac.
		String[] command = {"xdg-open", target};
		if (isWindows()) {
			command = new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
		} else if (System.getProperty("os.name").startsWith("Mac")) {
			command = new String[]{"open", target};
		}

		try {
			logger.debug("Opening: " + target);
			// start doesn't wait for the opener to finish; the opener's output goes to this
			// program's console.
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			logger.error("Can't open " + target + ": " + getStackTrace(e));
		}
	}
}
