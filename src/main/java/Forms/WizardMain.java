/*
 * First-run setup shown as three cards in one window, moved through with Back and Next and closed
 * by Finish or Cancel. STEPS names the cards in order, and _step holds the index of the card on
 * screen. showStep is the only method that changes _step, and it also sets which buttons work and
 * which one is the default. Next leaves the first card only after verifyLotusPassword has logged
 * in with the exact text now in the password field. The Google sign-in runs through a
 * GoogleAuthentication subclass kept in _authenticator, and Finish turns the chosen folder title
 * into its id, marks the wizard as run, saves and closes through onCancel.
 */
package Forms;

import Forms.Subforms.ModalDialog;
import Forms.Utils.GoogleAuthentication;

import Syncronization.JavaMailUtils;
import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;

import Utils.LotusHelper;
import Utils.StringUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * First-run wizard: IBM Notes ID password, Google account and the Google folder for IBM Notes
 * emails, then the trial/activation state. Finish records that the wizard ran and saves the
 * settings.
 */
public class WizardMain extends ModalDialog {
	private static Logger _logger = Logger.getLogger("mainlogger");

	/**
	 * Card names in step order. The same strings add the cards and select them, and the array
	 * length decides when Next gives way to Finish.
	 */
	private static final String[] STEPS = new String[]{"notes", "google", "activation"};

	private JPanel contentPane;
	private JPanel stepsPanel;
	private JButton btnBack;
	private JButton btnNext;
	private JButton btnFinish;
	private JButton buttonCancel;
	private JPasswordField txtLotusPassword;
	private JButton btnLotusVerifyPwd;
	private JLabel lblLotusUsername;
	private JTextField txtImapUsername;
	private JButton btnGoogleSignIn;
	private JComboBox txtImapListOfFolders;
	private JLabel lblActivationDescription;
	private JTextField txtActivationCode;
	private JTextField txtSerialKey;
	private JButton btnActivateSerialKey;
	private JButton btnBuy;

	private Settings _settings;
	/**
	 * Index into STEPS of the card on screen.
	 */
	private int _step = 0;
	/**
	 * Last password that logged in, or null after a failed check. Next compares the field's
	 * current text with it, so editing the password after a successful check means checking again.
	 */
	private String _verifiedLotusPassword = null;
	/**
	 * The pending sign-in, or null. A click on the sign-in button while it is set stops the
	 * sign-in instead of starting another.
	 */
	private GoogleAuthentication _authenticator;

	/**
	 * Shows the wizard and returns when it is closed.
	 */
	public static void showWizard(Settings settings, MainForm mainForm) {
		// Constructed with no owner, so the wizard is a top-level window.
		WizardMain wizard = new WizardMain(settings);
		// Handed to the main form before setVisible(true). That call blocks here until the modal
		// wizard closes, so the main form knows the window for the whole time it is open.
		mainForm.setWizardWindow(wizard);
		// pack runs first so the size is known; setLocationRelativeTo(null) then centres the
		// window on the screen.
		wizard.pack();
		wizard.setLocationRelativeTo(null);
		wizard.setVisible(true);
	}

