/*
 * Connects the contacts section of the settings form to the contact fields of a Settings object.
 * initFields adds listeners and copies stored values into the radio buttons, checkboxes, text
 * fields and category checkbox lists. pushSettings reads those controls back into a given
 * Settings. The overridden getters and setters give the base class the contact-specific sync flags
 * and mode. Which sub-panels are enabled depends on the address book type, the server/local choice
 * and the "sync all" box, and changeAddrBookType and changeSyncCategsAll recompute this whenever
 * those controls change.
 */
package Forms.Utils;

import Forms.SettingsForm;

import Syncronization.Settings.Settings;

import Utils.LotusHelper;
import Utils.StringUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

import lotus.domino.Name;
import lotus.domino.Session;

public class SettingsFormContacts  extends SettingsFormEntity {


    public SettingsFormContacts(Settings settings, SettingsForm form, JTree tree, DefaultMutableTreeNode contBranch,
                                ArrayList<DefaultMutableTreeNode> contNodes, JCheckBox mainCheckbox, JRadioButton rbOneWay,
                                JRadioButton rbTwoWay, JPanel directionPane, JRadioButton rbLotusToGoogle,
                                JRadioButton rbGoogleToLotus, JPanel conflictHandlingPane2, JRadioButton rbAlwaysOverwrite,
                                JRadioButton rbOverwriteWithNewerData, JCheckBox cbOneWay, JPanel conflictHandlingPane1,
                                JRadioButton rbLatestWins, JRadioButton rbLotusOverwritesGoogle, JRadioButton rbGoogleOverwritesLotus,
                                JLabel lbSyncMode, JCheckBox cbSynchronizeRemovedContacts) {
        // Every control is passed to the base class unchanged and in the same order.
        super(settings, form, tree, contBranch, contNodes, mainCheckbox, rbOneWay,
                rbTwoWay, directionPane, rbLotusToGoogle, rbGoogleToLotus,
                conflictHandlingPane2, rbAlwaysOverwrite, rbOverwriteWithNewerData,
                cbOneWay, conflictHandlingPane1, rbLatestWins, rbLotusOverwritesGoogle, rbGoogleOverwritesLotus,
                lbSyncMode, cbSynchronizeRemovedContacts);
    }


