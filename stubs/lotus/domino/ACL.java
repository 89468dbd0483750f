// Stand-in for the Notes client API (lotus.domino.ACL of Notes.jar).
package lotus.domino;

/**
 * The part of a database's access control list the project reads.
 */
public class ACL extends Base {

	public static final int LEVEL_READER = 2;
	public static final int LEVEL_AUTHOR = 3;
	public static final int LEVEL_MANAGER = 6;

	private final boolean _uniformAccess;

	ACL(boolean uniformAccess) {
		_uniformAccess = uniformAccess;
	}

	public boolean isUniformAccess() throws NotesException {
		return _uniformAccess;
	}
}
