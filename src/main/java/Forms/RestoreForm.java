/*
 * Modal dialog that lists restore candidates and restores the selected ones on a background
 * thread. For Lotus the constructor fills the list from the DXL backup folder, and for contacts
 * from the XML folders of both sides. The Google list starts empty and is filled through Add
 * Files. Restore hands Lotus paths to LotusHelper on a dedicated thread, and hands the other types
 * to a Synchronizer run on its own thread with this form as listener. Both paths end in
 * restoreFinished, which posts a summary built from the volatile counters and error that the
 * worker callbacks update.
 */
package Forms;

import Forms.Subforms.ModalDialog;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.LotusHelper;
import Utils.StringUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import interfaces.IMainFormListener;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * Lists backup files and restores the selected ones:
 * Lotus - the DXL backups of IBM Notes emails, imported back into the mail database;
 * Google - .eml files picked by the user, uploaded to Google;
 * Cont - the XML backups of contacts (Google and IBM Notes sides), added to Google contacts.
 */
public class RestoreForm extends ModalDialog implements IMainFormListener {
	private static Logger _logger = Logger.getLogger("mainlogger");

	/**
	 * Chooses the title, which files are listed, and which restore path onRestore takes.
	 */
	public enum RestoreType {
		Lotus,
		Google,
		Cont
	}

	private JPanel contentPane;
	private JList filesList;
	private JButton btnAddFiles;
	private JProgressBar progressBar;
	private JLabel lblStatus;
	private JButton btnRestore;
	private JButton buttonCancel;

	private Settings _settings;
	private RestoreType _restoreType;
	private DefaultListModel _filesModel;
	/**
	 * Set while a Synchronizer restore is set up or running. It is cleared by
	 * eventCleanSynchronizer or by a setup failure, and read by onCancel to stop the run.
	 */
	private volatile Synchronizer _synchronizer;
	/**
	 * True from onRestore until restoreFinished posts its status; this guard lets only one status
	 * be posted per run.
	 */
	private volatile boolean _isRestoring = false;
	/**
	 * Set by onCancel and not reset by this form; the DXL loop checks it before each file.
	 */
	private volatile boolean _isCancelling = false;
	/**
	 * Last error reported by eventErrorHappened; when non-null, the final status becomes an error
	 * message. Reset at each restore.
	 */
	private volatile String _errorHappened = null;
	/**
	 * Files imported for Lotus, or emails added for Google; shown in the final status.
	 */
	private volatile int _restoredCnt = 0;
	/**
	 * Number of selected files: the denominator of the Google summary and the count shown for
	 * contacts.
	 */
	private int _filesCnt = 0;

