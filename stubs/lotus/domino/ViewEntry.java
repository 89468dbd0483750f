// Stand-in for the Notes client API (lotus.domino.ViewEntry of Notes.jar).
package lotus.domino;

/**
 * A document entry of a view navigator.
 */
public class ViewEntry extends Base {

	private final String _unid;
	final int _position;

	ViewEntry(String unid, int position) {
		_unid = unid;
		_position = position;
	}

	public String getUniversalID() throws NotesException {
		return _unid;
	}
}
