// Stand-in for the Notes client API (lotus.domino, Notes.jar): error ids the stand-in raises.
package lotus.domino;

/**
 * Ids of the NotesExceptions the stand-in throws. NOTES_ERR_BAD_UNID is the id the project checks for
 * an unknown universal id; the others are the stand-in's own.
 */
public final class NotesError {

	public static final int NOTES_ERR_BAD_UNID = 4091;
	static final int WRONG_PASSWORD = 4063;
	static final int NO_DATA_FOLDER = 4040;
	static final int FILE_NOT_FOUND = 4005;
	static final int FILE_IO = 4002;
	static final int DXL_PARSE = 4515;
	static final int FORMULA = 4100;
	static final int FOLDER_NOT_FOUND = 4366;
	static final int NOTE_DELETED = 4376;
	static final int MIME = 4800;
	static final int INVALID_ARGUMENT = 4000;

	private NotesError() {
	}
}
