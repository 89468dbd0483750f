/*
 * Base for managers that add and remove contacts while keeping the shared ContactsIndex in step;
 * subclasses supply Add, and Remove deletes the contact and then drops its index entry.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import org.apache.log4j.Logger;

abstract class BaseContAddRemMgr
{
    private static Logger _log = Logger.getLogger("mainlogger");

    protected ContactsIndex _index;
    protected Settings _settings;

    protected BaseContAddRemMgr(ContactsIndex index, Settings settings)
    {
        _index = index;
        _settings = settings;
    }

    public abstract void Add(BaseContact firstContact) throws AweSyncException;

    public void Remove(BaseContact doc) throws AweSyncException
    {
        // Only if the removal has been successful; otherwise the index is left untouched
        if (doc.Remove())
            RemoveFromIndex(doc);
    }

    /**
     * Removes by Id when it is non-empty, otherwise by Unid; with both empty the index is left as
     * is.
     */
    private void RemoveFromIndex(BaseContact doc)
    {
        // remove from the index
        if (!DotNet.StringIsNullOrEmpty(doc.Id))
            _index.RemoveId(doc.Id);
        else if (!DotNet.StringIsNullOrEmpty(doc.Unid))
            _index.RemoveUnid(doc.Unid);
    }
}
