/*
 * Reads the manager, assistant, spouse, children and extra-person items of a Lotus contact.
 * Manager, Assistant and Spouse are converted to abbreviated Notes names, keeping every value for
 * Manager and Assistant. Children and GoogleExtraPersons are passed as whole vectors to
 * FixStringBeforeGoogle.
 */
package Contacts;

import Utils.LotusHelper;

import java.util.ArrayList;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

class LotusContactPersons extends BaseContactPersons {
    private final Document _lotusDoc;
    public LotusContactPersons(Document lotusDoc, LotusContact parent) throws NotesException {
        super(parent);
        _lotusDoc = lotusDoc;
        Manager = getAbrNames(_lotusDoc.getItemValue("Manager"));
        Assistant = getAbrNames(_lotusDoc.getItemValue("Assistant"));
        Spouse = getAbrName(_lotusDoc.getItemValueString("Spouse"));
        Children = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValue("Children"), "");
        Others = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValue("GoogleExtraPersons"), "");
    }

    private ArrayList<String> getAbrNames(Vector<String> src) throws NotesException {
        // Each call fetches a session and builds a Name per value. getAbbreviated turns a
        // canonical name such as "CN=Ann Lee/O=Org" into "Ann Lee/Org" before cleaning.
        Session s = LotusHelper.getSession("", null);
        ArrayList<String> res = new ArrayList<>();
        for(String name: src) {
            Name n = s.createName(name);
            res.add(DotNet.FixStringBeforeGoogle(n.getAbbreviated(), ""));

        }
        return res;
    }

    private String getAbrName(String src) throws NotesException {
        Session s = LotusHelper.getSession("", null);
        Name n = s.createName(src);
        return DotNet.FixStringBeforeGoogle(n.getAbbreviated(), "");
    }
}
