/*
 * Builds a fixed-width side panel that shows one contact's activities (calls, emails, social
 * messages, comments) as a virtualized list sorted by start time. The panel has a text filter, a
 * users combo and a dates combo. Activities load off the FX thread after a short delay, and that
 * load also fills the users combo with the distinct owners it finds. Every filter path ends in
 * setActivities, which sorts the result and replaces the observable list behind the VirtualFlow;
 * the flow's cell factory then builds one row pane per activity through getActivity. The filters
 * read the two combos' selected indices, so getHeader must create both combos before any load or
 * filter callback runs.
 */
package net.calrora.client.views.activityviewer;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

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
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.MyScheduledService;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.combobox.MyContextComboBox;
import net.calrora.client.utils.viewers.imageview.MyBackgroundImageView;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.mylistview.internal.IOnScrollAction;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.holders.viewerholders.callviewer.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.tabs.UpdateLists;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.json.smile.JSONException;

import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Owns both the node tree and the filter state; the selected indices of usersComboBox and
 * datesComboBox are the shared state that checkActivity, deepCheck and ownerCheck read on each
 * filter pass.
 */
public class ActivityViewerController implements IOnScrollAction {

    /**
     * Fixes the height of the combo row and, divided by four, the search row's top padding: 40 / 4
     * = 10 with integer division.
     */
    private final int HEADER_HEIGHT = 40;
    /**
     * Preferred height of each single-line label in a row: type, duration, date, subject and
     * owner.
     */
    private final int LINE_HEIGHT = 30;

    /**
     * Buttons whose popup menus scrolling() hides, so that no menu stays open while the list
     * moves.
     */
    private final List<MenuImageButton> menuImageButtons = new ArrayList<>();
    private final ContactInfo contactInfo;
    private MyContextComboBox usersComboBox;
    private MyContextComboBox datesComboBox;
    private final IOnCloseViewer iOnCloseViewer;

    private final VBox mainScrollNode = new VBox();
    private final Map<String, Pane> records = new HashMap<>();
    /**
     * Stays null when the lookup in the constructor throws; createMenu then skips the message
     * lookup and offers no edit item.
     */
    private SessionInfo sessionInfo = null;
    private final boolean withExitButton;

    /**
     * Backing list of virtualFlow; setActivities replaces its contents, and that is how every
     * filter result reaches the screen.
     */
    private final ObservableList<Activity> activitiesList = FXCollections.observableArrayList();
    private final VirtualFlow<Activity, ?> virtualFlow = VirtualFlow.createVertical(
            activitiesList,
            activityItem -> {
                // Each activity gets a complete pane from getActivity, built from the activity
                // alone, so rows hold no state shared with the controller.
                Pane activityCell = getActivity(activityItem);
                // CSS and layout are run before wrapping, so the flow reads the node's styled size
                // when it measures and places the cell.
                activityCell.applyCss();
                activityCell.layout();

                return Cell.wrapNode(activityCell);
            });

    /**
     * The horizontal bar never shows; the vertical bar appears only when the rows overflow the
     * viewport.
     */
    private final VirtualizedScrollPane<VirtualFlow<Activity, ?>> scrollPane = new VirtualizedScrollPane<>(
            virtualFlow, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);

    /**
     * Root node for the caller to embed; it holds the header and the anchored list area.
     */
    public VBox getNode() {
        return mainScrollNode;
    }

    public ActivityViewerController(IOnCloseViewer iOnCloseViewer, ContactInfo contactInfo) {
        // Delegates with no close button, which also drops the extra bottom padding and widens the
        // search field.
        this(iOnCloseViewer, contactInfo, false);
    }

