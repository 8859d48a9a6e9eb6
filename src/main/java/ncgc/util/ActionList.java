package ncgc.util;

import java.util.ArrayList;

import javax.swing.KeyStroke;

/**
 * An interface that your main Application
 * should implement to provide action lists
 * to the application.
 */

public interface ActionList {

    /**
     * Gets the items in a menu
     *
     * @return ArrayList
     */
    public ArrayList getMenuBarList();

    /**
     * Gets items in a menu that appears when clicking a row
     *
     * @return ArrayList
     */
    public ArrayList getRowMenuBarList();

    /**
     * Gets the items in a toolbar
     *
     * @return ArrayList
     */
    public ArrayList getToolBarList();

    /**
     * Gets the items in a toolbar that appears when clicking a row
     *
     * @return ArrayList
     */
    public ArrayList getRowToolBarList();

    /**
     * Gets the items in a popup menu
     *
     * @return ArrayList
     */
    public ArrayList getPopupMenuList();

    /**
     * Gets the items in a check box menu
     *
     * @return ArrayList
     */
    public ArrayList getCheckBoxList();

    /**
     * Returns the shortcut for an action key. The list getters return raw ArrayLists, so the
     * implementing application alone sets their element type.
     */
    public KeyStroke getKeyStroke(String key);

}
