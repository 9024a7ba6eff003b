/*
 * A toggle switch of fixed 30-pixel width that forwards every change of its selected state to the
 * client's recording state; the constructor registers the switch as its own selection listener.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.toogleswitch.IMyToggleSwitcher;
import net.calrora.client.utils.viewers.toogleswitch.MyToggleSwitch;

public class RecordingToggleSwitch extends MyToggleSwitch implements IMyToggleSwitcher {
    public RecordingToggleSwitch() {
        setMinWidth(30);
        setPrefWidth(30);
        HBox.setMargin(this, new Insets(0,10,0, 0));
        addSelectedListener(this);
    }
    @Override
    public void setToggleSwitcherSelected(boolean selected) {
        ClientSingleton.getInstance().setRecordingState(selected);
    }
}
