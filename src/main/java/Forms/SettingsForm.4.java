package Forms;

import Forms.Subforms.IDialog;
import Forms.Subforms.MessageDialog;
import Forms.Subforms.ModalDialog;
import Forms.Subforms.SettingsCreateFolderForm;
import Forms.Utils.SettingsFormContacts;

import Syncronization.JavaMailUtils;
import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;
import Utils.License.License;
import Utils.StringUtils;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

public class SettingsForm extends ModalDialog {
	public JTree tree;
	public JCheckBox cbAutoSync;
	public JSpinner txtAutoSyncInterval;
	public JCheckBox cbAutoStart;
	public JPasswordField txtLotusPassword;
	public JRadioButton rbLotusServerLoc;
	public JRadioButton rbLotusServerSrv;
	public JTextField txtLotusServer;
	public JCheckBox cbLotusSyncFolders;
	public JSpinner txtSyncOldEmailsInDays2;
	public JCheckBox cbSyncLotusEncryptedMails;
	public JCheckBox cbMarkAsRead;
	public JTextField txtLotusDatabasePath;
	public JCheckBox cbProxyUse;
	public JComboBox txtImapListOfFolders;
	public JCheckBox cbPutMessageToInbox;
	public JCheckBox cbSyncReadMarksToLotus;
	public JLabel lblSyncReadMarksDays;
	public JSpinner txtSyncReadMarksDays2;
	public JLabel lblSyncReadMarksDays3;
	public JCheckBox cbDeleteLotusEmails;
	public JButton btnGoogleVeifyPwd;
	public JTextField txtImapUsername;
	public JLabel lblCheckedTimeAt;
	public JCheckBox cbCheckForUpdateWhenStarted;
	public JCheckBox cbCheckForUpdateDaily;
	public JCheckBox cbLicNotifyExpiring;
	public JSpinner txtLicNotifyExpiring;
	public JCheckBox cbProxyAuthUse;
	public JTextField txtProxyUser;
	public JPasswordField txtProxyPassword;
	public JTextField txtProxyServer;
	public JTextField txtProxyPort;
	public JCheckBox cbUseSsl;
	public JCheckBox cbUseIE;
	public JCheckBox cbEnableMailSync;
    public JCheckBox cbMinimizeOnStart;
	private JCheckBox cbGoogleClientIdUseDefault;
	private JLabel lblGoogleClientID;
	private JTextField txtGoogleClientID;
	private JLabel lblGoogleClientSecret;
	private JTextField txtGoogleClientSecret;
	private JCheckBox cbDeleteGoogleEmails;
	private JCheckBox cbSyncReadMarksToGoogle;
	private JLabel lblSyncOldEmailsInDaysTrialText;
	private JCheckBox cbSelfSignedCerts;

	private ArrayList<DefaultMutableTreeNode> mailNodesToDisable;

    private Settings _settings;
	private DefaultMutableTreeNode mailBranch;


	private SettingsFormValidator _formValidator;

	private String _verifiedLotusPassword;
    private int _lotusBuildVersion;

	public class SettingsFormValidator {

	    private Window _parentForm;
		private Settings _settings;

		String ValidatedGoogleEmail;

        SettingsFormValidator(Window parentForm, Settings settings) {
			_parentForm = parentForm;
			_settings = settings;

			// The account loaded from settings counts as already validated.
			ValidatedGoogleEmail = _settings.getImapUser();
		}

		/**
		 * The only rule checked is that the Google account has not changed since the validator was
		 * built.
		 */
		boolean Validate() {
			return ValidateGoogleAccount();
		}


		private boolean ValidateGoogleAccount(){
			return ValidatedGoogleEmail.equalsIgnoreCase(_settings.getImapUser());
		}

	}

