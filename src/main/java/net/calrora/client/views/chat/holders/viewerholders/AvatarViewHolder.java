/*
 * Shows a message sender's avatar in a fixed 32-pixel column and can slide that column shut or
 * open. The constructor sizes the box, adds the avatar pane and resolves whose avatar to draw
 * through bind. showSlideProfilePane and hideSlideProfilePane each start a width transition that
 * feeds setCurrentWidth. At the end widths setCurrentWidth adds or removes the avatar pane and
 * reports the state through the IOnSliderPlay callback.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.IOnSliderPlay;
import net.calrora.client.utils.viewers.avatar.AvatarPane;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;

public class AvatarViewHolder extends HBox implements IActionOnRelease {
    private final AvatarPane avatarPane;
    /**
     * Used for the layout bounds and by both transitions as the fully open width; setCurrentWidth
     * compares truncated widths against it.
     */
    private final int avatarWidth = 32;
    private final IOnSliderPlay ionSliderPlay;

    public AvatarViewHolder(MessageInfo messageInfo, IOnSliderPlay ionSliderPlay){
        this.ionSliderPlay = ionSliderPlay;
        setStyle("fx-background-color: transparent;");
        setHgrow(this, Priority.ALWAYS);
        setAlignment(Pos.TOP_CENTER);
        setMaxHeight(avatarWidth);
        setMaxWidth(avatarWidth);
        setMinWidth(avatarWidth);
        setMargin(this, new Insets(10, 13, 0, 0));
        avatarPane = AvatarPane.getInstance().setSize(avatarWidth);
        getChildren().add(avatarPane);
        bind(messageInfo);
    }

    @Override
    public void onRelease(){
        // Halts a running slide-in so it stops writing widths before the avatar pane is released;
        // a running slide-out is left to finish.
        if(showSidebar.statusProperty().get() != Animation.Status.STOPPED){
            showSidebar.stop();
        }
        avatarPane.onRelease();
    }

    public void showSlideProfilePane() {
        // A new slide starts only when both animations are stopped, so a call during either slide
        // is ignored rather than reversing it midway; the same rule holds in hideSlideProfilePane.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            showSidebar.play();
        }
    }

    public void hideSlideProfilePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            hideSidebar.play();
        }
    }
    /**
     * Shrinks from 32 to 0 over 200 ms; at frac 0.5 the width is 16.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(200));
        }

        @Override
        protected void interpolate(double frac) {
            double curWidth = avatarWidth * (1.0 - frac);
            setCurrentWidth(curWidth);
        }
    };

    /**
     * Grows from 0 to 32 over 1000 ms, five times slower than hiding.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(1000));
        }

        @Override
        protected void interpolate(double frac) {
            double curWidth = avatarWidth * frac;
            setCurrentWidth(curWidth);
        }
    };

    private void setCurrentWidth(double curWidth){
        setMaxWidth(curWidth);
        setMinWidth(curWidth);
        setPrefWidth(curWidth);
        // The cast truncates, so any width below 1 counts as closed: hiding at frac 0.97 gives
        // 0.96 and already removes the pane, and showing below frac 1/32 lands here too. The open
        // branch needs the full 32, which a show reaches only at frac 1.0.
        if((int)curWidth == 0){
            ionSliderPlay.onStopPlaying(false);
            getChildren().remove(avatarPane);
        }else if((int)curWidth == avatarWidth) {
            // Guarded so repeated full-width frames never add the pane twice.
            if(!getChildren().contains(avatarPane)){
                getChildren().add(avatarPane);
            }
            ionSliderPlay.onStopPlaying(true);
        }
    }

    private void bind(MessageInfo messageInfo){
        // Own messages use the logged-in user's info. Other messages try a contact by user id or
        // extension, then by number, then fall back to the session's info. If none is found, the
        // pane gets no object info before build.
        if(messageInfo.getSenderId() != null && messageInfo.getSenderId().equals(ClientSingleton.getInstance().getUserId())){
            avatarPane.setObjectInfo(ClientSingleton.getInstance().getUserInfo());
        }else{
            Optional<ContactInfo> optionalContactInfo = ClientSingleton.getInstance().getContactInfoByUserIdOrExt(messageInfo.getSenderId());
            if(optionalContactInfo.isEmpty()){
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(messageInfo.getSenderId());
            }
            if(optionalContactInfo.isPresent()) {
                avatarPane.setObjectInfo(optionalContactInfo.get());
            }else{
                ClientSingleton.getInstance().getSessionInfo(messageInfo.getSessionId()).ifPresent(avatarPane::setObjectInfo);
            }
        }
        avatarPane.build();
    }
    public void updateAvatar(){
        if(avatarPane != null) {
            avatarPane.updateAvatar();
        }
    }
}
