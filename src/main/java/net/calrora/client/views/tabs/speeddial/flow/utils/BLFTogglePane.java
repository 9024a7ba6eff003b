/*
 * A small pill-shaped badge that shows a BLF state as "on", "off" or "n/a" text over a matching
 * background colour. setBLFState maps a raw state code to one of the three BLF_ constants and
 * updates the label text, text colour and background. It then rebuilds the inline style through
 * getThumbAreaStyle, which reads the current colour and the preferred height.
 */
package net.calrora.client.views.tabs.speeddial.flow.utils;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.calrora.client.connector.WhiteLabels;

public class BLFTogglePane extends HBox {

    public static final int BLF_ON = 0;
    public static final int BLF_OFF = 1;
    public static final int BLF_NA = 2;

    /**
     * Holds a BLF_ constant, not the raw code passed to setBLFState.
     */
    private int currentBLFStat = BLF_NA;
    private final Label lbState;
    private final String offBackgroundColor = "#969aae";
    private String currentColor = offBackgroundColor;

    public BLFTogglePane() {
        super();

        this.lbState = new Label();

        setPrefHeight(25);
        setMaxHeight(25);
        setPrefWidth(40);
        setMaxWidth(40);
        setAlignment(Pos.CENTER);
        lbState.setFont(Font.font("HelveticaNeue", FontWeight.SEMI_BOLD, 13));
        lbState.setAlignment(Pos.CENTER);
        getChildren().add(lbState);
        // Until setBLFState is called, the badge shows no text on the off colour.
        this.setStyle(getThumbAreaStyle());
    }

    public void setBLFState(int blfState) {
        String textColor;

        // Raw code 0 maps to BLF_NA and 4 maps to BLF_OFF; every other code, including negative
        // ones, is treated as on.
        if (blfState == 0) { //Not Available
            currentBLFStat = BLF_NA;
            StackPane.setAlignment(lbState, Pos.CENTER_LEFT);
            lbState.setText("n/a");
            currentColor = "#dadde6";
            textColor = "#000000";
        } else if (blfState == 4) { //OFF
            currentBLFStat = BLF_OFF;
            StackPane.setAlignment(lbState, Pos.CENTER_RIGHT);
            lbState.setText("off");
            currentColor = offBackgroundColor;
            textColor = "#ffffff";
        } else { // any other state: ON
            currentBLFStat = BLF_ON;
            StackPane.setAlignment(lbState, Pos.CENTER_RIGHT);
            lbState.setText("on");
            currentColor = WhiteLabels.getCustomBlueColor();
            textColor = "#ffffff";
        }
        lbState.setTextFill(Color.web(textColor));
        this.setStyle(getThumbAreaStyle());
    }

    private String getThumbAreaStyle() {
        // The radius is half the preferred height in whole pixels: (int) 25 / 2 gives 12, which
        // rounds the ends of the 25-high badge.
        int r = (int) getPrefHeight() / 2;
        return "-fx-control-inner-background:" + currentColor + ";"
                + "-fx-border-radius: " + r + " " + r + " " + r + " " + r + ";"
                + "-fx-background-radius: " + r + " " + r + " " + r + " " + r + ";"
                + "-fx-background-color: -fx-control-inner-background;";
    }

}
