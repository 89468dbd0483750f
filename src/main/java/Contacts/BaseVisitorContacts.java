/*
 * Visitor with an empty Visit for each contact section; subclasses override only the sections they
 * handle, and each section's Accept selects the overload by its own type.
 */
package Contacts;

public class BaseVisitorContacts
{
    public void Visit(BaseContact acceptor) {}

    public void Visit(BaseContactNames acceptor) {}

    public void Visit(BaseContactEmails acceptor) {}

    public void Visit(BaseContactPostAddr acceptor) {}

    public void Visit(BaseContactPhones acceptor) {}

    public void Visit(BaseContactDates acceptor) {}

    public void Visit(BaseContactPersons acceptor) {}

    public void Visit(BaseContactOthers acceptor) {}
}
