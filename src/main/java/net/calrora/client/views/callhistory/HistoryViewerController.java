/*
 * Builds a fixed-width (300 px) panel that lists the call entries of one session, with a header
 * row above a virtualized, vertically scrolling list. The header holds a title and, optionally, a
 * close button. The constructor lays out the nodes and hands a background Task to
 * MyScheduledService. When that Task succeeds, the loaded MessageInfo items are appended to
 * messageInfos, which the VirtualFlow observes, so list cells are created only then. Each cell is
 * built by getActivity from a status-dependent icon and text (getLabels) plus a formatted time,
 * and loadHistory prefers the connector's copy of the session over the one passed in.
 */
package net.calrora.client.views.callhistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.MyScheduledService;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.imageview.MyBackgroundImageView;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class HistoryViewerController implements IOnScrollAction {
    /**
     * Fixed height of the header row; getHeader pins both its min and max height to this value.
     */
    private final int HEADER_HEIGHT = 40;
    /**
     * Row height for the type and date labels; the status icon is drawn at LINE_HEIGHT + 10, i.e.
     * 40 by 40.
     */
    private final int LINE_HEIGHT = 30;
    private final List<MenuImageButton> menuImageButtons = new ArrayList<>();
    private final IOnCloseViewer iOnCloseViewer;
    private final VBox mainScrollNode = new VBox();
    private final Map<String, Pane> records = new HashMap<>();

    private SessionInfo sessionInfo = null;
    private final boolean withCloseButton;
    /**
     * Backing list for virtualFlow. It stays empty until the scheduled load succeeds, and adding
     * to it is what makes rows appear.
     */
    private final ObservableList<MessageInfo> messageInfos = FXCollections.observableArrayList();
    /**
     * Cell factory: each visible MessageInfo gets a freshly built row. CSS and layout are applied
     * before wrapping so the row already has its styled size when the flow measures it.
     */
    private final VirtualFlow<MessageInfo, ?> virtualFlow = VirtualFlow.createVertical(messageInfos, messageInfo -> {
        Pane activityCell = getActivity(messageInfo);
        activityCell.applyCss();
        activityCell.layout();
        return Cell.wrapNode(activityCell);
    });

    /**
     * The horizontal bar is never shown and the vertical bar appears only when rows overflow; rows
     * are sized against this pane's width in getActivity.
     */
    private final VirtualizedScrollPane<VirtualFlow<MessageInfo, ?>> scrollPane = new VirtualizedScrollPane<>(virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

    public VBox getNode() {
        return mainScrollNode;
    }

    public HistoryViewerController(IOnCloseViewer iOnCloseViewer, SessionInfo sessionInfo) {
        this(iOnCloseViewer, sessionInfo, false);
    }

    /**
     * withCloseButton must be assigned before getHeader runs, because the header reads it to
     * decide whether to add the close button.
     */
    public HistoryViewerController(IOnCloseViewer iOnCloseViewer, SessionInfo sessionInfo, boolean withCloseButton) {
        this.iOnCloseViewer = iOnCloseViewer;
        this.sessionInfo = sessionInfo;
        this.withCloseButton = withCloseButton;
        // Min and max are both 300, so the panel width is fixed, and the header, anchor pane and
        // scroll pane, all bound to it, end up 300 wide.
        mainScrollNode.setMinWidth(300);
        mainScrollNode.setMaxWidth(300);
        final HBox header = getHeader();
        header.prefWidthProperty().bind(mainScrollNode.widthProperty());
        final var anchorPane = new AnchorPane();
        anchorPane.getChildren().add(scrollPane);
        // Anchoring all four sides at 0 makes the scroll pane fill the anchor pane, which in turn
        // takes all spare height of the VBox.
        AnchorPane.setTopAnchor(scrollPane, 0.0);
        AnchorPane.setRightAnchor(scrollPane, 0.0);
        AnchorPane.setBottomAnchor(scrollPane, 0.0);
        AnchorPane.setLeftAnchor(scrollPane, 0.0);
        VBox.setVgrow(anchorPane, Priority.ALWAYS);
        mainScrollNode.getChildren().addAll(header, anchorPane);
        anchorPane.prefWidthProperty().bind(mainScrollNode.widthProperty());
        scrollPane.prefWidthProperty().bind(mainScrollNode.widthProperty());

        mainScrollNode.setStyle("-fx-background-color:transparent");

        // Runs loadHistory; the Task is raw, so its value is cast back to List<MessageInfo> in the
        // success handler.
        Task task = new Task() {
            @Override
            public List<MessageInfo> call() {
                return loadHistory();
            }
        };
        // Starts after 100 ms. On success the whole result is appended in one addAll, then the
        // flow is queried for its cells and laid out so the new rows render at once.
        MyScheduledService.getInstance(task, getClass().getSimpleName()).setOnSchedulerSucceeded(event -> {
                    messageInfos.addAll((List<MessageInfo>) task.getValue());
                    virtualFlow.visibleCells();
                    virtualFlow.applyCss();
                    virtualFlow.layout();
                }
        ).startWithDelay(Duration.millis(100));
        Theme.getInstance().applyTo(Constants.PROFILE_VIRTUALIZED_SCROLL, mainScrollNode);

        Theme.getInstance().applyProfilesPaneTo(header);
        Theme.getInstance().applyProfilesPaneTo(anchorPane);

        header.getStyleClass().add("blockPane");
        anchorPane.getStyleClass().add("blockPane");
    }

    /**
     * Returns an empty list when no client connector is present. Otherwise it scans the
     * connector's calls for the entry whose id matches this session, re-reads that session from
     * the connector and keeps its filtered messages. The loop stops at the first id match, even if
     * the re-read returns null. Example: if the connector lists sessions A and B and this is B, A
     * is skipped and B's fresh messages are used.
     */
    private List<MessageInfo> loadHistory() {
        List<MessageInfo> calls = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            List<MessageInfo> activities = new ArrayList<>();
            for (SessionInfo si : clientConnector.getCalls("")) {
                if (!si.getSessionId().equals(sessionInfo.getSessionId())) {
                    continue;
                }
                SessionInfo sessionInfo1 = clientConnector.getSessionInfo(sessionInfo.getSessionId());

                if (sessionInfo1 != null) {
                    // Keeps only messages with status 5, 6 or 12. No other status is loaded into the
                    // list.
                    activities.addAll(sessionInfo1.getMessages().stream().filter(messageInfo -> (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 6 || messageInfo.getStatus() == 12)).collect(Collectors.toList()));
                }
                break;
            }
            // Fall back to the messages of the given session when the connector has none
            if (activities.isEmpty()) {
                // Applies the same status filter to the SessionInfo passed to the constructor.
                activities.addAll(sessionInfo.getMessages().stream().filter(messageInfo -> (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 6 || messageInfo.getStatus() == 12)).collect(Collectors.toList()));
            }
            calls.addAll(activities);
        });
        return calls;
    }

    /**
     * Ties each row's width to the scroll pane width minus 10, so a 300 px pane gives 290 px rows.
     */
    private Pane getActivity(MessageInfo messageInfo) {
        final HBox activityHeader = getActivityHeader(messageInfo);
        activityHeader.prefWidthProperty().bind(scrollPane.widthProperty().subtract(10));
        return activityHeader;
    }

    private HBox getActivityHeader(MessageInfo messageInfo) {
        var activityHeader = new HBox();
        activityHeader.setAlignment(Pos.CENTER_LEFT);

        // The key is the localized type text and the value is the status icon.
        Pair<String, MyBackgroundImageView> labels = getLabels(messageInfo);

        Label myLabel = new Label();
        HBox.setHgrow(myLabel, Priority.ALWAYS);
        myLabel.setAlignment(Pos.CENTER_LEFT);
        myLabel.setPrefHeight(LINE_HEIGHT);
        myLabel.setText(labels.getKey());
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);

        // The message time is rendered through the client's date-time formatter into a label
        // placed after the type text.
        long timeStart = messageInfo.getTime();
        Label dateLabel = new Label();
        HBox.setMargin(dateLabel, new Insets(0, 5, 0, 5));
        dateLabel.setPrefHeight(LINE_HEIGHT);
        dateLabel.setAlignment(Pos.CENTER_LEFT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, dateLabel);
        dateLabel.setText(ClientSingleton.getInstance().getDateTimeString(timeStart));

        // Order in the row: icon, then the type label (which grows to take spare width), then the
        // date.
        activityHeader.getChildren().add(labels.getValue());
        activityHeader.getChildren().add(myLabel);
        activityHeader.getChildren().add(dateLabel);
        return activityHeader;
    }

    /**
     * Picks text and icon from the message status. Status 5, 6 and 12 get the call_incoming,
     * call_outgoing and call_missed strings, and 12 reuses the incoming-call icon. Any other
     * status keeps the email icon and empty text.
     */
    private Pair<String, MyBackgroundImageView> getLabels(MessageInfo messageInfo) {
        int status = messageInfo.getStatus();

        String type = "";

        MyBackgroundImageView imageView = MyBackgroundImageView.getInstance(LINE_HEIGHT + 10, LINE_HEIGHT + 10);
        imageView.setImage("activity/email.png");
        if (status == 5) {
            type = ClientSingleton.getInstance().getString("call_incoming");
            imageView.setImage("activity/activity_incomingcall_icon.png");
        } else if (status == 6) {
            type = ClientSingleton.getInstance().getString("call_outgoing");
            imageView.setImage("activity/activity_outgoingcall_icon.png");
        } else if (status == 12) {
            type = ClientSingleton.getInstance().getString("call_missed");
            imageView.setImage("activity/activity_incomingcall_icon.png");
        }
        return new Pair<>(type, imageView);
    }

    /**
     * Builds the 40 px title row, in which the title grows and takes the row's full height. When
     * withCloseButton is true, an extra box holds a CloseImageButton whose click calls
     * iOnCloseViewer.onCloseViewer().
     */
    private HBox getHeader() {
        var headerVBox = new HBox();

        headerVBox.setMinHeight(HEADER_HEIGHT);
        headerVBox.setMaxHeight(HEADER_HEIGHT);
        headerVBox.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label();
        title.setText(ClientSingleton.getInstance().getString("tab_calls"));
        HBox.setHgrow(title, Priority.ALWAYS);
        headerVBox.getChildren().add(title);
        headerVBox.setPadding(new Insets(5, 5, 0, 5));
        title.prefHeightProperty().bind(headerVBox.heightProperty());
        HBox.setMargin(title, new Insets(0, 12, 0, 12));

        if (withCloseButton) {
            HBox closeBox = new HBox();
            closeBox.prefHeightProperty().bind(headerVBox.heightProperty());
            closeBox.setAlignment(Pos.CENTER_LEFT);
            headerVBox.getChildren().add(closeBox);
            closeBox.setMinWidth(20);
            closeBox.setAlignment(Pos.CENTER_RIGHT);
            HBox.setMargin(closeBox, new Insets(0, 10, 0, 0));
            CloseImageButton closeImageButton = new CloseImageButton();
            closeImageButton.addMouseEventHandler(event -> iOnCloseViewer.onCloseViewer());
            closeBox.getChildren().add(closeImageButton);
        }
        headerVBox.requestFocus();
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, title);
        Theme.getInstance().applyProfilesPaneTo(headerVBox);
        VBox.setMargin(headerVBox, new Insets(0, 0, 8, 0));
        return headerVBox;
    }

    /**
     * Scroll callback from IOnScrollAction: hides the menu of every button in menuImageButtons.
     */
    @Override
    public void scrolling() {
        for (MenuImageButton menuImageButton : menuImageButtons) {
            menuImageButton.hideMenu();
        }
    }
}
