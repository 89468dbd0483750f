/*
 * Static helpers for the Google side of the contacts sync. They read and write extended properties
 * on GData contact and group entries, and they keep a comma-separated list of replicaId-unid pairs
 * that links a Google contact to IBM Notes documents: SetLotusUnid writes it through
 * SetExtendedProperty, and GetLotusUnids reads it through GetExtendedProperty. They also add and
 * strip a marked trial paragraph, build an OAuth2-authorized ContactsService, and back contacts up
 * as Atom XML through SaveContactToXmlMain, in a form RestoreContacts can read back and insert.
 * AddNextPages merges paged feeds, and SaveXmlToLog dumps contacts to a log.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Utils.Exceptions.AweSyncException;
import Utils.Google.Services.EmailChangedException;
import Utils.Google.Services.GoogleAuthHelper;
import Utils.NetworkingUtils;
import Utils.StringUtils;

import Xml.Index.ContactsIndex;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.client.http.HttpUrlConnectionSource;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.ParseSource;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.extensions.ExtendedProperty;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

import org.apache.log4j.Logger;

public class GoogleHelperFromDotNet
{
    /**
     * The trial paragraph is wrapped between this prefix and TrialTextSuffix so CleanTrialText can
     * find it and cut it out again.
     */
    public static final String TrialTextPrefix = "-=[";
    public static final String TrialTextSuffix = "]=-";
    private static Logger _log = Logger.getLogger("mainlogger");

    /**
     * Removes the first prefix-to-suffix block from txt in place, together with the line break
     * right after it, and returns whether anything was removed. The suffix is searched from the
     * prefix's position. With no prefix, indSuffix stays 0 and the result is false; empty input
     * returns false at once.
     */
    public static boolean CleanTrialText(StringBuffer txt)
    {
        if (txt.length() == 0)
        {
            return false;
        }
        int indPrefix = txt.indexOf(TrialTextPrefix);
        int indSuffix = 0;
        if (indPrefix >= 0)
        {
            indSuffix = txt.indexOf(TrialTextSuffix, indPrefix);
        }
        if (indSuffix > 0)
        {
            // Each newline form the remaining text starts with adds one, so the whole line break
            // goes. After "]=-\r\n" both "\r\n" and "\r" match, giving 2; after "]=-\n" only "\n"
            // matches, giving 1.
            int addedndum = 0;
            String[] newLines = { "\r\n", "\n", "\r"};
            for (String newLine : newLines)
            {
                if (txt.substring(indSuffix + TrialTextSuffix.length()).startsWith(newLine))
                {
                    addedndum++;
                }
            }

            txt.replace(indPrefix, indSuffix+TrialTextSuffix.length()+addedndum, "");
            return true;
        }
        return false;
    }

    /**
     * When isTrial is true, prepends prefix, trial text, suffix and a newline; that newline is the
     * one CleanTrialText strips with the block. Otherwise txt comes back unchanged, and a null txt
     * is formatted as the text null.
     */
    public static String InsertTrialText(String txt, boolean isTrial)
    {
        return String.format("%1$s%2$s",
                isTrial ? TrialTextPrefix + Lang.Log_GHelperTrialText + TrialTextSuffix + "\n" : "", txt);
    }

    /**
     * Maps each given database's replica ID to the UNID stored for it in the property's
     * replicaId-unid items. Example: the value "R1-U1,R2-U2" with databases R1 and R3 gives
     * {R1=U1}. If several items share a replica ID, the last one wins. An absent or empty property
     * gives an empty map.
     */
    public static HashMap<String, String> GetLotusUnids(ContactEntry contact,
                                                        String propName, HashMap<Database, View> dbs) throws NotesException
    {
        HashMap<String, String> resUnids = new HashMap<String, String>();

        String propValue = GetExtendedProperty(contact, propName);
        if (DotNet.StringIsNullOrEmpty(propValue))
        {
            return resUnids;
        }

        String[] arr = propValue.split(",");

        for (Map.Entry<Database, View> db : dbs.entrySet())
        {
            String key = db.getKey().getReplicaID() + "-";
            for (String s : arr)
            {
                if (!DotNet.StringIsNullOrEmpty(s) && s.startsWith(key))
                {
                    resUnids.put(db.getKey().getReplicaID(), s.substring(key.length()).trim());
                }
            }
        }

        return resUnids;
    }

    /**
     * Returns the first extended property whose name matches propName ignoring case, or an empty
     * string when there is no list or no match. SetExtendedProperty compares names exactly, so the
     * two agree only when the case is the same.
     */
    public static String GetExtendedProperty( ContactEntry contact, String propName)
    {
        if (contact.getExtendedProperties() == null)
        {
            return "";
        }

        for (ExtendedProperty prop : contact.getExtendedProperties())
        {
            if (prop.getName().toLowerCase().compareTo(propName.toLowerCase()) == 0)
            {
                return prop.getValue();
            }
        }

        return "";
    }

    /**
     * Matching properties are collected first and removed in a second pass, so the list isn't
     * changed while it is being iterated.
     */
    public static void DelEmptyExtendedProperties( ContactEntry googleContact)
    {
        ArrayList<ExtendedProperty> delProps = new ArrayList<ExtendedProperty>();
        for (ExtendedProperty prop : googleContact.getExtendedProperties())
        {
            if (DotNet.StringIsNullOrEmpty(prop.getValue()))
            {
                delProps.add(prop);
            }

        }
        for (ExtendedProperty prop : delProps)
        {
            googleContact.getExtendedProperties().remove(prop);
        }
    }

     /**
      * Replaces every extended property named exactly propName with one holding propValue. entry
      * must be a ContactEntry or a ContactGroupEntry; for any other type props stays null and the
      * loop throws NullPointerException. An empty propValue only removes the old properties and
      * logs a warning with a stack trace.
      */
     public static void SetExtendedProperty(BaseEntry entry, String propName, String propValue)
     {
         ArrayList<ExtendedProperty> remProps = new ArrayList<ExtendedProperty>();
         List<ExtendedProperty> props = null;
         if (entry instanceof ContactEntry) props = ((ContactEntry)entry).getExtendedProperties();
         if (entry instanceof ContactGroupEntry) props = ((ContactGroupEntry)entry).getExtendedProperties();

         for(ExtendedProperty prop : props) {
             if (prop != null && propName.equals(prop.getName()))
             {
                 remProps.add(prop);
             }
         }

         for (ExtendedProperty prop : remProps)
         {
             if (entry instanceof ContactEntry) ((ContactEntry)entry).getExtendedProperties().remove(prop);
             if (entry instanceof ContactGroupEntry) ((ContactGroupEntry)entry).getExtendedProperties().remove(prop);
         }

         if (!DotNet.StringIsNullOrEmpty(propValue))
         {
             ExtendedProperty ep = new ExtendedProperty();
             ep.setValue(propValue);
             ep.setName(propName);
             if (entry instanceof ContactEntry) ((ContactEntry)entry).getExtendedProperties().add(ep);
             if (entry instanceof ContactGroupEntry) ((ContactGroupEntry)entry).getExtendedProperties().add(ep);
         }
	 else
         {
             _log.warn(String.format(Lang.Log_GHelperTryAddNullVal, propName, StringUtils.getStackTrace(Thread.currentThread())));
         }
     }

    /**
     * Sets unid as the link to the database with replicaId and keeps the links to other databases.
     * Example: "R1-U1,R2-U2" with R1 and U9 becomes "R2-U2,R1-U9", so each replica ID appears at
     * most once. Empty-valued properties are dropped from the contact first.
     */
    public static void SetLotusUnid(ContactEntry contact,
                                    String propName, String replicaId, String unid)
    {
        DelEmptyExtendedProperties(contact);
        String propValue = GetExtendedProperty(contact, propName);

        ArrayList<String> res = new ArrayList<String>();

        String key = replicaId + "-";

        if (!DotNet.StringIsNullOrEmpty(propValue))
        {
            String[] arr = propValue.split(",");
            for (String s : arr)
            {
                if (!DotNet.StringIsNullOrEmpty(s) && !s.startsWith(key))
                {
                    res.add(s);
                }
            }
        }

        res.add(key + unid);

        // Joined with a bare comma, the separator GetLotusUnids splits on.
        SetExtendedProperty(contact, propName, DotNet.join(",", res.toArray(new String[0])));
    }

    /**
     * Sets the proxy environment for the Google host, gets an OAuth2 credential from
     * GoogleAuthHelper, and builds a new ContactsService that uses it.
     */
    public static ContactsService getGoogleContService(Settings settings) throws EmailChangedException, IOException
    {
        NetworkingUtils.setProxyEnvironment(settings, "https://www.google.com/");

        Credential credential = GoogleAuthHelper.createServiceInitiator(settings, false, false, null);

        ContactsService googleContService = new ContactsService("ContactBridge.Mail");
        googleContService.setOAuth2Credentials(credential);

        return googleContService;

    }

    static abstract class MyHttpUrlConnectionSource implements HttpUrlConnectionSource
    {
        Settings _settings;

        MyHttpUrlConnectionSource(Settings settings)
        {
            _settings = settings;
        }
        HttpURLConnection _connection = null;
    }

