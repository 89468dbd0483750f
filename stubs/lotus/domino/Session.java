// Stand-in for the Notes client API (lotus.domino.Session of Notes.jar).
package lotus.domino;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A session of the ID's user on a data folder (see NotesFactory).
 * Databases: server "" is the data folder itself; a server's databases lie in a folder of the data
 * folder named after the server's common name ("Mail01/Acme" -> {@code <datadir>/Mail01/}).
 */
public class Session extends Base {

	/** The client release and @Version build the stand-in presents itself as. */
	private static final String RELEASE = "Release 9.0.1";
	private static final String BUILD = "450";

	private static final Pattern NAME_LOOKUP = Pattern.compile(
			"\\s*@NameLookup\\s*\\(\\s*\\[TrustedOnly\\]\\s*;\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*;\\s*\"([^\"]*)\"\\s*\\)\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE);

	private final File _dataDir;
	private final NotesIni _ini;
	private final String _userName;
	private boolean _convertMime = false;

	Session(File dataDir, NotesIni ini, String userName) {
		_dataDir = dataDir;
		_ini = ini;
		_userName = new Name(userName).canonical();
	}

	public boolean isValid() {
		return !_recycled;
	}

	public String getNotesVersion() throws NotesException {
		return RELEASE;
	}

	/**
	 * A notes.ini entry ("" when absent); the project reads system variables only. Directory
	 * defaults to the data folder.
	 */
	public String getEnvironmentString(String name, boolean isSystem) throws NotesException {
		if (name.equalsIgnoreCase("Directory") && !_ini.has(name)) {
			return _dataDir.getAbsolutePath();
		}
		return _ini.get(name);
	}

	public void setConvertMime(boolean flag) throws NotesException {
		_convertMime = flag;
	}

	public void setConvertMIME(boolean flag) throws NotesException {
		_convertMime = flag;
	}

	public boolean isConvertMIME() throws NotesException {
		return _convertMime;
	}

	public DateTime createDateTime(Calendar calendar) throws NotesException {
		return new DateTime(calendar.getTime(), false, calendar.getTimeZone());
	}

	public String getUserName() throws NotesException {
		return _userName;
	}

	public String getCommonUserName() throws NotesException {
		return new Name(_userName).getCommon();
	}

	public Name createName(String name) throws NotesException {
		return new Name(name);
	}

	public Name createName(String name, String language) throws NotesException {
		return new Name(name);
	}

	/**
	 * The formulas the project evaluates: @Version, and @NameLookup([TrustedOnly]; "name"; "item"),
	 * which returns the item's values from the Person documents of the address books whose FullName
	 * is that name.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Vector evaluate(String formula) throws NotesException {
		Vector res = new Vector();
		if (formula.trim().replace(";", "").trim().equalsIgnoreCase("@Version")) {
			res.add(BUILD);
			return res;
		}
		Matcher m = NAME_LOOKUP.matcher(formula);
		if (m.matches()) {
			String name = m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
			for (Database book : getAddressBooks()) {
				if (!book.isOpen()) {
					continue;
				}
				for (Element note : book.nsf().documents()) {
					Document doc = new Document(book, note, false);
					if (!doc.getItemValueString("Form").equalsIgnoreCase("Person")) {
						continue;
					}
					for (Object fullName : doc.getItemValue("FullName")) {
						if (Name.same(fullName.toString(), name)) {
							res.addAll(doc.getItemValue(m.group(2)));
							return res;
						}
					}
				}
			}
			return res;
		}
		throw new NotesException(NotesError.FORMULA, "Formula not supported by the Notes stand-in: " + formula);
	}

	/** @AttachmentNames of a document: the names of its attached files ("" when there is none). */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Vector evaluate(String formula, Document doc) throws NotesException {
		if (formula.trim().replace(";", "").trim().equalsIgnoreCase("@AttachmentNames")) {
			Vector res = new Vector();
			for (Element file : doc.fileObjects()) {
				res.add(file.getAttribute("name"));
			}
			if (res.isEmpty()) {
				res.add("");
			}
			return res;
		}
		return evaluate(formula);
	}

	public DxlExporter createDxlExporter() throws NotesException {
		return new DxlExporter();
	}

	public DxlImporter createDxlImporter() throws NotesException {
		return new DxlImporter();
	}

	public Stream createStream() throws NotesException {
		return new Stream();
	}

	/** The database object; it is open when its file exists. The stand-in creates no databases. */
	public Database getDatabase(String server, String filePath) throws NotesException {
		return getDatabase(server, filePath, false);
	}

	public Database getDatabase(String server, String filePath, boolean createOnFail) throws NotesException {
		String srv = server == null ? "" : server.trim();
		File base = srv.length() == 0 ? _dataDir : new File(_dataDir, new Name(srv).getCommon());
		String path = (filePath == null ? "" : filePath.trim()).replace('\\', '/');
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(base, path);
		}
		Database db = new Database(this, srv, filePath, file);
		if (file.isFile()) {
			db.open();
		}
		return db;
	}

	/** The address books listed in the notes.ini entry NAMES (default names.nsf). */
	public Vector<Database> getAddressBooks() throws NotesException {
		Vector<Database> res = new Vector<Database>();
		String names = _ini.get("NAMES");
		if (names.trim().length() == 0) {
			names = "names.nsf";
		}
		for (String path : names.split(",")) {
			if (path.trim().length() > 0) {
				res.add(getDatabase("", path.trim()));
			}
		}
		return res;
	}
}
