package Forms;
import Forms.Subforms.LotusFoldersListForm;
import Forms.Subforms.ModalDialog;
import Forms.Utils.GoogleAuthentication;
import Forms.Utils.SettingsFormContacts;

import Syncronization.JavaMailUtils;
import Syncronization.LotusFolders;
import Syncronization.PushOneFileToGoogle;
import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Utils.AutoUpdate;
import Utils.Google.Services.Actions.ICredentialAction;
import Utils.Google.Services.EmailChangedException;
import Utils.Google.Services.GoogleAuthHelper;
import Utils.License.License;
import Utils.License.Trial;
import Utils.LotusHelper;
import Utils.StringUtils;

import com.google.api.client.auth.oauth2.Credential;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class SettingsForm extends ModalDialog {

	public JPasswordField txtLotusPassword;

	public JRadioButton rbLotusServerLoc;
	public JRadioButton rbLotusServerSrv;
	public JTextField txtLotusServer;
	public JCheckBox cbLotusSyncFolders;
	public JButton btnLotusSyncFolders;
	public JCheckBox cbMarkAsRead;

	public JTextField txtLotusDatabasePath;

	public JPanel pnlProxy;
	public JCheckBox cbProxyUse;

	public JComboBox txtImapListOfFolders;
	public JButton btnGetFoldersList;
	public JPanel pnlSyncReadMarks;
	public JTextField txtImapUsername;
	public JLabel lblCheckedTimeAt;
	public JLabel lblActivationDescription;
	public JTextField txtSerialKey;
	public JButton btnActivateSerialKey;
	public JPanel pnlLicNotifyExpiring;
	public JCheckBox cbLicNotifyExpiring;
	public JSpinner txtLicNotifyExpiring;
	public JTextField txtActivationCode;
	public JCheckBox cbProxyAuthUse;
	public JTextField txtProxyUser;
	public JPasswordField txtProxyPassword;
	public JTextField txtProxyServer;
	public JTextField txtProxyPort;



    public JCheckBox cbUseIE;
    public JLabel fldLotusUsername;
    private JCheckBox cbGoogleClientIdUseDefault;
    private JTextField txtGoogleClientID;
    private JTextField txtGoogleClientSecret;
    private Settings _settings;

    public ArrayList<JPanel> headers;

    private SettingsFormValidator _formValidator;

    private String _verifiedLotusPassword;

    private int _lotusBuildVersion;

    private static GoogleAuthentication _authenticator;




    public class SettingsFormValidator{
        private Window _parentForm;
        private Settings _settings;
        String ValidatedGoogleEmail;

        SettingsFormValidator(Window parentForm, Settings settings){
            this._parentForm = parentForm;
            this._settings = settings;
            // Starts from the saved IMAP user, so validation passes until the account changes
            // without a new browser authorization.
            this.ValidatedGoogleEmail = _settings.getImapUser();
        }

        boolean Validate(){
            return ValidateGoogleAccount();
        }

        private boolean ValidateGoogleAccount(){
            return ValidatedGoogleEmail.equalsIgnoreCase(_settings.getImapUser());
        }
    }

    /**
	 * Disable or enable particular fields in the Settings Form.
	 */
	private void proxyEnableFields() {
        // Applies the proxy checkbox to the whole panel first. When the proxy is off, every field
        // stays disabled.
        SettingsFormContacts.enableHier(pnlProxy, cbProxyUse.isSelected(), null, headers);
        if (!cbProxyUse.isSelected()) {
            return;
        }
        // Server and port are editable only while cbUseIE is unchecked.
        boolean useProxyIE = !cbUseIE.isSelected();
		txtProxyServer.setEnabled(useProxyIE);
		txtProxyPort.setEnabled(useProxyIE);

		boolean useProxyAuth = cbProxyAuthUse.isSelected();
		txtProxyUser.setEnabled(useProxyAuth);
		txtProxyPassword.setEnabled(useProxyAuth);
	}

    /**
     * Returns the given settings unchanged, or a new instance. On failure the error is logged and
     * shown, and null is returned, so callers must check for null.
     */
    private static Settings getSettings(Settings settings, Component parentForm){
        if (settings != null){
            return settings;
        }
        try {
            settings = new Settings();
            return settings;
        } catch (Throwable ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
            JOptionPane.showMessageDialog(parentForm, StringUtils.getErrorMessage(ex), "Error",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
	 * Check for a new version of software and show a dialog window with the result.
	 */
	private void checkForUpdateNow(ActionEvent e, Settings settings) {
		try {
			// Proxy fields typed but not yet saved are applied to a copy, so the update check can
			// use them without changing the saved settings.
			Settings settingsCopy = settings.getCopy();
			if (!pushProxyFieldsToSettings(settingsCopy)) {
				return;
			}

			DateFormat df = DateFormat.getDateInstance(DateFormat.DEFAULT);
			// The "checked at" label changes only when checkForUpdate returns true.
			if (AutoUpdate.checkForUpdate(this, true, settingsCopy, settings)) {
				lblCheckedTimeAt.setText(df.format(new Date()));
			}

		} catch (Exception ex) {
			_logger.error("Error: " + StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(ex), "Error",
					JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Verify Lotus Notes password: check whether can log in and
	 * fill in the default mail database location if it is empty.
	 */
	private void verityLotusPassword(String lotusPassword, Component source) {
        String usernameCommon = "";
		Session session = null;
		try {
            // Drops any existing session so the password being tested is used for a fresh login.
            LotusHelper.recycleSession(false);
            session = LotusHelper.getSession(lotusPassword, _settings);
            usernameCommon = session.getCommonUserName();

			// Default mail database location, when no path is entered yet
			if (txtLotusDatabasePath.getText().trim().length() <= 0) {
                LotusHelper.DefaultLotusSettings defLotus = LotusHelper.getDefaultLotusSettings(session);
                rbLotusServerSrv.setSelected(defLotus.isMailDbOnServer());
				// The local option is always the inverse of the server option.
				rbLotusServerLoc.setSelected(!rbLotusServerSrv.isSelected());
                txtLotusServer.setText(defLotus.getMailDbServer());
				txtLotusDatabasePath.setText(defLotus.getMailDbPath());
			}

			_verifiedLotusPassword = lotusPassword;
			_lotusBuildVersion = LotusHelper.getNotesBuildVersion();

			displayReadMarkFields();

            // The shared session is recycled again once the defaults have been read.
            LotusHelper.recycleSession(false);
            showLotusFields();

		} catch (Throwable ex) {
			// On failure the verified password is cleared and focus returns to the source field.
			// Licence fields are not refreshed because of the early return.
			_verifiedLotusPassword = "";
            String errorMessage = StringUtils.getErrorMessage(ex);
            // This marker in the Notes error is reported to the user as a wrong password.
            if (errorMessage.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")){
                errorMessage = "IBM Notes ID password you entered is incorrect.";
            }
			JOptionPane
					.showMessageDialog(
							this,
							"Error: " + errorMessage,
							"Error",
							JOptionPane.ERROR_MESSAGE, null);
			source.requestFocus();
			return;
		} finally {

			// Close session and recycle all memory
			if (session != null) {
				try {
					// Recycle errors are ignored so cleanup never replaces the original outcome.
					session.recycle();
				} catch (NotesException e) {
				}
			}
		}

        // Reached only after a successful login.
        setLotusUserFields(_settings);

        fldLotusUsername.setText(usernameCommon);
        JOptionPane.showMessageDialog(this, "Entered IBM Notes password is correct, IBM Notes user name is " + usernameCommon + ".",
                "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
	}

    /**
     * On success returns an open session that the caller must recycle. On any failure shows the
     * error and returns null.
     */
    public static Session verifyLotusNotesPassword(Component form, Settings settings, String lotusPassword, boolean showOkMsk){
        Session session = null;
        try {
            session = LotusHelper.getSession(lotusPassword, settings, true);

            if (showOkMsk){
                JOptionPane.showMessageDialog(form, "Successfully connected to your IBM Notes.",
                        "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
            }
            return session;
        } catch (Throwable ex) {
            if (ex instanceof NotesException){
                // A NotesException whose message contains this code shows a warning and then ends
                // the process with status 0. No error dialog follows.
                if (StringUtils.getErrorMessage(ex).indexOf("41728") > 0){
                    JOptionPane.showMessageDialog(form, "Can't open IBM Notes session, please click OK and restart this application.",
                            "Warning", JOptionPane.WARNING_MESSAGE, null);
                    // Close the application.
                    System.exit(0);
                }
            }

            if (session != null){
                try {
                    _logger.debug("Common Username: " + session.getCommonUserName());
                } catch (NotesException e) {
                }
            }
            String error = StringUtils.getErrorMessage(ex);
            // Same rewording of the password error as in verityLotusPassword.
            if (error.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")){
                error = "IBM Notes ID password you entered is incorrect.";
            }
            JOptionPane.showMessageDialog(form, error,
                    "Verifying", JOptionPane.ERROR_MESSAGE, null);
            return null;
        }
    }

	 /**Show the "Synchronize Read Marks" panel
	 * instead of the "Mark as read" checkbox.
     */
	private void displayReadMarkFields() {
        // Read marks are always treated as supported, so the panel is shown and the checkbox
        // hidden.
        boolean isReadMarksSupported = true;

		cbMarkAsRead.setVisible(!isReadMarksSupported);
		pnlSyncReadMarks.setVisible(isReadMarksSupported);
	}

	/**
	 * Enable and disable particular Lotus Notes fields.
	 */
	private void showLotusFields() {
		boolean enableFlds = true;

		rbLotusServerLoc.setEnabled(enableFlds);
		rbLotusServerSrv.setEnabled(enableFlds);
		// The server field is editable only with the server option selected. The folder button is
		// enabled only while cbLotusSyncFolders is unchecked, as in changeSelectAllFolders.
		txtLotusServer.setEnabled(enableFlds && rbLotusServerSrv.isSelected());
		txtLotusDatabasePath.setEnabled(enableFlds);
		cbLotusSyncFolders.setEnabled(enableFlds);
		btnLotusSyncFolders.setEnabled(enableFlds && !cbLotusSyncFolders.isSelected());
	}

    private void setLotusUserFields(Settings settings){
        if (!settings.getNotesUserAbbrviated().isEmpty()){
            fldLotusUsername.setText(settings.getNotesUserAbbrviated());
        }

        // Serial key and licence key are kept as a pair. If either is empty, both end up empty.
        if (settings.getSerialKey().length() <= 0){
            settings.setLicenseKey("");
        }
        if (settings.getLicenseKey().length() <= 0){
            settings.setSerialKey("");
        }

        updateActivationDescription(settings, lblActivationDescription);

        txtActivationCode.setText(getActivationCode(settings));
        txtSerialKey.setText(settings.getSerialKey().trim());
        refreshActivateFields();
        cbLicNotifyExpiring.setSelected(settings.getLicNotifyExpiring());
        txtLicNotifyExpiring.setValue(settings.getLicNotifyExpiringDays());
        changeLicNotifyExpiring();
    }

    /**
     * The activation code is a hash of the canonical Notes user name. It is empty when that name
     * is missing or the hash algorithm is unavailable.
     */
    static String getActivationCode(Settings settings) {
        try {
            if (StringUtils.isNullOrEmpty(settings.getNotesUserCanon())){
                return "";
            }

            return License.hash(settings.getNotesUserCanon(), true);
        } catch (NoSuchAlgorithmException e) {
            _logger.error(StringUtils.getErrorMessage(e), e);
            return "";
        }
    }

    static void updateActivationDescription(Settings settings, JLabel label) {

        //Trial activation
        String descr;
        if (settings.isTrial()){
            if (settings.isExpired()){
                descr = "Trial period expired...";
            } else {
                descr = "Trial period will expire in " + Trial.getDays(settings) + " days.";
            }

        }else{

            //Activated Product Key
            Date licDt = settings.getLicenseUntilDate();
            Date today = StringUtils.getToday();
            // A missing date, or one at or after MaxDate, counts as activation without an end
            // date.
            if (licDt == null || licDt.getTime() >= Settings.MaxDate.getTime()){
                descr = "Software is already activated.";
            }else{
                // A date earlier than today is reported as expired. A date equal to today still
                // reads "activated until".
                if (licDt.getTime() < today.getTime()) {
                    descr = "Product key expired on " + StringUtils.formatToLocalDate(licDt) + ".";
                } else {
                    descr = "Software is activated until " + StringUtils.formatToLocalDate(licDt) + ".";
                }
            }
        }
        label.setText(descr);
    }

    /**
     * Activation is enabled only for a serial key that verifies. If verification throws, the
     * button keeps its current state.
     */
    private void refreshActivateFields(){
        try {
            boolean isSerialValid = License.verifySerialKey(txtSerialKey.getText().trim());
            boolean isActivateBtnEnabled = isSerialValid;
            btnActivateSerialKey.setEnabled(isActivateBtnEnabled);
        } catch (Exception e) {
        }
    }


    private void changeLicNotifyExpiring(){

        boolean needShow = cbLicNotifyExpiring.isSelected();
        SettingsFormContacts.enableHier(pnlLicNotifyExpiring, needShow, cbLicNotifyExpiring, headers);
        showHideLicenseUntilDate();
    }

    private void showHideLicenseUntilDate(){
        Date dt = _settings.getLicenseUntilDate();
        // The expiry notice applies only to a licence date strictly between MinDate and MaxDate.
        boolean showLic = dt != null && dt.getTime() > Settings.MinDate.getTime()
                && dt.getTime() < Settings.MaxDate.getTime();
        if (pnlLicNotifyExpiring.isVisible() == showLic){
            return;
        }
        //panel visibility was changed
        pnlLicNotifyExpiring.setVisible(showLic);
    }

    public static Credential getCredential(final Window parentForm,
                                            Settings settings, final SettingsFormValidator formValidator, boolean needClearStore)
                                            throws EmailChangedException, IOException {

        return GoogleAuthHelper.createServiceInitiator(settings, needClearStore, true, new ICredentialAction() {
            @Override
            public boolean CredentialAction(Credential credential, String prevEmail, String newEmail) {
                try {
                    // Setting always-on-top and clearing it again brings the dialog forward after
                    // the browser flow without leaving it pinned. Any failure here is ignored so
                    // it cannot block the account decision.
                    parentForm.setAlwaysOnTop(true);
                    parentForm.setAlwaysOnTop(false);
                } catch (Throwable ex) {
                }
                // A previously used account must match the one accepted in the browser, ignoring
                // case. With no previous email any account is accepted.
                if (!StringUtils.isNullOrEmpty(prevEmail) && !prevEmail.equalsIgnoreCase(newEmail)) {
                    JOptionPane.showMessageDialog(parentForm, String.format("You are trying to synchronize Google account %s," +
                                    "\nbut the account accepted in the browser is %s.\n" +
                                    "Please try again: log out from the current browser account,\nlog in with account %s and allow MailBridge.Mail to synchronize.",
                            prevEmail, newEmail, prevEmail), "Warning", JOptionPane.WARNING_MESSAGE);
                    return false;
                } else {

                    // Remember the email accepted in the browser
                    if (formValidator != null) {
                        // After this, Validate() passes only while the IMAP user in the
                        // validator's settings equals this address, ignoring case.
                        formValidator.ValidatedGoogleEmail = newEmail;
                    }

                    return true;
                }
            }
        });
    }

	private void verifyGooglePassword() {
        authenticate(true);
	}

    public static void updateFolders(MailsPusher mailsPusher, Settings settings, JComboBox foldersField, boolean createMainFolderIfMissing) throws Exception {
        // The old list is read before the update replaces it, so both lists can go to the field.
        String[] prevFolders = settings.getListOfGoogleFolders();
        String[] newFolders = mailsPusher.getImapFolders();
        JavaMailUtils.updateSettingsGoogleFolders(mailsPusher, settings, newFolders, createMainFolderIfMissing);
        if (foldersField != null) {
            SettingsForm.pushListOfFoldersToField(settings.getListOfGoogleFolders(), prevFolders, foldersField);
        }
        _logger.debug("SettingsForm.updateSettingsGoogleFolders. " +
                "prevFolders: " + StringUtils.implode(prevFolders, ", ") +
                " newFolders: " + StringUtils.implode(newFolders, ", "));
    }

    /**
     * Returns false when the message has no link after its first character; the caller then shows
     * plain text.
     */
    private static boolean showErrorWithLinkMessage(String msg, Window parentForm){
        int ind = msg.indexOf("http://");
        if (ind <= 0){
            ind = msg.indexOf("https://");
        }
        if (ind <= 0){
            return false;
        }

        String link = msg.substring(ind);
        // The link ends at the first space, line break, tab or quote. For example, "see <url> now"
        // becomes "see <a href=...><url></a> now".
        String[] symbols = new String[]{" ", "\r", "\n", "\t", "\"", "'"};
        for (String symbol:symbols){
            int indEnd = link.indexOf(symbol);
            if (indEnd > 0){
                link = link.substring(0, indEnd);
            }
        }
        String newMsg = msg.substring(0, ind) + "<a href=\"" + link + "\">" + link + "</a>" + msg.substring(ind+link.length());

        showMessageDialog(newMsg, link, parentForm);
        return true;
    }

    /**
     * Builds a pusher for the Settings initiator. The credential passes through getCredential, so
     * the account check and the update of formValidator apply here as well.
     */
    static MailsPusher getImapPusher(final Window parentForm, Settings settings, final SettingsFormValidator formValidator) throws Exception {
        Synchronizer sync = new Synchronizer(null, Synchronizer.SyncInitiator.Settings, parentForm);
        boolean needClearStore = false;
        for (boolean needClear : new boolean[]{needClearStore, true}){
            Credential credential = getCredential(parentForm, settings, formValidator, needClear);

            SyncFilesToGoogle googleSync = new SyncFilesToGoogle(sync, settings, credential, null, StringUtils.createImapSessId());
            MailsPusher mailsPusher = PushOneFileToGoogle.getImapPusher(sync, googleSync, null, settings, null, true, StringUtils.createImapSessId());
            return mailsPusher;
        }
        return null;
    }

    /**
     * Values are written to settings before each check. A failed check returns false with the
     * earlier fields already applied.
     */
    private boolean pushEmailToSettings(boolean needValidateEmail, boolean needValidateOauth, Settings settings) throws GeneralSecurityException {
        boolean oauthSelected = cbGoogleClientIdUseDefault.isSelected();
        settings.setGoogleOAuthUseDefault(oauthSelected);

        //OAuth
        if (needValidateOauth && !oauthSelected) {
            if (!validateTextFieldIsNotEmpty(txtGoogleClientID, txtGoogleClientID.getText(), "Enter Google client ID.")) {
                return false;
            }
        }
        settings.setGoogleClientID(txtGoogleClientID.getText());

        if (needValidateOauth && !oauthSelected) {
            if (!validateTextFieldIsNotEmpty(txtGoogleClientSecret, txtGoogleClientSecret.getText(), "Enter Google client secret.")) {
                return false;
            }
        }
        settings.setGoogleClientSecret(txtGoogleClientSecret.getText());

        //Email name
        if (needValidateEmail) {
            if (!validateTextFieldIsNotEmpty(txtImapUsername, txtImapUsername.getText(), "Enter Google email.")) {
                return false;
            }
        }
        settings.setImapUser(txtImapUsername.getText());
        return true;
    }

    private boolean validateTextFieldIsNotEmpty(JComponent fld, String vl, String errMsg){
        // A value made only of whitespace counts as empty.
        if (vl == null || vl.trim().length() <= 0) {
            JOptionPane.showMessageDialog(this, errMsg, "Warning",
                    JOptionPane.WARNING_MESSAGE, null);
            fld.requestFocus();
            return false;
        }
        return true;
    }

    private void changeSelectAllFolders(){
        btnLotusSyncFolders.setEnabled(!cbLotusSyncFolders.isSelected());
    }

    /**
	 * Show a dialog for selecting Lotus Notes folders 
	 * which will be synchronized with IMAP.
	 */
	private void showSelectFoldersForm(ActionEvent event) {
        // The current thread keeps this name after the method returns.
        Thread.currentThread().setName("showFolders");

        ArrayList<String> allActualLotusFolders = null;
        try{
            // The wait cursor covers only folder loading and is reset even on error. A null result
            // means the error was already shown.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            allActualLotusFolders = getAllActualLotusFolders();
            if (allActualLotusFolders == null){
                //error was already reported
                return;
            }
        }finally{
            setCursor(Cursor.getDefaultCursor());
        }

		try {

            LotusFoldersListForm dialog = new LotusFoldersListForm(allActualLotusFolders, _settings);

            //Set max height
            int maxH = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 0.8);
            dialog.pack();
            if (dialog.getHeight() > maxH){
                dialog.setSize(dialog.getWidth(), maxH);
            }

            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);

		} catch (Exception ex) {
			_logger.error(StringUtils.getErrorMessage(ex), ex);
		}
	}

    private ArrayList<String> getAllActualLotusFolders(){
        LotusHelper.recycleSession(false);
        Database mailDb = null;
        try{
            // Uses the password currently typed, not the last verified one. With the local option
            // selected an empty server name is passed.
            Session session = LotusHelper.getSession(new String(txtLotusPassword.getPassword()), _settings);
            mailDb = LotusHelper.openDatabase(session, rbLotusServerLoc.isSelected() ? "" : txtLotusServer.getText(),
                    txtLotusDatabasePath.getText());
            LotusFolders lotusFolders = new LotusFolders(mailDb, null);
            return lotusFolders.getFolders();
        }
        catch (NotesException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex.text, "Error",
                    JOptionPane.ERROR_MESSAGE, null);
            return null;
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(ex), "Error",
                    JOptionPane.ERROR_MESSAGE, null);
            return null;
        }
        finally{
            // Database and shared session are released on success and on failure alike.
            try{
                if (mailDb != null){
                    mailDb.recycle();
                }
                LotusHelper.recycleSession(false);
            }catch (NotesException e) {
            }
        }
    }

    /**
     * Get list of GoogleFolders and save it to Settings object
     * @param isPasswordVerifying not only get list of folders,
     *                           but also verify password.
     */
    private void authenticate(final boolean isPasswordVerifying){

        // A second call while authentication is running stops it and starts nothing new. The field
        // is static, so all form instances share it.
        if (_authenticator != null){
            _authenticator.stop();
            _authenticator = null;
            return;
        }
        _authenticator = new GoogleAuthentication(btnGetFoldersList) {
            @Override
            public Settings getSettings() throws IOException, ParseException {
                // Works on a copy so unsaved edits never reach _settings. Returning null when
                // validation fails or no sync service is selected stops the authentication.
                Settings settings = _settings.getCopy();
                if (!updateSettings(settings)) {
                    return null;
                }

                boolean isEmail = settings.getMailSyncEnabled();
                boolean isCont = settings.getContSyncEnabled();
                if (!isEmail && !isCont) {
                    JOptionPane.showMessageDialog(SettingsForm.this, "Please select at least one synchronization service.",
                            "Warning", JOptionPane.WARNING_MESSAGE, null);
                    return null;
                }
                return settings;
            }
            @Override
            protected void handleException(Throwable ex) {
                String msg = "Cannot validate credentials.\n" + StringUtils.getErrorMessage(ex);
                JOptionPane.showMessageDialog(SettingsForm.this, msg,
                        "Error", JOptionPane.ERROR_MESSAGE, null);
                // Clearing the field lets the next call start a new authentication.
                _authenticator = null;
            }

            @Override
            protected MailsPusher getImapPusher(Settings settings) throws Exception {
                return SettingsForm.getImapPusher(SettingsForm.this, settings, _formValidator);
            }

            @Override
            protected void actionAfterAuthentication(MailsPusher mailsPusher) {
                try {
                    // Folders are written into the form's own settings, not the copy, and the main
                    // folder is not created if missing.
                    updateFolders(mailsPusher, _settings, txtImapListOfFolders, false);
                    _authenticator = null;
                    if (isPasswordVerifying){
                        // -1 and 1 are the default option type and the information message type.
                        JOptionPane.showConfirmDialog(SettingsForm.this, "Entered Google credentials are valid.",
                                "Verifying", -1, 1);
                    }
                } catch (Exception ex) {
                    // A message containing a link is shown with the link clickable. Otherwise it
                    // is shown as plain text.
                    if (!showErrorWithLinkMessage(ex.getMessage(), SettingsForm.this)){
                        JOptionPane.showMessageDialog(SettingsForm.this, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE, null);
                    }
                }
            }
        };
        _authenticator.authenticate();
    }

    private void refreshListOfFolders() {
        authenticate(false);
    }

}
