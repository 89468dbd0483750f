/*
 * Checks that MainForm.lockInstance refuses a second holder of the same home folder. The test runs
 * this class's main in a child JVM whose user.home is a fresh temp folder, reads the true it
 * prints, then points its own user.home there and expects false.
 */
package Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class LockInstanceTest {

	/** The first instance, in a process of its own: takes the lock of the data folder and waits. */
	public static void main(String[] args) throws Exception {
		System.out.println(MainForm.lockInstance(args));
		Thread.sleep(60000);
	}

	@Test
	public void secondInstanceDoesNotGetTheLock() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + home, LockInstanceTest.class.getName()).start();
		String prevHome = System.getProperty("user.home");
		try {
			// readLine blocks until the child has printed its lock result, so the second attempt
			// below always comes after the child took the lock.
			assertEquals("true", new BufferedReader(new InputStreamReader(first.getInputStream())).readLine());
			System.setProperty("user.home", home.getPath());
			assertFalse(MainForm.lockInstance(new String[0]));
		} finally {
			System.setProperty("user.home", prevHome);
			first.destroy();
		}
	}
}
