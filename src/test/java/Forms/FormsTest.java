package Forms;

import Forms.Utils.GoogleAuthentication;

import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.IOUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import testsupport.StandIns;

/**
 * The start path and the settings dialog under a display (Xvfb), on a temporary data folder.
 * Modal dialogs are opened off the test thread and found through Window.getWindows().
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("user.home", Files.createTempDirectory("formstest").toString());
		StandIns.setEncryptionKey();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		closeAll();
	}

	@Test
	public void a_startShowsWizardUntilItRan() throws Exception {
		assertTrue("the data folder must be new", new Settings().isNewSettings());

		Thread main = startMain();
		click(waitFor(WizardMain.class), "Cancel");
		// Settings never saved: the main window opens the settings dialog.
		click(waitFor(SettingsForm.class), "Cancel");
		waitFor(MainForm.class);
		main.join(10000);
		closeAll();

		Settings settings = new Settings();
		settings.setIsWizardRan(true);
		settings.save();
		main = startMain();
		// The wizard would block the start thread.
		main.join(20000);
		assertFalse(main.isAlive());
		waitFor(MainForm.class);
		for (Window w : Window.getWindows())
			assertFalse(w.isShowing() && w instanceof WizardMain);
		closeAll();
	}

	@Test
	public void b_settingsFormLoadsAndSavesValues() throws Exception {
		Settings settings = new Settings();
		settings.setLotusPassword("secret");
		settings.setLotusIsLocalDb(true);
		settings.setDominoFilePath("mail/user.nsf");
		settings.setImapUser("user@example.com");
		settings.setGoogleOAuthUseDefault(true);
		settings.storeListOfGoogleFolders(new String[]{"Notes|Label_1"});
		settings.setGoogleMainFolder("Label_1");
		settings.setMinimizeOnStart(false);
		settings.cal.googleCalendarsAll.setStr("c1~$~Work~$~");
		settings.save();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SettingsForm form = new SettingsForm(null);
				form.pack();
				form.setVisible(true);
			}
		});
		final SettingsForm form = waitFor(SettingsForm.class);
		assertEquals("mail/user.nsf", form.txtLotusDatabasePath.getText());
		assertFalse(form.cbMinimizeOnStart.isSelected());
		assertEquals(1, form.lstCalGoogleCals.getModel().getSize());
		final Settings[] updated = new Settings[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				form.cbMinimizeOnStart.setSelected(true);
				form.fldCalLimitFrom.setText("30");
				try {
					updated[0] = form.getUpdatedSettings();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("30", updated[0].cal.limitFrom.getStr());
		click(form, "OK");
		for (int i = 0; i < 100 && form.isShowing(); i++)
			Thread.sleep(100);
		assertFalse("OK left the dialog open: " + showingTitles(), form.isShowing());
		assertTrue(new Settings().getMinimizeOnStart());
		// The folder was left as it was.
		assertFalse(new Settings().getNeedResetPrevStartDate());
	}

	@Test(timeout = 120000)
	public void c_wizardRunsToItsEnd() throws Exception {
		StandIns.newHome();
		StandIns.startGoogle();
		try {
			// Network and OAuth client as the README has them set before the first start.
			Settings settings = StandIns.settings();
			settings.setLotusPassword("");
			StandIns.signIn(settings);
			settings.save();

			Thread main = startMain();
			WizardMain wizard = waitFor(WizardMain.class);
			setText(find(wizard, JPasswordField.class), StandIns.NOTES_PASSWORD);
			click(wizard, "Verify");
			closeMessage("Successfully connected");
			click(wizard, "Next >");
			click(wizard, "Sign In");
			closeMessage("credentials are valid");
			click(wizard, "Next >");
			click(wizard, "Finish");
			waitFor(MainForm.class);
			main.join(20000);

			Settings saved = new Settings();
			assertTrue(saved.getIsWizardRan());
			assertEquals(StandIns.NOTES_PASSWORD, saved.getLotusPassword());
			assertEquals("IBM Notes", saved.getGoogleMainFolderTitle());
			assertFalse(saved.getGoogleMainFolder().equals(saved.getGoogleMainFolderTitle()));
		} finally {
			closeAll();
			StandIns.stop();
		}
	}

	@Test(timeout = 60000)
	public void d_refusedNotesPasswordIsNotSaved() throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SettingsForm form = new SettingsForm(null);
				form.pack();
				form.setVisible(true);
			}
		});
		final SettingsForm form = waitFor(SettingsForm.class);
		setText(form.txtLotusPassword, "");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				form.btnLotusVerifyPwd.doClick();
			}
		});
		closeMessage("");
		click(form, "OK");
		closeMessage("Please verify entered IBM Notes password.");
		assertTrue(form.isShowing());
		closeAll();
		assertEquals("secret", new Settings().getLotusPassword());
	}

	@Test(timeout = 120000)
	public void e_staleStoredCredentialSignsInAgain() throws Exception {
		StandIns.newHome();
		StandIns.startGoogle();
		try {
			final Settings settings = StandIns.settings();
			settings.setImapUser(StandIns.ACCOUNT);
			settings.save();
			// A stored credential whose access token the server no longer knows, with no refresh token.
			StoredCredential stale = new StoredCredential();
			stale.setAccessToken("ya29.stale");
			File store = new File(Settings.getDataDirectoryPath(), "OAuth");
			store.mkdirs();
			IOUtils.serialize(stale, new FileOutputStream(new File(store, settings.getGoogleClientIdActual() + "-" + StandIns.ACCOUNT + ".json")));

			MailsPusher pusher = StandIns.signIn(new Callable<MailsPusher>() {
				public MailsPusher call() throws Exception {
					return SettingsForm.getImapPusher(null, settings, null);
				}
			});
			assertTrue(pusher != null);
		} finally {
			StandIns.stop();
		}
	}

	@Test(timeout = 60000)
	public void f_clickAfterFinishedSignInStartsAgain() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		GoogleAuthentication auth = new GoogleAuthentication(null) {
			public Settings getSettings() {
				runs.incrementAndGet();
				return null;
			}
			protected MailsPusher getImapPusher(Settings settings) {
				return null;
			}
			protected void actionAfterAuthentication(MailsPusher mailsPusher) {
			}
			protected void handleException(Throwable ex) {
			}
		};
		auth.authenticate();
		while (runs.get() < 1)
			Thread.sleep(100);
		Thread.sleep(500);
		auth.authenticate();
		for (int i = 0; i < 50 && runs.get() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, runs.get());
	}

	private static void setText(final JPasswordField field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	/** Waits for a message box whose text contains the given part and clicks its OK button. */
	private static void closeMessage(String part) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w.isShowing() && w instanceof JDialog ? find((Container) w, JOptionPane.class) : null;
				if (pane != null && String.valueOf(pane.getMessage()).contains(part)) {
					click(pane, "OK");
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message " + part + "; showing: " + showingTitles());
	}

	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static Thread startMain() {
		Thread main = new Thread(new Runnable() {
			public void run() {
				try {
					// MainDialog is in the unnamed package.
					Class.forName("MainDialog").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		main.start();
		return main;
	}

	private static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			}
			Thread.sleep(100);
		}
		throw new AssertionError(type.getSimpleName() + " not shown; showing: " + showingTitles());
	}

	private static void click(Container container, String text) {
		final AbstractButton button = findButton(container, text);
		assertTrue("no button " + text, button != null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	private static AbstractButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton b = findButton((Container) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static String showingTitles() {
		StringBuilder titles = new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing())
				titles.append(w.getClass().getSimpleName()).append(' ');
		}
		return titles.toString();
	}

	/**
	 * Disposes every window and stops the main window's timers (auto sync, exit watcher).
	 */
	private static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					if (w instanceof MainForm) {
						for (Field f : MainForm.class.getDeclaredFields()) {
							if (f.getType() == Timer.class) {
								try {
									f.setAccessible(true);
									((Timer) f.get(w)).stop();
								} catch (IllegalAccessException e) {
									throw new RuntimeException(e);
								}
							}
						}
					}
					w.dispose();
				}
			}
		});
	}
}
