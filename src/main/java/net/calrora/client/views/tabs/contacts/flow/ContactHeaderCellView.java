/*
 * Draws a collapsible group header in the contacts list, with a title taken from the
 * ContactInfoHeader's text and an arrow button. Clicks on the title or the arrow feed one
 * PublishSubject that waits for a 200 ms pause. It then toggles the header on the JavaFX thread,
 * removes the group's contact cells, adds them back if the group is now open and turns the arrow
 * to the new state. The subscription lives until dispose is called.
 */
package net.calrora.client.views.tabs.contacts.flow;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.IContactsTabActions;

public class ContactHeaderCellView extends HBox {
    private Label fx_lbTitle;
    private ArrowImageButton fx_ivArrow;
    private final IContactsTabActions iTabActions;
    private ContactInfoHeader contactInfoHeader;
    private Disposable disposableSpellMouseHandler;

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

    /**
     * The padding set here is replaced by initComponents, which picks its top inset from the
     * header type.
     */
    public ContactHeaderCellView(IContactsTabActions iTabActions, ContactInfoHeader contactInfoHeader) {
        this.contactInfoHeader = contactInfoHeader;
        this.iTabActions = iTabActions;
        this.setStyle("-fx-background-color: transparent;");
        this.setPadding(new Insets(0,0,0,18));
        initComponents();
        setTitle();
    }

    public void bind(ContactInfoHeader contactInfoHeader) {
        this.contactInfoHeader = contactInfoHeader;
        setTitle();
    }

    public void setTitle() {
        fx_lbTitle.setText(contactInfoHeader.toString());
    }

    public ContactInfoHeader getContactInfoHeader() {
        return contactInfoHeader;
    }

    private void initComponents() {
        this.setAlignment(Pos.CENTER_LEFT);
        // Type 0 gets no top inset, and any other type gets 5 pixels above the title.
        this.setPadding(new Insets(contactInfoHeader.getType() == 0 ? 0 : 5, 0, 5, 18));

        this.fx_lbTitle = new Label();
        this.fx_lbTitle.prefHeight(22);
        this.fx_lbTitle.setStyle("    -fx-text-fill: #969aae;" +
                "    -fx-font-family: \"HelveticaNeue\";" +
                "    -fx-font-size: 12px;" +
                "    -fx-line-height: 1.19;");


        this.getChildren().add(this.fx_lbTitle);

        this.fx_ivArrow = new ArrowImageButton(!contactInfoHeader.isCollapse());
        this.fx_ivArrow.setSize(22, 22);
        this.fx_ivArrow.setBackgroundColor("transparent");
        getChildren().add(this.fx_ivArrow);
        ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);

        PublishSubject<MouseEvent> mouseEventPublishSubject = PublishSubject.create();
        // debounce keeps only the last click of a burst, so a double click within 200 ms toggles
        // the group once. It emits on another thread, which is why observeOn moves the work to the
        // JavaFX thread before any cells are touched.
        disposableSpellMouseHandler = mouseEventPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .observeOn(JavaFxScheduler.platform())
                .flatMap(mouseEvent -> {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfoHeader 1 " + contactInfoHeader + " contactInfoHeader.isCollapse()=" + contactInfoHeader.isCollapse());
                    // The field is read at click time, so after bind a click toggles the newly
                    // bound header. Removing the cells before the conditional add means a collapse
                    // leaves the group empty and an expand rebuilds it.
                    contactInfoHeader.setCollapse();
                    iTabActions.removeCells(contactInfoHeader);
                    if (!contactInfoHeader.isCollapse())
                        iTabActions.addCells(contactInfoHeader);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfoHeader 2 " + contactInfoHeader + " contactInfoHeader.isCollapse()=" + contactInfoHeader.isCollapse());
                    return Observable.just(contactInfoHeader.isCollapse());
                })
                .subscribe(isCollapsed -> this.fx_ivArrow.makeClick(isCollapsed ? 1 : 0));
        JavaFxObservable.eventsOf(this.fx_ivArrow, MouseEvent.MOUSE_CLICKED)
                .subscribe(mouseEventPublishSubject);
        JavaFxObservable.eventsOf(this.fx_lbTitle, MouseEvent.MOUSE_CLICKED)
                .subscribe(mouseEventPublishSubject);
    }

    /**
     * Ends the click pipeline; until this runs, the header keeps reacting to clicks and holds its
     * references.
     */
    public void dispose() {
        if (disposableSpellMouseHandler != null)
            disposableSpellMouseHandler.dispose();
    }
}
