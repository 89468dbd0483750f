/*
 * Wraps the Lotus Domino Java API for the rest of the program: it opens one shared Notes session,
 * opens and caches databases, reads date, text and name items from documents, exports and imports
 * DXL for backup and restore, and follows reply chains to collect message ids. Shared state lives
 * in static fields: the session, a DXL exporter, a database cache keyed by server and path, and a
 * per-UNID cache of message-id references. getSession must run before getNotesBuildVersion and
 * before any code that relies on the cached session. recycleSession and InitClass drop the shared
 * objects, so the next call builds new ones.
 */
package Utils;

import Syncronization.Settings.Settings;

import Utils.Exceptions.AweSyncException;
import Utils.License.License;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.Stream;

import org.apache.log4j.Logger;

public class LotusHelper {
	
	private static Logger _logger = Logger.getLogger("mainlogger"); // NON-NLS
	private static Session _notesSession = null;
	/**
	 * Open databases keyed as "server!!path". openDatabase probes an entry before reusing it and
	 * replaces it when the probe fails.
	 */
	private static HashMap<String, Database> _dbCache = new HashMap<String, Database>();
	/**
	 * Reference arrays keyed by document UNID. getMsgIdReferences fills it and returns the stored
	 * array on a repeat visit.
	 */
	private static HashMap<String, String[]> _emailReferences = new HashMap<String, String[]>(); 

	private static DxlExporter _exporter = null;
	/**
	 * Creates the exporter on the first call, with bitmaps converted to GIF and no DOCTYPE. Later
	 * calls return that same object, even when a different session is passed, until
	 * recycleDxlExporter clears it.
	 */
	public static DxlExporter getDxlExporter(Session session) throws NotesException, InterruptedException {
		if (_exporter == null) {
			_exporter = session.createDxlExporter();
			_exporter.setConvertNotesBitmapsToGIF(true);
			_exporter.setForceNoteFormat(false);
			_exporter.setOutputDOCTYPE(false);
		}
		return _exporter;
	}	
	
	public static void InitClass() {
		recycleDxlExporter();
	}
	
	/**
	 * Errors from recycle are ignored. The finally block always clears the field, so the next
	 * getDxlExporter creates a fresh exporter.
	 */
	private static void recycleDxlExporter() {
		try {
			if (_exporter != null) {
				_exporter.recycle();
			}
		}
		catch (Exception ex) {
			
		}
		finally {
			_exporter = null; 
		}
	}
	
	public static Session getSession(String lotusPassword, Settings settings) throws NotesException {
		return getSession(lotusPassword, settings, true);
	}

