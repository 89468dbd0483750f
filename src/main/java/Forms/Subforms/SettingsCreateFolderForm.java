/*
 * Modal dialog that asks for a new folder's name and the folder it should go under. The
 * constructor fills the combo box with a top-level entry and then one title per stored Google
 * folder, and keeps a parallel list of ids so that a combo index maps straight to an id. OK checks
 * that the trimmed name is not empty, sets IsOkClicked and disposes the window; Cancel, the
 * window's cross and ESCAPE clear the flag and dispose it. Because the dialog is modal,
 * setVisible(true) returns only after disposal, and the caller then reads the results.
 */
package Forms.Subforms;

import Forms.SettingsForm;

import Syncronization.JavaMailUtils;
import Syncronization.Settings.Settings;

import Utils.StringUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Asks for the name of a new Google folder and the folder it goes under. The caller reads
 * IsOkClicked, getParentFolder() and getNewFolderName() after the dialog closes.
 */
public class SettingsCreateFolderForm extends ModalDialog {
	private static Logger _logger = Logger.getLogger("mainlogger");

	/**
	 * Label of the first combo entry. It pairs with a null id in _parentIds, which getParentFolder
	 * returns for the top level.
	 */
	private static final String TOP_LEVEL = "(Top level)";

	private JPanel contentPane;
	private JButton buttonOK;
	private JButton buttonCancel;
	private JTextField txtFolderName;
	private JComboBox cbParentFolder;

	/**
	 * Stays false unless OK passes validation, so closing the dialog in any other way reads as a
	 * cancel.
	 */
	public boolean IsOkClicked = false;

	/**
	 * Folder ids at the same index as the titles in cbParentFolder; null for the top level.
	 */
	private ArrayList<String> _parentIds;

	public SettingsCreateFolderForm(Window parentForm, Settings settings, String defaultFolderName) {
		super(parentForm, "Create Google Folder");

		// Must run first: every component field is null until the layout is built.
		$$$setupUI$$$();

		txtFolderName.setText(defaultFolderName);

		// Folder entries are "title|id"
		_parentIds = new ArrayList<String>();
		// Index 0 of the combo and index 0 of _parentIds are added together, which keeps the two
		// lists aligned from the start.
		cbParentFolder.addItem(TOP_LEVEL);
		_parentIds.add(null);
		// If reading the folders fails, the warning is logged and the dialog still opens. It
		// offers whatever was added before the failure, which is at least the top level.
		try {
			for (String folder : settings.getListOfGoogleFolders()) {
				cbParentFolder.addItem(JavaMailUtils.getFolderTitle(folder));
				_parentIds.add(JavaMailUtils.getFolderId(folder));
			}
		} catch (Exception ex) {
			_logger.warn(StringUtils.getErrorMessage(ex), ex);
		}

		setContentPane(contentPane);
		// Modal, so the caller's setVisible(true) blocks until onOK or onCancel disposes the
		// window.
		setModal(true);
		setIconImages(SettingsForm.getFormIcons());
		// Pressing Enter anywhere in the dialog presses OK.
		getRootPane().setDefaultButton(buttonOK);

		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});

		// Cancel, the cross and ESCAPE call onCancel()
		cancelOnCloseAndEscape(contentPane, buttonCancel, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
	}

	/**
	 * Id of the chosen parent folder, or null for the top level.
	 */
	public String getParentFolder() {
		int ind = cbParentFolder.getSelectedIndex();
		// Example: with the top level and two folders listed, choosing the second folder gives
		// index 2 and its id from _parentIds. Index -1 means nothing is selected and gives null,
		// the same as the top level.
		return ind < 0 ? null : _parentIds.get(ind);
	}

	public String getNewFolderName() {
		// Trimmed, so "  Reports " comes back as "Reports" and a name made only of spaces is
		// empty.
		return txtFolderName.getText().trim();
	}

	private void onOK() {
		// A blank or whitespace-only name keeps the dialog open and returns focus to the name
		// field.
		if (getNewFolderName().length() <= 0) {
			JOptionPane.showMessageDialog(this, "Enter folder name.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			txtFolderName.requestFocus();
			return;
		}
		IsOkClicked = true;
		dispose();
	}

	private void onCancel() {
		IsOkClicked = false;
		dispose();
	}

	/**
	 * Builds the form's components and layout.
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		// Four rows by two columns: the name, the parent, a growing spacer, then the button row
		// spanning both columns.
		contentPane.setLayout(new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
		final JLabel lblName = new JLabel();
		lblName.setText("Folder name:");
		contentPane.add(lblName, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtFolderName = new JTextField();
		contentPane.add(txtFolderName, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel lblParent = new JLabel();
		lblParent.setText("Create under:");
		contentPane.add(lblParent, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		cbParentFolder = new JComboBox();
		contentPane.add(cbParentFolder, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		contentPane.add(new Spacer(), new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(buttonsPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonsPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
		buttonOK = new JButton();
		buttonOK.setText("OK");
		buttonsPanel.add(buttonOK, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonCancel = new JButton();
		buttonCancel.setText("Cancel");
		buttonsPanel.add(buttonCancel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}
}
