/*
 * Builds a chat bubble for a message that contains links: a read-only styled text area with the
 * message text, followed by one card per URL found in the raw content. Each card has an image slot
 * and a text column that starts with the URL; title, description and image are filled in later.
 * The data comes from the ClientSingleton cache, or through setLinkMap once the cell has
 * downloaded it. Every block's height is kept in paneHeight, and changes are debounced and summed
 * on the JavaFX thread to size this node and its parent. A click on the text finds the word under
 * the caret and, if it is one of the message's URLs, shows a menu to open or copy it.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import net.calrora.client.click2dial.GetSelectedText;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.IRepliedMessage;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewerUtil;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;

import smile.cti.client.MessageInfo;

public class LinkHBoxViewHolder extends ImageViewerUtil implements IActionOnRelease {
    /**
     * Transparent background with a 10 px radius on both border and background; applied once in
     * the constructor.
     */
    private final String withRadius = "-fx-background-color:transparent;-fx-border-radius: 10 10 10 10;-fx-background-radius: 10 10 10 10;";
    private VBox fx_tfMessage;
    private HBox hBox;
    private MessageInfo messageInfo;
    private boolean isOutgoing;
    /**
     * One entry per block: the text area is keyed by its own (newline-stripped) content, and each
     * link card by "link_<index>". Every change triggers a re-sum in the pipeline built by
     * initContent.
     */
    private final ObservableMap<String, Double> paneHeight = FXCollections.observableHashMap();
    /**
     * Layout width of the content; this node is made 10 px wider, and text height is measured at
     * paneWidth - 50.
     */
    private final int paneWidth;

    /**
     * Keys that setLinkData reads from a link data map; the value under LINK_IMAGE is cast to a
     * JavaFX Image.
     */
    public static String LINK_TITLE = "linkTitle";
    public static String LINK_DESCRIPTION = "linkDescription";
    public static String LINK_IMAGE_URL = "linkImageUrl";
    public static String LINK_IMAGE = "linkImage";
    public static int LINK_DATA_SIZE = 4;
    private final List<AnchorPane> anchorPanes = new ArrayList<>();
    private Disposable disposableImageAndTitle;
    private Disposable disposaHeight;

    /**
     * Cards by URL index, so metadata that arrives later through setLinkMap reaches the right
     * card.
     */
    private final Map<Integer, Pane> linkPanes = new HashMap<>();
    private final IChatListCell iChatListCell;
    private final IRepliedMessage iRepliedMessage;
    private final boolean isComment;
    private MyStyledTextArea myStyledTextArea;
    private ContextMenu contextMenu;

    /**
     * paneWidth and the style are set before bind, because initContent reads paneWidth.
     */
    public LinkHBoxViewHolder(IRepliedMessage iRepliedMessage, IChatListCell iChatListCell, MessageInfo messageInfo, int paneWidth, boolean isComment) {
        this.paneWidth = paneWidth;
        setStyle(withRadius);
        this.iChatListCell = iChatListCell;
        this.iRepliedMessage = iRepliedMessage;
        this.isComment = isComment;
        bind(messageInfo);
    }

    private void initContent() {

        // Bursts of height changes within 200 ms collapse into the latest map, which is observed
        // on the FX thread because node sizes are set there.
        PublishSubject<Map<String, Double>> publishSubject = PublishSubject.create();
        disposaHeight = publishSubject
                .debounce(200, TimeUnit.MILLISECONDS, UpdateLists.scheduler)
                .switchMap(s -> Observable.just(s))
                .observeOn(JavaFxScheduler.platform())
                .subscribe(p -> {
                    // Runs only while attached, since the parent is cast to Pane and resized.
                    if (getParent() != null) {
                        AtomicInteger atomicInteger = new AtomicInteger();
                        // Each block counts its height plus 5 px; for example, a 40 px text and
                        // two 90 px cards give 45 + 95 + 95 = 235 for this node.
                        p.forEach((key, h) -> {
                            atomicInteger.addAndGet(h.intValue() + 5);
                        });
                        setMaxHeight(atomicInteger.get());
                        setMinHeight(atomicInteger.get());
                        // The parent is sized to this sum plus the replied-message pane height, so
                        // with a 30 px reply pane the parent gets 265.
                        atomicInteger.addAndGet(iRepliedMessage.getRepliedMessagePaneHeight());
                        ((Pane) getParent()).setMinHeight(atomicInteger.get());
                        ((Pane) getParent()).setPrefHeight(atomicInteger.get());
                    }
                });
        // Every put, remove or clear on paneHeight pushes the map into the subject feeding the
        // pipeline above.
        JavaFxObservable.emitOnChanged(paneHeight).subscribe(publishSubject);

        fx_tfMessage = new VBox();
        this.setAlignment(Pos.CENTER);
        fx_tfMessage.maxWidthProperty().bind(this.minWidthProperty());
        fx_tfMessage.maxHeightProperty().bind(this.minHeightProperty());
        fx_tfMessage.setPadding(new Insets(5, 5, 5, 5));
        // The 10 extra pixels match the 5 px padding on each side of fx_tfMessage.
        this.setMaxWidth(paneWidth + 10);
        this.setMinWidth(paneWidth + 10);
        fx_tfMessage.setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));
        isOutgoing = MessageInfoCellLabels.isISendTheMessage(messageInfo);
        this.getChildren().add(fx_tfMessage);
    }

    /**
     * initContent must run first: addStyledTextArea binds to fx_tfMessage, and the link cards are
     * added to it.
     */
    private void bind(MessageInfo messageInfo) {

        this.messageInfo = messageInfo;

        initContent();

        final String mContent = messageInfo.getContent();
        String content;
        // When the content is JSON carrying both a number and a text tag, only the text value is
        // shown; URLs are still extracted from the raw content at the next step.
        if (JsonMessageParser.hasTag(mContent, "number\":\"") && JsonMessageParser.hasTag(mContent, "text\":\"")) {
            content = JsonMessageParser.getJsonTag(mContent, "text\":\"");
        } else {
            content = mContent;
        }
        // Text block without a context menu and with 10 px padding; empty content yields a plain
        // AnchorPane that adds no height entry.
        AnchorPane anchorPane = addStyledTextArea(content, false, true);
        anchorPane.setId(messageInfo.getContent());
        makeCallOnClick(anchorPane);
        fx_tfMessage.getChildren().add(anchorPane);
        // one card per link: image holder, then text holder (title, the link, description)
        List<String> urls = MyUtils.bindLink(mContent);
        for (int index = 0; index < urls.size(); index++) {
            // Card layout: child 0 is the empty image slot and child 1 a column holding only the
            // URL text; setLinkData depends on these positions.
            HBox linkPane = new HBox(5, new HBox(), new VBox(new Text(urls.get(index))));
            linkPanes.put(index, linkPane);
            // Each card reserves 90 px until real sizes arrive.
            paneHeight.put("link_" + index, 90.0);
            fx_tfMessage.getChildren().add(linkPane);
            // The cache key is "<messageId>_<index>". An empty map means nothing is cached, so the
            // URL is queued with its index and the result comes back through setLinkMap.
            Map<String, Object> known = ClientSingleton.getInstance().getLinkData(messageInfo.getId() + "_" + index);
            if (known.isEmpty())
                iChatListCell.addUrlToDownload(messageInfo.getId(), urls.get(index), index);
            else
                setLinkData(linkPane, known);
        }

    }


    private List<String> parseContent(String mContent, List<String> links) throws Exception {
        List<String> parsedContent = new ArrayList<>();
        int i = 0;
        for (String originalUrl : links) {
            final int j = mContent.indexOf(originalUrl, i);
            if (i != j) {
                final String sub = mContent.substring(i, j);
                parsedContent.add(sub);
                parsedContent.add(originalUrl);
                i = j + originalUrl.length();
            }
        }
        if (i < mContent.length())
            parsedContent.add(mContent.substring(i));
        return parsedContent;
    }

    /**
     * Rebuilds from the stored messageInfo. dispose comes first so the old height subscription
     * does not run alongside the new one. paneHeight is cleared so stale keys don't inflate the
     * sum.
     */
    public void updateMessage(String content) {
        dispose();
        getChildren().clear();
        paneHeight.clear();
        bind(messageInfo);
    }

    /**
     * The child-count checks keep repeated calls from duplicating text. A title is inserted only
     * when the column holds just the URL, and a description only when it holds the URL and a
     * title, so a description without a title is never shown.
     */
    private void setLinkData(Pane pane, Map<String, Object> lMessages) {
        Pane linkPane = (Pane) pane.getChildren().get(1);
        //set Title
        final int sideLength = 85;
        String title = (String) lMessages.get(LINK_TITLE);
        if (title != null && !title.isEmpty() && linkPane.getChildren().size() == 1) {
            String text = title;
            // A 45-character title becomes its first 30 characters plus "...", 33 characters in
            // all.
            if (text.length() > 30) {
                text = title.substring(0, 30) + "...";
            }
            Text titleText = new Text(text);
            try {
                ClientSingleton.getInstance().setStyledTextFont(titleText, false, "#ffffff", 12);
            } catch (Exception e) {
                e.printStackTrace();
            }
            linkPane.getChildren().add(0, titleText);
        }

        //set Describtion
        String describtion = (String) lMessages.get(LINK_DESCRIPTION);
        if (describtion != null && !describtion.isEmpty() && linkPane.getChildren().size() == 2) {
            String text = describtion;
            final int sideLength1 = 42;
            if (text.length() > sideLength1) {
                text = describtion.substring(0, sideLength1) + "...";
            }
            Text describtionText = new Text(text);
            try {
                ClientSingleton.getInstance().setStyledTextFont(describtionText, false, "#ffffff", 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Appended after the URL, giving the order title, URL, description.
            linkPane.getChildren().add(linkPane.getChildren().size(), describtionText);
        }
        Image image = null;
        // An image with zero width or height is removed from the map, so the block below skips it.
        if (lMessages.containsKey(LINK_IMAGE)) {
            image = (Image) lMessages.get(LINK_IMAGE);
            if (image.getWidth() != 0 && image.getHeight() != 0)
                lMessages.put(LINK_IMAGE, image);
            else
                lMessages.remove(LINK_IMAGE);
        }


        //add link image
        if (lMessages.containsKey(LINK_IMAGE)) {
            image = (Image) lMessages.get(LINK_IMAGE);
            Pane imagePane = (Pane) pane.getChildren().get(0);
            // Clearing first lets a later call replace an earlier image instead of stacking them.
            imagePane.getChildren().clear();
            final ImageView imageView = createImageView(image);
            imagePane.getChildren().add(imageView);
        }

    }

    private AnchorPane addStyledTextArea(String content, boolean addContextMenu, boolean isWithPadding) {

        if (content.isEmpty())
            return new AnchorPane();

        String color = Theme.getInstance().getCommentTextFill(isComment);
        AnchorPane anchorPane = new AnchorPane();
        anchorPanes.add(anchorPane);
        // Text width follows fx_tfMessage, whose max width is bound to this node's min width.
        anchorPane.minWidthProperty().bind(fx_tfMessage.minWidthProperty());
        anchorPane.prefWidthProperty().bind(fx_tfMessage.maxWidthProperty());
        anchorPane.maxWidthProperty().bind(fx_tfMessage.maxWidthProperty());

        // Only one leading newline is dropped.
        if (content.startsWith("\n"))
            content = content.substring(1);

        // Initial height estimate: the content measured at paneWidth - 50, at least 30, plus 10
        // with padding; a measured 18 gives 40.
        paneHeight.put(content, Math.max(30.0, ClientSingleton.getInstance().getContentHeight(paneWidth - 50, content)) + (isWithPadding ? 10 : 0));
        // Holds the stored key so resizeParent overwrites this same entry rather than adding a new
        // one.
        AtomicReference<String> atomicReference = new AtomicReference<>(content);
        myStyledTextArea = new MyStyledTextArea(
                new IInnerMessageTextArea() {
                    @Override
                    public void resizeParent(int resizeHeight, int lineSize) {
                        // The reported height is never allowed below the measured content height,
                        // and the same padding is added as in the initial estimate.
                        resizeHeight = Math.max(resizeHeight, ClientSingleton.getInstance().getContentHeight(paneWidth - 50, atomicReference.get()));
                        resizeHeight = resizeHeight + (isWithPadding ? 10 : 0);
                        paneHeight.put(atomicReference.get(), Double.valueOf(resizeHeight));
                    }

                    @Override
                    public void sendMessage(String s) {
                    }

                    @Override
                    public void clearEditedMessage() {
                    }

                    @Override
                    public void clearMessagePane(int lineSize) {
                    }
                }, null,
                color,
                12);

        // Without a menu, the area drops its context menu and swaps cursors on enter and exit.
        if (!addContextMenu) {
            myStyledTextArea.setContextMenu(null);
            myStyledTextArea.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> myStyledTextArea.setCursor(Cursor.DEFAULT));
            myStyledTextArea.addEventHandler(MouseEvent.MOUSE_EXITED, event -> myStyledTextArea.setCursor(Cursor.HAND));
        }
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        AnchorPane.setTopAnchor(myStyledTextArea, 0.0);
        AnchorPane.setBottomAnchor(myStyledTextArea, 0.0);
        AnchorPane.setRightAnchor(myStyledTextArea, 0.0);
        AnchorPane.setLeftAnchor(myStyledTextArea, 0.0);
        myStyledTextArea.setMinWidth(paneWidth);
        myStyledTextArea.setContentToStyledTextArea(content);
        // Called after the content is set, so that the link spans exist in the displayed text.
        myStyledTextArea.makeLinks();
        anchorPane.getChildren().add(myStyledTextArea);
        return anchorPane;
    }

    /**
     * The view is fitted to the image's natural size and clipped to a rectangle with 20 px rounded
     * corners.
     */
    private ImageView createImageView(Image writableImage) {
        ImageView imageView = new ImageView();
        imageView.setFitWidth(writableImage.getWidth());
        imageView.setFitHeight(writableImage.getHeight());
        imageView.setImage(writableImage);
        Rectangle clip = new Rectangle(imageView.getFitWidth(), imageView.getFitHeight());
        //round the corners
        final int ARC_WIDTH = 20;
        clip.setArcWidth(ARC_WIDTH);
        final int ARC_HEIGHT = 20;
        clip.setArcHeight(ARC_HEIGHT);
        imageView.setClip(clip);
        return imageView;
    }

    /**
     * A new menu replaces the field on each call, so makeAction can hide the previous one. The two
     * items open the URL in a browser or copy it to the clipboard.
     */
    private void addContextMenu(MouseEvent event, Pane pane, String s) {

        contextMenu = new ContextMenu();

        MenuItem menuItem1 = new MenuItem(ClientSingleton.getInstance().getString("linkItem1"));
        menuItem1.setOnAction(event1 -> {
            ClientSingleton.getInstance().openWebBrowser(s);
        });

        MenuItem menuItem2 = new MenuItem(ClientSingleton.getInstance().getString("linkItem2"));
        menuItem2.setOnAction(event1 -> {
            try {
                GetSelectedText.setClipboardText(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        contextMenu.getItems().addAll(menuItem1, menuItem2);
        contextMenu.show(pane, event.getScreenX(), event.getScreenY());
    }

    private void makeCallOnClick(Pane pane) {
        ClientSingleton.getInstance().setMouseCursor(pane);
        // The event filter runs in the capture phase, before the text area's own handlers;
        // exceptions are only printed.
        pane.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            try {
                makeAction(event, pane);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onRelease() {
        // Unbinds the width bindings and clears every registered text area, then empties the list,
        // so repeated calls find nothing left to release.
        if (anchorPanes != null) {
            anchorPanes.forEach(anchorPane -> {
                anchorPane.prefWidthProperty().unbind();
                anchorPane.minWidthProperty().unbind();
                anchorPane.maxWidthProperty().unbind();
                if (!anchorPane.getChildren().isEmpty() && anchorPane.getChildren().get(0) instanceof MyStyledTextArea) {
                    MyStyledTextArea myStyledTextArea = (MyStyledTextArea) anchorPane.getChildren().get(0);
                    if (myStyledTextArea != null) {
                        myStyledTextArea.prefWidthProperty().unbind();
                        myStyledTextArea.clear();
                        myStyledTextArea = null;
                    }
                }

            });
            anchorPanes.clear();
        }

        fx_tfMessage.maxWidthProperty().unbind();
        fx_tfMessage.maxHeightProperty().unbind();
    }

    /**
     * disposaHeight is the debounced height subscription created in initContent.
     */
    public void dispose() {
        if (disposableImageAndTitle != null)
            disposableImageAndTitle.dispose();
        if (disposaHeight != null)
            disposaHeight.dispose();
    }

    /**
     * Entry point for downloaded link data; an index with no card is ignored.
     */
    public void setLinkMap(int index, Map<String, Object> lMessages) {

        ClientSingleton.toLog(getClass().getSimpleName(), "setLinkMap lMessages : " + lMessages);
        Pane pane = linkPanes.get(index);
        if (pane != null) {
            setLinkData(pane, lMessages);
        }

    }

    /**
     * Reads the caret of myStyledTextArea, the one area bind creates. An offset outside the text
     * returns early, so getWord's first array read is in range.
     */
    private void makeAction(MouseEvent event, Pane pane) throws Exception {
        if (contextMenu != null && contextMenu.isShowing())
            contextMenu.hide();

        List<String> urls = MyUtils.bindLink(messageInfo.getContent());
        int offset = myStyledTextArea.getCaretPosition();
        String content = myStyledTextArea.getText();
        char[] chars = content.toCharArray();
        if (offset < 0 || offset > chars.length - 1)
            return;

        // Words are delimited by space, newline and parentheses, so a URL written inside brackets
        // is still isolated.
        String url = getWord(offset, content, chars,
                chr -> (chr == '\u0020' || chr == '\n' || chr == ')' || chr == '('));
        // The menu opens only for a word that exactly matches one of the extracted URLs.
        if (url != null && !url.isEmpty() && urls.contains(url)) {
            ClientSingleton.toLog(getClass().getSimpleName(), "MOUSE_CLICKED url=" + url + " event.getButton()=" + event.getButton());
            addContextMenu(event, pane, url);
        }
    }

    private String getWord(int offset, String formStr, char[] chars, Predicate<Character> predicate) {
        String filterStr = null;
        int start = offset;
        while (start >= 0) {
            if (predicate.test(chars[start]))
                break;
            --start;
        }

        // skip the delimiter in front of the word
        if (start >= 0)
            start = start + 1;

        int end = offset;
        while (end < chars.length) {
            if (predicate.test(chars[end]))
                break;
            ++end;
        }
        // With no delimiter before the offset, start ends at -1 and is clamped to 0.
        start = Math.max(start, 0);

        try {
            filterStr = formStr.substring(start, end);
        } catch (Exception ignored) {
        }

        return filterStr;
    }
}
