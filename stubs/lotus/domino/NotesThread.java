// Stand-in for the Notes client API (lotus.domino.NotesThread of Notes.jar).
package lotus.domino;

/**
 * The stand-in needs no per-thread initialisation of a native client, so both calls do nothing.
 */
public class NotesThread {

	public static void sinitThread() {
	}

	public static void stermThread() {
	}
}
