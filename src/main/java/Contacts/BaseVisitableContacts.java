/*
 * Common base for contact sections; each section constructor stores its owning contact in _parent.
 */
package Contacts;

public class BaseVisitableContacts
{
    protected BaseVisitableContacts _parent = null;
    public BaseVisitableContacts Parent;

    private void Accept(BaseVisitorContacts visitor)
    {
    }
}
