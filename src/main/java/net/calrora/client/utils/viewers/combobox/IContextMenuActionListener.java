/*
 * Callback receiving a chosen item's text and its menu index.
 */
package net.calrora.client.utils.viewers.combobox;

public interface IContextMenuActionListener {
    void actionPerformed(String item, int menuIndex);
}
