package Forms;
import Forms.Subforms.ModalDialog;
import Forms.Utils.SettingsFormCalendar;
import Forms.Utils.SettingsFormContacts;
import Syncronization.Settings.Settings;
import Utils.Exceptions.AweSyncException;
import Utils.FileUtils;
import Utils.StringUtils;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Window;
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
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.PropertyConfigurator;

public class SettingsForm extends ModalDialog
{
    /**
     * Field filter. Digits only.
     */
    class FieldIntegerFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string,
                                 AttributeSet attr) throws BadLocationException {

            // Every non-digit is stripped before insertion, so typing or pasting "12a3" inserts
            // "123". Input with no digits inserts nothing.
            fb.insertString(offset, string.replaceAll("\\D++", ""), attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text,
                            AttributeSet attrs) throws BadLocationException {
            // Replacement covers pasting over a selection and setText, so those also keep only
            // digits.
            fb.replace(offset, length, text.replaceAll("\\D++", ""), attrs);
        }
    }

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    
    public JTree tree;
    public JCheckBox cbEnableContactsSynchronization;
    public JRadioButton rbOneWay;
    public JRadioButton rbLatestWins;
    public JRadioButton rbGoogleOverwritesLotus;
    public JRadioButton rbLotusOverwritesGoogle;
    
    public JPanel conflictHandlingPane1;
    
    public JTabbedPane tabbedPane1;
    public JLabel lbSyncMode;

    public JCheckBox cbSyncronizeRemovedContacts;
    public JRadioButton rbLotusToGoogle;
    public JRadioButton rbGoogleToLotus;
    public JRadioButton rbAlwaysOverwrite;
    public JRadioButton rbOverwriteWithNewerData;

    public JPanel directionPane;

    public JPanel conflictHandlingPane2;

    public JRadioButton rbTwoWay;

    public JCheckBox cbOneWay;

    public JCheckBox cbAutoSync;

    public JSpinner txtAutoSyncInterval;

    public JPasswordField txtLotusPassword;

    public JButton btnLotusVerifyPwd;

    public JRadioButton rbLotusServerLoc;

    public JRadioButton rbLotusServerSrv;

    public JCheckBox cbLotusSyncFolders;

    public JButton btnLotusSyncFolders;

    public JCheckBox cbMarkAsRead;

    public JCheckBox cbProxyUse;

    public JButton btnGetFoldersList;

    public JButton btnCreateFolder;

    public JCheckBox cbDeleteLotusEmails;

    public JButton btnGoogleVeifyPwd;

    public JButton cbCheckForUpdateNow;

    public JLabel lblActivationDescription;

    public JTextField txtSerialKey;

    public JButton btnActivateSerialKey;

    public JButton btnBuyNow;

    public JCheckBox cbLicNotifyExpiring;

    public JButton btnAbout;

    public JCheckBox cbProxyAuthUse;

    public JCheckBox cbUseIE;

    public JCheckBox cbEnableMailSync;
    private JCheckBox cbGoogleClientIdUseDefault;
    private JButton btnGoogleOAuthHelp;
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

    private ArrayList<DefaultMutableTreeNode> mailNodesToDisable;
    private ArrayList<DefaultMutableTreeNode> calNodes;
    private ArrayList<DefaultMutableTreeNode> contNodes;

    private Settings _settings;

    private DefaultMutableTreeNode mailBranch;
    private DefaultMutableTreeNode calBranch;
    private DefaultMutableTreeNode contBranch;

    public ArrayList<JPanel> headers;

    private String _verifiedLotusPassword;
    private int _lotusBuildVersion;
    private SettingsFormCalendar _calendar;
    private SettingsFormContacts _contacts;


    public SettingsForm( Window mainWindow)
    {
        super( mainWindow, "Settings" );
        // The generated layout code creates the form components, so it must run before any of them
        // is used below.
        $$$setupUI$$$();

        mailNodesToDisable = new ArrayList<DefaultMutableTreeNode>();
        calNodes = new ArrayList<DefaultMutableTreeNode>();
        contNodes = new ArrayList<DefaultMutableTreeNode>();
        _settings = null;

        mailBranch = null;
        calBranch = null;
        contBranch = null;

        headers = new ArrayList<JPanel>();


        _verifiedLotusPassword = "";
        _lotusBuildVersion = 0;

        // An exception anywhere in this block skips every step after it, including the listeners
        // registered below. The listeners added after the catch are attached either way.
        try
        {

            setIconImages( getFormIcons() );
            // createTree must run before loadCalSettings and loadContactSettings, because it
            // assigns calBranch and contBranch and fills calNodes and contNodes, which are handed
            // to the helper objects. Run later, it would leave them with null branches and empty
            // lists.
            createTree();
            // The digit filters are installed before any values are loaded, so text set during
            // loading is filtered too.
            defineFieldsFormat();

            _settings = new Settings();

            loadingFormValues( _settings );
            
            loadCalSettings();
            
            loadContactSettings();

            loadProxyFields();
            fixUI();

            // The row is selected before the tree selection listener is added, so this selection
            // does not switch the tab. The two still agree because, with the root hidden, row 0 is
            // "General", whose tab index is 0.
            tree.setSelectionRow( 0 );

            setContentPane( contentPane );
            setModal( true );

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

            tree.addTreeSelectionListener( new TreeSelectionListener()
            {
                @Override
                public void valueChanged( TreeSelectionEvent e )
                {
                    TreePath path = e.getNewLeadSelectionPath();
                    // The new lead path is null when the selection is cleared, and then the
                    // current tab stays as it is.
                    if ( path != null )
                    {
                        // Every node built in createTree carries a TreeHolder user object; a node
                        // with any other user object would fail this cast.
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

            cbCheckForUpdateNow.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkForUpdateNow(e, _settings);
                }
            } );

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
                    verityLotusPassword( new String( txtLotusPassword.getPassword() ), (Component) e.getSource() );
                }
            } );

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
                    // The proxy fields are written into _settings before activation, so activation
                    // runs with the proxy values currently on screen. If they cannot be pushed,
                    // activation is not tried.
                    if ( !pushProxyFieldsToSettings( _settings ) )
                    {
                        return;
                    }

                    if ( SettingsForm.activate(_settings, SettingsForm.this, txtSerialKey) )
                    {
                        // The activation fields, description and license date are refreshed only
                        // when activation reports success.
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


        cbUseIE.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                proxyEnableFields();
            }
        } );

        cbProxyAuthUse.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                proxyEnableFields();
            }
        } );

        cbEnableMailSync.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                switchMailSync();
            }
        } );

        // Every document change, including attribute-only changes, re-evaluates the activation
        // controls.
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

    static void clickBuyButton()
    {
        String url = "http://www.vendor.example/order";

        try
        {
            // Browsing can fail when no desktop browser is supported. Any exception falls back to
            // showing the URL so the user can open it by hand.
            Desktop.getDesktop().browse( new URI( url ) );
        }
        catch ( Exception ex )
        {
            JOptionPane.showMessageDialog( null, "Please open the following URL to buy a key: \n\n" + url, "Buy Now", JOptionPane.INFORMATION_MESSAGE, null );
        }
    }

    private void onOK()
    {
        try
        {
            // When validation fails, the dialog stays open and nothing is applied or saved.
            if ( !updateSettings( _settings ) )
            {
                return;
            }
            // Autostart is applied before saving. If save() then throws, the autostart change has
            // already taken effect while the dialog stays open with the error.
            FileUtils.applyAutoStartSettings( _settings.getAutoStart() );
            _settings.save();
        }
        catch ( Exception e )
        {
            _logger.error( "Error: " + StringUtils.getErrorMessage( e ), e );
            JOptionPane.showMessageDialog( SettingsForm.this, "Error: " + StringUtils.getErrorMessage( e ), "Error", JOptionPane.ERROR_MESSAGE, null );

            return;
        }

        // Reached only after a successful save; every failure path returns with the dialog still
        // open.
        dispose();
    }



    private void onCancel()
    {
        // No settings are saved here. Values already pushed into _settings, such as the proxy
        // fields written on activation, remain in that in-memory object.
        dispose();
    }

    public static void configureLog4j()
    {
        // The path is resolved against the process working directory, which depends on how the
        // program was started.
        File props = new File( System.getProperty( "user.dir" ), "log4j.properties" );
        PropertyConfigurator.configure( props.getAbsolutePath() );
    }

    private void loadCalSettings()
    {
        try
        {
            // A failure is logged and shown, and construction of the dialog continues; _calendar
            // is then left unassigned.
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
    
    private void loadContactSettings()
    {
         try
        {
            // The pane arguments are ordered differently from the calendar call:
            // conflictHandlingPane2 is passed before conflictHandlingPane1.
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


    private void createTree()
    {
        //General tree creation

        DefaultMutableTreeNode root = new DefaultMutableTreeNode( new TreeHolder( "", 0, "" ) );



        //General nodes
        DefaultMutableTreeNode top1 = new DefaultMutableTreeNode( new TreeHolder( "General", 0, "res/05.GeneralOptions-Var2-24x24.png" ) );

        top1.add( new DefaultMutableTreeNode( new TreeHolder( "Network", 1, "res/network_24x24.png" ) ) );
        top1.add( new DefaultMutableTreeNode( new TreeHolder( "IBM Notes ID", 2, "res/06.LotusNotesOptions-Var2-24x24.png" ) ) );
        top1.add( new DefaultMutableTreeNode( new TreeHolder( "Google Account", 3, "res/07.GoogleOptions-Var2-24x24.png" ) ) );
        top1.add( new DefaultMutableTreeNode( new TreeHolder( "Updates", 4, "res/Update.png" ) ) );
        top1.add( new DefaultMutableTreeNode( new TreeHolder( "Activation", 5, "res/activation_icona.png" ) ) );

        root.add( top1 );

        //now insert Mail nodes
        mailBranch = new DefaultMutableTreeNode( new TreeHolder( "Mail", 6, "res/letter_24x24.png" ) );

        DefaultMutableTreeNode c4 = new DefaultMutableTreeNode( new TreeHolder( "IBM Notes", 7, "res/06.LotusNotesOptions-Var2-24x24.png" ) );
        DefaultMutableTreeNode c5 = new DefaultMutableTreeNode( new TreeHolder( "Google", 8, "res/07.GoogleOptions-Var2-24x24.png" ) );

        mailBranch.add( c4 );
        mailBranch.add( c5 );
        
        root.add( mailBranch );

        mailNodesToDisable.add( c4 );
        mailNodesToDisable.add( c5 );

        //now insert calendar nodes
        calBranch = new DefaultMutableTreeNode( new TreeHolder( "Calendar", 9, "res/calendar.png" ) );

        calNodes.add( new DefaultMutableTreeNode( new TreeHolder( "IBM Notes", 10, "res/06.LotusNotesOptions-Var2-24x24.png" ) ) );
        calNodes.add( new DefaultMutableTreeNode( new TreeHolder( "Google", 11, "res/07.GoogleOptions-Var2-24x24.png" ) ) );
        calNodes.add( new DefaultMutableTreeNode( new TreeHolder( "Privacy", 12, "res/privacy.png" ) ) );


        for ( DefaultMutableTreeNode nd : calNodes )
        {
            calBranch.add( nd );
        }

        //now insert contact nodes
        contBranch = new DefaultMutableTreeNode( new TreeHolder( "Contacts", 13, "res/Contacts.png" ) );

        contNodes.add( new DefaultMutableTreeNode( new TreeHolder( "IBM Notes", 14, "res/06.LotusNotesOptions-Var2-24x24.png" ) ) );
        contNodes.add( new DefaultMutableTreeNode( new TreeHolder( "Filtering", 15, "res/Contacts.png" ) ) );

        for ( DefaultMutableTreeNode nd : contNodes )
        {
            contBranch.add( nd );
        }

        root.add( contBranch );

        // Each tabIndex passed to a TreeHolder above is used directly as a tab index of
        // tabbedPane1. The tree's page numbering (0 to 15) must stay in step with the tab order in
        // the form layout.
        tree.setModel( new DefaultTreeModel( root ) );

        // getRowCount() grows as rows expand, and the loop re-reads it on each pass. Going through
        // rows in increasing order therefore also reaches and expands the child rows each
        // expansion exposes.
        for ( int i = 0; i < tree.getRowCount(); ++i )
        {
            tree.expandRow( i );
        }

        tree.setRootVisible( false );


        // hide the tab headers; the tree selects the page
        tabbedPane1.setUI( new BasicTabbedPaneUI()
        {
            @Override
            protected int calculateTabHeight( int tabPlacement, int tabIndex, int fontHeight )
            {
                return 0;
            }

            @Override
            protected void paintTabArea( Graphics g, int tabPlacement, int selectedIndex )
            {
            }

            @Override
            protected void paintContentBorder( Graphics g, int tabPlacement, int selectedIndex )
            {
            }
        } );

        class MyRenderer extends DefaultTreeCellRenderer
        {
            public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
            {
                // The super call sets the text, colours and selection state. Only the icon is then
                // replaced by the node's own, so it must come second.
                super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

                ImageIcon ico = getIco( value );
                setIcon( ico );

                return this;
            }

            private ImageIcon getIco( Object value )
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                TreeHolder nodeInfo = (TreeHolder) (TreeHolder) node.getUserObject();

                return nodeInfo.ico;
            }
        }

        tree.setCellRenderer( new MyRenderer() );
        // A row height of 0 lets each row take the renderer's preferred height, so the 24x24 icons
        // are not clipped.
        tree.setRowHeight( 0 );
    }

    private void defineFieldsFormat()
    {
        //set fields types

        // Calendar
        ((AbstractDocument) fldCalLimitFrom.getDocument()).setDocumentFilter( new FieldIntegerFilter() );
        ((AbstractDocument) fldCalLimitTo.getDocument()).setDocumentFilter( new FieldIntegerFilter() );
    }

    /**
     * A GeneralSecurityException from the form-field push is only logged and turns the result
     * false; the calendar, contacts and proxy pushes still run. The first of those to return false
     * ends the method at once, skipping the later pushes. Any other exception reaches the caller.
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

        return res;
    }

    public Settings getUpdatedSettings() throws ParseException, AweSyncException, IOException, GeneralSecurityException
    {
        // A separate Settings object is filled, so _settings is not modified by this call. A null
        // result means one of the pushes rejected the form values.
        Settings tempSettings = new Settings();

        if ( !updateSettings( tempSettings ) )
        {
            return null;
        }

        return tempSettings;
    }

    

    private void changeAutoSyncOption()
    {
        // The interval spinner is editable only while auto-sync is checked.
        txtAutoSyncInterval.setEnabled( cbAutoSync.isSelected() );
    }
}