	public RestoreForm(Window parentForm, Settings settings, RestoreType restoreType) {
		super(parentForm, restoreType == RestoreType.Lotus ? "Restore IBM Notes Emails"
				: restoreType == RestoreType.Google ? "Restore Google Emails" : "Restore Contacts");
		_settings = settings;
		_restoreType = restoreType;

		$$$setupUI$$$();

		setContentPane(contentPane);
		setModal(true);
		setIconImages(SettingsForm.getFormIcons());
		getRootPane().setDefaultButton(btnRestore);

		_filesModel = new DefaultListModel();
		filesList.setModel(_filesModel);
		// Only the Google type picks its files by hand; the other types list their backup folders.
		btnAddFiles.setVisible(restoreType == RestoreType.Google);
		if (restoreType == RestoreType.Lotus) {
			addBackupFiles(Settings.getBackupDirectoryPath("Lotus"), ".dxl", "");
		} else if (restoreType == RestoreType.Cont) {
			// Google contact backups are listed before the Lotus ones, each group newest first,
			// with a side prefix on each label.
			for (String side : new String[]{"Google", "Lotus"}) {
				addBackupFiles(Settings.getBackupDirectoryPath("Contacts" + Settings.getDirectoryDelimiter() + side), ".xml",
						(side.equals("Lotus") ? "IBM Notes" : side) + ": ");
			}
		}

		btnAddFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addEmlFiles();
			}
		});

		btnRestore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRestore();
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
	 * Adds the files of the folder with the given extension, newest first.
	 */
	private void addBackupFiles(String folderPath, final String extension, String labelPrefix) {
		// listFiles returns null for a missing or unreadable folder, and then nothing is added.
		File[] files = new File(folderPath).listFiles();
		if (files == null)
			return;
		// Sorts by modification time, descending: a file changed at 2000 ms comes before one
		// changed at 1000 ms.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		for (File file : files) {
			// Only the file name is lower-cased, so the extension must be passed in lower case;
			// "A.DXL" then matches ".dxl".
			if (file.isFile() && file.getName().toLowerCase().endsWith(extension))
				_filesModel.addElement(new BackupFile(file, labelPrefix));
		}
	}

	private void addEmlFiles() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter("Email files (*.eml)", "eml"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// Remembers where the new entries start, so the files just added are selected on top of
		// the existing selection. With 3 entries and 2 files chosen, rows 3 and 4 are selected.
		int first = _filesModel.getSize();
		for (File file : chooser.getSelectedFiles())
			_filesModel.addElement(new BackupFile(file, ""));
		// Skips the selection when the chooser returned no files, so no empty range is selected.
		if (_filesModel.getSize() > first)
			filesList.addSelectionInterval(first, _filesModel.getSize() - 1);
	}

	private void onRestore() {
		List selected = filesList.getSelectedValuesList();
		if (selected.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Select files to restore.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			return;
		}
		// Paths are copied into a final list before the worker starts, so the worker never reads
		// the Swing list.
		final ArrayList<String> paths = new ArrayList<String>();
		for (Object item : selected)
			paths.add(((BackupFile) item).file.getAbsolutePath());

		// The counters and the error are reset before the worker starts, so a second restore in
		// the same form reports only its own files.
		_filesCnt = paths.size();
		_restoredCnt = 0;
		_errorHappened = null;
		setRestoring(true);
		progressBar.setValue(0);
		lblStatus.setText("Restoring...");

		// Lotus bypasses Synchronizer: the paths go to restoreDxlFiles on a named thread, and
		// _synchronizer stays null.
		if (_restoreType == RestoreType.Lotus) {
			new Thread(new Runnable() {
				public void run() {
					restoreDxlFiles(paths);
				}
			}, "ASM DXL Restoring").start();
			return;
		}

		try {
			_synchronizer = new Synchronizer(_restoreType == RestoreType.Google ? Synchronizer.SyncType.RestoringToGoogle
					: Synchronizer.SyncType.ContRestoringToGoogle, Synchronizer.SyncInitiator.ManualRestore, this);
			// Registering the form routes progress, errors, added counts and the final clean-up
			// call to it.
			_synchronizer.addEventListener(this);
			// Both restore types read this list; the email restore waits for it.
			_synchronizer.setGoogleEmlFilesToRestore(paths);
		} catch (Exception e) {
			// A setup failure is logged and shown, and the form returns to idle without starting a
			// thread.
			_logger.error(StringUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
			_synchronizer = null;
			setRestoring(false);
			lblStatus.setText("Complete with error.");
			return;
		}
		// The restore runs off the event thread; its end arrives through eventCleanSynchronizer.
		new Thread(_synchronizer).start();
	}

	/**
	 * Imports each DXL file into the mail database; errors are logged by LotusHelper.
	 */
	private void restoreDxlFiles(ArrayList<String> paths) {
		try {
			// The loop stops before the next file once onCancel sets _isCancelling; the file being
			// imported still finishes.
			for (int i = 0; i < paths.size() && !_isCancelling; i++) {
				LotusHelper.restoreDxlFile(paths.get(i), _settings);
				_restoredCnt++;
				// Progress is the share of files done as a whole percent, rounded down: with 3
				// files it goes 33, 66, 100.
				eventUpdateProgress((i + 1) * 100 / paths.size());
			}
		} finally {
			// This thread ends here, so its Notes thread is ended too, as the sync threads do.
			LotusHelper.recycleSession(true);
			// Runs even when an import throws, so the form still leaves its restoring state.
			restoreFinished();
		}
	}

	private void restoreFinished() {
		// Posted to the event thread because worker threads call this method and it changes Swing
		// components.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Drops a second call for the same run.
				if (!_isRestoring)
					return;
				setRestoring(false);
				String result;
				// An error message wins. Google reports emails added out of those selected, e.g.
				// "2 of 3". Lotus reports files imported, and contacts report the number selected.
				if (_errorHappened != null)
					result = "Complete with error: " + _errorHappened;
				else if (_restoreType == RestoreType.Google)
					result = String.format("Restore complete. Added to Google: %d of %d email(s).", _restoredCnt, _filesCnt);
				else
					result = String.format("Restore complete. Processed %d file(s), see the log for details.",
							_restoreType == RestoreType.Lotus ? _restoredCnt : _filesCnt);
				lblStatus.setText(result);
				progressBar.setValue(100);
			}
		});
	}

	/**
	 * Locks the list and the Restore and Add buttons during a run; Close stays usable.
	 */
	private void setRestoring(boolean isRestoring) {
		_isRestoring = isRestoring;
		btnRestore.setEnabled(!isRestoring);
		btnAddFiles.setEnabled(!isRestoring);
		filesList.setEnabled(!isRestoring);
	}

	private void onCancel() {
		// A running restore is told to stop; the form closes at once.
		_isCancelling = true;
		// Only a Synchronizer restore is cancelled here; the DXL loop watches _isCancelling
		// instead.
		if (_synchronizer != null)
			_synchronizer.cancelSynchronizatin();
		dispose();
	}

	@Override
	public void eventUpdateProgress(final int progressValue) {
		// Worker threads call this, so the bar is set on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(progressValue);
			}
		});
	}

	@Override
	public void eventSetCurrentStep(SyncStatus status) {
	}

	@Override
	public void eventSyncCompleted(SyncStatus status) {
	}

	@Override
	public void eventCleanSynchronizer() {
		// Dropping the reference stops onCancel from cancelling a run that has already ended; the
		// final status follows.
		_synchronizer = null;
		restoreFinished();
	}

	@Override
	public void eventSyncStarted() {
	}

	@Override
	public void eventErrorHappened(String errorMsg) {
		// Only the last message is kept.
		_errorHappened = errorMsg;
	}

	@Override
	public void eventShowErrorIfExist() {
	}

	@Override
	public void eventShowWarning(String warnMsg) {
		// Warnings go to the log only; the form shows none.
		_logger.warn(warnMsg);
	}

	@Override
	public void eventGoogleUpdateAddedCount() {
		// Counts each email the Google restore added.
		synchronized (RestoreForm.this) {
			_restoredCnt++;
		}
	}

	/**
	 * This form ignores the update and delete counters and the Lotus and contact counters.
	 */
	@Override
	public void eventGoogleUpdateUpdatedCount() {
	}

	@Override
	public void eventGoogleUpdateDeletedCount() {
	}

	@Override
	public void eventLotusUpdateAddedCount() {
	}

	@Override
	public void eventLotusUpdateUpdatedCount() {
	}

	@Override
	public void eventLotusUpdateDeletedCount() {
	}

	@Override
	public void eventContGoogleUpdateAddedCount() {
	}

	@Override
	public void eventContGoogleUpdateUpdatedCount() {
	}

	@Override
	public void eventContGoogleUpdateDeletedCount() {
	}

	@Override
	public void eventContLotusUpdateAddedCount() {
	}

	@Override
	public void eventContLotusUpdateUpdatedCount() {
	}

	@Override
	public void eventContLotusUpdateDeletedCount() {
	}

	/**
	 * One entry of the list: the file and the text shown for it.
	 */
	static class BackupFile {
		File file;
		String label;

		BackupFile(File file, String labelPrefix) {
			this.file = file;
			// Prefix "Google: " and file "a.xml" give "Google: a.xml  (date time)", with the
			// modification time in the default locale's medium date and short time format.
			label = labelPrefix + file.getName() + "  (" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(file.lastModified())) + ")";
		}

		/**
		 * JList shows each entry through toString.
		 */
		public String toString() {
			return label;
		}
	}

	/**
	 * Builds the form's components and layout.
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		// Five rows: prompt, file list, progress bar, status line and buttons.
		contentPane.setLayout(new GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		final JLabel label = new JLabel();
		label.setText("Select the files to restore:");
		contentPane.add(label, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JScrollPane scrollPane = new JScrollPane();
		// Only the file list grows with the dialog; 450 by 250 is its preferred size.
		contentPane.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(450, 250), null));
		filesList = new JList();
		// Allows several separate ranges to be selected, so one run can restore any mix of
		// backups.
		filesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		scrollPane.setViewportView(filesList);
		progressBar = new JProgressBar();
		contentPane.add(progressBar, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		lblStatus = new JLabel();
		// A single space gives the status row its height before any text is shown.
		lblStatus.setText(" ");
		contentPane.add(lblStatus, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(buttonsPanel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnAddFiles = new JButton();
		btnAddFiles.setText("Add Files...");
		buttonsPanel.add(btnAddFiles, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonsPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
		btnRestore = new JButton();
		btnRestore.setText("Restore");
		buttonsPanel.add(btnRestore, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		buttonCancel = new JButton();
		buttonCancel.setText("Close");
		buttonsPanel.add(buttonCancel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

	/**
	 * Returns the root panel built by $$$setupUI$$$.
	 */
	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}
}
