/*
 * Provides the node for one item of a Flowless sessions list: a header view for SessionInfoHeader
 * items and a chat view for all others. Flowless calls the constructor for a new cell, updateItem
 * when it reuses one, and dispose when it drops one. The constructor and updateItem both go
 * through initCell, so sessionCell is the only state the cell keeps. A chat view is rebound in
 * place when the cell already holds one. A switch between header and chat disposes the old view
 * first, which releases its width binding and resources.
 */
package net.calrora.client.views.tabs.sessions.flow;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;

import smile.cti.client.SessionInfo;

/**
 * Flowless cell of the chats list showing a section header or a chat row. A reused cell keeps a
 * chat view and rebinds it; headers always get a new view.
 */
public class SessionInfoCell implements Cell<SessionInfo, Node> {

    private final TabSessionsController tabSessionsController;
    private final INewMessagesNotification iNewMessagesNotification;
    /**
     * Null after dispose, so getNode returns null until updateItem builds a view again.
     */
    private Pane sessionCell;

    public SessionInfoCell(SessionInfo sessionInfo, TabSessionsController tabSessionsController,
                           INewMessagesNotification iNewMessagesNotification) {
        this.tabSessionsController = tabSessionsController;
        this.iNewMessagesNotification = iNewMessagesNotification;
        initCell(sessionInfo);
    }

    private void initCell(SessionInfo sessionInfo) {
        if (sessionInfo instanceof SessionInfoHeader) {
            // Runs whether the old view was a chat view or a header, since a header view is never
            // rebound.
            dispose();
            sessionCell = new SessionHeaderCellView(tabSessionsController, (SessionInfoHeader) sessionInfo);
            ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
            // The width follows the controller's width less 10; for example, a width of 300 gives
            // the cell a preferred width of 290.
            sessionCell.prefWidthProperty().bind(tabSessionsController.widthProperty().subtract(10));
            return;
        }
        // A view is reused only when the cell already holds a chat view; a header in the cell
        // falls through to a new SessionCellView.
        if (sessionCell instanceof SessionCellView) {
            ((SessionCellView) sessionCell).bind(sessionInfo);
        } else {
            dispose();
            sessionCell = new SessionCellView(tabSessionsController, sessionInfo);
            ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
            sessionCell.prefWidthProperty().bind(tabSessionsController.widthProperty().subtract(10));
        }
        // The style is set only when a selected id is present, so with no selection a rebound view
        // keeps the selected style of its previous item.
        if (iNewMessagesNotification != null) {
            iNewMessagesNotification.getSelectedItemId().ifPresent(selectedId ->
                    ((SessionCellView) sessionCell).setSelectedCellStyle(Objects.equals(selectedId, sessionInfo.getSessionId())));
        }
    }

    @Override
    public Pane getNode() {
        return sessionCell;
    }

    /**
     * Returning true makes Flowless call updateItem on this cell for other items instead of
     * building a new cell.
     */
    public boolean isReusable() {
        return true;
    }

    @Override
    public void updateItem(SessionInfo sessionInfo) {
        initCell(sessionInfo);
    }

    @Override
    public void dispose() {
        if (sessionCell != null) {
            // The binding made in initCell is removed before the view is released, so the dropped
            // view no longer follows the controller's width.
            sessionCell.prefWidthProperty().unbind();
            // Chat views release their own resources through dispose, and header views are
            // released by ClientSingleton.
            if (sessionCell instanceof SessionCellView) {
                ((SessionCellView) sessionCell).dispose();
            } else {
                ClientSingleton.getInstance().releaseViewResources(sessionCell);
            }
            sessionCell = null;
        }
    }
}