    @Override
    protected void initFields() {

        // Runs the shared initialization before the contact listeners are added and the stored
        // values are loaded.
        super.initFields();

        // A ChangeListener on a button fires on every model change, such as rollover, press or
        // arm, not only on selection. changeAddrBookType therefore runs often, which is harmless
        // because it only recomputes enabled state.
        ChangeListener addrBookTypeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changeAddrBookType();
            }
        };
        _form.rbABookType1.addChangeListener(addrBookTypeListener);
        _form.rbABookType2.addChangeListener(addrBookTypeListener);
        _form.rbABookType3.addChangeListener(addrBookTypeListener);

        // Server and local choices also feed changeAddrBookType, because tfServer is editable only
        // when both the manual type and the server option are selected.
        ChangeListener serverListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changeAddrBookType();
            }
        };
        _form.rbServer.addChangeListener(serverListener);
        _form.rbLocalWorkstation.addChangeListener(serverListener);

        _form.cbSyncronizeAllContacts.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changeSyncCategsAll();
            }
        });
        _form.retrieveCategoriesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clickRetrieveCats();
            }
        });


        // If the stored mode matches none of the three constants, no first-run button ends up
        // selected.
        _form.rbFirstRun1.setSelected(_settings.getContFirstTimeMode() == Settings.ContactsFirstTimeMode.Merge);
        _form.rbFirstRun2.setSelected(_settings.getContFirstTimeMode() == Settings.ContactsFirstTimeMode.LotusOverwrites);
        _form.rbFirstRun3.setSelected(_settings.getContFirstTimeMode() == Settings.ContactsFirstTimeMode.GoogleOverwrites);

        _form.cbSkipContactsWithEmpty.setSelected(_settings.getContSkipEmpty());

        _form.rbABookType1.setSelected(_settings.getContLotusDbType() == Settings.AddrBookType.LocalMainAddressBook);
        _form.rbABookType2.setSelected(_settings.getContLotusDbType() == Settings.AddrBookType.MailDatabase);
        _form.rbABookType3.setSelected(_settings.getContLotusDbType() == Settings.AddrBookType.ManualDatabase);

        _form.rbServer.setSelected(_settings.getContDBisOnServer());
        // The local button is set explicitly to the opposite of the server button, so exactly one
        // of the two is selected.
        _form.rbLocalWorkstation.setSelected(!_form.rbServer.isSelected());
        _form.tfServer.setText(_settings.getContDBServer());
        _form.tfDatabase.setText(_settings.getContDBPath());
        // Called after the values are loaded so that the enabled state matches them, even if no
        // change event fired.
        changeAddrBookType();


        _form.rbSyncGroups1.setSelected(_settings.getContGGroups() == Settings.ContactsGroupType.Categories);
        _form.rbSyncGroups2.setSelected(_settings.getContGGroups() == Settings.ContactsGroupType.Groups);
        _form.rbSyncGroups3.setSelected(_settings.getContGGroups() == Settings.ContactsGroupType.Both);
       // setSelected fires no event when the value does not change, so changeSyncCategsAll is also
       // called at the end of this method.
       _form.cbSyncronizeAllContacts.setSelected(_settings.getContCategSyncAll());
        _form.cbMoveToMyContacts.setSelected(_settings.getContMoveToMyCont());
        _form.cbSyncronizeContactsWithoutAny.setSelected(_settings.getContCategsSyncEmpty());
        _form.cbContCategsSyncNew.setSelected(_settings.getContCategsSyncNew());

        // System category boxes are fixed components and are matched to stored entries by label
        // text. A box is only ever checked here, never cleared.
        for (Component c : _form.systemCatsPanel.getComponents()) {
            if (c instanceof  JCheckBox) {
                JCheckBox cb = (JCheckBox)c;
                setBkgFromParent(cb);
                if (_settings.getContCategsSystSelected().contains(cb.getText())) {
                    cb.setSelected(true);
                }
            }

        }

        // Custom category boxes are rebuilt from the stored list of all categories, with the
        // stored selection checked.
        drawCatsCBs(_settings.getContCategs(), _settings.getContCategsSelected());

        changeSyncCategsAll();
    }

    @Override
    protected void switchSync() {
        super.switchSync();

        // When sync is on, the whole contacts panel is enabled first and the first-run panel is
        // then narrowed. After getContInitialized is true, the first-run mode can no longer be
        // edited.
        if (_mainCheckbox.isSelected()) {
            enableHier(_form.contactsPanel, true, _mainCheckbox, _form.headers);
            enableHier(_form.firstRunPanel, !_settings.getContInitialized(), null, _form.headers);

        } else {
            enableHier(_form.contactsPanel, false, _mainCheckbox,  _form.headers);
        }
    }

    @Override
    public boolean pushSettings(Settings settings) {
        super.pushSettings(settings);

        // If the first two buttons are not selected, the type falls back to ManualDatabase.
        settings.setContLotusDbType(_form.rbABookType1.isSelected() ? Settings.AddrBookType.LocalMainAddressBook :
                _form.rbABookType2.isSelected() ? Settings.AddrBookType.MailDatabase : Settings.AddrBookType.ManualDatabase);
        // An empty server name forces the local option in the form itself, so the saved flag and
        // the on-screen choice agree. For example, blank text with Server checked is saved as
        // local.
        if (_form.tfServer.getText().isEmpty()) {
            _form.rbServer.setSelected(false);
            _form.rbLocalWorkstation.setSelected(true);
        }
        settings.setContDBisOnServer(_form.rbServer.isSelected());
        // For the mail database type, the server and path come from the Lotus environment instead
        // of the text fields, and this can override the server flag set just above.
        if (_form.rbABookType2.isSelected()) {
            pushMailDBData(settings);
        } else {
            settings.setContDBServer(_form.tfServer.getText());
            settings.setContDBPath(_form.tfDatabase.getText());
        }

        // Same fallback pattern as above: if neither of the first two buttons is selected, the
        // value is Both.
        settings.setContGGroups(_form.rbSyncGroups1.isSelected() ? Settings.ContactsGroupType.Categories :
                _form.rbSyncGroups2.isSelected() ? Settings.ContactsGroupType.Groups
                        : Settings.ContactsGroupType.Both);
        settings.setContMoveToMyCont(_form.cbMoveToMyContacts.isSelected());

        settings.setContCategsSyncEmpty(_form.cbSyncronizeContactsWithoutAny.isSelected());
        settings.setContCategsSyncNew(_form.cbContCategsSyncNew.isSelected());
        settings.setContCategSyncAll(_form.cbSyncronizeAllContacts.isSelected());

        // The three raw button states are passed on, and Settings decides which mode they mean.
        settings.setContFirstTimeMode(_form.rbFirstRun1.isSelected(), _form.rbFirstRun2.isSelected(), _form.rbFirstRun3.isSelected());

        // System categories are saved as the labels of the checked boxes only.
        ArrayList<String> sysCats = new ArrayList<String>();
        for (Component c : _form.systemCatsPanel.getComponents()) {
            if (c instanceof  JCheckBox) {
                JCheckBox cb = (JCheckBox)c;
                if (cb.isSelected()) sysCats.add(cb.getText());
            }
        }
        settings.setContCategsSystSelected(sysCats);

        settings.setContSkipEmpty(_form.cbSkipContactsWithEmpty.isSelected());

        // All custom labels are saved as the known list and the checked ones as the selection, so
        // drawCatsCBs can rebuild the same panel on the next initFields.
        ArrayList<String> userCats = new ArrayList<String>();
        ArrayList<String> userSelCats = new ArrayList<String>();
        for (Component c : _form.customCatsPanel.getComponents()) {
            if (c instanceof  JCheckBox) {
                JCheckBox cb = (JCheckBox)c;
                userCats.add(cb.getText());
                if (cb.isSelected()) userSelCats.add(cb.getText());
            }
        }
        settings.setContCategs(userCats);
        settings.setContCategsSelected(userSelCats);

        // No validation happens here, so true is returned whatever the controls hold.
        return true;
    }

    /**
     * Getters read the form's own _settings, while setters write into the Settings passed in, so
     * loading and saving may use different objects.
     */
    @Override
    boolean getSyncEnabled() {
        return _settings.getContSyncEnabled();
    }

    @Override
    protected void setSyncEnabled(Settings settings, boolean isSelected) {
        settings.setContSyncEnabled(_mainCheckbox.isSelected());
    }

    @Override
    protected Settings.SyncMode getSyncMode() {
        return _settings.getContSyncMode();
    }

    @Override
    protected void setSyncMode(Settings settings, Settings.SyncMode syncMode) {
        settings.setContSyncMode(syncMode);
    }

    @Override
    protected boolean getOneWayRestore() {
        return _settings.getContOneWayRestore();
    }

    @Override
    protected void setOneWayRestore(Settings settings, boolean selected) {
        settings.setContOneWayRestore(selected);
    }

    @Override
    protected boolean getSyncRemoved() {
        return _settings.getContSyncRemoved();
    }

    @Override
    protected void setSyncRemoved(Settings settings, boolean selected) {
        settings.setContSyncRemoved(selected);
    }


    /**
     * The component must already have a parent, which is why drawCatsCBs calls this only after
     * adding the box to the panel.
     */
    private void setBkgFromParent (Component c) {
        c.setBackground(c.getParent().getBackground());
    }

    // Takes the mail database location from the Lotus environment settings
    private void pushMailDBData(Settings settings) {

        // Any failure is logged and swallowed. Settings may then be left partly updated, for
        // example with the server set but the path unchanged.
        try {
            Session session = LotusHelper.getSession(settings.getLotusPassword(), settings);
            // A missing MailServer environment entry means the mail database is treated as local.
            String server = session.getEnvironmentString("MailServer", true);
            if (server != null) {
                server = server.trim();
                Name name = null;
                try {
                    // Domino converts a canonical name to abbreviated form, for example
                    // CN=Mail1/O=Org becomes Mail1/Org. The finally block recycles the native Name
                    // object even if getAbbreviated throws.
                    name = session.createName(server);
                    settings.setContDBServer(name.getAbbreviated());
                    settings.setContDBisOnServer(true);
                } finally {
                    if (name != null) {
                        name.recycle();
                    }
                }
            } else {
                settings.setContDBisOnServer(false);
            }

            String dbPath = session.getEnvironmentString("MailFile", true);

            // A missing MailFile entry is stored as an empty path rather than null.
            settings.setContDBPath(dbPath == null ? "" : dbPath);

        } catch (Exception e) {
            _logger.error(e);

        }
    }

    private void changeAddrBookType() {
        // Only the manual database type enables the path pane, and within it the server field is
        // also gated by the server option.
        if (_form.rbABookType3.isSelected()) {
            enableHier(_form.addrBookPathPane, true, null, _form.headers);
            _form.tfServer.setEnabled(_form.rbServer.isSelected());
        } else {
            enableHier(_form.addrBookPathPane, false, null, _form.headers);
        }
    }


    private void changeSyncCategsAll() {
        // Category filtering applies only when not all contacts are synchronized, so the filtering
        // panel is enabled exactly when the box is unchecked.
        enableHier(_form.filteringPanel, !_form.cbSyncronizeAllContacts.isSelected(), _form.cbSyncronizeAllContacts, _form.headers);
    }

    private void drawCatsCBs(ArrayList<String> lst, ArrayList<String> checks) {
        // Earlier boxes are discarded along with any unsaved check marks, and a fresh vertical
        // BoxLayout is installed each time.
        _form.customCatsPanel.removeAll();
        _form.customCatsPanel.setLayout(new BoxLayout(_form.customCatsPanel, BoxLayout.Y_AXIS));

        for (String s : lst) {
            JCheckBox chk = new JCheckBox(s);
            chk.setAlignmentX(Component.LEFT_ALIGNMENT);
            // checks may be null, in which case every box starts unchecked. Matching is by exact
            // label text.
            if (checks != null && checks.contains(s)) chk.setSelected(true);
            _form.customCatsPanel.add(chk);
            // Capping the maximum size at the preferred size stops BoxLayout from stretching each
            // checkbox across the panel width.
            chk.setMaximumSize(chk.getPreferredSize());
            setBkgFromParent(chk);
        }
        // revalidate makes the panel lay out the newly added boxes.
        _form.customCatsPanel.revalidate();
    }

    private void clickRetrieveCats() {
        try {
            // The wait cursor is reset in finally, which also covers the early return when no
            // settings are available.
            _form.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The settings are built from the current form contents, and a null result means the
            // retrieval is abandoned silently.
            Settings tempSettings = _form.getUpdatedSettings();
            if (tempSettings==null) return;

            ArrayList<String> lst = tempSettings.GetGoogleContactCategories();

            // Checks are restored from the stored _settings selection, not from the boxes on
            // screen, so unsaved ticks are lost when categories are retrieved again.
            drawCatsCBs(lst, _settings.getContCategsSelected());

        }
        catch (Throwable ex)
        {
            // Any Throwable, including errors, is logged with its stack trace and shown to the
            // user as a modal error dialog.
            _logger.error(StringUtils.getErrorMessage(ex),ex);
            String msg = StringUtils.getErrorMessage(ex);
            JOptionPane.showMessageDialog(_form, msg, "Error", JOptionPane.ERROR_MESSAGE, null);
        }
        finally
        {
            _form.setCursor(Cursor.getDefaultCursor());
        }

    }

}
