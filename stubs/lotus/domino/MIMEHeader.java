// Stand-in for the Notes client API (lotus.domino.MIMEHeader of Notes.jar).
package lotus.domino;

/**
 * One header of a MIME entity. For the Content-* headers the value alone is the part before the
 * first ";", the parameters follow it.
 */
public class MIMEHeader extends Base {

	private final String _name;
	private final String _valueAndParams;

	MIMEHeader(String name, String valueAndParams) {
		_name = name;
		_valueAndParams = valueAndParams.trim();
	}

	public String getHeaderName() throws NotesException {
		return _name;
	}

	public String getHeaderVal() throws NotesException {
		int ind = _valueAndParams.indexOf(';');
		return (_name.toLowerCase().startsWith("content-") && ind >= 0) ? _valueAndParams.substring(0, ind).trim() : _valueAndParams;
	}

	public String getHeaderValAndParams() throws NotesException {
		return _valueAndParams;
	}
}