    public ActivityViewerController(IOnCloseViewer iOnCloseViewer, ContactInfo contactInfo, boolean withExitButton) {
        this.iOnCloseViewer = iOnCloseViewer;
        this.contactInfo = contactInfo;
        this.withExitButton = withExitButton;

        // A failed session lookup is only logged, and the panel still builds; only createMenu
        // depends on the session.
        try {
            sessionInfo = ClientSingleton.getInstance().getExistSessionInfoByUserId(
                    ClientSingleton.getInstance().getUserID(contactInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting min, max and pref to 295 pins the width; the header and the list area bind to it
        // minus 10 and minus 5.
        mainScrollNode.setMaxWidth(295);
        mainScrollNode.setMinWidth(295);
        mainScrollNode.setPrefWidth(295);
        VBox header = getHeader();
        header.prefWidthProperty().bind(mainScrollNode.widthProperty().subtract(10));

        // Adds 10 px of bottom padding only in the closable variant.
        mainScrollNode.setPadding(new Insets(0, 5,
                withExitButton ? 10 : 0, 0));
        mainScrollNode.setStyle("-fx-background-color:transparent");

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.getChildren().add(scrollPane);
        VBox.setVgrow(anchorPane, Priority.ALWAYS);
        mainScrollNode.getChildren().addAll(header, anchorPane);

        anchorPane.prefWidthProperty().bind(mainScrollNode.widthProperty().subtract(5));
        // The anchors stretch the scroll pane over the anchor pane, with 10 px left free above and
        // below.
        AnchorPane.setTopAnchor(scrollPane, 10d);
        AnchorPane.setRightAnchor(scrollPane, 0d);
        AnchorPane.setBottomAnchor(scrollPane, 10d);
        AnchorPane.setLeftAnchor(scrollPane, 0d);

        // loadActivities runs inside a Task so that the connector request is made off the FX
        // thread.
        Task<List<Activity>> task = new Task<List<Activity>>() {

            @Override
            public List<Activity> call() {
                return loadActivities();
            }
        };

        // Starts after 300 ms; on success the users combo is set to its all-users entry, so
        // ownerCheck lets every owner through, and the loaded list is shown unfiltered.
        MyScheduledService.getInstance(task, getClass().getSimpleName()).setOnSchedulerSucceeded(event -> {
            usersComboBox.setSelectedItem(ClientSingleton.getInstance().getString("activity_all_users"));
            setActivities(task.getValue());
        }).startWithDelay(Duration.millis(300));

        Theme.getInstance().applyTo(Constants.PROFILE_VIRTUALIZED_SCROLL, mainScrollNode);
        Theme.getInstance().applyProfilesPaneTo(header);
        Theme.getInstance().applyProfilesPaneTo(anchorPane);
        anchorPane.getStyleClass().add("blockPane");
        header.getStyleClass().add("blockPane");
        Theme.getInstance().applyTo(Constants.CONTEXT_MENU, mainScrollNode, true);
    }

    private void setActivities(List<Activity> activities) {
        // Collections.sort reorders the caller's list in place before it is copied into
        // activitiesList.
        sort(activities);

        // Clearing and re-adding makes the flow drop the old cells and build new ones through the
        // cell factory.
        activitiesList.clear();
        activitiesList.addAll(activities);

        // The value from visibleCells() is not used; applyCss and layout lay out the new rows at
        // once rather than on a later pulse.
        virtualFlow.visibleCells();
        virtualFlow.applyCss();
        virtualFlow.layout();
    }

    private void sort(List<Activity> list) {
        // Oldest first by start time; Long.compare gives the order without the overflow risk of
        // subtracting two longs.
        Collections.sort(list, (o1, o2) -> Long.compare(o1.getTimestart(), o2.getTimestart()));
    }

    private List<Activity> loadActivities() {
        // With no connector this empty list is returned and the users combo is never filled.
        List<Activity> activities = new ArrayList<>();
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();

        if (optionalClientConnector.isPresent()) {
            ClientConnector clientConnector = optionalClientConnector.get();

            try {
                // A failed request is only logged; the list is then read from contactInfo in
                // whatever state it holds.
                clientConnector.getActivities(contactInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Collects distinct owner names, skipping activities whose owner id equals the current
            // user's id.
            List<String> owners = new ArrayList<>();
            activities = contactInfo.getActivities();
            ClientSingleton.toLog(getClass().getSimpleName(), "loadActivities activities.size()=" + activities.size());

            // Example: owners "Bob", "Ann", "Bob" and one activity by the current user give
            // ["Bob", "Ann"]; the duplicate and the own activity are skipped.
            for (Activity activity : activities) {
                if (ClientSingleton.getInstance().getClientConnector().get().getUserId().equals(activity.getOwnerId())
                        || owners.contains(activity.getOwnerName()))
                    continue;
                owners.add(activity.getOwnerName());
            }

            if (!owners.isEmpty()) {
                // The current user's entry is appended only when another owner exists, so a
                // contact with only the user's own activities gets a combo with just the all-users
                // entry.
                owners.add(ClientSingleton.getInstance().getUserInfo().toString());
            }

            // Sorting after the append places the current user among the others alphabetically.
            if (owners.size() > 1)
                Collections.sort(owners);

            // Index 0 is always the all-users label; ownerCheck and checkActivity treat index 0 as
            // meaning no owner filter.
            List<String> list = new ArrayList<>();

            String item0 = ClientSingleton.getInstance().getString("activity_all_users");
            list.add(item0);
            list.addAll(owners);

            // The menu is filled through runLater because this code runs on the Task's thread.
            // Picking an entry filters by exact owner name; a null result means setUserFilter has
            // already queued the all-users rebuild, so nothing more is done.
            ClientSingleton.getInstance().runLater(() -> usersComboBox.addItemsListToMenu(list, (title, index) -> {
                List<Activity> filtrList = setUserFilter(title);
                if (filtrList == null)
                    return;
                setActivities(filtrList);
            }));
        }

        return activities;
    }

    /**
     * Runs the given list through both combos via checkActivity and shows what passes; this is the
     * path for the all-users and all-dates selections.
     */
    private void addAllActivities(List<Activity> activities) {
        List<Activity> list = new ArrayList<>();
        // These two reads feed only the log line.
        int dateSelectedIndex = datesComboBox.getSelectedIndex();
        int userSelectedIndex = usersComboBox.getSelectedIndex();
        ClientSingleton.toLog(getClass().getSimpleName(), "addAllActivities activities.size()=" + activities.size()
                + " userSelectedIndex = " + userSelectedIndex + " dateSelectedIndex=" + dateSelectedIndex);

        for (Activity activity : activities) {
            if (checkActivity(activity)) {
                list.add(activity);
            }
        }

        setActivities(list);
    }

    /**
     * Chooses the check from the two combo indices, where 0 is the all entry of each combo.
     */
    private boolean checkActivity(Activity activity) {
        int dateSelectedIndex = datesComboBox.getSelectedIndex();
        int userSelectedIndex = usersComboBox.getSelectedIndex();

        boolean check = false;

        // Example: dates "Today" (1) with users at 0 takes the second branch, so only the date
        // lower bound is tested; both non-zero takes the last branch, which tests both.
        if (dateSelectedIndex == 0 && userSelectedIndex == 0) {
            check = true;

        } else if (dateSelectedIndex > 0 && userSelectedIndex == 0) {
            check = addActivityWithDeepCheck(activity);

        } else if (dateSelectedIndex == 0 && userSelectedIndex > 0) {
            check = addActivityWithOwnerCheck(activity);

        } else {
            check = addActivityWithCheck(activity);
        }
        return check;
    }

    /**
     * Builds one list row: the type icon on the left and a column with header, optional subject,
     * optional comment and footer.
     */
    private HBox getActivity(Activity activity) {
        Pair<String, MyBackgroundImageView> labels = getLabels(activity);

        HBox mainPane = new HBox();
        mainPane.getChildren().add(labels.getValue());

        // Row width follows the scroll pane minus 10, so the row keeps to the viewport width as
        // the panel resizes.
        mainPane.prefWidthProperty().bind(scrollPane.widthProperty().subtract(10));

        VBox activityPane = new VBox();
        mainPane.getChildren().add(activityPane);
        HBox.setHgrow(activityPane, Priority.ALWAYS);

        // Header

        HBox activityHeader = getActivityHeader(activity, labels);
        activityHeader.prefWidthProperty().bind(activityPane.widthProperty());
        activityPane.getChildren().add(activityHeader);

        // Subject

        String subject = activity.getSubject();

        // The subject block runs when there is subject text or a positive assigned duration.
        if ((subject != null && !subject.isEmpty()) || activity.getAssignedDuration() > 0) {
            Label activitySubject = new Label();
            HBox.setHgrow(activitySubject, Priority.ALWAYS);
            activitySubject.setPrefHeight(LINE_HEIGHT);
            Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, activitySubject);

            if (subject != null && !subject.isEmpty()) {
                // A subject that looks like a JSON message with a "number" field is parsed, and
                // the pair's key becomes the display text. A parse error or a null pair clears the
                // subject, so the raw JSON is never shown.
                if (subject.startsWith("{") && subject.contains("\"number\":")) {
                    Pair<String, Integer> pair = null;

                    try {
                        pair = JsonMessageParser.getMessageString(subject, -1, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (pair != null) {
                        subject = pair.getKey();

                    } else {
                        subject = null;
                    }
                }

                if (subject != null && !subject.isEmpty()) {
                    activitySubject.setText(subject);
                }

                // The label is added whenever the original subject was non-empty, even when
                // parsing cleared it, which leaves an empty line of LINE_HEIGHT.
                activityPane.getChildren().add(activitySubject);
            }

            // The margin is set whether or not the label was added to the pane.
            VBox.setMargin(activitySubject, new Insets(0, 12, 0, 0));
        }

        // Comment

        if (activity.getComment() != null && !activity.getComment().isEmpty()) {
            // The comment box is bound to the column width so a long comment wraps inside the row;
            // its white background and gray text are set inline rather than through Theme.
            HBox textPane = new HBox();
            textPane.prefWidthProperty().bind(activityPane.widthProperty());

            Label label = new Label();
            label.setWrapText(true);
            label.setStyle("-fx-background-color:white");
            label.setText(activity.getComment());
            VBox.setMargin(textPane, new Insets(0, 12, 0, 0));
            label.setTextFill(Color.web("#656a7c"));
            textPane.getChildren().add(label);
            activityPane.getChildren().add(textPane);
        }

        // Footer

        activityPane.getChildren().add(getActivityFooter(activity, activityPane));
        // The one-pixel top border separates this row's content from the row above.
        activityPane.setStyle(
                "   -fx-border-color: #f1f2f5;" + "    -fx-border-width: 1 0 0 0;");
        return mainPane;
    }

    /**
     * The header line reads left to right as type, duration and date; the duration label grows and
     * pushes the date to the right edge.
     */
    private HBox getActivityHeader(Activity activity, Pair<String, MyBackgroundImageView> labels) {
        HBox activityHeader = new HBox();
        activityHeader.setAlignment(Pos.CENTER_LEFT);

        Label myLabel = new Label();
        myLabel.setAlignment(Pos.CENTER_LEFT);
        myLabel.setPrefHeight(LINE_HEIGHT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, myLabel);
        myLabel.setText(labels.getKey());

        // Start time passed to getDateTimeString for display; the filters compare the same value
        // with epoch milliseconds.
        long timeStart = activity.getTimestart();

        Label dateLabel = new Label();
        HBox.setMargin(dateLabel, new Insets(0, 5, 0, 5));
        dateLabel.setPrefHeight(LINE_HEIGHT);
        dateLabel.setAlignment(Pos.CENTER_LEFT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, dateLabel);
        dateLabel.setText(ClientSingleton.getInstance().getDateTimeString(timeStart));

        activityHeader.getChildren().add(myLabel);
        Label myLabelDuration = new Label();
        HBox.setHgrow(myLabelDuration, Priority.ALWAYS);
        myLabelDuration.setAlignment(Pos.CENTER_LEFT);
        myLabelDuration.setPrefHeight(LINE_HEIGHT);
        Theme.getInstance().applyTo(Constants.TAB_CELL_DATE_TEXT_FILL, myLabelDuration);

        // Duration text is set only for a positive assigned duration; otherwise the empty label
        // still grows and acts as a spacer.
        if (activity.getAssignedDuration() > 0) {
            myLabelDuration.setText(
                    " (" + ClientSingleton.getInstance().getTimeDuration(activity.getAssignedDuration()) + ") ");
        }

        activityHeader.getChildren().add(myLabelDuration);

        activityHeader.getChildren().add(dateLabel);

        return activityHeader;
    }

    /**
     * The footer shows the owner's name in a 12 px label that grows to fill the width.
     */
    private HBox getActivityFooter(Activity activity, VBox activityPane) {
        HBox activityFooter = new HBox();
        activityFooter.prefWidthProperty().bind(activityPane.widthProperty());
        activityFooter.setAlignment(Pos.CENTER_LEFT);

        MyLabel activityOwner = new MyLabel();
        HBox.setHgrow(activityOwner, Priority.ALWAYS);

        activityOwner.setAlignment(Pos.CENTER_LEFT);
        activityOwner.setPrefHeight(LINE_HEIGHT);
        activityOwner.setLabelFontSize(12);
        activityOwner.setLabelFontFamily("HelveticaNeue");

        // The owner's name is drawn in the white-label blue when the owner is the current user;
        // with no connector the default color stays.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            if (clientConnector.getUserId().equals(activity.getOwnerId())) {
                String customBlueColor = WhiteLabels.getCustomBlueColor();
                activityOwner.setLabelFontColor(customBlueColor);
            }
        });

        activityOwner.setText(activity.getOwnerName());
        activityFooter.getChildren().add(activityOwner);
        VBox.setMargin(activityFooter, new Insets(0, 5, 0, 0));

        return activityFooter;
    }

    /**
     * Rebuilds the given button's menu for one activity; items are added after clear(), so
     * repeated calls do not stack items.
     */
    private void createMenu(MenuImageButton menuImageButton, Activity activity) {
        menuImageButton.clear();
        MessageInfo messageInfo = null;

        if (sessionInfo != null) {
            messageInfo = ClientSingleton.getInstance().getClientConnector().get().getMessageInfo(
                    activity.getMessageId(), sessionInfo.getSessionId());
        }

        // Effectively final copy so the item lambdas below can capture the looked-up message.
        final MessageInfo messageInfo1 = messageInfo;

        if (messageInfo != null) {
            Activity activity1 = messageInfo.getActivity();

            // Edit is offered only when the message was found, its activity has a file, and the
            // current user owns the listed activity.
            if (activity1.getFile() != null && !activity1.getFile().isEmpty()
                    && ClientSingleton.getInstance().getClientConnector().get().getUserId().equals(activity.getOwnerId())) {
                menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("activity_edit"), action -> {
                    menuImageButton.hideMenu();

                    if (sessionInfo != null) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("messageInfo", messageInfo1);
                        // The details view is opened by posting OPEN_CALL_DETAILS with the message
                        // under the "messageInfo" key.
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_CALL_DETAILS, data);
                    }
                });
            }
        }

        // This item only closes the menu.
        menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("activity_share"), action -> {
            menuImageButton.hideMenu();
        });

