/*
 * Holds every program option as a typed wrapper over one SortedProperties table, whose keys are a
 * section prefix plus a name. Getters parse the stored text and fall back to defaults, and setters
 * change only the table until save() writes it. The constructor loads the settings file when it
 * exists, builds the calendar settings and reconciles the encrypted trial start, which is kept
 * both in the table and in a separate file. getCopy gives an independent snapshot for editing, and
 * licence key pairs, Google folder entries and contacts sync windows are each packed into single
 * property values here.
 */
package Syncronization.Settings;

import Contacts.DotNet.DocType;
import Contacts.GoogleHelperFromDotNet;

import Forms.Utils.SettingTypes.PropBoolean;
import Forms.Utils.SettingTypes.PropString;
import Forms.Utils.SettingTypes.PropStringArray;

import Syncronization.JavaMailUtils;

import Utils.Encryptor;
import Utils.Exceptions.AweSyncException;
import Utils.Google.Services.EmailChangedException;
import Utils.License.License;
import Utils.License.Trial;
import Utils.SortedProperties;
import Utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.Link;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.util.ServiceException;

import org.apache.log4j.Logger;

/**
 * Program settings, kept like CalSettings: a SortedProperties file with "Prefix.Name" keys in the
 * data directory, read by the constructor and written by save(). Calendar settings live in cal.
 */
public class Settings {

	private static Logger _logger = Logger.getLogger("mainlogger");

	/**
	 * Stored by constant name. A stored name that no longer matches a constant reads back as
	 * TwoWaySelectNewer through parseEnum.
	 */
	public enum SyncMode {
		OneWayLotusToGoogle, OneWayLotusToGoogleIfOlder, OneWayGoogleToLotus, OneWayGoogleToLotusIfOlder,
		TwoWayLotusToGoogle, TwoWayGoogleToLotus, TwoWaySelectNewer
	}

	/**
	 * Read back through parseEnum, with Merge as the fallback.
	 */
	public enum ContactsFirstTimeMode { Merge, LotusOverwrites, GoogleOverwrites }

	/**
	 * Read back through parseEnum, with Categories as the fallback.
	 */
	public enum ContactsGroupType { Categories, Groups, Both }

	/**
	 * Read back through parseEnum, with LocalMainAddressBook as the fallback.
	 */
	public enum AddrBookType { LocalMainAddressBook, MailDatabase, ManualDatabase }

	public static class CurrentOS {
		public enum System { WINDOWS, MAC, LINUX }

		public static System get() {
			// Lower-cased os.name, with an empty string when the property is absent. The checks
			// run in order: for example, "Windows 10" gives WINDOWS, "Mac OS X" gives MAC, and any
			// other value gives LINUX.
			String os = java.lang.System.getProperty("os.name", "").toLowerCase();
			if (os.startsWith("windows"))
				return System.WINDOWS;
			if (os.contains("mac") || os.contains("darwin"))
				return System.MAC;
			return System.LINUX;
		}
	}

	/**
	 * Key pair stored for one Notes user (canonical name).
	 */
	public static class OneUserLicInfo {
		public String SerialKey;
		public String LicenseKey;

		/**
		 * Built only inside Settings, by getAllLicenseKey and addLicenseKey.
		 */
		OneUserLicInfo(String serialKey, String licenseKey) {
			SerialKey = serialKey;
			LicenseKey = licenseKey;
		}
	}

	/** "Never / not set" date */
	public static final Date MinDate = new Date(0);
	/** Licence without an end date */
	public static final Date MaxDate = new GregorianCalendar(9999, 11, 31).getTime();

	private static final String _fileSuffix = "";
	/**
	 * Name of the file in the data directory that mirrors the encrypted trial start.
	 */
	private static final String _trialFileName = "trial.dat";
	/**
	 * Joins the start and end of a stored contacts sync window. loadContSyncTimes passes the
	 * backslash-escaped form of this delimiter to explode.
	 */
	private static final String _dateDelimiter = "~|~";
	/**
	 * Joins the user, serial key and licence key inside each encrypted AllKeys entry.
	 * getAllLicenseKey splits on the backslash-escaped form of this delimiter.
	 */
	private static final String _licDelimiter = "~$~";

	/**
	 * Section prefixes end with a dot, so a key reads like Mail.LotusFoldersSyncList, the same
	 * string that getLotusFoldersSyncList checks directly.
	 */
	private static final String _optionsPrefixMain = "Main.";
	private static final String _optionsPrefixUpdate = "Update.";
	private static final String _optionsPrefixProxy = "Proxy.";
	private static final String _optionsPrefixLotus = "Lotus.";
	private static final String _optionsPrefixGoogle = "Google.";
	private static final String _optionsPrefixMail = "Mail.";
	private static final String _optionsPrefixContacts = "Contacts.";
	private static final String _optionsPrefixLicense = "License.";

	/**
	 * Must be declared before the Prop fields. Field initializers run in order, and each wrapper
	 * is handed this table when it is built.
	 */
	private SortedProperties _properties = new SortedProperties();
	/**
	 * True when no settings file existed at construction; save() clears it.
	 */
	private boolean _isNewSettings;

	/**
	 * Calendar settings, built over this instance and saved right after the main file.
	 */
	public CalSettings cal;
	/** Folder list edited by the settings form; not stored */
	public ArrayList<String> tempFolders;
	/** Contacts sync windows (start, end) of the last run per side */
	public HashMap<DocType, Map.Entry<Date, Date>> ContSyncTimes = new HashMap<DocType, Map.Entry<Date, Date>>();
	/** Contacts per Google batch request */
	public int BatchDocsCount = 100;

	/**
	 * IO and security errors from reading the file or from handling the trial record reach the
	 * caller.
	 */
	public Settings() throws IOException, GeneralSecurityException {
		File settingsFile = new File(getSettingsFilePath(_fileSuffix));
		// A missing file is not an error: every value then comes from its wrapper's default until
		// the first save.
		_isNewSettings = !settingsFile.exists();
		if (!_isNewSettings) {
			// The stream is closed in finally even if load throws, and the exception still reaches
			// the caller.
			InputStream in = new FileInputStream(settingsFile);
			try {
				_properties.load(in);
			} finally {
				in.close();
			}
		}
		cal = new CalSettings(this, true);
		// Runs after the file is loaded, so the trial start stored in the table is visible. It may
		// write the trial file at once, before any save().
		initTrial();
	}

