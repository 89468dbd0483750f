// Stand-in for the Notes client API (lotus.domino.Database of Notes.jar).
package lotus.domino;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A database file of the stand-in (see NsfFile for its format). The {@code <database>} element
 * carries title and replicaid, and the stand-in attributes softdelete="true" (database option 49),
 * addressbook="private" and uniformaccess="true".
 * Access: the stand-in has no ACL entries, so the ID's user has Manager access with all privileges,
 * as the owner of a local database without uniform access has.
 */
public class Database extends Base {

	public static final int DBOPT_SOFTDELETE = 49;
	public static final int DBACL_CREATE_DOCS = 1;
	public static final int DBACL_DELETE_DOCS = 2;
	private static final int ALL_PRIVILEGES = 511;

	private static final Pattern FORM_TERM = Pattern.compile("\\s*Form\\s*=\\s*\"([^\"]*)\"\\s*", Pattern.CASE_INSENSITIVE);

	private final Session _session;
	private final String _server;
	private final String _filePath;
	private final File _file;
	private NsfFile _nsf = null;

	Database(Session session, String server, String filePath, File file) {
		_session = session;
		_server = server;
		_filePath = filePath;
		_file = file;
	}

	Session getSession() {
		return _session;
	}

	/** The file model; an unopened database is opened first. */
	NsfFile nsf() throws NotesException {
		if (_nsf == null) {
			open();
		}
		return _nsf;
	}

	public boolean isOpen() throws NotesException {
		return _nsf != null;
	}

	public boolean open() throws NotesException {
		_nsf = NsfFile.get(_file);
		return true;
	}

	public String getTitle() throws NotesException {
		if (!_session.isValid()) {
			throw new NotesException(NotesError.NOTE_DELETED, "Object has been removed or recycled");
		}
		return nsf().root().getAttribute("title");
	}

	public String getServer() throws NotesException {
		return _server;
	}

	public String getFilePath() throws NotesException {
		return _filePath;
	}

	/** A new string on every call, as the native client returns. */
	public String getReplicaID() throws NotesException {
		return new String(nsf().root().getAttribute("replicaid"));
	}

	public double getSize() throws NotesException {
		return nsf().getFile().length();
	}

	public boolean getOption(int option) throws NotesException {
		return option == DBOPT_SOFTDELETE && "true".equalsIgnoreCase(nsf().root().getAttribute("softdelete"));
	}

	public boolean isPrivateAddressBook() throws NotesException {
		return "private".equalsIgnoreCase(nsf().root().getAttribute("addressbook"));
	}

	public int getCurrentAccessLevel() throws NotesException {
		nsf();
		return ACL.LEVEL_MANAGER;
	}

	public int queryAccessPrivileges(String name) throws NotesException {
		nsf();
		return ALL_PRIVILEGES;
	}

	public ACL getACL() throws NotesException {
		return new ACL("true".equalsIgnoreCase(nsf().root().getAttribute("uniformaccess")));
	}

	public Document createDocument() throws NotesException {
		Element note = nsf().dom().createElement("document");
		Element info = Dxl.addChild(note, "noteinfo", null);
		info.setAttribute("noteid", "0");
		info.setAttribute("unid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
		Element created = Dxl.addChild(info, "created", null);
		Dxl.addChild(created, "datetime", Dxl.formatDateTime(new Date((System.currentTimeMillis() / 10) * 10), false));
		return new Document(this, note, true);
	}

	/** Throws 4091 "Invalid universal id" when there is no such note, as Notes does. */
	public Document getDocumentByUNID(String unid) throws NotesException {
		Element note = unid == null ? null : nsf().findByUnid(unid.trim());
		if (note == null) {
			throw new NotesException(NotesError.NOTES_ERR_BAD_UNID, "Invalid universal id");
		}
		return new Document(this, (Element) note.cloneNode(true), false);
	}

	/** The note of that note id (design notes included), or null. */
	public Document getDocumentByID(String noteId) throws NotesException {
		Element note = nsf().findByNoteId(noteId);
		return note == null ? null : new Document(this, (Element) note.cloneNode(true), false);
	}

	/** The profile document; an unsaved empty one when the database has none yet. */
	public Document getProfileDocument(String profileName, String key) throws NotesException {
		Element note = nsf().findProfile(profileName, key);
		if (note != null) {
			return new Document(this, (Element) note.cloneNode(true), false);
		}
		Document doc = createDocument();
		doc.note().setAttribute("profile", profileName);
		doc.note().setAttribute("profilekey", key == null ? "" : key);
		return doc;
	}

	public DocumentCollection getAllDocuments() throws NotesException {
		List<String> unids = new ArrayList<String>();
		for (Element note : nsf().documents()) {
			unids.add(NsfFile.unid(note));
		}
		return new DocumentCollection(this, unids);
	}

	/**
	 * The formulas the project passes: Form = "A" | Form = "B" ...; with a date, only documents
	 * modified after it. The project passes maxDocs 0 (no limit).
	 */
	public DocumentCollection search(String formula, DateTime since, int maxDocs) throws NotesException {
		List<String> forms = new ArrayList<String>();
		for (String term : formula.split("\\|")) {
			Matcher m = FORM_TERM.matcher(term);
			if (!m.matches()) {
				throw new NotesException(NotesError.FORMULA, "Formula not supported by the Notes stand-in: " + formula);
			}
			forms.add(m.group(1));
		}
		List<String> unids = new ArrayList<String>();
		for (Element note : nsf().documents()) {
			Document doc = new Document(this, note, false);
			boolean formFound = false;
			for (String form : forms) {
				formFound |= form.equalsIgnoreCase(doc.getItemValueString("Form"));
			}
			if (!formFound) {
				continue;
			}
			if (since != null && !doc.getLastModified().toJavaDate().after(since.toJavaDate())) {
				continue;
			}
			unids.add(NsfFile.unid(note));
		}
		return new DocumentCollection(this, unids);
	}

	/** A view or folder by its name or alias (the parts of its $TITLE), or null. */
	public View getView(String name) throws NotesException {
		Element design = findDesign("view", name);
		if (design != null) {
			return new View(this, design, false);
		}
		design = findDesign("folder", name);
		return design == null ? null : new View(this, design, true);
	}

	Element findDesign(String kind, String name) throws NotesException {
		for (Element design : nsf().designNotes(kind)) {
			for (String part : new Document(this, design, false).getItemValueString("$TITLE").split("\\|")) {
				if (part.trim().equalsIgnoreCase(name.trim())) {
					return design;
				}
			}
		}
		return null;
	}

	public NoteCollection createNoteCollection(boolean selectAllFlag) throws NotesException {
		return new NoteCollection(this);
	}
}
