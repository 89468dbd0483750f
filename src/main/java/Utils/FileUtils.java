/*
 * Static helpers for four jobs: opening a resource from the classpath or else from the working
 * directory, turning start-at-login on or off for the current operating system, copying a file
 * byte for byte, and logging JVM memory figures. The memory logger keeps its last readings in
 * static fields shared by every call, so each call's deltas compare against whichever call ran
 * before it. Autostart writes or removes a shortcut on Windows, a .desktop file on Linux, and a
 * launch-agent plist on any other system.
 */
package Utils;

import Syncronization.Settings.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

import net.jimmc.jshortcut.JShellLink;

public class FileUtils {	
	
	private static org.apache.log4j.Logger _logger = org.apache.log4j.Logger.getLogger("mainlogger");
	
	public static InputStream getResource(String filePath) throws FileNotFoundException {
		
		// A null result means the path was not found on the classpath, so the lookup falls back to
		// a file under the working directory.
		InputStream in = FileUtils.class.getResourceAsStream(filePath);
		if (in == null) {
			String progPath = System.getProperty("user.dir");
			// Without user.dir, the path is combined with an empty prefix.
			if (progPath == null)	progPath = "";
			// If the file does not exist, the FileInputStream constructor throws
			// FileNotFoundException, which reaches the caller; on success the caller must close
			// the stream.
			File resourceFile = new File(StringUtils.combineFilePath(progPath, filePath));
			in = new FileInputStream(resourceFile);
		}

		return in;
	}

