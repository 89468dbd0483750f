/*
 * Postal-address section of a contact: a list of addresses, each paired with its kind, so one kind
 * may appear more than once.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

class BaseContactPostAddr extends BaseVisitableContacts
{
    public ArrayList<Map.Entry<DotNet.AddressType, Address>> AddrList = new ArrayList<Map.Entry<DotNet.AddressType, Address>>();

    public BaseContactPostAddr(BaseContact parent)
    {
        _parent = parent;
    }

    public void Accept(BaseVisitorContacts visitor)
    {
        visitor.Visit(this);
    }
}
