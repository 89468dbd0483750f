/*
 * Holds the calendar sync options as typed properties that all read and write one SortedProperties
 * map, loaded from and saved to a settings file whose path Settings builds from the "_cal" suffix.
 * Each public Prop field binds a prefixed key (Calendar., Lotus., Google.) in that map to a
 * default value. Some defaults are Callables that query the parent Settings when called, so those
 * options follow the parent's values until set here. getCopy builds an instance without reading
 * the file and fills its map from this one, giving a separate object that save can write back.
 */
package Syncronization.Settings;

import Forms.Utils.SettingTypes.PropBoolean;
import Forms.Utils.SettingTypes.PropCalLotusDbType;
import Forms.Utils.SettingTypes.PropGoogleActionWhenCalRemoved;
import Forms.Utils.SettingTypes.PropGoogleCalendars;
import Forms.Utils.SettingTypes.PropInt;
import Forms.Utils.SettingTypes.PropString;
import Forms.Utils.SettingTypes.PropStringArray;

import Utils.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

public class CalSettings{

	private Settings _parent;	
	/**
	 * Must stay declared above the Prop fields: field initializers run in textual order, and each
	 * Prop receives this map when it is built, so moving it below would hand them null.
	 */
	private SortedProperties _properties = new SortedProperties();

	private static final String _fileSuffix = "_cal";	
	private static final String _optionsPrefixMain = "Calendar.";
	private static final String _optionsPrefixLotus = "Lotus.";
	private static final String _optionsPrefixGoogle = "Google.";
	private static final String _optionsPrefixPrivate = "Privacy.";
			
	/**
	 * With loadSettingsFromFile false, or when the file does not exist, the map stays empty and
	 * every Prop falls back to its default.
	 */
	CalSettings(Settings parent, boolean loadSettingsFromFile) throws IOException {
		_parent = parent;
		if(loadSettingsFromFile){
			File settingsFile = new File(Settings.getSettingsFilePath(_fileSuffix));
			if(settingsFile.exists()){
				// No charset is given, so the file is read in the platform default encoding.
				InputStreamReader reader = new InputStreamReader(new FileInputStream(settingsFile));
				try {
					_properties.load(reader);
				} finally {
					reader.close();
				}
			}	
		}	
		
	}
	/**
	 * Passes false so the new instance skips the file, then fills its empty map from this map
	 * through SortedProperties.getCopy.
	 */
	public CalSettings getCopy() throws IOException{
		CalSettings cal = new CalSettings(_parent, false);
		cal._properties.getCopy(this._properties);
		return cal;
	}
	public void save() throws IOException{
		Settings.save(Settings.getSettingsFilePath(_fileSuffix), _properties);	
	}
		
	/*
	 * Calendar
	 */
	public PropBoolean syncEnabled = new PropBoolean(_optionsPrefixMain, _properties, "SyncEnabled"	, true, "CalendarEnabled");
	
	/**
	 * Stored as the enum constant's name; getSyncMode turns it back with valueOf, which throws
	 * IllegalArgumentException if the stored text matches no SyncMode constant.
	 */
	private PropString syncMode = new PropString (_optionsPrefixMain, _properties, "SyncMode", Settings.SyncMode.OneWayLotusToGoogle.toString(), "SyncMode");
	public Settings.SyncMode getSyncMode(){
		return Settings.SyncMode.valueOf(syncMode.get());
	}
	public void setSyncMode(Settings.SyncMode mode){
		syncMode.set(mode.toString());
	}
		
	public PropBoolean oneWayRestore = new PropBoolean(_optionsPrefixMain, _properties, "OneWayRestore", false, "OneWayRestore");
	
	public PropBoolean syncRemoved = new PropBoolean (_optionsPrefixMain, _properties, "SyncRemoved", false, "CalendarSyncRemovedEvents");

	public PropInt limitFrom = new PropInt(_optionsPrefixMain, _properties, "DateLimitedFrom", 0, Integer.MAX_VALUE, "DateLimitedFrom");
	public PropInt limitTo = new PropInt(_optionsPrefixMain, _properties, "DateLimitedTo", 0, Integer.MAX_VALUE, "DateLimitedTo");
	
	/*
	 * Lotus
	 */
	public PropCalLotusDbType lotusDbType = new PropCalLotusDbType(_optionsPrefixLotus, _properties, "LotusDbType", PropCalLotusDbType.DbType.Mail, null);	
	/**
	 * The Callable reads _parent only when it is called, after the constructor has assigned
	 * _parent; calling it during field initialization would see null.
	 */
	public PropBoolean isLotusOnLocal =  new PropBoolean(_optionsPrefixLotus, _properties, "IsLotusLocalDb", new Callable<Boolean>(){
		public Boolean call() throws Exception {
			return _parent.getLotusIsLocalDb();
		}},
		"IsLocalDb");
	public PropString lotusDbServer = new PropString(_optionsPrefixLotus, _properties, "LotusServer", new Callable<String>(){
		public String call() throws Exception {
			return _parent.getDominoServer();
		}},
		"LotusServer");
	public PropString lotusDbPath = new PropString(_optionsPrefixLotus, _properties, "LotusDatabase", new Callable<String>(){
		public String call() throws Exception {
			return _parent.getDominoFilePath();
		}},
		"LotusDatabase");

	public PropBoolean storeGcalInCategs = new PropBoolean(_optionsPrefixLotus, _properties, "StoreGcalInCategs", true, "StoreGcalInCategs");
	public PropBoolean lotusExcludeSubscriptions = new PropBoolean(_optionsPrefixLotus, _properties, "LotusExcludeSubscriptions", false, "LotusExcludeSubscriptions");

	/*
	 * Google
	 */
	public PropGoogleCalendars googleCalendarsAll = new PropGoogleCalendars(_optionsPrefixGoogle, _properties, "GoogleCalendarsAll", "GoogleCalendarsAll");
	public PropStringArray googleCalendarsChecked = new PropStringArray(_optionsPrefixGoogle, _properties, "GoogleCalendarsChecked", "GoogleCalendarsChecked");
	public PropStringArray googleCalendarsReadOnly = new PropStringArray(_optionsPrefixGoogle, _properties, "GoogleCalendarsReadOnly", "GoogleCalendarsReadOnly");
	public PropString googleDefCalendar = new PropString(_optionsPrefixGoogle, _properties, "GoogleDefCalendar", "", "GoogleDefCalendar");
	public PropGoogleActionWhenCalRemoved googleActionWhenCalRemoved = new PropGoogleActionWhenCalRemoved(_optionsPrefixGoogle, _properties, "ActionWhenGoogleCalRemoved", PropGoogleActionWhenCalRemoved.ActionType.KeepInLotus, "ActionWhenGoogleCalRemoved");
	public PropString googleActionMoveCalendar = new PropString(_optionsPrefixGoogle, _properties, "ActionMoveToCalendar", "", "ActionMoveToCalendar");

}
