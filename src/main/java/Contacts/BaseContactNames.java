/*
 * Name section of a contact, one string per name part; MarkEmptyContact and toString read the
 * full, first and last names.
 */
package Contacts;

class BaseContactNames extends BaseVisitableContacts
{
    public String Prefix;
    public String Suffix;
    public String FullName;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String ShortName;

    public BaseContactNames(BaseContact parent)
    {
        _parent = parent;
    }

    void Accept(BaseVisitorContacts visitor)
    {
        visitor.Visit(this);
    }
}
