/*
 * Both tests share one home and one local Google server, set up once for the class, and each signs
 * in again with fresh settings. The first checks that sign-in stores the account's address as the
 * IMAP user. The second checks that the Gmail pusher, starting with no labels, creates a nested
 * label's parent before the label and reports labels as "name|id".
 */
package Utils.Google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import Syncronization.Pushers.GmailApiPusher;
import Syncronization.Settings.Settings;
import Syncronization.SyncFilesToGoogle;

import com.google.api.client.auth.oauth2.Credential;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.StandIns;

/**
 * Sign-in and Gmail labels through the program's own code, against the Google stand-in running
 * in-process as the proxy of the program's network settings.
 */
public class GoogleSignInTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StandIns.newHome();
		StandIns.startGoogle();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		StandIns.stop();
	}

	@Test
	public void signInLearnsAccountEmail() throws Exception {
		Settings settings = StandIns.settings();
		Credential credential = StandIns.signIn(settings);
		assertNotNull(credential.getAccessToken());
		assertEquals(StandIns.ACCOUNT, settings.getImapUser());
	}

	@Test
	public void gmailPusherCreatesNestedLabel() throws Exception {
		Settings settings = StandIns.settings();
		SyncFilesToGoogle sync = new SyncFilesToGoogle(null, settings, StandIns.signIn(settings), null, "test");
		GmailApiPusher pusher = new GmailApiPusher(null, sync, null, null, settings, "test");
		// A new account starts without labels.
		assertEquals(0, pusher.getImapFolders().length);

		// The parent label is created first.
		assertEquals("Work / Project|Label_2", pusher.createImapFolderIfMissing(settings, null, "Work / Project"));
		assertArrayEquals(new String[] {"Work|Label_1", "Work / Project|Label_2"}, pusher.getImapFolders());
	}
}
