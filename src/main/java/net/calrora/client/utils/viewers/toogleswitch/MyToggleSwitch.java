/*
 * Adds a listener list to the base switch. Presses reach the listeners through onToggled, and
 * setSelectedWithAction calls onToggled directly. setSelectedView changes the state without
 * telling anyone.
 */
package net.calrora.client.utils.viewers.toogleswitch;

import java.util.ArrayList;
import java.util.List;

/**
 * SimpleToggleSwitch that tells its listeners when it is turned.
 */
public class MyToggleSwitch extends SimpleToggleSwitch
{
    private final List<IMyToggleSwitcher> listeners = new ArrayList<>();

    public void addSelectedListener(IMyToggleSwitcher listener)
    {
        // A null listener is ignored; a listener added twice is called twice.
        if(listener != null) listeners.add(listener);
    }

    // sets the state and tells the listeners
    public void setSelectedWithAction(boolean isSelected)
    {
        setSelected(isSelected);
        onToggled(isSelected);
    }

    // only the look follows the state, e.g. after the state changed elsewhere
    public void setSelectedView(boolean isSelected)
    {
        setSelected(isSelected);
    }

    @Override
    protected void onToggled(boolean isSelected)
    {
        // Iterates over a copy, so a listener can add listeners during the callback without a
        // ConcurrentModificationException.
        for(IMyToggleSwitcher listener : new ArrayList<>(listeners))
            listener.setToggleSwitcherSelected(isSelected);
    }

    @Override
    public void onRelease()
    {
        super.onRelease();
        // Runs after the base class has detached its handlers, so later presses reach no listener.
        listeners.clear();
    }
}
