// Stand-in for the Notes client API (lotus.domino.Stream of Notes.jar).
package lotus.domino;

import java.io.File;

/**
 * A stream on a file, as DxlImporter reads it.
 */
public class Stream extends Base {

	private File _file = null;

	File getFile() {
		return _file;
	}

	public boolean open(String pathName) throws NotesException {
		_file = new File(pathName);
		return true;
	}

	public void close() throws NotesException {
		_file = null;
	}
}
