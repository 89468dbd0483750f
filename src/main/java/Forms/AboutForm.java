/*
 * Builds the modal About dialog. It shows the title and version from the jar manifest, the current
 * licence description and activation code, and a product key field. Each edit of the key re-runs
 * the offline key check, which turns Activate on or off. A successful SettingsForm.activate call
 * re-reads the licence fields. When the form is opened with delayOneExpired for an expired
 * licence, a one-second Swing timer counts the Close button down from EXPIRED_CLOSE_DELAY, and
 * onCancel will not dispose the form while that timer exists.
 */
package Forms;

import Forms.Subforms.ModalDialog;

import Syncronization.Settings.Settings;

import Utils.License.License;
import Utils.StringUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.jar.Attributes;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Shows the product version and the licence state, with the product key field, "Activate" and
 * "Buy Now". Opened by the About buttons and, at start, for a trial or an expired licence.
 */
public class AboutForm extends ModalDialog {
	/**
	 * Shared "mainlogger" logger; printAndGetProductVersion writes the product line to it when
	 * asked.
	 */
	private static Logger _logger = Logger.getLogger("mainlogger");

	/**
	 * Seconds the Close button stays disabled when the form is opened at start for an expired
	 * licence.
	 */
	private static final int EXPIRED_CLOSE_DELAY = 5;

	private JPanel contentPane;
	private JButton buttonOK;
	private JButton btnActivate;
	private JButton btnBuy;
	private JLabel lblProduct;
	private JLabel lblActivationDescription;
	/**
	 * Read-only; filled from SettingsForm.getActivationCode by refreshLicenseFields.
	 */
	private JTextField txtActivationCode;
	/**
	 * Its document listener keeps btnActivate in step with the offline key check.
	 */
	private JTextField txtSerialKey;

	/**
	 * Licence state that the description and activation code are read from; it is also passed to
	 * SettingsForm.activate.
	 */
	private Settings _settings;
	/**
	 * Non-null only while the Close countdown runs; onCancel tests it to keep the form open.
	 */
	private Timer _closeDelayTimer;
	/**
	 * Seconds still shown on the Close button, counted down by the timer.
	 */
	private int _closeDelayLeft;