/**
 * Inserts one contact per file, in list order, into the contacts feed URL that settings fills in.
 * Any exception stops the loop and propagates, so later files are not inserted; the current file's
 * reader is still closed.
 */
public static void RestoreContacts( ArrayList<String> files, Settings settings)  throws GeneralSecurityException,
                                                                                    IOException,
                                                                                    ServiceException,
                                                                                    EmailChangedException
{
    ContactsService srv = null;

    srv = getGoogleContService(settings);

    for(String path : files)
    {
        // Read in UTF-8, the encoding SaveContactToXmlMain writes and the file's XML header declares.
        InputStreamReader fr = new InputStreamReader(new FileInputStream(path), "UTF-8");
        try
        {
            ExtensionProfile ep = new ExtensionProfile();
            ep.addDeclarations(new ContactEntry());

            ContactEntry contact = ContactEntry.readEntry(new ParseSource(fr), ContactEntry.class, ep);

            srv.insert(settings.getFeedURL("https://www.google.com/m8/feeds/contacts/%s/full"), contact);
        }
        finally
        {
            fr.close();
        }
    }
}

/**
 * Writes the contact in UTF-8 as pretty-printed Atom XML with a header. The folder is created if
 * missing, but File.mkdir creates no missing parents and its result is not checked. Failures are
 * rethrown as RuntimeException.
 */
