// Stand-in for the Notes client API (lotus.domino.ViewNavigator of Notes.jar).
package lotus.domino;

import java.util.List;

/**
 * Walks the documents a view held when the navigator was created.
 */
public class ViewNavigator extends Base {

	private final List<String> _unids;

	ViewNavigator(List<String> unids) {
		_unids = unids;
	}

	public ViewEntry getFirst() throws NotesException {
		return _unids.isEmpty() ? null : new ViewEntry(_unids.get(0), 0);
	}

	public ViewEntry getNext(ViewEntry entry) throws NotesException {
		int next = entry._position + 1;
		return next < _unids.size() ? new ViewEntry(_unids.get(next), next) : null;
	}
}
