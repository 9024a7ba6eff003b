/*
 * Builds one section header from a SessionInfoHeader. Clicks on the title or the arrow go to
 * click, which flips the header's collapsed flag and asks ISessionsTabActions to remove the
 * section's cells, then re-add them when expanded. The new-messages dot depends on both the
 * collapsed state and the header's new-message flag, so it is refreshed after every bind and
 * click.
 */
package net.calrora.client.views.tabs.sessions.flow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import net.calrora.client.views.tabs.utils.ISessionsTabActions;

/**
 * Section header of the chats list (groups or direct chats). Clicking the title or the arrow
 * collapses or expands the section; a dot shows when a session of the section has new messages.
 */
public class SessionHeaderCellView extends HBox {
    private final ISessionsTabActions iSessionsTabActions;
    /**
     * Replaced by bind when the view is reused for another header.
     */
    private SessionInfoHeader sessionInfoHeader;
    private Label fx_lbTitle;
    private Label fx_lbNewMessages;
    private ArrowImageButton fx_ivArrow;

    public SessionHeaderCellView(ISessionsTabActions iSessionsTabActions, SessionInfoHeader sessionInfoHeader) {
        this.iSessionsTabActions = iSessionsTabActions;
        this.sessionInfoHeader = sessionInfoHeader;
        this.setStyle("-fx-background-color: transparent;");
        initComponents();
        bind(sessionInfoHeader);
    }

    /**
     * Fixed size: always 280 wide by 32 high.
     */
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

    public void bind(SessionInfoHeader sessionInfoHeader) {
        this.sessionInfoHeader = sessionInfoHeader;
        fx_lbTitle.setText(sessionInfoHeader.getTitle());
        setNewMessagesLabel();
    }

    public String getSessionId() {
        return sessionInfoHeader.getSessionId();
    }

    private void initComponents() {
        this.setAlignment(Pos.CENTER_LEFT);
        // Insets are top, right, bottom, left: the groups header has no top padding, and other
        // sections have 5.
        this.setPadding(new Insets(sessionInfoHeader.getType() == SessionInfoHeader.GROUPS ? 0 : 5, 0, 5, 18));
        fx_lbTitle = new Label();
        fx_lbTitle.setStyle("    -fx-text-fill: #969aae;" +
                "    -fx-font-family: \"HelveticaNeue\";" +
                "    -fx-font-size: 12px;" +
                "    -fx-line-height: 1.19;");
        // The arrow's start state comes from the header given to the constructor; bind later
        // updates the title and dot but not the arrow.
        fx_ivArrow = new ArrowImageButton(!sessionInfoHeader.isCollapse());
        fx_ivArrow.setSize(22, 22);
        fx_ivArrow.setBackgroundColor("transparent");
        fx_lbNewMessages = new Label();
        fx_lbNewMessages.setTextFill(Color.web("#f7bd40"));
        HBox.setMargin(fx_lbNewMessages, new Insets(0, 0, 0, 5));
        getChildren().addAll(fx_lbTitle, fx_ivArrow, fx_lbNewMessages);
        ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);
        fx_lbTitle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> click());
        fx_ivArrow.addMouseEventHandler(event -> click());
    }

    /**
     * Toggles the section; its cells are removed and, when expanded, added again.
     */
    public void click() {
        // The state is flipped first so the arrow frame (1 collapsed, 0 expanded) and the add
        // decision both read the new value.
        sessionInfoHeader.setCollapse(!sessionInfoHeader.isCollapse());
        fx_ivArrow.makeClick(sessionInfoHeader.isCollapse() ? 1 : 0);
        // Cells are always removed first, so expanding adds them to an empty section and never
        // duplicates them.
        iSessionsTabActions.removeCells(sessionInfoHeader);
        if (!sessionInfoHeader.isCollapse())
            iSessionsTabActions.addCells(sessionInfoHeader);
        setNewMessagesLabel();
    }

    /**
     * The dot is shown only while the section is collapsed and hides sessions with new messages.
     */
    public void setNewMessagesLabel() {
        // Shows a filled circle character, coloured like the chat badges.
        fx_lbNewMessages.setText(sessionInfoHeader.isCollapse() && sessionInfoHeader.isHasNewMessages() ? "\u25CF" : "");
    }
}
