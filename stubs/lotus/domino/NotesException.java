// Stand-in for the Notes client API (lotus.domino.NotesException of Notes.jar).
package lotus.domino;

/**
 * Error raised by the stand-in Notes API: a numeric id and a text, as the project reads them.
 */
public class NotesException extends Exception {

	public int id;
	public String text;

	public NotesException(int id, String text) {
		super(text);
		this.id = id;
		this.text = text;
	}

	@Override
	public String getMessage() {
		return text;
	}
}
