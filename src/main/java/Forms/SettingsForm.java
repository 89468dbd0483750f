/*
 * Presents a modal settings dialog in which a navigation tree on the left selects pages of a
 * tabbed pane whose tab strip is hidden, and copies values between those widgets and a Settings
 * object. The constructor builds the widgets, the tree and the page headers, then loads values
 * from a new Settings instance. It hands the calendar and contacts pages to helper objects and
 * wires the listeners. OK pushes every page back through updateSettings, applies autostart and
 * saves; Cancel, Escape and the close box only dispose. Notes and Google verification record what
 * was checked in _verifiedLotusPassword and _formValidator, and OK is refused until the entered
 * values match them.
 */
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
import Utils.Exceptions.AweSyncException;
import Utils.FileUtils;
import Utils.StringUtils;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.log4j.PropertyConfigurator;
import Forms.Subforms.LotusFoldersListForm;
import Syncronization.JavaMailUtils;
import Syncronization.LotusFolders;
import Syncronization.PushOneFileToGoogle;
import Syncronization.Pushers.MailsPusher;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;
import Utils.AutoUpdate;
import Utils.Google.Services.Actions.ICredentialAction;
import Utils.Google.Services.EmailChangedException;
import Utils.Google.Services.GoogleAuthHelper;
import Utils.License.License;
import Utils.License.Trial;
import Utils.LotusHelper;
import com.google.api.client.auth.oauth2.Credential;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;
import Forms.Subforms.IDialog;
import Forms.Subforms.MessageDialog;
import Forms.Subforms.SettingsCreateFolderForm;
import java.awt.Image;
import java.text.SimpleDateFormat;
import javax.imageio.ImageIO;
import javax.swing.text.JTextComponent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import org.apache.log4j.Logger;

/**
 * Extends ModalDialog. Most widgets are public fields, and the calendar and contacts pages are
 * driven by SettingsFormCalendar and SettingsFormContacts, which receive many of those widgets
 * through their constructors. The static helpers further down take a Settings object and a parent
 * window instead of this instance, so other windows can call them without opening this dialog.
 */
public class SettingsForm extends ModalDialog {
    /**
     * Looked up by the name "mainlogger", so every class asking for that name shares one logger;
     * configureLog4j below is what points log4j at a properties file.
     */
    private static Logger _logger = Logger.getLogger("mainlogger");

  private JPanel contentPane;
  private JButton buttonOK;
  private JButton buttonCancel;
  /**
   * Navigation for the whole dialog: every node's user object is a TreeHolder, and selecting a
   * node shows the tab whose index that holder carries.
   */
  public JTree tree;
    public JCheckBox cbEnableContactsSynchronization;
    public JRadioButton rbOneWay;
    public JRadioButton rbLatestWins;
    public JRadioButton rbGoogleOverwritesLotus;
    public JRadioButton rbLotusOverwritesGoogle;
    public JCheckBox cbAutoStart;
    public JPanel conflictHandlingPane1;
    /**
     * Holds one page per tree node, added in index order 0 to 15 by the UI setup; createTree
     * replaces its UI so the tab row takes no space and is not painted.
     */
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
    /**
     * Minutes between automatic runs; enabled only while cbAutoSync is ticked, and written to
     * settings as the string form of the spinner value.
     */
    public JSpinner txtAutoSyncInterval;
    public JLabel lblLotusPassword;
    /**
     * Notes ID password. pushFormFieldsToSettings accepts it only when it equals
     * _verifiedLotusPassword, while getAllActualLotusFolders opens a session with whatever the
     * field currently holds, verified or not.
     */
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
    /**
     * Google target folder picker. Its items are folder titles only, while Settings keeps entries
     * shaped "title|id"; getFolderId and pushListOfFoldersToField translate between the two forms.
     */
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
    /**
     * Product key entry; a document listener re-runs refreshActivateFields on every insert,
     * removal or attribute change, so the Activate button tracks whether the current text
     * verifies.
     */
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
    /**
     * Use-operating-system-proxy option; on systems other than Windows loadProxyFields clears and
     * hides it, which leaves the server and port fields editable whenever the proxy is on.
     */
    public JCheckBox cbUseIE;
    public JLabel lblLotusServer;
    public JLabel lblLotusDatabasePath;
    public JLabel lblLotusSyncFolders;
    public JLabel lblSyncOldEmailsInDays;
    public JLabel lblFoldersList;
    public JPanel pnlDeleteLotusEmails;
    public JCheckBox cbEnableMailSync;
    /**
     * Shows the Notes user name: the abbreviated name from settings on load, then the common name
     * returned by a successful password check.
     */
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
    /**
     * Calendar day limits; defineFieldsFormat installs a FieldIntegerFilter on both, so any text
     * that reaches them, typed, pasted or set in code, loses its non-digit characters.
     */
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
    /**
     * The two children of the Mail branch; switchMailSync detaches them when mail sync is off and
     * re-adds them when it is on, so the Mail branch itself keeps its row in both states.
     */
    private ArrayList<DefaultMutableTreeNode> mailNodesToDisable;
    /**
     * Calendar child nodes, built in createTree and handed, together with calBranch, to
     * SettingsFormCalendar.
     */
    private ArrayList<DefaultMutableTreeNode> calNodes;
    /**
     * Contact child nodes, built in createTree and handed, together with contBranch, to
     * SettingsFormContacts.
     */
    private ArrayList<DefaultMutableTreeNode> contNodes;
    /**
     * The Settings instance created in the constructor and saved by onOK. Verification and folder
     * actions either work on a copy from getCopy or, for the folder list, the main folder and the
     * product key, change this object in place.
     */
    private Settings _settings;
    /**
     * Top-level tree branches; all three stay null until createTree runs, and switchMailSync plus
     * the two page helpers need them set.
     */
    private DefaultMutableTreeNode mailBranch, calBranch, contBranch;
  /**
   * Header panels claimed by TreeHolder. The list must exist before createTree runs, and it is
   * passed to SettingsFormContacts.enableHier whenever a panel is enabled or disabled.
   */
  public ArrayList<JPanel> headers;
  /**
   * Created in loadingFormValues from the loaded settings; getCredential updates its e-mail when a
   * browser sign-in is accepted, and pushFormFieldsToSettings checks it before OK can save.
   */
  private SettingsFormValidator _formValidator;
  /**
   * Last Notes password that opened a session. It starts as the stored password, so an untouched
   * field passes validation; a failed check sets it to null, after which no entered password can
   * match until Verify succeeds again.
   */
  private String _verifiedLotusPassword;
  /**
   * Notes build number written back to settings on every push; it comes from settings on load and
   * from LotusHelper after a successful password check.
   */
  private int _lotusBuildVersion;
  /**
   * Created by loadCalSettings; updateSettings asks it to write the calendar pages into the target
   * settings.
   */
  private SettingsFormCalendar _calendar;
  /**
   * Created by loadContactSettings; updateSettings asks it to write the contacts pages into the
   * target settings.
   */
  private SettingsFormContacts _contacts;

  /**
   * Tracks which Google e-mail has been accepted through sign-in. Validate compares that e-mail,
   * ignoring case, with the imap user of the settings given at construction; in onOK that object
   * has just received the e-mail typed in the form, so a changed address must be verified before
   * saving.
   */
  public class SettingsFormValidator {
    private Window _parentForm;
    private Settings _settings;
    /**
     * Starts as the stored e-mail so an unchanged address needs no new sign-in; getCredential's
     * callback replaces it with the address accepted in the browser.
     */
    String ValidatedGoogleEmail;
    /**
     * Keeps the settings object given here for every later Validate call, so it checks that
     * object's e-mail and never the e-mail held by a copy.
     */
    SettingsFormValidator(Window parentForm, Settings settings) {
      _parentForm = parentForm;
      _settings = settings;
      ValidatedGoogleEmail = _settings.getImapUser();
    }

    /**
     * Only the Google account is checked; a false result produces the "Verify Google credentials."
     * warning in pushFormFieldsToSettings.
     */
    boolean Validate() {
      return ValidateGoogleAccount();
    }

    private boolean ValidateGoogleAccount() {
        // Case is ignored, so "User@Mail" and "user@mail" count as the same account.
        return ValidatedGoogleEmail.equalsIgnoreCase(_settings.getImapUser());
    }
  }


  /**
   * Static, so at most one Google authentication runs across all dialog instances; authenticate
   * stops a running one instead of starting a second, and the callbacks reset it to null when they
   * finish or fail.
   */
  private static GoogleAuthentication _authenticator;

    /**
     * User object for every tree node: toString supplies the text the tree draws, tabIndex names
     * the page to show, and ico is the icon MyRenderer draws beside the text.
     */
    class TreeHolder {
    public String toString() { return label; }
    public String label;
    int tabIndex;
    ImageIcon ico;
      /**
       * Recognises a page header: a panel laid out with BorderLayout whose EAST label reads
       * "Placeholder" in any case. Returns that layout so the caller can reach the EAST and WEST
       * labels, or null for any other panel; the EAST component, when present, has to be a JLabel
       * for the cast to succeed.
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
     * Builds a tree node for the tab at the given index and, when the label is non-empty, turns that
     * tab's first placeholder header panel into a heading. The tab component must be a JPanel, the
     * index must exist in tabbedPane1, and headers must already be created.
     */
    public TreeHolder(String lab, int index, String icoPath) {
      label = lab;
      tabIndex = index;
      // An empty path means no icon and skips the resource lookup; the hidden root node is built
      // this way.
      ico = icoPath.isEmpty()?null:createImageIcon(icoPath);
      // fill the tab's placeholder header panel with this node's label and icon
      if (!label.isEmpty()) {
        // Nodes with an empty label, such as the root that shares tab 0 with General, never touch
        // a header, so General's node is the one that labels tab 0. Only direct children of the
        // tab component are examined, so a header has to sit directly on its page to be found.
        Component[] comps = ((JPanel)tabbedPane1.getComponentAt(index)).getComponents();
        for (Component c : comps) {
          if (!(c instanceof JPanel))
            continue;
          // Non-panel children were skipped above, so every candidate here can be handed to
          // isPlaceholderPane.
          BorderLayout blay = isPlaceholderPane((JPanel) c);
          // The first matching panel is claimed; once its EAST label carries the node's label it
          // no longer reads "Placeholder", so no other node can match it again.
          if (blay != null) {
            headers.add((JPanel) c);
              JLabel l = (JLabel)blay.getLayoutComponent(BorderLayout.EAST);
              l.setText(label);
              // The WEST label keeps only the node's icon; its design-time text is cleared.
              l = (JLabel)blay.getLayoutComponent(BorderLayout.WEST);
              l.setIcon(ico);
              l.setText("");
              l = (JLabel)blay.getLayoutComponent(BorderLayout.EAST);
              l.setText(label);
              // Stops after one header per node even if the page holds more placeholder panels.
              return;
          }
        }
      }
    }
  }

    /**
     * Resolves the path from the classpath root, so "res/calendar.png" is looked up as
     * "/res/calendar.png". A missing resource is logged and yields null, which leaves the node and
     * its header without an icon rather than failing the dialog.
     */
    private ImageIcon createImageIcon(String path) {
        URL imgURL = getClass().getResource("/" + path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            _logger.error("Couldn't find file: " + path);
            return null;
        }
    }

  private void fixUI(){
  }

  /**
   * Diagnostic walk of the component hierarchy that logs, at debug level, each component whose
   * preferred width exceeds 500 pixels, then recurses into panels, scroll panes, tabbed panes and
   * the dialog itself. Passing null starts the walk from this dialog.
   */
  public void debug(Component pan) {
    if (pan == null)
      pan = this;
    int w = (int) pan.getPreferredSize().getWidth();
    if (w > 500)
      _logger.debug(pan.getName() + ": " + w);
    // Each container type exposes its children differently: a scroll pane through its viewport,
    // the dialog through its root pane's content pane, a tabbed pane through all its pages, so
    // hidden pages are walked as well as the visible one.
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
    /**
     * Field filter. Digits only.
     */
    class FieldIntegerFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string,
                                 AttributeSet attr) throws BadLocationException {

            // The possessive pattern removes every run of non-digits before the text reaches the
            // document, so pasting "12a3" inserts "123" and pasting "abc" inserts nothing.
            fb.insertString(offset, string.replaceAll("\\D++", ""), attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text,
                            AttributeSet attrs) throws BadLocationException {
            // Replacement follows the same rule; the selected range is still removed even when the
            // new text filters down to nothing, so typing a letter over a selection deletes the
            // selection.
            fb.replace(offset, length, text.replaceAll("\\D++", ""), attrs);
        }
    }


