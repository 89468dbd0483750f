/*
 * Each test gets a new home holding a copy of the sample Notes data and signs in with the ID
 * password. The tests check the user names stored in the settings, the error a wrong password
 * produces, and the folder list of the sample mail file.
 */
package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Syncronization.LotusFolders;
import Syncronization.Settings.Settings;

import java.util.Arrays;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.StandIns;

/**
 * Notes sign-in and folder listing on a copy of the sample Notes data folder (stubs/notesdata).
 */
public class LotusHelperTest {

	@Before
	public void setUp() throws Exception {
		StandIns.newHome();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	@Test
	public void getSessionSignsInWithTheIdPasswordAndStoresTheUserNames() throws Exception {
		Settings settings = new Settings();
		Session session = LotusHelper.getSession("notes123", settings);

		assertEquals("CN=John Smith/O=Acme", session.getUserName());
		// Sign-in stores both forms of the name: abbreviated without the CN= and O= tags,
		// canonical with them.
		assertEquals("John Smith/Acme", settings.getNotesUserAbbrviated());
		assertEquals("CN=John Smith/O=Acme", settings.getNotesUserCanon());
	}

	@Test
	public void getSessionWithWrongPasswordGivesTheErrorTheSettingsFormReportsAsWrongPassword() throws Exception {
		try {
			LotusHelper.getSession("wrong", new Settings());
			fail("signed in with a wrong password");
		} catch (NotesException ex) {
			// The check matches on the error text, not on an error code.
			assertTrue(StringUtils.getErrorMessage(ex).contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING"));
		}
	}

	@Test
	public void lotusFoldersListsInboxSentAndUserFoldersButNotHiddenOnes() throws Exception {
		Session session = LotusHelper.getSession("notes123", new Settings());
		Database mailDb = LotusHelper.openDatabase(session, "", "mail/jsmith.nsf");

		// Only the inbox, Sent and user folders are listed, in this order; hidden folders are left
		// out.
		assertEquals(Arrays.asList("($Inbox)", "Sent", "Projects"), new LotusFolders(mailDb, null).getFolders());
	}
}