public static void SaveContactToXmlMain( ContactEntry contact, String fileName, String path)
                                            throws AweSyncException
{
    String tmpFileName = fileName;

    File f = new File(path);
    f.mkdir();

    int cnt = 0;

    // Pick the first file name that doesn't exist yet
    File fullPath;
    // Example: if abc.xml and abc_1.xml exist, abc_2.xml is used. A name taken by a directory
    // counts as free, because only isFile is tested.
    while(true)
    {
        fullPath = new File(path, tmpFileName + ".xml");

        if(fullPath.isFile())
        {
            tmpFileName = fileName + "_" + ++cnt;
        }
        else break;
    }

    OutputStreamWriter wr = null;

    try
    {
        wr = new OutputStreamWriter(new FileOutputStream(fullPath), "UTF-8");

        EnumSet<XmlWriter.WriterFlags> e = EnumSet.of(XmlWriter.WriterFlags.WRITE_HEADER,
                XmlWriter.WriterFlags.PRETTY_PRINT);

        XmlWriter w = new XmlWriter(wr, e, "utf-8");
        ExtensionProfile ep = new ExtensionProfile();
        ep.addDeclarations(contact);
        contact.generateAtom(w, ep);
        w.close();
        wr.close();
    }
    catch(Exception e)
    {
        throw new RuntimeException(e);
    }
    finally
    {
        // Closes again in case an exception left the writer open. A second close after success
        // does nothing, and errors are ignored so they can't replace the original exception.
        try
        {
            if (wr != null){wr.close();}
        }
        catch(Exception e0)
        {

        }
    }
}

/**
 * Names the backup after the last path segment of the contact ID. Example: "a/b/c7/" loses one
 * trailing slash and gives c7, while an ID with no slash is used whole. Runtime exceptions,
 * including one from a null ID, are logged and not rethrown.
 */
public static void SaveContactToXml( ContactEntry contact)
                                            throws AweSyncException
{                                
    String id = "";
    try
    {
        id = contact.getId().trim();
        int ind = id.lastIndexOf("/");


        if (ind == id.length() -1)
        {
            id = id.substring(0, id.length() - 1).trim();
            ind = id.lastIndexOf("/");
        }

        String fileName = ind < 0
                ? id
                : id.substring(ind + 1);

        // An ID ending in two slashes still leaves an empty name here and is skipped with a
        // warning.
        if (DotNet.StringIsNullOrEmpty(fileName))
        {
            _log.warn(String.format(Lang.Log_GHelperCantFindFileName, id));
            return;
        }

        String path = Settings.getBackupDirectoryPath("Contacts" +
                             Settings.getDirectoryDelimiter() +
                             "Google");
        SaveContactToXmlMain(contact, fileName, path);
    }
    catch (RuntimeException ex)
    {
        _log.warn(String.format(Lang.Log_GHelperCantBackupGCont, id, ex.getMessage()), ex);
    }
}

