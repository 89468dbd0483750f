/*
 * Checks, on Linux only, that turning autostart on writes a desktop entry under .config/autostart
 * in the home folder whose Exec line runs run.sh from the application folder, and that turning it
 * off deletes the file. Other systems skip the test.
 */
package Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Syncronization.Settings.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import testsupport.StandIns;

public class FileUtilsTest {

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	@Test
	public void autostartEntryIsWrittenAndRemoved() throws Exception {
		Assume.assumeTrue(Settings.CurrentOS.get() == Settings.CurrentOS.System.LINUX);
		StandIns.newHome();
		File entry = new File(System.getProperty("user.home"), ".config/autostart/AweSync.Mail.desktop");

		FileUtils.applyAutoStartSettings(true);
		String text = new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8);
		// The file text is passed as the failure message.
		assertTrue(text, text.contains("\nExec=" + Settings.getApplicationExecPath() + "run.sh\n"));

		FileUtils.applyAutoStartSettings(false);
		assertFalse(entry.exists());
	}
}