    /**
     * Builds the widgets, fills them from a new Settings and attaches listeners. The order inside
     * the try block matters: headers must exist before createTree, and createTree must precede
     * loading because switchMailSync and the page helpers need the branches and node lists. An
     * exception inside the block is logged and shown, and the listeners after the failing step in
     * that block are never attached.
     */
    public SettingsForm( Window mainWindow)
    {
        // The title given here is replaced by setTitle in loadingFormValues.
        super( mainWindow, "Settings" );
        // Runs first because every later step reads the widget fields it creates.
        $$$setupUI$$$();

        mailNodesToDisable = new ArrayList<DefaultMutableTreeNode>();
        calNodes = new ArrayList<DefaultMutableTreeNode>();
        contNodes = new ArrayList<DefaultMutableTreeNode>();
        // Left null until new Settings() succeeds; if that constructor throws, the load steps are
        // skipped by the catch below.
        _settings = null;

        mailBranch = null;
        calBranch = null;
        contBranch = null;

        // Must exist before createTree, since each TreeHolder constructor adds the header panel it
        // claims to this list.
        headers = new ArrayList<JPanel>();


        // An empty string until loadingFormValues copies the stored password in.
        _verifiedLotusPassword = "";
        _lotusBuildVersion = 0;

        try
        {

            // getFormIcons caches the images in a static list, so later dialogs reuse the same
            // images.
            setIconImages( getFormIcons() );
            createTree();
            // Installed before the calendar helper writes its values, so the values it loads pass
            // through the digit filter too.
            defineFieldsFormat();

            // The form edits this instance directly; onOK saves it and the verification actions
            // copy it.
            _settings = new Settings();

            // Loads mail, Notes, Google, update and licence fields and creates _formValidator; the
            // calendar and contacts helpers follow, then the proxy fields, which need the headers
            // list filled by createTree.
            loadingFormValues( _settings );
            
            loadCalSettings();
            
            loadContactSettings();

            loadProxyFields();
            fixUI();

            // Row 0 is General because the root is hidden. The selection listener is attached
            // further down, so this call does not switch tabs; tab 0 already shows as the pane's
            // first page.
            tree.setSelectionRow( 0 );

            setContentPane( contentPane );
            // Set again here so the dialog blocks its owner while open.
            setModal( true );

            // Pressing Enter anywhere in the dialog triggers OK.
            getRootPane().setDefaultButton( buttonOK );

            buttonOK.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    onOK();
                }
            } );

            buttonCancel.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    onCancel();
                }
            } );

            // call onCancel() when cross is clicked
            setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
            addWindowListener( new WindowAdapter()
            {
                @Override
                public void windowClosing( WindowEvent e )
                {
                    onCancel();
                }
            } );

            // call onCancel() on ESCAPE
            contentPane.registerKeyboardAction( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    onCancel();
                }
            }, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );

            // Every tree selection is translated into a tab selection; the tab strip itself is
            // never drawn, so this is the only way pages change.
            tree.addTreeSelectionListener( new TreeSelectionListener()
            {
                @Override
                public void valueChanged( TreeSelectionEvent e )
                {
                    // Null when the selection is cleared, in which case the current page stays.
                    TreePath path = e.getNewLeadSelectionPath();
                    if ( path != null )
                    {
                        // The last path element is the clicked node; for example the Google node
                        // under Mail carries tab index 8, so that page is shown.
                        DefaultMutableTreeNode objNode = (DefaultMutableTreeNode) path.getPathComponent( path.getPathCount() - 1 );
                        
                        TreeHolder th = (TreeHolder) objNode.getUserObject();
                        tabbedPane1.setSelectedIndex( th.tabIndex );
                    }
                }
            } );

            cbAutoSync.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    changeAutoSyncOption();
                }
            } );

            cbProxyUse.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    proxyEnableFields();
                }
            } );

            // The shared _settings goes in; checkForUpdateNow copies it before adding the proxy
            // fields.
            cbCheckForUpdateNow.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkForUpdateNow(e, _settings);
                }
            } );

            // Sign-in runs through authenticate, which the Refresh button shares with a different
            // flag.
            btnGoogleVeifyPwd.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    verifyGooglePassword();
                }
            } );

            // Lotus Notes
            btnLotusVerifyPwd.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The Verify button is passed as the component to refocus if the check fails.
                    verifyLotusPassword( new String( txtLotusPassword.getPassword() ), (Component) e.getSource() );
                }
            } );

            // A change listener fires on rollover, press and selection changes alike;
            // showLotusFields only sets enabled flags, so repeated calls give the same result.
            rbLotusServerLoc.addChangeListener( new ChangeListener()
            {
                @Override
                public void stateChanged( ChangeEvent e )
                {
                    showLotusFields();
                }
            } );

            rbLotusServerSrv.addChangeListener( new ChangeListener()
            {

                @Override
                public void stateChanged( ChangeEvent e )
                {
                    showLotusFields();
                }
            } );

            cbLotusSyncFolders.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    changeSelectAllFolders();
                }
            } );

            // Opens the Notes folder picker, which first reads the folders from the mail database
            // named on this page.
            btnLotusSyncFolders.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    showSelectFoldersForm( e );
                }
            } );

            cbMarkAsRead.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                }
            } );

            btnGetFoldersList.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    refreshListOfFolders();
                }
            } );

            btnCreateFolder.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Works on the shared _settings, so the new folder and the main folder choice
                    // land in the object that OK saves.
                    createFolder(_settings);
                }
            } );

            // Google Account
            cbSyncReadMarksToGoogle.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    changeSyncReadMarksOption();
                }
            } );

            cbDeleteLotusEmails.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    changeDeleteLotusEmails();
                }
            } );

            // Activation
            btnActivateSerialKey.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Copies the proxy entries into _settings first so activation sees the values
                    // currently on screen.
                    if ( !pushProxyFieldsToSettings( _settings ) )
                    {
                        return;
                    }

                    // On success the key field, description and expiry-notification panel are
                    // refreshed from the updated _settings.
                    if ( SettingsForm.activate(_settings, SettingsForm.this, txtSerialKey) )
                    {
                        refreshActivateFields();
                        SettingsForm.updateActivationDescription( _settings, lblActivationDescription );
                        showHideLicenseUntilDate();
                    }
                }
            } );

            btnBuyNow.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    clickBuyButton();
                }
            } );

            cbLicNotifyExpiring.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    changeLicNotifyExpiring();
                }
            } );

            // About
            btnAbout.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    showAboutForm( SettingsForm.this, _settings );
                }
            } );
        }
        catch ( Exception ex )
        {
            _logger.error( StringUtils.getErrorMessage( ex ), ex );
            JOptionPane.showMessageDialog( SettingsForm.this, "Error: " + StringUtils.getErrorMessage( ex ), "Error", JOptionPane.ERROR_MESSAGE, null );
        }


        // These listeners sit outside the try block, so they are attached even when loading
        // failed.
        cbUseIE.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                proxyEnableFields();
            }
        } );

        // A change listener also fires on rollover and press, but proxyEnableFields only
        // recomputes enabled flags, so the extra calls change nothing.
        cbProxyAuthUse.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                proxyEnableFields();
            }
        } );

        // Adds or removes the Mail child nodes whenever the checkbox is clicked.
        cbEnableMailSync.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                switchMailSync();
            }
        } );

        // All three document events re-check the key, including attribute changes that leave the
        // text unchanged.
        txtSerialKey.getDocument().addDocumentListener( new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshActivateFields();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshActivateFields();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshActivateFields();
            }
        });

        btnGoogleOAuthHelp.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens a MessageDialog with no text and no URL; what it shows is decided by
                // MessageDialog.
                showMessageDialog(null, null, SettingsForm.this);
            }
        } );

        cbGoogleClientIdUseDefault.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                defaultOauthChanged();
            }
        } );
    }

    /**
     * Opens the order page in the default browser. Any failure, including a platform without
     * desktop browsing support, falls back to a message that shows the address for the user to
     * open by hand.
     */
    static void clickBuyButton()
    {
        String url = "http://www.vendor.example/order";

        try
        {
            Desktop.getDesktop().browse( new URI( url ) );
        }
        catch ( Exception ex )
        {
            JOptionPane.showMessageDialog( null, "Please open the following URL to buy a key: \n\n" + url, "Buy Now", JOptionPane.INFORMATION_MESSAGE, null );
        }
    }

    /**
     * Pushes the form into _settings, applies the autostart choice and saves, then closes. A
     * failed validation keeps the dialog open with nothing saved, although fields pushed before
     * the failing check are already changed in memory; an exception while applying autostart or
     * saving is logged, shown, and also keeps the dialog open.
     */
    private void onOK()
    {
        try
        {
            if ( !updateSettings( _settings ) )
            {
                return;
            }
            // Autostart is applied before saving, so a failure here also prevents the save.
            FileUtils.applyAutoStartSettings( _settings.getAutoStart() );
            _settings.save();
        }
        catch ( Exception e )
        {
            _logger.error( "Error: " + StringUtils.getErrorMessage( e ), e );
            JOptionPane.showMessageDialog( SettingsForm.this, "Error: " + StringUtils.getErrorMessage( e ), "Error", JOptionPane.ERROR_MESSAGE, null );

            return;
        }

        // Reached only after a successful save.
        dispose();
    }



    /**
     * Only closes the dialog. Changes already made directly to _settings by activation, folder
     * refresh or folder creation are not saved here.
     */
    private void onCancel()
    {
        dispose();
    }

    /**
     * Configures log4j from log4j.properties in the JVM working directory, read from the user.dir
     * property; the path is made absolute before being handed to PropertyConfigurator.
     */
    public static void configureLog4j()
    {
        File props = new File( System.getProperty( "user.dir" ), "log4j.properties" );
        PropertyConfigurator.configure( props.getAbsolutePath() );
    }

    /**
     * Hands the calendar widgets, the calendar branch and its nodes to SettingsFormCalendar, which
     * loads them from _settings. If its constructor throws, the error is logged and shown and
     * _calendar stays unset.
     */
    private void loadCalSettings()
    {
        try
        {
            _calendar = new SettingsFormCalendar(_settings,
                    this,
                    tree,
                    calBranch,
                    calNodes,
                    cbCalEnableSync,
                    rbCalOneWay,
                    rbCalTwoWay,
                    calDirectionPane,
                    rbCalLotusToGoogle,
                    rbCalGoogleToLotus,
                    calConflictHandlingPane1,
                    rbCalAlwaysOverwrite,
                    rbCalOverwriteWithNewerData,
                    cbCalOneWay,
                    calConflictHandlingPane2,
                    rbCalLatestWins,
                    rbCalLotusOverwritesGoogle,
                    rbCalGoogleOverwritesLotus,
                    lbCalSyncMode,
                    cbCalSyncRemovedEvents);
        }
        catch ( Exception ex )
        {
            _logger.error( StringUtils.getErrorMessage( ex ), ex );
            JOptionPane.showMessageDialog( SettingsForm.this, StringUtils.getErrorMessage( ex ), "Error", JOptionPane.ERROR_MESSAGE, null );
        }
    }
    
    /**
     * Same hand-over for the contacts page. The two conflict panes are passed in the opposite
     * order from the calendar call because the contacts page places them the other way round:
     * conflictHandlingPane2 holds the two overwrite options and conflictHandlingPane1 holds the
     * three winner options.
     */
    private void loadContactSettings()
    {
         try
        {
            _contacts = new SettingsFormContacts(_settings,
                this,
                tree,
                contBranch,
                contNodes,
                cbEnableContactsSynchronization,
                rbOneWay,
                rbTwoWay,
                directionPane,
                rbLotusToGoogle,
                rbGoogleToLotus,
                conflictHandlingPane2,
                rbAlwaysOverwrite,
                rbOverwriteWithNewerData,
                cbOneWay,
                conflictHandlingPane1,
                rbLatestWins,
                rbLotusOverwritesGoogle,
                rbGoogleOverwritesLotus,
                lbSyncMode,
                cbSyncronizeRemovedContacts);
        }
        catch ( Exception ex )
        {
            _logger.error( StringUtils.getErrorMessage( ex ), ex );
            JOptionPane.showMessageDialog( SettingsForm.this, StringUtils.getErrorMessage( ex ), "Error", JOptionPane.ERROR_MESSAGE, null );
        }
    }


    /**
     * Builds the navigation tree. Each TreeHolder's tab index must match the order in which the UI
     * setup adds pages to tabbedPane1: 0 to 5 for the general pages, 6 to 8 for Mail, 9 to 12 for
     * Calendar and 13 to 15 for Contacts. Building a holder also labels that page's header, so a
     * page needs a node here to get its heading.
     */
    private void createTree()
    {
        //General tree creation

        DefaultMutableTreeNode root = new DefaultMutableTreeNode( new TreeHolder( "", 0, "" ) );



        //General nodes
        DefaultMutableTreeNode generalBranch = new DefaultMutableTreeNode( new TreeHolder( "General", 0, "res/05.GeneralOptions-Var2-24x24.png" ) );

        // The root holds tab 0 with an empty label, so it claims no header and is hidden later;
        // indexes 1 to 5 are the Network, Notes ID, Google Account, Updates and Activation pages.
        generalBranch.add( new DefaultMutableTreeNode( new TreeHolder( "Network", 1, "res/network_24x24.png" ) ) );
        generalBranch.add( new DefaultMutableTreeNode( new TreeHolder( "IBM Notes ID", 2, "res/06.LotusNotesOptions-Var2-24x24.png" ) ) );
        generalBranch.add( new DefaultMutableTreeNode( new TreeHolder( "Google Account", 3, "res/07.GoogleOptions-Var2-24x24.png" ) ) );
        generalBranch.add( new DefaultMutableTreeNode( new TreeHolder( "Updates", 4, "res/Update.png" ) ) );
        generalBranch.add( new DefaultMutableTreeNode( new TreeHolder( "Activation", 5, "res/activation_icona.png" ) ) );

        root.add( generalBranch );

        //now insert Mail nodes
        mailBranch = new DefaultMutableTreeNode( new TreeHolder( "Mail", 6, "res/letter_24x24.png" ) );

        // The Mail branch opens page 6 with the enable checkbox, and its two children open pages 7
        // and 8.
        DefaultMutableTreeNode mailLotusNode = new DefaultMutableTreeNode( new TreeHolder( "IBM Notes", 7, "res/06.LotusNotesOptions-Var2-24x24.png" ) );
        DefaultMutableTreeNode mailGoogleNode = new DefaultMutableTreeNode( new TreeHolder( "Google", 8, "res/07.GoogleOptions-Var2-24x24.png" ) );

        mailBranch.add( mailLotusNode );
        mailBranch.add( mailGoogleNode );
        
        root.add( mailBranch );

        // Kept so switchMailSync can detach and re-add exactly these two nodes.
        mailNodesToDisable.add( mailLotusNode );
        mailNodesToDisable.add( mailGoogleNode );

        //now insert calendar nodes
        calBranch = new DefaultMutableTreeNode( new TreeHolder( "Calendar", 9, "res/calendar.png" ) );

        // Collected in the list first because the same list is handed to SettingsFormCalendar.
        calNodes.add( new DefaultMutableTreeNode( new TreeHolder( "IBM Notes", 10, "res/06.LotusNotesOptions-Var2-24x24.png" ) ) );
        calNodes.add( new DefaultMutableTreeNode( new TreeHolder( "Google", 11, "res/07.GoogleOptions-Var2-24x24.png" ) ) );
        calNodes.add( new DefaultMutableTreeNode( new TreeHolder( "Privacy", 12, "res/privacy.png" ) ) );


        for ( DefaultMutableTreeNode nd : calNodes )
        {
            calBranch.add( nd );
        }

        //now insert contact nodes
        contBranch = new DefaultMutableTreeNode( new TreeHolder( "Contacts", 13, "res/Contacts.png" ) );

        // Pages 14 and 15; the Contacts branch itself opens page 13.
        contNodes.add( new DefaultMutableTreeNode( new TreeHolder( "IBM Notes", 14, "res/06.LotusNotesOptions-Var2-24x24.png" ) ) );
        contNodes.add( new DefaultMutableTreeNode( new TreeHolder( "Filtering", 15, "res/Contacts.png" ) ) );

        for ( DefaultMutableTreeNode nd : contNodes )
        {
            contBranch.add( nd );
        }

        root.add( contBranch );

        // A new model replaces whatever the tree showed before, so all nodes must be attached
        // above this point.
        tree.setModel( new DefaultTreeModel( root ) );

        // The row count is re-read on every pass, so rows revealed by expanding an earlier row are
        // expanded as well and the whole tree ends up open.
        for ( int i = 0; i < tree.getRowCount(); ++i )
        {
            tree.expandRow( i );
        }

        // With the root hidden, the four branches become the top-level rows and row 0 is General.
        tree.setRootVisible( false );


        // hide the tab headers; the tree selects the page
        tabbedPane1.setUI( new BasicTabbedPaneUI()
        {
            @Override
            protected int calculateTabHeight( int tabPlacement, int tabIndex, int fontHeight )
            {
                return 0;
            }

            // With this painter and the border painter below both empty, neither tab shapes nor
            // the pane's border are drawn, so only the selected page's contents show.
            @Override
            protected void paintTabArea( Graphics g, int tabPlacement, int selectedIndex )
            {
            }

            @Override
            protected void paintContentBorder( Graphics g, int tabPlacement, int selectedIndex )
            {
            }
        } );

        // Keeps the default renderer's text, colours and selection drawing but always replaces its
        // leaf or folder icon with the node's own TreeHolder icon; a node whose icon failed to
        // load shows none.
        class MyRenderer extends DefaultTreeCellRenderer
        {
            public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
            {
                super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

                ImageIcon ico = getIco( value );
                setIcon( ico );

                return this;
            }

            private ImageIcon getIco( Object value )
            {
                // Every node in this tree is a DefaultMutableTreeNode holding a TreeHolder, which
                // is what makes these casts hold.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                TreeHolder nodeInfo = (TreeHolder) node.getUserObject();

                return nodeInfo.ico;
            }
        }

        tree.setCellRenderer( new MyRenderer() );
        // A row height of zero lets each row take its renderer's preferred height, so the 24-pixel
        // icons are not clipped.
        tree.setRowHeight( 0 );
    }

    /**
     * Only the calendar day-limit fields get a filter; the other numeric inputs are spinners.
     */
    private void defineFieldsFormat()
    {
        //set fields types

        // Calendar
        ((AbstractDocument) fldCalLimitFrom.getDocument()).setDocumentFilter( new FieldIntegerFilter() );
        ((AbstractDocument) fldCalLimitTo.getDocument()).setDocumentFilter( new FieldIntegerFilter() );
    }

    /**
     * Writes every page into the given settings and returns true only if all parts succeed. The
     * mail and account fields go first; a security error there is only logged and turns the result
     * false. The calendar and contacts helpers still run afterwards, and either can end the call
     * with false, and the proxy fields go last, so a false result can leave the target holding a
     * mix of new and old values.
     */
    private boolean updateSettings( Settings settings ) 
    {
        boolean res;
        try {
            res = pushFormFieldsToSettings(settings, true, true);
        } catch (GeneralSecurityException ex) {
            res = false;
            _logger.warn("Can't push fields: " + StringUtils.getErrorMessage(ex), ex);
        }

        // A calendar or contacts failure ends the update here, before the proxy fields are copied.
        if (!_calendar.pushSettings(settings))
        {
            return false;
        }

        if (!_contacts.pushSettings(settings))
        {
            return false;
        }

        if ( !pushProxyFieldsToSettings( settings ) )
        {
            return false;
        }

        // True only when the first step also succeeded.
        return res;
    }

    /**
     * Returns a fresh Settings filled from the current form without touching _settings, or null
     * when a check fails after its warning has been shown. The result is not saved by this method.
     */
    public Settings getUpdatedSettings() throws ParseException, AweSyncException, IOException, GeneralSecurityException
    {
        Settings tempSettings = new Settings();

        if ( !updateSettings( tempSettings ) )
        {
            return null;
        }

        return tempSettings;
    }

    

    private void changeAutoSyncOption()
    {
        txtAutoSyncInterval.setEnabled( cbAutoSync.isSelected() );
    }

    /**
	 * Disable or enable particular fields in the Settings Form.
	 */
	private void proxyEnableFields() {
        // Enables or disables the whole proxy panel through enableHier; when the proxy is off
        // nothing below runs, so the inner fields simply follow the panel.
        SettingsFormContacts.enableHier(pnlProxy, cbProxyUse.isSelected(), null, headers);
        if (!cbProxyUse.isSelected()) {
            return;
        }
        // The server and port fields are editable only when the operating-system option is off.
        // For example, proxy on, that option on and authentication off leaves server, port, user
        // and password all disabled.
        boolean useProxyIE = !cbUseIE.isSelected();
		txtProxyServer.setEnabled(useProxyIE);
		txtProxyPort.setEnabled(useProxyIE);

		// User name and password are editable only while authentication is ticked.
		boolean useProxyAuth = cbProxyAuthUse.isSelected();
		txtProxyUser.setEnabled(useProxyAuth);
		txtProxyPassword.setEnabled(useProxyAuth);
	}

    /**
     * Returns the given settings, or a new instance when null is passed. Construction failures of
     * any kind, errors included, are logged and shown, and null comes back, so callers must check
     * for it.
     */
    private static Settings getSettings(Settings settings, Component parentForm){
        if (settings != null){
            return settings;
        }
        try {
            return new Settings();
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
			// A copy receives the on-screen proxy values so the check uses them without altering
			// _settings before OK; the original is passed to checkForUpdate as well.
			Settings settingsCopy = settings.getCopy();
			if (!pushProxyFieldsToSettings(settingsCopy)) {
				return;
			}

			// DEFAULT and MEDIUM are the same style in java.text, so the label matches the format
			// used when the form loads.
			DateFormat df = DateFormat.getDateInstance(DateFormat.DEFAULT);
			// The date label changes only when checkForUpdate reports true; any exception is
			// logged and shown instead.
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
	private void verifyLotusPassword(String lotusPassword, Component source) {
        // Stays empty unless a session opened; it is shown in the success message.
        String usernameCommon = "";
		Session session = null;
		try {
            // The helper session is recycled before a session is opened with the entered password,
            // and again once the fields have been updated.
            LotusHelper.recycleSession(false);
            session = LotusHelper.getSession(lotusPassword, _settings);
            usernameCommon = session.getCommonUserName();

			// Default mail database location, when no path is entered yet
			if (txtLotusDatabasePath.getText().trim().length() <= 0) {
                // Only an empty path is filled from the Notes defaults: with the path blank the
                // default mail server and file are copied in, and Server or Local is chosen from
                // whether the mail database sits on a server; a typed path is kept as it is.
                LotusHelper.DefaultLotusSettings defLotus = LotusHelper.getDefaultLotusSettings(session);
                rbLotusServerSrv.setSelected(defLotus.isMailDbOnServer());
				// The two radios share a button group, so this line selects Local exactly when
				// Server was just cleared.
				rbLotusServerLoc.setSelected(!rbLotusServerSrv.isSelected());
                txtLotusServer.setText(defLotus.getMailDbServer());
				txtLotusDatabasePath.setText(defLotus.getMailDbPath());
			}

			// Recording the password here is what lets pushFormFieldsToSettings accept it on OK.
			_verifiedLotusPassword = lotusPassword;
			// Read after the session opened; every later push writes this number into settings.
			_lotusBuildVersion = LotusHelper.getNotesBuildVersion();

			// Refreshes the read-marks panel; showLotusFields then re-applies the enabled states
			// after the radios may have changed.
			displayReadMarkFields();

            LotusHelper.recycleSession(false);
            showLotusFields();

		} catch (Throwable ex) {
			// Any failure, errors included, lands here. Clearing the verified password makes every
			// entered password fail validation until Verify succeeds.
			_verifiedLotusPassword = null;
            String errorMessage = StringUtils.getErrorMessage(ex);
            // A message containing this token is replaced by a plain wrong-password message.
            if (errorMessage.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")){
                errorMessage = "IBM Notes ID password you entered is incorrect.";
            }
			JOptionPane
					.showMessageDialog(
							this,
							"Error: " + errorMessage,
							"Error",
							JOptionPane.ERROR_MESSAGE, null);
			// Focus returns to the Verify button; the return skips the success steps but the
			// finally block still recycles the session.
			source.requestFocus();
			return;
		} finally {

			// Close session and recycle all memory
			if (session != null) {
				// Runs on both paths; a NotesException from recycle is ignored so it cannot
				// replace the outcome already reached.
				try {
					session.recycle();
				} catch (NotesException e) {
				}
			}
		}

        // Only reached on success. setLotusUserFields may first put the abbreviated name from
        // settings in the label, so the common name is written after it.
        setLotusUserFields(_settings);

        fldLotusUsername.setText(usernameCommon);
        JOptionPane.showMessageDialog(this, "Entered IBM Notes password is correct, IBM Notes user name is " + usernameCommon + ".",
                "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
	}

    /**
     * Opens a Notes session with the given password and returns it still open, so the caller owns
     * it and must recycle it; on failure it shows the error and returns null. The success message
     * appears only when showOkMsg is true.
     */
    public static Session verifyLotusNotesPassword(Component form, Settings settings, String lotusPassword, boolean showOkMsg){
        Session session = null;
        try {
            session = LotusHelper.getSession(lotusPassword, settings, true);

            if (showOkMsg){
                JOptionPane.showMessageDialog(form, "Successfully connected to your IBM Notes.",
                        "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
            }
            return session;
        } catch (Throwable ex) {
            if (ex instanceof NotesException){
                // A NotesException whose message contains this code past its first character ends
                // the whole application once the warning is acknowledged.
                if (StringUtils.getErrorMessage(ex).indexOf("41728") > 0){
                    JOptionPane.showMessageDialog(form, "Can't open IBM Notes session, please click OK and restart this application.",
                            "Warning", JOptionPane.WARNING_MESSAGE, null);
                    // Close the application.
                    System.exit(0);
                }
            }

            // session is set only when getSession returned and the failure came later, while
            // showing the success message; its user name is then logged.
            if (session != null){
                try {
                    _logger.debug("Common Username: " + session.getCommonUserName());
                } catch (NotesException e) {
                }
            }
            String error = StringUtils.getErrorMessage(ex);
            // Same rewording of the password error as in verifyLotusPassword.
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
        // The flag is fixed at true, so the read-marks panel always shows and cbMarkAsRead stays
        // hidden; its value is still read and saved by pushFormFieldsToSettings.
        boolean isReadMarksSupported = true;

		cbMarkAsRead.setVisible(!isReadMarksSupported);
		pnlSyncReadMarks.setVisible(isReadMarksSupported);
	}

	/**
	 * Enable and disable particular Lotus Notes fields.
	 */
	private void showLotusFields() {
		// With the flag true, the effective rules are: the server field is editable only when
		// Server is chosen, and Select Folders only when All Folders is unticked.
		boolean enableFlds = true;

		rbLotusServerLoc.setEnabled(enableFlds);
		rbLotusServerSrv.setEnabled(enableFlds);
		txtLotusServer.setEnabled(enableFlds && rbLotusServerSrv.isSelected());
		txtLotusDatabasePath.setEnabled(enableFlds);
		cbLotusSyncFolders.setEnabled(enableFlds);
		btnLotusSyncFolders.setEnabled(enableFlds && !cbLotusSyncFolders.isSelected());
	}

    /**
     * Refreshes the user name and everything on the Activation page from the given settings, so it
     * runs on load and again after a successful Notes password check.
     */
    private void setLotusUserFields(Settings settings){
        // An empty abbreviated name leaves the label as it was, initially the prompt to verify the
        // password.
        if (!settings.getNotesUserAbbrviated().isEmpty()){
            fldLotusUsername.setText(settings.getNotesUserAbbrviated());
        }

        // Keeps the product key and licence key paired: an empty product key clears the licence
        // key and an empty licence key clears the product key, so after these two checks both are
        // set or both are empty. For example, a product key "ABC" stored without a licence key
        // becomes an empty product key.
        if (settings.getSerialKey().length() <= 0){
            settings.setLicenseKey("");
        }
        if (settings.getLicenseKey().length() <= 0){
            settings.setSerialKey("");
        }

        updateActivationDescription(settings, lblActivationDescription);

        // The activation code depends on the canonical Notes user name, so it stays empty until
        // that name is known.
        txtActivationCode.setText(getActivationCode(settings));
        // Setting the text fires the key field's document listener, which also re-evaluates the
        // Activate button.
        txtSerialKey.setText(settings.getSerialKey().trim());
        refreshActivateFields();
        cbLicNotifyExpiring.setSelected(settings.getLicNotifyExpiring());
        txtLicNotifyExpiring.setValue(settings.getLicNotifyExpiringDays());
        // Applies the checkbox to the notification panel; setSelected above does not fire the
        // action listener, so the state is applied by this call.
        changeLicNotifyExpiring();
    }

    /**
     * Hashes the canonical Notes user name with License.hash; returns an empty string when no name
     * is stored or the hash algorithm is unavailable, the latter also being logged. Static so
     * other windows can show the same code.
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

    /**
     * Chooses the Activation page's status line. Trial settings report expiry or the days left
     * from Trial.getDays. Otherwise a missing end date, or one at or after Settings.MaxDate, reads
     * as a permanent activation; an end date earlier than StringUtils.getToday() reads as expired;
     * anything else reads as active until that date.
     */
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
            // MaxDate works as the no-end marker, so a licence stored with it never shows a date.
            if (licDt == null || licDt.getTime() >= Settings.MaxDate.getTime()){
                descr = "Software is already activated.";
            }else{
                // Compared in milliseconds, so only a date strictly before today's value counts as
                // expired.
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
     * Enables Activate exactly when License.verifySerialKey accepts the trimmed text, so
     * surrounding spaces do not matter. If verification throws, the button keeps its previous
     * state. Called from every key-field edit.
     */
    private void refreshActivateFields(){
        try {
            boolean isSerialValid = License.verifySerialKey(txtSerialKey.getText().trim());
            boolean isActivateBtnEnabled = isSerialValid;
            btnActivateSerialKey.setEnabled(isActivateBtnEnabled);
        } catch (Exception e) {
        }
    }


    /**
     * Applies the checkbox state to the notification panel through enableHier, passing the
     * checkbox itself as well, and then re-evaluates whether the panel should be visible at all.
     */
    private void changeLicNotifyExpiring(){

        boolean needShow = cbLicNotifyExpiring.isSelected();
        SettingsFormContacts.enableHier(pnlLicNotifyExpiring, needShow, cbLicNotifyExpiring, headers);
        showHideLicenseUntilDate();
    }

    /**
     * Shows the expiry-notification panel only for a licence with a real end date, strictly
     * between Settings.MinDate and Settings.MaxDate; a null date or an unlimited key stored as
     * MaxDate hides it.
     */
    private void showHideLicenseUntilDate(){
        Date dt = _settings.getLicenseUntilDate();
        boolean showLic = dt != null && dt.getTime() > Settings.MinDate.getTime()
                && dt.getTime() < Settings.MaxDate.getTime();
        // setVisible runs only when the state actually differs.
        if (pnlLicNotifyExpiring.isVisible() == showLic){
            return;
        }
        //panel visibility was changed
        pnlLicNotifyExpiring.setVisible(showLic);
    }

    /**
     * Starts Google sign-in through GoogleAuthHelper for the given settings, clearing the stored
     * credential first when needClearStore is true, and returns the credential it produces. The
     * callback decides whether the account chosen in the browser is accepted.
     */
    public static Credential getCredential(final Window parentForm,
                                            Settings settings, final SettingsFormValidator formValidator, boolean needClearStore)
                                            throws EmailChangedException, IOException {

        return GoogleAuthHelper.createServiceInitiator(settings, needClearStore, true, new ICredentialAction() {
            @Override
            public boolean CredentialAction(Credential credential, String prevEmail, String newEmail) {
                try {
                    // Toggling always-on-top brings the parent window back in front after the
                    // browser sign-in; failures here are ignored because they do not affect the
                    // result.
                    parentForm.setAlwaysOnTop(true);
                    parentForm.setAlwaysOnTop(false);
                } catch (Throwable ex) {
                }
                // An account different from the one already configured is refused, ignoring case:
                // previous "a@x" with new "A@X" is accepted, "a@x" with "b@x" is refused. An empty
                // previous address accepts any account.
                if (!StringUtils.isNullOrEmpty(prevEmail) && !prevEmail.equalsIgnoreCase(newEmail)) {
                    JOptionPane.showMessageDialog(parentForm, String.format("You are trying to synchronize Google account %s," +
                                    "\nbut the account accepted in the browser is %s.\n" +
                                    "Please try again: log out from the current browser account,\nlog in with account %s and allow MailBridge.Mail to synchronize.",
                            prevEmail, newEmail, prevEmail), "Warning", JOptionPane.WARNING_MESSAGE);
                    return false;
                } else {

                    // Remember the email accepted in the browser
                    if (formValidator != null) {
                        // Recording the accepted address is what makes
                        // SettingsFormValidator.Validate pass for it later.
                        formValidator.ValidatedGoogleEmail = newEmail;
                    }

                    return true;
                }
            }
        });
    }

	private void verifyGooglePassword() {
        // The true flag ties the run to the Verify button and adds a confirmation message once the
        // folders are read.
        authenticate(true);
	}

    /**
     * Reads the current folder list from the Google mailbox through the pusher, stores it in
     * settings via JavaMailUtils and, when a combo is given, refills it. The old list is captured
     * first so the previously selected folder can be found again by id even if it was renamed.
     */
    public static void updateFolders(MailsPusher mailsPusher, Settings settings, JComboBox foldersField, boolean createMainFolderIfMissing) throws Exception {
        String[] prevFolders = settings.getListOfGoogleFolders();
        String[] newFolders = mailsPusher.getImapFolders();
        // createMainFolderIfMissing is passed on unchanged; the dialog's own Refresh and Verify
        // runs pass false.
        JavaMailUtils.updateSettingsGoogleFolders(mailsPusher, settings, newFolders, createMainFolderIfMissing);
        if (foldersField != null) {
            SettingsForm.pushListOfFoldersToField(settings.getListOfGoogleFolders(), prevFolders, foldersField);
        }
        _logger.debug("SettingsForm.updateSettingsGoogleFolders. " +
                "prevFolders: " + StringUtils.implode(prevFolders, ", ") +
                " newFolders: " + StringUtils.implode(newFolders, ", "));
    }

    /**
     * Turns the first link in an error message into an HTML anchor and shows it in a MessageDialog
     * that can open the link; returns false without showing anything when no link is found. For
     * text "Open <link> and retry", the anchor covers just <link>, which ends at the following
     * space.
     */
    private static boolean showErrorWithLinkMessage(String msg, Window parentForm){
        // The link must start after the first character, so a message that begins with it is not
        // converted.
        int ind = msg.indexOf("http://");
        if (ind <= 0){
            ind = msg.indexOf("https://");
        }
        if (ind <= 0){
            return false;
        }

        String link = msg.substring(ind);
        String[] symbols = new String[]{" ", "\r", "\n", "\t", "\"", "'"};
        // Each end marker cuts the link at its first occurrence after position 0; applying all six
        // leaves the text up to the earliest of them.
        for (String symbol:symbols){
            int indEnd = link.indexOf(symbol);
            if (indEnd > 0){
                link = link.substring(0, indEnd);
            }
        }
        // The text after the link is kept, so only the link itself is wrapped.
        String newMsg = msg.substring(0, ind) + "<a href=\"" + link + "\">" + link + "</a>" + msg.substring(ind+link.length());

        // The bare link is passed separately so the dialog can open it.
        showMessageDialog(newMsg, link, parentForm);
        return true;
    }

    /**
     * Builds a pusher for the Settings initiator. The credential passes through getCredential, so
     * the account check and the update of formValidator apply here as well. When the first
     * credential fails or is refused, a second pass signs in again with a cleared store.
     */
    static MailsPusher getImapPusher(final Window parentForm, Settings settings, final SettingsFormValidator formValidator) throws Exception {
        // A Synchronizer tagged with the Settings initiator and the parent window, shared by the
        // file-sync object and the pusher built below.
        Synchronizer sync = new Synchronizer(null, Synchronizer.SyncInitiator.Settings, parentForm);
        boolean needClearStore = false;
        // Remembered so it can be restored after a refused first sign-in.
        String email = settings.getImapUser();
        // Two passes: first with the stored credential kept, then with the store cleared.
        for (boolean needClear : new boolean[]{needClearStore, true}){
            Credential credential = null;
            try {
                credential = getCredential(parentForm, settings, formValidator, needClear);
            } catch (IOException ex) {
                // An IOException on the first pass only leads to the second pass; on the second it
                // propagates to the caller.
                if (needClear)
                    throw ex;
            }
            if (credential == null && !needClear) {
                // A refused account has already replaced the e-mail in settings.
                settings.setImapUser(email);
                continue;
            }

            // Reached on the first pass with a credential, or on the second pass whether or not
            // one was obtained; the file-sync object and the pusher each get their own new IMAP
            // session id.
            SyncFilesToGoogle googleSync = new SyncFilesToGoogle(sync, settings, credential, null, StringUtils.createImapSessId());
            return PushOneFileToGoogle.getImapPusher(sync, googleSync, null, settings, null, true, StringUtils.createImapSessId());
        }
        return null;
    }

    /**
     * Copies the OAuth choice, client ID, client secret and Google e-mail into settings. When the
     * default client is unticked and OAuth validation is on, ID and secret must be non-blank; when
     * e-mail validation is on, the e-mail must be non-blank. Each value is written right after its
     * own check, so a blank secret returns false after the ID was stored but before the e-mail is.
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
        // With the default client ticked the ID is copied without any check.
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
        // Written last, and only after the e-mail check passed.
        settings.setImapUser(txtImapUsername.getText());
        return true;
    }

    /**
     * Warns and focuses the field when the value is null or only whitespace, so "   " fails just
     * like an empty string; returns true otherwise.
     */
    private boolean validateTextFieldIsNotEmpty(JComponent fld, String vl, String errMsg){
        if (vl == null || vl.trim().length() <= 0) {
            JOptionPane.showMessageDialog(this, errMsg, "Warning",
                    JOptionPane.WARNING_MESSAGE, null);
            fld.requestFocus();
            return false;
        }
        return true;
    }

    private void changeSelectAllFolders(){
        // Select Folders is needed only when not every folder is synchronized.
        btnLotusSyncFolders.setEnabled(!cbLotusSyncFolders.isSelected());
    }

    /**
	 * Show a dialog for selecting Lotus Notes folders 
	 * which will be synchronized with IMAP.
	 */
	private void showSelectFoldersForm(ActionEvent event) {
        // Renames the calling thread, the event-dispatch thread when invoked from the button, to
        // "showFolders"; the name remains after the method returns.
        Thread.currentThread().setName("showFolders");

        ArrayList<String> allActualLotusFolders = null;
        try{
            // The wait cursor covers only the Notes read; the finally block restores the default
            // cursor even on the early return.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            allActualLotusFolders = getAllActualLotusFolders();
            // getAllActualLotusFolders has already shown the error, so nothing more is reported.
            if (allActualLotusFolders == null){
                //error was already reported
                return;
            }
        }finally{
            setCursor(Cursor.getDefaultCursor());
        }

		try {

            // The picker receives the folder names just read from Notes together with the shared
            // _settings.
            LotusFoldersListForm dialog = new LotusFoldersListForm(allActualLotusFolders, _settings);

            //Set max height
            int maxH = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 0.8);
            // Packing first gives the natural height, which is then capped at 80 percent of the
            // screen height: on a 1080-pixel screen a packed height of 1000 is cut to 864, while
            // 600 is kept.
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

    /**
     * Lists every folder of the mail database named on the form, opening a session with the
     * password currently typed, which need not have been verified. A local database is opened with
     * an empty server name. Errors are shown to the user and yield null; the database and helper
     * session are recycled in every case.
     */
    private ArrayList<String> getAllActualLotusFolders(){
        LotusHelper.recycleSession(false);
        Database mailDb = null;
        try{
            Session session = LotusHelper.getSession(new String(txtLotusPassword.getPassword()), _settings);
            mailDb = LotusHelper.openDatabase(session, rbLotusServerLoc.isSelected() ? "" : txtLotusServer.getText(),
                    txtLotusDatabasePath.getText());
            LotusFolders lotusFolders = new LotusFolders(mailDb, null);
            return lotusFolders.getFolders();
        }
        catch (NotesException ex) {
            // NotesException carries its own message in the text field, which is shown instead of
            // the generic message.
            JOptionPane.showMessageDialog(this, "Error: " + ex.text, "Error",
                    JOptionPane.ERROR_MESSAGE, null);
            return null;
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(ex), "Error",
                    JOptionPane.ERROR_MESSAGE, null);
            return null;
        }
        finally{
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

        // A second click while sign-in is running stops it and returns, so the same button both
        // starts and cancels.
        if (_authenticator != null){
            _authenticator.stop();
            _authenticator = null;
            return;
        }
        // The button passed in is the one tied to this run: Verify when checking credentials,
        // Refresh otherwise.
        _authenticator = new GoogleAuthentication(isPasswordVerifying ? btnGoogleVeifyPwd : btnGetFoldersList) {
            @Override
            public Settings getSettings() throws IOException, ParseException {
                // Works on a copy so that a failed sign-in or validation leaves _settings
                // untouched. The full form validation applies, including the folder list and Notes
                // password checks, and any failure clears _authenticator so the next click starts
                // over.
                Settings settings = _settings.getCopy();
                if (!updateSettings(settings)) {
                    _authenticator = null;
                    return null;
                }

                boolean isEmail = settings.getMailSyncEnabled();
                boolean isCont = settings.getContSyncEnabled();
                // Calendar sync alone does not pass this check; mail or contacts sync must be on.
                if (!isEmail && !isCont) {
                    JOptionPane.showMessageDialog(SettingsForm.this, "Please select at least one synchronization service.",
                            "Warning", JOptionPane.WARNING_MESSAGE, null);
                    _authenticator = null;
                    return null;
                }
                return settings;
            }
            @Override
            protected void handleException(Throwable ex) {
                // Any failure during sign-in is shown with a fixed prefix, and the slot is freed
                // for a new attempt.
                String msg = "Cannot validate credentials.\n" + StringUtils.getErrorMessage(ex);
                JOptionPane.showMessageDialog(SettingsForm.this, msg,
                        "Error", JOptionPane.ERROR_MESSAGE, null);
                _authenticator = null;
            }

            @Override
            protected MailsPusher getImapPusher(Settings settings) throws Exception {
                // Builds the pusher through the static helper with this dialog's validator, so an
                // accepted sign-in updates the verified e-mail.
                return SettingsForm.getImapPusher(SettingsForm.this, settings, _formValidator);
            }

            @Override
            protected void actionAfterAuthentication(MailsPusher mailsPusher) {
                try {
                    // Cleared first so a later click starts a new run even if the folder update
                    // below throws. The folder list is written into the shared _settings rather
                    // than the copy, so it is kept until OK saves it.
                    _authenticator = null;
                    updateFolders(mailsPusher, _settings, txtImapListOfFolders, false);
                    // Only the Verify path confirms; Refresh finishes silently after updating the
                    // combo.
                    if (isPasswordVerifying){
                        JOptionPane.showConfirmDialog(SettingsForm.this, "Entered Google credentials are valid.",
                                "Verifying", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                    // A message containing a link is shown with a clickable anchor; otherwise, or
                    // when there is no message, a plain error dialog appears.
                    if (ex.getMessage() == null || !showErrorWithLinkMessage(ex.getMessage(), SettingsForm.this)){
                        JOptionPane.showMessageDialog(SettingsForm.this, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE, null);
                    }
                }
            }
        };
        _authenticator.authenticate();
    }

    private void refreshListOfFolders() {
        // The false flag ties the run to the Refresh button and skips the confirmation message.
        authenticate(false);
    }

	/**
	 * Refills the combo with folder titles while keeping the user's choice. List entries look like
	 * "title|id". When the selected title matches an old entry, that entry's id is looked up in
	 * the new list and the new entry's title becomes the selection, so a renamed folder stays
	 * selected: selected "Work", old "Work|7", new "Projects|7" selects "Projects".
	 */
	public static void pushListOfFoldersToField(String[] folders, String[] prevFolders, JComboBox foldersListField){
		String prevItemTitle = (String)foldersListField.getSelectedItem();
		if (prevFolders != null){
			for (String prevFolder : prevFolders) {
				// Only the first old entry with the selected title is used, and the search stops
				// there whether or not its id turns up in the new list.
				if (prevFolder.startsWith(prevItemTitle + "|")){
					String folderId = prevFolder.substring(prevFolder.lastIndexOf("|") + 1);
					for (String folder : folders) {
						if (folder.endsWith("|" + folderId)){
							prevItemTitle = folder.substring(0, folder.lastIndexOf("|"));
							break;
						}
					}
					break;
				}
			}

		}

		// Clearing the combo drops the selection, which is why the title was captured before.
		foldersListField.removeAllItems();
		for (String folder : folders) {
			foldersListField.addItem(JavaMailUtils.getFolderTitle(folder));
		}
		// On a non-editable combo setSelectedItem ignores a title that is not in the list, so a
		// folder that disappeared leaves the first added item selected.
		if (prevItemTitle!=null)
			foldersListField.setSelectedItem(prevItemTitle);
	}

	/**
	 * Asks for a parent folder and a new name, creates the folder in the Google mailbox and makes
	 * it the main sync folder. The pusher is built from a validated copy of the form, while the
	 * folder list and main folder id are written to the settings passed in, which the caller makes
	 * _settings. Cancelling, failed validation or no pusher ends the method silently; other errors
	 * are logged and shown.
	 */
	private void createFolder(Settings settings){
		try {
			SettingsCreateFolderForm dialog = new SettingsCreateFolderForm(this, settings, Settings.getDefaultMainGoogleFolderName());

			dialog.setLocationRelativeTo(this);

			dialog.pack();
			// Packed dialogs narrower than 350 pixels are widened to 350, keeping their height.
			int minWidth = 350;
			if (dialog.getWidth() < minWidth)
				dialog.setSize(minWidth, dialog.getHeight());
			dialog.setVisible(true);
			// The dialog is shown before this check, so execution waits here until it closes.
			if (!dialog.IsOkClicked)
				return;

			// A validated copy supplies the credentials for the pusher, leaving _settings
			// unchanged by the form values.
			Settings settingsCopy = _settings.getCopy();
			if (!updateSettings(settingsCopy))
				return;
			MailsPusher mailsPusher = getImapPusher(this, settingsCopy, _formValidator);
			if (mailsPusher == null)
				return;
			// The returned entry is split by JavaMailUtils into a title for the combo and an id
			// for settings.
			String newFolder = mailsPusher.createImapFolderIfMissing(settings, dialog.getParentFolder(), dialog.getNewFolderName());
			String newFolderTitle = JavaMailUtils.getFolderTitle(newFolder);
			// The new folder becomes the main sync folder in the target settings.
			settings.setGoogleMainFolder(JavaMailUtils.getFolderId(newFolder));

			// The list is refilled without an old list, so the selection is set explicitly to the
			// new folder's title next.
			pushListOfFoldersToField(settings.getListOfGoogleFolders(), null, txtImapListOfFolders);

			txtImapListOfFolders.setSelectedItem(newFolderTitle);


		}catch (Exception ex){
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			String msg = StringUtils.getErrorMessage(ex);
			JOptionPane.showMessageDialog(SettingsForm.this, msg, "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Shows the day count beside the Google read-marks option only while the option is ticked;
	 * pushFormFieldsToSettings writes the days value only in that state too.
	 */
	private void changeSyncReadMarksOption() {
		boolean needShow = cbSyncReadMarksToGoogle.isSelected();
		lblSyncReadMarksDays.setVisible(needShow);
		txtSyncReadMarksDays2.setVisible(needShow);
		lblSyncReadMarksDays3.setVisible(needShow);
	}

	private void changeDeleteLotusEmails() {
	}

	/**
	 * Activates a product key against the given settings. It requires a canonical Notes user name
	 * and a non-blank trimmed key. The key is stored in settings before Settings.activate runs, so
	 * it stays there even when activation fails. Each known licence exception gets its own
	 * warning, any other exception is logged and shown, and only success returns true.
	 */
	public static boolean activate(Settings settings, Component parentForm, JTextComponent txtSerialKey){
		try
		{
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

			// Settings.activate returns the licence end date, which the message below uses.
			Date licUntilDate = settings.activate(true);

			// The end date is mentioned only when it is before Settings.MaxDate, the no-end
			// marker.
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
			// For an expired key the date carried in the exception message is appended when
			// present, giving "This product key expired on <date>!".
			JOptionPane.showMessageDialog(parentForm, "This product key expired" + ((ex.getMessage() != null && ex.getMessage().length() > 0) ? (" on " + ex.getMessage()) : "") + "!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		}catch (Exception ex) {
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(parentForm, StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
		}

		return false;
	}


	/**
	 * Opens the About window over the dialog, registering it with setDialog while it is visible
	 * and clearing that in a finally block. A null settings argument is replaced by a new
	 * instance; if that cannot be built, the error is shown and nothing opens.
	 */
	public static void showAboutForm(SettingsForm parentComp, Settings settings) {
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

	/**
	 * Static cache of the window icons, shared by every caller of getFormIcons.
	 */
	private static ArrayList<Image> _formIcons = null;
	public static ArrayList<Image> getFormIcons(){
		// Loaded once, from sizes 16 to 128 pixels.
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
                // Assigned only after all seven images read, so a failure leaves the cache null,
                // returns null to this caller and is retried on the next call.
                _formIcons = icons;

			}catch (Exception e) {
			    _logger.error(StringUtils.getErrorMessage(e), e);
			}
		}

		return _formIcons;
	}

    /**
     * Copies general, proxy-flag, mail, Notes and Google fields into settings. Plain options are
     * written first; then checks run in order, each warning, focusing its field and returning
     * false: folder list not empty, folder chosen, Notes password verified, server given when
     * Server is chosen, path given, OAuth and e-mail fields, Google account verified. Values
     * written before a failing check stay written. With needValidate false only the Google check
     * can fail.
     */
    private boolean pushFormFieldsToSettings(Settings settings, boolean needValidate, boolean validateGoogleAcc) throws GeneralSecurityException {
		settings.setMailSyncEnabled(cbEnableMailSync.isSelected());

		settings.setAutoSync(cbAutoSync.isSelected());
		settings.setAutoSyncInterval(String.valueOf(txtAutoSyncInterval.getValue()));
		settings.setAutoStart(cbAutoStart.isSelected());
        settings.setMinimizeOnStart(cbMinimizeOnStart.isSelected());
		settings.setCheckForUpdateWhenStarted(cbCheckForUpdateWhenStarted.isSelected());
		settings.setCheckForUpdateDaily(cbCheckForUpdateDaily.isSelected());

		settings.setProxyUse(cbProxyUse.isSelected());
		settings.setAllowSelfSignedCert(cbSelfSignedCerts.isSelected());

		// The combo is empty until folders were loaded or refreshed, so saving requires a folder
		// list first.
		if (needValidate && txtImapListOfFolders.getItemCount() <= 0){
			JOptionPane.showMessageDialog(SettingsForm.this, "Refresh list of Google folders.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			txtImapListOfFolders.requestFocus();
			return false;
		}

		String newFolderName = (String) txtImapListOfFolders.getSelectedItem();
		if (needValidate && !validateTextFieldIsNotEmpty(txtImapListOfFolders, newFolderName, "Select Google folder to sync IBM Notes emails."))
			return false;

		// With no folder selected (validation off), the stored folder stays.
		String newFolderId = newFolderName == null ? settings.getGoogleMainFolder() : getFolderId(settings.getListOfGoogleFolders(), newFolderName);
		// A selected title is turned into its id through the settings folder list, falling back to
		// the title itself when no entry matches. Choosing a different main folder, compared
		// ignoring case, flags the sync start date for reset; keeping the same folder does not.
		if (!newFolderId.equalsIgnoreCase(settings.getGoogleMainFolder()))
			settings.setNeedResetPrevStartDate(true);

		settings.setGoogleMainFolder(newFolderId);
		String password = new String(txtLotusPassword.getPassword());

		// The typed password must equal the last verified one: a stored password left unchanged
		// passes, and any other text needs a successful Verify first.
		if (needValidate && !password.equals(_verifiedLotusPassword)){
			JOptionPane.showMessageDialog(SettingsForm.this, "Please verify entered IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			txtLotusPassword.requestFocus();
			return false;
		}

		// With validation off the password is stored even if it was never verified.
		settings.setLotusPassword(password);
        settings.setLotusIsLocalDb(rbLotusServerLoc.isSelected());
		settings.setDominoServer(txtLotusServer.getText());
		settings.setDominoFilePath(txtLotusDatabasePath.getText());

		// The server is required only when the database is on a server; a local database is
		// checked for its path alone.
		if (rbLotusServerSrv.isSelected()
				&& needValidate
				&& !validateTextFieldIsNotEmpty(txtLotusServer, txtLotusServer.getText(), "Enter IBM Notes server."))
			return false;

		if (needValidate && !validateTextFieldIsNotEmpty(txtLotusDatabasePath, txtLotusDatabasePath.getText(), "Enter IBM Notes database path."))
			return false;

		settings.setLotusFoldersSyncAll(cbLotusSyncFolders.isSelected());
		// tempFolders is the working folder selection seeded on load. When it holds a folder
		// missing from the saved list, the start date is flagged for reset: old [Inbox] with new
		// [Inbox, Sent] resets, while a smaller new list or a saved list of null does not. The
		// saved list gets a fresh copy; a null working list clears it.
		if (settings.tempFolders != null){
            if (settings.getLotusFoldersSyncList() != null && !settings.getLotusFoldersSyncList().containsAll(settings.tempFolders))
                settings.setNeedResetPrevStartDate(true);
            settings.setLotusFoldersSyncList(new ArrayList<String>(settings.tempFolders));
        }else
            settings.setLotusFoldersSyncList(null);

		if (!pushEmailToSettings(needValidate, needValidate, settings))
			return false;

		// Uses the validator's own settings object; in onOK that is the same object, which has
		// just received the typed e-mail.
		if (validateGoogleAcc && !_formValidator.Validate()) {
			JOptionPane.showMessageDialog(SettingsForm.this, "Verify Google credentials.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			btnGoogleVeifyPwd.requestFocus();
			return false;
		}

        // Only widening the window of old e-mails triggers a reset: 30 to 60 days flags it, 60 to
        // 30 does not.
        int newDays = (Integer)txtSyncOldEmailsInDays2.getValue();
        if (newDays > settings.getSyncOldEmailsInDays())
            settings.setNeedResetPrevStartDate(true);
        settings.setSyncOldEmailsInDays(String.valueOf(txtSyncOldEmailsInDays2.getValue()));
		settings.setPutMessageToInbox(cbPutMessageToInbox.isSelected());
		settings.setSyncLotusEncryptedMails(cbSyncLotusEncryptedMails.isSelected());
		settings.setMarkAsRead(cbMarkAsRead.isSelected());
		settings.setSyncReadMarkToGoogle(cbSyncReadMarksToGoogle.isSelected());
        // The days value is updated only while the option is ticked; otherwise the previous value
        // stays in settings.
        if (cbSyncReadMarksToGoogle.isSelected()) {
            int markDays = (Integer) txtSyncReadMarksDays2.getValue();
            settings.setSyncReadMarkToGoogleDays(markDays);
        }
		settings.setSyncReadMarkToLotus(cbSyncReadMarksToLotus.isSelected());
		settings.setDeleteGoogleEmails(cbDeleteGoogleEmails.isSelected());
		settings.setDeleteLotusEmails(cbDeleteLotusEmails.isSelected());

        // Stores the build number from the last successful Notes check or from the loaded
        // settings.
        settings.setNotesBuildVersion(_lotusBuildVersion);

		settings.setLicNotifyExpiring(cbLicNotifyExpiring.isSelected());
		settings.setLicNotifyExpiringDays((Integer)txtLicNotifyExpiring.getValue());

		return true;
	}

	/**
	 * Copies stored values into the mail, Notes, Google, update and licence widgets, then applies
	 * the dependent enabled and visible states. setSelected does not fire action listeners, so
	 * each checkbox that controls other fields is followed by an explicit call to its handler. Any
	 * exception is logged and shown, and the fields after the failing step keep their design-time
	 * defaults.
	 */
	private void loadingFormValues(Settings settings) {
		try {
			setTitle("AweSync.Mail Settings");

			// Built from the loaded settings, so the stored Google e-mail counts as verified until
			// the field is changed.
			_formValidator = new SettingsFormValidator(this, settings);

			// Fresh settings start with auto sync on regardless of the stored flag.
			cbAutoSync.setSelected(settings.isNewSettings() || settings.getAutoSync());
			txtAutoSyncInterval.setValue(settings.getAutoSyncInterval());
			changeAutoSyncOption();
			cbAutoStart.setSelected(settings.getAutoStart());
            cbMinimizeOnStart.setSelected(settings.getMinimizeOnStart());
			cbCheckForUpdateWhenStarted.setSelected(settings.getCheckForUpdateWhenStarted());
			cbCheckForUpdateDaily.setSelected(settings.getCheckForUpdateDaily());
			// A last-check time at or before Settings.MinDate means no check ran and reads
			// "never"; otherwise the date is shown in medium style.
			lblCheckedTimeAt.setText(settings.getCheckUpdateLast().getTime() <= Settings.MinDate.getTime()? "never" : (SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(settings.getCheckUpdateLast())));

			cbGoogleClientIdUseDefault.setSelected(settings.getGoogleOAuthUseDefault());
			// Run after the checkbox is set because setSelected does not trigger the listener that
			// normally updates the client ID fields.
			defaultOauthChanged();

			txtGoogleClientID.setText(settings.getGoogleClientID());
			txtGoogleClientSecret.setText(settings.getGoogleClientSecret());
			txtImapUsername.setText(settings.getImapUser());

			// The combo starts empty, so it is filled from the stored list before the stored main
			// folder's title is selected; a title missing from the list is ignored by the
			// non-editable combo.
			pushListOfFoldersToField(settings.getListOfGoogleFolders(), null, txtImapListOfFolders);
			txtImapListOfFolders.setSelectedItem(settings.getGoogleMainFolderTitle());

			txtLotusPassword.setText(settings.getLotusPassword());
			// The stored password is treated as verified, so OK works without re-checking an
			// unchanged password.
			_verifiedLotusPassword = settings.getLotusPassword();

			txtLotusServer.setText(settings.getDominoServer());
			txtLotusDatabasePath.setText(settings.getDominoFilePath());
            // Both radios are set explicitly; they share a button group, so exactly one ends up
            // selected.
            rbLotusServerLoc.setSelected(settings.getLotusIsLocalDb());
            rbLotusServerSrv.setSelected(!settings.getLotusIsLocalDb());

			cbLotusSyncFolders.setSelected(settings.getLotusFoldersSyncAll());
			// Seeds the working folder selection that pushFormFieldsToSettings compares with the
			// saved list.
			settings.tempFolders = settings.getLotusFoldersSyncList();
			changeSelectAllFolders();

			txtSyncOldEmailsInDays2.setValue(settings.getSyncOldEmailsInDays());
			// Trial users cannot change the number of days, and the label beside the spinner says
			// so; otherwise the label is emptied.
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

            // Taken from settings before displayReadMarkFields; a later successful Notes check
            // replaces it.
            _lotusBuildVersion = settings.getNotesBuildVersion();
            displayReadMarkFields();

			cbEnableMailSync.setSelected(settings.getMailSyncEnabled());
            // Fills the user name and the Activation page after the mail checkbox, from the same
            // settings object.
            setLotusUserFields(settings);

			// Applied last so the Mail branch matches the loaded checkbox.
			switchMailSync();

		} catch (Exception ex) {
		    _logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog(SettingsForm.this, StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Finds the id for a folder title in entries shaped "title|id": the first entry starting with
	 * the title and a bar returns everything after that bar, so "Inbox" in ["Inbox|A1"] gives
	 * "A1". An unmatched title is returned unchanged and used as the id.
	 */
	private static String getFolderId(String[] listOfFolders, String folderName){
		for (String folder : listOfFolders) {
			if (folder.startsWith(folderName + "|"))
				return folder.substring(folderName.length() + 1);
		}
		return folderName;
	}

	/**
	 * Copies the proxy fields into settings, trimming server, port and user name. A password that
	 * cannot be stored is logged as a warning and not reported to the user. Returns true on every
	 * path.
	 */
	private boolean pushProxyFieldsToSettings(Settings settings){
		settings.setProxyUseIE(cbUseIE.isSelected());
		settings.setProxyServer(txtProxyServer.getText().trim());
		settings.setProxyPort(txtProxyPort.getText().trim());
		// The SSL checkbox maps to the protocol text "https", and an unticked box to "http".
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

	/**
	 * Loads the proxy widgets from _settings. proxyEnableFields runs once after the use-proxy box
	 * is set and again after the remaining boxes are loaded, so the final enabled states reflect
	 * the loaded values.
	 */
	private void loadProxyFields(){
		cbProxyUse.setSelected(_settings.getProxyUse());
		proxyEnableFields();
		// On systems other than Windows the operating-system option is cleared and hidden
		// regardless of the stored flag.
		if (Settings.CurrentOS.get() == Settings.CurrentOS.System.WINDOWS )
			cbUseIE.setSelected(_settings.getProxyUseIE());
		else{
			cbUseIE.setSelected(false);
			cbUseIE.setVisible(false);
		}
		// SSL is ticked only for a stored protocol of "https", compared ignoring case.
		cbUseSsl.setSelected(_settings.getProxyServiceProtocol().equalsIgnoreCase("https"));
		txtProxyServer.setText(_settings.getProxyServer());
		// The port is stored as a number and shown as its decimal text, so 0 shows as "0".
		txtProxyPort.setText(Integer.toString(_settings.getProxyPort()));
		cbProxyAuthUse.setSelected(_settings.getProxyUseAuth());
		txtProxyUser.setText(_settings.getProxyUsername());
		try {
			txtProxyPassword.setText(_settings.getProxyPassword());
		} catch (Exception e) {
			_logger.warn("Can't set password: " + StringUtils.getErrorMessage(e), e);
		}
		proxyEnableFields();

		// The self-signed certificate option is loaded last and is not affected by the proxy
		// enabling above.
		cbSelfSignedCerts.setSelected(_settings.getAllowSelfSignedCert());
	}

	/**
	 * Shows the two Mail child nodes only while mail sync is enabled. add moves a node that
	 * already has a parent, so re-adding attached nodes keeps them in the same order, and
	 * removeFromParent does nothing for a detached node; either direction can therefore run
	 * repeatedly.
	 */
	private void switchMailSync(){
		if (cbEnableMailSync.isSelected()) {
			for (DefaultMutableTreeNode n : mailNodesToDisable) {
				mailBranch.add(n);
			}
		}else{
			for (DefaultMutableTreeNode n : mailNodesToDisable) {
				n.removeFromParent();
			}
		}
		// Structural changes made directly on nodes are not reported to the DefaultTreeModel, so
		// the tree is refreshed through the contacts helper.
		SettingsFormContacts.treeRepaint(tree);
	}

	/**
	 * Shows a MessageDialog with optional text and link, registering it with the parent through
	 * setDialog while it is visible and clearing that in a finally block even if showing fails.
	 * thisForm has to implement IDialog for the casts.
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
		// The custom client ID and secret fields, with their labels, are editable only when the
		// default OAuth client is unticked.
		boolean needEnable = !cbGoogleClientIdUseDefault.isSelected();
		lblGoogleClientID.setEnabled(needEnable);
		txtGoogleClientID.setEnabled(needEnable);
		lblGoogleClientSecret.setEnabled(needEnable);
		txtGoogleClientSecret.setEnabled(needEnable);
	}

    // Builds the dialog's component tree: navigation tree on the left, one tab per settings page on the right,
    // and the button row at the bottom.
    private void $$$setupUI$$$() {
        // Two rows by two columns: the tree and the page area share the first row, and the button
        // bar spans the second.
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), 5, 0, false, false));
        contentPane.setOpaque(true);
        // Left cell: panel1 and panel2 wrap the tree's scroll pane.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 3, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.setOpaque(false);
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        // The tree sits in a scroll pane so a long node list can scroll.
        final JScrollPane scrollPane1 = new JScrollPane();
        panel2.add(scrollPane1, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
        tree = new JTree();
        tree.setFocusable(true);
        tree.putClientProperty("JTree.lineStyle", "");
        scrollPane1.setViewportView(tree);
        // Right cell: an etched border around the page area.
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel3, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        // Pages are added with titles "0" to "15", in the same order as the tab indexes used by
        // createTree.
        tabbedPane1 = new JTabbedPane();
        panel3.add(tabbedPane1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        tabbedPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel4.setEnabled(true);
        panel4.setName("tab0");
        tabbedPane1.addTab("0", null, panel4, null);
        // Header pattern repeated on every page: a BorderLayout panel with a bold "Placeholder"
        // label on the east, a separator below, a spacer in the middle and a west label whose text
        // and icon TreeHolder replaces.
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new BorderLayout(-1, 10));
        panel4.add(panel5, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
        panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label1 = new JLabel();
        // This exact text is what isPlaceholderPane looks for, so changing it here leaves the page
        // without its heading.
        label1.setText("Placeholder");
        label1.setHorizontalTextPosition(SwingConstants.TRAILING);
        label1.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label1Font = label1.getFont();
        label1.setFont(new Font(label1Font.getName(), Font.BOLD, 14));
        panel5.add(label1, BorderLayout.EAST);
        final JSeparator separator1 = new JSeparator();
        separator1.setOrientation(SwingConstants.HORIZONTAL);
        panel5.add(separator1, BorderLayout.SOUTH);
        final Spacer spacer1 = new Spacer();
        panel5.add(spacer1, BorderLayout.CENTER);
        final JLabel label2 = new JLabel();
        label2.setText("General");
        label2.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel5.add(label2, BorderLayout.WEST);
        // General page fields: auto-sync checkbox, interval spinner with its minutes label,
        // autostart and minimize-on-start.
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(3, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel4.add(panel6, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbAutoSync = new JCheckBox();
        cbAutoSync.setText("Auto sync every");
        cbAutoSync.setMnemonic('A');
        cbAutoSync.setDisplayedMnemonicIndex(0);
        panel6.add(cbAutoSync, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel6.add(spacer2, new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("minute(s)");
        panel6.add(label3, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
        txtAutoSyncInterval = new JSpinner();
        // The spinner width is held between 40 and 50 pixels.
        panel6.add(txtAutoSyncInterval, new GridConstraints(0, 1, 1, 1, 8, 1, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
        cbAutoStart = new JCheckBox();
        cbAutoStart.setText("Autorun on computer startup");
        cbAutoStart.setMnemonic('N');
        cbAutoStart.setDisplayedMnemonicIndex(6);
        // Design-time default only; loadingFormValues sets the stored value.
        cbAutoStart.setSelected(true);
        panel6.add(cbAutoStart, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
        cbMinimizeOnStart = new JCheckBox();
        cbMinimizeOnStart.setText("Miminize when started");
        panel6.add(cbMinimizeOnStart, new GridConstraints(2, 0, 1, 4, 8, 0, 3, 0, null, null, null));
        final Spacer spacer3 = new Spacer();
        panel4.add(spacer3, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // Network page: header, use-proxy checkbox, the proxy panel, the self-signed certificates
        // option, and a spacer that keeps them at the top.
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(5, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        tabbedPane1.addTab("1", null, panel7, null);
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new BorderLayout(-1, 10));
        panel7.add(panel8, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label4 = new JLabel();
        label4.setText("Placeholder");
        label4.setHorizontalTextPosition(SwingConstants.TRAILING);
        label4.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label4Font = label4.getFont();
        label4.setFont(new Font(label4Font.getName(), Font.BOLD, 14));
        panel8.add(label4, BorderLayout.EAST);
        final JSeparator separator2 = new JSeparator();
        separator2.setOrientation(SwingConstants.HORIZONTAL);
        panel8.add(separator2, BorderLayout.SOUTH);
        final Spacer spacer4 = new Spacer();
        panel8.add(spacer4, BorderLayout.CENTER);
        final JLabel label5 = new JLabel();
        label5.setText("Network");
        label5.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel8.add(label5, BorderLayout.WEST);
        // The proxy panel is enabled and disabled as a whole by proxyEnableFields.
        pnlProxy = new JPanel();
        pnlProxy.setLayout(new GridLayoutManager(6, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel7.add(pnlProxy, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbUseIE = new JCheckBox();
        cbUseIE.setText("Use Operating System proxy settings");
        cbUseIE.setMnemonic('O');
        cbUseIE.setDisplayedMnemonicIndex(4);
        // Design-time default; loadProxyFields replaces it with the stored flag or clears and
        // hides it off Windows.
        cbUseIE.setSelected(true);
        pnlProxy.add(cbUseIE, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
        lblProxyServer = new JLabel();
        lblProxyServer.setText("Proxy server:");
        lblProxyServer.setDisplayedMnemonic('X');
        lblProxyServer.setDisplayedMnemonicIndex(3);
        lblProxyServer.setVisible(true);
        pnlProxy.add(lblProxyServer, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtProxyServer = new JTextField();
        pnlProxy.add(txtProxyServer, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
        txtProxyPort = new JTextField();
        // Shown only until loadProxyFields writes the stored port.
        txtProxyPort.setText("8080");
        pnlProxy.add(txtProxyPort, new GridConstraints(2, 3, 1, 1, 8, 1, 0, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
        proxyServerDelim = new JLabel();
        proxyServerDelim.setText(":");
        proxyServerDelim.setHorizontalTextPosition(SwingConstants.CENTER);
        pnlProxy.add(proxyServerDelim, new GridConstraints(2, 2, 1, 1, 0, 0, 1, 0, null, new Dimension(2, -1), null));
        lblProxyAuth = new JLabel();
        lblProxyAuth.setText("Proxy authentication:");
        lblProxyAuth.setVisible(true);
        pnlProxy.add(lblProxyAuth, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        cbProxyAuthUse = new JCheckBox();
        cbProxyAuthUse.setVisible(true);
        cbProxyAuthUse.setText("Use proxy authentication");
        cbProxyAuthUse.setMnemonic('A');
        cbProxyAuthUse.setDisplayedMnemonicIndex(10);
        pnlProxy.add(cbProxyAuthUse, new GridConstraints(3, 1, 1, 1, 8, 0, 3, 0, null, new Dimension(112, 22), null));
        lblProxyUser = new JLabel();
        lblProxyUser.setText("Proxy user:");
        lblProxyUser.setDisplayedMnemonic('U');
        lblProxyUser.setDisplayedMnemonicIndex(6);
        lblProxyUser.setVisible(true);
        pnlProxy.add(lblProxyUser, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtProxyUser = new JTextField();
        txtProxyUser.setVisible(true);
        pnlProxy.add(txtProxyUser, new GridConstraints(4, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
        lblProxyPassword = new JLabel();
        lblProxyPassword.setText("Proxy password:");
        lblProxyPassword.setDisplayedMnemonic('P');
        lblProxyPassword.setDisplayedMnemonicIndex(6);
        lblProxyPassword.setVisible(true);
        pnlProxy.add(lblProxyPassword, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtProxyPassword = new JPasswordField();
        txtProxyPassword.setVisible(true);
        pnlProxy.add(txtProxyPassword, new GridConstraints(5, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 22), null));
        cbUseSsl = new JCheckBox();
        cbUseSsl.setVisible(true);
        cbUseSsl.setText("Use secure connection (SSL) to AweSync.Mail web service");
        cbUseSsl.setMnemonic('S');
        cbUseSsl.setDisplayedMnemonicIndex(4);
        pnlProxy.add(cbUseSsl, new GridConstraints(0, 0, 1, 4, 8, 0, 3, 0, null, null, null));
        final Spacer spacer5 = new Spacer();
        panel7.add(spacer5, new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel7.add(panel9, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbProxyUse = new JCheckBox();
        cbProxyUse.setText("Use proxy");
        cbProxyUse.setMnemonic('X');
        cbProxyUse.setDisplayedMnemonicIndex(7);
        panel9.add(cbProxyUse, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel7.add(panel10, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbSelfSignedCerts = new JCheckBox();
        cbSelfSignedCerts.setText("Allow self-signed SSL certificates");
        panel10.add(cbSelfSignedCerts, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer6 = new Spacer();
        panel10.add(spacer6, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        // Notes ID page: header, then the user name row and the password row with its Verify
        // button.
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel11.setName("tab2");
        tabbedPane1.addTab("2", null, panel11, null);
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new BorderLayout(-1, 10));
        panel11.add(panel12, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
        panel12.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label6 = new JLabel();
        label6.setText("Placeholder");
        label6.setHorizontalTextPosition(SwingConstants.TRAILING);
        label6.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label6Font = label6.getFont();
        label6.setFont(new Font(label6Font.getName(), Font.BOLD, 14));
        panel12.add(label6, BorderLayout.EAST);
        final JSeparator separator3 = new JSeparator();
        separator3.setOrientation(SwingConstants.HORIZONTAL);
        panel12.add(separator3, BorderLayout.SOUTH);
        final Spacer spacer7 = new Spacer();
        panel12.add(spacer7, BorderLayout.CENTER);
        final JLabel label7 = new JLabel();
        label7.setText("IBM Notes id");
        label7.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel12.add(label7, BorderLayout.WEST);
        final Spacer spacer8 = new Spacer();
        panel11.add(spacer8, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel panel13 = new JPanel();
        panel13.setLayout(new GridLayoutManager(3, 3, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel11.add(panel13, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 7, null, null, null));
        lblLotusUsername = new JLabel();
        lblLotusUsername.setText("Username:");
        panel13.add(lblLotusUsername, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        btnLotusVerifyPwd = new JButton();
        btnLotusVerifyPwd.setText("Verify");
        btnLotusVerifyPwd.setMnemonic('V');
        btnLotusVerifyPwd.setDisplayedMnemonicIndex(0);
        panel13.add(btnLotusVerifyPwd, new GridConstraints(1, 2, 1, 1, 4, 0, 3, 0, null, null, null));
        txtLotusPassword = new JPasswordField();
        panel13.add(txtLotusPassword, new GridConstraints(1, 1, 1, 1, 8, 1, 7, 0, null, null, null));
        lblLotusPassword = new JLabel();
        lblLotusPassword.setText("Password:");
        lblLotusPassword.setDisplayedMnemonic('W');
        lblLotusPassword.setDisplayedMnemonicIndex(4);
        panel13.add(lblLotusPassword, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer9 = new Spacer();
        panel13.add(spacer9, new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));
        fldLotusUsername = new JLabel();
        // Prompt shown until a user name is known from settings or a successful check.
        fldLotusUsername.setText("Please define and verify password first");
        panel13.add(fldLotusUsername, new GridConstraints(0, 1, 1, 2, 8, 0, 0, 0, null, null, null));
        // Google Account page: header, the OAuth client panel and the credentials panel.
        final JPanel panel14 = new JPanel();
        panel14.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel14.setName("tab3");
        tabbedPane1.addTab("3", null, panel14, null);
        final JPanel panel15 = new JPanel();
        panel15.setLayout(new BorderLayout(-1, 10));
        panel14.add(panel15, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel15.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label8 = new JLabel();
        label8.setText("Placeholder");
        label8.setHorizontalTextPosition(SwingConstants.TRAILING);
        label8.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label8Font = label8.getFont();
        label8.setFont(new Font(label8Font.getName(), Font.BOLD, 14));
        panel15.add(label8, BorderLayout.EAST);
        final JSeparator separator4 = new JSeparator();
        separator4.setOrientation(SwingConstants.HORIZONTAL);
        panel15.add(separator4, BorderLayout.SOUTH);
        final Spacer spacer10 = new Spacer();
        panel15.add(spacer10, BorderLayout.CENTER);
        final JLabel label9 = new JLabel();
        label9.setText("Google Account");
        label9.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel15.add(label9, BorderLayout.WEST);
        final Spacer spacer11 = new Spacer();
        panel14.add(spacer11, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel panel16 = new JPanel();
        panel16.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, 10, false, false));
        panel16.setToolTipText("");
        panel14.add(panel16, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        // OAuth client settings: the use-default checkbox with its help button, then the client ID
        // and secret rows that defaultOauthChanged enables.
        panel16.setBorder(BorderFactory.createTitledBorder(null, "OAuth Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel17 = new JPanel();
        panel17.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel16.add(panel17, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbGoogleClientIdUseDefault = new JCheckBox();
        cbGoogleClientIdUseDefault.setText("Use default");
        cbGoogleClientIdUseDefault.setMnemonic('U');
        cbGoogleClientIdUseDefault.setDisplayedMnemonicIndex(0);
        panel17.add(cbGoogleClientIdUseDefault, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer12 = new Spacer();
        panel17.add(spacer12, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        btnGoogleOAuthHelp = new JButton();
        btnGoogleOAuthHelp.setText("?");
        btnGoogleOAuthHelp.setMnemonic('?');
        btnGoogleOAuthHelp.setDisplayedMnemonicIndex(0);
        panel17.add(btnGoogleOAuthHelp, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
        lblGoogleClientID = new JLabel();
        lblGoogleClientID.setText("Client ID:");
        lblGoogleClientID.setDisplayedMnemonic('C');
        lblGoogleClientID.setDisplayedMnemonicIndex(0);
        panel16.add(lblGoogleClientID, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtGoogleClientID = new JTextField();
        panel16.add(txtGoogleClientID, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        lblGoogleClientSecret = new JLabel();
        lblGoogleClientSecret.setText("Client secret:");
        lblGoogleClientSecret.setDisplayedMnemonic('S');
        lblGoogleClientSecret.setDisplayedMnemonicIndex(7);
        panel16.add(lblGoogleClientSecret, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtGoogleClientSecret = new JTextField();
        panel16.add(txtGoogleClientSecret, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JPanel panel18 = new JPanel();
        panel18.setLayout(new GridLayoutManager(5, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel14.add(panel18, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel18.setBorder(BorderFactory.createTitledBorder(null, "Credentials", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        lblUsername = new JLabel();
        lblUsername.setText("Google email:");
        lblUsername.setDisplayedMnemonic('G');
        lblUsername.setDisplayedMnemonicIndex(0);
        panel18.add(lblUsername, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        lblPassword = new JLabel();
        lblPassword.setText("Password:");
        lblPassword.setDisplayedMnemonic('P');
        lblPassword.setDisplayedMnemonicIndex(0);
        // The Google password row is hidden; credentials come from the OAuth sign-in in
        // getCredential.
        lblPassword.setVisible(false);
        panel18.add(lblPassword, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtImapUsername = new JTextField();
        panel18.add(txtImapUsername, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
        final JPanel panel19 = new JPanel();
        panel19.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel18.add(panel19, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        final Spacer spacer13 = new Spacer();
        panel19.add(spacer13, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        btnGoogleVeifyPwd = new JButton();
        btnGoogleVeifyPwd.setText("Verify");
        btnGoogleVeifyPwd.setMnemonic('I');
        btnGoogleVeifyPwd.setDisplayedMnemonicIndex(3);
        panel19.add(btnGoogleVeifyPwd, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null));
        txtImapPassword = new JPasswordField();
        txtImapPassword.setVisible(false);
        panel18.add(txtImapPassword, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
        final Spacer spacer14 = new Spacer();
        panel18.add(spacer14, new GridConstraints(0, 1, 1, 1, 0, 2, 1, 6, new Dimension(-1, 10), null, null));
        // Updates page: two automatic-check options, the last-check date and the Check Now button.
        final JPanel panel20 = new JPanel();
        panel20.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel20.setName("tab4");
        tabbedPane1.addTab("4", null, panel20, null);
        final JPanel panel21 = new JPanel();
        panel21.setLayout(new BorderLayout(-1, 10));
        panel20.add(panel21, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel21.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label10 = new JLabel();
        label10.setText("Placeholder");
        label10.setHorizontalTextPosition(SwingConstants.TRAILING);
        label10.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label10Font = label10.getFont();
        label10.setFont(new Font(label10Font.getName(), Font.BOLD, 14));
        panel21.add(label10, BorderLayout.EAST);
        final JSeparator separator5 = new JSeparator();
        separator5.setOrientation(SwingConstants.HORIZONTAL);
        panel21.add(separator5, BorderLayout.SOUTH);
        final Spacer spacer15 = new Spacer();
        panel21.add(spacer15, BorderLayout.CENTER);
        final JLabel label11 = new JLabel();
        label11.setText("Updates");
        label11.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel21.add(label11, BorderLayout.WEST);
        final JPanel panel22 = new JPanel();
        panel22.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel20.add(panel22, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        lblCheckLast = new JLabel();
        lblCheckLast.setText("Last checked on:");
        lblCheckLast.setHorizontalAlignment(SwingConstants.TRAILING);
        panel22.add(lblCheckLast, new GridConstraints(3, 0, 1, 1, 4, 0, 3, 3, null, null, null));
        cbCheckForUpdateWhenStarted = new JCheckBox();
        cbCheckForUpdateWhenStarted.setText("Check for Update when started");
        cbCheckForUpdateWhenStarted.setMnemonic('C');
        cbCheckForUpdateWhenStarted.setDisplayedMnemonicIndex(0);
        panel22.add(cbCheckForUpdateWhenStarted, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        cbCheckForUpdateDaily = new JCheckBox();
        cbCheckForUpdateDaily.setText("Check for Update Daily");
        cbCheckForUpdateDaily.setMnemonic('H');
        cbCheckForUpdateDaily.setDisplayedMnemonicIndex(1);
        panel22.add(cbCheckForUpdateDaily, new GridConstraints(1, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        cbCheckForUpdateNow = new JButton();
        cbCheckForUpdateNow.setText("Check for Update Now");
        cbCheckForUpdateNow.setMnemonic('E');
        cbCheckForUpdateNow.setDisplayedMnemonicIndex(2);
        cbCheckForUpdateNow.setHorizontalTextPosition(SwingConstants.CENTER);
        cbCheckForUpdateNow.setHideActionText(false);
        panel22.add(cbCheckForUpdateNow, new GridConstraints(5, 0, 1, 2, 0, 0, 3, 0, null, null, null));
        lblCheckedTimeAt = new JLabel();
        // Replaced at load by "never" or the stored check date.
        lblCheckedTimeAt.setText("not yet");
        panel22.add(lblCheckedTimeAt, new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, null, null));
        final Spacer spacer16 = new Spacer();
        panel20.add(spacer16, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // Activation page: status line, activation code, product key, Activate and Buy Now
        // buttons, and the expiry-notification panel.
        final JPanel panel23 = new JPanel();
        panel23.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel23.setName("tab5");
        tabbedPane1.addTab("5", null, panel23, null);
        final JPanel panel24 = new JPanel();
        panel24.setLayout(new BorderLayout(-1, 10));
        panel23.add(panel24, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel24.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label12 = new JLabel();
        label12.setText("Placeholder");
        label12.setHorizontalTextPosition(SwingConstants.TRAILING);
        label12.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label12Font = label12.getFont();
        label12.setFont(new Font(label12Font.getName(), Font.BOLD, 14));
        panel24.add(label12, BorderLayout.EAST);
        final JSeparator separator6 = new JSeparator();
        separator6.setOrientation(SwingConstants.HORIZONTAL);
        panel24.add(separator6, BorderLayout.SOUTH);
        final Spacer spacer17 = new Spacer();
        panel24.add(spacer17, BorderLayout.CENTER);
        final JLabel label13 = new JLabel();
        label13.setText("Activation");
        label13.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel24.add(label13, BorderLayout.WEST);
        final JPanel panel25 = new JPanel();
        panel25.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel23.add(panel25, new GridConstraints(1, 0, 2, 1, 0, 3, 3, 3, null, null, null));
        lblActivationCode = new JLabel();
        lblActivationCode.setText("Activation code:");
        panel25.add(lblActivationCode, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        lblSerialKey = new JLabel();
        lblSerialKey.setText("Product key:");
        lblSerialKey.setDisplayedMnemonic('D');
        lblSerialKey.setDisplayedMnemonicIndex(3);
        panel25.add(lblSerialKey, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        pnlLicenseButtons = new JPanel();
        pnlLicenseButtons.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel25.add(pnlLicenseButtons, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        btnActivateSerialKey = new JButton();
        btnActivateSerialKey.setText("Activate");
        btnActivateSerialKey.setMnemonic('T');
        btnActivateSerialKey.setDisplayedMnemonicIndex(2);
        pnlLicenseButtons.add(btnActivateSerialKey, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null));
        final Spacer spacer18 = new Spacer();
        pnlLicenseButtons.add(spacer18, new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
        btnBuyNow = new JButton();
        btnBuyNow.setText("Buy Now");
        btnBuyNow.setMnemonic('N');
        btnBuyNow.setDisplayedMnemonicIndex(4);
        btnBuyNow.setEnabled(true);
        pnlLicenseButtons.add(btnBuyNow, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        lblActivationDescription = new JLabel();
        lblActivationDescription.setEnabled(true);
        lblActivationDescription.setText("Activation Description");
        panel25.add(lblActivationDescription, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 3, null, null, null));
        // Shown only when the licence has a real end date; see showHideLicenseUntilDate.
        pnlLicNotifyExpiring = new JPanel();
        pnlLicNotifyExpiring.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel25.add(pnlLicNotifyExpiring, new GridConstraints(4, 0, 2, 2, 0, 3, 3, 3, null, null, null));
        pnlLicNotifyExpiring.setBorder(BorderFactory.createTitledBorder(null, "Notify for expiring product key", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        cbLicNotifyExpiring = new JCheckBox();
        cbLicNotifyExpiring.setText("Yes");
        cbLicNotifyExpiring.setMnemonic('Y');
        cbLicNotifyExpiring.setDisplayedMnemonicIndex(0);
        pnlLicNotifyExpiring.add(cbLicNotifyExpiring, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        lblLicNotifyExpiring2 = new JLabel();
        lblLicNotifyExpiring2.setText("for");
        pnlLicNotifyExpiring.add(lblLicNotifyExpiring2, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
        txtLicNotifyExpiring = new JSpinner();
        pnlLicNotifyExpiring.add(txtLicNotifyExpiring, new GridConstraints(0, 2, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
        lblLicNotifyExpiring3 = new JLabel();
        lblLicNotifyExpiring3.setText("days before expiring");
        pnlLicNotifyExpiring.add(lblLicNotifyExpiring3, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer19 = new Spacer();
        pnlLicNotifyExpiring.add(spacer19, new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
        txtActivationCode = new JTextField();
        // Read-only, because the activation code is computed from the Notes user name.
        txtActivationCode.setEditable(false);
        panel25.add(txtActivationCode, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
        txtSerialKey = new JTextField();
        txtSerialKey.setEnabled(true);
        panel25.add(txtSerialKey, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
        final Spacer spacer20 = new Spacer();
        panel23.add(spacer20, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // Mail page: header and the enable-mail-sync checkbox that adds or removes the two Mail
        // child nodes.
        final JPanel panel26 = new JPanel();
        panel26.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel26.setName("tab9");
        tabbedPane1.addTab("6", null, panel26, null);
        final JPanel panel27 = new JPanel();
        panel27.setLayout(new BorderLayout(-1, 10));
        panel26.add(panel27, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
        panel27.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label14 = new JLabel();
        label14.setText("Placeholder");
        label14.setHorizontalTextPosition(SwingConstants.TRAILING);
        label14.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label14Font = label14.getFont();
        label14.setFont(new Font(label14Font.getName(), Font.BOLD, 14));
        panel27.add(label14, BorderLayout.EAST);
        final JSeparator separator7 = new JSeparator();
        separator7.setOrientation(SwingConstants.HORIZONTAL);
        panel27.add(separator7, BorderLayout.SOUTH);
        final Spacer spacer21 = new Spacer();
        panel27.add(spacer21, BorderLayout.CENTER);
        final JLabel label15 = new JLabel();
        label15.setText("Mail");
        label15.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel27.add(label15, BorderLayout.WEST);
        final JPanel panel28 = new JPanel();
        panel28.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel26.add(panel28, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbEnableMailSync = new JCheckBox();
        cbEnableMailSync.setHorizontalAlignment(10);
        cbEnableMailSync.setText("Enable email synchronization");
        cbEnableMailSync.setMnemonic('E');
        cbEnableMailSync.setDisplayedMnemonicIndex(0);
        cbEnableMailSync.setName("");
        cbEnableMailSync.setOpaque(false);
        panel28.add(cbEnableMailSync, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer22 = new Spacer();
        panel26.add(spacer22, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // Mail Notes page: database location and path, then the folder selection, age limit and
        // mail options.
        final JPanel panel29 = new JPanel();
        panel29.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel29.setName("tab10");
        tabbedPane1.addTab("7", null, panel29, null);
        final JPanel panel30 = new JPanel();
        panel30.setLayout(new BorderLayout(-1, 10));
        panel29.add(panel30, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        panel30.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label16 = new JLabel();
        label16.setText("Placeholder");
        label16.setHorizontalTextPosition(SwingConstants.TRAILING);
        label16.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label16Font = label16.getFont();
        label16.setFont(new Font(label16Font.getName(), Font.BOLD, 14));
        panel30.add(label16, BorderLayout.EAST);
        final JSeparator separator8 = new JSeparator();
        separator8.setOrientation(SwingConstants.HORIZONTAL);
        panel30.add(separator8, BorderLayout.SOUTH);
        final Spacer spacer23 = new Spacer();
        panel30.add(spacer23, BorderLayout.CENTER);
        final JLabel label17 = new JLabel();
        label17.setText("Mail IBM Notes");
        label17.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel30.add(label17, BorderLayout.WEST);
        final Spacer spacer24 = new Spacer();
        panel29.add(spacer24, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel panel31 = new JPanel();
        panel31.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel29.add(panel31, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        final JPanel panel32 = new JPanel();
        panel32.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
        panel31.add(panel32, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel32.setBorder(BorderFactory.createTitledBorder(null, "Mail path", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        lblLotusServer = new JLabel();
        lblLotusServer.setText("Database location:");
        panel32.add(lblLotusServer, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null));
        final JPanel panel33 = new JPanel();
        panel33.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel32.add(panel33, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        rbLotusServerSrv = new JRadioButton();
        rbLotusServerSrv.setText("Server");
        rbLotusServerSrv.setMnemonic('S');
        rbLotusServerSrv.setDisplayedMnemonicIndex(0);
        panel33.add(rbLotusServerSrv, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbLotusServerLoc = new JRadioButton();
        rbLotusServerLoc.setText("Local Workstation");
        rbLotusServerLoc.setMnemonic('L');
        rbLotusServerLoc.setDisplayedMnemonicIndex(0);
        panel33.add(rbLotusServerLoc, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        final JLabel label18 = new JLabel();
        label18.setText("Server:");
        label18.setDisplayedMnemonic('V');
        label18.setDisplayedMnemonicIndex(3);
        panel32.add(label18, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtLotusServer = new JTextField();
        panel32.add(txtLotusServer, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        lblLotusDatabasePath = new JLabel();
        lblLotusDatabasePath.setText("Database path:");
        lblLotusDatabasePath.setDisplayedMnemonic('B');
        lblLotusDatabasePath.setDisplayedMnemonicIndex(4);
        panel32.add(lblLotusDatabasePath, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtLotusDatabasePath = new JTextField();
        panel32.add(txtLotusDatabasePath, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        // Mail options: folders to sync, age limit in days, encrypted mails, mark-as-read, and the
        // read-marks and deletions options toward Google.
        final JPanel panel34 = new JPanel();
        panel34.setLayout(new GridLayoutManager(6, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
        panel31.add(panel34, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel34.setBorder(BorderFactory.createTitledBorder(null, "Mail options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        lblLotusSyncFolders = new JLabel();
        lblLotusSyncFolders.setText("Folders to sync:");
        panel34.add(lblLotusSyncFolders, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JPanel panel35 = new JPanel();
        panel35.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel34.add(panel35, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        cbLotusSyncFolders = new JCheckBox();
        cbLotusSyncFolders.setText("All Folders");
        cbLotusSyncFolders.setMnemonic('A');
        cbLotusSyncFolders.setDisplayedMnemonicIndex(0);
        panel35.add(cbLotusSyncFolders, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer25 = new Spacer();
        panel35.add(spacer25, new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), null, null));
        btnLotusSyncFolders = new JButton();
        btnLotusSyncFolders.setText("Select Folders");
        btnLotusSyncFolders.setMnemonic('T');
        btnLotusSyncFolders.setDisplayedMnemonicIndex(5);
        panel35.add(btnLotusSyncFolders, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
        final Spacer spacer26 = new Spacer();
        panel35.add(spacer26, new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
        lblSyncOldEmailsInDays = new JLabel();
        lblSyncOldEmailsInDays.setText("Sync emails for:");
        lblSyncOldEmailsInDays.setDisplayedMnemonic('E');
        lblSyncOldEmailsInDays.setDisplayedMnemonicIndex(5);
        panel34.add(lblSyncOldEmailsInDays, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JPanel panel36 = new JPanel();
        panel36.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel34.add(panel36, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        txtSyncOldEmailsInDays2 = new JSpinner();
        panel36.add(txtSyncOldEmailsInDays2, new GridConstraints(0, 0, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
        final JLabel label20 = new JLabel();
        label20.setText("days");
        panel36.add(label20, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer27 = new Spacer();
        panel36.add(spacer27, new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
        lblSyncOldEmailsInDaysTrialText = new JLabel();
        // Replaced at load by the trial notice or an empty string.
        lblSyncOldEmailsInDaysTrialText.setText("Trial text");
        panel36.add(lblSyncOldEmailsInDaysTrialText, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
        cbSyncLotusEncryptedMails = new JCheckBox();
        cbSyncLotusEncryptedMails.setText("Synchronize encrypted emails to Google");
        cbSyncLotusEncryptedMails.setMnemonic('Z');
        cbSyncLotusEncryptedMails.setDisplayedMnemonicIndex(9);
        cbSyncLotusEncryptedMails.setLabel("Synchronize encrypted emails to Google");
        panel34.add(cbSyncLotusEncryptedMails, new GridConstraints(2, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        cbMarkAsRead = new JCheckBox();
        cbMarkAsRead.setText("Mark synchronized email as read");
        cbMarkAsRead.setMnemonic('M');
        cbMarkAsRead.setDisplayedMnemonicIndex(0);
        panel34.add(cbMarkAsRead, new GridConstraints(3, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        final JPanel panel37 = new JPanel();
        panel37.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel34.add(panel37, new GridConstraints(4, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        lblSyncReadMarksDays = new JLabel();
        lblSyncReadMarksDays.setText("for");
        lblSyncReadMarksDays.setVisible(true);
        panel37.add(lblSyncReadMarksDays, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer28 = new Spacer();
        panel37.add(spacer28, new GridConstraints(0, 6, 1, 1, 0, 1, 6, 1, null, null, null));
        txtSyncReadMarksDays2 = new JSpinner();
        txtSyncReadMarksDays2.setVisible(true);
        panel37.add(txtSyncReadMarksDays2, new GridConstraints(0, 4, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
        lblSyncReadMarksDays3 = new JLabel();
        lblSyncReadMarksDays3.setText("days");
        lblSyncReadMarksDays3.setVisible(true);
        panel37.add(lblSyncReadMarksDays3, new GridConstraints(0, 5, 1, 1, 8, 0, 0, 0, null, null, null));
        cbSyncReadMarksToGoogle = new JCheckBox();
        cbSyncReadMarksToGoogle.setText("Syncronize unread marks to Google");
        cbSyncReadMarksToGoogle.setMnemonic('U');
        cbSyncReadMarksToGoogle.setDisplayedMnemonicIndex(11);
        panel37.add(cbSyncReadMarksToGoogle, new GridConstraints(0, 0, 1, 3, 8, 0, 3, 0, null, null, null));
        cbDeleteGoogleEmails = new JCheckBox();
        cbDeleteGoogleEmails.setText("Synchronize deletions to Google");
        cbDeleteGoogleEmails.setMnemonic('Y');
        cbDeleteGoogleEmails.setDisplayedMnemonicIndex(1);
        panel34.add(cbDeleteGoogleEmails, new GridConstraints(5, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        // Mail Google page: target folder combo with Refresh and Create folder, the Inbox option,
        // and the options that sync back to Notes.
        final JPanel panel38 = new JPanel();
        panel38.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel38.setName("tab11");
        tabbedPane1.addTab("8", null, panel38, null);
        final JPanel panel39 = new JPanel();
        panel39.setLayout(new BorderLayout(-1, 10));
        panel38.add(panel39, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel39.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label21 = new JLabel();
        label21.setText("Placeholder");
        label21.setHorizontalTextPosition(SwingConstants.TRAILING);
        label21.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label21Font = label21.getFont();
        label21.setFont(new Font(label21Font.getName(), Font.BOLD, 14));
        panel39.add(label21, BorderLayout.EAST);
        final JSeparator separator9 = new JSeparator();
        separator9.setOrientation(SwingConstants.HORIZONTAL);
        panel39.add(separator9, BorderLayout.SOUTH);
        final Spacer spacer29 = new Spacer();
        panel39.add(spacer29, BorderLayout.CENTER);
        final JLabel label22 = new JLabel();
        label22.setText("Mail google");
        label22.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel39.add(label22, BorderLayout.WEST);
        final JPanel panel40 = new JPanel();
        panel40.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
        panel38.add(panel40, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel panel41 = new JPanel();
        panel41.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel40.add(panel41, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbPutMessageToInbox = new JCheckBox();
        cbPutMessageToInbox.setText("Add emails to Inbox folder in Google");
        cbPutMessageToInbox.setMnemonic('A');
        cbPutMessageToInbox.setDisplayedMnemonicIndex(0);
        panel41.add(cbPutMessageToInbox, new GridConstraints(2, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        final JPanel panel42 = new JPanel();
        panel42.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel41.add(panel42, new GridConstraints(0, 0, 2, 2, 0, 3, 3, 3, null, null, null));
        // Starts with an empty model; it is filled at load from the stored folder list and again
        // on Refresh or folder creation.
        txtImapListOfFolders = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        txtImapListOfFolders.setModel(defaultComboBoxModel1);
        panel42.add(txtImapListOfFolders, new GridConstraints(0, 1, 1, 2, 8, 1, 2, 0, null, null, null));
        final Spacer spacer30 = new Spacer();
        panel42.add(spacer30, new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
        btnGetFoldersList = new JButton();
        btnGetFoldersList.setVerticalAlignment(0);
        btnGetFoldersList.setText("Refresh");
        btnGetFoldersList.setMnemonic('R');
        btnGetFoldersList.setDisplayedMnemonicIndex(0);
        btnGetFoldersList.setVerticalTextPosition(0);
        btnGetFoldersList.setHorizontalTextPosition(0);
        panel42.add(btnGetFoldersList, new GridConstraints(1, 1, 1, 1, 0, 0, 1, 0, null, null, null));
        btnCreateFolder = new JButton();
        btnCreateFolder.setText("Create folder");
        btnCreateFolder.setMnemonic('A');
        btnCreateFolder.setDisplayedMnemonicIndex(3);
        panel42.add(btnCreateFolder, new GridConstraints(1, 2, 1, 1, 0, 1, 3, 0, null, null, null));
        final Spacer spacer31 = new Spacer();
        panel42.add(spacer31, new GridConstraints(1, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        lblFoldersList = new JLabel();
        lblFoldersList.setText("Target folder to sync: ");
        lblFoldersList.setDisplayedMnemonic('F');
        lblFoldersList.setDisplayedMnemonicIndex(7);
        panel42.add(lblFoldersList, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        // Made visible by displayReadMarkFields, which also hides cbMarkAsRead.
        pnlSyncReadMarks = new JPanel();
        pnlSyncReadMarks.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel41.add(pnlSyncReadMarks, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbSyncReadMarksToLotus = new JCheckBox();
        cbSyncReadMarksToLotus.setText("Syncronize unread marks to IBM Notes");
        cbSyncReadMarksToLotus.setMnemonic('S');
        cbSyncReadMarksToLotus.setDisplayedMnemonicIndex(0);
        pnlSyncReadMarks.add(cbSyncReadMarksToLotus, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer32 = new Spacer();
        pnlSyncReadMarks.add(spacer32, new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1), new Dimension(10, -1)));
        final Spacer spacer33 = new Spacer();
        pnlSyncReadMarks.add(spacer33, new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
        // Notes deletions row; its day count label and spinner start hidden.
        pnlDeleteLotusEmails = new JPanel();
        pnlDeleteLotusEmails.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel41.add(pnlDeleteLotusEmails, new GridConstraints(4, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbDeleteLotusEmails = new JCheckBox();
        cbDeleteLotusEmails.setText("Synchronize deletions to IBM Notes");
        cbDeleteLotusEmails.setMnemonic('Y');
        cbDeleteLotusEmails.setDisplayedMnemonicIndex(1);
        pnlDeleteLotusEmails.add(cbDeleteLotusEmails, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer34 = new Spacer();
        pnlDeleteLotusEmails.add(spacer34, new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1), new Dimension(10, -1)));
        lblDeleteLotusEmailsDays = new JLabel();
        lblDeleteLotusEmailsDays.setText("for");
        lblDeleteLotusEmailsDays.setVisible(false);
        pnlDeleteLotusEmails.add(lblDeleteLotusEmailsDays, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer35 = new Spacer();
        pnlDeleteLotusEmails.add(spacer35, new GridConstraints(0, 5, 1, 1, 0, 1, 6, 1, null, null, null));
        txtDeleteLotusEmailsDays2 = new JSpinner();
        txtDeleteLotusEmailsDays2.setVisible(false);
        pnlDeleteLotusEmails.add(txtDeleteLotusEmailsDays2, new GridConstraints(0, 3, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
        lblDeleteLotusEmailsDays3 = new JLabel();
        lblDeleteLotusEmailsDays3.setText("days");
        lblDeleteLotusEmailsDays3.setVisible(false);
        pnlDeleteLotusEmails.add(lblDeleteLotusEmailsDays3, new GridConstraints(0, 4, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer36 = new Spacer();
        panel38.add(spacer36, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // Calendar main page; the calendar widgets on this and the next three pages are handled by
        // SettingsFormCalendar.
        calendarMainPanel = new JPanel();
        calendarMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, true, false));
        tabbedPane1.addTab("9", null, calendarMainPanel, null);
        final JPanel panel44 = new JPanel();
        panel44.setLayout(new GridLayoutManager(9, 2, new Insets(5, 5, 5, 5), -1, -1, true, false));
        panel44.setName("tab6");
        calendarMainPanel.add(panel44, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel panel45 = new JPanel();
        panel45.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel44.add(panel45, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        panel45.setBorder(BorderFactory.createTitledBorder(null, "Syncronization mode", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbCalTwoWay = new JRadioButton();
        rbCalTwoWay.setText("Two-way");
        rbCalTwoWay.setMnemonic('T');
        rbCalTwoWay.setDisplayedMnemonicIndex(0);
        rbCalTwoWay.setSelected(false);
        panel45.add(rbCalTwoWay, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalOneWay = new JRadioButton();
        rbCalOneWay.setText("One-way");
        rbCalOneWay.setMnemonic('O');
        rbCalOneWay.setDisplayedMnemonicIndex(0);
        rbCalOneWay.setSelected(false);
        panel45.add(rbCalOneWay, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        calConflictHandlingPane2 = new JPanel();
        calConflictHandlingPane2.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel44.add(calConflictHandlingPane2, new GridConstraints(5, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        calConflictHandlingPane2.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbCalLatestWins = new JRadioButton();
        rbCalLatestWins.setText("Latest wins");
        rbCalLatestWins.setMnemonic('W');
        rbCalLatestWins.setDisplayedMnemonicIndex(7);
        rbCalLatestWins.setSelected(false);
        calConflictHandlingPane2.add(rbCalLatestWins, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer37 = new Spacer();
        calConflictHandlingPane2.add(spacer37, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        rbCalGoogleOverwritesLotus = new JRadioButton();
        rbCalGoogleOverwritesLotus.setText("Google overwrites Notes");
        rbCalGoogleOverwritesLotus.setMnemonic('I');
        rbCalGoogleOverwritesLotus.setDisplayedMnemonicIndex(13);
        calConflictHandlingPane2.add(rbCalGoogleOverwritesLotus, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalLotusOverwritesGoogle = new JRadioButton();
        rbCalLotusOverwritesGoogle.setText("Notes overwrites Google");
        rbCalLotusOverwritesGoogle.setMnemonic('S');
        rbCalLotusOverwritesGoogle.setDisplayedMnemonicIndex(4);
        calConflictHandlingPane2.add(rbCalLotusOverwritesGoogle, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        calDirectionPane = new JPanel();
        calDirectionPane.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel44.add(calDirectionPane, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        calDirectionPane.setBorder(BorderFactory.createTitledBorder(null, "Direction", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbCalLotusToGoogle = new JRadioButton();
        rbCalLotusToGoogle.setText("Notes to Google");
        rbCalLotusToGoogle.setMnemonic('N');
        rbCalLotusToGoogle.setDisplayedMnemonicIndex(0);
        calDirectionPane.add(rbCalLotusToGoogle, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalGoogleToLotus = new JRadioButton();
        rbCalGoogleToLotus.setText("Google to Notes");
        rbCalGoogleToLotus.setMnemonic('G');
        rbCalGoogleToLotus.setDisplayedMnemonicIndex(0);
        calDirectionPane.add(rbCalGoogleToLotus, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        calConflictHandlingPane1 = new JPanel();
        calConflictHandlingPane1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel44.add(calConflictHandlingPane1, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        calConflictHandlingPane1.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbCalAlwaysOverwrite = new JRadioButton();
        rbCalAlwaysOverwrite.setText("Always overwrite");
        rbCalAlwaysOverwrite.setMnemonic('A');
        rbCalAlwaysOverwrite.setDisplayedMnemonicIndex(0);
        calConflictHandlingPane1.add(rbCalAlwaysOverwrite, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalOverwriteWithNewerData = new JRadioButton();
        rbCalOverwriteWithNewerData.setText("Overwrite with newer data");
        rbCalOverwriteWithNewerData.setMnemonic('V');
        rbCalOverwriteWithNewerData.setDisplayedMnemonicIndex(1);
        calConflictHandlingPane1.add(rbCalOverwriteWithNewerData, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel46 = new JPanel();
        panel46.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        panel44.add(panel46, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbCalEnableSync = new JCheckBox();
        cbCalEnableSync.setHorizontalAlignment(10);
        cbCalEnableSync.setText("Enable calendar synchronization");
        cbCalEnableSync.setMnemonic('E');
        cbCalEnableSync.setDisplayedMnemonicIndex(0);
        cbCalEnableSync.setName("enableSync");
        cbCalEnableSync.setOpaque(false);
        panel46.add(cbCalEnableSync, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel47 = new JPanel();
        panel47.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 0), -1, -1, false, false));
        panel44.add(panel47, new GridConstraints(6, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        lbCalSyncMode = new JLabel();
        lbCalSyncMode.setText("Sync Mode Placeholder");
        panel47.add(lbCalSyncMode, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JPanel panel48 = new JPanel();
        panel48.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        panel44.add(panel48, new GridConstraints(7, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbCalSyncRemovedEvents = new JCheckBox();
        cbCalSyncRemovedEvents.setText("Syncronize removed events");
        cbCalSyncRemovedEvents.setMnemonic('M');
        cbCalSyncRemovedEvents.setDisplayedMnemonicIndex(13);
        panel48.add(cbCalSyncRemovedEvents, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel49 = new JPanel();
        panel49.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        panel44.add(panel49, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbCalOneWay = new JCheckBox();
        cbCalOneWay.setText("Restore removed events");
        cbCalOneWay.setMnemonic('R');
        cbCalOneWay.setDisplayedMnemonicIndex(0);
        panel49.add(cbCalOneWay, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel50 = new JPanel();
        panel50.setLayout(new BorderLayout(-1, 10));
        panel44.add(panel50, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        panel50.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label23 = new JLabel();
        label23.setText("Placeholder");
        label23.setHorizontalTextPosition(SwingConstants.TRAILING);
        label23.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label23Font = label23.getFont();
        label23.setFont(new Font(label23Font.getName(), Font.BOLD, 14));
        panel50.add(label23, BorderLayout.EAST);
        final JSeparator separator10 = new JSeparator();
        separator10.setOrientation(SwingConstants.HORIZONTAL);
        panel50.add(separator10, BorderLayout.SOUTH);
        final Spacer spacer39 = new Spacer();
        panel50.add(spacer39, BorderLayout.CENTER);
        final JLabel label24 = new JLabel();
        label24.setText("Calendar");
        label24.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel50.add(label24, BorderLayout.WEST);
        final JPanel panel51 = new JPanel();
        panel51.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel51.setToolTipText("");
        panel51.setName("asd");
        panel44.add(panel51, new GridConstraints(8, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        panel51.setBorder(BorderFactory.createTitledBorder(null, "Synchronization timeframe", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final Spacer spacer40 = new Spacer();
        panel51.add(spacer40, new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
        final JLabel label25 = new JLabel();
        label25.setText("From");
        panel51.add(label25, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel label26 = new JLabel();
        label26.setText("To");
        panel51.add(label26, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        // Both day limits receive the digit-only filter in defineFieldsFormat.
        fldCalLimitFrom = new JTextField();
        fldCalLimitFrom.setHorizontalAlignment(4);
        panel51.add(fldCalLimitFrom, new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
        fldCalLimitTo = new JTextField();
        fldCalLimitTo.setHorizontalAlignment(4);
        panel51.add(fldCalLimitTo, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
        final JLabel label27 = new JLabel();
        label27.setText("0 = Unlimited");
        panel51.add(label27, new GridConstraints(2, 1, 1, 3, 8, 0, 0, 0, null, null, null));
        final JLabel label28 = new JLabel();
        label28.setText("Number of days sync from");
        panel51.add(label28, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel label29 = new JLabel();
        label29.setText("Number of days sync to");
        panel51.add(label29, new GridConstraints(1, 2, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer41 = new Spacer();
        calendarMainPanel.add(spacer41, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // Calendar Notes page: location type, calendar path, and the category and subscription
        // options.
        calendarLotusNotes = new JPanel();
        calendarLotusNotes.setLayout(new GridLayoutManager(6, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        tabbedPane1.addTab("10", null, calendarLotusNotes, null);
        final JPanel panel53 = new JPanel();
        panel53.setLayout(new BorderLayout(-1, 10));
        calendarLotusNotes.add(panel53, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel53.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label30 = new JLabel();
        label30.setText("Placeholder");
        label30.setHorizontalTextPosition(SwingConstants.TRAILING);
        label30.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label30Font = label30.getFont();
        label30.setFont(new Font(label30Font.getName(), Font.BOLD, 14));
        panel53.add(label30, BorderLayout.EAST);
        final JSeparator separator11 = new JSeparator();
        separator11.setOrientation(SwingConstants.HORIZONTAL);
        panel53.add(separator11, BorderLayout.SOUTH);
        final Spacer spacer42 = new Spacer();
        panel53.add(spacer42, BorderLayout.CENTER);
        final JLabel label31 = new JLabel();
        label31.setText("Calendar IBM Notes");
        label31.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel53.add(label31, BorderLayout.WEST);
        final Spacer spacer43 = new Spacer();
        calendarLotusNotes.add(spacer43, new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        cbCalStoreInCateg = new JCheckBox();
        cbCalStoreInCateg.setText("Store Google Calendar name in \"Category\" field");
        cbCalStoreInCateg.setMnemonic('C');
        cbCalStoreInCateg.setDisplayedMnemonicIndex(13);
        cbCalStoreInCateg.setLabel("Store Google Calendar name in \"Category\" field");
        calendarLotusNotes.add(cbCalStoreInCateg, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalExcludeSubscriptions = new JCheckBox();
        cbCalExcludeSubscriptions.setText("Exclude events created by \"Add iCalendar feed\" in Eclipse-based client");
        cbCalExcludeSubscriptions.setMnemonic('E');
        cbCalExcludeSubscriptions.setDisplayedMnemonicIndex(0);
        calendarLotusNotes.add(cbCalExcludeSubscriptions, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel54 = new JPanel();
        panel54.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        calendarLotusNotes.add(panel54, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
        panel54.setBorder(BorderFactory.createTitledBorder(null, "Calendar location", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbCalLocTypeManual = new JRadioButton();
        rbCalLocTypeManual.setText("Defined Manually");
        rbCalLocTypeManual.setMnemonic('E');
        rbCalLocTypeManual.setDisplayedMnemonicIndex(1);
        panel54.add(rbCalLocTypeManual, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalLocTypeMail = new JRadioButton();
        rbCalLocTypeMail.setText("Default Mail Database");
        rbCalLocTypeMail.setMnemonic('D');
        rbCalLocTypeMail.setDisplayedMnemonicIndex(0);
        panel54.add(rbCalLocTypeMail, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer44 = new Spacer();
        panel54.add(spacer44, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        panCalLotusPath = new JPanel();
        panCalLotusPath.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
        calendarLotusNotes.add(panCalLotusPath, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
        panCalLotusPath.setBorder(BorderFactory.createTitledBorder(null, "Calendar path", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label32 = new JLabel();
        label32.setText("Database location:");
        panCalLotusPath.add(label32, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null));
        final JPanel panel55 = new JPanel();
        panel55.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panCalLotusPath.add(panel55, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        rbCalcLotusServerSrv = new JRadioButton();
        rbCalcLotusServerSrv.setText("Server");
        rbCalcLotusServerSrv.setMnemonic('S');
        rbCalcLotusServerSrv.setDisplayedMnemonicIndex(0);
        panel55.add(rbCalcLotusServerSrv, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalcLotusServerLoc = new JRadioButton();
        rbCalcLotusServerLoc.setText("Local Workstation");
        rbCalcLotusServerLoc.setMnemonic('L');
        rbCalcLotusServerLoc.setDisplayedMnemonicIndex(0);
        panel55.add(rbCalcLotusServerLoc, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        final JLabel label33 = new JLabel();
        label33.setText("Server:");
        label33.setDisplayedMnemonic('V');
        label33.setDisplayedMnemonicIndex(3);
        panCalLotusPath.add(label33, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtCalcLotusServer = new JTextField();
        panCalLotusPath.add(txtCalcLotusServer, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel label34 = new JLabel();
        label34.setText("Database path:");
        label34.setDisplayedMnemonic('B');
        label34.setDisplayedMnemonicIndex(4);
        panCalLotusPath.add(label34, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        txtCalcLotusDatabasePath = new JTextField();
        panCalLotusPath.add(txtCalcLotusDatabasePath, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        // Calendar Google page: the retrievable calendar list, default calendar, the action taken
        // when a synchronized calendar is removed, and other options.
        calendarGoogle = new JPanel();
        calendarGoogle.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1.addTab("11", null, calendarGoogle, null);
        final JPanel panel57 = new JPanel();
        panel57.setLayout(new BorderLayout(-1, 10));
        calendarGoogle.add(panel57, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel57.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label35 = new JLabel();
        label35.setText("Placeholder");
        label35.setHorizontalTextPosition(SwingConstants.TRAILING);
        label35.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label35Font = label35.getFont();
        label35.setFont(new Font(label35Font.getName(), Font.BOLD, 14));
        panel57.add(label35, BorderLayout.EAST);
        final JSeparator separator12 = new JSeparator();
        separator12.setOrientation(SwingConstants.HORIZONTAL);
        panel57.add(separator12, BorderLayout.SOUTH);
        final Spacer spacer45 = new Spacer();
        panel57.add(spacer45, BorderLayout.CENTER);
        final JLabel label36 = new JLabel();
        label36.setText("Calendar Google");
        label36.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel57.add(label36, BorderLayout.WEST);
        final JPanel panel58 = new JPanel();
        panel58.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        calendarGoogle.add(panel58, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel panel59 = new JPanel();
        panel59.setLayout(new GridLayoutManager(2, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
        panel58.add(panel59, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel59.setBorder(BorderFactory.createTitledBorder(null, "List of Google calendars", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        btnCalGetCalendars = new JButton();
        btnCalGetCalendars.setText("Retrieve Calendars");
        btnCalGetCalendars.setMnemonic('R');
        btnCalGetCalendars.setDisplayedMnemonicIndex(0);
        panel59.add(btnCalGetCalendars, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        final Spacer spacer46 = new Spacer();
        panel59.add(spacer46, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        final JScrollPane scrollPane2 = new JScrollPane();
        panel59.add(scrollPane2, new GridConstraints(1, 0, 1, 2, 0, 3, 7, 7, null, null, null));
        lstCalGoogleCals = new JList();
        scrollPane2.setViewportView(lstCalGoogleCals);
        final JPanel panel60 = new JPanel();
        panel60.setLayout(new GridLayoutManager(1, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel58.add(panel60, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JLabel label37 = new JLabel();
        label37.setText("Default calendar:");
        label37.setDisplayedMnemonic('D');
        label37.setDisplayedMnemonicIndex(0);
        panel60.add(label37, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        cbCalGoogleDefaultCal = new JComboBox();
        panel60.add(cbCalGoogleDefaultCal, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        final JPanel panel61 = new JPanel();
        panel61.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel58.add(panel61, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel61.setBorder(BorderFactory.createTitledBorder(null, "If synchronized calendar is removed", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbCalActionNotRemove = new JRadioButton();
        rbCalActionNotRemove.setText("Do nothing");
        rbCalActionNotRemove.setMnemonic('N');
        rbCalActionNotRemove.setDisplayedMnemonicIndex(3);
        panel61.add(rbCalActionNotRemove, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalActionMoveToOther = new JRadioButton();
        rbCalActionMoveToOther.setText("Resync calendar with another calendar:");
        rbCalActionMoveToOther.setMnemonic('A');
        rbCalActionMoveToOther.setDisplayedMnemonicIndex(21);
        panel61.add(rbCalActionMoveToOther, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel62 = new JPanel();
        panel62.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel61.add(panel62, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbCalActionToCalendar = new JComboBox();
        panel62.add(cbCalActionToCalendar, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        final Spacer spacer47 = new Spacer();
        panel62.add(spacer47, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        rbCalActionRemove = new JRadioButton();
        rbCalActionRemove.setText("Remove its events from IBM Notes");
        rbCalActionRemove.setMnemonic('R');
        rbCalActionRemove.setDisplayedMnemonicIndex(0);
        panel61.add(rbCalActionRemove, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer48 = new Spacer();
        calendarGoogle.add(spacer48, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel panel63 = new JPanel();
        panel63.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, 5, false, false));
        calendarGoogle.add(panel63, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel63.setBorder(BorderFactory.createTitledBorder(null, "Other options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cbCalJoinRdateField = new JCheckBox();
        cbCalJoinRdateField.setText("Make data compatible with Sony device");
        cbCalJoinRdateField.setMnemonic('M');
        cbCalJoinRdateField.setDisplayedMnemonicIndex(0);
        panel63.add(cbCalJoinRdateField, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        // Calendar Privacy page: one field group per direction and the default privacy options on
        // each side.
        calendarPrivacy = new JPanel();
        calendarPrivacy.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1.addTab("12", null, calendarPrivacy, null);
        final JPanel panel65 = new JPanel();
        panel65.setLayout(new BorderLayout(-1, 10));
        calendarPrivacy.add(panel65, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel65.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label38 = new JLabel();
        label38.setText("Placeholder");
        label38.setHorizontalTextPosition(SwingConstants.TRAILING);
        label38.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label38Font = label38.getFont();
        label38.setFont(new Font(label38Font.getName(), Font.BOLD, 14));
        panel65.add(label38, BorderLayout.EAST);
        final JSeparator separator13 = new JSeparator();
        separator13.setOrientation(SwingConstants.HORIZONTAL);
        panel65.add(separator13, BorderLayout.SOUTH);
        final Spacer spacer49 = new Spacer();
        panel65.add(spacer49, BorderLayout.CENTER);
        final JLabel label39 = new JLabel();
        label39.setText("Calendar Privacy");
        label39.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel65.add(label39, BorderLayout.WEST);
        final JPanel panel66 = new JPanel();
        panel66.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        calendarPrivacy.add(panel66, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel panel67 = new JPanel();
        panel67.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, 5, false, false));
        panel66.add(panel67, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        toDisableSynchronizationOfTextPane = new JTextPane();
        toDisableSynchronizationOfTextPane.setText("To disable synchronization of certain fields in the specific direction please disable corresponding check-boxes below.");
        toDisableSynchronizationOfTextPane.setEditable(false);
        toDisableSynchronizationOfTextPane.setEnabled(false);
        panel67.add(toDisableSynchronizationOfTextPane, new GridConstraints(0, 0, 1, 1, 1, 1, 6, 6, null, new Dimension(150, 20), null));
        final Spacer spacer50 = new Spacer();
        calendarPrivacy.add(spacer50, new GridConstraints(6, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        grpCalNotesFields = new JPanel();
        grpCalNotesFields.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        calendarPrivacy.add(grpCalNotesFields, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        grpCalNotesFields.setBorder(BorderFactory.createTitledBorder(null, "Send these Lotus Notes fields to Google Calendar", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cbCalPrivLnSubject = new JCheckBox();
        cbCalPrivLnSubject.setText("What (Subject)");
        grpCalNotesFields.add(cbCalPrivLnSubject, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivLnLocation = new JCheckBox();
        cbCalPrivLnLocation.setText("Location");
        grpCalNotesFields.add(cbCalPrivLnLocation, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivLnBody = new JCheckBox();
        cbCalPrivLnBody.setText("Description");
        grpCalNotesFields.add(cbCalPrivLnBody, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivLnParticipants = new JCheckBox();
        cbCalPrivLnParticipants.setText("Invitees");
        grpCalNotesFields.add(cbCalPrivLnParticipants, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivLnRooms = new JCheckBox();
        cbCalPrivLnRooms.setText("Rooms");
        grpCalNotesFields.add(cbCalPrivLnRooms, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivLnResources = new JCheckBox();
        cbCalPrivLnResources.setText("Resources");
        grpCalNotesFields.add(cbCalPrivLnResources, new GridConstraints(2, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        grpCalGoogleFields = new JPanel();
        grpCalGoogleFields.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        calendarPrivacy.add(grpCalGoogleFields, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        grpCalGoogleFields.setBorder(BorderFactory.createTitledBorder(null, "Send these Google Calendar fields to Lotus Notes", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cbCalPrivGcSubject = new JCheckBox();
        cbCalPrivGcSubject.setText("What (Subject)");
        grpCalGoogleFields.add(cbCalPrivGcSubject, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGcParticipants = new JCheckBox();
        cbCalPrivGcParticipants.setText("Guests (Invitees)");
        grpCalGoogleFields.add(cbCalPrivGcParticipants, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGcBody = new JCheckBox();
        cbCalPrivGcBody.setText("Description");
        grpCalGoogleFields.add(cbCalPrivGcBody, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGcWhere = new JCheckBox();
        cbCalPrivGcWhere.setText("Where (Location)");
        grpCalGoogleFields.add(cbCalPrivGcWhere, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        grpCalPrivDefaultGoogleOptions = new JPanel();
        grpCalPrivDefaultGoogleOptions.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        calendarPrivacy.add(grpCalPrivDefaultGoogleOptions, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        grpCalPrivDefaultGoogleOptions.setBorder(BorderFactory.createTitledBorder(null, "Default options for events in Google Calendar", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cbCalPrivGdefPrivate = new JCheckBox();
        cbCalPrivGdefPrivate.setText("Event is marked Private");
        grpCalPrivDefaultGoogleOptions.add(cbCalPrivGdefPrivate, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalUseSms = new JCheckBox();
        cbCalUseSms.setText("Allow SMS notification");
        grpCalPrivDefaultGoogleOptions.add(cbCalUseSms, new GridConstraints(6, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGdefAlarm = new JCheckBox();
        cbCalPrivGdefAlarm.setText("Synchronize reminder");
        grpCalPrivDefaultGoogleOptions.add(cbCalPrivGdefAlarm, new GridConstraints(5, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGdefSee = new JCheckBox();
        cbCalPrivGdefSee.setText("Guest can see guests list");
        grpCalPrivDefaultGoogleOptions.add(cbCalPrivGdefSee, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGdefInvite = new JCheckBox();
        cbCalPrivGdefInvite.setText("Guest can invite others");
        grpCalPrivDefaultGoogleOptions.add(cbCalPrivGdefInvite, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGdefEdit = new JCheckBox();
        cbCalPrivGdefEdit.setText("Guest can edit event");
        grpCalPrivDefaultGoogleOptions.add(cbCalPrivGdefEdit, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbCalPrivGdefDefaultVis = new JCheckBox();
        cbCalPrivGdefDefaultVis.setText("Use Google default privacy");
        grpCalPrivDefaultGoogleOptions.add(cbCalPrivGdefDefaultVis, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        grpCalPrivDefaultLotusOptions = new JPanel();
        grpCalPrivDefaultLotusOptions.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        calendarPrivacy.add(grpCalPrivDefaultLotusOptions, new GridConstraints(5, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        grpCalPrivDefaultLotusOptions.setBorder(BorderFactory.createTitledBorder(null, "Default privacy options for events in Lotus Calendar", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbCalPrivLdefPrivate = new JRadioButton();
        rbCalPrivLdefPrivate.setText("Private");
        grpCalPrivDefaultLotusOptions.add(rbCalPrivLdefPrivate, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalPrivLdefPublic = new JRadioButton();
        rbCalPrivLdefPublic.setText("Public");
        grpCalPrivDefaultLotusOptions.add(rbCalPrivLdefPublic, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        rbCalPrivLdefDefault = new JRadioButton();
        rbCalPrivLdefDefault.setText("Google default");
        grpCalPrivDefaultLotusOptions.add(rbCalPrivLdefDefault, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
        // Contacts main page; its widgets and those of the next two pages are handled by
        // SettingsFormContacts.
        contactsPanel = new JPanel();
        contactsPanel.setLayout(new GridLayoutManager(11, 2, new Insets(5, 5, 5, 5), -1, -1, true, false));
        tabbedPane1.addTab("13", null, contactsPanel, null);
        final JPanel panel68 = new JPanel();
        panel68.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        contactsPanel.add(panel68, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        panel68.setBorder(BorderFactory.createTitledBorder(null, "Syncronization mode", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbTwoWay = new JRadioButton();
        rbTwoWay.setText("Two-way");
        rbTwoWay.setMnemonic('T');
        rbTwoWay.setDisplayedMnemonicIndex(0);
        rbTwoWay.setSelected(false);
        panel68.add(rbTwoWay, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        rbOneWay = new JRadioButton();
        rbOneWay.setText("One-way");
        rbOneWay.setMnemonic('O');
        rbOneWay.setDisplayedMnemonicIndex(0);
        rbOneWay.setSelected(false);
        panel68.add(rbOneWay, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        conflictHandlingPane1 = new JPanel();
        conflictHandlingPane1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contactsPanel.add(conflictHandlingPane1, new GridConstraints(5, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        conflictHandlingPane1.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbLatestWins = new JRadioButton();
        rbLatestWins.setText("Latest wins");
        rbLatestWins.setMnemonic('W');
        rbLatestWins.setDisplayedMnemonicIndex(7);
        rbLatestWins.setSelected(false);
        conflictHandlingPane1.add(rbLatestWins, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer51 = new Spacer();
        conflictHandlingPane1.add(spacer51, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        rbGoogleOverwritesLotus = new JRadioButton();
        rbGoogleOverwritesLotus.setText("Google overwrites Notes");
        rbGoogleOverwritesLotus.setMnemonic('I');
        rbGoogleOverwritesLotus.setDisplayedMnemonicIndex(13);
        conflictHandlingPane1.add(rbGoogleOverwritesLotus, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbLotusOverwritesGoogle = new JRadioButton();
        rbLotusOverwritesGoogle.setText("Notes overwrites Google");
        rbLotusOverwritesGoogle.setMnemonic('S');
        rbLotusOverwritesGoogle.setDisplayedMnemonicIndex(4);
        conflictHandlingPane1.add(rbLotusOverwritesGoogle, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        // First-run choice for contacts: merge, overwrite Google from Notes, or overwrite Notes
        // from Google.
        firstRunPanel = new JPanel();
        firstRunPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contactsPanel.add(firstRunPanel, new GridConstraints(9, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        firstRunPanel.setBorder(BorderFactory.createTitledBorder(null, "Process contacts on the first run", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbFirstRun2 = new JRadioButton();
        rbFirstRun2.setText("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
        rbFirstRun2.setLabel("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
        firstRunPanel.add(rbFirstRun2, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbFirstRun1 = new JRadioButton();
        rbFirstRun1.setText("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
        rbFirstRun1.setLabel("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
        firstRunPanel.add(rbFirstRun1, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbFirstRun3 = new JRadioButton();
        rbFirstRun3.setText("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
        rbFirstRun3.setLabel("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
        rbFirstRun3.setInheritsPopupMenu(true);
        firstRunPanel.add(rbFirstRun3, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        directionPane = new JPanel();
        directionPane.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contactsPanel.add(directionPane, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        directionPane.setBorder(BorderFactory.createTitledBorder(null, "Direction", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbLotusToGoogle = new JRadioButton();
        rbLotusToGoogle.setText("Notes to Google");
        rbLotusToGoogle.setMnemonic('N');
        rbLotusToGoogle.setDisplayedMnemonicIndex(0);
        directionPane.add(rbLotusToGoogle, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbGoogleToLotus = new JRadioButton();
        rbGoogleToLotus.setText("Google to Notes");
        rbGoogleToLotus.setMnemonic('G');
        rbGoogleToLotus.setDisplayedMnemonicIndex(0);
        directionPane.add(rbGoogleToLotus, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        conflictHandlingPane2 = new JPanel();
        conflictHandlingPane2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contactsPanel.add(conflictHandlingPane2, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        conflictHandlingPane2.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbAlwaysOverwrite = new JRadioButton();
        rbAlwaysOverwrite.setText("Always overwrite");
        rbAlwaysOverwrite.setMnemonic('A');
        rbAlwaysOverwrite.setDisplayedMnemonicIndex(0);
        conflictHandlingPane2.add(rbAlwaysOverwrite, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbOverwriteWithNewerData = new JRadioButton();
        rbOverwriteWithNewerData.setText("Overwrite with newer data");
        rbOverwriteWithNewerData.setMnemonic('V');
        rbOverwriteWithNewerData.setDisplayedMnemonicIndex(1);
        conflictHandlingPane2.add(rbOverwriteWithNewerData, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel69 = new JPanel();
        panel69.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        contactsPanel.add(panel69, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbEnableContactsSynchronization = new JCheckBox();
        cbEnableContactsSynchronization.setHorizontalAlignment(10);
        cbEnableContactsSynchronization.setText("Enable contacts synchronization");
        cbEnableContactsSynchronization.setMnemonic('E');
        cbEnableContactsSynchronization.setDisplayedMnemonicIndex(0);
        cbEnableContactsSynchronization.setName("enableSync");
        cbEnableContactsSynchronization.setOpaque(false);
        panel69.add(cbEnableContactsSynchronization, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        syncModePanel = new JPanel();
        syncModePanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 0), -1, -1, false, false));
        contactsPanel.add(syncModePanel, new GridConstraints(6, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        lbSyncMode = new JLabel();
        lbSyncMode.setText("Sync Mode Placeholder");
        syncModePanel.add(lbSyncMode, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JPanel panel70 = new JPanel();
        panel70.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        contactsPanel.add(panel70, new GridConstraints(7, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbSyncronizeRemovedContacts = new JCheckBox();
        cbSyncronizeRemovedContacts.setText("Syncronize removed contacts");
        cbSyncronizeRemovedContacts.setMnemonic('M');
        cbSyncronizeRemovedContacts.setDisplayedMnemonicIndex(13);
        panel70.add(cbSyncronizeRemovedContacts, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel71 = new JPanel();
        panel71.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        contactsPanel.add(panel71, new GridConstraints(8, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        cbSkipContactsWithEmpty = new JCheckBox();
        cbSkipContactsWithEmpty.setText("Skip contacts with empty name");
        cbSkipContactsWithEmpty.setMnemonic('K');
        cbSkipContactsWithEmpty.setDisplayedMnemonicIndex(1);
        panel71.add(cbSkipContactsWithEmpty, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel72 = new JPanel();
        panel72.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        contactsPanel.add(panel72, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbOneWay = new JCheckBox();
        cbOneWay.setText("Restore Removed Contacts");
        cbOneWay.setMnemonic('R');
        cbOneWay.setDisplayedMnemonicIndex(0);
        panel72.add(cbOneWay, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel73 = new JPanel();
        panel73.setLayout(new BorderLayout(-1, 10));
        contactsPanel.add(panel73, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        panel73.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label40 = new JLabel();
        label40.setText("Placeholder");
        label40.setHorizontalTextPosition(SwingConstants.TRAILING);
        label40.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label40Font = label40.getFont();
        label40.setFont(new Font(label40Font.getName(), Font.BOLD, 14));
        panel73.add(label40, BorderLayout.EAST);
        final JSeparator separator14 = new JSeparator();
        separator14.setOrientation(SwingConstants.HORIZONTAL);
        panel73.add(separator14, BorderLayout.SOUTH);
        final Spacer spacer53 = new Spacer();
        panel73.add(spacer53, BorderLayout.CENTER);
        final JLabel label41 = new JLabel();
        label41.setText("Contacts");
        label41.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel73.add(label41, BorderLayout.WEST);
        final Spacer spacer54 = new Spacer();
        contactsPanel.add(spacer54, new GridConstraints(10, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // Contacts Notes page: address book type and path, group mapping and the My Contacts
        // option.
        LotusNotes = new JPanel();
        LotusNotes.setLayout(new GridLayoutManager(6, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        LotusNotes.setName("tab7");
        tabbedPane1.addTab("14", null, LotusNotes, null);
        final Spacer spacer55 = new Spacer();
        LotusNotes.add(spacer55, new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel panel74 = new JPanel();
        panel74.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        LotusNotes.add(panel74, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel74.setBorder(BorderFactory.createTitledBorder(null, "Address Book type", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbABookType1 = new JRadioButton();
        rbABookType1.setText("Main Personal Address Book");
        rbABookType1.setMnemonic('M');
        rbABookType1.setDisplayedMnemonicIndex(0);
        panel74.add(rbABookType1, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbABookType2 = new JRadioButton();
        rbABookType2.setText("Default Mail Database");
        rbABookType2.setMnemonic('D');
        rbABookType2.setDisplayedMnemonicIndex(0);
        panel74.add(rbABookType2, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbABookType3 = new JRadioButton();
        rbABookType3.setText("Defined Manually");
        rbABookType3.setMnemonic('E');
        rbABookType3.setDisplayedMnemonicIndex(1);
        panel74.add(rbABookType3, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        addrBookPathPane = new JPanel();
        addrBookPathPane.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 5, 5), -1, -1, false, false));
        LotusNotes.add(addrBookPathPane, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        addrBookPathPane.setBorder(BorderFactory.createTitledBorder(null, "Address Book path", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel75 = new JPanel();
        panel75.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, 5, false, false));
        addrBookPathPane.add(panel75, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
        final JLabel label42 = new JLabel();
        label42.setText("Database Location:");
        panel75.add(label42, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel label43 = new JLabel();
        label43.setText("Sever:");
        label43.setDisplayedMnemonic('V');
        label43.setDisplayedMnemonicIndex(2);
        panel75.add(label43, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        tfServer = new JTextField();
        panel75.add(tfServer, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        tfDatabase = new JTextField();
        panel75.add(tfDatabase, new GridConstraints(3, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel label44 = new JLabel();
        label44.setText("Database:");
        label44.setDisplayedMnemonic('T');
        label44.setDisplayedMnemonicIndex(2);
        panel75.add(label44, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JPanel panel76 = new JPanel();
        panel76.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, 0, false, false));
        panel75.add(panel76, new GridConstraints(0, 1, 2, 1, 0, 3, 3, 3, null, null, null));
        rbServer = new JRadioButton();
        rbServer.setText("Server");
        rbServer.setMnemonic('S');
        rbServer.setDisplayedMnemonicIndex(0);
        panel76.add(rbServer, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        rbLocalWorkstation = new JRadioButton();
        rbLocalWorkstation.setText("Local Workstation");
        rbLocalWorkstation.setMnemonic('L');
        rbLocalWorkstation.setDisplayedMnemonicIndex(0);
        panel76.add(rbLocalWorkstation, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
        final Spacer spacer56 = new Spacer();
        panel75.add(spacer56, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel panel77 = new JPanel();
        panel77.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        LotusNotes.add(panel77, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel77.setBorder(BorderFactory.createTitledBorder(null, "Synchronize Google groups with IBM Notes ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        rbSyncGroups1 = new JRadioButton();
        rbSyncGroups1.setText("Categories");
        rbSyncGroups1.setMnemonic('C');
        rbSyncGroups1.setDisplayedMnemonicIndex(0);
        panel77.add(rbSyncGroups1, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbSyncGroups2 = new JRadioButton();
        rbSyncGroups2.setText("Groups");
        rbSyncGroups2.setMnemonic('G');
        rbSyncGroups2.setDisplayedMnemonicIndex(0);
        panel77.add(rbSyncGroups2, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        rbSyncGroups3 = new JRadioButton();
        rbSyncGroups3.setText("Both");
        rbSyncGroups3.setMnemonic('B');
        rbSyncGroups3.setDisplayedMnemonicIndex(0);
        panel77.add(rbSyncGroups3, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel78 = new JPanel();
        panel78.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
        LotusNotes.add(panel78, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        cbMoveToMyContacts = new JCheckBox();
        cbMoveToMyContacts.setText("Move IBM Notes contacts to My Contacts Google group");
        cbMoveToMyContacts.setMnemonic('O');
        cbMoveToMyContacts.setDisplayedMnemonicIndex(1);
        panel78.add(cbMoveToMyContacts, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel79 = new JPanel();
        panel79.setLayout(new BorderLayout(-1, 10));
        LotusNotes.add(panel79, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel79.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label45 = new JLabel();
        label45.setText("Placeholder");
        label45.setHorizontalTextPosition(SwingConstants.TRAILING);
        label45.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label45Font = label45.getFont();
        label45.setFont(new Font(label45Font.getName(), Font.BOLD, 14));
        panel79.add(label45, BorderLayout.EAST);
        final JSeparator separator15 = new JSeparator();
        separator15.setOrientation(SwingConstants.HORIZONTAL);
        panel79.add(separator15, BorderLayout.SOUTH);
        final Spacer spacer57 = new Spacer();
        panel79.add(spacer57, BorderLayout.CENTER);
        final JLabel label46 = new JLabel();
        label46.setText("Contacts IBM Notes");
        label46.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel79.add(label46, BorderLayout.WEST);
        // Contacts Filtering page: category filters, the system categories, a scrollable custom
        // category list and the option for categories added later.
        filteringPanel = new JPanel();
        filteringPanel.setLayout(new GridLayoutManager(8, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        filteringPanel.setName("tab8");
        tabbedPane1.addTab("15", null, filteringPanel, null);
        final Spacer spacer58 = new Spacer();
        filteringPanel.add(spacer58, new GridConstraints(7, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        filterByCategoriesPanel = new JPanel();
        filterByCategoriesPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        filterByCategoriesPanel.setBackground(UIManager.getColor("Panel.background"));
        filteringPanel.add(filterByCategoriesPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        filterByCategoriesPanel.setBorder(BorderFactory.createTitledBorder(null, "Filter by categories", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cbSyncronizeAllContacts = new JCheckBox();
        cbSyncronizeAllContacts.setText("Syncronize all contacts");
        cbSyncronizeAllContacts.setMnemonic('A');
        cbSyncronizeAllContacts.setDisplayedMnemonicIndex(11);
        filterByCategoriesPanel.add(cbSyncronizeAllContacts, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        cbSyncronizeContactsWithoutAny = new JCheckBox();
        cbSyncronizeContactsWithoutAny.setText("Syncronize contacts without any category assigned");
        cbSyncronizeContactsWithoutAny.setMnemonic('C');
        cbSyncronizeContactsWithoutAny.setDisplayedMnemonicIndex(11);
        filterByCategoriesPanel.add(cbSyncronizeContactsWithoutAny, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel panel80 = new JPanel();
        panel80.setLayout(new GridLayoutManager(1, 2, new Insets(5, 0, 5, 0), -1, -1, false, false));
        filteringPanel.add(panel80, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel80.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        retrieveCategoriesButton = new JButton();
        retrieveCategoriesButton.setText("Retrieve Categories");
        retrieveCategoriesButton.setMnemonic('R');
        retrieveCategoriesButton.setDisplayedMnemonicIndex(0);
        panel80.add(retrieveCategoriesButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        final Spacer spacer59 = new Spacer();
        panel80.add(spacer59, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        final Spacer spacer60 = new Spacer();
        filteringPanel.add(spacer60, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 0, new Dimension(-1, 5), new Dimension(-1, 5), new Dimension(-1, 5)));
        final JPanel panel81 = new JPanel();
        panel81.setLayout(new GridLayoutManager(1, 1, new Insets(0, 2, 0, 0), -1, -1, false, false));
        filteringPanel.add(panel81, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel81.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        cbContCategsSyncNew = new JCheckBox();
        cbContCategsSyncNew.setText("<html>Synchronize contacts with categories not present <br>in this list (ex. created after this list is built)</html>");
        cbContCategsSyncNew.setMnemonic('S');
        cbContCategsSyncNew.setDisplayedMnemonicIndex(6);
        cbContCategsSyncNew.setSelected(false);
        panel81.add(cbContCategsSyncNew, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        systemCatsPanel = new JPanel();
        systemCatsPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Category lists use the text-field background so they look like a list box.
        systemCatsPanel.setBackground(UIManager.getColor("TextField.background"));
        filteringPanel.add(systemCatsPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final Border border1 = BorderFactory.createEmptyBorder();
        final Font font1 = systemCatsPanel.getFont();
        systemCatsPanel.setBorder(BorderFactory.createTitledBorder(border1, null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(font1.getName(), font1.getStyle(), font1.getSize()), new Color(-16777216)));
        myContactsCheckBox = new JCheckBox();
        myContactsCheckBox.setText("My Contacts");
        systemCatsPanel.add(myContactsCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        friendsCheckBox = new JCheckBox();
        friendsCheckBox.setText("Friends");
        systemCatsPanel.add(friendsCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        familyCheckBox = new JCheckBox();
        familyCheckBox.setText("Family");
        systemCatsPanel.add(familyCheckBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        coworkersCheckBox = new JCheckBox();
        coworkersCheckBox.setText("Coworkers");
        systemCatsPanel.add(coworkersCheckBox, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        // Scroll area for custom categories; its inner panel uses GridBagLayout.
        customCatsScrollPanel = new JScrollPane();
        filteringPanel.add(customCatsScrollPanel, new GridConstraints(5, 0, 1, 1, 0, 3, 7, 7, new Dimension(-1, 100), new Dimension(-1, 100), null));
        final Border border2 = BorderFactory.createEmptyBorder();
        final Font font2 = customCatsScrollPanel.getFont();
        customCatsScrollPanel.setBorder(BorderFactory.createTitledBorder(border2, null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(font2.getName(), font2.getStyle(), font2.getSize()), null));
        customCatsPanel = new JPanel();
        customCatsPanel.setLayout(new GridBagLayout());
        customCatsPanel.setBackground(UIManager.getColor("TextField.background"));
        customCatsScrollPanel.setViewportView(customCatsPanel);
        final JPanel panel82 = new JPanel();
        panel82.setLayout(new BorderLayout(-1, 10));
        filteringPanel.add(panel82, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel82.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JLabel label47 = new JLabel();
        label47.setText("Placeholder");
        label47.setHorizontalTextPosition(SwingConstants.TRAILING);
        label47.setHorizontalAlignment(SwingConstants.TRAILING);
        Font label47Font = label47.getFont();
        label47.setFont(new Font(label47Font.getName(), Font.BOLD, 14));
        panel82.add(label47, BorderLayout.EAST);
        final JSeparator separator16 = new JSeparator();
        separator16.setOrientation(SwingConstants.HORIZONTAL);
        panel82.add(separator16, BorderLayout.SOUTH);
        final Spacer spacer61 = new Spacer();
        panel82.add(spacer61, BorderLayout.CENTER);
        final JLabel label48 = new JLabel();
        label48.setText("Contacts Filtering");
        label48.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
        panel82.add(label48, BorderLayout.WEST);
        // Button bar: About on the left, a spacer, then OK and Cancel at a minimum width of 70
        // pixels.
        final JPanel panel83 = new JPanel();
        panel83.setLayout(new GridLayoutManager(1, 4, new Insets(10, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel83, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 1, null, null, null));
        // The constructor makes this the default button, so Enter triggers it.
        buttonOK = new JButton();
        buttonOK.setText("OK");
        panel83.add(buttonOK, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
        buttonCancel = new JButton();
        buttonCancel.setText("Cancel");
        panel83.add(buttonCancel, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
        btnAbout = new JButton();
        btnAbout.setText("About...");
        btnAbout.setMnemonic('U');
        btnAbout.setDisplayedMnemonicIndex(3);
        panel83.add(btnAbout, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, new Dimension(70, -1), null));
        final Spacer spacer62 = new Spacer();
        panel83.add(spacer62, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        // setLabelFor ties each label's mnemonic to the field it describes.
        lblGoogleClientID.setLabelFor(txtGoogleClientID);
        lblGoogleClientSecret.setLabelFor(txtGoogleClientSecret);
        lblSerialKey.setLabelFor(txtSerialKey);
        lblSyncReadMarksDays.setLabelFor(txtSyncReadMarksDays2);
        label37.setLabelFor(cbCalGoogleDefaultCal);
        // Each ButtonGroup keeps its radio buttons mutually exclusive, so selecting one member in
        // code clears the others; loadingFormValues and verifyLotusPassword rely on this for the
        // Notes server and local pair.
        final ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(rbOneWay);
        buttonGroup1.add(rbTwoWay);
        final ButtonGroup buttonGroup2 = new ButtonGroup();
        buttonGroup2.add(rbLatestWins);
        buttonGroup2.add(rbLotusOverwritesGoogle);
        buttonGroup2.add(rbGoogleOverwritesLotus);
        final ButtonGroup buttonGroup3 = new ButtonGroup();
        buttonGroup3.add(rbFirstRun2);
        buttonGroup3.add(rbFirstRun1);
        buttonGroup3.add(rbFirstRun3);
        final ButtonGroup buttonGroup4 = new ButtonGroup();
        buttonGroup4.add(rbABookType1);
        buttonGroup4.add(rbABookType2);
        buttonGroup4.add(rbABookType3);
        final ButtonGroup buttonGroup5 = new ButtonGroup();
        buttonGroup5.add(rbServer);
        buttonGroup5.add(rbLocalWorkstation);
        final ButtonGroup buttonGroup6 = new ButtonGroup();
        buttonGroup6.add(rbSyncGroups1);
        buttonGroup6.add(rbSyncGroups2);
        buttonGroup6.add(rbSyncGroups3);
        final ButtonGroup buttonGroup7 = new ButtonGroup();
        buttonGroup7.add(rbLotusToGoogle);
        buttonGroup7.add(rbGoogleToLotus);
        final ButtonGroup buttonGroup8 = new ButtonGroup();
        buttonGroup8.add(rbAlwaysOverwrite);
        buttonGroup8.add(rbOverwriteWithNewerData);
        new ButtonGroup();
        final ButtonGroup buttonGroup9 = new ButtonGroup();
        buttonGroup9.add(rbLotusServerLoc);
        buttonGroup9.add(rbLotusServerSrv);
        final ButtonGroup buttonGroup10 = new ButtonGroup();
        buttonGroup10.add(rbCalOneWay);
        buttonGroup10.add(rbCalOneWay);
        buttonGroup10.add(rbCalTwoWay);
        final ButtonGroup buttonGroup11 = new ButtonGroup();
        buttonGroup11.add(rbCalGoogleToLotus);
        buttonGroup11.add(rbCalGoogleToLotus);
        buttonGroup11.add(rbCalLotusToGoogle);
        final ButtonGroup buttonGroup12 = new ButtonGroup();
        buttonGroup12.add(rbCalAlwaysOverwrite);
        buttonGroup12.add(rbCalAlwaysOverwrite);
        buttonGroup12.add(rbCalOverwriteWithNewerData);
        new ButtonGroup();
        final ButtonGroup buttonGroup13 = new ButtonGroup();
        buttonGroup13.add(rbCalLatestWins);
        buttonGroup13.add(rbCalLatestWins);
        buttonGroup13.add(rbCalGoogleOverwritesLotus);
        buttonGroup13.add(rbCalLotusOverwritesGoogle);
        final ButtonGroup buttonGroup14 = new ButtonGroup();
        buttonGroup14.add(rbCalLocTypeMail);
        buttonGroup14.add(rbCalLocTypeMail);
        buttonGroup14.add(rbCalLocTypeManual);
        final ButtonGroup buttonGroup15 = new ButtonGroup();
        buttonGroup15.add(rbCalcLotusServerSrv);
        buttonGroup15.add(rbCalcLotusServerSrv);
        buttonGroup15.add(rbCalcLotusServerLoc);
        final ButtonGroup buttonGroup16 = new ButtonGroup();
        buttonGroup16.add(rbCalActionNotRemove);
        buttonGroup16.add(rbCalActionNotRemove);
        buttonGroup16.add(rbCalActionMoveToOther);
        buttonGroup16.add(rbCalActionRemove);
        final ButtonGroup buttonGroup17 = new ButtonGroup();
        buttonGroup17.add(rbCalPrivLdefPrivate);
        buttonGroup17.add(rbCalPrivLdefPrivate);
        buttonGroup17.add(rbCalPrivLdefPublic);
        buttonGroup17.add(rbCalPrivLdefDefault);
    }

    /**
     * Returns the top panel of the layout, the same panel the constructor installs as the content
     * pane.
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
