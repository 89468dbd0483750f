/*
 * Opens and validates the Lotus Notes database that holds contacts, and provides small helpers for
 * contact IDs, access checks and name abbreviation. GetContactDatabase picks the database from the
 * configured address book type: the local address book, the mail database, or a manually given
 * server and path. It then makes sure the database is open and has a "People" view. Notes objects
 * that are only fetched for probing, such as the view and the ACL, are recycled as soon as they
 * have been read.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Utils.Exceptions.AweSyncException;
import Utils.LotusHelper;

import java.util.ArrayList;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

import org.apache.log4j.Logger;

class LotusHelperFromDotNet {
  private static Logger _log = Logger.getLogger("mainlogger");
  private static String CurrentServer;
  public final String FakeInetDomain = "fake.company.com";

  /**
   * Fails with AweSyncException when the type is unknown, when the database cannot be opened, or
   * when the "People" view is missing. On success it returns the database left open.
   */
  public static Database GetContactDatabase(Settings settings) throws NotesException, AweSyncException {
    Database contDb = null;
    if (settings.getContLotusDbType() == Settings.AddrBookType.LocalMainAddressBook) {
      contDb = GetLocalAddrBook(settings);
    } else if (settings.getContLotusDbType() == Settings.AddrBookType.MailDatabase) {
      contDb = OpenMailDatabase(settings);
    } else if (settings.getContLotusDbType() == Settings.AddrBookType.ManualDatabase) {
      Session ses = LotusHelper.getSession("", null);
      // An empty server name opens the path on the local machine, so the server setting only
      // matters when the database is marked as being on a server.
      contDb = ses.getDatabase(!settings.getContDBisOnServer() ? "" : settings.getContDBServer(), settings.getContDBPath());
      try {
        // The title read is only a probe: getDatabase can hand back an object that cannot actually
        // be used, and this turns that case into an error naming the server and path.
        contDb.getTitle();
      } catch (Exception ex) {
        throw new AweSyncException(String.format(Lang.Log_LHelperCantOpenLnDb, settings.getContDBServer(),
                settings.getContDBPath(), ex.getMessage(), ex.getCause() == null ? "" : ", Cause: " + ex.getCause().getMessage()));
      }
    } else {
      throw new AweSyncException(String.format(Lang.Log_LHelperContUnexpDbType, settings.getContLotusDbType()));
    }

    if (!contDb.isOpen())
      contDb.open();
    if (!contDb.isOpen())
      throw new AweSyncException(Lang.Log_LHelperContCantOpenContDb);
    View view = null;
    try {
      // The view is fetched only to prove that it exists. A null result and any exception both end
      // in the same "People view" error.
      view = contDb.getView("People");
      if (view == null) throw new AweSyncException(Lang.Log_LHelperContViewPeopleNull);
    } catch (Exception e) {
      throw new AweSyncException(Lang.Log_LHelperContViewPeopleNull);
    } finally {
      if (view != null) view.recycle();
    }

    return contDb;
  }

  /**
   * Scans the item's values for the first one prefixed with the IMAP user and " - ", and returns
   * the rest trimmed. For example, with user "bob" the value "bob - 123 " gives "123". It returns
   * null when no value matches.
   */
  public static String GetIdFromLotusContact(Settings settings, Document doc, String fldName) throws NotesException {
    String res = null;
    ArrayList<String> vals = new ArrayList<String>(doc.getItemValue(fldName));
    String prefix = settings.getImapUser() + " - ";
    for (String val : vals) {
      if (val.startsWith(prefix)) {
        res = val.substring(prefix.length()).trim();
        break;
      }
    }
    return res;
  }

  /**
   * Reads the NAMES setting from the Notes environment and uses its first comma-separated entry,
   * or "names.nsf" when that entry is blank.
   */
  public static Database GetLocalAddrBook(Settings settings) throws AweSyncException {
    String namesPath = "";
    try {
      Session sess = LotusHelper.getSession(settings.getLotusPassword(), settings);
      String names = sess.getEnvironmentString("NAMES", true);
      String[] arr = names.split(",");
      // For example, "mynames.nsf, other.nsf" yields "mynames.nsf".
      namesPath = arr[0].trim();
      if (namesPath.equals("")) namesPath = "names.nsf";

      Database resDb = null;
      try {
        resDb = sess.getDatabase("", namesPath, false);
      } catch (Exception ex) {
        _log.warn(Lang.Log_LHelperCantOpenLnDb2 + " " + namesPath, ex);
        resDb = null;
      }
      if (resDb == null) {
        try {
          Vector<Database> vdb = sess.getAddressBooks();
          // The fallback does not stop at the first match, so the last private address book that
          // opens is the one returned.
          for (Database adb : vdb) {
            if (adb.isPrivateAddressBook()) {
              if (!adb.isOpen())
                adb.open();
              if (adb.isOpen()) {
                resDb = adb;
              }
            }
          }
        } catch (Exception ex) {
          _log.warn(String.format(Lang.Log_LHelperCantOpenPrivateAB, ex.getMessage()));
          resDb = null;
        }
      }
      // This is the same usability probe as in GetContactDatabase, applied to whichever database
      // was found.
      if (resDb != null)
        resDb.getTitle();
      else throw new AweSyncException("Cannot open local address book, object is null");
      return resDb;
    } catch(NotesException ex) {
      throw new AweSyncException(Lang.Log_LHelperCantOpenLnDb3 + " Notes error:" + ex.id, ex);
    } catch (Exception ex) {
      throw new AweSyncException(String.format(Lang.Log_LHelperCantOpenLnDb3, "local", namesPath, ex.getMessage(),
              ex.getCause() == null ? "" : ", Cause: " + ex.getCause().getMessage()));
    }
  }

  public static Database OpenMailDatabase(Settings settings) {
    Database db = null;
    try {
      // Checked Notes and interrupt exceptions are rethrown unchecked, so callers see a
      // RuntimeException rather than AweSyncException.
      db = LotusHelper.openDatabase(LotusHelper.getSession(null, null), !settings.getContDBisOnServer() ? "" : settings.getContDBServer(),
              settings.getContDBPath());
    } catch (NotesException e) {
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return db;
  }

  /**
   * A failure appends text to errorMessage, then either throws (when doException is set) or
   * returns false.
   */
  public static boolean CheckDbAccess(Database lotusDb, Settings.SyncMode syncMode, boolean doException, StringBuffer errorMessage) throws NotesException,
          AweSyncException
  {
    int level = lotusDb.getCurrentAccessLevel();

    boolean isOneWayLotusToGoogle = syncMode == Settings.SyncMode.OneWayLotusToGoogle || syncMode == Settings.SyncMode.OneWayLotusToGoogleIfOlder;
    ACL acl = lotusDb.getACL();
    boolean isUniformAccess;
    try {
      isUniformAccess = acl.isUniformAccess();
    } finally {
      acl.recycle();
    }
    // A local database without uniform access skips all checks and passes.
    if (!isUniformAccess && DotNet.StringIsNullOrEmpty(lotusDb.getServer())) return true;
    // A one-way Lotus-to-Google sync only reads Notes, so Reader level is enough. Every other mode
    // needs at least Author level, plus the delete and create privileges checked below.
    if ((level >= ACL.LEVEL_READER && isOneWayLotusToGoogle) || level >= ACL.LEVEL_AUTHOR) {
      Session sess = LotusHelper.getSession(null, null);
      if ((!isOneWayLotusToGoogle)) {
        if ((lotusDb.queryAccessPrivileges(sess.getUserName()) & Database.DBACL_DELETE_DOCS) == 0) {
          errorMessage.append(Lang.Log_LHelperCannotDelete);
          if (doException) throw new AweSyncException(errorMessage.toString());
          return false;
        }
        if ((lotusDb.queryAccessPrivileges(sess.getUserName()) & Database.DBACL_CREATE_DOCS) == 0) {
          errorMessage.append(Lang.Log_LHelperCannotCreate);
          if (doException) throw new AweSyncException(errorMessage.toString());
          return false;
        }
      }
    } else {
      errorMessage.append(Lang.Log_LHelperInsuffAccess + " (level: " + level + ")");
      if (doException) throw new AweSyncException(errorMessage.toString());
      return false;
    }
    return true;
  }

  /**
   * Returns the abbreviated Notes form of the name. It falls back to the input unchanged when the
   * result is empty or the conversion throws.
   */
  public static String GetAbbreviated(String userName) {
    try {
      Session ses = LotusHelper.getSession("", null);
      Name nn = ses.createName(userName, null);
      if (DotNet.StringIsNullOrEmpty(nn.getAbbreviated()))
        return userName;
      return nn.getAbbreviated();
    } catch (Exception ex) {
      _log.warn(String.format(Lang.Log_LHelperCantConvUnToAbbr, userName, ex.getMessage()));
      return userName;
    }
  }
}
