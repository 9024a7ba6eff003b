/*
 * A toggle switch that, when pressed, switches its line between active and hold. The switch runs
 * on the TimerExecutor rather than inside the mouse handler. The press handler is kept in a field
 * so that onRelease can remove the same instance, after which presses no longer trigger any
 * change.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.toogleswitch.SimpleToggleSwitch;

import smile.cti.client.LineInfo;

public class HoldToggleSwitch extends SimpleToggleSwitch
{
    private final LineInfo lineInfo;
    /**
     * A single stored instance, because removeEventHandler only matches the exact handler object
     * that was added.
     */
    private final EventHandler<MouseEvent> mouseEventHandler = event -> onHold();

    public void onHold()
    {
        // The line state is read when the task runs, not at the moment of the press, so a state
        // change in between decides the result.
        TimerExecutor.getInstance().start(() ->
        {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setToggleSwitcherSelected "
                    + super.isSelected() + " lineInfo.getState()=" + lineInfo.getState());
            // state 4 makes the line active, any other state puts it on hold
            if (lineInfo.getState() == 4)
            {
                AudioCaller.setActiveLine(lineInfo);
            }
            else
            {
                AudioCaller.setHoldLine(lineInfo);
            }
        });
    }

    public HoldToggleSwitch(LineInfo lineInfo)
    {
        this.lineInfo = lineInfo;
        setMinWidth(30);
        setPrefWidth(30);
        HBox.setMargin(this, new Insets(0, 10, 0, 0));
        addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
    }

    @Override
    public void onRelease()
    {
        // Runs the parent's release logic before detaching the press handler.
        super.onRelease();
        removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
    }
}
