// Stand-in for the Notes client API (lotus.domino.ViewEntryCollection of Notes.jar).
package lotus.domino;

/**
 * The entries of a view, as far as the project uses them: their number.
 */
public class ViewEntryCollection extends Base {

	private final int _count;

	ViewEntryCollection(int count) {
		_count = count;
	}

	public int getCount() throws NotesException {
		return _count;
	}
}
