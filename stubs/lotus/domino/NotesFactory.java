// Stand-in for the Notes client API (lotus.domino.NotesFactory of Notes.jar).
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Opens a session on a Notes data folder: the folder named by the system property notes.datadir,
 * else {@code <user.home>/lotus/notes/data}. The folder holds notes.ini, the user's ID file (named
 * by the notes.ini entry KeyFilename, default user.id) and the databases. The stand-in's ID file is
 * a properties file with UserName (canonical name) and Password (empty: the ID has no password).
 */
public class NotesFactory {

	public static Session createSessionWithFullAccess(String password) throws NotesException {
		String dirProp = System.getProperty("notes.datadir");
		File dataDir = (dirProp != null && dirProp.trim().length() > 0) ? new File(dirProp.trim())
				: new File(new File(new File(new File(System.getProperty("user.home")), "lotus"), "notes"), "data");

		File iniFile = new File(dataDir, "notes.ini");
		if (!iniFile.isFile()) {
			throw new NotesException(NotesError.NO_DATA_FOLDER, "Notes initialization failed: " + iniFile + " not found");
		}
		NotesIni ini = new NotesIni(iniFile);

		String keyFile = ini.get("KeyFilename");
		File idFile = new File(keyFile.length() > 0 ? keyFile : "user.id");
		if (!idFile.isAbsolute()) {
			idFile = new File(dataDir, keyFile.length() > 0 ? keyFile : "user.id");
		}
		Properties id = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(idFile);
			id.load(in);
		} catch (IOException ex) {
			throw new NotesException(NotesError.FILE_NOT_FOUND, "Cannot open the ID file " + idFile + ": " + ex.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}

		// The project recognises a wrong ID password by this text in the error (SettingsForm).
		// Without a password Notes would prompt; the stand-in cannot prompt, so it fails the same way.
		String idPassword = id.getProperty("Password", "");
		if (idPassword.length() > 0 && !idPassword.equals(password)) {
			throw new NotesException(NotesError.WRONG_PASSWORD,
					"Wrong Password. (CS_WRITE_DISABLE_IMPLICIT_SCHEDULING)");
		}

		return new Session(dataDir, ini, id.getProperty("UserName", "").trim());
	}
}
