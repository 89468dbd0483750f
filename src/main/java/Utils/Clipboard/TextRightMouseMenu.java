/*
 * Builds a right-click popup for one text component, with each item calling that component's own
 * cut, copy, paste or selectAll. Item availability is fixed when the menu is built, so it reflects
 * the component's state at that moment.
 */
package Utils.Clipboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Right mouse button menu of a text component: Copy and Select All, plus Cut and Paste when the
 * text is editable.
 */
public class TextRightMouseMenu extends JPopupMenu {

    /**
     * @param target Text component the menu acts on.
     */
    public TextRightMouseMenu(final JTextComponent target) {
        // Read once here: a selection that is later made or cleared does not change Cut or Copy.
        // Equal start and end means nothing is selected, so both are disabled.
        boolean hasSelection = target.getSelectionStart() != target.getSelectionEnd();
        if (target.isEditable()) {
            JMenuItem cut = new JMenuItem("Cut");
            cut.setEnabled(hasSelection);
            cut.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    target.cut();
                }
            });
            add(cut);
        }

        JMenuItem copy = new JMenuItem("Copy");
        copy.setEnabled(hasSelection);
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                target.copy();
            }
        });
        add(copy);

        // Paste is enabled without checking what the clipboard holds.
        if (target.isEditable()) {
            JMenuItem paste = new JMenuItem("Paste");
            paste.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    target.paste();
                }
            });
            add(paste);
        }

        addSeparator();
        JMenuItem selectAll = new JMenuItem("Select All");
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Focus is requested first, so the component holding the new selection also has
                // keyboard focus.
                target.requestFocusInWindow();
                target.selectAll();
            }
        });
        add(selectAll);
    }
}
