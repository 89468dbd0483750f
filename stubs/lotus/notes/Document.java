// Stand-in for the Notes client API (lotus.notes.Document of Notes.jar). Only Contacts/Address.java
// names this type, in the signature of a method nobody calls, so it has no members.
package lotus.notes;

public class Document {
}
