/*
 * A base row for one call line. It holds the two listeners and the line's current LineInfo. Every
 * hook method has an empty body here, so calling one that a subclass has not overridden does
 * nothing. Subclasses store the line through setLineInfo and read it back through getLineInfo.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.scene.layout.HBox;

import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;

public class CallLinePaneBase extends HBox
{
    protected final ICallPanesVisibility iCallPanesVisibility;
    protected final ILineInfoPaneListener iLineInfoPaneListener;
    /**
     * Null until setLineInfo is called, so readers that run earlier get null.
     */
    private LineInfo lineInfo;

    public LineInfo getLineInfo()
    {
        return lineInfo;
    }

    public void setLineInfo(LineInfo lineInfo)
    {
        this.lineInfo = lineInfo;
    }

    public CallLinePaneBase(ILineInfoPaneListener iLineInfoPaneListener,
                            ICallPanesVisibility iCallPanesVisibility)
    {
        this.iLineInfoPaneListener = iLineInfoPaneListener;
        this.iCallPanesVisibility = iCallPanesVisibility;
    }

    protected void removeMenu()
    {

    }

    protected void addMenu(MenuImageButton menuImageGhostButton)
    {

    }

    protected void setCallInfo()
    {

    }

    protected void setCallPanesVisible()
    {

    }

    protected void setRecording(LineInfo lineInfo, boolean startRecording)
    {

    }

    protected void setHoldState(boolean activeLine)
    {

    }

    protected void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState)
    {

    }

    protected void setRingtoneMuteState()
    {

    }

    /**
     * Public no-op; subclasses that react to mute override it.
     */
    public void onMute()
    {

    }
}
