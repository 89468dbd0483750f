// Stand-in for the Notes client API (lotus.domino.EmbeddedObject of Notes.jar).
package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * An attached file: {@code <file name=>} with its data base64-encoded in {@code <filedata>}.
 */
public class EmbeddedObject extends Base {

	private final Element _file;

	EmbeddedObject(Element file) {
		_file = file;
	}

	byte[] getBytes() throws NotesException {
		Element data = Dxl.child(_file, "filedata");
		if (data == null) {
			throw new NotesException(NotesError.DXL_PARSE, "Cannot extract objects or objectlinks: no data for " + getName());
		}
		return java.util.Base64.getMimeDecoder().decode(data.getTextContent().trim());
	}

	public String getName() throws NotesException {
		return _file.getAttribute("name");
	}

	public InputStream getInputStream() throws NotesException {
		return new ByteArrayInputStream(getBytes());
	}
}
