// Stand-in for the Notes client API (lotus.domino.NoteCollection of Notes.jar).
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Note ids of a database's folder design notes, once they are selected (the program creates the
 * collection without the select-all flag and selects the folders).
 */
public class NoteCollection extends Base {

	private final Database _db;
	private boolean _selectFolders = false;
	private final List<String> _ids = new ArrayList<String>();

	NoteCollection(Database db) {
		_db = db;
	}

	public void setSelectFolders(boolean flag) throws NotesException {
		_selectFolders = flag;
	}

	public void buildCollection() throws NotesException {
		_ids.clear();
		for (Element note : Dxl.children(_db.nsf().root(), null)) {
			if (_selectFolders && note.getNodeName().equals("folder")) {
				_ids.add(NsfFile.noteId(note));
			}
		}
	}

	public int getCount() throws NotesException {
		return _ids.size();
	}

	/** "" when the collection is empty. */
	public String getFirstNoteID() throws NotesException {
		return _ids.isEmpty() ? "" : _ids.get(0);
	}

	/** "" after the last note. */
	public String getNextNoteID(String noteId) throws NotesException {
		int ind = _ids.indexOf(noteId);
		return (ind >= 0 && ind + 1 < _ids.size()) ? _ids.get(ind + 1) : "";
	}
}
