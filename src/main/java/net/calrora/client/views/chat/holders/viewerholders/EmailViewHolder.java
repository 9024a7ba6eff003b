/*
 * Shows an email message as a card with an envelope icon and sender, a subject line and a view
 * link. Pressing the link either opens the already loaded email file or registers this holder as a
 * transfer listener and asks the connector to load it. During a load the transfer callbacks swap
 * the icon for a progress indicator, and an AnimationTimer copies the latest percentage to it. On
 * completion the holder unregisters and opens the file, which also marks unread mail as read for
 * its session.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.io.File;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.label.MyLabel;

import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class EmailViewHolder extends VBox implements IActionOnRelease, FileTransferListener {

    private MyImageView imageView;
    private final HBox imagePane = new HBox();
    private ProgressIndicator progressIndicator;
    private Label tvEmailSubject, fx_From;
    /**
     * Written by transferProgress, read by the timer, and reset to 0 when a transfer ends.
     */
    private double loadPercent;
    private MessageInfo messageInfo;
    private final AnimationTimer programButtonAnimation = new AnimationTimer() {

        private long lastUpdate = 0;

        @Override
        public void handle(long now) {
            // Timestamps are in nanoseconds, so the indicator updates at most once every 50 ms,
            // about 20 times a second, however often progress arrives.
            if (now - lastUpdate >= 50_000_000) {
                progressIndicator.setProgress(loadPercent);
                lastUpdate = now;
            }
        }
    };

    /**
     * create must run before bind, because bind writes into the labels that create makes and
     * stores the messageInfo that the view link reads.
     */
    public EmailViewHolder(MessageInfo messageInfo) {
        create();
        bind(messageInfo);
    }

    private void bind(MessageInfo messageInfo){
        this.messageInfo = messageInfo;
        // The cast is unchecked, so only EmailInfo messages may be passed in.
        EmailInfo emailInfo = (EmailInfo) messageInfo;
        // The subject is used when it is non-empty and not the literal text "null"; otherwise the
        // body text is used, or an empty string when that is null too.
        if(emailInfo.getSubject() != null && emailInfo.getSubject().length() > 0 && !"null".equals(emailInfo.getSubject())) {
            tvEmailSubject.setText(emailInfo.getSubject());
        }else if(emailInfo.getText() != null){
            tvEmailSubject.setText(emailInfo.getText());
        }else{
            tvEmailSubject.setText("");
        }
        fx_From.setText(emailInfo.getFrom());
    }
    private void create() {
        // This single indicator is later swapped in and out of imagePane in place of the envelope
        // icon.
        progressIndicator = ClientSingleton.getInstance().getProgressIndicator();
        progressIndicator.setMaxWidth(20);
        progressIndicator.setMaxHeight(20);
        setAlignment(Pos.CENTER);
        setMinWidth(300);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        setVgrow(hBox, Priority.ALWAYS);
        tvEmailSubject = new Label();
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, tvEmailSubject);
        HBox.setHgrow(hBox, Priority.ALWAYS);
        HBox.setMargin(tvEmailSubject, new Insets(10, 0, 0, 0));
        hBox.getChildren().add(tvEmailSubject);
        fx_From = new Label();
        HBox.setMargin(fx_From, new Insets(5, 0, 0, 0));
        HBox bBox = new HBox();
        imageView = new MyImageView(20,20);
        imageView.setImage("chat/e_mail.png");
        imagePane.setAlignment(Pos.CENTER);
        imagePane.getChildren().add(imageView);
        HBox.setMargin(imagePane, new Insets(0, 5, 0, 0));
        bBox.getChildren().add(imagePane);
        bBox.setAlignment(Pos.CENTER_LEFT);
        bBox.getChildren().add(fx_From);
        HBox.setHgrow(bBox, Priority.ALWAYS);
        HBox.setMargin(this, new Insets(16, 0, 0, 16));
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_From);
        setPadding(new Insets(9,5,9,16));

        getChildren().add(bBox);
        getChildren().add(hBox);
        HBox actionBox = getActionPane();
        setMargin(actionBox, new Insets(10, 0,0, 0));
        actionBox.prefWidthProperty().bind(widthProperty().subtract(10));
        getChildren().add(actionBox);

    }

    private HBox getActionPane() {
        HBox hBox = new HBox();
        hBox.setStyle("   -fx-border-color: #f1f2f5;    -fx-border-width: 1 0 0 0;");
        MyLabel viewLabel = new MyLabel();
        viewLabel.setText(ClientSingleton.getInstance().getString("e_mail_view"));
        viewLabel.setPrefHeight(40);
        viewLabel.setIsUnderline(true);
        viewLabel.setLabelFontColor("#656a7c");
        viewLabel.setLabelFontSize(11);
        viewLabel.setLabelFontFamily("HelveticaNeue");
        ClientSingleton.getInstance().setMouseCursor(viewLabel);
        viewLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            EmailInfo emailInfo = (EmailInfo) messageInfo;
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                // Registers the listener before loadFile so that callbacks fired during the load
                // reach this holder.
                if(!emailInfo.isLoaded()) {
                    ((EmailInfo) messageInfo).addTransfrerListener(this);
                    clientConnector.loadFile(emailInfo);
                }else{
                    openFile(emailInfo);
                }
            });
        });
        HBox.setMargin(viewLabel, new Insets(0, 20, 0, 0));
        hBox.getChildren().add(viewLabel);
        return hBox;
    }

    private void assignEmail(){
        openFile((FileInfo) messageInfo);
    }

    @Override
    public void onRelease(){
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        programButtonAnimation.start();
        progressIndicator.setProgress(0);
        // The icon swap is queued with Platform.runLater so it runs on the JavaFX application
        // thread, whichever thread delivers the callback.
        Platform.runLater(()->{
            imagePane.getChildren().remove(imageView);
            imagePane.getChildren().add(progressIndicator);
        });
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        // Only records the value; the timer is what pushes it to the indicator.
        loadPercent = fileInfo.getLoadingPercent();
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        programButtonAnimation.stop();
        Platform.runLater(()->{
            imagePane.getChildren().remove(progressIndicator);
            imagePane.getChildren().add(imageView);
        });

        loadPercent = 0;
        // The listener is removed after each transfer; a later press registers it again if the
        // email is still not loaded.
        fileInfo.removeTransfrerListener(this);
        openFile(fileInfo);
    }

    private void openFile(FileInfo fileInfo) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            // Status 1 with a code other than 32 sends the read notice through the message's
            // session; if no session is found, nothing is sent.
            if(messageInfo.getStatus() == 1 && messageInfo.getCode() != 32){
                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId())
                        .ifPresent(sessionInfo -> clientConnector.mailRead((EmailInfo) messageInfo, sessionInfo));
            }
            File file = null;
            try {
                file = clientConnector.getFile(fileInfo);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // A failed fetch leaves file null and is only printed, so a null or missing file ends
            // the press without opening anything.
            if (file == null || !file.exists()) {
                return;
            }

            ClientSingleton.getInstance().openFile(file);
        });
    }

}
