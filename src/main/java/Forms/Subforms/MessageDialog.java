package Forms.Subforms;

import Forms.SettingsForm;

import Utils.StringUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

/**
 * Modal dialog showing an HTML message with an OK button. A link in the message opens in the
 * browser.
 */
public class MessageDialog extends ModalDialog {
    private static Logger _logger = Logger.getLogger("mainlogger");

    /**
     * Text widths above this are wrapped by normalResize.
     */
    private static final int MAX_TEXT_WIDTH = 500;

    /**
     * Shown when no text is given: help on the Google OAuth client fields of the settings.
     */
    private static final String OAUTH_HELP_TEXT = "<html><b>Google OAuth client</b><br><br>"
            + "Access to your Google account is granted through an OAuth client. With \"Use default\" "
            + "checked, the application's own client is used.<br><br>"
            + "To use your own client, uncheck \"Use default\" and enter its <b>Client ID</b> and "
            + "<b>Client secret</b>. To create one:<br>"
            + "1. Open <a href=\"https://console.cloud.google.com/apis/credentials\">"
            + "https://console.cloud.google.com/apis/credentials</a> and select or create a project.<br>"
            + "2. Enable the Gmail API for the project.<br>"
            + "3. Click \"Create credentials\" &gt; \"OAuth client ID\" and choose the application type "
            + "\"Desktop app\".<br>"
            + "4. Copy the client ID and the client secret shown into these fields.<br><br>"
            + "You are asked to sign in to Google and allow access the next time the account is "
            + "verified.</html>";

    private JPanel contentPane;
    private JButton buttonOK;
    private JEditorPane txtMessage;
    private final String _urlToOpen;

    /**
     * @param owner     Parent window.
     * @param text      HTML text to show, or null for the help on the Google OAuth client fields.
     * @param urlToOpen Link opened when a link of the text is clicked; null opens the clicked link.
     */
    public MessageDialog(Window owner, String text, String urlToOpen) {
        super(owner, text == null ? "Google OAuth Client" : "Message");

        $$$setupUI$$$();
        _urlToOpen = urlToOpen;

        setContentPane(contentPane);
        setModal(true);
        getRootPane().setDefaultButton(buttonOK);
        setIconImages(SettingsForm.getFormIcons());

        txtMessage.setText(text == null ? OAUTH_HELP_TEXT : text);
        txtMessage.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    openLink(_urlToOpen != null ? _urlToOpen : e.getDescription());
                }
            }
        });

        // OK, the cross and ESCAPE close the dialog
        cancelOnCloseAndEscape(contentPane, buttonOK, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * Sizes the dialog to its text, wrapping text wider than MAX_TEXT_WIDTH.
     */
    public void normalResize() {
        pack();
        if (txtMessage.getWidth() > MAX_TEXT_WIDTH) {
            // Laid out at the fixed width, the pane reports the height the wrapped text needs.
            txtMessage.setSize(new Dimension(MAX_TEXT_WIDTH, Short.MAX_VALUE));
            txtMessage.setPreferredSize(new Dimension(MAX_TEXT_WIDTH, txtMessage.getPreferredSize().height));
            pack();
        }
    }

    private void openLink(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
        }
    }

    private void $$$setupUI$$$() {
        final JPanel panel;
        panel = new JPanel();
        contentPane = panel;
        panel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JEditorPane editorPane;
        editorPane = new JEditorPane();
        txtMessage = editorPane;
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        editorPane.setOpaque(false);
        // Use the dialog font instead of the HTML default one.
        editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        panel.add(editorPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel buttonsPanel;
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(buttonsPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
        buttonsPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        final JButton okButton;
        okButton = new JButton();
        buttonOK = okButton;
        okButton.setText("OK");
        buttonsPanel.add(okButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
