/*
 * Date section of a contact: an optional birthday plus further dates, each paired with a string
 * key; Accept hands it to the visitor's date overload.
 */
package Contacts;

import com.google.gdata.data.DateTime;

import java.util.ArrayList;
import java.util.Map;

class BaseContactDates extends BaseVisitableContacts
{
    public DateTime Birthday;
    public ArrayList<Map.Entry<String, DateTime>> Dates = new ArrayList<>();

    public BaseContactDates(BaseContact parent)
    {
        _parent = parent;
    }

    void Accept(BaseVisitorContacts visitor)
    {
        visitor.Visit(this);
    }
}
