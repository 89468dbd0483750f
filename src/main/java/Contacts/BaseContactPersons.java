/*
 * Related-people section of a contact: manager, assistant, children and other people as lists of
 * strings, with a single spouse string; Accept passes it to the visitor's persons overload.
 */
package Contacts;

import java.util.ArrayList;

class BaseContactPersons extends BaseVisitableContacts
{
    public ArrayList<String> Manager = new ArrayList<String>();
    public ArrayList<String> Assistant = new ArrayList<String>();
    public String Spouse;
    public ArrayList<String> Children = new ArrayList<String>();
    public ArrayList<String> Others = new ArrayList<String>();

    public BaseContactPersons(BaseContact parent)
    {
        _parent = parent;
    }

    void Accept(BaseVisitorContacts visitor)
    {
        visitor.Visit(this);
    }
}