	/**
	 * Each entry in folders and prevFolders is "title|id". The current selection is carried over
	 * by id, so a renamed folder stays selected. Example: the selection is "Work", prevFolders has
	 * "Work|L7" and folders has "Jobs|L7", so "Jobs" is selected. When prevFolders is null, the
	 * current title is kept as it is.
	 */
	public static void pushListOfFoldersToField(String[] folders, String[] prevFolders, JComboBox foldersListField){
		String prevItemTitle = (String)foldersListField.getSelectedItem();
		if (prevFolders != null){
			for (String prevFolder : prevFolders) {
				if (prevFolder.startsWith(prevItemTitle + "|")){
					String folderId = prevFolder.substring(prevFolder.lastIndexOf("|") + 1);
					for (String folder : folders) {
						if (folder.endsWith("|" + folderId)){
							prevItemTitle = folder.substring(0, folder.lastIndexOf("|"));
							break;
						}
					}
					// Only the first previous entry with a matching title is used. If its id is
					// not in the new list, the old title is kept.
					break;
				}
			}

		}

		foldersListField.removeAllItems();
		for (String folder : folders) {
			foldersListField.addItem(JavaMailUtils.getFolderTitle(folder));
		}
		// setSelectedItem with a title that is not in the list leaves the combo box with no valid
		// selection.
		if (prevItemTitle!=null)
			foldersListField.setSelectedItem(prevItemTitle);
	}

