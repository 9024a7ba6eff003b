/*
 * Header row for one speed-dial section, showing a title and an arrow. A click on the title or on
 * the arrow's box flips the header's collapse flag and flips the arrow. Through
 * ISpeedDialTabActions it then removes or reinserts the section's member rows in the list.
 */
package net.calrora.client.views.tabs.speeddial.flow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.speeddial.flow.utils.SpeedDialHeader;
import net.calrora.client.views.tabs.utils.ISpeedDialTabActions;

public class SpeedDialHeaderCellView extends HBox {

    private Label fx_lbTitle;
    private ArrowImageButton fx_ivArrow;
    /**
     * Callbacks into the list owner that add or remove the section's rows.
     */
    private final ISpeedDialTabActions iTabActions;
    /**
     * Holds the title and the collapse flag this row toggles.
     */
    private final SpeedDialHeader speedDialHeader;

    @Override
    public double computeMinWidth(double v) {
        return 280.0;
    }

    @Override
    public double computePrefWidth(double v) {
        return 280.0;
    }

    @Override
    public double computePrefHeight(double v) {
        // Fixed row height, whatever the content.
        return 32.0;
    }

    public SpeedDialHeaderCellView(ISpeedDialTabActions iTabActions, SpeedDialHeader speedDialHeader) {
        this.speedDialHeader = speedDialHeader;
        this.iTabActions = iTabActions;

        setStyle("-fx-background-color: transparent;");
        setPadding(new Insets(0, 0, 0, 18));
        initComponents();
        fx_lbTitle.setText(speedDialHeader.getTitle());
    }

    private void initComponents() {
        // Padding of 5 above and below and 18 on the left.
        setPadding(new Insets(5, 0, 5, 18));

        this.fx_lbTitle = new Label();
        this.fx_lbTitle.prefHeight(22);
        this.fx_lbTitle.setStyle(
                "    -fx-text-fill: #969aae;" +
                        "    -fx-font-family: \"HelveticaNeue\";" +
                        "    -fx-font-size: 12px;" +
                        "    -fx-line-height: 1.19;"
        );
        getChildren().add(fx_lbTitle);

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.setPrefWidth(30);
        hBox.setMinWidth(30);
        VBox.setMargin(hBox, new Insets(10, 0, 10, 0));

        // The arrow starts in its expanded form when the header is not collapsed.
        this.fx_ivArrow = new ArrowImageButton(!speedDialHeader.isCollapse());
        this.fx_ivArrow.setSize(14, 14);
        this.fx_ivArrow.setBackgroundColor("transparent");
        this.fx_ivArrow.addMouseEventHandler(event -> this.fx_ivArrow.makeClick());
        hBox.getChildren().add(fx_ivArrow);

        getChildren().add(hBox);

        ClientSingleton.getInstance().setMouseCursor(hBox);
        ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);

        // Both click targets update the model first and then flip the arrow, so the arrow follows
        // the new collapse value.
        hBox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            collapse();
            fx_ivArrow.makeClick();
        });
        fx_lbTitle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            collapse();
            fx_ivArrow.makeClick();
        });
    }

    /**
     * The flag is flipped before it is read. When the new value is collapsed, the member rows are
     * removed; when it is expanded, they are reinserted under this header.
     */
    private void collapse() {
        speedDialHeader.setCollapse(!speedDialHeader.isCollapse());
        if (speedDialHeader.isCollapse()) {
            iTabActions.removeCells(speedDialHeader);
        } else {
            iTabActions.addCells(speedDialHeader);
        }
    }
}
