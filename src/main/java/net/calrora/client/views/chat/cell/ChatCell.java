/*
 * Wraps one message's ChatCellPane as a flowless VirtualFlow cell. The pane is built in the
 * constructor, sized to the scroll pane's width and released in dispose. Because the cell reports
 * itself as not reusable, the flow creates a new cell for each item rather than reassigning an
 * existing one.
 */
package net.calrora.client.views.chat.cell;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.interfaces.IChatListCell;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.MessageInfo;

/**
 * An implementation of a Cell fragment of VirtualFlow
 */
public class ChatCell implements Cell<MessageInfo, Node> {

    private final IChatListCell iChatListCell;
    private Pane chatCellPane;

    /**
     * Instantiates a new Chat cell.
     *
     * @param scrollPane    the scroll pane
     * @param iChatListCell the iChatListCell
     * @param messageInfo   the message info that is linked to the fragment
     */
    public ChatCell(VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane, IChatListCell iChatListCell, MessageInfo messageInfo) {
        this.iChatListCell = iChatListCell;
        initCell(scrollPane, messageInfo);
    }

    private void initCell(VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane, MessageInfo messageInfo) {
        chatCellPane = new ChatCellPane(iChatListCell, messageInfo);
        // One-shot listener: on the first height change it detaches itself and pins the minimum
        // height to that value, so later layout cannot shrink the cell below its first measured
        // height.
        chatCellPane.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                chatCellPane.heightProperty().removeListener(this);
                chatCellPane.setMinHeight(newValue.doubleValue());
            }
        });

        ClientSingleton.getInstance().setFocusNotTraversable(chatCellPane);
        // Leaves 15 pixels of the scroll pane's width unused; for example, a 400-pixel pane gives
        // a 385-pixel cell. The binding holds until dispose.
        chatCellPane.prefWidthProperty().bind(scrollPane.widthProperty().subtract(15));
    }

    @Override
    public Pane getNode() {
        return chatCellPane;
    }

    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public void dispose() {
        ((ChatCellPane) chatCellPane).dispose();
        // Detaches the pane's width from the scroll pane so it no longer follows its resizes.
        chatCellPane.prefWidthProperty().unbind();
        ClientSingleton.getInstance().releaseViewResources(chatCellPane);
    }
}
