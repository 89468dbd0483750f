package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Syncronization.LotusFolders;
import Syncronization.Settings.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Notes sign-in and folder listing on a copy of the sample Notes data folder (stubs/notesdata).
 */
public class LotusHelperTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private String _prevDataDir;
	private String _prevHome;

	@Before
	public void setUp() throws Exception {
		File dataDir = new File(_tmp.getRoot(), "notesdata");
		Path src = Paths.get("stubs", "notesdata");
		for (Iterator<Path> it = Files.walk(src).iterator(); it.hasNext();) {
			Path path = it.next();
			Files.copy(path, dataDir.toPath().resolve(src.relativize(path).toString()));
		}
		_prevDataDir = System.setProperty("notes.datadir", dataDir.getPath());
		_prevHome = System.setProperty("user.home", _tmp.getRoot().getPath());
	}

	@After
	public void tearDown() {
		LotusHelper.recycleSession(true);
		restore("notes.datadir", _prevDataDir);
		restore("user.home", _prevHome);
	}

	private static void restore(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	@Test
	public void getSessionSignsInWithTheIdPasswordAndStoresTheUserNames() throws Exception {
		Settings settings = new Settings();
		Session session = LotusHelper.getSession("notes123", settings);

		assertEquals("CN=John Smith/O=Acme", session.getUserName());
		assertEquals("John Smith/Acme", settings.getNotesUserAbbrviated());
		assertEquals("CN=John Smith/O=Acme", settings.getNotesUserCanon());
	}

	@Test
	public void getSessionWithWrongPasswordGivesTheErrorTheSettingsFormReportsAsWrongPassword() throws Exception {
		try {
			LotusHelper.getSession("wrong", new Settings());
			fail("signed in with a wrong password");
		} catch (NotesException ex) {
			assertTrue(StringUtils.getErrorMessage(ex).contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING"));
		}
	}

	@Test
	public void lotusFoldersListsInboxSentAndUserFoldersButNotHiddenOnes() throws Exception {
		Session session = LotusHelper.getSession("notes123", new Settings());
		Database mailDb = LotusHelper.openDatabase(session, "", "mail/jsmith.nsf");

		assertEquals(Arrays.asList("($Inbox)", "Sent", "Projects"), new LotusFolders(mailDb, null).getFolders());
	}
}
