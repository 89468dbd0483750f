package Forms;
import Forms.Subforms.ModalDialog;
import Forms.Utils.GoogleAuthentication;
import Forms.Utils.SettingsFormCalendar;
import Forms.Utils.SettingsFormContacts;
import Syncronization.Settings.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class SettingsForm extends ModalDialog {
  private JPanel contentPane;
  private JButton buttonOK;
  private JButton buttonCancel;
  public JTree tree;
    public JCheckBox cbEnableContactsSynchronization;
    public JRadioButton rbOneWay;
    public JRadioButton rbLatestWins;
    public JRadioButton rbGoogleOverwritesLotus;
    public JRadioButton rbLotusOverwritesGoogle;
    public JCheckBox cbAutoStart;
    public JPanel conflictHandlingPane1;
    public JTabbedPane tabbedPane1;
    public JLabel lbSyncMode;
    public JCheckBox cbSyncronizeRemovedContacts;
    public JCheckBox cbSkipContactsWithEmpty;
    public JRadioButton rbFirstRun2;
    public JRadioButton rbFirstRun3;
    public JRadioButton rbFirstRun1;
    public JCheckBox cbMoveToMyContacts;
    public JCheckBox cbSyncronizeAllContacts;
    public JCheckBox cbSyncronizeContactsWithoutAny;
    public JCheckBox cbContCategsSyncNew;
    public JButton retrieveCategoriesButton;
    public JCheckBox myContactsCheckBox;
    public JCheckBox friendsCheckBox;
    public JCheckBox familyCheckBox;
    public JCheckBox coworkersCheckBox;
    public JRadioButton rbABookType1;
    public JRadioButton rbABookType2;
    public JRadioButton rbABookType3;
    public JRadioButton rbServer;
    public JRadioButton rbLocalWorkstation;
    public JTextField tfServer;
    public JTextField tfDatabase;
    public JRadioButton rbSyncGroups1;
    public JRadioButton rbSyncGroups2;
    public JRadioButton rbSyncGroups3;
    public JRadioButton rbLotusToGoogle;
    public JRadioButton rbGoogleToLotus;
    public JRadioButton rbAlwaysOverwrite;
    public JRadioButton rbOverwriteWithNewerData;
    public JPanel directionPane;
    public JPanel conflictHandlingPane2;
    public JPanel contactsPanel;
    public JRadioButton rbTwoWay;
    public JPanel addrBookPathPane;
    public JPanel filteringPanel;
    public JPanel customCatsPanel;
    public JPanel systemCatsPanel;
    public JCheckBox cbOneWay;
    public JPanel firstRunPanel;
    public JPanel LotusNotes;
    public JPanel filterByCategoriesPanel;
    public JScrollPane customCatsScrollPanel;
    public JPanel syncModePanel;
    public JCheckBox cbAutoSync;
    public JSpinner txtAutoSyncInterval;
    public JLabel lblLotusPassword;
    public JPasswordField txtLotusPassword;
    public JButton btnLotusVerifyPwd;
    public JLabel lblLotusUsername;
    public JRadioButton rbLotusServerLoc;
    public JRadioButton rbLotusServerSrv;
    public JTextField txtLotusServer;
    public JCheckBox cbLotusSyncFolders;
    public JButton btnLotusSyncFolders;
    public JSpinner txtSyncOldEmailsInDays2;
    public JCheckBox cbSyncLotusEncryptedMails;
    public JLabel lblMarkAsRead;
    public JCheckBox cbMarkAsRead;
    public JTextField txtLotusDatabasePath;
    public JPanel pnlProxy;
    public JButton btnProxyConfigure;
    public JCheckBox cbProxyUse;
    public JLabel lblUsername;
    public JLabel lblPassword;
    public JComboBox txtImapListOfFolders;
    public JButton btnGetFoldersList;
    public JButton btnCreateFolder;
    public JCheckBox cbPutMessageToInbox;
    public JLabel lblSyncReadMarks;
    public JPanel pnlSyncReadMarks;
    public JCheckBox cbSyncReadMarksToLotus;
    public JLabel lblSyncReadMarksDays;
    public JSpinner txtSyncReadMarksDays2;
    public JLabel lblSyncReadMarksDays3;
    public JCheckBox cbDeleteLotusEmails;
    public JLabel lblDeleteLotusEmailsDays;
    public JSpinner txtDeleteLotusEmailsDays2;
    public JLabel lblDeleteLotusEmailsDays3;
    public JPasswordField txtImapPassword;
    public JButton btnGoogleVeifyPwd;
    public JTextField txtImapUsername;
    public JButton cbCheckForUpdateNow;
    public JLabel lblCheckLast;
    public JLabel lblCheckedTimeAt;
    public JCheckBox cbCheckForUpdateWhenStarted;
    public JCheckBox cbCheckForUpdateDaily;
    public JLabel lblActivationCode;
    public JLabel lblSerialKey;
    public JLabel lblActivationDescription;
    public JTextField txtSerialKey;
    public JPanel pnlLicenseButtons;
    public JButton btnActivateSerialKey;
    public JButton btnBuyNow;
    public JLabel lblLicNotifyExpiring;
    public JPanel pnlLicNotifyExpiring;
    public JCheckBox cbLicNotifyExpiring;
    public JSpinner txtLicNotifyExpiring;
    public JLabel lblLicNotifyExpiring3;
    public JLabel lblLicNotifyExpiring2;
    public JTextField txtActivationCode;
    public JButton btnAbout;
    public JLabel lblProxyAuth;
    public JCheckBox cbProxyAuthUse;
    public JLabel lblProxyUser;
    public JLabel lblProxyPassword;
    public JTextField txtProxyUser;
    public JPasswordField txtProxyPassword;
    public JTextField txtProxyServer;
    public JLabel proxyServerDelim;
    public JTextField txtProxyPort;
    public JLabel lblProxyServer;
    public JCheckBox cbUseSsl;
    public JCheckBox cbUseIE;
    public JLabel lblLotusServer;
    public JLabel lblLotusDatabasePath;
    public JLabel lblLotusSyncFolders;
    public JLabel lblSyncOldEmailsInDays;
    public JLabel lblFoldersList;
    public JPanel pnlDeleteLotusEmails;
    public JCheckBox cbEnableMailSync;
    public JLabel fldLotusUsername;
    public JCheckBox cbMinimizeOnStart;
    private JCheckBox cbGoogleClientIdUseDefault;
    private JButton btnGoogleOAuthHelp;
    private JLabel lblGoogleClientID;
    private JTextField txtGoogleClientID;
    private JLabel lblGoogleClientSecret;
    private JTextField txtGoogleClientSecret;
    private JCheckBox cbDeleteGoogleEmails;
    private JCheckBox cbSyncReadMarksToGoogle;
    private JCheckBox cbCalEnableSync;
    private JRadioButton rbCalOneWay;
    private JRadioButton rbCalTwoWay;
    private JPanel calDirectionPane;
    private JRadioButton rbCalLotusToGoogle;
    private JRadioButton rbCalGoogleToLotus;
    private JPanel calConflictHandlingPane1;
    private JRadioButton rbCalAlwaysOverwrite;
    private JRadioButton rbCalOverwriteWithNewerData;
    private JCheckBox cbCalOneWay;
    private JPanel calConflictHandlingPane2;
    private JRadioButton rbCalLatestWins;
    private JRadioButton rbCalLotusOverwritesGoogle;
    private JRadioButton rbCalGoogleOverwritesLotus;
    private JLabel lbCalSyncMode;
    private JCheckBox cbCalSyncRemovedEvents;
    public JTextField fldCalLimitFrom;
    public JTextField fldCalLimitTo;
    public JTextField txtCalcLotusServer;
    public JTextField txtCalcLotusDatabasePath;
    public JCheckBox cbCalStoreInCateg;
    public JRadioButton rbCalcLotusServerLoc;
    public JRadioButton rbCalcLotusServerSrv;
    public JCheckBox cbCalExcludeSubscriptions;
    public JRadioButton rbCalLocTypeMail;
    public JRadioButton rbCalLocTypeManual;
    public JPanel panCalLotusPath;
    public JButton btnCalGetCalendars;
    public JList lstCalGoogleCals;
    public JComboBox cbCalGoogleDefaultCal;
    private JRadioButton rbCalActionNotRemove;
    private JRadioButton rbCalActionMoveToOther;
    private JRadioButton rbCalActionRemove;
    private JCheckBox cbCalJoinRdateField;
    public JComboBox cbCalActionToCalendar;
    private JTextPane toDisableSynchronizationOfTextPane;
    private JCheckBox cbCalPrivLnSubject;
    private JCheckBox cbCalPrivLnLocation;
    private JRadioButton rbCalPrivLdefPrivate;
    private JRadioButton rbCalPrivLdefPublic;
    private JRadioButton rbCalPrivLdefDefault;
    private JCheckBox cbCalPrivLnBody;
    private JCheckBox cbCalPrivLnParticipants;
    private JCheckBox cbCalPrivLnRooms;
    private JCheckBox cbCalPrivLnResources;
    private JPanel grpCalNotesFields;
    private JPanel grpCalGoogleFields;
    private JCheckBox cbCalPrivGcSubject;
    private JCheckBox cbCalPrivGcBody;
    private JCheckBox cbCalPrivGcParticipants;
    private JCheckBox cbCalPrivGcWhere;
    private JPanel grpCalPrivDefaultGoogleOptions;
    private JCheckBox cbCalPrivGdefPrivate;
    private JCheckBox cbCalPrivGdefDefaultVis;
    private JCheckBox cbCalPrivGdefEdit;
    private JCheckBox cbCalPrivGdefInvite;
    private JCheckBox cbCalPrivGdefSee;
    private JCheckBox cbCalPrivGdefAlarm;
    private JCheckBox cbCalUseSms;
    private JPanel grpCalPrivDefaultLotusOptions;
    public JPanel calendarMainPanel;
    private JPanel calendarLotusNotes;
    private JPanel calendarGoogle;
    private JPanel calendarPrivacy;
    private JLabel lblSyncOldEmailsInDaysTrialText;
    private JCheckBox cbSelfSignedCerts;
    public JPanel Contacts;
    private ArrayList<DefaultMutableTreeNode> mailNodesToDisable;
    private ArrayList<DefaultMutableTreeNode> calNodes;
    private ArrayList<DefaultMutableTreeNode> contNodes;
    private Settings _settings;
    private DefaultMutableTreeNode mailBranch, calBranch, contBranch;
  public ArrayList<JPanel> headers;
  private SettingsFormValidator _formValidator;
  private String _verifiedLotusPassword;
  private int _lotusBuildVersion;
  private SettingsFormCalendar _calendar;
  private SettingsFormContacts _contacts;

  public class SettingsFormValidator {
    private Window _parentForm;
    private Settings _settings;
    String ValidatedGoogleEmail;
    /**
     * Captures the IMAP user at construction; later edits to the settings are compared against
     * this value.
     */
    SettingsFormValidator(Window parentForm, Settings settings) {
      _parentForm = parentForm;
      _settings = settings;
      ValidatedGoogleEmail = _settings.getImapUser();
    }

    boolean Validate() {
      return ValidateGoogleAccount();
    }

    /**
     * True only while the IMAP user in the settings still matches, ignoring case, the one captured
     * when this validator was built. Changing the account after opening the form fails validation.
     */
    private boolean ValidateGoogleAccount() {
        return ValidatedGoogleEmail.equalsIgnoreCase(_settings.getImapUser());
    }
  }


  /**
   * Static, so one authenticator is shared by every instance of this form.
   */
  private static GoogleAuthentication _authenticator;

    /**
     * Inner class so it can reach tabbedPane1 and headers; toString supplies the text the tree
     * shows for the node.
     */
    class TreeHolder {
    public String toString() { return label; }
    public String label;
    int tabIndex;
    ImageIcon ico;
      /**
       * Returns the layout only for a panel marked as a tab header: a BorderLayout whose EAST
       * component is a JLabel reading "Placeholder" in any letter case. Any other panel gives
       * null. A non-JLabel in EAST throws ClassCastException.
       */
      private BorderLayout isPlaceholderPane(JPanel p) {
          LayoutManager lay = p.getLayout();
        if (!(lay instanceof BorderLayout))
          return null;
        BorderLayout blay = (BorderLayout)p.getLayout();
        JLabel l = (JLabel)blay.getLayoutComponent(BorderLayout.EAST);
        if (l != null && l.getText().equalsIgnoreCase("Placeholder"))
          return blay;
        else
          return null;
      }

    /**
     * Builds a tree node for the tab at index name and, when the label is non-empty, turns that
     * tab's first placeholder header panel into a heading. The tab component must be a JPanel, the
     * index must exist in tabbedPane1, and headers must already be created.
     */
    public TreeHolder(String lab, int name, String icoPath) {
      label = lab;
      tabIndex = name;
      // An empty path means no icon. A path that is not found on the classpath also gives null.
      ico = icoPath.isEmpty()?null:createImageIcon(icoPath);
      // fill the tab's placeholder header panel with this node's label and icon
      if (!label.isEmpty()) {
        Component[] comps = ((JPanel)tabbedPane1.getComponentAt(name)).getComponents();
        for (Component c : comps) {
          if (!(c instanceof JPanel))
            continue;
          BorderLayout blay = isPlaceholderPane((JPanel) c);
          if (blay != null) {
            // Records the header panel so the form can reach every filled heading later; panels
            // that did not match are not added.
            headers.add((JPanel) c);
              JLabel l = (JLabel)blay.getLayoutComponent(BorderLayout.EAST);
              l.setText(label);
              l = (JLabel)blay.getLayoutComponent(BorderLayout.WEST);
              l.setIcon(ico);
              // The WEST label shows only the icon. A null icon clears any icon it had.
              l.setText("");
              l = (JLabel)blay.getLayoutComponent(BorderLayout.EAST);
              l.setText(label);
              // Stops after the first placeholder, so each node fills at most one header per tab.
              return;
          }
        }
      }
    }
  }

    private ImageIcon createImageIcon(String path) {
        // The leading "/" resolves the path from the classpath root, not relative to this class's
        // package.
        URL imgURL = getClass().getResource("/" + path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            // A missing image is logged and yields null rather than an exception, so callers must
            // accept a null icon.
            _logger.error("Couldn't find file: " + path);
            return null;
        }
    }

  private void fixUI(){
  }

  /**
   * Walks the component tree recursively and logs any component whose preferred width exceeds 500
   * pixels, e.g. "contactsPanel: 640". Passing null starts from this dialog.
   */
  public void debug(Component pan) {
    if (pan == null)
      pan = this;
    int w = (int) pan.getPreferredSize().getWidth();
    // getName() may be null for unnamed components, which then log as "null: <width>".
    if (w > 500)
      _logger.debug(pan.getName() + ": " + w);
    // Only containers are descended into. Every other component is a leaf whose width is checked
    // but whose children are not.
    if (pan instanceof JPanel || pan instanceof JScrollPane || pan == this || pan instanceof JTabbedPane) {
      Component[] comps = null;
      if (pan instanceof JScrollPane)
        comps = ((JScrollPane) pan).getViewport().getComponents();
      if (pan == this)
        comps = ((SettingsForm) pan).getRootPane().getContentPane().getComponents();
      if (pan instanceof JPanel)
        comps = ((JPanel) pan).getComponents();
      if (pan instanceof JTabbedPane)
        comps = ((JTabbedPane) pan).getComponents();
      if (comps != null)
        for (Component c : comps) {
          debug(c);
        }
    }
  }
}
