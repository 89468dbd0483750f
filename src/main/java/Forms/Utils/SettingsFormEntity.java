/*
 * Binds one synchronization entity's Swing controls to its stored settings. The constructor stores
 * the widgets and calls initFields, which loads values through the abstract getters, attaches
 * change listeners and makes sure each radio group has a selection. The main checkbox attaches or
 * detaches the sub tree nodes through switchSync, and each sync-mode radio change calls
 * changeSyncMode, which swaps the one-way and two-way panes and refreshes the mode label.
 * getCurrentSyncMode turns the radio state into a SyncMode, and pushSettings writes the widget
 * state back through the abstract setters that subclasses implement.
 */
package Forms.Utils;

import Forms.SettingsForm;

import Syncronization.Settings.Settings;
import Syncronization.Settings.Settings.SyncMode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

abstract class SettingsFormEntity {

	protected static Logger _logger = Logger.getLogger("mainlogger");
	protected Settings _settings;
	SettingsForm _form;
	private JTree _tree;
	private DefaultMutableTreeNode _mainNode;
	private ArrayList<DefaultMutableTreeNode> _subNodes;
	JCheckBox _mainCheckbox;
	private JRadioButton _rbOneWay;
	private JRadioButton _rbTwoWay;
	private JPanel _directionPane;
	private JRadioButton _rbLotusToGoogle;
	private JRadioButton _rbGoogleToLotus;
	private JPanel _conflictHandlingPane2;
	private JRadioButton _rbAlwaysOverwrite;
	private JRadioButton _rbOverwriteWithNewerData;
	private JCheckBox _cbOneWay;
	private JPanel _conflictHandlingPane1;
	private JRadioButton _rbLatestWins;
	private JRadioButton _rbLotusOverwritesGoogle;
	private JRadioButton _rbGoogleOverwritesLotus;
	private JLabel _lbSyncMode;
	private JCheckBox _cbSynchronizeRemovedItems;
	/**
	 * Last mode returned by getCurrentSyncMode, reused when two-way is selected but none of its
	 * three radios is. It starts as null, so such a first call yields null and an empty label.
	 */
	private SyncMode _prevSyncMode;

	SettingsFormEntity(
			Settings settings,
			SettingsForm form,
			JTree tree,
			DefaultMutableTreeNode mainNode,
			ArrayList<DefaultMutableTreeNode> subNodes,
			JCheckBox mainCheckbox,
			JRadioButton rbOneWay,
			JRadioButton rbTwoWay,
			JPanel directionPane,
			JRadioButton rbLotusToGoogle,
			JRadioButton rbGoogleToLotus,
			JPanel conflictHandlingPane2,
			JRadioButton rbAlwaysOverwrite,
			JRadioButton rbOverwriteWithNewerData,
			JCheckBox cbOneWay,
			JPanel conflictHandlingPane1,
			JRadioButton rbLatestWins,
			JRadioButton rbLotusOverwritesGoogle,
			JRadioButton rbGoogleOverwritesLotus,
			JLabel lbSyncMode,
			JCheckBox cbSynchronizeRemovedItems) {

		_settings = settings;
		_form = form;
		_tree = tree;
		_mainNode = mainNode;
		_subNodes = subNodes;
		_mainCheckbox = mainCheckbox;
		_rbOneWay = rbOneWay;
		_rbTwoWay = rbTwoWay;
		_directionPane = directionPane;
		_rbLotusToGoogle = rbLotusToGoogle;
		_rbGoogleToLotus = rbGoogleToLotus;
		_conflictHandlingPane2 = conflictHandlingPane2;
		_rbAlwaysOverwrite = rbAlwaysOverwrite;
		_rbOverwriteWithNewerData = rbOverwriteWithNewerData;
		_cbOneWay = cbOneWay;
		_conflictHandlingPane1 = conflictHandlingPane1;
		_rbLatestWins = rbLatestWins;
		_rbLotusOverwritesGoogle = rbLotusOverwritesGoogle;
		_rbGoogleOverwritesLotus = rbGoogleOverwritesLotus;
		_lbSyncMode = lbSyncMode;
		_cbSynchronizeRemovedItems = cbSynchronizeRemovedItems;
		
		// This runs inside the superclass constructor, so subclass overrides of the abstract
		// getters execute before any subclass field initializers have run.
		initFields();
	}
	
