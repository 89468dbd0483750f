/*
 * Binds the calendar part of the settings form to the calendar section of Settings, on top of the
 * shared behaviour in SettingsFormEntity. initFields copies values from the form's own settings
 * into widgets, fills the Google calendar list and its two combos, and wires listeners that keep
 * the Lotus database panel enabled to match the radio buttons. pushSettings goes the other way and
 * writes widget values into whatever Settings object it is given. The getter and setter overrides
 * let the base class read and write the sync flags in the calendar section.
 */
package Forms.Utils;

import Forms.SettingsForm;
import Forms.Utils.SettingTypes.PropCalLotusDbType;

import Syncronization.Settings.Settings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class SettingsFormCalendar extends SettingsFormEntity {

    public SettingsFormCalendar(Settings settings, SettingsForm form, JTree tree,
                                DefaultMutableTreeNode mainNode, ArrayList<DefaultMutableTreeNode> subNodes,
                                JCheckBox mainCheckbox, JRadioButton rbOneWay, JRadioButton rbTwoWay,
                                JPanel directionPane, JRadioButton rbLotusToGoogle, JRadioButton rbGoogleToLotus,
                                JPanel conflictHandlingPane2, JRadioButton rbAlwaysOverwrite,
                                JRadioButton rbOverwriteWithNewerData, JCheckBox cbOneWay,
                                JPanel conflictHandlingPane1, JRadioButton rbLatestWins,
                                JRadioButton rbLotusOverwritesGoogle, JRadioButton rbGoogleOverwritesLotus,
                                JLabel lbSyncMode, JCheckBox cbCalSyncRemovedEvents) {
        super(settings, form, tree, mainNode, subNodes, mainCheckbox, rbOneWay, rbTwoWay, directionPane,
                rbLotusToGoogle, rbGoogleToLotus, conflictHandlingPane2, rbAlwaysOverwrite, rbOverwriteWithNewerData,
                cbOneWay, conflictHandlingPane1, rbLatestWins, rbLotusOverwritesGoogle, rbGoogleOverwritesLotus,
                lbSyncMode, cbCalSyncRemovedEvents);
    }

    @Override
    protected void switchSync() {
        // Both branches pass the checkbox state to enableHier, so the calendar panel is enabled
        // exactly when calendar sync is on. The base class handles the rest afterwards.
        if (_mainCheckbox.isSelected()) {
            enableHier(_form.calendarMainPanel, true, _mainCheckbox, _form.headers);
        } else {
            enableHier(_form.calendarMainPanel, false, _mainCheckbox, _form.headers);
        }
        super.switchSync();
    }

    @Override
    protected void initFields() {
        // Base-class fields are filled first, and only then are the calendar-specific ones set.
        super.initFields();
        _form.fldCalLimitFrom.setText(_settings.cal.limitFrom.getStr());
        _form.fldCalLimitTo.setText(_settings.cal.limitTo.getStr());
        PropCalLotusDbType.DbType dbType = _settings.cal.lotusDbType.get();
        // Each radio button is selected only when the stored type matches it.
        _form.rbCalLocTypeMail.setSelected(dbType == PropCalLotusDbType.DbType.Mail);
        _form.rbCalLocTypeManual.setSelected(dbType == PropCalLotusDbType.DbType.Manual);
        // All four radio buttons share one handler, so any change re-evaluates which Lotus path
        // fields are enabled. Swing change listeners may fire on every button model change, so the
        // handler must be safe to repeat.
        _form.rbCalLocTypeMail.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changeLocTypeMail();
            }
        });
        _form.rbCalLocTypeManual.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changeLocTypeMail();
            }
        });
        // The server button is the inverse of isLotusOnLocal. For example, true selects the local
        // button and leaves the server button unselected.
        _form.rbCalcLotusServerSrv.setSelected(!_settings.cal.isLotusOnLocal.get());
        _form.rbCalcLotusServerLoc.setSelected(!_form.rbCalcLotusServerSrv.isSelected());
        _form.rbCalcLotusServerSrv.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changeLocTypeMail();
            }
        });
        _form.rbCalcLotusServerLoc.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changeLocTypeMail();
            }
        });
        // The selections above were made before the listeners existed, so this direct call sets
        // the initial enabled state.
        changeLocTypeMail();
        _form.txtCalcLotusServer.setText(_settings.cal.lotusDbServer.get());
        _form.txtCalcLotusDatabasePath.setText(_settings.cal.lotusDbPath.get());


        _form.cbCalStoreInCateg.setSelected(_settings.cal.storeGcalInCategs.get());
        _form.cbCalExcludeSubscriptions.setSelected(_settings.cal.lotusExcludeSubscriptions.get());

        //Google calendars list
        initGoogleCalendars();
    }

    private void initGoogleCalendars() {
        // Both combos start empty and get refilled only with checked, writable calendars below.
        _form.cbCalGoogleDefaultCal.removeAllItems();
        _form.cbCalActionToCalendar.removeAllItems();
        JList calListFld = _form.lstCalGoogleCals;
        // A fresh model replaces any previous list content on each call.
        DefaultListModel calListModel = new DefaultListModel();
        calListFld.setModel(calListModel);
        // Each element is a checkbox, shown as itself.
        calListFld.setCellRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Only JCheckBox objects are added to the model, so the cast holds. Selection and
                // focus are ignored, so a cell looks the same whether or not it is selected.
                return (JCheckBox) value;
            }
        });

        // Keyed by an identifier that is matched against the checked, read-only, default and
        // move-target settings. The value's key is the label shown to the user, and its Date is
        // not used here.
        LinkedHashMap<String, Map.Entry<String, Date>> calAll = _settings.cal.googleCalendarsAll.get();
        // Returning early also skips adding the button and list listeners below.
        if (calAll == null) {
            return;
        }

        for (Map.Entry<String, Map.Entry<String, Date>> oneCal : calAll.entrySet()) {
            boolean isChecked = _settings.cal.googleCalendarsChecked.contains(oneCal.getKey());
            JCheckBox cb = new JCheckBox(oneCal.getValue().getKey());
            cb.setSelected(isChecked);
            // Add the checkbox to the list's model
            calListModel.addElement(cb);
            // Example: calendar A is checked and writable, B is checked but read-only, and C is
            // unchecked. All three appear in the list, but only A is offered in the two combos.
            if (isChecked && !_settings.cal.googleCalendarsReadOnly.contains(oneCal.getKey())) {
                _form.cbCalGoogleDefaultCal.addItem(oneCal.getValue().getKey());
                _form.cbCalActionToCalendar.addItem(oneCal.getValue().getKey());

                // Selection is by label, not by identifier. If the stored calendar is not among
                // the offered items, the combo keeps the first item added, which JComboBox selects
                // by default.
                if (oneCal.getKey().equals(_settings.cal.googleDefCalendar.get())) {
                    _form.cbCalGoogleDefaultCal.setSelectedItem(oneCal.getValue().getKey());
                }
                if (oneCal.getKey().equals(_settings.cal.googleActionMoveCalendar.get())) {
                    _form.cbCalActionToCalendar.setSelectedItem(oneCal.getValue().getKey());
                }
            }
        }
        _form.btnCalGetCalendars.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clickGetCalendars();
            }
        });
        calListFld.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                calListFldChanged();
            }
        });
    }

    private void calListFldChanged() {
    }

    private void clickGetCalendars() {
    }

    private void changeLocTypeMail() {
        // The path panel is enabled only for the Manual type. Within it, the server text field is
        // further limited to the server option.
        boolean isDbManual = _form.rbCalLocTypeManual.isSelected();
        enableHier(_form.panCalLotusPath, isDbManual, null, _form.headers);

        if (isDbManual) {
            _form.txtCalcLotusServer.setEnabled(_form.rbCalcLotusServerSrv.isSelected());
        }
    }

    @Override
    public boolean pushSettings(Settings settings) {
        // Values are written into the given settings argument, not the form's own _settings, after
        // the base class writes its share. The method returns true in every case.
        super.pushSettings(settings);
        settings.cal.limitFrom.setStr(_form.fldCalLimitFrom.getText());
        settings.cal.limitTo.setStr(_form.fldCalLimitTo.getText());
        // Mail is stored only when its radio button is selected, and any other state stores
        // Manual.
        settings.cal.lotusDbType.set(_form.rbCalLocTypeMail.isSelected() ? PropCalLotusDbType.DbType.Mail : PropCalLotusDbType.DbType.Manual);
        // This mirrors initFields: an unselected server button stores the database as local.
        settings.cal.isLotusOnLocal.set(!_form.rbCalcLotusServerSrv.isSelected());
        settings.cal.lotusDbServer.set(_form.txtCalcLotusServer.getText());
        settings.cal.lotusDbPath.set(_form.txtCalcLotusDatabasePath.getText());
        settings.cal.storeGcalInCategs.set(_form.cbCalStoreInCateg.isSelected());
        settings.cal.lotusExcludeSubscriptions.set(_form.cbCalExcludeSubscriptions.isSelected());

        return true;
    }

    @Override
    boolean getSyncEnabled() {
        // Getters read the form's own _settings, while setters write to the Settings passed to
        // them.
        return _settings.cal.syncEnabled.get();
    }

    @Override
    protected void setSyncEnabled(Settings settings, boolean selected) {
        // The stored value comes from the main checkbox rather than from the selected argument.
        settings.cal.syncEnabled.set(_mainCheckbox.isSelected());
    }

    @Override
    protected Settings.SyncMode getSyncMode() {
        return _settings.cal.getSyncMode();
    }

    @Override
    protected void setSyncMode(Settings settings, Settings.SyncMode syncMode) {
        settings.cal.setSyncMode(syncMode);
    }

    @Override
    protected boolean getOneWayRestore() {
        return _settings.cal.oneWayRestore.get();
    }

    @Override
    protected void setOneWayRestore(Settings settings, boolean selected) {
        settings.cal.oneWayRestore.set(selected);
    }

    @Override
    protected boolean getSyncRemoved() {
        return _settings.cal.syncRemoved.get();
    }

    @Override
    protected void setSyncRemoved(Settings settings, boolean selected) {
        settings.cal.syncRemoved.set(selected);
    }
}
