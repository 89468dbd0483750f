/*
 * Remaining contact data: groups, web sites, job and company details, a comment, custom field
 * pairs and photo etags. Groups is a TreeMap, so group names are unique, case-sensitive and
 * iterate in sorted order; IsCategValidForSync treats an empty system id as an ordinary named
 * group.
 */
package Contacts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

class BaseContactOthers extends BaseVisitableContacts
{
    // <group name, system group id>
    public AbstractMap<String, String> Groups = new TreeMap<String, String>();
    public ArrayList<Map.Entry<String, String>> Sites = new ArrayList<Map.Entry<String, String>>();
    public String JobTitle;
    public String CompanyName;
    public String Department;
    public String Location;
    public String Comment;
    // key = custom field
    // value = value
    public ArrayList<Map.Entry<String, String>> Customs = new ArrayList<Map.Entry<String, String>>();
    public String PhotoEtag  = null;
    public String PhotoEtagPrev = null;

    public BaseContactOthers(BaseContact parent)
    {
        _parent = parent;
    }

    void Accept(BaseVisitorContacts visitor)
    {
        visitor.Visit(this);
    }
}
