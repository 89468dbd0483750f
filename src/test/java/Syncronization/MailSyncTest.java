/*
 * Runs full mail syncs the way the main window does and checks both directions between the sample
 * Notes mail file and Gmail. setUp signs in, turns the contacts sync off, allows deletions on both
 * sides and saves the settings before any run. Most tests call sync() once, change one side, run
 * it again, then inspect Gmail through the Gmail API client and Notes through LotusHelper, with
 * counts taken from the Listener. Two more tests cover a cancelled push and how addresses are
 * formatted.
 */
package Syncronization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Syncronization.Settings.Settings;

import Utils.LotusHelper;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import interfaces.IMainFormListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import lotus.domino.Database;
import lotus.domino.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.StandIns;

/**
 * Mail sync as the main window starts it, on the sample Notes data and the Google stand-in.
 */
public class MailSyncTest {

	/**
	 * Universal ids of the four sample memos: one in the inbox, one that arrives unread, one in
	 * the Projects folder with an attachment, and a sent reply.
	 */
	private static final String INBOX_MEMO = "7E4A1C9B2D3F4E5A8B6C0D1E2F3A4B51";
	private static final String MIME_MEMO = "7E4A1C9B2D3F4E5A8B6C0D1E2F3A4B52";
	private static final String PROJECT_MEMO = "7E4A1C9B2D3F4E5A8B6C0D1E2F3A4B53";
	private static final String SENT_REPLY = "7E4A1C9B2D3F4E5A8B6C0D1E2F3A4B54";
	/**
	 * Notes user whose read marks are set and checked.
	 */
	private static final String OWNER = "CN=John Smith/O=Acme";

	private Settings _settings;
	private Credential _credential;
	private Gmail _gmail;

	@Before
	public void setUp() throws Exception {
		StandIns.newHome();
		StandIns.startGoogle();
		_settings = StandIns.settings();
		_credential = StandIns.signIn(_settings);
		_settings.setLotusIsLocalDb(true);
		_settings.setDominoFilePath("mail/jsmith.nsf");
		_settings.setContSyncEnabled(false);
		// Age limit in days, given as text; the first-run counts below expect all four sample
		// memos to be taken.
		_settings.setSyncOldEmailsInDays("3650");
		_settings.setSyncReadMarkToGoogleDays(0);
		_settings.setDeleteGoogleEmails(true);
		_settings.setDeleteLotusEmails(true);
		_settings.save();
		StandIns.copyIndexTemplate();
		// The test reads Gmail through the program's own SyncFilesToGoogle client, with the same
		// sign-in and settings the sync uses.
		_gmail = new SyncFilesToGoogle(null, _settings, _credential, null, "test").getGmailService();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	/** Counts and the final status, as the main window shows them. */
	static class Listener implements IMainFormListener {
		/**
		 * Plain ints are enough: the sync thread writes them and the test reads them only after
		 * join, which makes those writes visible.
		 */
		int added, updated, deleted, lotusUpdated, lotusDeleted;
		SyncStatus status;
		public void eventUpdateProgress(int progressValue) {}
		public void eventSetCurrentStep(SyncStatus step) {}
		public void eventSyncCompleted(SyncStatus result) { status = result; }
		public void eventCleanSynchronizer() {}
		public void eventSyncStarted() {}
		public void eventErrorHappened(String errorMsg) {}
		public void eventShowErrorIfExist() {}
		public void eventShowWarning(String warnMsg) {}
		public void eventGoogleUpdateAddedCount() { added++; }
		public void eventGoogleUpdateUpdatedCount() { updated++; }
		public void eventGoogleUpdateDeletedCount() { deleted++; }
		public void eventLotusUpdateAddedCount() {}
		public void eventLotusUpdateUpdatedCount() { lotusUpdated++; }
		public void eventLotusUpdateDeletedCount() { lotusDeleted++; }
		public void eventContGoogleUpdateAddedCount() {}
		public void eventContGoogleUpdateUpdatedCount() {}
		public void eventContGoogleUpdateDeletedCount() {}
		public void eventContLotusUpdateAddedCount() {}
		public void eventContLotusUpdateUpdatedCount() {}
		public void eventContLotusUpdateDeletedCount() {}
	}

	/** One run as MainForm.Run starts it: own thread, listener attached, joined. */
	private static Listener sync() throws Exception {
		Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null);
		Listener listener = new Listener();
		synchronizer.addEventListener(listener);
		Thread thread = new Thread(synchronizer);
		thread.start();
		// Waits at most two minutes; a run that hangs leaves status null and fails the assert
		// below instead of blocking the suite.
		thread.join(120000);
		assertEquals(IMainFormListener.SyncStatus.COMPLETED, listener.status);
		return listener;
	}

