// Stand-in for the Notes client API (lotus.domino.ACL of Notes.jar).
package lotus.domino;

/**
 * The part of a database's access control list the project reads.
 */
public class ACL extends Base {

	private final boolean _uniformAccess;

	ACL(boolean uniformAccess) {
		_uniformAccess = uniformAccess;
	}

	public boolean isUniformAccess() throws NotesException {
		return _uniformAccess;
	}
}
