// Stand-in for the Notes client API (lotus.domino.DocumentCollection of Notes.jar).
package lotus.domino;

import java.util.List;

/**
 * Documents found by a search, in file order, walked with a cursor. A document deleted since the
 * search is skipped.
 */
public class DocumentCollection extends Base {

	private final Database _db;
	private final List<String> _unids;
	private int _cursor = -1;

	DocumentCollection(Database db, List<String> unids) {
		_db = db;
		_unids = unids;
	}

	public int getCount() throws NotesException {
		return _unids.size();
	}

	public Document getLastDocument() throws NotesException {
		_cursor = _unids.size();
		return getPrevDocument();
	}

	public Document getPrevDocument() throws NotesException {
		while (--_cursor >= 0) {
			if (_db.nsf().findByUnid(_unids.get(_cursor)) != null) {
				return _db.getDocumentByUNID(_unids.get(_cursor));
			}
		}
		_cursor = -1;
		return null;
	}
}
