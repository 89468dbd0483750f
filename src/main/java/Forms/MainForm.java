package Forms;

import Forms.Subforms.ModalDialog;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.AutoUpdate;
import Utils.NetworkingUtils;
import Utils.StringUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import interfaces.IMainFormListener;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class MainForm extends ModalDialog implements IMainFormListener {

    private static Logger _logger = null;

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JProgressBar progressBar1;
    private String _btnRunInitCaption;
    private Icon _btnRunInitIcon;
    public JButton btnRun;
    private JButton btnExit;
    private JLabel lblAddedLabel;
    private JLabel lblAddedToGoogle;
    private JLabel lblUpdatedLabel;
    private JLabel lblUpdatedToGoogle;
    private JLabel lblDeletedLabel;
    private JLabel lblDeletedToGoogle;
    private JButton btnAbout;
    private JButton btnFullLog;
    public JLabel lblAddedToLotus;
    public JLabel lblUpdatedToLotus;
    public JLabel lblDeletedToLotus;
    public JTextField txtCurrentStep;
    public JPanel panelSyncStats;
    public JLabel lblAddedToGoogleCnt;
    public JLabel lblUpdatedToGoogleCnt;
    public JLabel lblDeletedToGoogleCnt;
    public JLabel addedLabel;
    public JPanel panelSyncStatsCnt;
    public JLabel lblDeletedToLotusCnt;
    public JLabel lblUpdatedToLotusCnt;
    public JLabel updatedLabel;
    public JLabel deletedLabel;
    public JLabel lblAddedToLotusCnt;
    public JButton btnSettings;
    public JButton btnLF;
    public JPanel panelSyncStats3;
    private boolean _synchAndExit;

    private int _countAddedToGoogle = 0;
    private int _countUpdatedToGoogle = 0;
    private int _countDeletedToGoogle = 0;

    private int _countAddedToLotus = 0;
    private int _countUpdatedToLotus = 0;
    private int _countDeletedToLotus = 0;

    private volatile String _errorHappened = null;
    private volatile boolean _autosyncEnabled = true;

    AutoSyncTimerListner _autoSyncTimerListner;
    private Timer _autoSyncTimer;
    private Date _autoSyncPrevStartTime;
    private TrayIcon _trayIcon;
    PopupMenu _popupTray;
    private HashMap<String, MenuItem> _menuItems;

    NeedExitTimerListner _needExitTimerListner;
    private Timer _needExitTimer;

    private int _countAddedToGoogleCnt;
    private int _countUpdatedToGoogleCnt;
    private int _countDeletedToGoogleCnt;

    private int _countAddedToLotusCnt;
    private int _countUpdatedToLotusCnt;
    private int _countDeletedToLotusCnt;

    private boolean _isWizardShown;

    UIManager.LookAndFeelInfo[] lafs;
    int click;

    private volatile Synchronizer _synchronizer;
    private volatile Thread _syncThread;


    public MainForm(String[] args, boolean synchAndExit) {
        super(null, "Main");
        _autoSyncTimerListner = new AutoSyncTimerListner();
        _autoSyncTimer = new Timer(30 * 1000, _autoSyncTimerListner);
        _trayIcon = null;
        _popupTray = null;
        _menuItems = new HashMap<String, MenuItem>();
        _needExitTimerListner = new NeedExitTimerListner();
        _needExitTimer = new Timer(1000, _needExitTimerListner);
        _countAddedToGoogleCnt = 0;
        _countUpdatedToGoogleCnt = 0;
        _countDeletedToGoogleCnt = 0;
        _countAddedToLotusCnt = 0;
        _countUpdatedToLotusCnt = 0;
        _countDeletedToLotusCnt = 0;
        _isWizardShown = false;
        lafs = UIManager.getInstalledLookAndFeels();
        click = 0;
        _synchronizer = null;
        _syncThread = null;

        $$$setupUI$$$();

        _canBeVisible = false;
        _synchAndExit = synchAndExit;
        Thread.currentThread().setName("ASM MainForm");

        _logger = getLogger();
        _needExitTimer.start();

        setTitle(AboutForm.printAndGetProductVersion(true));

        setEncryptionPassword();

        printDebugInfo();

        if (Settings.CurrentOS.get() == Settings.CurrentOS.System.WINDOWS) {
            loadIcons();
        } else if (Settings.CurrentOS.get() == Settings.CurrentOS.System.MAC) {
            loadIcons();
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AweSync.Mail");
        } else {
            loadIcons();
        }

        setContentPane(contentPane);
        getRootPane().setDefaultButton(btnRun);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addBordersToStatsPanel();

        btnRun.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainForm.this.Run("ASM ManualSync", false, e, Synchronizer.SyncInitiator.Button);
            }
        });

        btnExit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainForm.this.Exit();
            }
        });

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                MainForm.this.setVisible(false);
            }
        });

        btnAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainForm.this.showAboutForm(MainForm.this, MainForm.this.getSettings(), false);
            }
        });

        btnFullLog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainForm.this.openFullLogForm(e);
            }
        });

        loadMainDialogForm();

        btnSettings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainForm.this.showSettingsForm(e);
            }
        });

        btnLF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainForm.this.switchUI();
            }
        });
    }

    private static Logger getLogger() {
        if (_logger == null) {
            SettingsForm.configureLog4j();
            _logger = Logger.getLogger("mainlogger");
        }
        return _logger;
    }

    public void setCanBeVisible() {
        _canBeVisible = true;
    }


    private void switchUI() {
        UIManager.LookAndFeelInfo laf = lafs[click % lafs.length];
        click++;
        _logger.debug(laf.getName());
        btnLF.setText("Current L&F:" + laf.getName());
        try {
            UIManager.setLookAndFeel(laf.getClassName());
        } catch (Exception e) {
            _logger.debug(e);
        }
        SwingUtilities.updateComponentTreeUI(this);
    }

    private void printDebugInfo() {
        try {
            Settings settings = getSettings();
            _logger.debug(String.format("Network interface: \"%s\". AutoSync: %s",
                StringUtils.implode(NetworkingUtils.getInterfaces(), "; "),
                !settings.getAutoSync() ? "No." : String.valueOf(settings.getAutoSyncInterval()) + " min."));
        }
        catch(Throwable ex) {
            _logger.warn(StringUtils.getErrorMessage(ex), ex);
        }
    }

    private void addBordersToStatsPanel() {
    }

    // Stores the settings encryption password as a system property, assembled piecewise
    private void setEncryptionPassword() {
        try {
            if (!(("g").equals("f"))) throw new InternalError();
        } catch (VirtualMachineError ex) {
            Properties sysprops = System.getProperties();
            StringBuilder tmp1 = new StringBuilder("A");
            StringBuilder tmp2 = new StringBuilder("[");
            try {
                if (!(("b").equals("v")))
                    tmp1.append("pp");
                tmp2.append("htym");
            } finally {
                try {
                    tmp1.append("lication.Sy");
                    tmp2.append("rfr");
                } finally {
                    sysprops.setProperty(tmp1.toString() + "sIn" + "fo",
                        tmp2.toString() + "fznj");
                }
            }
        }
    }

    private void openFullLogForm(ActionEvent e) {
        try {
            _autosyncEnabled = false;
            enableButtons(false, false);
            LogViewerForm dialog = new LogViewerForm(MainForm.this, this.getSettings());
            setDialog(dialog);
            dialog.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            dialog.setSize((int) (screenSize.getWidth() * 0.8), (int) (screenSize.getHeight() * 0.8));
            dialog.setLocation((int) (screenSize.getWidth() / 10), (int) (screenSize.getHeight() / 10));
            dialog.setVisible(true);
        } catch (Exception ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
        } finally {
            MainForm.this.setDialog(null);
            _autosyncEnabled = true;
            enableButtons(true, false);
        }
    }

    public Settings getSettings() {
        Settings settings = null;
        try {
            settings = new Settings();
        } catch (Exception ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
            JOptionPane.showMessageDialog(null, "Error: " + StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
        }
        return settings;
    }

    private void loadMainDialogForm() {

        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                Settings settings = MainForm.this.getSettings();
                if (settings != null) {

                    if (settings.isNewSettings())
                        MainForm.this.showSettingsForm(null);
                    else {
                        boolean isTrial = settings.isTrial();
                        boolean isLicenseExpired = !isTrial && new Date().getTime() > settings.getLicenseUntilDate().getTime();
                        if ((isTrial || isLicenseExpired) && !_isWizardShown)
                            showAboutForm(MainForm.this, settings, true);
                    }
                }
            }
        });

        _autoSyncTimer.start();
    }

    private void showAboutForm(Component parentComp, Settings settings, boolean delayOneExpired) {
        if (settings == null) {
            try {
                settings = new Settings();
            } catch (Throwable ex) {
                _logger.error(StringUtils.getErrorMessage(ex), ex);
                JOptionPane.showMessageDialog(parentComp, StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        try {
            _autosyncEnabled = false;
            enableButtons(false, false);
            AboutForm dialog = new AboutForm(this, settings, delayOneExpired);
            setDialog(dialog);
            dialog.setLocationRelativeTo(this);
            dialog.pack();
            dialog.setVisible(true);
        } catch (Exception ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
        } finally {
            MainForm.this.setDialog(null);
            _autosyncEnabled = true;
            enableButtons(true, false);
        }
    }

    private void checkForUpdate(boolean isManualCheck) {
        if (isDialogSet())
            return;

        try {
            Settings settings = MainForm.this.getSettings();
            _autosyncEnabled = false;
            enableButtons(false, false);
            if (AutoUpdate.checkForUpdate(this, isManualCheck, settings, settings)) {
                settings.save();
            }
        } catch (Exception ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
        } finally {
            _autosyncEnabled = true;
            enableButtons(true, false);
        }
    }

    private void showEmailsRestoreForm(Window parentComp, Settings settings, RestoreForm.RestoreType restoreType, ActionEvent e) {
        RestoreForm dialog = null;
        try {
            _autosyncEnabled = false;
            enableButtons(false, false);

            dialog = new RestoreForm(parentComp, settings, restoreType);
            setDialog(dialog);
            dialog.setLocationRelativeTo(this);
            dialog.pack();
            dialog.setVisible(true);
        } catch (Exception ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
        } finally {
            if (dialog != null)
                dialog.dispose();
            MainForm.this.setDialog(null);
            _autosyncEnabled = true;
            enableButtons(true, false);
        }
    }

    private void Run(String threadName, boolean isAutoSync, final ActionEvent actionEvent, Synchronizer.SyncInitiator syncInitiator) {
        Thread.currentThread().setName(threadName);
        enableButtons(false, true);
        if (this._syncThread != null || this._synchronizer != null) {
            cancelSynchronization();
            return;
        }

        _btnRunInitCaption = btnRun.getText();
        btnRun.setText("Cancel");

        _btnRunInitIcon = btnRun.getIcon();

        Image img = null;
        try {
            img = ImageIO.read(getClass().getResource("/res/cancel.png"));
        } catch (IOException e) {
            _logger.warn("Can't read image. Error: " + StringUtils.getErrorMessage(e), e);
        }

        try {
            ImageIcon icon = new ImageIcon(img);
            btnRun.setIcon(icon);
        } catch (NullPointerException ex) {
            _logger.warn("Can't find icon to set it to the tray.", ex);
        }

        eventSetCurrentStep(IMainFormListener.SyncStatus.PREPARING);
        initLabels();
        initContLabels();
        try {
            _synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, syncInitiator, this);
            _synchronizer.addEventListener(this);
            _syncThread = new Thread(_synchronizer);
        } catch (Exception e) {
            _logger.error(StringUtils.getErrorMessage(e), e);
            if (!isAutoSync)
                JOptionPane.showMessageDialog(this, "Error: " + StringUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
            eventSyncCompleted(IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR);
            return;
        }
        _syncThread.start();
    }

    private void cancelSynchronization() {
        // The sync thread clears the fields when it ends, so the canceller works on these copies.
        final Synchronizer synchronizer = _synchronizer;
        final Thread syncThread = _syncThread;
        if (syncThread == null || synchronizer == null) return;

        btnRun.setEnabled(false);
        Thread cancelThread = new Thread(new Runnable() {

            @Override
            public void run() {
                MainForm.this.eventSetCurrentStep(IMainFormListener.SyncStatus.CANCELLING);
                try {
                    synchronizer.cancelSynchronizatin();
                    syncThread.join();
                } catch (InterruptedException e) {
                    _logger.error(StringUtils.getErrorMessage(e), e);
                } finally {
                    if (_errorHappened != null) _errorHappened = null;
                    btnRun.setEnabled(true);
                    MainForm.this.eventSyncCompleted(IMainFormListener.SyncStatus.CANCELLED);
                }
            }
        }, "ASM Canceller");
        cancelThread.start();
    }

    private void showSettingsForm(ActionEvent actionEvent) {
        try {
            _autosyncEnabled = false;

            enableButtons(false, false);

            SettingsForm dialog = new SettingsForm(MainForm.this);
            setDialog(dialog);
            dialog.setLocationRelativeTo(this);
            dialog.pack();
            correctLocation(dialog);
            dialog.setVisible(true);

        } catch (Throwable ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
            JOptionPane.showMessageDialog(MainForm.this, StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE, null);
        } finally {
            MainForm.this.setDialog(null);
            _autosyncEnabled = true;
            enableButtons(true, false);
        }
    }

    private static void correctLocation(Container dialog) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Point location = dialog.getLocation();
        Dimension size = dialog.getSize();
        double locX = location.getX();
        double locY = location.getY();
        if (locX + size.getWidth() > screenSize.getWidth() * 0.93)
            locX = screenSize.getWidth() * 0.93 - size.getWidth();
        if (locX < 50)
            locX = 50;
        if (locY + size.getHeight() > screenSize.getHeight() * 0.93)
            locY = screenSize.getHeight() * 0.93 - size.getHeight();
        if (locY < 50)
            locY = 50;
        dialog.setLocation((int) locX, (int) locY);
    }

    private void initLabels() {
        _countDeletedToLotus = 0;
        _countUpdatedToLotus = 0;
        _countAddedToLotus = 0;
        _countDeletedToGoogle = 0;
        _countUpdatedToGoogle = 0;
        _countAddedToGoogle = 0;

        lblAddedToGoogle.setText("0");
        lblUpdatedToGoogle.setText("0");
        lblDeletedToGoogle.setText("0");

        lblUpdatedToLotus.setText("0");
        lblDeletedToLotus.setText("0");
    }

    private void Exit() {
        Thread.currentThread().setName("ASM ExitThread");

        _logger.info("Program closed.");

        cancelSynchronization();

        this.dispose();
        System.exit(0);
    }

    void loadIcons() {
        ArrayList<Image> appImages = SettingsForm.getFormIcons();
        try {
            this.setIconImages(appImages);
        } catch (Exception e) {
            _logger.error(e);
        }
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            Dimension trayIconSize = tray.getTrayIconSize();
            int width = (int) trayIconSize.getWidth();
            int index = 0;
            if (width > 16 && width <= 20) {
                index = 1;
            } else if (width > 20 && width <= 24) {
                index = 2;
            } else if (width > 24 && width <= 32) {
                index = 3;
            } else if (width > 32 && width <= 48) {
                index = 4;
            } else if (width > 48 && width <= 64) {
                index = 5;
            } else if (width > 64) {
                index = 6;
            }
            Image image = appImages.get(index);
            MouseListener ml = new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {

                }

                @Override
                public void mouseEntered(MouseEvent e) {

                }

                @Override
                public void mouseExited(MouseEvent e) {

                }

                @Override
                public void mousePressed(MouseEvent e) {
                    boolean rightClick = e.isMetaDown();
                    if (!rightClick)
                        MainForm.this.setVisible(true);
                }

                @Override
                public void mouseReleased(MouseEvent e) {

                }
            };

            _menuItems = new HashMap<String, MenuItem>();

            _popupTray = new PopupMenu();
            final MenuItem syncNow = new MenuItem("Sync Now!");
            syncNow.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.Run("ASM ManualSyncTray", false, e, Synchronizer.SyncInitiator.TrayItem);
                }
            });
            _popupTray.add(syncNow);
            _menuItems.put("Sync Now!", syncNow);

            MenuItem settingsMenu = new MenuItem("Settings");
            settingsMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.showSettingsForm(e);
                }
            });
            _popupTray.add(settingsMenu);
            _menuItems.put("Settings", settingsMenu);

            MenuItem fullLog = new MenuItem("Full Log");
            fullLog.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.openFullLogForm(e);
                }
            });
            _popupTray.add(fullLog);
            _menuItems.put("Full Log", fullLog);

            MenuItem checkForUpdate = new MenuItem("Check for Update");
            checkForUpdate.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.checkForUpdate(true);
                }
            });
            _popupTray.add(checkForUpdate);
            _menuItems.put("Check for Update", checkForUpdate);

            MenuItem about = new MenuItem("About");
            about.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showAboutForm(MainForm.this, MainForm.this.getSettings(), false);
                }
            });
            _popupTray.add(about);
            _menuItems.put("About", about);

            MenuItem restoreLotus = new MenuItem("Restore IBM Notes Emails");
            restoreLotus.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.showEmailsRestoreForm(MainForm.this, MainForm.this.getSettings(), RestoreForm.RestoreType.Lotus, e);
                }
            });
            _popupTray.addSeparator();
            _popupTray.add(restoreLotus);
            _menuItems.put("RestoreLotus", restoreLotus);

            MenuItem restoreGoogle = new MenuItem("Restore Google Emails");
            restoreGoogle.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.showEmailsRestoreForm(MainForm.this, MainForm.this.getSettings(), RestoreForm.RestoreType.Google, e);
                }
            });
            _popupTray.add(restoreGoogle);
            _menuItems.put("RestoreGoogle", restoreGoogle);

            MenuItem restoreCont = new MenuItem("Restore Contacts");
            restoreCont.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.showEmailsRestoreForm(MainForm.this, MainForm.this.getSettings(), RestoreForm.RestoreType.Cont, e);
                }
            });
            _popupTray.addSeparator();
            _popupTray.add(restoreCont);
            _menuItems.put("RestoreContacts", restoreCont);

            _popupTray.addSeparator();
            MenuItem exit = new MenuItem("Exit");
            exit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainForm.this.Exit();
                }
            });
            _popupTray.add(exit);
            _menuItems.put("Exit", exit);

            _trayIcon = new TrayIcon(image, "Awesync.Mail", _popupTray);
            try {
                SystemTray.getSystemTray().add(_trayIcon);
                _trayIcon.addMouseListener(ml);
            } catch (AWTException e) {
                System.out.println("System Tray unsupported!");
            }
        }
    }

    private void showTrayErrorMessage(String msg) {
        if (_trayIcon != null) {
            _trayIcon.displayMessage("Awesync.Mail", msg, TrayIcon.MessageType.ERROR);
        }
    }

    private void showTrayWarningMessage(String msg) {
        if (_trayIcon != null) {
            _trayIcon.displayMessage("Awesync.Mail", msg, TrayIcon.MessageType.WARNING);
        }
    }

    @Override
    public void eventUpdateProgress(int progressValue) {
        try {
            progressBar1.setValue(progressValue);
        } catch (Throwable ex) {
            _logger.warn("Error in MainForm.eventUpdateProgress: " + StringUtils.getErrorMessage(ex), ex);
        }
    }

    @Override
    public void eventSetCurrentStep(IMainFormListener.SyncStatus status) {

        if (status.equals(SyncStatus.MAILS_CONVERSION)) {
            txtCurrentStep.setText("Step 0 (only once): Initial conversion of the old database to GMail API format...");
        } else if (status.equals(SyncStatus.PREPARING)) {
            txtCurrentStep.setText("Step 1 of 4: Preparing to synchronize...");
        } else if (status.equals(SyncStatus.SYNCHRONIZING)) {
            txtCurrentStep.setText("Step 2 of 4: Synchronizing emails...");
        } else if (status.equals(SyncStatus.SYNC_BY_REFS)) {
            txtCurrentStep.setText("Step 3 of 4: Synchronizing folders...");
        } else if (status.equals(SyncStatus.SYNC_WAIT_REMAININGS)) {
            txtCurrentStep.setText("Step 4 of 4: Processing remaining emails...");
        } else if (status.equals(SyncStatus.COMPLETED_WITH_ERROR)) {
            txtCurrentStep.setText("Complete with error.");
        } else if (status.equals(SyncStatus.CANCELLING)) {
            txtCurrentStep.setText("Synchronization cancelling...");
        } else if (status.equals(SyncStatus.CANCELLED)) {
            txtCurrentStep.setText("Synchronization cancelled.");
        } else if (status.equals(SyncStatus.TRIAL_EXCEPTION)) {
            txtCurrentStep.setText("Trial period expired.");
        } else if (status.equals(SyncStatus.LICENSE_EXPIRED_EXCEPTION)) {
            txtCurrentStep.setText("Product key expired.");
        } else if (status.equals(SyncStatus.GOOGLE_IS_BUSY_SUSPEND)) {
            txtCurrentStep.setText("Google server is too busy, will sync later...");
        } else if (status.equals(SyncStatus.SEARCHING_UNPR_CONTACTS)) {
            txtCurrentStep.setText("Searching for unprocessed contacts...");
        } else if (status.equals(SyncStatus.PROCESSING_CONTACTS)) {
            txtCurrentStep.setText("Processing unprocessed contacts...");
        } else if (status.equals(SyncStatus.CONT_SYNCHRONIZING)) {
            txtCurrentStep.setText("Starting contacts synchronization...");
        } else {
            txtCurrentStep.setText("Synchronization complete.");
        }
    }

    public void enableButtons(boolean enable, boolean isSync) {
        boolean isSyncingNow = _synchronizer != null;
        if (isSyncingNow && enable) {
            enable = false;
            isSync = true;
        }
        btnSettings.setEnabled(enable);
        btnAbout.setEnabled(enable);
        btnFullLog.setEnabled(enable || isSync);

        for (Map.Entry<String, MenuItem> items : _menuItems.entrySet()) {
            if (!items.getKey().equalsIgnoreCase("Exit")) {
                boolean isFullLog = items.getKey().equalsIgnoreCase("Full Log");
                items.getValue().setEnabled(enable || (isFullLog && isSync));
            }
        }
    }

    @Override
    public void eventSyncCompleted(final IMainFormListener.SyncStatus status) {
        eventSetCurrentStep(status);
        eventUpdateProgress(0);
        eventCleanSynchronizer();
        btnRun.setText(_btnRunInitCaption);
        btnRun.setIcon(_btnRunInitIcon);
        enableButtons(true, false);
    }

    @Override
    public void eventCleanSynchronizer() {
        _autoSyncPrevStartTime = new Date();

        _synchronizer = null;
        _syncThread = null;
        if (_synchAndExit)
            Exit();
    }

    @Override
    public void eventSyncStarted() {
        _errorHappened = null;
    }

    @Override
    public synchronized void eventErrorHappened(String errorMsg) {
        _errorHappened = errorMsg;
    }

    @Override
    public void eventShowErrorIfExist() {
        if (_errorHappened != null && _errorHappened.trim().length() > 0) {
            this.showTrayErrorMessage(_errorHappened);
        }
    }

    @Override
    public void eventShowWarning(String warnMsg) {
        if (warnMsg != null && warnMsg.trim().length() > 0) {
            this.showTrayWarningMessage(warnMsg);
        }
    }

    @Override
    public void eventGoogleUpdateAddedCount() {
        synchronized (MainForm.this) {
            lblAddedToGoogle.setText(Integer.toString(++_countAddedToGoogle));
        }
    }

    @Override
    public void eventGoogleUpdateUpdatedCount() {
        synchronized (MainForm.this) {
            lblUpdatedToGoogle.setText(Integer.toString(++_countUpdatedToGoogle));
        }
    }

    @Override
    public void eventGoogleUpdateDeletedCount() {
        synchronized (MainForm.this) {
            lblDeletedToGoogle.setText(Integer.toString(++_countDeletedToGoogle));
        }
    }

    @Override
    public void eventLotusUpdateAddedCount() {
        synchronized (MainForm.this) {
        }
    }

    @Override
    public void eventLotusUpdateUpdatedCount() {
        synchronized (MainForm.this) {
            lblUpdatedToLotus.setText(Integer.toString(++_countUpdatedToLotus));
        }
    }

    @Override
    public void eventLotusUpdateDeletedCount() {
        synchronized (MainForm.this) {
            lblDeletedToLotus.setText(Integer.toString(++_countDeletedToLotus));
        }
    }

    public void setWizardWindow(Window dialog) {
        _isWizardShown = true;
        this.setDialog(dialog);
    }

    private class AutoSyncTimerListner implements ActionListener {
        private volatile boolean _isRunning = false;
        private volatile boolean _isUpdateChecking = false;
        private volatile boolean _isStartUpdateChecked = false;

        @Override
        public void actionPerformed(ActionEvent e) {
            Thread.currentThread().setName("ASM AutoSync");

            // ensure single instance is running
            if (_isRunning || MainForm.this.isDialogSet()) return;
            _isRunning = true;

            Settings settings = null;
            try {
                settings = MainForm.this.getSettings();

                if (_autoSyncPrevStartTime == null) _autoSyncPrevStartTime = Settings.MinDate;

                // start a sync when auto sync is on (or sync-and-exit mode) and the interval has passed
                if ((settings.getAutoSync() || _synchAndExit)
                        && _synchronizer == null
                        && _autosyncEnabled
                        && (new Date().getTime() - _autoSyncPrevStartTime.getTime()) >
                        settings.getAutoSyncInterval() * 60L * 1000L)
                    MainForm.this.Run(Thread.currentThread().getName(), true, e, Synchronizer.SyncInitiator.Auto);
            } catch (Exception ex) {
                _logger.error(StringUtils.getErrorMessage(ex), ex);
            } finally {
                _isRunning = false;
            }

            try {
                // ensure update check - is not running
                if (settings != null && !_isUpdateChecking &&
                        (   // check at start of the program, or each 24 hours
                                (settings.getCheckForUpdateWhenStarted() && !_isStartUpdateChecked) ||
                                        (settings.getCheckForUpdateDaily() && new Date().getTime() - settings.getCheckUpdateLast().getTime() >= 24 * 3600 * 1000L))
                        ) {
                    _isUpdateChecking = true;
                    _isStartUpdateChecked = true;

                    MainForm.this.checkForUpdate(false);
                }
            } finally {
                _isUpdateChecking = false;
            }
        }
    }

    private class NeedExitTimerListner implements ActionListener {

        String directoryPath;

        NeedExitTimerListner() {
            directoryPath = Settings.getDataDirectoryPath();
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            File exitFile = new File(directoryPath, "exit.txt");
            if (!exitFile.exists()) return;

            try {
                // ignore the file, if it older than 1 minute
                if (new Date().getTime() - exitFile.lastModified() > 1 * 60 * 1000)
                    return;

                _logger.debug("Exit from program based on \"exit.txt\" file.");
            }
            // kill the file in any situation
            finally {
                exitFile.delete();
            }
            MainForm.this.Exit();
        }
    }

    public static boolean lockInstance(final String[] args) {
        try {
            final String directoryPath = Settings.getDataDirectoryPath();

            boolean needExit = (args != null && Arrays.asList(args).contains("-exit"));
            if (needExit) {
                Logger logger = MainForm.getLogger();
                logger.info("Trying to stop another instance.");
                File exitFile = new File(directoryPath, "exit.txt");
                FileOutputStream exitFileOut = new FileOutputStream(exitFile);
                exitFileOut.write("Need exit".getBytes());
                exitFileOut.close();

                Date timer = new Date();
                while (exitFile.exists()) {
                    if ((new Date().getTime() - timer.getTime()) > 5000) {
                        try {
                            exitFile.delete();
                            return false;
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    Thread.sleep(500);
                }

                return false;
            }

            final String lockFile = directoryPath + "lock.txt";
            try {
                final File file = new File(lockFile);
                final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                final FileLock fileLock = randomAccessFile.getChannel().tryLock();
                if (fileLock != null) {
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public void run() {
                            try {
                                fileLock.release();
                                randomAccessFile.close();
                                file.delete();
                            } catch (Exception e) {
                                MainForm.getLogger().error("Unable to remove lock file: " + lockFile, e);
                            }
                        }
                    });
                    return true;
                }
                MainForm.getLogger().error("Another instance of this application is already running, exiting.");
            } catch (Exception e) {
                MainForm.getLogger().error("Unable to create and/or lock file: " + lockFile, e);
                return true;
            }
        } catch (Exception ex) {
            getLogger().warn(StringUtils.getErrorMessage(ex), ex);
        }

        return false;
    }

    private void initContLabels() {
        _countDeletedToLotusCnt = 0;
        _countUpdatedToLotusCnt = 0;
        _countAddedToLotusCnt = 0;
        _countDeletedToGoogleCnt = 0;
        _countUpdatedToGoogleCnt = 0;
        _countAddedToGoogleCnt = 0;
        lblAddedToGoogleCnt.setText("0");
        lblUpdatedToGoogleCnt.setText("0");
        lblDeletedToGoogleCnt.setText("0");
        lblAddedToLotusCnt.setText("0");
        lblUpdatedToLotusCnt.setText("0");
        lblDeletedToLotusCnt.setText("0");
    }

    public void disableDialogWindow() {
        try {
            setDialog(null);
        } catch (Throwable ex) {

        }
    }

    @Override
    public void eventContGoogleUpdateAddedCount() {
        synchronized (MainForm.this) {
            lblAddedToGoogleCnt.setText(Integer.toString(++_countAddedToGoogleCnt));
        }
    }

    @Override
    public void eventContGoogleUpdateUpdatedCount() {
        synchronized (MainForm.this) {
            lblUpdatedToGoogleCnt.setText(Integer.toString(++_countUpdatedToGoogleCnt));
        }
    }

    @Override
    public void eventContGoogleUpdateDeletedCount() {
        synchronized (MainForm.this) {
            lblDeletedToGoogleCnt.setText(Integer.toString(++_countDeletedToGoogleCnt));
        }
    }

    @Override
    public void eventContLotusUpdateAddedCount() {
        synchronized (MainForm.this) {
            lblAddedToLotusCnt.setText(Integer.toString(++_countAddedToLotusCnt));
        }
    }

    @Override
    public void eventContLotusUpdateUpdatedCount() {
        synchronized (MainForm.this) {
            lblUpdatedToLotusCnt.setText(Integer.toString(++_countUpdatedToLotusCnt));
        }
    }

    @Override
    public void eventContLotusUpdateDeletedCount() {
        synchronized (MainForm.this) {
            lblDeletedToLotusCnt.setText(Integer.toString(++_countDeletedToLotusCnt));
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        contentPane = panel1;
        panel1.setMinimumSize(new Dimension(580, 10));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        progressBar1 = new JProgressBar();
        panel3.add(progressBar1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panelSyncStats = new JPanel();
        panelSyncStats.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
        panelSyncStats.setAlignmentX(0.0f);
        panel3.add(panelSyncStats, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panelSyncStats.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator1 = new JSeparator();
        panel4.add(separator1, BorderLayout.SOUTH);
        final JSeparator separator2 = new JSeparator();
        separator2.setOrientation(1);
        panel4.add(separator2, BorderLayout.EAST);
        final JLabel label1 = new JLabel();
        label1.setText("Messages");
        label1.setHorizontalAlignment(0);
        Font label1Font = this.$$$getFont$$$(null, -1, -1, label1.getFont());
        if (label1Font != null) label1.setFont(label1Font);
        panel4.add(label1, BorderLayout.CENTER);
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator3 = new JSeparator();
        panel5.add(separator3, BorderLayout.SOUTH);
        final JSeparator separator4 = new JSeparator();
        separator4.setOrientation(1);
        panel5.add(separator4, BorderLayout.EAST);
        final JLabel label2 = new JLabel();
        label2.setText("IBM Notes");
        label2.setHorizontalAlignment(0);
        Font label2Font = this.$$$getFont$$$(null, -1, -1, label2.getFont());
        if (label2Font != null) label2.setFont(label2Font);
        panel5.add(label2, BorderLayout.CENTER);
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel6, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator5 = new JSeparator();
        separator5.setOrientation(1);
        panel6.add(separator5, BorderLayout.EAST);
        final JLabel label3 = new JLabel();
        label3.setText("Google");
        label3.setHorizontalAlignment(0);
        Font label3Font = this.$$$getFont$$$(null, -1, -1, label3.getFont());
        if (label3Font != null) label3.setFont(label3Font);
        panel6.add(label3, BorderLayout.CENTER);
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel7, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator6 = new JSeparator();
        panel7.add(separator6, BorderLayout.SOUTH);
        final JSeparator separator7 = new JSeparator();
        separator7.setOrientation(1);
        panel7.add(separator7, BorderLayout.EAST);
        lblAddedLabel = new JLabel();
        lblAddedLabel.setText("Added");
        lblAddedLabel.setHorizontalAlignment(0);
        panel7.add(lblAddedLabel, BorderLayout.CENTER);
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel8, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator8 = new JSeparator();
        panel8.add(separator8, BorderLayout.SOUTH);
        final JSeparator separator9 = new JSeparator();
        separator9.setOrientation(1);
        panel8.add(separator9, BorderLayout.EAST);
        lblAddedToLotus = new JLabel();
        lblAddedToLotus.setText("-");
        lblAddedToLotus.setHorizontalAlignment(0);
        lblAddedToLotus.setEnabled(false);
        panel8.add(lblAddedToLotus, BorderLayout.CENTER);
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel9, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator10 = new JSeparator();
        separator10.setOrientation(1);
        panel9.add(separator10, BorderLayout.EAST);
        lblAddedToGoogle = new JLabel();
        lblAddedToGoogle.setText("0");
        lblAddedToGoogle.setHorizontalAlignment(0);
        panel9.add(lblAddedToGoogle, BorderLayout.CENTER);
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel10, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator11 = new JSeparator();
        panel10.add(separator11, BorderLayout.SOUTH);
        final JSeparator separator12 = new JSeparator();
        separator12.setOrientation(1);
        panel10.add(separator12, BorderLayout.EAST);
        lblUpdatedLabel = new JLabel();
        lblUpdatedLabel.setText("Updated");
        lblUpdatedLabel.setHorizontalAlignment(0);
        lblUpdatedLabel.setVisible(true);
        panel10.add(lblUpdatedLabel, BorderLayout.CENTER);
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel11, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator13 = new JSeparator();
        panel11.add(separator13, BorderLayout.SOUTH);
        final JSeparator separator14 = new JSeparator();
        separator14.setOrientation(1);
        panel11.add(separator14, BorderLayout.EAST);
        lblUpdatedToLotus = new JLabel();
        lblUpdatedToLotus.setText("0");
        lblUpdatedToLotus.setHorizontalAlignment(0);
        lblUpdatedToLotus.setVisible(true);
        panel11.add(lblUpdatedToLotus, BorderLayout.CENTER);
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new BorderLayout(0, 0));
        panelSyncStats.add(panel12, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator15 = new JSeparator();
        separator15.setOrientation(1);
        panel12.add(separator15, BorderLayout.EAST);
        lblUpdatedToGoogle = new JLabel();
        lblUpdatedToGoogle.setText("0");
        lblUpdatedToGoogle.setHorizontalAlignment(0);
        lblUpdatedToGoogle.setVisible(true);
        panel12.add(lblUpdatedToGoogle, BorderLayout.CENTER);
        final JPanel panel13 = new JPanel();
        panel13.setLayout(new BorderLayout(0, 2));
        panelSyncStats.add(panel13, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator16 = new JSeparator();
        panel13.add(separator16, BorderLayout.SOUTH);
        lblDeletedLabel = new JLabel();
        lblDeletedLabel.setText("Deleted");
        lblDeletedLabel.setHorizontalAlignment(0);
        panel13.add(lblDeletedLabel, BorderLayout.CENTER);
        final Spacer spacer1 = new Spacer();
        panel13.add(spacer1, BorderLayout.NORTH);
        final JPanel panel14 = new JPanel();
        panel14.setLayout(new BorderLayout(0, 2));
        panelSyncStats.add(panel14, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator17 = new JSeparator();
        panel14.add(separator17, BorderLayout.SOUTH);
        lblDeletedToLotus = new JLabel();
        lblDeletedToLotus.setText("0");
        lblDeletedToLotus.setHorizontalAlignment(0);
        panel14.add(lblDeletedToLotus, BorderLayout.CENTER);
        final Spacer spacer2 = new Spacer();
        panel14.add(spacer2, BorderLayout.NORTH);
        final JPanel panel15 = new JPanel();
        panel15.setLayout(new BorderLayout(0, 2));
        panelSyncStats.add(panel15, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        lblDeletedToGoogle = new JLabel();
        lblDeletedToGoogle.setText("0");
        lblDeletedToGoogle.setHorizontalAlignment(0);
        panel15.add(lblDeletedToGoogle, BorderLayout.CENTER);
        final Spacer spacer3 = new Spacer();
        panel15.add(spacer3, BorderLayout.SOUTH);
        final Spacer spacer4 = new Spacer();
        panel15.add(spacer4, BorderLayout.NORTH);
        panelSyncStatsCnt = new JPanel();
        panelSyncStatsCnt.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
        panelSyncStatsCnt.setAlignmentX(0.0f);
        panel3.add(panelSyncStatsCnt, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panelSyncStatsCnt.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel16 = new JPanel();
        panel16.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel16, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator18 = new JSeparator();
        panel16.add(separator18, BorderLayout.SOUTH);
        final JSeparator separator19 = new JSeparator();
        separator19.setOrientation(1);
        panel16.add(separator19, BorderLayout.EAST);
        final JLabel label4 = new JLabel();
        label4.setText("Contacts ");
        label4.setHorizontalAlignment(0);
        Font label4Font = this.$$$getFont$$$(null, -1, -1, label4.getFont());
        if (label4Font != null) label4.setFont(label4Font);
        panel16.add(label4, BorderLayout.CENTER);
        final JPanel panel17 = new JPanel();
        panel17.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel17, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator20 = new JSeparator();
        panel17.add(separator20, BorderLayout.SOUTH);
        final JSeparator separator21 = new JSeparator();
        separator21.setOrientation(1);
        panel17.add(separator21, BorderLayout.EAST);
        final JLabel label5 = new JLabel();
        label5.setText("IBM Notes");
        label5.setHorizontalAlignment(0);
        Font label5Font = this.$$$getFont$$$(null, -1, -1, label5.getFont());
        if (label5Font != null) label5.setFont(label5Font);
        panel17.add(label5, BorderLayout.CENTER);
        final JPanel panel18 = new JPanel();
        panel18.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel18, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator22 = new JSeparator();
        separator22.setOrientation(1);
        panel18.add(separator22, BorderLayout.EAST);
        final JLabel label6 = new JLabel();
        label6.setText("Google");
        label6.setHorizontalAlignment(0);
        Font label6Font = this.$$$getFont$$$(null, -1, -1, label6.getFont());
        if (label6Font != null) label6.setFont(label6Font);
        panel18.add(label6, BorderLayout.CENTER);
        final JPanel panel19 = new JPanel();
        panel19.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel19, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator23 = new JSeparator();
        panel19.add(separator23, BorderLayout.SOUTH);
        final JSeparator separator24 = new JSeparator();
        separator24.setOrientation(1);
        panel19.add(separator24, BorderLayout.EAST);
        addedLabel = new JLabel();
        addedLabel.setText("Added");
        addedLabel.setHorizontalAlignment(0);
        panel19.add(addedLabel, BorderLayout.CENTER);
        final JPanel panel20 = new JPanel();
        panel20.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel20, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator25 = new JSeparator();
        panel20.add(separator25, BorderLayout.SOUTH);
        final JSeparator separator26 = new JSeparator();
        separator26.setOrientation(1);
        panel20.add(separator26, BorderLayout.EAST);
        lblAddedToLotusCnt = new JLabel();
        lblAddedToLotusCnt.setText("0");
        lblAddedToLotusCnt.setHorizontalAlignment(0);
        lblAddedToLotusCnt.setVisible(true);
        panel20.add(lblAddedToLotusCnt, BorderLayout.CENTER);
        final JPanel panel21 = new JPanel();
        panel21.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel21, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator27 = new JSeparator();
        separator27.setOrientation(1);
        panel21.add(separator27, BorderLayout.EAST);
        lblAddedToGoogleCnt = new JLabel();
        lblAddedToGoogleCnt.setText("0");
        lblAddedToGoogleCnt.setHorizontalAlignment(0);
        panel21.add(lblAddedToGoogleCnt, BorderLayout.CENTER);
        final JPanel panel22 = new JPanel();
        panel22.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel22, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator28 = new JSeparator();
        panel22.add(separator28, BorderLayout.SOUTH);
        final JSeparator separator29 = new JSeparator();
        separator29.setOrientation(1);
        panel22.add(separator29, BorderLayout.EAST);
        updatedLabel = new JLabel();
        updatedLabel.setText("Updated");
        updatedLabel.setHorizontalAlignment(0);
        updatedLabel.setVisible(true);
        panel22.add(updatedLabel, BorderLayout.CENTER);
        final JPanel panel23 = new JPanel();
        panel23.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel23, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator30 = new JSeparator();
        panel23.add(separator30, BorderLayout.SOUTH);
        final JSeparator separator31 = new JSeparator();
        separator31.setOrientation(1);
        panel23.add(separator31, BorderLayout.EAST);
        lblUpdatedToLotusCnt = new JLabel();
        lblUpdatedToLotusCnt.setText("0");
        lblUpdatedToLotusCnt.setHorizontalAlignment(0);
        lblUpdatedToLotusCnt.setVisible(true);
        panel23.add(lblUpdatedToLotusCnt, BorderLayout.CENTER);
        final JPanel panel24 = new JPanel();
        panel24.setLayout(new BorderLayout(0, 0));
        panelSyncStatsCnt.add(panel24, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator32 = new JSeparator();
        separator32.setOrientation(1);
        panel24.add(separator32, BorderLayout.EAST);
        lblUpdatedToGoogleCnt = new JLabel();
        lblUpdatedToGoogleCnt.setText("0");
        lblUpdatedToGoogleCnt.setHorizontalAlignment(0);
        lblUpdatedToGoogleCnt.setVisible(true);
        panel24.add(lblUpdatedToGoogleCnt, BorderLayout.CENTER);
        final JPanel panel25 = new JPanel();
        panel25.setLayout(new BorderLayout(0, 2));
        panelSyncStatsCnt.add(panel25, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator33 = new JSeparator();
        panel25.add(separator33, BorderLayout.SOUTH);
        deletedLabel = new JLabel();
        deletedLabel.setText("Deleted");
        deletedLabel.setHorizontalAlignment(0);
        panel25.add(deletedLabel, BorderLayout.CENTER);
        final Spacer spacer5 = new Spacer();
        panel25.add(spacer5, BorderLayout.NORTH);
        final JPanel panel26 = new JPanel();
        panel26.setLayout(new BorderLayout(0, 2));
        panelSyncStatsCnt.add(panel26, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator34 = new JSeparator();
        panel26.add(separator34, BorderLayout.SOUTH);
        lblDeletedToLotusCnt = new JLabel();
        lblDeletedToLotusCnt.setText("0");
        lblDeletedToLotusCnt.setHorizontalAlignment(0);
        panel26.add(lblDeletedToLotusCnt, BorderLayout.CENTER);
        final Spacer spacer6 = new Spacer();
        panel26.add(spacer6, BorderLayout.NORTH);
        final JPanel panel27 = new JPanel();
        panel27.setLayout(new BorderLayout(0, 2));
        panelSyncStatsCnt.add(panel27, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        lblDeletedToGoogleCnt = new JLabel();
        lblDeletedToGoogleCnt.setText("0");
        lblDeletedToGoogleCnt.setHorizontalAlignment(0);
        panel27.add(lblDeletedToGoogleCnt, BorderLayout.CENTER);
        final Spacer spacer7 = new Spacer();
        panel27.add(spacer7, BorderLayout.SOUTH);
        final Spacer spacer8 = new Spacer();
        panel27.add(spacer8, BorderLayout.NORTH);
        final JPanel panel28 = new JPanel();
        panel28.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.add(panel28, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        btnAbout = new JButton();
        btnAbout.setText("About...");
        btnAbout.setMnemonic('A');
        btnAbout.setDisplayedMnemonicIndex(0);
        panel28.add(btnAbout, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer9 = new Spacer();
        panel28.add(spacer9, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        btnFullLog = new JButton();
        btnFullLog.setText("Full Log");
        btnFullLog.setMnemonic('F');
        btnFullLog.setDisplayedMnemonicIndex(0);
        panel28.add(btnFullLog, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        txtCurrentStep = new JTextField();
        txtCurrentStep.setText("Idle");
        txtCurrentStep.setForeground(SystemColor.textText);
        txtCurrentStep.setHorizontalAlignment(2);
        txtCurrentStep.setBackground(UIManager.getColor("Label.background"));
        txtCurrentStep.setEditable(false);
        txtCurrentStep.setAutoscrolls(false);
        panel3.add(txtCurrentStep, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer10 = new Spacer();
        panel3.add(spacer10, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 0, new Dimension(-1, 2), new Dimension(-1, 2), new Dimension(-1, 2)));
        final JPanel panel29 = new JPanel();
        panel29.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.add(panel29, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        btnRun = new JButton();
        btnRun.setHorizontalTextPosition(11);
        btnRun.setVerticalAlignment(3);
        btnRun.setHorizontalAlignment(2);
        btnRun.setText("Sync Now!");
        btnRun.setMnemonic('N');
        btnRun.setDisplayedMnemonicIndex(5);
        btnRun.setIcon(new ImageIcon(getClass().getResource("/res/sync.png")));
        panel29.add(btnRun, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(120, -1), new Dimension(120, -1), null));
        btnExit = new JButton();
        btnExit.setText("Exit");
        btnExit.setMnemonic('E');
        btnExit.setDisplayedMnemonicIndex(0);
        panel29.add(btnExit, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer11 = new Spacer();
        panel29.add(spacer11, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null));
        btnSettings = new JButton();
        btnSettings.setVerticalTextPosition(0);
        btnSettings.setVerticalAlignment(3);
        btnSettings.setHorizontalAlignment(2);
        btnSettings.setText("Settings");
        btnSettings.setMnemonic('S');
        btnSettings.setDisplayedMnemonicIndex(0);
        btnSettings.setIcon(new ImageIcon(getClass().getResource("/res/configure.png")));
        panel29.add(btnSettings, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        btnLF = new JButton();
        btnLF.setVisible(false);
        btnLF.setText("Cycle LF (debug)");
        btnLF.setMnemonic('F');
        btnLF.setDisplayedMnemonicIndex(7);
        panel29.add(btnLF, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