/**
 * Backs up a Notes document as a Google-format contact. A LotusContact wraps the document and
 * accepts a GoogleContactCreator, which fills an empty ContactEntry; that entry is saved under the
 * Lotus backup folder, named by the document's UNID. Every exception is logged, not thrown.
 */
public static void SaveContactToXml( Document lotusDoc, String replicaId,
                                     ContactsIndex index,
                                     GoogleGroupsEngine groups,
                                     Settings settings,
                                     LotusGroupsEngine lotusGroups,
                                     ContactsEngine contactsEngine)
{
    String fileName = "";
    try
    {
        fileName = lotusDoc.getUniversalID();

        LotusContact lotusContact = new LotusContact(lotusDoc, replicaId,
                false, index, null, settings, lotusGroups, contactsEngine);
        ContactEntry googleContact = new ContactEntry();
        GoogleContactCreator creator = new GoogleContactCreator(googleContact,
                false, null, lotusContact.Unid, null, settings);
        lotusContact.Accept(creator);

        SaveContactToXmlMain(googleContact, fileName, Settings.getBackupDirectoryPath(
                "Contacts" + Settings.getDirectoryDelimiter() + "Lotus"));
    }
    catch (Exception ex)
    {
        _log.warn("Can't back up the IBM Notes contact " + fileName + ": " + ex.getMessage(), ex);
    }
}

public static ContactsService CreateGoogleContactsService( Settings settings) throws IOException,
                                                                                    EmailChangedException
{
    return getGoogleContService(settings);
}

/**
 * Gathers the entries of every later page of a feed into its first page.
 */
public static <F extends BaseFeed<?, E>, E extends BaseEntry<?>> void AddNextPages(ContactsService service, F feed, Class<F> feedClass)
                throws IOException, ServiceException
{
    // Follows next links page by page until a page has none, and leaves the first feed's own next
    // link unchanged. A failing request throws after the earlier pages' entries have already been
    // added.
    for (F page = feed; page.getNextLink() != null; )
    {
        page = service.getFeed(new URL(page.getNextLink().getHref()), feedClass);
        feed.getEntries().addAll(page.getEntries());
    }
}

/**
 * Only logs the service and GData library versions at debug level.
 */
private static void InitService(ContactsService service, Settings settings)
                throws IOException, GeneralSecurityException, AuthenticationException {

    _log.debug("ContactsService version: " + service.getServiceVersion());
    _log.debug("GData version: " + ContactsService.getVersion().getVersionString());
}

/**
 * Logs the contact's Atom XML at debug level to the given logger. Exceptions are logged as a
 * warning, not thrown.
 */
public static void SaveXmlToLog(String msg, Logger log, ContactEntry contact)
{
    try
    {
        StringWriter s = new StringWriter();
        EnumSet<XmlWriter.WriterFlags> e = EnumSet.of(XmlWriter.WriterFlags.WRITE_HEADER,
                XmlWriter.WriterFlags.PRETTY_PRINT);

        XmlWriter w = new XmlWriter(s, e, "utf-8");
        contact.generateAtom(w, new ExtensionProfile());

        if (msg != null)
        {
            log.debug("------- " + msg);
        }
        // The StringWriter is logged through its toString, which holds the generated XML.
        log.debug(s);

    }
    catch (Exception e)
    {
        log.warn("Can't log XML", e);
    }
}

/**
 * Logs at most entryCnt contacts from the start of the list, each labeled with msg and the count
 * still left. Example: entryCnt 3 with five contacts logs three, labeled msg 2, msg 1 and msg 0. A
 * zero or negative count logs none.
 */
public static void SaveXmlToLog(String msg, Logger log, ArrayList<ContactEntry> contacts, int entryCnt)
{
    for (ContactEntry c : contacts)
    {
        if (entryCnt <= 0)
        {
            return;
        }
        entryCnt--;

        SaveXmlToLog(msg + " " + entryCnt, log, c);
    }
}
}