	private Settings(Settings source) throws IOException {
		// Field initializers have already bound fresh wrappers to this instance's own table, and
		// the source's table is passed to getCopy on it. No file is read and initTrial is not run.
		_properties.getCopy(source._properties);
		_isNewSettings = source._isNewSettings;
		cal = source.cal.getCopy();
		// A new list, so the copy's folders can be edited without touching the source. The
		// ContSyncTimes entries below are shared objects.
		tempFolders = source.tempFolders == null ? null : new ArrayList<String>(source.tempFolders);
		ContSyncTimes.putAll(source.ContSyncTimes);
		BatchDocsCount = source.BatchDocsCount;
	}

	public Settings getCopy() throws IOException {
		// Independent table and folder list; the calendar part comes from cal.getCopy().
		return new Settings(this);
	}

	public boolean isNewSettings() {
		return _isNewSettings;
	}

	public void save() throws IOException {
		// The main file is written before the calendar settings. If either write throws,
		// _isNewSettings stays as it was.
		save(getSettingsFilePath(_fileSuffix), _properties);
		cal.save();
		_isNewSettings = false;
	}

	/**
	 * Writes to a temporary file first, so a reader never sees a half-written file.
	 */
	public static void save(String path, SortedProperties props) throws IOException {
		// The temporary file sits next to the target. If store throws, the target is left
		// unchanged and the .tmp file remains.
		File tmpFile = new File(path + ".tmp");
		OutputStream out = new FileOutputStream(tmpFile);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
		// REPLACE_EXISTING is needed because the target normally exists; without it Files.move
		// would throw FileAlreadyExistsException.
		Files.move(tmpFile.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/*
	 * Paths
	 */
	public static String getDataDirectoryPath() {
		// Example: a home of /home/u gives /home/u/.AweSync.Mail/, with the trailing separator
		// that callers append names to.
		String path = System.getProperty("user.home") + File.separator + ".AweSync.Mail" + File.separator;
		// Created on every call so callers can write straight away. The result is ignored, and an
		// existing folder is fine.
		new File(path).mkdirs();
		return path;
	}

	public static String getBackupDirectoryPath(String subFolder) {
		// Example: subFolder "mail" gives the data directory plus Backup/mail/, created if
		// missing.
		String path = getDataDirectoryPath() + "Backup" + File.separator + subFolder + File.separator;
		new File(path).mkdirs();
		return path;
	}

	public static String getDirectoryDelimiter() {
		return File.separator;
	}

	/**
	 * Folder holding the program's jar (or classes folder), with a trailing separator.
	 */
	public static String getApplicationExecPath() throws URISyntaxException {
		File location = new File(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Inside a jar the location is the jar file itself, so its parent folder is used; a
		// classes folder is used as it is.
		File folder = location.isFile() ? location.getParentFile() : location;
		return folder.getAbsolutePath() + File.separator;
	}

	public static String getSettingsFilePath(String suffix) {
		// The suffix goes between "settings" and ".properties" in the data directory.
		return getDataDirectoryPath() + "settings" + suffix + ".properties";
	}

	/*
	 * Value helpers
	 */
	private static int parseInt(String value, int defaultValue) {
		try {
			// Trims before parsing, so " 45 " gives 45.
			return Integer.parseInt(value.trim());
		} catch (Exception ex) {
			// Null, empty, non-numeric or out-of-int-range text, such as "abc" or "99999999999",
			// gives the default.
			return defaultValue;
		}
	}

	private static Date getDate(PropString prop) {
		Date dt = StringUtils.convertStringToUtcTime(prop.get());
		// Empty or unconvertible text comes back as MinDate, the epoch, never as null.
		return dt == null ? MinDate : dt;
	}

	private static void setDate(PropString prop, Date value) {
		prop.set(StringUtils.convertTimeToUtcString(value));
	}

	private static String getEncrypted(PropString prop) throws GeneralSecurityException {
		String value = prop.get();
		// An empty stored value is returned as an empty string without calling decrypt.
		return value.length() <= 0 ? "" : Encryptor.decrypt(value);
	}

	private static void setEncrypted(PropString prop, String value) throws GeneralSecurityException {
		// Null or empty input is stored as an empty string, which getEncrypted returns as empty
		// again.
		prop.set(StringUtils.isNullOrEmpty(value) ? "" : Encryptor.encrypt(value, false));
	}

	/*
	 * General
	 */
	private PropBoolean _autoSync = new PropBoolean(_optionsPrefixMain, _properties, "AutoSync", true, null);
	/**
	 * Kept as text and parsed by the getter, so a hand-edited bad value falls back to 30.
	 */
	private PropString _autoSyncInterval = new PropString(_optionsPrefixMain, _properties, "AutoSyncInterval", "30", null);
	private PropBoolean _autoStart = new PropBoolean(_optionsPrefixMain, _properties, "AutoStart", false, null);
	private PropBoolean _minimizeOnStart = new PropBoolean(_optionsPrefixMain, _properties, "MinimizeOnStart", false, null);
	private PropBoolean _allowSelfSignedCert = new PropBoolean(_optionsPrefixMain, _properties, "AllowSelfSignedCert", false, null);
	private PropBoolean _isWizardRan = new PropBoolean(_optionsPrefixMain, _properties, "IsWizardRan", false, null);

	public boolean getAutoSync() { return _autoSync.get(); }
	public void setAutoSync(boolean value) { _autoSync.set(value); }
	/** Minutes between automatic syncs */
	public int getAutoSyncInterval() { return parseInt(_autoSyncInterval.get(), 30); }
	/**
	 * Normalised on write: "abc" is stored as "30" and " 15 " as "15".
	 */
	public void setAutoSyncInterval(String value) { _autoSyncInterval.set(String.valueOf(parseInt(value, 30))); }
	public boolean getAutoStart() { return _autoStart.get(); }
	public void setAutoStart(boolean value) { _autoStart.set(value); }
	public boolean getMinimizeOnStart() { return _minimizeOnStart.get(); }
	public void setMinimizeOnStart(boolean value) { _minimizeOnStart.set(value); }
	public boolean getAllowSelfSignedCert() { return _allowSelfSignedCert.get(); }
	public void setAllowSelfSignedCert(boolean value) { _allowSelfSignedCert.set(value); }
	public boolean getIsWizardRan() { return _isWizardRan.get(); }
	public void setIsWizardRan(boolean value) { _isWizardRan.set(value); }

	/*
	 * Updates
	 */
	private PropBoolean _checkForUpdateWhenStarted = new PropBoolean(_optionsPrefixUpdate, _properties, "CheckWhenStarted", true, null);
	private PropBoolean _checkForUpdateDaily = new PropBoolean(_optionsPrefixUpdate, _properties, "CheckDaily", true, null);
	/**
	 * Empty until the first check, which getCheckUpdateLast reports as MinDate.
	 */
	private PropString _checkUpdateLast = new PropString(_optionsPrefixUpdate, _properties, "LastCheck", "", null);

	public boolean getCheckForUpdateWhenStarted() { return _checkForUpdateWhenStarted.get(); }
	public void setCheckForUpdateWhenStarted(boolean value) { _checkForUpdateWhenStarted.set(value); }
	public boolean getCheckForUpdateDaily() { return _checkForUpdateDaily.get(); }
	public void setCheckForUpdateDaily(boolean value) { _checkForUpdateDaily.set(value); }
	public Date getCheckUpdateLast() { return getDate(_checkUpdateLast); }
	public void setCheckUpdateLast(Date value) { setDate(_checkUpdateLast, value); }

	/*
	 * Proxy
	 */
	private PropBoolean _proxyUse = new PropBoolean(_optionsPrefixProxy, _properties, "Use", false, null);
	private PropBoolean _proxyUseIE = new PropBoolean(_optionsPrefixProxy, _properties, "UseSystem", false, null);
	private PropString _proxyServer = new PropString(_optionsPrefixProxy, _properties, "Server", "", null);
	private PropString _proxyPort = new PropString(_optionsPrefixProxy, _properties, "Port", "8080", null);
	private PropBoolean _proxyUseAuth = new PropBoolean(_optionsPrefixProxy, _properties, "UseAuth", false, null);
	private PropString _proxyUsername = new PropString(_optionsPrefixProxy, _properties, "Username", "", null);
	/**
	 * Holds the encrypted text written by setProxyPassword.
	 */
	private PropString _proxyPassword = new PropString(_optionsPrefixProxy, _properties, "Password", "", null);
	private PropString _proxyServiceProtocol = new PropString(_optionsPrefixProxy, _properties, "ServiceProtocol", "https", null);

	public boolean getProxyUse() { return _proxyUse.get(); }
	public void setProxyUse(boolean value) { _proxyUse.set(value); }
	public boolean getProxyUseIE() { return _proxyUseIE.get(); }
	public void setProxyUseIE(boolean value) { _proxyUseIE.set(value); }
	public String getProxyServer() { return _proxyServer.get(); }
	public void setProxyServer(String value) { _proxyServer.set(value); }
	public int getProxyPort() { return parseInt(_proxyPort.get(), 8080); }
	/**
	 * Normalised like the sync interval, with 8080 as the fallback.
	 */
	public void setProxyPort(String value) { _proxyPort.set(String.valueOf(parseInt(value, 8080))); }
	public boolean getProxyUseAuth() { return _proxyUseAuth.get(); }
	public void setProxyUseAuth(boolean value) { _proxyUseAuth.set(value); }
	public String getProxyUsername() { return _proxyUsername.get(); }
	public void setProxyUsername(String value) { _proxyUsername.set(value); }
	public String getProxyPassword() throws GeneralSecurityException { return getEncrypted(_proxyPassword); }
	public void setProxyPassword(String value) throws GeneralSecurityException { setEncrypted(_proxyPassword, value); }
	/** "http" or "https": protocol used for the program's web service */
	public String getProxyServiceProtocol() { return _proxyServiceProtocol.get(); }
	public void setProxyServiceProtocol(String value) { _proxyServiceProtocol.set(value); }
	/** Host whose proxy the Gmail requests use (the Gmail API host) */
	public String getProxyServiceServer() { return "gmail.googleapis.com"; }

	/*
	 * Lotus Notes
	 */
	private PropString _lotusPassword = new PropString(_optionsPrefixLotus, _properties, "Password", "", null);
	private PropBoolean _lotusIsLocalDb = new PropBoolean(_optionsPrefixLotus, _properties, "IsLocalDb", false, null);
	private PropString _dominoServer = new PropString(_optionsPrefixLotus, _properties, "Server", "", null);
	private PropString _dominoFilePath = new PropString(_optionsPrefixLotus, _properties, "Database", "", null);
	private PropString _notesUserAbbrviated = new PropString(_optionsPrefixLotus, _properties, "UserAbbreviated", "", null);
	private PropString _notesUserCanon = new PropString(_optionsPrefixLotus, _properties, "UserCanonical", "", null);
	private PropString _notesBuildVersion = new PropString(_optionsPrefixLotus, _properties, "BuildVersion", "0", null);
	private PropBoolean _convertToMime = new PropBoolean(_optionsPrefixLotus, _properties, "ConvertToMime", true, null);

	/**
	 * Decrypted on every call; a decryption error reaches the caller as GeneralSecurityException.
	 */
	public String getLotusPassword() throws GeneralSecurityException { return getEncrypted(_lotusPassword); }
	public void setLotusPassword(String value) throws GeneralSecurityException { setEncrypted(_lotusPassword, value); }
	public boolean getLotusIsLocalDb() { return _lotusIsLocalDb.get(); }
	public void setLotusIsLocalDb(boolean value) { _lotusIsLocalDb.set(value); }
	public String getDominoServer() { return _dominoServer.get(); }
	public void setDominoServer(String value) { _dominoServer.set(value); }
	public String getDominoFilePath() { return _dominoFilePath.get(); }
	public void setDominoFilePath(String value) { _dominoFilePath.set(value); }
	public String getNotesUserAbbrviated() { return _notesUserAbbrviated.get(); }
	public void setNotesUserAbbrviated(String value) { _notesUserAbbrviated.set(value); }
	public String getNotesUserCanon() { return _notesUserCanon.get(); }
	public void setNotesUserCanon(String value) { _notesUserCanon.set(value); }
	/**
	 * Zero when unset or unparsable.
	 */
	public int getNotesBuildVersion() { return parseInt(_notesBuildVersion.get(), 0); }
	public void setNotesBuildVersion(int value) { _notesBuildVersion.set(String.valueOf(value)); }
	/** Not shown in the form: on unless the settings file turns it off */
	public boolean getConvertToMime() { return _convertToMime.get(); }

	/*
	 * Google account
	 */
	private PropString _imapUser = new PropString(_optionsPrefixGoogle, _properties, "User", "", null);
	private PropBoolean _googleOAuthUseDefault = new PropBoolean(_optionsPrefixGoogle, _properties, "OAuthUseDefault", true, null);
	private PropString _googleClientID = new PropString(_optionsPrefixGoogle, _properties, "ClientId", "", null);
	/**
	 * Stored encrypted, like the passwords.
	 */
	private PropString _googleClientSecret = new PropString(_optionsPrefixGoogle, _properties, "ClientSecret", "", null);

	public String getImapUser() { return _imapUser.get(); }
	public void setImapUser(String value) { _imapUser.set(value); }
	public boolean getGoogleOAuthUseDefault() { return _googleOAuthUseDefault.get(); }
	public void setGoogleOAuthUseDefault(boolean value) { _googleOAuthUseDefault.set(value); }
	public String getGoogleClientID() { return _googleClientID.get(); }
	public void setGoogleClientID(String value) { _googleClientID.set(value); }
	public String getGoogleClientSecret() throws GeneralSecurityException { return getEncrypted(_googleClientSecret); }
	public void setGoogleClientSecret(String value) throws GeneralSecurityException { setEncrypted(_googleClientSecret, value); }

	/**
	 * No built-in OAuth client comes with this build, so the stored one is used in both modes.
	 */
	public String getGoogleClientIdActual() {
		return getGoogleClientID();
	}

	public String getGoogleClientSecretActual() {
		// A decryption failure is logged and turns into an empty secret, so callers need not
		// handle the checked exception.
		try {
			return getGoogleClientSecret();
		} catch (GeneralSecurityException ex) {
			_logger.warn("Can't read client secret: " + StringUtils.getErrorMessage(ex));
			return "";
		}
	}

	/**
	 * Fills the %s of a Google contacts/groups feed template with the signed-in account.
	 */
	public URL getFeedURL(String template) throws IOException {
		String user = getImapUser();
		// Fills the template's single %s. A null or empty user becomes "default"; any other user
		// is passed through StringUtils.UrlEncode first.
		return new URL(String.format(template, StringUtils.isNullOrEmpty(user) ? "default" : StringUtils.UrlEncode(user)));
	}

	/*
	 * Mail
	 */
	private PropBoolean _mailSyncEnabled = new PropBoolean(_optionsPrefixMail, _properties, "SyncEnabled", true, null);
	/**
	 * Stores the label id, not its title; getGoogleMainFolderTitle maps it back.
	 */
	private PropString _googleMainFolder = new PropString(_optionsPrefixMail, _properties, "GoogleMainFolder", "", null);
	/**
	 * Each entry holds a title and an id, which JavaMailUtils splits apart.
	 */
	private PropStringArray _listOfGoogleFolders = new PropStringArray(_optionsPrefixMail, _properties, "GoogleFolders", null);
	private PropBoolean _lotusFoldersSyncAll = new PropBoolean(_optionsPrefixMail, _properties, "LotusFoldersSyncAll", true, null);
	private PropStringArray _lotusFoldersSyncList = new PropStringArray(_optionsPrefixMail, _properties, "LotusFoldersSyncList", null);
	private PropString _syncOldEmailsInDays = new PropString(_optionsPrefixMail, _properties, "SyncOldEmailsInDays", "30", null);
	private PropBoolean _putMessageToInbox = new PropBoolean(_optionsPrefixMail, _properties, "PutMessageToInbox", true, null);
	private PropBoolean _syncLotusEncryptedMails = new PropBoolean(_optionsPrefixMail, _properties, "SyncLotusEncryptedMails", false, null);
	private PropBoolean _markAsRead = new PropBoolean(_optionsPrefixMail, _properties, "MarkAsRead", false, null);
	private PropBoolean _syncReadMarkToGoogle = new PropBoolean(_optionsPrefixMail, _properties, "SyncReadMarkToGoogle", true, null);
	private PropString _syncReadMarkToGoogleDays = new PropString(_optionsPrefixMail, _properties, "SyncReadMarkToGoogleDays", "30", null);
	private PropBoolean _syncReadMarkToLotus = new PropBoolean(_optionsPrefixMail, _properties, "SyncReadMarkToLotus", true, null);
	private PropBoolean _deleteGoogleEmails = new PropBoolean(_optionsPrefixMail, _properties, "DeleteGoogleEmails", false, null);
	private PropBoolean _deleteLotusEmails = new PropBoolean(_optionsPrefixMail, _properties, "DeleteLotusEmails", false, null);
	private PropBoolean _needResetPrevStartDate = new PropBoolean(_optionsPrefixMail, _properties, "NeedResetPrevStartDate", false, null);
	private PropString _dateLotusStarted = new PropString(_optionsPrefixMail, _properties, "DateLotusStarted", "", null);
	private PropString _dateLotusFinished = new PropString(_optionsPrefixMail, _properties, "DateLotusFinished", "", null);
	private PropString _indexConverted = new PropString(_optionsPrefixMail, _properties, "IndexConverted", "0", null);

	public boolean getMailSyncEnabled() { return _mailSyncEnabled.get(); }
	public void setMailSyncEnabled(boolean value) { _mailSyncEnabled.set(value); }

	public static String getDefaultMainGoogleFolderName() {
		return "IBM Notes";
	}

	/** Id of the Gmail label for Notes mail */
	public String getGoogleMainFolder() { return _googleMainFolder.get(); }
	public void setGoogleMainFolder(String value) { _googleMainFolder.set(value); }

	public String getGoogleMainFolderTitle() {
		// A stored id with no matching entry comes back as the id itself.
		return getGoogleFolderTitleById(getGoogleMainFolder());
	}

	/** Gmail labels as "title|id" */
	public String[] getListOfGoogleFolders() { return _listOfGoogleFolders.get(); }
	public void storeListOfGoogleFolders(String[] folders) { _listOfGoogleFolders.set(folders); }

	/**
	 * Title of the label with this id; an unknown id is returned as it is.
	 */
	public String getGoogleFolderTitleById(String id) {
		// Linear scan with an exact, case-sensitive id match; the first matching entry wins.
		for (String folder : getListOfGoogleFolders()) {
			if (JavaMailUtils.getFolderId(folder).equals(id))
				return JavaMailUtils.getFolderTitle(folder);
		}
		return id;
	}

	/**
	 * "title|id" entry of the label with this title (Gmail label names ignore case), or null.
	 */
	public String getFolderByTitle(String title) {
		for (String folder : getListOfGoogleFolders()) {
			// Compared ignoring case, unlike the id lookup. The first match wins, and null comes
			// back when none matches.
			if (JavaMailUtils.getFolderTitle(folder).equalsIgnoreCase(title))
				return folder;
		}
		return null;
	}

	public boolean getLotusFoldersSyncAll() { return _lotusFoldersSyncAll.get(); }
	public void setLotusFoldersSyncAll(boolean value) { _lotusFoldersSyncAll.set(value); }

	/** Chosen Notes folders, or null when none were chosen */
	public ArrayList<String> getLotusFoldersSyncList() {
		// The absence of the key, not an empty list, marks that no folders were chosen.
		if (!_properties.containsKey(_optionsPrefixMail + "LotusFoldersSyncList"))
			return null;
		return new ArrayList<String>(Arrays.asList(_lotusFoldersSyncList.get()));
	}

	public void setLotusFoldersSyncList(ArrayList<String> folders) {
		// Null removes the key, so the getter returns null again.
		if (folders == null)
			_properties.remove(_optionsPrefixMail + "LotusFoldersSyncList");
		else
			_lotusFoldersSyncList.set(folders.toArray(new String[folders.size()]));
	}

	/** 200 or more means the whole database */
	public int getSyncOldEmailsInDays() { return parseInt(_syncOldEmailsInDays.get(), 30); }
	/**
	 * Normalised on write, falling back to 30.
	 */
	public void setSyncOldEmailsInDays(String value) { _syncOldEmailsInDays.set(String.valueOf(parseInt(value, 30))); }
	public boolean getPutMessageToInbox() { return _putMessageToInbox.get(); }
	public void setPutMessageToInbox(boolean value) { _putMessageToInbox.set(value); }
	public boolean getSyncLotusEncryptedMails() { return _syncLotusEncryptedMails.get(); }
	public void setSyncLotusEncryptedMails(boolean value) { _syncLotusEncryptedMails.set(value); }
	public boolean getMarkAsRead() { return _markAsRead.get(); }
	public void setMarkAsRead(boolean value) { _markAsRead.set(value); }
	public boolean getSyncReadMarkToGoogle() { return _syncReadMarkToGoogle.get(); }
	public void setSyncReadMarkToGoogle(boolean value) { _syncReadMarkToGoogle.set(value); }
	/** Working days; 0 or less means no limit */
	public int getSyncReadMarkToGoogleDays() { return parseInt(_syncReadMarkToGoogleDays.get(), 30); }
	/**
	 * Takes an int, so no parsing or normalising happens here.
	 */
	public void setSyncReadMarkToGoogleDays(int value) { _syncReadMarkToGoogleDays.set(String.valueOf(value)); }
	public boolean getSyncReadMarkToLotus() { return _syncReadMarkToLotus.get(); }
	public void setSyncReadMarkToLotus(boolean value) { _syncReadMarkToLotus.set(value); }
	public boolean getDeleteGoogleEmails() { return _deleteGoogleEmails.get(); }
	public void setDeleteGoogleEmails(boolean value) { _deleteGoogleEmails.set(value); }
	public boolean getDeleteLotusEmails() { return _deleteLotusEmails.get(); }
	public void setDeleteLotusEmails(boolean value) { _deleteLotusEmails.set(value); }
	public boolean getNeedResetPrevStartDate() { return _needResetPrevStartDate.get(); }
	public void setNeedResetPrevStartDate(boolean value) { _needResetPrevStartDate.set(value); }
	public Date getDateLotusStarted() { return getDate(_dateLotusStarted); }
	public void setDateLotusStarted(Date value) { setDate(_dateLotusStarted, value); }
	public void setDateLotusFinished(Date value) { setDate(_dateLotusFinished, value); }
	public int getIndexConverted() { return parseInt(_indexConverted.get(), 0); }
	public void setIndexConverted(int value) { _indexConverted.set(String.valueOf(value)); }

	/*
	 * Contacts
	 */
	private PropBoolean _contSyncEnabled = new PropBoolean(_optionsPrefixContacts, _properties, "SyncEnabled", false, null);
	/**
	 * Enum-valued options are stored by constant name and parsed back with parseEnum.
	 */
	private PropString _contSyncMode = new PropString(_optionsPrefixContacts, _properties, "SyncMode", SyncMode.TwoWaySelectNewer.toString(), null);
	private PropBoolean _contOneWayRestore = new PropBoolean(_optionsPrefixContacts, _properties, "OneWayRestore", false, null);
	private PropBoolean _contSyncRemoved = new PropBoolean(_optionsPrefixContacts, _properties, "SyncRemoved", false, null);
	private PropString _contFirstTimeMode = new PropString(_optionsPrefixContacts, _properties, "FirstTimeMode", ContactsFirstTimeMode.Merge.toString(), null);
	private PropBoolean _contInitialized = new PropBoolean(_optionsPrefixContacts, _properties, "Initialized", false, null);
	private PropBoolean _contSkipEmpty = new PropBoolean(_optionsPrefixContacts, _properties, "SkipEmpty", true, null);
	private PropString _contLotusDbType = new PropString(_optionsPrefixContacts, _properties, "LotusDbType", AddrBookType.LocalMainAddressBook.toString(), null);
	private PropBoolean _contDBisOnServer = new PropBoolean(_optionsPrefixContacts, _properties, "DbIsOnServer", false, null);
	private PropString _contDBServer = new PropString(_optionsPrefixContacts, _properties, "DbServer", "", null);
	private PropString _contDBPath = new PropString(_optionsPrefixContacts, _properties, "DbPath", "", null);
	private PropString _contGGroups = new PropString(_optionsPrefixContacts, _properties, "GoogleGroups", ContactsGroupType.Categories.toString(), null);
	private PropBoolean _contMoveToMyCont = new PropBoolean(_optionsPrefixContacts, _properties, "MoveToMyContacts", true, null);
	private PropBoolean _contCategSyncAll = new PropBoolean(_optionsPrefixContacts, _properties, "CategSyncAll", true, null);
	private PropBoolean _contCategsSyncEmpty = new PropBoolean(_optionsPrefixContacts, _properties, "CategsSyncEmpty", true, null);
	private PropBoolean _contCategsSyncNew = new PropBoolean(_optionsPrefixContacts, _properties, "CategsSyncNew", true, null);
	/**
	 * Array-valued options; their getters below copy them into new lists.
	 */
	private PropStringArray _contCategs = new PropStringArray(_optionsPrefixContacts, _properties, "Categs", null);
	private PropStringArray _contCategsSelected = new PropStringArray(_optionsPrefixContacts, _properties, "CategsSelected", null);
	private PropStringArray _contCategsSystSelected = new PropStringArray(_optionsPrefixContacts, _properties, "CategsSystSelected", null);

	private static <T extends Enum<T>> T parseEnum(Class<T> enumClass, String value, T defaultValue) {
		// Enum.valueOf is case-sensitive and throws for null or unknown names. Both cases return
		// the default, so "twowayselectnewer" gives the fallback.
		try {
			return Enum.valueOf(enumClass, value);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public boolean getContSyncEnabled() { return _contSyncEnabled.get(); }
	public void setContSyncEnabled(boolean value) { _contSyncEnabled.set(value); }
	public SyncMode getContSyncMode() { return parseEnum(SyncMode.class, _contSyncMode.get(), SyncMode.TwoWaySelectNewer); }
	public void setContSyncMode(SyncMode value) { _contSyncMode.set(value.toString()); }
	public boolean getContOneWayRestore() { return _contOneWayRestore.get(); }
	public void setContOneWayRestore(boolean value) { _contOneWayRestore.set(value); }
	public boolean getContSyncRemoved() { return _contSyncRemoved.get(); }
	public void setContSyncRemoved(boolean value) { _contSyncRemoved.set(value); }

	public ContactsFirstTimeMode getContFirstTimeMode() {
		return parseEnum(ContactsFirstTimeMode.class, _contFirstTimeMode.get(), ContactsFirstTimeMode.Merge);
	}

	/**
	 * Takes the states of the form's three radio buttons.
	 */
	public void setContFirstTimeMode(boolean merge, boolean lotusOverwrites, boolean googleOverwrites) {
		// lotusOverwrites is checked before googleOverwrites; when neither is true the mode is
		// Merge.
		ContactsFirstTimeMode mode = ContactsFirstTimeMode.Merge;
		if (lotusOverwrites)
			mode = ContactsFirstTimeMode.LotusOverwrites;
		else if (googleOverwrites)
			mode = ContactsFirstTimeMode.GoogleOverwrites;
		_contFirstTimeMode.set(mode.toString());
	}

	public boolean getContInitialized() { return _contInitialized.get(); }
	public void setContInitialized(boolean value) { _contInitialized.set(value); }
	public boolean getContSkipEmpty() { return _contSkipEmpty.get(); }
	public void setContSkipEmpty(boolean value) { _contSkipEmpty.set(value); }
	public AddrBookType getContLotusDbType() { return parseEnum(AddrBookType.class, _contLotusDbType.get(), AddrBookType.LocalMainAddressBook); }
	public void setContLotusDbType(AddrBookType value) { _contLotusDbType.set(value.toString()); }
	public boolean getContDBisOnServer() { return _contDBisOnServer.get(); }
	public void setContDBisOnServer(boolean value) { _contDBisOnServer.set(value); }
	public String getContDBServer() { return _contDBServer.get(); }
	public void setContDBServer(String value) { _contDBServer.set(value); }
	public String getContDBPath() { return _contDBPath.get(); }
	public void setContDBPath(String value) { _contDBPath.set(value); }
	public ContactsGroupType getContGGroups() { return parseEnum(ContactsGroupType.class, _contGGroups.get(), ContactsGroupType.Categories); }
	public void setContGGroups(ContactsGroupType value) { _contGGroups.set(value.toString()); }
	public boolean getContMoveToMyCont() { return _contMoveToMyCont.get(); }
	public void setContMoveToMyCont(boolean value) { _contMoveToMyCont.set(value); }
	public boolean getContCategSyncAll() { return _contCategSyncAll.get(); }
	public void setContCategSyncAll(boolean value) { _contCategSyncAll.set(value); }
	public boolean getContCategsSyncEmpty() { return _contCategsSyncEmpty.get(); }
	public void setContCategsSyncEmpty(boolean value) { _contCategsSyncEmpty.set(value); }
	public boolean getContCategsSyncNew() { return _contCategsSyncNew.get(); }
	public void setContCategsSyncNew(boolean value) { _contCategsSyncNew.set(value); }
	/**
	 * Returns a new list on each call. Changing it does not touch the settings until setContCategs
	 * is called.
	 */
	public ArrayList<String> getContCategs() { return new ArrayList<String>(Arrays.asList(_contCategs.get())); }
	public void setContCategs(ArrayList<String> value) { _contCategs.set(value.toArray(new String[value.size()])); }
	public ArrayList<String> getContCategsSelected() { return new ArrayList<String>(Arrays.asList(_contCategsSelected.get())); }
	public void setContCategsSelected(ArrayList<String> value) { _contCategsSelected.set(value.toArray(new String[value.size()])); }
	/** Names of the selected Google system groups (see GetGoogleSystGroupNameById) */
	public ArrayList<String> getContCategsSystSelected() { return new ArrayList<String>(Arrays.asList(_contCategsSystSelected.get())); }
	public void setContCategsSystSelected(ArrayList<String> value) { _contCategsSystSelected.set(value.toArray(new String[value.size()])); }

	/**
	 * Name of a Google system group from its id (which ends with "/base/" and a code), or null
	 * for other groups.
	 */
	public static String GetGoogleSystGroupNameById(String groupId) {
		if (groupId == null)
			return null;
		if (groupId.endsWith("/base/6"))
			return "My Contacts";
		if (groupId.endsWith("/base/d"))
			return "Friends";
		if (groupId.endsWith("/base/e"))
			return "Family";
		if (groupId.endsWith("/base/f"))
			return "Coworkers";
		return null;
	}

	/**
	 * Names of the user's own (non-system) Google contact groups, read online.
	 */
	public ArrayList<String> GetGoogleContactCategories() throws IOException, ServiceException, EmailChangedException {
		// Each page of the groups feed is fetched in turn, following the feed's next link until a
		// page has none.
		ContactsService service = GoogleHelperFromDotNet.getGoogleContService(this);
		ArrayList<String> res = new ArrayList<String>();
		URL feedUrl = getFeedURL("https://www.google.com/m8/feeds/groups/%s/full");
		while (feedUrl != null) {
			ContactGroupFeed groups = service.getFeed(feedUrl, ContactGroupFeed.class);
			for (ContactGroupEntry grp : groups.getEntries()) {
				// Groups that carry a system group are left out; only the plain-text titles of the
				// rest are collected.
				if (!grp.hasSystemGroup())
					res.add(grp.getTitle().getPlainText());
			}
			Link next = groups.getNextLink();
			feedUrl = next == null ? null : new URL(next.getHref());
		}
		return res;
	}

	private String getContSyncTimesKey(DocType docType) {
		// One key per side, made of the Contacts prefix, SyncTimes and the DocType's text.
		return _optionsPrefixContacts + "SyncTimes" + docType.toString();
	}

	/**
	 * Fills ContSyncTimes from the stored windows; a whole sync starts with none.
	 */
	public void loadContSyncTimes(boolean isWholeSync) {
		// Cleared first so that windows from an earlier load never survive; a whole sync returns
		// here with the map empty.
		ContSyncTimes.clear();
		if (isWholeSync)
			return;
		for (DocType docType : new DocType[] { DocType.Lotus, DocType.Google }) {
			String value = _properties.getProperty(getContSyncTimesKey(docType));
			if (value == null)
				continue;
			// A value must split into exactly two parts that both convert to dates; anything else
			// leaves that side out of the map.
			ArrayList<String> times = StringUtils.explode(value, "~\\|~");
			Date start = times.size() == 2 ? StringUtils.convertStringToUtcTime(times.get(0)) : null;
			Date end = times.size() == 2 ? StringUtils.convertStringToUtcTime(times.get(1)) : null;
			if (start != null && end != null)
				ContSyncTimes.put(docType, new AbstractMap.SimpleEntry<Date, Date>(start, end));
		}
	}

	public void saveContSyncTimes() {
		// Changes only the in-memory table; the file is written by save().
		for (DocType docType : new DocType[] { DocType.Lotus, DocType.Google }) {
			Map.Entry<Date, Date> times = ContSyncTimes.get(docType);
			// A side with no window has its key removed, so the next load skips it. Other sides
			// are written as start, delimiter, end, as loadContSyncTimes expects.
			if (times == null)
				_properties.remove(getContSyncTimesKey(docType));
			else
				_properties.put(getContSyncTimesKey(docType), StringUtils.convertTimeToUtcString(times.getKey())
						+ _dateDelimiter + StringUtils.convertTimeToUtcString(times.getValue()));
		}
	}

	/*
	 * Licence
	 */
	private PropString _serialKey = new PropString(_optionsPrefixLicense, _properties, "SerialKey", "", null);
	private PropString _licenseKey = new PropString(_optionsPrefixLicense, _properties, "LicenseKey", "", null);
	/**
	 * Each entry is an encrypted user, serial key and licence key joined by _licDelimiter.
	 */
	private PropStringArray _allLicenseKeys = new PropStringArray(_optionsPrefixLicense, _properties, "AllKeys", null);
	private PropString _activationVerifiedAt = new PropString(_optionsPrefixLicense, _properties, "VerifiedAt", "", null);
	private PropBoolean _licNotifyExpiring = new PropBoolean(_optionsPrefixLicense, _properties, "NotifyExpiring", true, null);
	private PropString _licNotifyExpiringDays = new PropString(_optionsPrefixLicense, _properties, "NotifyExpiringDays", "14", null);
	/**
	 * Encrypted trial start; initTrial keeps it in step with the trial file.
	 */
	private PropString _trialStartedAt = new PropString(_optionsPrefixLicense, _properties, "Trial", "", null);

	/** Days between scheduled activation checks while the licence is valid */
	private static final int _activationCheckDays = 7;

	public String getSerialKey() { return _serialKey.get(); }
	public void setSerialKey(String value) { _serialKey.set(value); }
	/** Activation response, optionally followed by "~#~yyyyMMdd" (the licence end) */
	public String getLicenseKey() { return _licenseKey.get(); }
	public void setLicenseKey(String value) { _licenseKey.set(value); }
	public boolean getLicNotifyExpiring() { return _licNotifyExpiring.get(); }
	public void setLicNotifyExpiring(boolean value) { _licNotifyExpiring.set(value); }
	public int getLicNotifyExpiringDays() { return parseInt(_licNotifyExpiringDays.get(), 14); }
	public void setLicNotifyExpiringDays(int value) { _licNotifyExpiringDays.set(String.valueOf(value)); }

	/**
	 * Trial until a product key has been activated.
	 */
	public boolean isTrial() {
		// Both keys are needed: if either one is empty, the program is in trial mode.
		return getSerialKey().length() <= 0 || getLicenseKey().length() <= 0;
	}

	public boolean isExpired() {
		// Decided by Trial.isExpired from these settings.
		return Trial.isExpired(this);
	}

	/**
	 * Key pairs activated so far, by canonical Notes user name. Each is stored encrypted, like the
	 * trial record; one that does not decrypt is left out.
	 */
	public Map<String, OneUserLicInfo> getAllLicenseKey() {
		HashMap<String, OneUserLicInfo> res = new HashMap<String, OneUserLicInfo>();
		// Entries that fail to decrypt are skipped and not reported.
		for (String entry : _allLicenseKeys.get()) {
			ArrayList<String> parts;
			try {
				parts = StringUtils.explode(Encryptor.decrypt(entry), "~\\$~");
			} catch (Exception ex) {
				continue;
			}
			// Only entries of exactly three parts count. A later entry for the same user replaces
			// an earlier one in the map.
			if (parts.size() == 3)
				res.put(parts.get(0), new OneUserLicInfo(parts.get(1), parts.get(2)));
		}
		return res;
	}

	public void addLicenseKey(String userCanon, String serialKey, String licenseKey) throws IOException {
		// Read, change, rewrite: an existing pair for the same user is replaced, and entries that
		// could not be decrypted are not written back.
		Map<String, OneUserLicInfo> all = getAllLicenseKey();
		all.put(userCanon, new OneUserLicInfo(serialKey, licenseKey));
		ArrayList<String> entries = new ArrayList<String>();
		try {
			for (Map.Entry<String, OneUserLicInfo> lic : all.entrySet())
				entries.add(Encryptor.encrypt(lic.getKey() + _licDelimiter + lic.getValue().SerialKey + _licDelimiter + lic.getValue().LicenseKey, false));
		} catch (GeneralSecurityException ex) {
			// An encryption failure stops before anything is stored, because the property is set
			// only after every entry has been encrypted.
			throw new IOException(ex);
		}
		_allLicenseKeys.set(entries.toArray(new String[entries.size()]));
	}

	public Date activate(boolean needSaveSettings) throws AweSyncException, IOException, License.BadKeyException,
			License.KeyRevokedException, License.BadUserException, License.LicensePeriodExpired, License.ActivationException {
		// needSaveSettings is passed on to License.activate unchanged.
		return License.activate(this, needSaveSettings);
	}

	public void activationVerified() {
		// Stamps the current time; canCheckActivationOnSchedule measures from it.
		setDate(_activationVerifiedAt, new Date());
	}

	public boolean canCheckActivationOnSchedule() {
		// Uses long arithmetic throughout. Example: when no check was ever verified, the stamp
		// reads as MinDate, so the gap is huge and the result is true. A check verified three days
		// ago gives a gap below seven days and false.
		return new Date().getTime() - getDate(_activationVerifiedAt).getTime() > _activationCheckDays * 24L * 60L * 60L * 1000L;
	}

	/**
	 * End of the licence: null without a licence key, MaxDate for a key without an end date.
	 */
	public Date getLicenseUntilDate() {
		String licenseKey = getLicenseKey();
		if (licenseKey.length() <= 0)
			return null;
		// Split on "~#~"; the second part, if there is one, is the end date.
		ArrayList<String> parts = StringUtils.explode(licenseKey, "~#~");
		// No end part means the licence does not expire, which is reported as MaxDate.
		if (parts.size() < 2)
			return MaxDate;
		try {
			// Parsed as yyyyMMdd at local midnight. Text that does not parse gives null, the same
			// result as no licence key.
			return new SimpleDateFormat("yyyyMMdd").parse(parts.get(1));
		} catch (ParseException ex) {
			return null;
		}
	}

	/*
	 * Trial. The start is kept encrypted both in the settings and in a file of its own in the data
	 * directory; the earlier readable record wins and a missing one is restored from the other.
	 */
	private void initTrial() throws IOException, GeneralSecurityException {
		File trialFile = new File(getDataDirectoryPath() + _trialFileName);
		// Read whole and trimmed; a missing file counts as an empty record.
		String inFile = trialFile.exists() ? new String(Files.readAllBytes(trialFile.toPath()), StandardCharsets.UTF_8).trim() : "";
		String inSettings = _trialStartedAt.get();

		if (inFile.length() <= 0 && inSettings.length() <= 0) {
			// Neither place has a record, so a new trial starts now and is written to both.
			recordTrialStart(true, new Date());
			return;
		}
		Date fileDate = readTrialStart(inFile);
		Date settingsDate = readTrialStart(inSettings);
		// The file's record replaces the table's when the table has none. It also does so when the
		// file's date is readable and either the table's date is unreadable or the file's date is
		// earlier. Otherwise the table's record stays.
		if (inSettings.length() <= 0 || (fileDate != null && (settingsDate == null || fileDate.before(settingsDate))))
			_trialStartedAt.set(inFile);
		// The file is rewritten whenever it differs from the chosen record, which restores a
		// missing or later file. The table change reaches disk only on save().
		if (!inFile.equals(_trialStartedAt.get()))
			Files.write(trialFile.toPath(), _trialStartedAt.get().getBytes(StandardCharsets.UTF_8));
	}

	private static Date readTrialStart(String encrypted) {
		// Any failure, whether in decryption, a missing part or a date that does not convert,
		// reads as null.
		try {
			return parseTrialStart(encrypted).getValue();
		} catch (Exception ex) {
			return null;
		}
	}

	private static Map.Entry<Boolean, Date> parseTrialStart(String encrypted) throws GeneralSecurityException {
		// The decrypted text is the new-trial flag and the start, joined by "~".
		String[] parts = Encryptor.decrypt(encrypted).split("~");
		Date start = StringUtils.convertStringToUtcTime(parts[1]);
		// A start that does not convert is raised as an error, so readers treat the record as
		// unreadable.
		if (start == null)
			throw new GeneralSecurityException("Bad trial record");
		// Boolean.valueOf gives true only for "true" in any case; any other flag text gives false.
		return new AbstractMap.SimpleEntry<Boolean, Date>(Boolean.valueOf(parts[0]), start);
	}

	private void recordTrialStart(boolean isNewTrial, Date start) throws IOException, GeneralSecurityException {
		// Stored in the table and written to the trial file at once, so the file does not wait for
		// save().
		_trialStartedAt.set(Encryptor.encrypt(isNewTrial + "~" + StringUtils.convertTimeToUtcString(start), false));
		Files.write(new File(getDataDirectoryPath() + _trialFileName).toPath(), _trialStartedAt.get().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Key true: the 14-day trial, false: the old 90-day one; value: the start.
	 */
	public Map.Entry<Boolean, Date> getTrialStartedAt() throws GeneralSecurityException {
		// Decrypted on each call. An unreadable record throws instead of returning null.
		return parseTrialStart(_trialStartedAt.get());
	}

	/**
	 * Text written into each exported mail in trial mode: user and trial start, encrypted.
	 */
	public String getTrialField() throws IOException {
		if (!isTrial())
			return null;
		try {
			// The plain text is the abbreviated Notes user and the trial start, joined by "~", and
			// is then encrypted.
			return Encryptor.encrypt(getNotesUserAbbrviated() + "~" + StringUtils.convertTimeToUtcString(getTrialStartedAt().getValue()), false);
		} catch (GeneralSecurityException ex) {
			// Encryption errors are rethrown wrapped in an IOException.
			throw new IOException(ex);
		}
	}

	/**
	 * A trial start found in earlier exported mail moves the recorded start back.
	 */
	public void checkTrialDate(Date date) throws IOException, GeneralSecurityException {
		Map.Entry<Boolean, Date> started = getTrialStartedAt();
		// The start only moves earlier, and it keeps its flag. Example: a mail showing a start
		// three days before the recorded one moves the record back three days and rewrites the
		// trial file; a later date changes nothing.
		if (date.before(started.getValue()))
			recordTrialStart(started.getKey(), date);
	}

	/**
	 * Date part of a trial field; null when it does not parse.
	 */
	public Date parseDate(String dateStr) {
		return StringUtils.convertStringToUtcTime(dateStr);
	}
}
