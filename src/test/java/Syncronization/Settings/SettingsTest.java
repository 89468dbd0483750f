/*
 * Checks the settings file round trip, the trial period kept in the settings, and how Gmail labels
 * held in the settings are sorted and named. Before each test user.home points at a new temporary
 * folder, so Settings starts with no file, and the encryption key for stored secrets is set.
 */
package Syncronization.Settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Syncronization.JavaMailUtils;

import Utils.License.Trial;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.StandIns;

public class SettingsTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void pointHomeToTempFolder() {
		System.setProperty("user.home", home.getRoot().getAbsolutePath());
		StandIns.setEncryptionKey();
	}

	@Test
	public void savedValuesAreReadBack() throws Exception {
		Settings settings = new Settings();
		assertTrue(settings.isNewSettings());
		// Spaces around the number are trimmed, so " 45 " reads back as 45.
		settings.setSyncOldEmailsInDays(" 45 ");
		settings.setLotusPassword("n0tes-Secret");
		settings.setDominoServer("Mail01/Acme");
		settings.cal.syncEnabled.set(false);
		settings.save();

		Settings read = new Settings();
		assertFalse(read.isNewSettings());
		assertEquals(45, read.getSyncOldEmailsInDays());
		assertEquals("n0tes-Secret", read.getLotusPassword());
		assertEquals("Mail01/Acme", read.getDominoServer());
		assertFalse(read.cal.syncEnabled.get());
		// The file is read as ISO-8859-1 so every byte decodes; the password must not appear in it
		// as plain text.
		String file = new String(Files.readAllBytes(Paths.get(Settings.getSettingsFilePath(""))), StandardCharsets.ISO_8859_1);
		assertFalse(file.contains("n0tes-Secret"));
	}

	@Test
	public void trialStartsOnFirstUseAndIsNotReset() throws Exception {
		Settings settings = new Settings();
		assertTrue(settings.isTrial());
		// A new trial has 14 days.
		assertEquals(14, Trial.getDays(settings));

		// A start found in earlier mail moves the trial back; a new Settings keeps it.
		settings.checkTrialDate(new Date(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000 - 60000));
		// With the start moved back ten days and a minute, 4 of the 14 days remain.
		assertEquals(4, Trial.getDays(new Settings()));
		settings.save();
		// The earlier start is still read back after save.
		assertEquals(4, Trial.getDays(new Settings()));
	}

	@Test
	public void googleFoldersKeepParentsFirstAndTheMainLabelsName() throws Exception {
		String[] folders = {"Work / Sub|Label_2", "Work-x|Label_3", "Work|Label_1"};
		// Entries are "name|id". A plain string sort would put "Work|Label_1" last, since '|'
		// sorts after ' ' and '-'; here the parent comes first and its " / " child right after it.
		JavaMailUtils.sortGoogleFolders(folders);
		assertArrayEquals(new String[] {"Work|Label_1", "Work / Sub|Label_2", "Work-x|Label_3"}, folders);

		// A main label that Gmail does not list yet, with creating it off, is listed by its name.
		Settings settings = new Settings();
		JavaMailUtils.updateSettingsGoogleFolders(null, settings, folders, false);
		assertEquals("IBM Notes", settings.getGoogleFolderTitleById(settings.getGoogleMainFolder()));
	}
}
