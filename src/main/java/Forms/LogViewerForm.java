/*
 * Shows the application's log files in a modal dialog: a list of files, newest first, beside a
 * read-only text pane with the selected file's contents. Selecting a list entry calls showLogFile,
 * which loads at most about 1 MB of the file into the pane in chunks. It then starts a one-second
 * Swing timer whose CheckIsFileChanged listener appends any bytes added to that file since it was
 * shown. The list's index order matches _allFiles, and _currentLogFile and the single timer are
 * shared between loading, tailing and closing. A popup menu on the list copies the log folder
 * path, opens that folder, or starts a support email naming the selected file.
 */
package Forms;

import Forms.Subforms.ModalDialog;

import Syncronization.Settings.Settings;

import Utils.Clipboard.TextRightMouseMenu;
import Utils.Exceptions.AweSyncException;
import Utils.StringUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public class LogViewerForm extends ModalDialog {
	private static Logger _logger = Logger.getLogger("mainlogger");

	private JPanel contentPane;
	private JButton buttonOK;
	private JTextPane txtOneLog;
	private JList filesList;
	private JScrollPane txtOneLogScroll;
	private Settings _settings;
	/**
	 * Absolute paths in the same order as the list model, so a list index from filesList also
	 * indexes this list.
	 */
	private ArrayList<String> _allFiles;
	/**
	 * Index of the file now in the text pane, or -1 before any file is loaded; showLogFile
	 * compares against it to skip reloading the same file.
	 */
	private int _currentLogFile;
	String _logPath;
	/**
	 * At most one tailing timer exists at a time; showLogFile stops and replaces it on every load,
	 * and the windowClosed handler stops it when the dialog is disposed.
	 */
	private volatile Timer _checkChangedFileTimer;
	private PopupMenu _popup;
	private MenuItem _copyLogPath;
	private MenuItem _openLogFolder;
	private MenuItem _sendEmail;

	/**
	 * C'tor
	 *
	 * @param settings - settings.
	 */
	public LogViewerForm(Window parentForm, Settings settings) {
		// Create modal dialog
		super(parentForm, "Awesync.Mail Log Viewer");

		// Must run first, because it creates contentPane, buttonOK, filesList and txtOneLog, which
		// every later line uses.
		$$$setupUI$$$();
		_allFiles = new ArrayList<String>();
		_currentLogFile = -1;
		_checkChangedFileTimer = null;
		_popup = new PopupMenu("Context Menu");
		_copyLogPath = new MenuItem("Copy Log Path");
		_openLogFolder = new MenuItem("Open Log Folder");
		_sendEmail = new MenuItem("Send Selected File to Support");


		_settings = settings;
		setContentPane(contentPane);
		setModal(true);
		getRootPane().setDefaultButton(buttonOK);

		setIconImages(SettingsForm.getFormIcons());

		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});

		// Call onCancel() when cross is clicked
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

		// Call onCancel() on ESCAPE
		contentPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Registered before loadLogViewerForm runs, so the initial setSelectedIndex(0) in
		// initFilesList already loads the newest file through this listener.
		filesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				try {
					if (!e.getValueIsAdjusting()) {
						showLogFile(filesList.getSelectedIndex(), false);
					}
				} catch (IOException ex) {
					_logger.error(StringUtils.getErrorMessage(ex), ex);
					JOptionPane.showMessageDialog (null, "Error: " + StringUtils.getErrorMessage(ex),"Error",JOptionPane.ERROR_MESSAGE,null);
				}
			}
		});
		loadLogViewerForm();
		addPopupToFilesList();
		// onOK and onCancel both call dispose, which fires windowClosed, so the tailing timer
		// stops however the dialog is closed.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (_checkChangedFileTimer != null) {
					// Stop Timer and exit form.
					_checkChangedFileTimer.stop();
					_checkChangedFileTimer = null;
				}
			}
		});
	}

	/**
	 * Load the list of log files into the form.
	 */
	private void loadLogViewerForm() {
		// Errors are logged and shown rather than rethrown, so the dialog still opens, with an
		// empty or partial list, if the log folder can't be read.
		try {
			initFilesList();
		} catch (Exception ex) {
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			JOptionPane.showMessageDialog (this, "Error: " + StringUtils.getErrorMessage(ex),"Error",JOptionPane.ERROR_MESSAGE,null);
		}
	}

	/**
	 * Initialize list of files
	 *
	 * @throws AweSyncException
	 * @throws IOException
	 */
	private void initFilesList() throws AweSyncException, IOException {
		DefaultListModel listModel = new DefaultListModel();
		_logPath = Settings.getDataDirectoryPath() + "Log";
		File logFolder = new File(_logPath);
		File[] files = logFolder.listFiles();
		ArrayList<LogFile> logFiles = new ArrayList<LogFile>();
		// The files are copied in reverse listing order; because Arrays.sort on objects is stable,
		// files with equal timestamps keep that reversed order after the sort.
		for (int i = files.length - 1; i >= 0; i--) {
			logFiles.add(new LogFile(files[i]));
		}
		LogFile[] filesArr = logFiles.toArray(new LogFile[logFiles.size()]);
		// Sorts by descending lastModified, so index 0 is the most recently written file; for
		// example, timestamps 100, 300 and 200 sort to 300, 200, 100.
		Arrays.sort(filesArr, new Comparator<LogFile>() {
			public int compare(LogFile f1, LogFile f2) {
				if (f1.lastModified < f2.lastModified)
					return 1;
				else if (f1.lastModified > f2.lastModified)
					return -1;
				else
					return 0;
			}
		});
		for(LogFile file : filesArr) {
			listModel.addElement(file.Name);
			_allFiles.add(file.FullName);
		}
		filesList.setModel(listModel);
		// The setSelectedIndex call already loads file 0 through the selection listener, so the
		// explicit showLogFile(0, true) returns early unless that load failed before setting
		// _currentLogFile.
		if (_allFiles.size() > 0) {
			filesList.setSelectedIndex(0);
			showLogFile(0, true);
		}
	}

	/**
	 * Close form.
	 */
	private void onOK() {
		dispose();
	}

	/**
	 * Close form.
	 */
	private void onCancel() {
		dispose();
	}

	/**
	 * Read file
	 * @param fileNum Number of file 0..n-1
	 * @param isFirstRecord is it a first record.
	 * @throws IOException
	 */
	private void showLogFile(int fileNum, boolean isFirstRecord) throws IOException {
		// Selecting the shown file again keeps its text and its running timer.
		if (fileNum == _currentLogFile)
			// The same file.
			return;

		int textLen = 0;
		String filePath = "";
		try {
			// The newest file (index 0) is always treated as the first record, so its caret is
			// never reset to the start.
			if (fileNum <= 0)
				isFirstRecord = true;

			if (_checkChangedFileTimer != null) {
				// Stop Timer.
				_checkChangedFileTimer.stop();
				_checkChangedFileTimer = null;
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			txtOneLog.setText("");
			txtOneLog.setEditable(false);
			// Stopping the old timer first prevents the previous file's tailer from appending into
			// the cleared pane.
			filePath = _allFiles.get(fileNum);
			StyledDocument doc = txtOneLog.getStyledDocument();
			BufferedReader in = new BufferedReader(new FileReader(filePath));
			StringBuilder res = new StringBuilder();
			String str;
			try {
				while ((str = in.readLine()) != null) {
					res.append(str).append("\n");
					// textLen counts only text already flushed, so the limit applies in
					// 50,000-character steps; for example, after 20 flushes of 50,001 characters
					// textLen is 1,000,020, and the next line read is appended, followed by the
					// notice, before the loop stops.
					if (textLen > 1000000) {
						res.append("\n").append("--- THIS VIEWER CAN DISPLAY 1 MB ONLY ---").append("\n");
						break;
					}

					// Insert the text into the document in chunks.
					if (res.length() > 50000) {
						// Text goes in at textLen, the current end of the document, so chunks keep
						// file order.
						doc.insertString(textLen, res.toString(), null);
						textLen += res.length();
						res = new StringBuilder();
					}
				}
			} finally {
				in.close();
			}
			// Flushes whatever remains after the last full chunk, including the size notice if the
			// loop stopped early.
			doc.insertString(textLen, res.toString(), null);
			// Only when isFirstRecord is false is the caret put back at the start; otherwise it
			// stays where the inserts left it.
			if (!isFirstRecord)
				txtOneLog.setCaretPosition(0);

			// Set only after a complete load, so a file that failed with BadLocationException can
			// be retried by selecting it again.
			_currentLogFile = fileNum;
		} catch (BadLocationException ex) {
			_logger.error(StringUtils.getErrorMessage(ex) + ". Inserted: " + textLen, ex);
			JOptionPane.showMessageDialog (this, "Error: " + StringUtils.getErrorMessage(ex) + ". Inserted: " + textLen,"Error",JOptionPane.ERROR_MESSAGE,null);
		} catch (OutOfMemoryError ex) {
			_logger.error(StringUtils.getErrorMessage(ex) + ". Inserted: " + textLen, ex);
			JOptionPane.showMessageDialog (this, "Error: " + StringUtils.getErrorMessage(ex) + ". Inserted: " + textLen,"Error",JOptionPane.ERROR_MESSAGE,null);
			txtOneLog.setText("");
			txtOneLog.repaint();
		} finally {
			setCursor(Cursor.getDefaultCursor());
			// The tailer starts even after a caught error, measuring the file's size when it is
			// constructed, so only bytes written after this point are appended.
			if ((filePath != null) && (filePath.length() > 0)) {
				// Start watching file changes.
				_checkChangedFileTimer = new Timer(1000, new CheckIsFileChanged(filePath));
				_checkChangedFileTimer.start();
			}

		}
	}

	/**
	 * This adds the listeners and components to the PopupMenu
	 */
	private void addPopupToFilesList() {
		// Copies the log folder path, not the selected file's path.
		_copyLogPath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StringSelection stringSelection = new StringSelection(_logPath);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		});
		_openLogFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().open(new File(_logPath));
				} catch (Throwable ex) {
					_logger.error(StringUtils.getErrorMessage(ex), ex);
				}
			}
		});
		_sendEmail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					try{
					// The list holds file names only, so the full path in the body is rebuilt from
					// _logPath and the selected name; subject and body are URL-encoded to fit in a
					// mailto URI.
					String fileName = (String)filesList.getSelectedValue();
					Desktop.getDesktop().mail(new URI("mailto:support@mailtool.example"+
							"?subject=" + StringUtils.UrlEncode("AweSync.Mail log.") +
							"&body=" + StringUtils.UrlEncode("Please attach the following file here: " +
									"\n" + StringUtils.combineFilePath(_logPath, fileName) +
									"\n\n\n" + getCurrentEnvironment())));
			} catch (Exception ex) {
					_logger.warn("Error: " + StringUtils.getErrorMessage(ex));
					JOptionPane.showMessageDialog (LogViewerForm.this, StringUtils.getErrorMessage(ex),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		_popup.add(_copyLogPath);
		_popup.add(_openLogFolder);
		_popup.add(_sendEmail);

		filesList.addMouseListener(new PopupTriggerListener());
		// An AWT PopupMenu must be added to a component before it can be shown on it.
		filesList.add(_popup);
		txtOneLog.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) { mouseReleased(e); }
			// Mirrors PopupTriggerListener: a press is handled like a release, so the text menu
			// opens on whichever event carries the popup trigger.
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					new TextRightMouseMenu(txtOneLog).show(txtOneLog, e.getX(), e.getY());
			}
		});
	}

	/**
	 * Shows the popup menu on the files list.
	 */
	private class PopupTriggerListener extends MouseAdapter {
		// The popup trigger comes with the press on Linux and macOS, with the release on Windows.
		public void mousePressed(MouseEvent e) { mouseReleased(e); }
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				_popup.show(filesList, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Timer listener that appends to the pane whatever bytes were added to one file since the last
	 * tick; as a Swing timer action it runs on the event dispatch thread, so it can edit the
	 * document directly.
	 */
	private class CheckIsFileChanged implements ActionListener {
		private String _fileName;
		private long _fileSize;

		CheckIsFileChanged(String fileName) {
			_fileSize = new File(fileName).length();
			_fileName = fileName;
		}

		public void actionPerformed(ActionEvent e) {
			long fileSize = 0;
			try {
				File file = new File(_fileName);
				fileSize = file.length();
				// The size is measured when the file has been shown, so lines written after that
				// are appended. If the file shrinks, nothing is appended and the smaller size
				// becomes the new base.
				if (_fileSize < fileSize) {
					FileInputStream inputStream = new FileInputStream(file);
					try {
						// Reads only the new tail; for example, a base of 1,200 bytes and a
						// current length of 1,500 gives a 300-byte buffer read from offset 1,200.
						byte[] buffer = new byte[(int)(fileSize - _fileSize)];
						inputStream.skip(_fileSize);
						int read = inputStream.read(buffer, 0, buffer.length);
						if (read > 0) {
							// The log is written in the platform charset, which the first load reads too.
							String toAdd = new String(buffer);
							StyledDocument doc = txtOneLog.getStyledDocument();
							doc.insertString(doc.getLength(), toAdd, null);
						}
					} finally {
						inputStream.close();
					}
				}
			} catch (Exception ex) {
				_logger.warn("Can't read log file: " + StringUtils.getErrorMessage(ex));
			}
			// Runs even after a caught error, so the next tick compares against this size; if the
			// failure happened before length() was read, fileSize is 0 and the base becomes 0.
			_fileSize = fileSize;
		}
	}

	/**
	 * Snapshot of a file's name, absolute path and modification time, taken once so the sort
	 * compares fixed values.
	 */
	class LogFile {
		String Name;
		String FullName;
		long lastModified;

		public LogFile(File file) {
			Name = file.getName();
			FullName = file.getAbsolutePath();
			lastModified = file.lastModified();
		}
	}

	/**
	 * Builds the environment block appended to the support email body, one tab-indented "name:
	 * value" line per property.
	 */
	private String getCurrentEnvironment() {
		StringBuilder result = new StringBuilder("\nSystem Environment:");
		Properties props = System.getProperties();
		String[] sysProps = new String[] {
				"java.runtime.version",
				"os.arch",
				"os.name",
				"os.version",
				"sun.arch.data.model",
				"java.library.path",
				"java.class.path"};
		// A property missing from the system properties appears as "null", through string
		// concatenation.
		for (String sysProp : sysProps)
			result.append("\n\t" + sysProp + ": " + props.getProperty(sysProp));
		return result.toString();
	}


	/**
	 * Builds the form's components and layout.
	 */
	private void $$$setupUI$$$() {
		// Lays out two grid rows: row 0 holds a split pane with the file list on the left and the
		// scrollable text pane on the right, and row 1 holds a spacer and the OK button.
		final JPanel panel;
		panel = new JPanel();
		contentPane = panel;
		panel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		panel.setPreferredSize(new Dimension(700, 600));
		final Container buttonsPanel;
		buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel.add(buttonsPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
		buttonsPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
		final Container okPanel;
		okPanel = new JPanel();
		okPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		buttonsPanel.add(okPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
		final JButton okButton;
		okButton = new JButton();
		buttonOK = okButton;
		okButton.setText("OK");
		okPanel.add(okButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
		final Container mainPanel;
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel.add(mainPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		final JSplitPane splitPane;
		splitPane = new JSplitPane();
		mainPanel.add(splitPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, new Dimension(200, 200), null));
		final JScrollPane filesScroll;
		filesScroll = new JScrollPane();
		filesScroll.setMinimumSize(new Dimension(150, 22));
		splitPane.setLeftComponent(filesScroll);
		final JList list;
		list = new JList();
		filesList = list;
		list.setMinimumSize(new Dimension(150, 0));
		list.setPreferredSize(new Dimension(150, 0));
		// Single selection, so getSelectedIndex gives the only selected file.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filesScroll.setViewportView(list);
		final JScrollPane logScroll;
		logScroll = new JScrollPane();
		txtOneLogScroll = logScroll;
		splitPane.setRightComponent(logScroll);
		final JTextPane textPane;
		textPane = new JTextPane();
		txtOneLog = textPane;
		textPane.setVerifyInputWhenFocusTarget(false);
		textPane.setMinimumSize(new Dimension(500, 25));
		// showLogFile sets the pane back to read-only on each load, so it is editable only until
		// the first file is shown.
		textPane.setEditable(true);
		textPane.setRequestFocusEnabled(true);
		textPane.setEnabled(true);
		textPane.putClientProperty("charset", "");
		logScroll.setViewportView(textPane);
	}

	/**
	 * Returns the root panel built by $$$setupUI$$$, the same panel used as the dialog's content
	 * pane.
	 */
	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}
}
