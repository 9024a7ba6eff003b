/*
 * Draws the collapsible header row above the call list, with a grey title label followed by an
 * arrow button in a 32-pixel box. The constructor builds the label, then reads the stored
 * "calls_collapsed" preference to create the arrow and pick the title. A click on the label or on
 * the arrow box flips the collapse flag on the shared CallSessionHeader, retitles the label, flips
 * the arrow and asks the calls tab to rebuild its list.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.utils.ICallsTabActions;

public class CallHeaderCellView extends HBox {
    private Label fx_lbTitle;
    private ArrowImageButton fx_ivArrow;
    private final ICallsTabActions iCallsTabActions;
    private CallSessionHeader callSessionHeader;

    /**
     * initComponents must run before setCollapse, because setCollapse registers a handler on
     * fx_lbTitle and updateArrowTitle writes its text.
     */
    public CallHeaderCellView(ICallsTabActions iCallsTabActions, CallSessionHeader callSessionHeader) {
        this.iCallsTabActions = iCallsTabActions;
        this.callSessionHeader = callSessionHeader;
        this.setStyle("-fx-background-color: transparent;");
        this.setPadding(new Insets(0,0,0,18));
        initComponents();
        Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty("calls_collapsed");
        // A missing preference counts as expanded, so a first run shows the arrow open and the
        // "call_show_all" title.
        setCollapse(isCollapsed.isPresent() ? isCollapsed.get() : false);
        setAlignment(Pos.CENTER_LEFT);
    }

    @Override
    public double computeMinWidth(double height) {
        return 280;
    }

    @Override
    public double computePrefWidth(double height) {
        return 280;
    }

    @Override
    public double computePrefHeight(double height) {
        return 32;
    }

    /**
     * The arrow box and both click handlers are built only on the first call, while fx_ivArrow is
     * still null; later calls just store the flag under "calls_collapsed". The arrow is created
     * with the inverse flag, so true gives a closed arrow.
     */
    public void setCollapse(boolean isCollapse) {
        if (this.fx_ivArrow == null) {
            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER);
            hBox.setPrefWidth(32);
            hBox.setMinWidth(32);
            this.fx_ivArrow = new ArrowImageButton(!isCollapse);
            this.fx_ivArrow.setSize(14,14);
            this.fx_ivArrow.setBackgroundColor("transparent");
            this.fx_ivArrow.setReleaseFocusAfterClick(true);
            hBox.getChildren().add(this.fx_ivArrow);
            this.getChildren().add(hBox);
            ClientSingleton.getInstance().setMouseCursor(hBox);
            ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);
            this.fx_ivArrow.addMouseEventHandler(event -> this.fx_ivArrow.makeClick());
            updateArrowTitle(isCollapse);
            // Both click paths toggle the header first and then flip the arrow, so the drawn arrow
            // follows the new state.
            hBox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                collapse();
                this.fx_ivArrow.makeClick();
            });
            fx_lbTitle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                collapse();
                this.fx_ivArrow.makeClick();
            });
        }
        ClientSingleton.getInstance().setProperty("calls_collapsed", isCollapse);
    }

    /**
     * Reads the current state from callSessionHeader rather than from the preference, so after
     * bind the next click toggles the newly bound header.
     */
    private void collapse() {
        boolean isCollapse = !callSessionHeader.isCollapse();
        this.callSessionHeader.setCollapse(isCollapse);
        updateArrowTitle(isCollapse);
        this.iCallsTabActions.refreshCallList();
    }

    /**
     * Expanded shows the "call_show_all" text and collapsed the "call_show_missed" text, each
     * looked up through ClientSingleton.
     */
    private void updateArrowTitle(boolean isCollapse) {
        String title = "";
        if (!isCollapse)
            title = ClientSingleton.getInstance().getString("call_show_all");
        else
            title = ClientSingleton.getInstance().getString("call_show_missed");
        this.fx_lbTitle.setText(title);
    }

    private void initComponents() {
        this.prefHeight(32);
        this.minHeight(32);

        this.fx_lbTitle = new Label();
        this.fx_lbTitle.prefHeight(32);
        this.fx_lbTitle.setStyle("    -fx-text-fill: #969aae;" +
                "    -fx-font-family: \"HelveticaNeue\";" +
                "    -fx-font-size: 12px;" +
                "    -fx-line-height: 1.19;");


        this.getChildren().add(this.fx_lbTitle);
        VBox.setMargin(this, new Insets(0,0,5,0));
    }

    public void bind(CallSessionHeader sessionInfo) {
        this.callSessionHeader = sessionInfo;
    }
}
