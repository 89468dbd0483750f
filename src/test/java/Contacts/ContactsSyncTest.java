package Contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Syncronization.Settings.Settings;
import Syncronization.Settings.Settings.SyncMode;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;
import Utils.LotusHelper;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.batch.BatchUtils;
import com.google.gdata.data.contacts.Birthday;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.City;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.data.extensions.PhoneNumber;
import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.StandIns;

/**
 * The contacts step of a sync (contacts on, mail off) against the Notes and Google stand-ins: the
 * sample address book (Mary Jones, Peter Brown, group Project Falcon) and Google contacts made here.
 */
public class ContactsSyncTest {

	private static final String MARY_UNID = "9B3C5D7E1F2A4B6C8D0E2F4A6B8C0D11";
	private static final String PETER_UNID = "9B3C5D7E1F2A4B6C8D0E2F4A6B8C0D12";

	private ContactsService _service;
	private URL _feed;
	private long _syncEnd;

	@Before
	public void setUp() throws Exception {
		StandIns.newHome();
		StandIns.startGoogle();
		Settings settings = StandIns.settings();
		settings.setMailSyncEnabled(false);
		settings.setContSyncEnabled(true);
		StandIns.signIn(settings);
		settings.save();
		_service = GoogleHelperFromDotNet.getGoogleContService(settings);
		_feed = settings.getFeedURL("https://www.google.com/m8/feeds/contacts/%s/full");
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	/** Changes the saved settings as the settings dialog does, then runs a sync as MainForm.Run starts it. */
	private void sync(SyncMode mode, Settings.ContactsFirstTimeMode firstTime, boolean syncRemoved) throws Exception {
		Settings settings = new Settings();
		settings.setContSyncMode(mode);
		settings.setContFirstTimeMode(firstTime == Settings.ContactsFirstTimeMode.Merge,
				firstTime == Settings.ContactsFirstTimeMode.LotusOverwrites, firstTime == Settings.ContactsFirstTimeMode.GoogleOverwrites);
		settings.setContSyncRemoved(syncRemoved);
		settings.setContOneWayRestore(true);
		settings.setContGGroups(Settings.ContactsGroupType.Both);
		settings.save();
		new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null).run();
		_syncEnd = System.currentTimeMillis();
	}

	/** A change counts as new when it comes more than a second after the end of the last run. */
	private void waitAfterSync(long millis) throws Exception {
		Thread.sleep(Math.max(0, _syncEnd + millis - System.currentTimeMillis()));
	}

	private void sync(SyncMode mode) throws Exception {
		sync(mode, Settings.ContactsFirstTimeMode.Merge, true);
	}

	private Database names() throws Exception {
		return LotusHelper.getSession(StandIns.NOTES_PASSWORD, new Settings()).getDatabase("", "names.nsf", false);
	}

	/** Notes Person documents by their first FullName value. */
	private Document person(String fullName) throws Exception {
		View people = names().getView("People");
		for (Document doc = people.getFirstDocument(); doc != null; doc = people.getNextDocument(doc)) {
			if (doc.getItemValueString("FullName").equals(fullName))
				return doc;
		}
		return null;
	}

	private int peopleCount() throws Exception {
		return names().getView("People").getAllEntries().getCount();
	}

	private ContactEntry google(String givenName) throws Exception {
		for (ContactEntry entry : _service.getFeed(_feed, ContactFeed.class).getEntries()) {
			if (entry.getName().getGivenName().getValue().equals(givenName))
				return entry;
		}
		return null;
	}

	private ContactEntry newGoogleContact(String given, String family) throws Exception {
		ContactEntry entry = new ContactEntry();
		com.google.gdata.data.extensions.Name name = new com.google.gdata.data.extensions.Name();
		name.setGivenName(new GivenName(given, null));
		name.setFamilyName(new FamilyName(family, null));
		entry.setName(name);
		Email email = new Email();
		email.setAddress(given.toLowerCase() + "@example.com");
		email.setRel("http://schemas.google.com/g/2005#home");
		entry.addEmailAddress(email);
		return entry;
	}

