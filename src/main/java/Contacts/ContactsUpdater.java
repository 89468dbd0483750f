/*
 * A visitor that overwrites each section of the target contact with the values from the section
 * being visited. Each Visit handles one section, so a caller updates the whole contact by sending
 * the visitor to every section. Lists and maps are put into new collections, so the target does
 * not share the source's containers, though the elements are shared. A null list or map in the
 * acceptor makes these copies throw NullPointerException.
 */
package Contacts;

import java.util.ArrayList;
import java.util.HashMap;

class ContactsUpdater extends BaseVisitorContacts
  {
    /**
     * The contact being written to; the visited sections are the source.
     */
    private BaseContact _doc;

    public ContactsUpdater(BaseContact doc)
      {
        _doc = doc;
      }

    @Override
    public void Visit(BaseContactNames acceptor)
      {
        _doc.Names.Prefix = acceptor.Prefix;
        _doc.Names.Suffix = acceptor.Suffix;
        _doc.Names.FullName = acceptor.FullName;
        _doc.Names.FirstName = acceptor.FirstName;
        _doc.Names.MiddleName = acceptor.MiddleName;
        _doc.Names.LastName = acceptor.LastName;
        _doc.Names.ShortName = acceptor.ShortName;
      }

    @Override
    public void Visit(BaseContactEmails acceptor)
      {
        _doc.Emails.PrimaryEmail = acceptor.PrimaryEmail;

        // Keep the previous emails list before replacing it
        _doc.Emails.EmailsPrev = _doc.Emails.Emails;
        _doc.Emails.Emails = new ArrayList<>(acceptor.Emails);
      }

    @Override
    public void Visit(BaseContactPostAddr acceptor)
      {
        _doc.PostAddress.AddrList = new ArrayList<>(acceptor.AddrList);
      }

    @Override
    public void Visit(BaseContactPhones acceptor)
      {
        _doc.Phones.PrimaryPhone = acceptor.PrimaryPhone;
        _doc.Phones.Phones = new ArrayList<>(acceptor.Phones);
      }

    @Override
    public void Visit(BaseContactDates acceptor)
      {
        _doc.Dates.Birthday = acceptor.Birthday;
        _doc.Dates.Dates = acceptor.Dates;
      }

    @Override
    public void Visit(BaseContactPersons acceptor)
      {
        _doc.Persons.Manager = new ArrayList<String>(acceptor.Manager);
        _doc.Persons.Assistant = new ArrayList<String>(acceptor.Assistant);
        _doc.Persons.Spouse = acceptor.Spouse;
        _doc.Persons.Children = new ArrayList<String>(acceptor.Children);
        _doc.Persons.Others = new ArrayList<String>(acceptor.Others);
      }

    @Override
    public void Visit(BaseContactOthers acceptor)
      {
        // The groups map is copied too, so changes to the target's groups do not affect the
        // source.
        _doc.Others.Groups = new HashMap<String, String>(acceptor.Groups);
        _doc.Others.Sites = new ArrayList<>(acceptor.Sites);
        _doc.Others.JobTitle = acceptor.JobTitle;
        _doc.Others.CompanyName = acceptor.CompanyName;
        _doc.Others.Comment = acceptor.Comment;
        _doc.Others.Department = acceptor.Department;
        _doc.Others.Location = acceptor.Location;
        _doc.Others.Customs = new ArrayList<>(acceptor.Customs);
      }
  }
