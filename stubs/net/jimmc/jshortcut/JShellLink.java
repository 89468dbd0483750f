/*
 * Stand-in for net.jimmc.jshortcut.JShellLink (the JShortcut library, which creates Windows shell
 * links through a native DLL and is not served by Maven Central). Only the members the project
 * calls (Utils.FileUtils, Windows branch of applyAutoStartSettings). The Windows shell is not
 * available here, so save() creates no shortcut and throws instead.
 */
package net.jimmc.jshortcut;

public class JShellLink {

    private String _folder;
    private String _name;
    private String _path;

    public JShellLink() {
    }

    /**
     * @param folder Folder the link is saved in.
     */
    public void setFolder(String folder) {
        _folder = folder;
    }

    /**
     * @param name Link name, without ".lnk".
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * @param path Target the link points to.
     */
    public void setPath(String path) {
        _path = path;
    }

    /**
     * Would write the .lnk file through the Windows shell, which this stand-in cannot reach.
     *
     * @throws UnsupportedOperationException always.
     */
    public void save() {
        throw new UnsupportedOperationException("Windows shell links are not available: can't create "
                + _folder + "\\" + _name + ".lnk for " + _path + ".");
    }
}
