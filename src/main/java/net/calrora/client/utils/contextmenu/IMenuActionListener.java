/*
 * Callbacks MyContextMenu fires when an item is chosen and when its popup hides.
 */
package net.calrora.client.utils.contextmenu;

public interface IMenuActionListener {

    void actionPerformed();

    void dropDownHided();
}
