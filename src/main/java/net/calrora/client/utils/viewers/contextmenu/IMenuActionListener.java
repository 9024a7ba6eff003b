/*
 * Callback for MyContextMenu: actionPerformed gets the chosen item object, and dropDownHided is
 * called after every hide.
 */
package net.calrora.client.utils.viewers.contextmenu;

public interface IMenuActionListener {

    /**
     * Called after an item is chosen, with the item as it was added.
     */
    void actionPerformed(Object item);

    /**
     * Called each time the menu is hidden.
     */
    void dropDownHided();
}