	public static void applyAutoStartSettings(boolean needAutoRun) {
		try {
			String appName = "AweSync.Mail";
			if (Settings.CurrentOS.get() == Settings.CurrentOS.System.WINDOWS) {
				String startupPath = WindowsRegistry.readRegistry("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Startup");
				// When the registry gives no Startup folder, the path is built under USERPROFILE
				// instead; if both are missing, nothing is done on Windows.
				if (startupPath == null || startupPath.length() <= 0) {
					String userProfPath = System.getenv("USERPROFILE");
					if (userProfPath != null && userProfPath.trim().length() > 0) {
						userProfPath = userProfPath.trim();
						startupPath = StringUtils.combineFilePath(userProfPath, "Start Menu\\Programs\\Startup\\");
					}
				}
				if (startupPath != null && startupPath.length() > 0) {
					File startupFolder = new File(startupPath);
					startupFolder.mkdirs();
					File targetLink = new File(Settings.getApplicationExecPath(), appName + ".exe");
					if (needAutoRun) {
						String exeFileName = targetLink.getAbsolutePath();
						JShellLink link = new JShellLink();
						link.setFolder(startupPath);
						link.setName(appName);
						link.setPath(exeFileName);
						try {
							// A failed save is only logged as a warning and does not end the
							// method.
							link.save();
						} catch (Throwable ex) {
							_logger.warn("Can't save link to file: " + StringUtils.getErrorMessage(ex));
						}
					} else {
						// Removal looks for appName plus ".lnk" in the same startup folder.
						File delFile = new File(startupFolder, appName + ".lnk");
						if (delFile.exists()) 	delFile.delete();
					}
				}
			} else if (Settings.CurrentOS.get() == Settings.CurrentOS.System.LINUX) {
				File startupFolder = new File(StringUtils.combineFilePath(System.getProperty("user.home").trim(), "/.config/autostart/"));
				startupFolder.mkdirs();
				File file = new File(StringUtils.combineFilePath(startupFolder.getPath(), appName + ".desktop"));
				
				// An existing entry is left as it is, so a changed exec path is written only after
				// autorun is turned off and on again.
				if (needAutoRun && !file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write((
						"\n[Desktop Entry]" + 
						"\nType=Application" +
						"\nExec=" + Settings.getApplicationExecPath() + "run.sh" + "\n" +
						"Hidden=false" + "\n" +
						"NoDisplay=false" + "\n" +
						"X-GNOME-Autostart-enabled=true" + "\n" +
						"Name[en_US]=" + StringUtils.getProductTitle() + "\n" +
						"Name=" + StringUtils.getProductTitle() + "\n" +
						"Comment[en_US]=Application to synchronize IBM Notes docs with Google." + "\n" +
						"Comment=Application to synchronize IBM Notes docs with Google." + "\n" +
					"").getBytes("UTF-8"));
					out.close();
				} else if (!needAutoRun && file.exists()) {
					file.delete();
				}
			} else {
				// This branch covers every system that is neither Windows nor Linux.
				File startupFolder = new File(StringUtils.combineFilePath(System.getProperty("user.home").trim(), "/Library/LaunchAgents/"));
				startupFolder.mkdirs();
				File file = new File(StringUtils.combineFilePath(startupFolder.getPath(), appName + ".plist"));
				
				if (needAutoRun && !file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write((
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
						"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
						"<plist version=\"1.0\">\n" +
						"<dict>\n" +
						"<key>Label</key>\n" +
						"<string>" + StringUtils.getProductTitle() + "</string>\n" +
						"<key>OnDemand</key>\n" +
						"<true/>\n" +
						"<key>ProgramArguments</key>\n" +
						"<array>\n" +
						"<string>" + Settings.getApplicationExecPath() + "run.command" + "</string>\n" +
						"</array>\n" +
						"<key>RunAtLoad</key>\n" +
						"<true/>\n" +
						"</dict>\n" +
						"</plist>\n"
					).getBytes("UTF-8"));
					out.close();
				} else if (!needAutoRun && file.exists()) {
					file.delete();
				}
			}
		} catch (Exception ex) {
			// Errors are logged and never rethrown, so callers cannot tell whether the autostart
			// state changed.
			_logger.error(StringUtils.getErrorMessage(ex), ex);
		}
	}
	public static void copyFile(File fromFile, String toFile) throws IOException{	
	    FileInputStream inStream = new FileInputStream(fromFile);
	    try {
	      // The target is created or truncated; the nested finally blocks close the output first
	      // and then the input, and the input is closed even if opening the output fails.
	      FileOutputStream outStream = new FileOutputStream(new File(toFile));
	      try {
	        byte[] buffer = new byte[1024];
	        int size;
	        // read returns -1 at end of stream, which ends the loop.
	        while ((size = inStream.read(buffer)) > 0) 
	        {
	          outStream.write(buffer, 0, size);
	        }
	      }
	      finally {
	        outStream.close();
	      }
	    }
	    finally {
	      inStream.close();
	    }
	}	
	
	private static Date _prevTime;
	private static long _prevTotalMemory;
	private static long _prevMaxMemory;
	private static long _prevFreeMemory;
	public static void printMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		Date now = new Date();
		long totalMemory = runtime.totalMemory();
		long maxMemory = runtime.maxMemory();
		long freeMemory = runtime.freeMemory();
		DecimalFormat formatter = new DecimalFormat("#0.#");
		// Elapsed time is shown in minutes with one decimal place, for example 90000 ms gives 1.5
		// min. A stored value of zero marks the first call, so no delta is printed for it.
		_logger.debug(String.format("%stotalMemory: %,8d%s, maxMemory: %,8d%s, freeMemory: %,8d%s",
			_prevTime == null ? "" : "After " + formatter.format((now.getTime() - _prevTime.getTime()) / 60d / 1000d) + " min. ",
			totalMemory, _prevTotalMemory == 0 ? "" : " / " + (totalMemory - _prevTotalMemory), 
			maxMemory, _prevMaxMemory == 0 ? "" : " / " + (maxMemory - _prevMaxMemory), 
			freeMemory, _prevFreeMemory == 0 ? "" : " / " + String.format("%,8d", freeMemory - _prevFreeMemory)
		));
		// The readings are stored only after logging, so the next call compares against this one.
		_prevTime = now;
		_prevTotalMemory = totalMemory;
		_prevMaxMemory = maxMemory;
		_prevFreeMemory = freeMemory;
	}
}
