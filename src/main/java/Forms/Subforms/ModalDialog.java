package Forms.Subforms;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Base dialog of the application windows. It is created modeless (the main window must not block
 * the others); dialogs that must block call setModal(true) themselves. It records the child
 * dialog open over it, so that background jobs can wait while one is open.
 */
public class ModalDialog extends JDialog implements IDialog {

    /**
     * While false, setVisible(true) leaves the window hidden.
     */
    protected boolean _canBeVisible = true;

    private volatile Window _dialog = null;

    /**
     * @param owner Parent window, or null for a top-level window.
     * @param title Window title.
     */
    public ModalDialog(Window owner, String title) {
        super(owner, title);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !_canBeVisible) {
            return;
        }
        super.setVisible(visible);
    }

    @Override
    public void setDialog(Window dialog) {
        _dialog = dialog;
    }

    /**
     * @return True while a child dialog is open over this window.
     */
    public boolean isDialogSet() {
        return _dialog != null;
    }

    /**
     * The button, the window's cross and ESCAPE all run onCancel.
     */
    protected void cancelOnCloseAndEscape(JComponent contentPane, AbstractButton button, final ActionListener onCancel) {
        button.addActionListener(onCancel);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel.actionPerformed(null);
            }
        });
        contentPane.registerKeyboardAction(onCancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
}