	/** Adds contacts Filler0 .. in one batch request, e.g. 25 to fill a feed page. */
	private void addGoogleContacts(int count) throws Exception {
		ContactFeed batch = new ContactFeed();
		for (int i = 0; i < count; i++) {
			ContactEntry entry = newGoogleContact("Filler" + i, "Page");
			BatchUtils.setBatchOperationType(entry, BatchOperationType.INSERT);
			batch.getEntries().add(entry);
		}
		_service.batch(new URL(_feed + "/batch"), batch);
	}

	/** A new Google group with the entry as its member. */
	private ContactGroupEntry addToNewGroup(ContactEntry entry, String title) throws Exception {
		ContactGroupEntry group = new ContactGroupEntry();
		group.setTitle(new PlainTextConstruct(title));
		group = _service.insert(new URL(_feed.toString().replace("/contacts/", "/groups/")), group);
		GroupMembershipInfo member = new GroupMembershipInfo();
		member.setHref(group.getId());
		entry.addGroupMembershipInfo(member);
		return group;
	}

	private static void setCompany(ContactEntry entry, String company) {
		Organization org = new Organization();
		org.setOrgName(new OrgName(company));
		org.setRel("http://schemas.google.com/g/2005#work");
		entry.getOrganizations().clear();
		entry.addOrganization(org);
	}

	private void editInNotes(String unid, String company) throws Exception {
		waitAfterSync(1100);
		Document doc = names().getDocumentByUNID(unid);
		doc.replaceItemValue("CompanyName", company);
		doc.save(true, false);
		Thread.sleep(50);
	}

	private void editInGoogle(String givenName, String company) throws Exception {
		waitAfterSync(1100);
		ContactEntry entry = google(givenName);
		setCompany(entry, company);
		_service.update(new URL(entry.getEditLink().getHref()), entry);
		Thread.sleep(50);
	}

	private void editMaryInNotes(String company) throws Exception {
		editInNotes(MARY_UNID, company);
	}

	private void editMaryInGoogle(String company) throws Exception {
		editInGoogle("Mary", company);
	}

	/** The company in Notes and in Google. */
	private String companies(String unid, String givenName) throws Exception {
		return names().getDocumentByUNID(unid).getItemValueString("CompanyName") + "|"
				+ google(givenName).getOrganizations().get(0).getOrgName().getValue();
	}

	private String maryCompanies() throws Exception {
		return companies(MARY_UNID, "Mary");
	}

