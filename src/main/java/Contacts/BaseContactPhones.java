/*
 * Phone section of a contact: a primary number plus numbers paired with their PhoneTypes kind; an
 * empty list counts toward MarkEmptyContact's empty test.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

class BaseContactPhones extends BaseVisitableContacts
{
    public String PrimaryPhone;
    public ArrayList<Map.Entry<PhoneTypes.Types, String>> Phones = new ArrayList<Map.Entry<PhoneTypes.Types, String>>();

    public BaseContactPhones(BaseContact parent)
    {
        _parent = parent;
    }

    void Accept(BaseVisitorContacts visitor)
    {
        visitor.Visit(this);
    }
}
