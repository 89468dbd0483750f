/*
 * Email section of a contact: a primary address and a list pairing each address with its
 * EmailTypes kind, next to the earlier list; Accept passes the section to the visitor's email
 * overload.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

class BaseContactEmails extends BaseVisitableContacts
{
    public String PrimaryEmail;

    public ArrayList<Map.Entry<EmailTypes.Types, String>> Emails = new ArrayList<>();
    // Email addresses previously saved in the destination (Google / Lotus)
    public ArrayList<Map.Entry<EmailTypes.Types, String>> EmailsPrev  = new ArrayList<>();

    public BaseContactEmails(BaseContact parent)
    {
        _parent = parent;
    }

    void Accept(BaseVisitorContacts visitor)
    {
        visitor.Visit(this);
    }
}