	private WizardMain(Settings settings) {
		super(null, "Setup Wizard");
		_settings = settings;

		// Builds every component; the fields used below are null until it has run.
		$$$setupUI$$$();

		setContentPane(contentPane);
		setModal(true);
		setIconImages(SettingsForm.getFormIcons());

		// The fields start from the stored settings, so running the wizard again shows the earlier
		// answers.
		txtImapUsername.setText(settings.getImapUser());
		txtSerialKey.setText(settings.getSerialKey().trim());
		try {
			// A failure reading the folder list is only logged, which leaves the combo empty or
			// partly filled. The main folder is selected by its title. A non-editable combo
			// ignores a value it does not contain, and that is what happens when the stored id has
			// no entry and the title lookup returns the id itself.
			SettingsForm.pushListOfFoldersToField(settings.getListOfGoogleFolders(), null, txtImapListOfFolders);
			txtImapListOfFolders.setSelectedItem(settings.getGoogleMainFolderTitle());
		} catch (Exception ex) {
			_logger.warn(StringUtils.getErrorMessage(ex), ex);
		}
		// Shows the first card together with the button states and default button that match it.
		showStep(0);

		btnLotusVerifyPwd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyLotusPassword();
			}
		});

		btnGoogleSignIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signInGoogle();
			}
		});

		btnActivateSerialKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The activation fields are refreshed only when activate reports success.
				if (SettingsForm.activate(_settings, WizardMain.this, txtSerialKey))
					refreshActivationFields();
			}
		});

		btnBuy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SettingsForm.clickBuyButton();
			}
		});

		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Back needs no bounds check: showStep disables it on the first card, so the index
				// never drops below zero.
				showStep(_step - 1);
			}
		});

		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onNext();
			}
		});

		btnFinish.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFinish();
			}
		});

		// Cancel, the cross and ESCAPE call onCancel()
		cancelOnCloseAndEscape(contentPane, buttonCancel, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
	}

	private void showStep(int step) {
		// Example with three steps: step 0 disables Back and Finish and makes Next the default.
		// Step 2 enables Back and Finish, disables Next and makes Enter press Finish.
		_step = step;
		((CardLayout) stepsPanel.getLayout()).show(stepsPanel, STEPS[step]);
		btnBack.setEnabled(step > 0);
		btnNext.setEnabled(step < STEPS.length - 1);
		btnFinish.setEnabled(step == STEPS.length - 1);
		getRootPane().setDefaultButton(step < STEPS.length - 1 ? btnNext : btnFinish);
		// The licence state is reread on each visit to the activation card, so it reflects an
		// activation done on this visit or an earlier one.
		if (STEPS[step].equals("activation"))
			refreshActivationFields();
	}

	private void onNext() {
		// The IBM Notes password must be verified before going on; the Google step may be left
		// without signing in.
		if (_step == 0 && !new String(txtLotusPassword.getPassword()).equals(_verifiedLotusPassword)) {
			JOptionPane.showMessageDialog(this, "Please verify entered IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			txtLotusPassword.requestFocus();
			return;
		}
		// Only the first card has a gate; every other card steps forward directly.
		showStep(_step + 1);
	}

	/**
	 * Logs in to IBM Notes with the password, which stores the Notes user names in the settings,
	 * and fills the mail database location from the Notes defaults when none is set.
	 */
	private void verifyLotusPassword() {
		String lotusPassword = new String(txtLotusPassword.getPassword());
		// The helper's session is recycled before the login and again in finally, whichever way
		// the block below ends.
		LotusHelper.recycleSession(false);
		Session session = SettingsForm.verifyLotusNotesPassword(this, _settings, lotusPassword, true);
		// A null session means the login failed, so the remembered password is cleared and Next
		// stays blocked.
		if (session == null) {
			_verifiedLotusPassword = null;
			txtLotusPassword.requestFocus();
			return;
		}
		try {
			// The Notes defaults fill in the mail database location only when none is set, so a
			// location chosen earlier is kept.
			if (StringUtils.isNullOrEmpty(_settings.getDominoFilePath())) {
				LotusHelper.DefaultLotusSettings defLotus = LotusHelper.getDefaultLotusSettings(session);
				// A mail database that is not on a server is recorded as local.
				_settings.setLotusIsLocalDb(!defLotus.isMailDbOnServer());
				_settings.setDominoServer(defLotus.getMailDbServer());
				_settings.setDominoFilePath(defLotus.getMailDbPath());
			}
			// The password is stored and remembered only after the defaults were applied without
			// error. If anything above throws, the error is shown and _verifiedLotusPassword keeps
			// its earlier value.
			_settings.setLotusPassword(lotusPassword);
			_verifiedLotusPassword = lotusPassword;
			lblLotusUsername.setText("IBM Notes user: " + _settings.getNotesUserAbbrviated());
		} catch (Exception ex) {
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
		} finally {
			LotusHelper.recycleSession(false);
		}
	}

	/**
	 * Signs in to Google in the browser and loads the list of Google folders. A second click
	 * while it runs stops it.
	 */
	private void signInGoogle() {
		// A second click while a sign-in is pending stops it and clears the field, so the next
		// click starts afresh.
		if (_authenticator != null) {
			_authenticator.stop();
			_authenticator = null;
			return;
		}
		try {
			// The typed email, trimmed, goes into the settings before they are saved for the
			// sign-in.
			_settings.setImapUser(txtImapUsername.getText().trim());
			// The sign-in builds a Synchronizer, which refuses settings that were never saved.
			_settings.save();
		} catch (Exception ex) {
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
			// A save failure stops here, before any sign-in is started.
			return;
		}

		_authenticator = new GoogleAuthentication(btnGoogleSignIn) {
			@Override
			public Settings getSettings() {
				return _settings;
			}

			@Override
			protected void handleException(Throwable ex) {
				JOptionPane.showMessageDialog(WizardMain.this, "Cannot validate credentials.\n" + StringUtils.getErrorMessage(ex),
						"Error", JOptionPane.ERROR_MESSAGE, null);
				// Cleared on failure, so the next click starts a new sign-in rather than trying to
				// stop this one.
				_authenticator = null;
			}

			@Override
			protected MailsPusher getImapPusher(Settings settings) throws Exception {
				return SettingsForm.getImapPusher(WizardMain.this, settings, null);
			}

			@Override
			protected void actionAfterAuthentication(MailsPusher mailsPusher) {
				try {
					// Cleared before the folder update, so the next click starts a new sign-in
					// even if that update throws.
					_authenticator = null;
					// The main folder is created in Google when it is missing.
					SettingsForm.updateFolders(mailsPusher, _settings, txtImapListOfFolders, true);
					// The combo and the email field are read again from the settings, because the
					// folder update works on that same object.
					txtImapListOfFolders.setSelectedItem(_settings.getGoogleMainFolderTitle());
					txtImapUsername.setText(_settings.getImapUser());
					JOptionPane.showConfirmDialog(WizardMain.this, "Entered Google credentials are valid.",
							"Verifying", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex) {
					_logger.error(StringUtils.getErrorMessage(ex), ex);
					JOptionPane.showMessageDialog(WizardMain.this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE, null);
				}
			}
		};
		// Starts the sign-in; its results come back through the overrides above.
		_authenticator.authenticate();
	}

	private void refreshActivationFields() {
		SettingsForm.updateActivationDescription(_settings, lblActivationDescription);
		// Filled from the settings each time, so the read-only field matches the current
		// activation state.
		txtActivationCode.setText(SettingsForm.getActivationCode(_settings));
	}

	private void onFinish() {
		try {
			// The chosen folder title is stored as its Google folder id ("title|id" entries).
			String folderTitle = (String) txtImapListOfFolders.getSelectedItem();
			// No selection, or a title with no entry in the list, leaves the stored main folder
			// unchanged. Otherwise the first entry whose title matches exactly, case included,
			// wins.
			if (folderTitle != null) {
				for (String folder : _settings.getListOfGoogleFolders()) {
					if (JavaMailUtils.getFolderTitle(folder).equals(folderTitle)) {
						_settings.setGoogleMainFolder(JavaMailUtils.getFolderId(folder));
						break;
					}
				}
			}
			// The flag is set before the save. If save throws, the error is shown and the wizard
			// stays open, so Finish can be tried again or the wizard cancelled.
			_settings.setIsWizardRan(true);
			_settings.save();
		} catch (Exception ex) {
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
			return;
		}
		// Closing reuses onCancel, which also stops a pending sign-in.
		onCancel();
	}

	private void onCancel() {
		// A pending sign-in is stopped before the window is disposed, whichever button or key
		// closed it.
		if (_authenticator != null) {
			_authenticator.stop();
			_authenticator = null;
		}
		dispose();
	}

	/**
	 * Builds the form's components and layout: one card per step and the button row.
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		stepsPanel = new JPanel();
		stepsPanel.setLayout(new CardLayout(0, 0));
		// The card panel asks for 480 by 200 pixels as its preferred size, and all three cards
		// share that space.
		contentPane.add(stepsPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(480, 200), null));

		// Step 1: IBM Notes ID
		final JPanel notesPanel = createStepPanel("Step 1 of 3: IBM Notes ID", "Enter the password of your IBM Notes ID and click Verify.");
		stepsPanel.add(notesPanel, STEPS[0]);
		final JLabel lblPassword = new JLabel();
		lblPassword.setText("Password:");
		notesPanel.add(lblPassword, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtLotusPassword = new JPasswordField();
		notesPanel.add(txtLotusPassword, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnLotusVerifyPwd = new JButton();
		btnLotusVerifyPwd.setText("Verify");
		notesPanel.add(btnLotusVerifyPwd, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		lblLotusUsername = new JLabel();
		// A single space rather than empty text keeps the label's row height before the user name
		// is shown.
		lblLotusUsername.setText(" ");
		notesPanel.add(lblLotusUsername, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

		// Step 2: Google account and the folder for IBM Notes emails
		final JPanel googlePanel = createStepPanel("Step 2 of 3: Google Account", "Sign in to your Google account in the browser and choose the Google folder for IBM Notes emails.");
		stepsPanel.add(googlePanel, STEPS[1]);
		final JLabel lblEmail = new JLabel();
		lblEmail.setText("Google email:");
		googlePanel.add(lblEmail, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtImapUsername = new JTextField();
		googlePanel.add(txtImapUsername, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnGoogleSignIn = new JButton();
		btnGoogleSignIn.setText("Sign In");
		googlePanel.add(btnGoogleSignIn, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel lblFolder = new JLabel();
		lblFolder.setText("Google folder:");
		googlePanel.add(lblFolder, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtImapListOfFolders = new JComboBox();
		googlePanel.add(txtImapListOfFolders, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

		// Step 3: trial / activation
		final JPanel activationPanel = createStepPanel("Step 3 of 3: Activation", "Enter your product key and click Activate, or go on with the trial.");
		stepsPanel.add(activationPanel, STEPS[2]);
		lblActivationDescription = new JLabel();
		// A single space keeps the row height until refreshActivationFields writes the
		// description.
		lblActivationDescription.setText(" ");
		activationPanel.add(lblActivationDescription, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel lblCode = new JLabel();
		lblCode.setText("Activation code:");
		activationPanel.add(lblCode, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtActivationCode = new JTextField();
		// Read-only; refreshActivationFields writes the activation code here.
		txtActivationCode.setEditable(false);
		activationPanel.add(txtActivationCode, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel lblKey = new JLabel();
		lblKey.setText("Product key:");
		activationPanel.add(lblKey, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtSerialKey = new JTextField();
		activationPanel.add(txtSerialKey, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnActivateSerialKey = new JButton();
		btnActivateSerialKey.setText("Activate");
		activationPanel.add(btnActivateSerialKey, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnBuy = new JButton();
		btnBuy.setText("Buy Now");
		activationPanel.add(btnBuy, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

		// Button row
		final JPanel buttonsPanel = new JPanel();
		// Five columns. The growing spacer in the first column pushes Back, Next, Finish and
		// Cancel to the right.
		buttonsPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(buttonsPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonsPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
		btnBack = new JButton();
		btnBack.setText("< Back");
		buttonsPanel.add(btnBack, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnNext = new JButton();
		btnNext.setText("Next >");
		buttonsPanel.add(btnNext, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnFinish = new JButton();
		btnFinish.setText("Finish");
		buttonsPanel.add(btnFinish, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonCancel = new JButton();
		buttonCancel.setText("Cancel");
		buttonsPanel.add(buttonCancel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

	/**
	 * A step card: heading in row 0, hint in row 1, the step's fields from row 2, a spacer at the
	 * bottom.
	 */
	private JPanel createStepPanel(String heading, String hint) {
		final JPanel panel = new JPanel();
		// Seven rows by three columns with 5-pixel gaps: the heading, the hint, rows 2 to 5 for
		// the step's fields, and a growing spacer in row 6 that keeps the fields at the top.
		panel.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), 5, 5, false, false));
		final JLabel lblHeading = new JLabel();
		lblHeading.setText(heading);
		// Bold version of the label's own font.
		lblHeading.setFont(lblHeading.getFont().deriveFont(Font.BOLD));
		panel.add(lblHeading, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel lblHint = new JLabel();
		// Wrapping the hint in html lets the JLabel break the long text over several lines.
		lblHint.setText("<html>" + hint + "</html>");
		panel.add(lblHint, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		panel.add(new Spacer(), new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		return panel;
	}

	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}
}
