package Forms.Subforms;

import java.awt.Window;

/**
 * A window that records the child dialog currently open over it.
 */
public interface IDialog {

    /**
     * @param dialog The child dialog now open, or null when it has closed.
     */
    void setDialog(Window dialog);
}