	/**
	 * The cached session is reused only when it is still valid and needRevalidate is false. The
	 * two-argument overload passes true, so it builds a new session on every call. When both
	 * settings and password are missing, a new Settings object supplies the password.
	 */
	public static Session getSession(String lotusPassword, Settings settings, boolean needRevalidate) throws NotesException {
		if (_notesSession == null || !_notesSession.isValid() || needRevalidate) {
			if (settings == null && StringUtils.isNullOrEmpty(lotusPassword)) {
				try {
					settings = new Settings();
					lotusPassword = settings.getLotusPassword();
				} catch (Exception e1) {
					_logger.error(e1);				
				}
			}

			// Up to three tries to start the Notes thread. If the error text contains "41728"
			// after its first character, the code waits one second and retries. Any other error on
			// the first or second try is rethrown as code 5000. Tracing i: a failure at 1 moves it
			// to 2, then to 3, and a failure at 3 shows a dialog and exits the process.
			int i = 1;
			while(true) {
				try {
					NotesThread.sinitThread();
					break;
				}
				catch(Exception ex) {
					_logger.error(StringUtils.getErrorMessage(ex), ex);
					if (i++ >= 3) {
						JOptionPane.showMessageDialog(null,
								"Can't open IBM Notes session, please click OK and restart this application.", // NON-NLS
								"Warning", // NON-NLS
								JOptionPane.WARNING_MESSAGE,
								null);
						System.exit(0);
					} else if (StringUtils.getErrorMessage(ex).indexOf("41728") > 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
						} 
					}
					else {
						throw new NotesException(5000, StringUtils.getErrorMessage(ex)); 
					}
				}			
			}
			// An empty password is passed as null.
			_notesSession = NotesFactory.createSessionWithFullAccess(StringUtils.isNullOrEmpty(lotusPassword) ? null : lotusPassword);
			
			Name nm = null;
			try {
				// If the current user's abbreviated or canonical name differs from the one stored
				// in settings, a quiet license check runs and the settings are saved; a failed
				// save is only logged. The current names are then written into settings in every
				// case, and the Name is recycled in the finally block.
				nm = _notesSession.createName(_notesSession.getUserName());
				if (nm.getAbbreviated().compareTo(settings.getNotesUserAbbrviated()) != 0
					|| nm.getCanonical().compareTo(settings.getNotesUserCanon()) != 0) 
				{
					License.checkQuiet(settings);
					try {
						settings.save();
					} catch (IOException e) {
						_logger.warn(StringUtils.getErrorMessage(e), e);
					}
				}
				settings.setNotesUserAbbrviated(nm.getAbbreviated());
				settings.setNotesUserCanon(nm.getCanonical());
			}
			finally {
				if (nm != null) nm.recycle();
			}
		}
		return _notesSession;
	}
	
	/**
	 * Recycles the exporter first and then the session. The Notes thread is ended only when a
	 * session existed and destroyLotusThread is true.
	 */
	public static void recycleSession(boolean destroyLotusThread) {
		recycleDxlExporter();
		
		if (_notesSession != null) {
			try {
				_notesSession.recycle();
			} catch (NotesException e) {
			}
			_notesSession = null;
			if (destroyLotusThread) {
				NotesThread.stermThread();
			}
		}
	}

	public static Database openDatabase(Session session, String serverName, String filePath)
		throws NotesException, InterruptedException {
		
		String dbKey = serverName + "!!" + filePath; // NON-NLS
		try {
			// Probe the cached handle; a failure means it is no longer usable
			if (_dbCache.containsKey(dbKey) && _dbCache.get(dbKey) != null) {
				_dbCache.get(dbKey).getTitle();
			}
		}
		catch (Exception ex) {
			// Removes the stale handle so the block below reopens the database.
			if (_dbCache != null && _dbCache.containsKey(dbKey)) {
				_dbCache.remove(dbKey);
			}
		}

		// Opens the database if it is not already open. If it is still closed, error 5000 is
		// thrown. That error and any other NotesException are rethrown as 5001 with the location
		// added: a "%1" placeholder is replaced, otherwise " Path: " is appended. Example: "File
		// %1 not found" with path "mail\a.nsf" and server "S1" becomes "File mail\a.nsf at S1 not
		// found".
		if (!_dbCache.containsKey(dbKey) || _dbCache.get(dbKey) == null) {
			Database db = null;
			try {
				db = session.getDatabase(serverName, filePath);
				if (!db.isOpen()) db.open();

				if (!db.isOpen()) {
					throw new NotesException(5000, // NON-NLS
						"Can't open IBM Notes Database: " + dbKey);
				}
			}
			catch (NotesException ex) {
				String dbPath = filePath + (StringUtils.isNullOrEmpty(serverName) ? "" : (" at " + serverName)); // NON-NLS
				String txt = ex.text;				
				String msg = (txt.contains("%1") ? txt.replace("%1", dbPath) : (txt + " Path: " + dbPath));
				
				_logger.warn(msg);

				throw new NotesException(5001, msg);
			}
			
			// Stores the handle only after a successful open.
			_dbCache.put(dbKey, db);
		}

		return _dbCache.get(dbKey);
	}
	
	/**
	 * Tries PostedDate, then DeliveredDate, then the document's creation time. Only the first
	 * value of a multi-value date item is used.
	 */
	public static Date getMailDate(Document doc) throws NotesException {
		Date dt = null; 
		
		Date[] dtArr = getDateField(doc, "PostedDate"); // NON-NLS
		if (dtArr != null) dt = dtArr[0];

		if (dt == null) {
			dtArr = getDateField(doc, "DeliveredDate"); // NON-NLS
			if (dtArr != null) dt = dtArr[0];
		}
		
		if (dt == null) {
			dt = doc.getCreated().toJavaDate();
		}
		return dt;
	}

	/**
	 * Returns null when the item is missing or is not a date-time item, so dates stored as text
	 * are not parsed.
	 */
	public static Date[] getDateField(Document doc, String fieldName) throws NotesException {
		Item item = doc.getFirstItem(fieldName);
		if (item != null && item.getType() == Item.DATETIMES) {
			Vector dtArr = item.getValueDateTimeArray();
			Date[] res = new Date[dtArr.size()];
			for (int i = 0; i < dtArr.size(); i++) {
				res[i] = ((DateTime)dtArr.get(i)).toJavaDate();
			}
			return res;
		}
		return null;
	}

	/**
	 * Returns an empty list when the item is absent. Each value is cast to String, so a numeric
	 * item throws ClassCastException.
	 */
	public static List<String> getStringField(Document doc, String fieldName) throws NotesException {
		ArrayList<String> res = new ArrayList<String>();
		Vector arr = doc.getItemValue(fieldName);
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				res.add((String)arr.get(i));
			}
		}
		return res;
	}	
	
	public static String getMailDateAsString(Document doc) throws NotesException {
		// Formats in the RFC 2822 style used by mail headers, with English day and month names
		// from Locale.US.
		return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(getMailDate(doc)); // NON-NLS
	}
	
	private static int _notesBuildVersion = -1;
	public static int getNotesBuildVersion() throws NotesException {
		if (_notesBuildVersion > 0) {
			return _notesBuildVersion;
		}
		if (_notesSession != null && !_notesSession.isValid()) {
			_notesSession = null;
		}
		if (_notesSession == null) {
			throw new NotesException(5000, "Notes Session is not opened yet."); // NON-NLS
		}
		Vector ver = _notesSession.evaluate("@Version;");
		if (ver.size() > 0) {
			_notesBuildVersion = Integer.parseInt((String)ver.get(0));
		}
		else {
			throw new NotesException(5000, "Can't evaluate @Version formula."); // NON-NLS
		}
		return _notesBuildVersion;
	}

	public static int getConvertToMimeVersionSupported() {
		return 368;
	}

	/**
	 * A value of zero or less means the build is unknown and it is looked up. If the lookup fails,
	 * the error is logged and false is returned. Builds from 359 up qualify: 358 gives false and
	 * 359 gives true.
	 */
	public static boolean isGetLotusReadMarksSupported(int knownNotesBuildVersion) {
		try {
			if (knownNotesBuildVersion <= 0) {
				knownNotesBuildVersion = getNotesBuildVersion();
			}
		} catch (NotesException ex) {
			_logger.warn("Error in isGetLotusReadMarksSupported: " + StringUtils.getErrorMessage(ex)); // NON-NLS
			return false;
		}
		return knownNotesBuildVersion >= 359;
	}
	
	/**
	 * On an error, the exception is rethrown when generateError is true or the database size is
	 * zero or less. Otherwise null is returned, so callers must check for null.
	 */
	public static Document getDocumentByUNID(Database db, String unid, boolean generateError) throws NotesException {
		try {
			return db.getDocumentByUNID(unid);
		}
		catch (NotesException ex) {
			if (generateError) {
				throw ex;
			}
			else if (db.getSize() <= 0) {
				throw ex;
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * Uses its own exporter rather than the cached one and recycles it in the finally block. If
	 * the export runs out of memory, no file is written. The UTF-8 bytes go to the Settings backup
	 * directory path joined directly with the UNID and ".dxl". Errors are logged, not thrown.
	 */
	public static void backupDocument(Session session, Document doc) {
		DxlExporter exporter = null;
		try {
			exporter = session.createDxlExporter();
			
			byte[] dxlBytes = null;
			
			try {
				String dxlString = exporter.exportDxl(doc);
				dxlBytes = dxlString.getBytes("UTF-8");
				dxlString = null;
			}
			catch (OutOfMemoryError ex) {
			}
			
			if (dxlBytes != null) {
				String backupFileName = Settings.getBackupDirectoryPath("Lotus");
				
				FileOutputStream outFile = new FileOutputStream(backupFileName + doc.getUniversalID() + ".dxl"); // NON-NLS
				try {
					outFile.write(dxlBytes);
				}
				finally {
					outFile.close();
				}
			}
		} catch (Exception e) {
			_logger.warn(StringUtils.getErrorMessage(e), e);
		}
		finally {
			try {
				if (exporter != null) {
					exporter.recycle();
				}
			} catch (NotesException e) {
				_logger.warn(StringUtils.getErrorMessage(e), e);
			}
		}
	}
	
	public static Document getPrevDocument(DocumentCollection coll, Document doc, int expectedDocNumber) throws NotesException {
		return coll.getPrevDocument();
	}

	/**
	 * Returns false for null, for invalid or deleted documents, and when the check itself throws.
	 */
	public static boolean isDocValid(Document doc) {
		try {
			return (doc != null && doc.isValid() && !doc.isDeleted());
		} catch (NotesException e) {
			return false;
		}
	}

	/**
	 * Imports into the configured mail database, using an empty server name for a local database
	 * and the importer's default options. The stream is closed and recycled in the finally block,
	 * and errors are only logged.
	 */
	public static void restoreDxlFile(String filePath, Settings settings) {
		try {
	        Session sess = getSession(settings.getLotusPassword(), settings);
			Stream stream = null;
			DxlImporter importer = null;
			try {
				stream = sess.createStream();
				stream.open(filePath);
				String lotusServer = (settings.getLotusIsLocalDb() ? "" : settings.getDominoServer()); // NON-NLS
				Database mailDb = LotusHelper.openDatabase(sess, lotusServer, settings.getDominoFilePath());
				
		        importer = sess.createDxlImporter();
		        importer.importDxl(stream, mailDb);
			}
			finally {
				if (stream != null) {
					stream.close();
					stream.recycle();
				}
				if (importer != null) {
					importer.recycle();	
				}
			}
		}
		catch (Exception e) {
			_logger.error(StringUtils.getErrorMessage(e), e);
		}
	}

	/**
	 * Resolves the mail database the same way restoreDxlFile does. Any failure is wrapped in
	 * AweSyncException.
	 */
	public static String getMailDbReplicaId(Settings settings) throws AweSyncException {
		try {
			Session sess = getSession(settings.getLotusPassword(), settings);
			String lotusServer = (settings.getLotusIsLocalDb() ? "" : settings.getDominoServer()); // NON-NLS
			Database mailDb = LotusHelper.openDatabase(sess, lotusServer, settings.getDominoFilePath());

			return mailDb.getReplicaID();
		}
		catch (Exception ex) {
			throw new AweSyncException(StringUtils.getErrorMessage(ex), ex);
		}
	}

	public static Date getCorrectedToServerTime(Session sess, Date time) throws NotesException {
        Calendar cal = new GregorianCalendar();
		// Uses whole hours of the raw offset, so daylight saving is ignored and half-hour zones
		// are cut down: UTC+5:30 gives 19800000/1000/60/60 = 5.
		int javaOffset = cal.getTimeZone().getRawOffset() / 1000 / 60 / 60;
		
		GregorianCalendar gregCal = new GregorianCalendar();
		gregCal.setTime(time);
		// Builds a Notes DateTime from the same instant only to read the zone that Notes reports.
		DateTime lotusTime = sess.createDateTime(gregCal);
		int lotusOffset = lotusTime.getTimeZone();
		
		// Notes reports the zone with the opposite sign to Java. UTC+2 gives javaOffset 2 and
		// lotusOffset -2, so the time is returned unchanged.
		if (lotusOffset == -javaOffset) return time;
		
		cal.setTime(time);
		// The shift carries into AM/PM and the date. Example: javaOffset 2 and lotusOffset 5 shift
		// by -7 hours.
		cal.add(Calendar.HOUR, -(lotusOffset + javaOffset));
		
		return cal.getTime();
	}

	/**
	 * Starts the walk with an empty visited list and a depth of zero.
	 */
	public static String[] getMsgIdReferences(Database db, Document doc) throws NotesException {
        return getMsgIdReferences(db, doc, new ArrayList<String>(), 0);
	}
	/**
	 * Returns an empty array for a UNID that has already been visited, which stops cycles in the
	 * chain, or when the depth goes past 4000.
	 */
	private static String[] getMsgIdReferences(Database db, Document doc, ArrayList<String> foundUnids, int count) throws NotesException {
		String unid = doc.getUniversalID();
		if (foundUnids.contains(unid) || count > 4000) {
			return new String[0];
		} 
		else {
			foundUnids.add(unid);
		}
		
		if (_emailReferences.containsKey(unid)) {
			return _emailReferences.get(unid);
		}
		
		ArrayList<String> res = new ArrayList<String>();
		// Own ids come from In_Reply_To first, then References, each taken out of the field text
		// by splitMessageIds.
		String[] fields = new String[]{"In_Reply_To", "References"};
		for (String field : fields) {
			for (String msgId : splitMessageIds(getStringField(doc, field))) {
				if (!StringUtils.isNullOrEmpty(msgId)) {
					if (!res.contains(msgId.replace("$", "").replace("=", ""))) {
						// Duplicates are checked on the id as stored, with "$" and "=" stripped.
						res.add(msgId.replace("$", "").replace("=", ""));
					}
				}
			}
		}
		String[] resArr = res.toArray(new String[res.size()]);
		// Stores this document's own ids before walking to the parent; the end of this method then
		// replaces them with the merged list.
		_emailReferences.put(unid, resArr);
		
		// $REF holds the parent's UNID. A parent that cannot be found comes back as null, which
		// ends the walk. The parent's ids are appended after this document's own ids, and the
		// parent is recycled once its ids have been read.
		if (doc.hasItem("$REF")) {
			String parentUnid = LotusHelper.getItemValueString(doc, "$REF");
			Document parent = getDocumentByUNID(db, parentUnid, false);
			if (parent != null) {
				String [] refs = getMsgIdReferences(db, parent, foundUnids, count+1);
				parent.recycle();
				for (String msgId : refs) {
					if (!StringUtils.isNullOrEmpty(msgId)) {
						if (!res.contains(msgId)) {
							res.add(msgId.replace("$", "").replace("=", ""));
						}
					}
				}
			}
		}
		
		String[] result = res.toArray(new String[res.size()]);
		_emailReferences.put(unid, result);
		return result;
	}
	
	// Collects the <...> message ids contained in the given field values
	private static Collection<? extends String> splitMessageIds(List<String> messageIds) {
		ArrayList<String> res = new ArrayList<String>();
		for (String str : messageIds) {
			boolean isMessage = false;
			StringBuilder currMsgId = new StringBuilder();
			// Text outside angle brackets is skipped. A '<' starts an id and a '>' ends it, and
			// the brackets are kept: "a <x@y> b <z>" yields "<x@y>" and "<z>". A '<' inside an id
			// stays as content, and an id still open when the value ends is dropped.
			for (int n = 0; n < str.length(); n++) {
				char ch = str.charAt(n);
				if (!isMessage) {
					if (ch == '<') {
						isMessage = true;
						currMsgId.append(ch);
					}
				}
				else {
					currMsgId.append(ch);
					if (ch == '>') {
						isMessage = false;
						res.add(currMsgId.toString().trim());
						currMsgId = new StringBuilder();
					}
				}
			}
		}
		return res;
	}

	public static enum LotusNameType { 
		Common, 
		Abbreviated, 
		Canonical 
	};
	
	/**
	 * A null list returns null. Names that resolve to an empty string are left out.
	 */
	public static ArrayList<String> getLotusName(Session session, ArrayList<String> lotusNames, LotusNameType lotusNameType) {
		if (lotusNames == null) return null;

		ArrayList<String> names = new ArrayList<String>();
		if (lotusNames.size() <= 0) {
			return names;
		}
		for (String lotusName : lotusNames) {
			String nm = getLotusName(session, lotusName, lotusNameType); 
			if (nm.length() > 0) {
				names.add(nm);
			}
		}		
		return names;		
	}
	/**
	 * Cuts the name at an "@" that is not its first character, so "Server1/Org@Domain" becomes
	 * "Server1/Org". Returns "" for null or empty input and when Notes reports an error, which is
	 * logged.
	 */
	public static String getLotusName(Session session, String lotusName, LotusNameType lotusNameType) {
		if (lotusName != null && lotusName.length() > 0) {
			String nameAbbr = lotusName;
			int ind = nameAbbr.indexOf("@");
			if (ind > 0) {
				nameAbbr = nameAbbr.substring(0, ind);
			}
			Name nm = null;
			try {
				nm = session.createName(nameAbbr);
				
				if (lotusNameType == LotusNameType.Abbreviated) {
					return nm.getAbbreviated();
				}
				else if (lotusNameType == LotusNameType.Canonical) {
					return nm.getCanonical();
				}
				else if (lotusNameType == LotusNameType.Common) {
					return nm.getCommon();
				}
				else {
					throw new NotesException(5000, "Unexpected name type: " + lotusNameType); // NON-NLS
				}
			} catch (NotesException e) {
				_logger.warn("Can't get IBM Notes object (" + lotusName + "): " + StringUtils.getErrorMessage(e)); // NON-NLS
			}
			finally {
				try {
					if (nm != null) nm.recycle();
				} catch (NotesException e) {
					_logger.warn("Can't recycle NotesName: " + StringUtils.getErrorMessage(e)); // NON-NLS
				}
			}
		}
		return "";
	}

	/**
	 * Mail defaults read from Notes environment variables. MailType "0" marks the mail file as
	 * being on a server, the server name is abbreviated, and the path is trimmed. On an error, the
	 * defaults false and "" remain.
	 */
	public static class DefaultLotusSettings {
		private boolean _isMailDbOnServer = false;
		private String _mailDbServer = "";
		private String _mailDbPath = "";
		
		public DefaultLotusSettings(Session session) {
			try {
				String mailType = session.getEnvironmentString("MailType", true);
				_isMailDbOnServer = (mailType != null && mailType.equalsIgnoreCase("0"));
				
				String server = session.getEnvironmentString("MailServer", true);
				if (!StringUtils.isNullOrEmpty(server)) {
					_mailDbServer = LotusHelper.getLotusName(session, server, LotusHelper.LotusNameType.Abbreviated);
				}
				
				String dbPath = session.getEnvironmentString("MailFile", true);
				if (!StringUtils.isNullOrEmpty(dbPath)) {
					_mailDbPath = dbPath.trim();
				}
			} catch (NotesException ex) {
				_logger.warn("Can't get default Lotus mail database path: " + StringUtils.getErrorMessage(ex), ex);
			}
		}

		public boolean isMailDbOnServer() { return _isMailDbOnServer; }
		public String getMailDbServer() { return _mailDbServer; }
		public String getMailDbPath() { return _mailDbPath; }
	}

	public static DefaultLotusSettings getDefaultLotusSettings(Session session) {
		return new LotusHelper.DefaultLotusSettings(session);
	}

	/**
	 * An absent item gives an empty list. Each value is converted with toString, so numbers and
	 * dates come out in their Java text form.
	 */
	public static ArrayList<String> getItemValueStringArray(Document doc, String fldName) throws NotesException {
		ArrayList<String> res = new ArrayList<String>();

		Vector values = doc.getItemValue(fldName);
		if (values == null) {
			return res;
		}

		for (Object vl : values) {
			res.add(vl.toString());
		}
		return res;
	}

	public static String getItemValueString(Document doc, String fldName) throws NotesException {
		ArrayList<String> arr = getItemValueStringArray(doc, fldName);
		// Joins all values with ", ", or returns "" when there are none.
		return (arr != null && arr.size() > 0 ? StringUtils.implode(arr, ", ") : "");
	}
}