	@Test
	public void notesPeopleReachGoogleAndGoogleContactsReachNotes() throws Exception {
		ContactEntry anna = newGoogleContact("Anna", "Berg");
		addToNewGroup(anna, "Golf");
		StructuredPostalAddress address = new StructuredPostalAddress();
		address.setRel("http://schemas.google.com/g/2005#home");
		address.setCity(new City("Springfield"));
		anna.addStructuredPostalAddress(address);
		PhoneNumber phone = new PhoneNumber();
		phone.setRel("http://schemas.google.com/g/2005#mobile");
		phone.setPhoneNumber("+49 170 1234567");
		anna.addPhoneNumber(phone);
		setCompany(anna, "Globex");
		anna.setBirthday(new Birthday("1990-05-17"));
		anna.setContent(new PlainTextConstruct("Met at the fair."));
		_service.insert(_feed, anna);

		sync(SyncMode.TwoWaySelectNewer);

		Document notesAnna = person("Anna");
		assertEquals("Berg", notesAnna.getItemValueString("LastName"));
		assertEquals("anna@example.com", notesAnna.getItemValueString("MiscPhone1"));
		assertEquals("Springfield", notesAnna.getItemValueString("City"));
		assertEquals("+49 170 1234567", notesAnna.getItemValueString("CellPhoneNumber"));
		assertEquals("Globex", notesAnna.getItemValueString("CompanyName"));
		assertEquals("Met at the fair.", notesAnna.getFirstItem("Comment").getText());
		assertTrue(notesAnna.getItemValue("Categories").contains("Golf"));
		ContactEntry mary = google("Mary");
		assertEquals("Mary Jones", mary.getName().getFullName().getValue());
		assertEquals("mary.jones@acme.example.com", mary.getEmailAddresses().get(0).getAddress());
		assertEquals("+1 555 0101", mary.getPhoneNumbers().get(0).getPhoneNumber());
		assertEquals("Acme", mary.getOrganizations().get(0).getOrgName().getValue());
		assertEquals("1985-03-12", mary.getBirthday().getWhen());
		assertTrue(mary.getPlainTextContent().endsWith("\nTeam lead, runs the quarterly reviews."));
		// categories Work, Reviews, group Project Falcon and My Contacts
		assertEquals(4, mary.getGroupMembershipInfos().size());

		String notes = new String(Files.readAllBytes(new File(System.getProperty("notes.datadir"), "names.nsf").toPath()), "UTF-8");
		String etags = "";
		for (ContactEntry entry : _service.getFeed(_feed, ContactFeed.class).getEntries())
			etags += entry.getEtag();
		sync(SyncMode.TwoWaySelectNewer);
		String etagsAfter = "";
		for (ContactEntry entry : _service.getFeed(_feed, ContactFeed.class).getEntries())
			etagsAfter += entry.getEtag();
		assertEquals(etags, etagsAfter);
		assertEquals(notes, new String(Files.readAllBytes(new File(System.getProperty("notes.datadir"), "names.nsf").toPath()), "UTF-8"));
	}

	@Test
	public void oneWayModesCopyTheirWayOnly() throws Exception {
		sync(SyncMode.TwoWaySelectNewer);
		editMaryInNotes("Notes 1");
		editMaryInGoogle("Google 1");
		sync(SyncMode.OneWayLotusToGoogle);
		assertEquals("Notes 1|Notes 1", maryCompanies());

		editMaryInGoogle("Google 2");
		editMaryInNotes("Notes 2");
		sync(SyncMode.OneWayGoogleToLotusIfOlder);
		assertEquals("Notes 2|Google 2", maryCompanies());

		editMaryInGoogle("Google 3");
		editMaryInNotes("Notes 3");
		sync(SyncMode.OneWayLotusToGoogleIfOlder);
		assertEquals("Notes 3|Notes 3", maryCompanies());

		editMaryInGoogle("Google 4");
		editMaryInNotes("Notes 4");
		sync(SyncMode.OneWayGoogleToLotus);
		assertEquals("Google 4|Google 4", maryCompanies());
	}

	@Test
	public void twoWayModesLetTheirSideWinWhenBothChanged() throws Exception {
		sync(SyncMode.TwoWaySelectNewer);
		editMaryInNotes("Notes 1");
		editMaryInGoogle("Google 1");
		sync(SyncMode.TwoWayLotusToGoogle);
		assertEquals("Notes 1|Notes 1", maryCompanies());

		editMaryInNotes("Notes 2");
		sync(SyncMode.TwoWayGoogleToLotus);
		assertEquals("Notes 2|Notes 2", maryCompanies());

		editMaryInGoogle("Google 3");
		sync(SyncMode.TwoWayLotusToGoogle);
		assertEquals("Google 3|Google 3", maryCompanies());

		editMaryInGoogle("Google 4");
		editMaryInNotes("Notes 4");
		sync(SyncMode.TwoWayGoogleToLotus);
		assertEquals("Google 4|Google 4", maryCompanies());
	}