	/** Gmail messages (raw, with label ids) by their X-Lotus-UniversalID, trash included. */
	private Map<String, Message> gmailByUnid() throws Exception {
		Map<String, Message> res = new HashMap<String, Message>();
		// Trash is included so messages trashed by a sync are still found. Messages with the same
		// universal id overwrite each other in the map, so the size checks also catch duplicates.
		for (Message m : _gmail.users().messages().list("me").setIncludeSpamTrash(true).execute().getMessages()) {
			// The raw format returns the full MIME bytes, which the list call does not.
			Message raw = _gmail.users().messages().get("me", m.getId()).setFormat("raw").execute();
			res.put(mime(raw).getHeader("X-Lotus-UniversalID", null), raw);
		}
		return res;
	}

	private static MimeMessage mime(Message raw) throws Exception {
		// Parsing a message from bytes needs no mail session, so null is passed.
		return new MimeMessage(null, new ByteArrayInputStream(raw.decodeRaw()));
	}

	private Map<String, String> labelIds() throws Exception {
		Map<String, String> res = new HashMap<String, String>();
		for (Label label : _gmail.users().labels().list("me").execute().getLabels())
			res.put(label.getName(), label.getId());
		return res;
	}

	/** A doc through the program's Notes session; recycleSession afterwards drops the cached database. */
	private Document notesDoc(String unid) throws Exception {
		Database db = LotusHelper.openDatabase(LotusHelper.getSession(StandIns.NOTES_PASSWORD, _settings, false), "", "mail/jsmith.nsf");
		return db.getDocumentByUNID(unid);
	}

	@Test
	public void memosArriveOnceWithHeadersLabelsAndAttachment() throws Exception {
		// On the first run each of the four sample memos adds one Gmail message.
		assertEquals(4, sync().added);

		Map<String, String> labels = labelIds();
		Map<String, Message> gmail = gmailByUnid();
		assertEquals(4, gmail.size());
		for (Message m : gmail.values()) {
			MimeMessage msg = mime(m);
			for (String header : new String[] {"From", "To", "Subject", "Date", "Message-ID"})
				assertNotNull(header, msg.getHeader(header, null));
		}
		// Label lists are compared in order. Inbox memos carry INBOX and the main "IBM Notes"
		// label, while memos in a folder carry only "IBM Notes/<folder>".
		assertEquals(Arrays.asList("INBOX", labels.get("IBM Notes")), gmail.get(INBOX_MEMO).getLabelIds());
		assertEquals(Arrays.asList("UNREAD", "INBOX", labels.get("IBM Notes")), gmail.get(MIME_MEMO).getLabelIds());
		assertEquals(Arrays.asList(labels.get("IBM Notes/Projects")), gmail.get(PROJECT_MEMO).getLabelIds());
		assertEquals(Arrays.asList(labels.get("IBM Notes/Sent")), gmail.get(SENT_REPLY).getLabelIds());
		assertEquals("<OF7E4A1C9B.2D3F4E5A-ON85258D6C@acme.example>", mime(gmail.get(PROJECT_MEMO)).getMessageID());

		// The attachment arrives byte for byte as the $FILE data of the sample.
		Matcher file = Pattern.compile("<filedata>([^<]*)</filedata>").matcher(
				new String(Files.readAllBytes(Paths.get("stubs/notesdata/mail/jsmith.nsf")), "UTF-8"));
		assertTrue(file.find());
		Part attachment = ((Multipart) mime(gmail.get(PROJECT_MEMO)).getContent()).getBodyPart(1);
		assertEquals("falcon.png", attachment.getFileName());
		// A single read into 1000 bytes assumes the attachment is shorter and arrives in one read;
		// len is the count actually read.
		byte[] bytes = new byte[1000];
		int len = attachment.getInputStream().read(bytes);
		// The MIME decoder skips the line breaks inside the base64 text.
		assertArrayEquals(Base64.getMimeDecoder().decode(file.group(1)), Arrays.copyOf(bytes, len));

		// A second run adds nothing and Gmail still holds four messages, so memos already synced
		// are not uploaded again.
		assertEquals(0, sync().added);
		assertEquals(4, gmailByUnid().size());
	}

	@Test
	public void notesChangesReachGmail() throws Exception {
		sync();
		Document moved = notesDoc(INBOX_MEMO);
		// The memo moved from the inbox to Projects should lose INBOX in Gmail, the memo marked
		// read should lose UNREAD, and the removed memo should end up in Gmail's trash.
		moved.removeFromFolder("($Inbox)");
		moved.putInFolder("Projects", false);
		notesDoc(MIME_MEMO).markRead(OWNER);
		notesDoc(PROJECT_MEMO).remove(true);
		LotusHelper.recycleSession(true);

		Listener second = sync();
		// Only the removed memo counts as a Gmail delete; the label and read changes are not
		// counted here.
		assertEquals(1, second.deleted);
		Map<String, String> labels = labelIds();
		Map<String, Message> gmail = gmailByUnid();
		assertEquals(Arrays.asList(labels.get("IBM Notes/Projects")), gmail.get(INBOX_MEMO).getLabelIds());
		assertEquals(Arrays.asList("INBOX", labels.get("IBM Notes")), gmail.get(MIME_MEMO).getLabelIds());
		assertTrue(gmail.get(PROJECT_MEMO).getLabelIds().contains("TRASH"));
	}