        menuImageButton.addMenuItem(ClientSingleton.getInstance().getString("activity_send"), action -> {
            menuImageButton.hideMenu();

            // Sharing needs the looked-up message; without it the item only closes the menu.
            if (messageInfo1 != null) {
                ClientSingleton.getInstance().shareMessage(messageInfo1);
            }
        });
    }

    /**
     * Builds a recording card whose id is the activity id; it holds a caption, a CallViewerBase
     * player and a download button.
     */
    private VBox addFileRecord(Activity activity) {
        VBox fx_RecordViewPane = new VBox();
        fx_RecordViewPane.setId(activity.getId());
        MyLabel myLabel = new MyLabel();
        myLabel.setPrefHeight(25);
        myLabel.setText(ClientSingleton.getInstance().getString("call_detail_comment_recording"));
        myLabel.setLabelMarginLeft(15);
        myLabel.setLabelFontColor("#656a7c");
        myLabel.setLabelFontFamily("Roboto");
        myLabel.setLabelFontSize(12);

        HBox recordBox = new HBox();
        recordBox.setAlignment(Pos.CENTER);

        ImageButton imageButton = new ImageButton();
        imageButton.setSize(20, 20);
        imageButton.setImagePath("calldetails/download.png");
        // The download button saves the file referenced by the activity.
        imageButton.addMouseEventHandler(event -> ClientSingleton.getInstance().saveCallRecordFile(activity.getFile()));

        CallViewerBase callViewerBase = new CallViewerBase(activity);

        recordBox.getChildren().addAll(callViewerBase, imageButton);
        VBox.setMargin(fx_RecordViewPane, new Insets(10, 0, 10, 0));
        fx_RecordViewPane.setStyle(
                "-fx-background-color: white;" + "-fx-border-radius: 0 10 10 10;" + "-fx-background-radius: 10 10 10 10;");

        VBox.setMargin(recordBox, new Insets(0, 10, 0, 15));
        VBox.setMargin(fx_RecordViewPane, new Insets(0, 10, 8, 0));
        fx_RecordViewPane.setPadding(new Insets(10, 0, 10, 0));

        fx_RecordViewPane.getChildren().addAll(myLabel, recordBox);
        return fx_RecordViewPane;
    }

    /**
     * Maps the raw activity type to a display label and an icon. The email icon is the default,
     * and any type without a branch keeps its raw string as the label. type must not be null,
     * since equals is called on it.
     */
    private Pair<String, MyBackgroundImageView> getLabels(Activity activity) {
        String type = activity.getType();
        MyBackgroundImageView imageView = MyBackgroundImageView.getInstance(40, 40);
        imageView.setImage("activity/email.png");

        if (type.equals("inbound")) {
            type = ClientSingleton.getInstance().getString("call_incoming");
            imageView.setImage("activity/activity_incomingcall_icon.png");
        } else if (type.equals("outbound")) {
            type = ClientSingleton.getInstance().getString("call_outgoing");
            imageView.setImage("activity/activity_outgoingcall_icon.png");
        } else if (type.equals("missed")) {
            type = ClientSingleton.getInstance().getString("call_missed");
            // Missed calls reuse the incoming-call icon and differ only in their label.
            imageView.setImage("activity/activity_incomingcall_icon.png");
        } else if (type.equals("comment") || type.equals("update")) {
            // keeps the default icon and the raw type
        } else if (type.equals("Email")) {
            type = ClientSingleton.getInstance().getString("email_incoming");
            imageView.setImage("activity/email.png");
        } else if (type.equals("EmailOut")) {
            type = ClientSingleton.getInstance().getString("email_outgoing");
            imageView.setImage("activity/email.png");
        } else if (type.equals("received") || type.equals("sent") || type.equals("mail")) {
            // keeps the default icon and the raw type
        } else if (type.equals("meeting")) {
            // keeps the default icon and the raw type
        } else if (type.equals("task")) {
            // keeps the default icon and the raw type
        } else if (type.equals("WebChat")) {
            // keeps the default icon and the raw type
        } else if (type.equals("FacebookMessenger")) {
            type = ClientSingleton.getInstance().getString("activity_messenger");
            imageView.setImage("activity/messenger.png");
        } else if (type.equals("Facebook")) {
            type = ClientSingleton.getInstance().getString("activity_facebook");
            imageView.setImage("activity/facebook.png");
        } else if (type.equals("Twitter")) {
            type = ClientSingleton.getInstance().getString("activity_twitter");
            imageView.setImage("activity/twitter.png");
        } else if (type.equals("Viber")) {
            type = ClientSingleton.getInstance().getString("activity_viber");
            imageView.setImage("activity/viber.png");
        } else if (type.equals("Skype")) {
            type = ClientSingleton.getInstance().getString("activity_skype");
            imageView.setImage("activity/skype.png");
        }
        return new Pair<>(type, imageView);
    }

    /**
     * Builds the 100 px header: a search row (with a close button when closable) above a row
     * holding the users and dates combos.
     */
    private VBox getHeader() {
        VBox headerVBox = new VBox();
        headerVBox.setMinHeight(100);
        headerVBox.setMaxHeight(100);

        HBox searchBox = new HBox();
        searchBox.setAlignment(Pos.CENTER_LEFT);
        TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
        textFieldWithSearch.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        textFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));

        // Runs searchContact right away on each change, except empty to empty. The returned list
        // is ignored, so the only visible effect here is the all-users rebuild that setUserFilter
        // queues when the text becomes empty.
        textFieldWithSearch.addListener((observable, oldValue, newValue) -> {
            if (oldValue.isEmpty() && newValue.isEmpty())
                return;
            searchContact(newValue);
        });

        // Each text value is pushed into this subject, which feeds the debounced search pipeline.
        final PublishSubject<String> inputedText = PublishSubject.create();

        // Filtering runs on UpdateLists.scheduler after the text has stayed unchanged for 200 ms,
        // and the result is applied on the FX thread.
        inputedText.observeOn(UpdateLists.scheduler)
                .debounce(200L, TimeUnit.MILLISECONDS)
                .switchMap(name -> {
                    List<Activity> list = searchContact(name);

                    if (list == null)
                        return Observable.empty();
                    return Observable.just(list);
                })
                .observeOn(JavaFxScheduler.platform())
                .doOnError(throwable -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "ERROR12378");
                    throwable.printStackTrace();
                })
                .subscribe(list -> setActivities(list));

        // valuesOf also emits the current text on subscription, so the starting value passes
        // through the pipeline as well.
        JavaFxObservable.valuesOf(textFieldWithSearch.getTextProperty()).subscribe(inputedText);
        textFieldWithSearch.setPromptText("filter");
        // The field is 10 px wider when the close button shares the row.
        textFieldWithSearch.setTextWidth(withExitButton ? 280 : 270);
        textFieldWithSearch.setWithSearch(true);

        searchBox.getChildren().add(textFieldWithSearch);
        // Top padding is HEADER_HEIGHT / 4, which is 10 px.
        searchBox.setPadding(new Insets(HEADER_HEIGHT / 4, 5, 0, 0));
        HBox.setMargin(textFieldWithSearch, new Insets(0, 12, 0, 12));

        // The close button only reports through iOnCloseViewer; removing the panel is left to the
        // callback.
        if (withExitButton) {
            HBox closeBox = new HBox();
            searchBox.getChildren().add(closeBox);
            VBox.setVgrow(closeBox, Priority.ALWAYS);
            VBox.setVgrow(searchBox, Priority.ALWAYS);
            closeBox.setMinWidth(20);
            closeBox.setAlignment(Pos.CENTER_RIGHT);

            CloseImageButton closeImageButton = new CloseImageButton();
            closeImageButton.addMouseEventHandler(e -> iOnCloseViewer.onCloseViewer());
            closeBox.getChildren().add(closeImageButton);
        }

        headerVBox.requestFocus();

        HBox comboBox = new HBox();
        comboBox.setMinHeight(HEADER_HEIGHT);
        comboBox.setMaxHeight(HEADER_HEIGHT);
        comboBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(comboBox, Priority.ALWAYS);
        HBox.setMargin(comboBox, new Insets(5, 0, 5, 0));
        // Assigns usersComboBox, so it must run before the field is added to the row below.
        getUserComboBox();
        VBox.setMargin(comboBox, new Insets(5, 12, 5, 12));
        comboBox.getChildren().add(usersComboBox);

        // A spacer that grows and pushes the dates combo to the right end of the row.
        HBox dummy = new HBox();
        HBox.setHgrow(dummy, Priority.ALWAYS);
        comboBox.getChildren().add(dummy);
        getDatesComboBox();
        comboBox.getChildren().add(datesComboBox);

        headerVBox.getChildren().add(searchBox);
        headerVBox.getChildren().add(comboBox);

        VBox.setMargin(headerVBox, new Insets(0, 0, 8, 0));
        return headerVBox;
    }

    /**
     * Empty text resets to the all-users path, which returns null. Any other text matches
     * case-sensitive substrings of the owner name or subject.
     */
    private List<Activity> searchContact(String text) {
        if (text.isEmpty()) {
            return setUserFilter(ClientSingleton.getInstance().getString("activity_all_users"), true);
        }
        return setUserFilter(text, false);
    }

    /**
     * The users combo starts empty; loadActivities fills it later.
     */
    private void getUserComboBox() {
        usersComboBox = MyContextComboBox.getInstance()
                .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR))
                .setArrowPosition(Pos.CENTER_RIGHT)
                .setWidth(100)
                .setRoundedCorners(true)
                .build();
        usersComboBox.setElementId("usersComboBox");
    }

    /**
     * The order of items fixes the indices the date filters use: 0 all, 1 today, 2 yesterday, 3
     * last 7 days, 4 last 30, 5 last 60.
     */
    private void getDatesComboBox() {
        datesComboBox = MyContextComboBox.getInstance()
                .setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR))
                .setArrowPosition(Pos.CENTER_RIGHT)
                .setWidth(100)
                .setRoundedCorners(true)
                .build();
        datesComboBox.setElementId("datesComboBox");

        String item0 = ClientSingleton.getInstance().getString("activity_all");
        List<String> list = new ArrayList<>();
        list.add(item0);

        list.add(ClientSingleton.getInstance().getString("activity_today"));
        list.add(ClientSingleton.getInstance().getString("activity_yesterday"));
        list.add(ClientSingleton.getInstance().getString("activity_last7"));
        list.add(ClientSingleton.getInstance().getString("activity_last30"));
        list.add(ClientSingleton.getInstance().getString("activity_last60"));

        // setDateFilter receives the index of the picked item.
        datesComboBox.addItemsListToMenu(list, (title, index) -> setDateFilter(index));
        datesComboBox.setSelectedItem(item0);
    }

    /**
     * Exact-match variant, used when an owner is picked in the users combo.
     */
    private List<Activity> setUserFilter(String owner) {
        return setUserFilter(owner, true);
    }

    /**
     * Returns activities whose owner name, or failing that whose subject, matches owner, further
     * limited by the current date selection. With withEquals true the subject must equal owner
     * too.
     */
    private List<Activity> setUserFilter(String owner, boolean withEquals) {
        List<Activity> list = new ArrayList<>();
        List<Activity> activities = contactInfo.getActivities();

        String item0 = ClientSingleton.getInstance().getString("activity_all_users");

        // The all-users entry queues addAllActivities on the GUI thread and returns null, so
        // callers must treat null as already handled.
        if (owner.equals(item0)) {
            TimerExecutor.getInstance().startInGUI(() -> {
                addAllActivities(activities);
            });
            return null;
        }

        for (Activity activity : activities) {
            // Example: with withEquals false, "ann" matches owner "Joanna" but not "Anna", because
            // contains is case-sensitive.
            boolean add = withEquals ? activity.getOwnerName().equals(owner) : activity.getOwnerName().contains(owner);

            if (!add) {
                if (activity.getSubject() != null) {
                    add = withEquals ? activity.getSubject().equals(owner) : activity.getSubject().contains(owner);
                }
            }

            // The date combo still applies, so a name search respects the selected period.
            if (add && addActivityWithDeepCheck(activity)) {
                list.add(activity);
            }
        }

        return list;
    }

    /**
     * Rebuilds the list for the picked date index, starting from the contact's full list and
     * combining the date with the users combo only.
     */
    private void setDateFilter(int mode) {
        List<Activity> list = new ArrayList<>();
        List<Activity> activities = contactInfo.getActivities();

        VBox vBox = new VBox();

        // Index 0 defers to addAllActivities, which applies only the users combo since the date is
        // then "all".
        if (mode == 0) {
            addAllActivities(activities);
        } else if (mode == 2) {
            // Index 2, yesterday, uses the two-sided window in deepCheck2 rather than a lower
            // bound.
            for (Activity activity : activities) {
                if (deepCheck(activity) && addActivityWithOwnerCheck(activity)) {
                    list.add(activity);
                }
            }

            setActivities(list);
        } else {
            // Indexes 1, 3, 4 and 5 keep activities that start strictly after the bound from
            // getDeepCheck.
            long deep = getDeepCheck(mode);

            for (Activity activity : activities) {
                if (deep < activity.getTimestart() && addActivityWithOwnerCheck(activity)) {
                    list.add(activity);
                }
            }

            setActivities(list);
        }
    }

    private boolean addActivityWithDeepCheck(Activity activity) {
        return deepCheck(activity);
    }

    /**
     * Applies the date combo: index 2 uses the yesterday window, any other positive index uses a
     * lower bound, and 0 passes everything.
     */
    private boolean deepCheck(Activity activity) {
        int dateSelectedIndex = datesComboBox.getSelectedIndex();

        if (dateSelectedIndex == 2) {
            return deepCheck2(activity);

        } else if (dateSelectedIndex > 0) {
            long deep = getDeepCheck(dateSelectedIndex);
            // The comparison is strict: under "Today" an activity starting at exactly local
            // midnight is left out.
            return deep < activity.getTimestart();
        }

        return true;
    }

    // Yesterday: between the start of yesterday and the start of today
    private boolean deepCheck2(Activity activity) {
        // Midnight at the start of today, local time; yesterday's start is one day earlier.
        LocalDateTime localDate = LocalDate.now().atTime(LocalTime.MIN);

        long deep = localDate
                .atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();

        long deep1 = localDate.minusDays(1)
                .atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();

        // Both bounds are strict: an activity starting exactly at yesterday's midnight, or exactly
        // at today's, is excluded.
        return deep1 < activity.getTimestart() && activity.getTimestart() < deep;
    }

    private boolean addActivityWithOwnerCheck(Activity activity) {
        return ownerCheck(activity);
    }

    /**
     * A positive users index keeps only activities whose owner name equals the selected item text
     * exactly; index 0 passes everything.
     */
    private boolean ownerCheck(Activity activity) {
        int userSelectedIndex = usersComboBox.getSelectedIndex();

        if (userSelectedIndex > 0) {
            String owner = usersComboBox.getSelectedItem();
            return owner.equals(activity.getOwnerName());
        }

        return true;
    }

    /**
     * Both the date and the owner conditions must hold.
     */
    private boolean addActivityWithCheck(Activity activity) {
        return deepCheck(activity) && ownerCheck(activity);
    }

    // Lower time bound in epoch millis for the given date filter index
    private long getDeepCheck(int mode) {
        // Returns the lower bound in epoch milliseconds. Today uses local midnight; 3, 4 and 5 go
        // back 7, 30 and 60 days from the current time of day, so 14:30 under index 3 means 14:30
        // seven days ago.
        LocalDateTime localDate = LocalDateTime.now();

        // The default leaves the bound at now. Callers branch away from 0 and 2 first, so only an
        // index above 5 would reach it.
        switch (mode) {
            case 1 -> localDate = LocalDate.now().atTime(LocalTime.MIN);
            case 3 -> localDate = localDate.minusDays(7);
            case 4 -> localDate = localDate.minusDays(30);
            case 5 -> localDate = localDate.minusDays(60);
            default -> {
            }
        }

        // Converted through the system zone, matching deepCheck2, so every date bound follows the
        // machine's local calendar.
        return localDate
                .atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
    }

    /**
     * Scroll callback from IOnScrollAction; it hides every registered menu so none stays open over
     * rows that have moved.
     */
    @Override
    public void scrolling() {
        for (MenuImageButton menuImageButton : menuImageButtons) {
            menuImageButton.hideMenu();
        }
    }
}
