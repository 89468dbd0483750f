/*
 * Abstract contact used on both sides of the sync, holding identity strings, a document type, skip
 * and read-only flags, timestamps and seven section objects. Accept walks a visitor over the
 * sections in a fixed order, names first and others last; SyncMain uses this with a
 * ContactsUpdater to copy one contact into another. The sections are not created here, so a
 * subclass must assign all seven before Accept, MarkEmptyContact or toString runs.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Utils.Exceptions.AweSyncException;

import com.google.gdata.data.DateTime;

import java.util.Date;

/**
 * DocType starts as NotSet, and both times start at the epoch until they are loaded.
 */
abstract class BaseContact extends BaseVisitableContacts
{
    public String Id;
    public String Unid;
    public String SelfUri;

    public DotNet.DocType DocType = DotNet.DocType.NotSet;

    boolean SkipContactByEmptyName = false;
    boolean IsReadOnly = false;

    DateTime ModifiedTime = new DateTime(0);
    Date LastSyncTime = new Date(0);

    BaseContactNames Names;
    BaseContactEmails Emails;

    BaseContactPostAddr PostAddress;
    BaseContactPhones Phones;
    BaseContactDates Dates;
    BaseContactPersons Persons;
    BaseContactOthers Others;

    /**
     * Only ever sets the skip flag, never clears it; emails are not checked, so a contact with
     * nothing but an email is still marked when skip-empty is on.
     */
    protected void MarkEmptyContact(Settings settings)
    {
        if (settings.getContSkipEmpty()
                && DotNet.StringIsNullOrEmpty(this.Names.FullName) && DotNet.StringIsNullOrEmpty(this.Names.FirstName) && DotNet.StringIsNullOrEmpty(this.Names.LastName)
                && DotNet.StringIsNullOrEmpty(this.Others.CompanyName)
                && this.Phones.Phones.isEmpty()
                && this.PostAddress.AddrList.isEmpty())
            SkipContactByEmptyName = true;
    }

    public abstract boolean Remove() throws AweSyncException;
    public abstract void Update();

    protected void Accept(BaseVisitorContacts visitor)
    {
        this.Names.Accept(visitor);
        this.Emails.Accept(visitor);
        this.PostAddress.Accept(visitor);
        this.Phones.Accept(visitor);
        this.Dates.Accept(visitor);
        this.Persons.Accept(visitor);
        this.Others.Accept(visitor);
    }

    @Override
    public String toString()
    {
        // Example: first name Ann, last name Lee and first email E give "Ann Lee (E)"; no names
        // and email E give just E.
        String res = "";
        if (DotNet.StringIsNullOrEmpty(this.Names.FirstName) && DotNet.StringIsNullOrEmpty(this.Names.LastName))
        {
            if (!DotNet.StringIsNullOrEmpty(this.Names.FullName))
                res = this.Names.FullName;
        }
        else
            res = (this.Names.FirstName + " " + this.Names.LastName).trim();

        if (Emails.Emails.size() > 0)
        {
            res = DotNet.StringIsNullOrEmpty(res) ? this.Emails.Emails.get(0).getValue() : res + " (" + this.Emails.Emails.get(0).getValue() + ")";
        }

        return res;
    }
}