	@Test
	public void selectNewerCopiesTheLaterChange() throws Exception {
		sync(SyncMode.TwoWaySelectNewer);
		// changes within five seconds of a contact's last sync count as none
		waitAfterSync(5100);
		editMaryInNotes("Notes 1");
		editMaryInGoogle("Google 1");
		editInGoogle("Peter", "Google 2");
		editInNotes(PETER_UNID, "Notes 2");
		sync(SyncMode.TwoWaySelectNewer);
		assertEquals("Google 1|Google 1", maryCompanies());
		assertEquals("Notes 2|Notes 2", companies(PETER_UNID, "Peter"));
	}

	@Test
	public void removedContactsFollowTheSettingsAndAreBackedUp() throws Exception {
		sync(SyncMode.TwoWaySelectNewer);
		String peterId = google("Peter").getId();
		names().getDocumentByUNID(PETER_UNID).remove(true);
		sync(SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.Merge, false);
		assertNotNull(google("Peter"));

		// restore: the one-way target gets back what was removed there
		_service.delete(new URL(google("Mary").getEditLink().getHref()), "*");
		sync(SyncMode.OneWayLotusToGoogle, Settings.ContactsFirstTimeMode.Merge, false);
		assertEquals("Acme", google("Mary").getOrganizations().get(0).getOrgName().getValue());

		_service.delete(new URL(google("Mary").getEditLink().getHref()), "*");
		sync(SyncMode.TwoWaySelectNewer);
		assertNull(google("Peter"));
		assertNull(person("CN=Mary Jones/O=Acme"));
		assertTrue(new File(Settings.getBackupDirectoryPath("Contacts" + File.separator + "Google"),
				peterId.substring(peterId.lastIndexOf('/') + 1) + ".xml").exists());
		assertTrue(new File(Settings.getBackupDirectoryPath("Contacts" + File.separator + "Lotus"), MARY_UNID + ".xml").exists());
	}

	@Test
	public void aGroupAContactLeftStaysWhileContactsOnLaterFeedPagesUseIt() throws Exception {
		// 25 contacts fill the first feed page, so Zoe of Reviews is on the second; Mary leaves Reviews
		addGoogleContacts(25);
		ContactEntry zoe = newGoogleContact("Zoe", "Hill");
		ContactGroupEntry reviews = addToNewGroup(zoe, "Reviews");
		_service.insert(_feed, zoe);
		sync(SyncMode.TwoWaySelectNewer);
		waitAfterSync(1100);
		Document mary = names().getDocumentByUNID(MARY_UNID);
		mary.replaceItemValue("Categories", "Work");
		mary.save(true, false);

		sync(SyncMode.TwoWaySelectNewer);

		assertEquals("Reviews", _service.getEntry(new URL(reviews.getSelfLink().getHref()), ContactGroupEntry.class)
				.getTitle().getPlainText());
	}

	@Test
	public void aContactDatabaseWithoutPeopleViewIsRefused() throws Exception {
		Settings settings = new Settings();
		settings.setContLotusDbType(Settings.AddrBookType.ManualDatabase);
		settings.setContDBPath("mail/jsmith.nsf");
		try {
			LotusHelperFromDotNet.GetContactDatabase(settings);
			fail();
		} catch (AweSyncException e) {
			assertEquals(Lang.Log_LHelperContViewPeopleNull, e.getMessage());
		}
	}

	/** A second address book, a company directory with the Person document of Boss Hill. */
	private static final String ACME_NSF = "<database xmlns='http://www.lotus.com/dxl' replicaid='85258D6A0041E4F3'>"
			+ "<view forms='Person' key='FullName'><noteinfo noteid='10A' unid='6E3F9A2B7D4C5E8FA1B2C3D4E5F6A701'/>"
			+ "<item name='$TITLE'><text>($Users)</text></item></view>"
			+ "<document form='Person'><noteinfo noteid='202' unid='6E3F9A2B7D4C5E8FA1B2C3D4E5F6A702'>"
			+ "<created><datetime>20261102T100000,00+00</datetime></created>"
			+ "<modified><datetime>20261102T100000,00+00</datetime></modified></noteinfo>"
			+ "<item name='Form'><text>Person</text></item><item name='FirstName'><text>Boss</text></item>"
			+ "<item name='LastName'><text>Hill</text></item><item name='FullName'><text>CN=Boss Hill/O=Acme</text></item>"
			+ "</document></database>";