	private void createFolder(Settings settings){
		try {
			SettingsCreateFolderForm dialog = new SettingsCreateFolderForm(this, settings, Settings.getDefaultMainGoogleFolderName());

			dialog.setLocationRelativeTo(this);

			dialog.pack();
			// pack() can leave the dialog too narrow, so its width is raised to at least 350 px
			// while its packed height is kept.
			int minWith = 350;
			if (dialog.getWidth() < minWith)
				dialog.setSize(minWith, dialog.getHeight());
			dialog.setVisible(true);
			if (!dialog.IsOkClicked)
				return;

			// Validation and the pusher use a throwaway copy, so a half-pushed form never reaches
			// _settings.
			Settings settingsCopy = _settings.getCopy();
			// A false result means the user has already seen a warning, so the method returns
			// without a second message.
			if (!updateSettings(settingsCopy))
				return;
			MailsPusher mailsPusher = getImapPusher(this, settingsCopy, _formValidator);
			if (mailsPusher == null)
				return;
			String newFolder = mailsPusher.createImapFolderIfMissing(settings, dialog.getParentFolder(), dialog.getNewFolderName());
			String newFolderTitle = JavaMailUtils.getFolderTitle(newFolder);
			settings.setGoogleMainFolder(JavaMailUtils.getFolderId(newFolder));

			// The folder list is rebuilt from settings with no previous list, and the new folder's
			// title is then selected directly.
			pushListOfFoldersToField(settings.getListOfGoogleFolders(), null, txtImapListOfFolders);

			txtImapListOfFolders.setSelectedItem(newFolderTitle);


		}catch (Exception ex){
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			String msg = StringUtils.getErrorMessage(ex);
			JOptionPane.showMessageDialog(SettingsForm.this, msg, "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	private void changeSyncReadMarksOption() {
		boolean needShow = cbSyncReadMarksToGoogle.isSelected();
		lblSyncReadMarksDays.setVisible(needShow);
		txtSyncReadMarksDays2.setVisible(needShow);
		lblSyncReadMarksDays3.setVisible(needShow);
	}

	private void changeDeleteLotusEmails() {
	}

	public static boolean activate(Settings settings, Component parentForm, JTextComponent txtSerialKey){
		try
		{
            // Activation needs the canonical Notes user name, which exists only after the Notes
            // password has been validated.
            if (settings.getNotesUserCanon().length() <= 0) {
                JOptionPane.showMessageDialog(parentForm, "Enter and validate IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                return false;
            }

			String serialKey = txtSerialKey.getText().trim();
			if (serialKey.length() <= 0) {
				JOptionPane.showMessageDialog(parentForm, "Enter product key.", "Warning", JOptionPane.WARNING_MESSAGE, null);
				txtSerialKey.requestFocus();
				return false;
			}

			settings.setSerialKey(serialKey);

			Date licUntilDate = settings.activate(true);

			// The end date is shown only when it comes before Settings.MaxDate. A license running
			// to MaxDate is reported without a date.
			JOptionPane.showMessageDialog(parentForm, "Congratulations! You have successfully activated AweSync.Mail license"
					+ (licUntilDate.getTime() < Settings.MaxDate.getTime() ? " until " + StringUtils.formatToLocalDate(licUntilDate) : "") + "!", "Congratulation", JOptionPane.INFORMATION_MESSAGE, null);

			return true;
		}catch (License.BadKeyException ex) {
			JOptionPane.showMessageDialog(parentForm, "Wrong product key!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		}catch (License.KeyRevokedException ex) {
			JOptionPane.showMessageDialog(parentForm, "This product key is revoked!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		}catch (License.BadUserException ex) {
			JOptionPane.showMessageDialog(parentForm, "This product key belongs to another user!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		}catch (License.LicensePeriodExpired ex) {
			JOptionPane.showMessageDialog(parentForm, "This product key expired" + ((ex.getMessage() != null && ex.getMessage().length() > 0) ? (" on " + ex.getMessage()) : "") + "!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		}catch (Exception ex) {
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(parentForm, StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
		}

		return false;
	}


	public static void showAboutForm(SettingsForm parentComp, Settings settings) {
		// A null result from getSettings means there is nothing to show, so the form is not
		// opened.
		settings = getSettings(settings, parentComp);
        if (settings == null)
            return;
		try{

		AboutForm aboutForm = new AboutForm(parentComp, settings, false);
		parentComp.setDialog(aboutForm);

		aboutForm.setLocationRelativeTo(parentComp);
		aboutForm.pack();
		aboutForm.setVisible(true);
		} finally{
			parentComp.setDialog(null);
		}
	}

	private static ArrayList<Image> _formIcons = null;
	/**
	 * The icons are loaded once and cached. If any image fails to load, the error is logged, null
	 * is returned and the next call tries again.
	 */
	public static ArrayList<Image> getFormIcons(){
		if (_formIcons == null){
			try{
				ArrayList<Image> icons = new ArrayList<Image>();
				icons.add(ImageIO.read(SettingsForm.class.getResource("/res/icon16x16.png")));
				icons.add(ImageIO.read(SettingsForm.class.getResource("/res/icon20x20.png")));
				icons.add(ImageIO.read(SettingsForm.class.getResource("/res/icon24x24.png")));
				icons.add(ImageIO.read(SettingsForm.class.getResource("/res/icon32x32.png")));
				icons.add(ImageIO.read(SettingsForm.class.getResource("/res/icon48x48.png")));
				icons.add(ImageIO.read(SettingsForm.class.getResource("/res/icon64x64.png")));
				icons.add(ImageIO.read(SettingsForm.class.getResource("/res/icon128x128.png")));
                _formIcons = icons;

			}catch (Exception e) {
			    _logger.error(StringUtils.getErrorMessage(e), e);
			}
		}

		return _formIcons;
	}

    private boolean pushFormFieldsToSettings(Settings settings, boolean needValidate, boolean validateGooogleAcc) throws GeneralSecurityException {
		settings.setMailSyncEnabled(cbEnableMailSync.isSelected());

		settings.setAutoSync(cbAutoSync.isSelected());
		settings.setAutoSyncInterval(String.valueOf(txtAutoSyncInterval.getValue()));
		settings.setAutoStart(cbAutoStart.isSelected());
        settings.setMinimizeOnStart(cbMinimizeOnStart.isSelected());
		settings.setCheckForUpdateWhenStarted(cbCheckForUpdateWhenStarted.isSelected());
		settings.setCheckForUpdateDaily(cbCheckForUpdateDaily.isSelected());

		settings.setProxyUse(cbProxyUse.isSelected());
		settings.setAllowSelfSignedCert(cbSelfSignedCerts.isSelected());

		// With needValidate off, an empty folder list is allowed. The form's values are still
		// pushed without these checks.
		if (needValidate && txtImapListOfFolders.getItemCount() <= 0){
			JOptionPane.showMessageDialog(SettingsForm.this, "Refresh list of Google folders.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			txtImapListOfFolders.requestFocus();
			return false;
		}

		String newFolderName = (String) txtImapListOfFolders.getSelectedItem();
		if (needValidate && !validateTextFieldIsNotEmpty(txtImapListOfFolders, newFolderName, "Select Google folder to sync IBM Notes emails."))
			return false;

		if (!newFolderName.equalsIgnoreCase(settings.getGoogleMainFolder()))
			settings.setNeedResetPrevStartDate(true);

		settings.setGoogleMainFolder(getFolderId(settings.getListOfGoogleFolders(), newFolderName));
		String password = new String(txtLotusPassword.getPassword());

		// _verifiedLotusPassword starts as the stored password, so an unchanged password passes.
		// An edited password has to be verified again.
		if (needValidate && !_verifiedLotusPassword.equals(password)){
			JOptionPane.showMessageDialog(SettingsForm.this, "Please verify entered IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			txtLotusPassword.requestFocus();
			return false;
		}

		settings.setLotusPassword(password);
        settings.setLotusIsLocalDb(rbLotusServerLoc.isSelected());
		settings.setDominoSever(txtLotusServer.getText());
		settings.setDominoFilePath(txtLotusDatabasePath.getText());

		if (rbLotusServerSrv.isSelected()
				&& needValidate
				&& !validateTextFieldIsNotEmpty(txtLotusServer, txtLotusServer.getText(), "Enter IBM Notes server."))
			return false;

		if (needValidate && !validateTextFieldIsNotEmpty(txtLotusDatabasePath, txtLotusDatabasePath.getText(), "Enter IBM Notes database path."))
			return false;

		settings.setLotusFoldersSyncAll(cbLotusSyncFolders.isSelected());
		// tempFolders is the working list the form edits. A copy is stored, so later edits do not
		// change the saved list. A null tempFolders clears the saved list.
		if (settings.tempFolders != null){
            // A folder that was not in the previous list needs older mail fetched, so the sync
            // start date is reset.
            if (settings.getLotusFoldersSyncList() != null && !settings.getLotusFoldersSyncList().containsAll(settings.tempFolders))
                settings.setNeedResetPrevStartDate(true);
            settings.setLotusFoldersSyncList(new ArrayList<String>(settings.tempFolders));
        }else
            settings.setLotusFoldersSyncList(null);

		if (!pushEmailToSettings(needValidate, needValidate, settings))
			return false;

		// This fails when the IMAP user in settings no longer matches the email captured when the
		// validator was created.
		if (validateGooogleAcc && !_formValidator.Validate()) {
			JOptionPane.showMessageDialog(SettingsForm.this, "Verify Google credentials.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			btnGoogleVeifyPwd.requestFocus();
			return false;
		}

        int newDays = (Integer)txtSyncOldEmailsInDays2.getValue();
        // Only a larger day range means older mail has to be fetched, so only an increase resets
        // the start date.
        if (newDays > settings.getSyncOldEmailsInDays())
            settings.setNeedResetPrevStartDate(true);
        settings.setSyncOldEmailsInDays(String.valueOf(txtSyncOldEmailsInDays2.getValue()));
		settings.setPutMessageToInbox(cbPutMessageToInbox.isSelected());
		settings.setSyncLotusEncryptedMails(cbSyncLotusEncryptedMails.isSelected());
		settings.setMarkAsRead(cbMarkAsRead.isSelected());
		settings.setSyncReadMarkToGoogle(cbSyncReadMarksToGoogle.isSelected());
        // When read-mark sync is off, the previously stored day count is left as it was.
        if (cbSyncReadMarksToGoogle.isSelected()) {
            int markDays = (Integer) txtSyncReadMarksDays2.getValue();
            settings.setSyncReadMarkToGoogleDays(markDays);
        }
		settings.setSyncReadMarkToLotus(cbSyncReadMarksToLotus.isSelected());
		settings.setDeleteGoogleEmails(cbDeleteGoogleEmails.isSelected());
		settings.setDeleteLotusEmails(cbDeleteLotusEmails.isSelected());

        settings.setNotesBuildVersion(_lotusBuildVersion);

		settings.setLicNotifyExpiring(cbLicNotifyExpiring.isSelected());
		settings.setLicNotifyExpiringDays((Integer)txtLicNotifyExpiring.getValue());

		return true;
	}

	private void loadingFormValues(Settings settings) {
		try {
			setTitle("AweSync.Mail Settings");

			// The validator must be built from the loaded settings before any field changes the
			// IMAP user.
			_formValidator = new SettingsFormValidator(this, settings);

			// New settings start with auto-sync turned on, whatever the stored flag says.
			cbAutoSync.setSelected(settings.isNewSettings() || settings.getAutoSync());
			txtAutoSyncInterval.setValue(settings.getAutoSyncInterval());
			changeAutoSyncOption();
			cbAutoStart.setSelected(settings.getAutoStart());
            cbMinimizeOnStart.setSelected(settings.getMinimizeOnStart());
			cbCheckForUpdateWhenStarted.setSelected(settings.getCheckForUpdateWhenStarted());
			cbCheckForUpdateDaily.setSelected(settings.getCheckForUpdateDaily());
			// A last-check time at or before Settings.MinDate means no check has ever been run.
			lblCheckedTimeAt.setText(settings.getCheckUpdateLast().getTime() <= Settings.MinDate.getTime()? "never" : (SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(settings.getCheckUpdateLast())));

			cbGoogleClientIdUseDefault.setSelected(settings.getGoogleOAuthUseDefault());
			defaultOauthChanged();

			txtGoogleClientID.setText(settings.getGoogleClientID());
			txtGoogleClientSecret.setText(settings.getGoogleClientSecret());
			txtImapUsername.setText(settings.getImapUser());

			pushListOfFoldersToField(settings.getListOfGoogleFolders(), null, txtImapListOfFolders);
			txtImapListOfFolders.setSelectedItem(settings.getGoogleMainFolderTitle());

			txtLotusPassword.setText(settings.getLotusPassword());
			_verifiedLotusPassword = settings.getLotusPassword();

			txtLotusServer.setText(settings.getDominoServer());
			txtLotusDatabasePath.setText(settings.getDominoFilePath());
            rbLotusServerLoc.setSelected(settings.getLotusIsLocalDb());
            rbLotusServerSrv.setSelected(!settings.getLotusIsLocalDb());

			cbLotusSyncFolders.setSelected(settings.getLotusFoldersSyncAll());
			settings.tempFolders = settings.getLotusFoldersSyncList();
			changeSelectAllFolders();

			txtSyncOldEmailsInDays2.setValue(settings.getSyncOldEmailsInDays());
			// In trial mode the spinner shows the stored value but cannot be edited.
			if (settings.isTrial())
				txtSyncOldEmailsInDays2.setEnabled(false);
			lblSyncOldEmailsInDaysTrialText.setText(settings.isTrial()? " (Cannot be changed in trial mode)" : "");



			cbPutMessageToInbox.setSelected(settings.getPutMessageToInbox());
			cbSyncLotusEncryptedMails.setSelected(settings.getSyncLotusEncryptedMails());
			cbMarkAsRead.setSelected(settings.getMarkAsRead());
			cbSyncReadMarksToLotus.setSelected(settings.getSyncReadMarkToLotus());
			cbSyncReadMarksToGoogle.setSelected(settings.getSyncReadMarkToGoogle());
			txtSyncReadMarksDays2.setValue(settings.getSyncReadMarkToGoogleDays());
			changeSyncReadMarksOption();

			cbDeleteGoogleEmails.setSelected(settings.getDeleteGoogleEmails());
			cbDeleteLotusEmails.setSelected(settings.getDeleteLotusEmails());
			changeDeleteLotusEmails();

			showLotusFields();

            _lotusBuildVersion = settings.getNotesBuildVersion();
            displayReadMarkFields();

			cbEnableMailSync.setSelected(settings.getMailSyncEnabled());
            setLotusUserFields(settings);

			// This runs last so the mail tree nodes match the checkbox once every field is loaded.
			switchMailSync();

		} catch (Exception ex) {
		    _logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(SettingsForm.this, StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * The first entry beginning with "name|" gives everything after that prefix. Example:
	 * "Work|L7" with the name "Work" gives "L7". If nothing matches, the name itself is returned
	 * as the id.
	 */
	private static String getFolderId(String[] listOfFolders, String folderName){
		for (String folder : listOfFolders) {
			if (folder.startsWith(folderName + "|"))
				return folder.substring(folderName.length() + 1);
		}
		return folderName;
	}

	/**
	 * This always returns true. A password that cannot be stored is only logged, and the other
	 * proxy values are still applied.
	 */
	private boolean pushProxyFieldsToSettings(Settings settings){
		settings.setProxyUseIE(cbUseIE.isSelected());
		settings.setProxyServer(txtProxyServer.getText().trim());
		settings.setProxyPort(txtProxyPort.getText().trim());
		settings.setProxyServiceProtocol(cbUseSsl.isSelected()? "https" : "http");
		settings.setProxyUseAuth(cbProxyAuthUse.isSelected());
		settings.setProxyUsername(txtProxyUser.getText().trim());
		try {
			settings.setProxyPassword(new String(txtProxyPassword.getPassword()));
		} catch (GeneralSecurityException e) {
			_logger.warn("Can't set proxy password: " + StringUtils.getErrorMessage(e));
		}

		return true;
	}

	private void loadProxyFields(){
		cbProxyUse.setSelected(_settings.getProxyUse());
		// This is called again after the values load, so the enabled state follows the loaded
		// checkbox values.
		proxyEnableFields();
		// The IE proxy option is offered only on Windows. On other systems it is turned off and
		// hidden.
		if (Settings.CurrentOS.get() == Settings.CurrentOS.System.WINDOWS )
			cbUseIE.setSelected(_settings.getProxyUseIE());
		else{
			cbUseIE.setSelected(false);
			cbUseIE.setVisible(false);
		}
		cbUseSsl.setSelected(_settings.getProxyServiceProtocol().equalsIgnoreCase("https"));
		txtProxyServer.setText(_settings.getProxyServer());
		txtProxyPort.setText(Integer.toString(_settings.getProxyPort()));
		cbProxyAuthUse.setSelected(_settings.getProxyUseAuth());
		txtProxyUser.setText(_settings.getProxyUsername());
		try {
			txtProxyPassword.setText(_settings.getProxyPassword());
		} catch (Exception e) {
			_logger.warn("Can't set password: " + StringUtils.getErrorMessage(e), e);
		}
		proxyEnableFields();

		cbSelfSignedCerts.setSelected(_settings.getAllowSelfSignedCert());
	}

	private void switchMailSync(){
		if (cbEnableMailSync.isSelected()) {
			// DefaultMutableTreeNode.add first detaches a node from its parent and then appends
			// it. Turning sync back on therefore places these nodes at the end of mailBranch, in
			// list order.
			for (DefaultMutableTreeNode n : mailNodesToDisable) {
				mailBranch.add(n);
			}
		}else{
			for (DefaultMutableTreeNode n : mailNodesToDisable) {
				n.removeFromParent();
			}
		}
		SettingsFormContacts.treeRepaint(tree);
	}

	/**
	 * thisForm must implement IDialog, or the cast fails before the dialog is shown.
	 */
	private static void showMessageDialog(String txt, String urlToOpen, Window thisForm) {
		try {
			final MessageDialog dialog = new MessageDialog(thisForm, txt, urlToOpen);
			((IDialog) thisForm).setDialog(dialog);

			dialog.normalResize();

			dialog.setLocationRelativeTo(thisForm);
			dialog.setVisible(true);
		} finally {
			((IDialog) thisForm).setDialog(null);
		}
	}

	private void defaultOauthChanged() {
		boolean needEnable = !cbGoogleClientIdUseDefault.isSelected();
		lblGoogleClientID.setEnabled(needEnable);
		txtGoogleClientID.setEnabled(needEnable);
		lblGoogleClientSecret.setEnabled(needEnable);
		txtGoogleClientSecret.setEnabled(needEnable);
	}

}
