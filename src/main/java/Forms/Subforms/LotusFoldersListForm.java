/*
 * Modal dialog with one checkbox per given folder name, laid out in a grid with one row per folder
 * and a trailing spacer. Boxes start checked for names already in settings.tempFolders. OK
 * replaces tempFolders with a new list of the checked names, in display order, and closes the
 * dialog. Cancel, the cross and ESCAPE close it without touching the settings.
 */
package Forms.Subforms;

import Forms.SettingsForm;

import Syncronization.Settings.Settings;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lets the user check the IBM Notes folders to synchronize. OK writes the checked names to
 * settings.tempFolders, the working list the settings form saves on its own OK.
 */
public class LotusFoldersListForm extends ModalDialog {
	private JPanel contentPane;
	private JPanel foldersPanel;
	private JButton buttonOK;
	private JButton buttonCancel;
	/**
	 * Holds the checkboxes in the order of allLotusFolders; onOK reads their text back as folder
	 * names.
	 */
	private ArrayList<JCheckBox> _folderBoxes;
	/**
	 * Holds the tempFolders list that is read at construction and replaced on OK.
	 */
	private Settings _settings;

	public LotusFoldersListForm(ArrayList<String> allLotusFolders, Settings settings) {
		// No owner window is passed.
		super(null, "Select IBM Notes Folders");
		_settings = settings;
		_folderBoxes = new ArrayList<JCheckBox>();

		$$$setupUI$$$();

		// One checkbox per folder; the current selection comes checked.
		ArrayList<String> selected = settings.tempFolders;
		// One grid row per folder plus one for the spacer: 4 folders give 5 rows, with the spacer
		// in the last one.
		foldersPanel.setLayout(new GridLayoutManager(allLotusFolders.size() + 1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		for (int i = 0; i < allLotusFolders.size(); i++) {
			JCheckBox box = new JCheckBox(allLotusFolders.get(i));
			// A null tempFolders leaves every box unchecked. Names match only when exactly equal,
			// including case, because List.contains uses equals.
			box.setSelected(selected != null && selected.contains(allLotusFolders.get(i)));
			foldersPanel.add(box, new GridConstraints(i, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			_folderBoxes.add(box);
		}
		// The spacer takes the extra height, so the checkboxes stay packed at the top.
		foldersPanel.add(new Spacer(), new GridConstraints(allLotusFolders.size(), 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));

		setContentPane(contentPane);
		setModal(true);
		setIconImages(SettingsForm.getFormIcons());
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

	private void onOK() {
		// A fresh list is built rather than editing tempFolders in place. Unchecking every box
		// stores an empty list, not null.
		ArrayList<String> folders = new ArrayList<String>();
		for (JCheckBox box : _folderBoxes) {
			if (box.isSelected())
				folders.add(box.getText());
		}
		_settings.tempFolders = folders;
		dispose();
	}

	/**
	 * Leaves tempFolders as it was.
	 */
	private void onCancel() {
		dispose();
	}

	/**
	 * Builds the form's components and layout.
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		// Three rows: prompt, scrolling folder list, and buttons.
		contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		final JLabel label = new JLabel();
		label.setText("Select IBM Notes folders to synchronize:");
		contentPane.add(label, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JScrollPane scrollPane = new JScrollPane();
		contentPane.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		foldersPanel = new JPanel();
		// The constructor sets foldersPanel's layout once the folder count is known.
		scrollPane.setViewportView(foldersPanel);
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(buttonsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		// The spacer pushes OK and Cancel to the right.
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
