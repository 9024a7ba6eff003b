/*
 * Shared base for profile editing views that builds labelled detail rows inside the FXML-injected
 * data pane. Each row is an EditDataPaneV, styled and filled with the contact-detail entries of
 * type lists 0 and 1 combined. The row is then preselected and appended, or inserted at a given
 * child index. A separate about row offers one fixed choice and is kept in a field so subclasses
 * can reach it.
 */
package net.calrora.client.views.profiles;

import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.profiles.profileedit.EditDataPaneBase;
import net.calrora.client.views.profiles.profileedit.EditDataPaneV;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;

public class ProfileUtils {

    /**
     * Filled by the FXML loader. The add methods use fx_DataPane, so they must run only after
     * injection.
     */
    @FXML
    public VBox fx_DataPane,
            fx_RightPane;

    /**
     * Last about row built by addAboutPane; each call replaces the reference.
     */
    protected EditDataPaneBase aboutDataPane;

    /**
     * Appends the row, since an index of -1 means add at the end.
     */
    protected EditDataPaneBase addDetailPaneParameters(
            final boolean isWithRemoveButton,
            final int defaultValueIndex
    ){
        return addDetailPaneParameters(
                -1, isWithRemoveButton, defaultValueIndex
        );
    }

    /**
     * defaultValueIndex indexes the combined list, so it must be in range or get throws. An index
     * of -1 appends; any other value inserts at that child position and must lie between 0 and the
     * child count, so 0 puts the row first. The row's preferred width follows the data pane's
     * preferred width.
     */
    protected EditDataPaneBase addDetailPaneParameters(
            final int index,
            final boolean isWithRemoveButton,
            final int defaultValueIndex
    ) {
        final EditDataPaneBase detailPane = new EditDataPaneV(true, fx_DataPane);
        setComboBoxParameters(isWithRemoveButton, detailPane);
        detailPane.prefWidthProperty().bind(fx_DataPane.prefWidthProperty());
        VBox.setMargin(detailPane, new Insets(5, 0, 5, 0));
        // List 1 is appended after list 0, so indexes past the size of list 0 select list 1
        // entries. The list returned for 0 must accept addAll.
        final List<DetailValue> valueList = TypeConstantsRT.getContactDetailList(0);
        valueList.addAll(TypeConstantsRT.getContactDetailList(1));
        detailPane.addItemsList(valueList);
        final DetailValue value = valueList.get(defaultValueIndex);
        detailPane.setSelectedValue(
                value.getLabel(), value.getValue()
        );
        if(index == -1){
            fx_DataPane.getChildren().add(detailPane);
        }else {
            fx_DataPane.getChildren().add(index, detailPane);
        }
        // A row without a remove button also has its combo box arrow removed.
        if(!isWithRemoveButton) detailPane.setRemoveComboBoxArrow();
        return detailPane;
    }

    /**
     * Gives the rows built here a common look: grey underline, square, left-aligned transparent
     * label, 20 px arrow margin, Arial 11, and colours read from the client's style values.
     */
    private static void setComboBoxParameters(boolean isWithRemoveButton, EditDataPaneBase detailPane) {
        detailPane.setUnderlineColor("#969aae");
        detailPane.setWithRemoveButton(isWithRemoveButton);
        detailPane.setComboBoxLabelRounded(false);
        detailPane.setComboBoxLabelAlignment(Pos.CENTER_LEFT);
        detailPane.setComboBoxArrowRightMargin(20);
        detailPane.setComboBoxLabelBackgroundColor("transparent");
        detailPane.setComboBoxLabelForegroundColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        detailPane.setComboBoxLabelFont(Font.font("Arial", FontWeight.NORMAL, 11));
        detailPane.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        detailPane.setLabelFontFamily("Arial");
    }

    protected void addAboutPane() {
        addAboutPane(-1);
    }

    /**
     * Builds the about row with no remove button, no arrow and a single item, create_contact_about
     * with value 3, so the user cannot switch it to another type. Its minimum width, not its
     * preferred width, follows the data pane's actual width.
     */
    protected void addAboutPane(final int index) {
        this.aboutDataPane = new EditDataPaneV(true, fx_DataPane);
        setComboBoxParameters(false, this.aboutDataPane);
        this.aboutDataPane.setRemoveComboBoxArrow();
        DetailValue value = new DetailValue("create_contact_about", 3);
        // List.of gives a fixed one-item list.
        final List<DetailValue> valueList = List.of(value);
        this.aboutDataPane.addItemsList(valueList);
        this.aboutDataPane.setSelectedValue(
                value.getLabel(), value.getValue()
        );
        this.aboutDataPane.minWidthProperty().bind(fx_DataPane.widthProperty());
        VBox.setMargin(this.aboutDataPane, new Insets(5, 0, 5, 0));
        if(index == -1) {
            fx_DataPane.getChildren().add(this.aboutDataPane);
        }else {
            fx_DataPane.getChildren().add(index, this.aboutDataPane);
        }
    }

    /**
     * Always appends a removable row and styles it inline rather than through
     * setComboBoxParameters. Unlike that method, it does not set the label font family. Its
     * preferred width follows the data pane's actual width.
     */
    protected void addDetailPane(DetailValue defaultValue) {
        final EditDataPaneBase detailPane = new EditDataPaneV(true, fx_DataPane);
        detailPane.setUnderlineColor("#969aae");
        detailPane.setWithRemoveButton(true);
        detailPane.setComboBoxLabelRounded(false);
        detailPane.setComboBoxLabelForegroundColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        detailPane.setComboBoxLabelAlignment(Pos.CENTER_LEFT);
        detailPane.setComboBoxArrowRightMargin(20);
        detailPane.setComboBoxLabelFont(Font.font("Arial", FontWeight.NORMAL, 11));
        detailPane.setComboBoxLabelBackgroundColor("transparent");
        detailPane.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        detailPane.prefWidthProperty().bind(fx_DataPane.widthProperty());
        VBox.setMargin(detailPane, new Insets(5, 0, 5, 0));
        final List<DetailValue> valueList = TypeConstantsRT.getContactDetailList(0);
        valueList.addAll(TypeConstantsRT.getContactDetailList(1));
        detailPane.addItemsList(valueList);
        // With no default, the second entry of the combined list is selected, so the combined list
        // needs at least two entries.
        if (defaultValue != null)
            detailPane.setSelectedValue(
                    defaultValue.getLabel(), defaultValue.getValue()
            );
        else {
            defaultValue = valueList.get(1);
            detailPane.setSelectedValue(
                    defaultValue.getLabel(), defaultValue.getValue()
            );
        }
        fx_DataPane.getChildren().add(detailPane);
    }

}