	@Test
	public void gmailChangesReachNotes() throws Exception {
		sync();
		Map<String, Message> gmail = gmailByUnid();
		// Marking the inbox memo unread in Gmail should clear its Notes read mark, and trashing
		// the MIME memo should move it to the Notes trash.
		_gmail.users().messages().modify("me", gmail.get(INBOX_MEMO).getId(),
				new ModifyMessageRequest().setAddLabelIds(Arrays.asList("UNREAD"))).execute();
		_gmail.users().messages().modify("me", gmail.get(MIME_MEMO).getId(),
				new ModifyMessageRequest().setAddLabelIds(Arrays.asList("TRASH"))).execute();

		Listener second = sync();
		assertEquals(1, second.lotusUpdated);
		assertEquals(1, second.lotusDeleted);
		assertFalse(notesDoc(INBOX_MEMO).getRead(OWNER));
		// The trashed message is backed up as DXL before it leaves Notes.
		assertTrue(new File(Settings.getBackupDirectoryPath("Lotus") + MIME_MEMO + ".dxl").exists());
		// The document stays in the database, now filed only in ($Trash).
		assertEquals(Arrays.asList("($Trash)"), notesDoc(MIME_MEMO).getFolderReferences());
	}

	@Test
	public void messageGoneFromGmailUnderAnEntryWithoutGoogleIdLeavesNotes() throws Exception {
		sync();
		// The index entry lacks its Gmail id, as entries of a converted older index do.
		_gmail.users().messages().modify("me", gmailByUnid().get(INBOX_MEMO).getId(),
				new ModifyMessageRequest().setAddLabelIds(Arrays.asList("TRASH"))).execute();
		// Every mail_*.db SQLite index in the data folder has its Gmail id cleared for the memo,
		// and each must hold exactly one row for it.
		for (File db : new File(Settings.getDataDirectoryPath()).listFiles())
			if (db.getName().startsWith("mail_") && db.getName().endsWith(".db")) {
				Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db);
				PreparedStatement update = conn.prepareStatement("UPDATE msg_index SET googleid=NULL WHERE unid=?");
				update.setString(1, INBOX_MEMO);
				assertEquals(1, update.executeUpdate());
				conn.close();
			}

		// Even with no Gmail id in the index, the run still removes the memo from Notes.
		assertEquals(1, sync().lotusDeleted);
		assertEquals(Arrays.asList("($Trash)"), notesDoc(INBOX_MEMO).getFolderReferences());
	}

	@Test
	public void taskOfACancelledRunStaysQueued() throws Exception {
		// Cancel comes after the pusher took the task and before it pushes it.
		Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null) {
			int _checks;
			@Override
			public boolean isCancelling() {
				// The first call returns false and every later one returns true, so the pusher
				// passes its first cancel check and stops at the next.
				return ++_checks > 1;
			}
		};
		File eml = File.createTempFile("task", ".eml");
		// The task points at an empty temp file; that file still existing afterwards shows the
		// push did not finish the task.
		Synchronizer.LotusTask task = synchronizer.new LotusTask(eml.getPath(), "", INBOX_MEMO, "<task@example.com>", null,
				null, null, new String[] {"($Inbox)"}, true, true, Synchronizer.Action.Sync, 0);
		new PushOneFileToGoogle(task, new SyncFilesToGoogle(synchronizer, _settings, _credential, null, "test"),
				synchronizer, null, _settings, "test").run();
		assertTrue(eml.exists());
	}

	@Test
	public void addressWithItsOwnDisplayNameIsNotWrappedAgain() throws Exception {
		lotus.domino.Session sess = LotusHelper.getSession(StandIns.NOTES_PASSWORD, _settings, false);
		// An address that already has a display name and angle brackets comes back unchanged, even
		// with a bracketed word inside the name.
		assertEquals("Jane Roe <Sales> <jane.roe@example.org>", LotusDocReaderToInputStream.getInetAddressFromLotusFields(
				sess, "Jane Roe <Sales> <jane.roe@example.org>", ""));
		// For a Notes canonical name, the internet address in the second argument is returned as
		// given.
		assertEquals("Mary Jones <mary.jones@acme.example.com>", LotusDocReaderToInputStream.getInetAddressFromLotusFields(
				sess, "CN=Mary Jones/O=Acme", "Mary Jones <mary.jones@acme.example.com>"));
	}
}