	@Test
	public void twoWayModesTakeGoogleGroupsOfReadOnlyContactsIntoNotes() throws Exception {
		File data = new File(System.getProperty("notes.datadir"));
		Files.write(new File(data, "acme.nsf").toPath(), ACME_NSF.getBytes("UTF-8"));
		File ini = new File(data, "notes.ini");
		Files.write(ini.toPath(), new String(Files.readAllBytes(ini.toPath()), "UTF-8")
				.replace("NAMES=names.nsf", "NAMES=names.nsf,acme.nsf").getBytes("UTF-8"));
		LotusHelper.recycleSession(true);
		// Boss Hill joins Project Falcon, so the sync takes him to Google as a read-only contact
		Document falcon = names().getDocumentByUNID("9B3C5D7E1F2A4B6C8D0E2F4A6B8C0D13");
		@SuppressWarnings("unchecked")
		Vector<Object> members = falcon.getItemValue("Members");
		members.add("CN=Boss Hill/O=Acme");
		falcon.replaceItemValue("Members", members);
		falcon.save(true, false);
		sync(SyncMode.TwoWayLotusToGoogle);

		// a Google group given to him reaches Notes as a group holding him
		for (SyncMode mode : new SyncMode[] {SyncMode.TwoWayLotusToGoogle, SyncMode.TwoWayGoogleToLotus}) {
			waitAfterSync(1100);
			ContactEntry boss = google("Boss");
			addToNewGroup(boss, mode.name());
			_service.update(new URL(boss.getEditLink().getHref()), boss);
			sync(mode);
			assertEquals("CN=Boss Hill/O=Acme", names().getView("Groups").getDocumentByKey(mode.name(), true)
					.getItemValueString("Members"));
		}
	}

	/** Marks the contacts sync as not yet run, as a reset settings file does; the index stays. */
	private void resetFirstRun() throws Exception {
		Settings settings = new Settings();
		settings.setContInitialized(false);
		settings.save();
	}

	@Test
	public void lotusOverwritesReplacesGoogleOnTheFirstRunOnly() throws Exception {
		sync(SyncMode.TwoWaySelectNewer);
		String zedId = _service.insert(_feed, newGoogleContact("Zed", "Old")).getId();
		addGoogleContacts(25);
		resetFirstRun();

		sync(SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.LotusOverwrites, true);

		assertNull(google("Zed"));
		assertNotNull(google("Mary"));
		assertNotNull(google("Peter"));
		assertEquals(2, peopleCount());
		assertTrue(new File(Settings.getBackupDirectoryPath("Contacts" + File.separator + "Google"),
				zedId.substring(zedId.lastIndexOf('/') + 1) + ".xml").exists());

		_service.insert(_feed, newGoogleContact("Anna", "Berg"));
		sync(SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.LotusOverwrites, true);
		assertNotNull(google("Mary"));
		assertNotNull(person("Anna"));
	}

	@Test
	public void googleOverwritesReplacesNotesOnTheFirstRun() throws Exception {
		_service.insert(_feed, newGoogleContact("Anna", "Berg"));
		Settings settings = new Settings();
		settings.setContLotusDbType(Settings.AddrBookType.ManualDatabase);
		settings.setContDBPath("names.nsf");
		settings.save();
		sync(SyncMode.TwoWaySelectNewer);
		_service.delete(new URL(google("Mary").getEditLink().getHref()), "*");
		resetFirstRun();

		sync(SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.GoogleOverwrites, true);

		assertEquals(2, peopleCount());
		assertNotNull(person("Anna"));
		assertNotNull(google("Peter"));
		assertNull(google("Mary"));
		assertTrue(new File(Settings.getBackupDirectoryPath("Contacts" + File.separator + "Lotus"), MARY_UNID + ".xml").exists());
	}
}
