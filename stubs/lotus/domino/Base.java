// Stand-in for the Notes client API (lotus.domino, Notes.jar): common base of the stand-in objects.
package lotus.domino;

/**
 * The stand-in keeps no native handles, so recycling only marks the object as released.
 */
abstract class Base {

	boolean _recycled = false;

	public void recycle() throws NotesException {
		_recycled = true;
	}
}
