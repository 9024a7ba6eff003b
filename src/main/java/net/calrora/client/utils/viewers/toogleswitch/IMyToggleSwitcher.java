/*
 * Listener that MyToggleSwitch calls with the switch's new on/off state.
 */
package net.calrora.client.utils.viewers.toogleswitch;

/**
 * Told the new state each time a switch is turned by the user or by setSelectedWithAction.
 */
public interface IMyToggleSwitcher {
    void setToggleSwitcherSelected(boolean selected);
}