	/**
	 * @param delayOneExpired opened at start: when the trial or licence has expired, the form can be
	 *                        closed only after a few seconds.
	 */
	public AboutForm(Window parentForm, Settings settings, boolean delayOneExpired) {
		super(parentForm, "About");
		_settings = settings;

		// Must run before anything below uses contentPane, the buttons or the text fields, because
		// it creates them.
		$$$setupUI$$$();

		setContentPane(contentPane);
		setModal(true);
		setIconImages(SettingsForm.getFormIcons());
		// Enter presses Close, which goes through onCancel and so also respects the countdown.
		getRootPane().setDefaultButton(buttonOK);

		lblProduct.setText(printAndGetProductVersion(false));
		refreshLicenseFields();
		// The listener is added before the saved key is set, so filling in a non-empty key already
		// re-checks it.
		txtSerialKey.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { refreshActivateButton(); }
			public void removeUpdate(DocumentEvent e) { refreshActivateButton(); }
			public void changedUpdate(DocumentEvent e) { refreshActivateButton(); }
		});
		txtSerialKey.setText(settings.getSerialKey().trim());
		// Still needed when the saved key trims to an empty string, because setting empty text on
		// an empty field fires no document event.
		refreshActivateButton();

		btnActivate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// activate reads the key from txtSerialKey itself; the description and activation
				// code are re-read only when it reports success.
				if (SettingsForm.activate(_settings, AboutForm.this, txtSerialKey))
					refreshLicenseFields();
			}
		});

		btnBuy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SettingsForm.clickBuyButton();
			}
		});

		// OK, the cross and ESCAPE call onCancel()
		cancelOnCloseAndEscape(contentPane, buttonOK, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		// With delayOneExpired false, Close works at once whatever the licence state.
		if (delayOneExpired && isExpired(settings))
			startCloseDelay();
	}

	/**
	 * Product title and version from the jar manifest, e.g. "Product 1.0.0". Logged when needPrint
	 * is set.
	 */
	public static String printAndGetProductVersion(boolean needPrint) {
		Attributes attributes = StringUtils.getManifestAttributes();
		String title = attributes.getValue("Implementation-Title");
		String version = attributes.getValue("Implementation-Version");
		// Missing attributes drop out. Title "Sync" with no version gives "Sync", a version "2.1"
		// with no title gives " 2.1" with a leading space, and neither gives an empty string.
		String productVersion = (title != null ? title : "") + (version != null ? " " + version : "");
		if (needPrint)
			_logger.info(productVersion);
		return productVersion;
	}

	/**
	 * The same test MainForm uses to open this form at start: an expired trial, or a licence date
	 * in the past.
	 */
	private static boolean isExpired(Settings settings) {
		// A trial goes by the settings' own expiry flag. Otherwise a null licence date counts as
		// not expired, and a date counts as expired only once the current time is strictly past it
		// in milliseconds.
		if (settings.isTrial())
			return settings.isExpired();
		Date licDt = settings.getLicenseUntilDate();
		return licDt != null && new Date().getTime() > licDt.getTime();
	}

	/**
	 * Called at construction and after each successful activation.
	 */
	private void refreshLicenseFields() {
		SettingsForm.updateActivationDescription(_settings, lblActivationDescription);
		txtActivationCode.setText(SettingsForm.getActivationCode(_settings));
	}

	/**
	 * As on the Activation page: "Activate" only for a product key that passes the offline check.
	 */
	private void refreshActivateButton() {
		try {
			// The key is trimmed first, so surrounding spaces do not turn Activate off; if the
			// check throws, the button keeps its previous state.
			btnActivate.setEnabled(License.verifySerialKey(txtSerialKey.getText().trim()));
		} catch (Exception e) {
		}
	}

	private void startCloseDelay() {
		// The plain caption is kept so each tick can rebuild "Close (n)" and the last tick can put
		// it back.
		final String caption = buttonOK.getText();
		_closeDelayLeft = EXPIRED_CLOSE_DELAY;
		buttonOK.setEnabled(false);
		buttonOK.setText(caption + " (" + _closeDelayLeft + ")");
		// Swing Timer fires on the event thread, so the button can be changed directly. With a
		// delay of 5 the button reads (5), then (4) down to (1) over the next four ticks; on the
		// fifth tick the count reaches 0, the timer is stopped and Close is enabled again, about
		// five seconds in all.
		_closeDelayTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_closeDelayLeft--;
				if (_closeDelayLeft > 0) {
					buttonOK.setText(caption + " (" + _closeDelayLeft + ")");
					return;
				}
				_closeDelayTimer.stop();
				// Clearing the field is what lets onCancel dispose the form again.
				_closeDelayTimer = null;
				buttonOK.setText(caption);
				buttonOK.setEnabled(true);
			}
		});
		_closeDelayTimer.start();
	}

	private void onCancel() {
		// While the delay runs the form stays open.
		if (_closeDelayTimer != null)
			return;
		dispose();
	}

	/**
	 * Builds the form's components and layout.
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		// Six rows by three columns: product line, licence description, activation code, product
		// key with Activate, a growing spacer, and the button row.
		contentPane.setLayout(new GridLayoutManager(6, 3, new Insets(10, 10, 10, 10), 5, 5, false, false));
		lblProduct = new JLabel();
		Font productFont = lblProduct.getFont();
		// The product line is bold and 4 points larger than the default label font.
		lblProduct.setFont(productFont.deriveFont(Font.BOLD, productFont.getSize() + 4f));
		contentPane.add(lblProduct, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		lblActivationDescription = new JLabel();
		contentPane.add(lblActivationDescription, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel lblCode = new JLabel();
		lblCode.setText("Activation code:");
		contentPane.add(lblCode, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtActivationCode = new JTextField();
		txtActivationCode.setEditable(false);
		contentPane.add(txtActivationCode, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(250, -1), null));
		final JLabel lblKey = new JLabel();
		lblKey.setText("Product key:");
		contentPane.add(lblKey, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		txtSerialKey = new JTextField();
		contentPane.add(txtSerialKey, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(250, -1), null));
		btnActivate = new JButton();
		btnActivate.setText("Activate");
		contentPane.add(btnActivate, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		// The spacer takes any extra height, so the buttons stay at the bottom.
		contentPane.add(new Spacer(), new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(buttonsPanel, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		btnBuy = new JButton();
		btnBuy.setText("Buy Now");
		buttonsPanel.add(btnBuy, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		// The spacer pushes Buy Now to the left and Close to the right.
		buttonsPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
		buttonOK = new JButton();
		buttonOK.setText("Close");
		buttonsPanel.add(buttonOK, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

	/**
	 * Returns the root panel built by $$$setupUI$$$.
	 */
	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}
}
