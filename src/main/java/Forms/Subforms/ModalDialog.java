package Forms.Subforms;

import java.awt.Window;

import javax.swing.JDialog;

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
}
