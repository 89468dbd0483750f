/*
 * Runs each restore path end to end against the local sample Notes mail file and the Google server
 * that StandIns starts. A DXL backup of a deleted memo is imported back into Notes, EML files are
 * uploaded through a Synchronizer of type RestoringToGoogle, and a contact XML backup is created
 * again through ContRestoringToGoogle. setUp gives every test a new home folder, a running Google
 * server and settings that open the mail file as a local database, and tearDown stops them. The
 * Google tests first need a saved sign-in, which signIn provides.
 */
package Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Contacts.GoogleHelperFromDotNet;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.LotusHelper;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.PhoneNumber;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GoogleStandIn;
import testsupport.StandIns;

/**
 * The three restore jobs of RestoreForm, through the code the form starts, against the stand-ins.
 */
public class RestoreTest {

	/**
	 * Universal id of a memo in the sample mail file; the first test fetches, backs up and deletes
	 * the memo by this id.
	 */
	private static final String MEMO = "7E4A1C9B2D3F4E5A8B6C0D1E2F3A4B51";

	private GoogleStandIn _google;
	private Settings _settings;

	@Before
	public void setUp() throws Exception {
		StandIns.newHome();
		_google = StandIns.startGoogle();
		_settings = StandIns.settings();
		// The restore code is handed these settings, so it opens the same local mail file the test
		// works on.
		_settings.setLotusIsLocalDb(true);
		_settings.setDominoFilePath("mail/jsmith.nsf");
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	@Test
	public void lotusBackupOfDeletedMemoIsImportedBack() throws Exception {
		// A session of the test's own, so LotusHelper's database cache holds only its own session's.
		Session session = NotesFactory.createSessionWithFullAccess(StandIns.NOTES_PASSWORD);
		Document memo = session.getDatabase("", "mail/jsmith.nsf").getDocumentByUNID(MEMO);
		LotusHelper.backupDocument(session, memo);
		memo.remove(true);
		// The memo must be gone before the restore, so finding it afterwards can only come from
		// the import.
		assertNull(LotusHelper.getDocumentByUNID(session.getDatabase("", "mail/jsmith.nsf"), MEMO, false));

		// backupDocument wrote the file into the Lotus backup folder under the memo's universal id
		// plus ".dxl", and this path reads it from there.
		LotusHelper.restoreDxlFile(Settings.getBackupDirectoryPath("Lotus") + MEMO + ".dxl", _settings);

		Document back = session.getDatabase("", "mail/jsmith.nsf").getDocumentByUNID(MEMO);
		assertEquals("Quarterly review meeting", back.getItemValueString("Subject"));
		assertEquals("CN=Mary Jones/O=Acme", back.getItemValueString("From"));
		assertTrue(back.getFirstItem("Body").getText().contains("sales figures"));
	}

	/** A saved sign-in, as the program has it before a restore. */
	private void signIn() throws Exception {
		// save writes the sign-in to the settings file, so code that reads the settings from disk
		// sees it as well.
		StandIns.signIn(_settings);
		_settings.save();
	}

	@Test
	public void googleEmlFilesArriveInGmail() throws Exception {
		signIn();
		StandIns.copyIndexTemplate();
		ArrayList<String> files = new ArrayList<String>();
		for (int i = 1; i <= 2; i++) {
			File eml = new File(Settings.getDataDirectoryPath(), "mail" + i + ".eml");
			// Each message gets its own Message-ID and subject, so the two uploads can be told
			// apart in the stored data.
			Files.write(eml.toPath(), ("Message-ID: <restore" + i + "@example.com>\r\nFrom: Mary <mary@example.com>\r\n"
					+ "To: user@example.com\r\nSubject: Restored " + i + "\r\nDate: Mon, 14 Dec 2026 09:15:00 +0000\r\n"
					+ "Content-Type: text/plain\r\n\r\nBody " + i + "\r\n").getBytes(StandardCharsets.US_ASCII));
			files.add(eml.getPath());
		}

		Synchronizer sync = new Synchronizer(Synchronizer.SyncType.RestoringToGoogle, Synchronizer.SyncInitiator.ManualRestore, null);
		sync.setGoogleEmlFilesToRestore(files);
		sync.run();

		// The server writes out its state first, one file per stored message under state/messages,
		// which is read below.
		_google.dump();
		File[] stored = new File(_google.getDataFolder(), "state/messages").listFiles();
		String all = "";
		for (File f : stored)
			all += new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
		assertEquals(2, stored.length);
		assertTrue(all.contains("Subject: Restored 1") && all.contains("Message-ID: <restore2@example.com>"));
		// The restore leaves the source EML files in place.
		assertTrue(new File(files.get(0)).exists());
	}

	@Test
	public void deletedContactBackupComesBackAsFullContact() throws Exception {
		signIn();
		ContactEntry contact = new ContactEntry();
		Name name = new Name();
		name.setGivenName(new GivenName("Anna", null));
		name.setFamilyName(new FamilyName("Berg", null));
		contact.setName(name);
		for (String address : new String[] {"anna@example.com", "anna.berg@example.org"}) {
			Email email = new Email();
			email.setAddress(address);
			email.setRel("http://schemas.google.com/g/2005#work");
			contact.addEmailAddress(email);
		}
		PhoneNumber phone = new PhoneNumber();
		phone.setRel("http://schemas.google.com/g/2005#mobile");
		phone.setPhoneNumber("+49 170 1234567");
		contact.addPhoneNumber(phone);
		ContactsService service = GoogleHelperFromDotNet.getGoogleContService(_settings);
		URL feedUrl = _settings.getFeedURL("https://www.google.com/m8/feeds/contacts/%s/full");
		// Backed up and deleted as the contacts sync does it.
		contact = service.insert(feedUrl, contact);
		// The backup lands in the Google contacts backup folder, which the restore below lists.
		GoogleHelperFromDotNet.SaveContactToXml(contact);
		contact.delete();
		// An empty feed shows the contact is really deleted before the restore.
		assertEquals(0, service.getFeed(feedUrl, ContactFeed.class).getEntries().size());

		Synchronizer sync = new Synchronizer(Synchronizer.SyncType.ContRestoringToGoogle, Synchronizer.SyncInitiator.ManualRestore, null);
		// The contacts restore takes its backup path through the same setter as the EML restore;
		// listFiles()[0] relies on the fresh home holding just this one backup.
		sync.setGoogleEmlFilesToRestore(new ArrayList<String>(Arrays.asList(new File(Settings.getBackupDirectoryPath(
				"Contacts" + Settings.getDirectoryDelimiter() + "Google")).listFiles()[0].getPath())));
		sync.run();

		ContactFeed feed = service.getFeed(feedUrl, ContactFeed.class);
		assertEquals(1, feed.getEntries().size());
		ContactEntry back = feed.getEntries().get(0);
		assertEquals("Anna", back.getName().getGivenName().getValue());
		assertEquals("Berg", back.getName().getFamilyName().getValue());
		// Index 1 checks that the second address comes back too, in its original position.
		assertEquals("anna.berg@example.org", back.getEmailAddresses().get(1).getAddress());
		assertEquals("+49 170 1234567", back.getPhoneNumbers().get(0).getPhoneNumber());
	}
}