	/**
	 * Recursively enables or disables the children of a JPanel or of a JScrollPane's viewport; any
	 * other component returns at once. Panels themselves are never toggled, only descended into,
	 * and headers must be non-null once a nested container is reached.
	 */
	public static void enableHier(Component pan, boolean doEnable, JComponent skipComp, ArrayList<JPanel> headers){
		if(pan instanceof JPanel ||
				pan instanceof JScrollPane)
			; //ok
		else
			return;
		Component[] comps=null;
		if(pan instanceof JScrollPane)
			comps=((JScrollPane)pan).getViewport().getComponents();
		if(pan instanceof JPanel)
			comps=((JPanel)pan).getComponents();
		for (Component c : comps) {
			// Leaves skipComp, components already in the target state, and every JPanel untouched;
			// a child JScrollPane is toggled itself and then also descended into.
			if(skipComp==c||c.isEnabled()==doEnable||(c instanceof JPanel));//nothing
			else
				c.setEnabled(doEnable);
			if(c instanceof JPanel || c instanceof JScrollPane) {
				// Containers listed in headers are not descended into, so their contents keep
				// their current state.
				if(headers.indexOf(c)==-1)
					enableHier(c, doEnable, skipComp, headers);
			}
		}		
	}

	
	protected void initFields() {

		// The selection is set before the listener exists, so loading does not fire switchSync;
		// the explicit call below then brings the tree in line with the loaded value.
		_mainCheckbox.setSelected(getSyncEnabled());
		_mainCheckbox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				switchSync();
			}
		});
		switchSync();

		// Set Sync mode
		_rbTwoWay.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeSyncMode();
			}
		});
		_rbOneWay.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeSyncMode();
			}
		});

		_rbLotusToGoogle.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeSyncMode();
			}
		});
		_rbGoogleToLotus.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeSyncMode();
			}
		});

		ChangeListener listener2WayDirection1w = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeSyncMode();
			}
		};
		_rbAlwaysOverwrite.addChangeListener(listener2WayDirection1w);
		_rbOverwriteWithNewerData.addChangeListener(listener2WayDirection1w);

		ChangeListener listener2WayDirection2w = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeSyncMode();
			}
		};
		_rbLatestWins.addChangeListener(listener2WayDirection2w);
		_rbGoogleOverwritesLotus.addChangeListener(listener2WayDirection2w);
		_rbLotusOverwritesGoogle.addChangeListener(listener2WayDirection2w);

		// Maps the stored mode onto the radios. For example, OneWayLotusToGoogleIfOlder selects
		// one-way, Lotus-to-Google and overwrite-with-newer, and leaves all three two-way radios
		// unselected. The listeners are already attached, so each setSelected here may run
		// changeSyncMode and overwrite _prevSyncMode.
		SyncMode syncMode = getSyncMode();
		_rbTwoWay.setSelected(syncMode == SyncMode.TwoWayGoogleToLotus
				|| syncMode == SyncMode.TwoWayLotusToGoogle
				|| syncMode == SyncMode.TwoWaySelectNewer);
		_rbOneWay.setSelected(!_rbTwoWay.isSelected());
		_cbOneWay.setSelected(getOneWayRestore());
		_rbGoogleToLotus.setSelected(syncMode == SyncMode.OneWayGoogleToLotus
				|| syncMode == SyncMode.OneWayGoogleToLotusIfOlder);
		_rbLotusToGoogle.setSelected(syncMode == SyncMode.OneWayLotusToGoogle
				|| syncMode == SyncMode.OneWayLotusToGoogleIfOlder);
		_rbOverwriteWithNewerData
				.setSelected(syncMode == SyncMode.OneWayGoogleToLotusIfOlder
						|| syncMode == SyncMode.OneWayLotusToGoogleIfOlder);
		_rbAlwaysOverwrite.setSelected(!_rbOverwriteWithNewerData.isSelected());
		_rbLatestWins.setSelected(syncMode == SyncMode.TwoWaySelectNewer);
		_rbLotusOverwritesGoogle.setSelected(syncMode == SyncMode.TwoWayLotusToGoogle);
		_rbGoogleOverwritesLotus.setSelected(syncMode == SyncMode.TwoWayGoogleToLotus);

		_cbSynchronizeRemovedItems.setSelected(getSyncRemoved());
		
		// Fallbacks for groups the stored mode leaves empty: a two-way mode selects no direction,
		// so Lotus-to-Google is chosen, and a one-way mode selects no two-way radio, so
		// latest-wins is chosen below.
		if (!_rbGoogleToLotus.isSelected() && !_rbLotusToGoogle.isSelected())
			_rbLotusToGoogle.setSelected(true); // just in case
		
		if (!_rbAlwaysOverwrite.isSelected()
				&& !_rbOverwriteWithNewerData.isSelected())
			_rbOverwriteWithNewerData.setSelected(true); // just in case
		
		if (!_rbLatestWins.isSelected() && !_rbLotusOverwritesGoogle.isSelected() && !_rbGoogleOverwritesLotus.isSelected())
			_rbLatestWins.setSelected(true); // just in case


		// Runs last so the panes and label reflect the final radio state after the fallbacks.
		showSyncModeDesc();
		changeSyncMode();

	}

	
	/**
	 * DefaultMutableTreeNode.add first detaches a node from any previous parent, so repeated
	 * selections do not duplicate nodes. The sub nodes are appended after any existing children,
	 * in list order.
	 */
	protected void switchSync(){
		if(_mainCheckbox.isSelected()) {
			for (Iterator iter = _subNodes.iterator(); iter.hasNext();){
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) iter.next();
				_mainNode.add(n);
			}
		}
		else {
			for (Iterator iter = _subNodes.iterator(); iter.hasNext();){
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) iter.next();
				n.removeFromParent();
			}
		}
		treeRepaint(_tree);
	}

	/**
	 * reload collapses the tree, so every row is expanded again. getRowCount grows as rows expand,
	 * which lets the loop reach nested rows. Selection is restored by row index, which may point
	 * at a different node if switchSync changed the row set.
	 */
	public static void treeRepaint(JTree tree) {
		int thisRow = tree.getLeadSelectionRow();
		((DefaultTreeModel)tree.getModel()).reload();
		for(int i=0;i<tree.getRowCount();i++)
			tree.expandRow( i );
		tree.setSelectionRow(thisRow);
	}


	/**
	 * Two-way shows the conflict pane holding latest-wins and the two overwrite choices. One-way
	 * instead shows the direction pane, the other conflict pane and the restore checkbox.
	 */
	private void changeSyncMode() {

		// Set Direction
		_conflictHandlingPane1.setVisible(_rbTwoWay.isSelected());
		_conflictHandlingPane2.setVisible(!_rbTwoWay.isSelected());
		_directionPane.setVisible(!_rbTwoWay.isSelected());
		_cbOneWay.setVisible(!_rbTwoWay.isSelected());
		showSyncModeDesc();

	}

	private void showSyncModeDesc() {

		// Show settings description
		_lbSyncMode.setText(getCurrentSyncModeDesc(getCurrentSyncMode()));

	}

	/**
	 * Returns an empty string for null and a fallback text for any constant without its own case.
	 */
	private String getCurrentSyncModeDesc(SyncMode mode) {

		if (mode == null) return "";
		
		switch (mode) {
		case TwoWayGoogleToLotus:
			return "Two-way synchronization, update to Google data on conflict";
		case TwoWayLotusToGoogle:
			return "Two-way synchronization, update to Notes data on conflict";
		case TwoWaySelectNewer:
			return "Two-way synchronization, update to newer data on conflict";
		case OneWayGoogleToLotus:
			return "One-way synchronization, always update with Google data";
		case OneWayGoogleToLotusIfOlder:
			return "One-way synchronization, update with Google data if it's newer";
		case OneWayLotusToGoogle:
			return "One-way synchronization, always update with Notes data";
		case OneWayLotusToGoogleIfOlder:
			return "One-way synchronization, update with Notes data if it's newer";
		default:
			return "No description";
		}
	}

	/**
	 * In one-way mode an unselected Lotus-to-Google radio means Google-to-Lotus, whatever else is
	 * set. Example: one-way, Google-to-Lotus, overwrite-with-newer gives
	 * OneWayGoogleToLotusIfOlder. In two-way mode the later checks win if several radios are
	 * selected, so GoogleOverwritesLotus has the highest priority.
	 */
	private SyncMode getCurrentSyncMode() {
		SyncMode ret = null;
		if (_rbOneWay.isSelected()) {
			if (_rbLotusToGoogle.isSelected()) {
				if (_rbAlwaysOverwrite.isSelected())
					ret = SyncMode.OneWayLotusToGoogle;
				else
					ret = SyncMode.OneWayLotusToGoogleIfOlder;
			} else {
				if (_rbAlwaysOverwrite.isSelected())
					ret = SyncMode.OneWayGoogleToLotus;
				else
					ret = SyncMode.OneWayGoogleToLotusIfOlder;
			}
		} else {
			if (_rbLatestWins.isSelected())
				ret = SyncMode.TwoWaySelectNewer;
			if (_rbLotusOverwritesGoogle.isSelected())
				ret = SyncMode.TwoWayLotusToGoogle;
			if (_rbGoogleOverwritesLotus.isSelected())
				ret = SyncMode.TwoWayGoogleToLotus;
		}
		
		// Every call overwrites _prevSyncMode, including those made from pushSettings.
		ret = ret == null? _prevSyncMode: ret;
		_prevSyncMode = ret;
		return ret;

	}

	
	/**
	 * The getters supply the widget values in initFields; the setters write into the Settings
	 * object passed to pushSettings, which need not be _settings.
	 */
	abstract boolean getSyncEnabled();
	protected abstract void setSyncEnabled(Settings settings, boolean isSet);
	protected abstract SyncMode getSyncMode();
	protected abstract void setSyncMode(Settings settings, SyncMode syncMode);
	protected abstract boolean getOneWayRestore();
	protected abstract void setOneWayRestore(Settings settings, boolean isSet);
	protected abstract boolean getSyncRemoved() ;
	protected abstract void setSyncRemoved(Settings settings, boolean isSet);


	/**
	 * Copies every control into settings and returns true on every path. The mode comes from
	 * getCurrentSyncMode, so it can be null if no two-way radio was ever selected, and the call
	 * also updates _prevSyncMode.
	 */
	boolean pushSettings(Settings settings) {

		setSyncEnabled(settings,_mainCheckbox.isSelected());		
		setSyncMode(settings,getCurrentSyncMode());
		setOneWayRestore(settings,_cbOneWay.isSelected());
		setSyncRemoved(settings,_cbSynchronizeRemovedItems.isSelected());


		return true;
	}

	

}
