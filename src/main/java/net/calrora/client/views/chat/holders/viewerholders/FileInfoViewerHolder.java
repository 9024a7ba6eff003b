/*
 * Shows a file attachment in a chat cell as a fixed-width row: a 40-pixel stack pane holding
 * either a file-type icon or a progress indicator, followed by a text pane. A mouse press on the
 * icon or the text opens the file on the primary button, or shows an Open/Save context menu on the
 * secondary button. Both routes go through showSaveFile, which opens or saves a local copy, or
 * starts a server download. During a download the holder listens for transfer events: progress is
 * stored in loadPercent, an animation timer copies it to the indicator, and transferEnded restores
 * the icon and then opens or saves. bind must be called after construction to add the text pane
 * and load the icon.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Optional;

import javafx.animation.AnimationTimer;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

public class FileInfoViewerHolder extends HBox implements FileTransferListener, IActionOnRelease {
    private ProgressIndicator progressIndicator;
    private final StackPane stackPane;
    private ImageView myImageView;
    /**
     * Guards getFileIcon so the icon is requested only on the first bind call.
     */
    private boolean isBinded=false;
    private FileInfo fileInfo;
    private final boolean isOutgoing;
    private MyContextMenu myContextMenu;
    /**
     * Records the last chosen action; transferEnded reads it after an asynchronous download to
     * decide between opening and saving.
     */
    private boolean isOpenFile;
    private final int width;
    private boolean isComment=false;
    /**
     * Shared by the icon and the text area; consuming the event stops parent nodes from also
     * handling the press.
     */
    private final EventHandler<? super MouseEvent> eventHandler = event -> {
        event.consume();

                if(event.isSecondaryButtonDown()){
                    // The menu is built on the first secondary press and reused afterwards.
                    if(myContextMenu==null)
                        createFileMenu();
                    myContextMenu.show((Node) event.getSource());
                } else {
                    //show or save file
                    isOpenFile=true;
                    showSaveFile();
                }

    };
    /**
     * Written by transferProgress, read by the timer, and reset to 0 when each transfer ends.
     */
    private float loadPercent=0f;
    private final AnimationTimer programButtonAnimation =new AnimationTimer() {
        private long lastUpdate = 0L ;

        @Override public void handle (long now) {
            // 50_000_000 ns is 50 ms, so at about 60 frames per second the indicator updates
            // roughly every third frame.
            if (now - lastUpdate >= 50_000_000L) {
                // onRelease nulls the indicator, so it is recreated here if the timer is still
                // running.
                if (progressIndicator==null)
                    createIndicator();
                progressIndicator.setProgress(loadPercent);
                lastUpdate = now;
            }
        }
    };

    /**
     * The indicator is created first so it exists before any transfer starts. messageInfo must be
     * a FileInfo, because it is cast below.
     */
    public FileInfoViewerHolder(MessageInfo messageInfo, int width, boolean isComment){
        createIndicator();
        this.isComment=isComment;
        this.width=width;
        setMaxWidth(width);
        setMinWidth(width);
        setPrefWidth(width);
        setAlignment(Pos.CENTER_LEFT);
        isOutgoing= MessageInfoCellLabels.isISendTheMessage(messageInfo);

        stackPane=new StackPane();
        stackPane.setMinHeight(40);
        stackPane.setMinWidth(40);
        stackPane.setPrefHeight(40);
        stackPane.setAlignment(Pos.CENTER);

        getChildren().add(stackPane);

        // Margins are top 16, right 10, bottom 10, left 16 around the icon area.
        HBox.setMargin(stackPane, new Insets(16,10 ,10 ,16 ));


        fileInfo =(FileInfo)messageInfo;
        String style = MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment);
        setStyle(style);

        setPrefHeight(50);
    }


    private void showSaveFile(){
       // Example: a file that is loaded and present with isOpenFile true is opened directly. A
       // file that is not yet loaded is always downloaded first, and the action runs in
       // transferEnded.
       if(fileInfo.isLoaded() && fileInfo.exists()){
                if(isOpenFile){//open
                    File file=new File(fileInfo.getFilePath());
                        // The local copy may be gone even though fileInfo reports it as loaded; in
                        // that case it is downloaded again.
                        if(file.exists()){
                            ClientSingleton.getInstance().openFile(file);
                        }else{
                            loadFile();
                        }
                }
                else
                    saveFile();//show save dialog
       } else {
            //try to load file from server and save it
            loadFile();
        }
    }

    /**
     * Swaps the icon for the indicator; the contains check avoids adding the same node twice. The
     * listener is registered before the load starts so the transfer callbacks for it reach this
     * holder.
     */
    private void loadFile(){
        stackPane.getChildren().remove(myImageView);
        if(!stackPane.getChildren().contains(progressIndicator))
            stackPane.getChildren().add(progressIndicator);

        fileInfo.addTransfrerListener(this);
        ClientSingleton.getInstance().getClientConnector().get().loadFile(fileInfo);
    }


    private void createIndicator() {
        progressIndicator =new ProgressIndicator(0);
        progressIndicator.setMaxWidth(40);
        progressIndicator.setMaxHeight(40);
    }

    /**
     * Works out the icon path on the computation scheduler, then builds and attaches the ImageView
     * on the FX thread. If the resource is missing the stream is empty and myImageView stays null.
     */
    private void getFileIcon() {
       Observable.just(true)
               .observeOn(Schedulers.computation())
                .doOnError( (Consumer<Throwable>) throwable -> throwable.printStackTrace())
               .flatMap(bol-> {
                   String fileName = fileInfo.getFileName();
                   // Uses the text after the last dot: "report.tar.gz" gives "gz", and "README"
                   // gives "", which falls through to unknown.png.
                   String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";

                   String fileExtIcon;
                   if (!suffix.isEmpty() && ClientSingleton.getInstance().isHasFileIcon(suffix + ".png")) {
                       // The check above is made with the original suffix, so "xlsx" needs
                       // xlsx.png to be reported as present before xls.png is used.
                       suffix = "xlsx".equals(suffix) ? "xls" : suffix;
                       fileExtIcon = "filesicons/" + suffix + ".png";

                   } else {
                       fileExtIcon = "filesicons/unknown.png";
                   }

                   Optional<Image> optionalImage=ClientSingleton.getInstance().getImageFromResources(fileExtIcon);
                   if(optionalImage.isEmpty()) {
                       return Observable.empty();
                   } else {
                       return Observable.just(optionalImage.get());
                   }
               })
               .observeOn(JavaFxScheduler.platform())
               .subscribe(image -> {
                   myImageView = new ImageView();
                   myImageView.setFitWidth(30);
                   myImageView.setFitHeight(30);

                   ClientSingleton.getInstance().setMouseCursor(myImageView);

                   myImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);

                   myImageView.setImage(image);
                   stackPane.getChildren().add(myImageView);
               });
    }
    @Override
    public void transferStarted(FileInfo fileInfo) {
        // Starts the throttled indicator updates and resets any value shown from a previous
        // transfer.
        programButtonAnimation.start();
        if (progressIndicator!=null)
            progressIndicator.setProgress(0);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        loadPercent=fileInfo.getLoadingPercent();

    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // Keeps the FileInfo delivered with the event, which is then used for the path to open or
        // save.
        this.fileInfo =fileInfo;
        fileInfo.removeTransfrerListener(this);
        programButtonAnimation.stop();
        // Node changes and the save dialog are deferred to runLater. Opening the file below runs
        // directly on the callback's thread.
        ClientSingleton.getInstance().runLater(() -> {
            if(progressIndicator !=null){
                progressIndicator.setProgress(1);
                stackPane.getChildren().remove(progressIndicator);

            }
            // Puts back the icon that loadFile removed.
            if(!stackPane.getChildren().contains(myImageView)){
                stackPane.getChildren().add(myImageView);
            }
            if(!isOpenFile){
                saveFile();
            }
        });

        if(isOpenFile){
            try {
                File file=new File(fileInfo.getFilePath());
                ClientSingleton.getInstance().openFile(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        loadPercent=0;
    }

    @Override
    public void onRelease() {
        // Drops references on release; the timer recreates the indicator if it fires afterwards.
        progressIndicator =null;
        fileInfo =null;
    }

    public void bind() {
        AnchorPane anchorPane = getTextPane();
        // The text pane stays 55 pixels narrower than the holder's preferred width, which leaves
        // room for the icon area.
        anchorPane.prefWidthProperty().bind(prefWidthProperty().subtract(55));
        getChildren().add(anchorPane);
        if(!this.isBinded) {
            this.isBinded=true;
            getFileIcon();

        }
    }

    private AnchorPane getTextPane() {
        AnchorPane hBox=new AnchorPane();
        // Passing the shared handler makes presses on the text behave like presses on the icon.
        MyTextArea myTextArea =new MyTextArea(fileInfo, hBox, "", true, eventHandler);

        // The comment style takes precedence over incoming or outgoing direction.
        if(isComment)
            myTextArea.setCommentBackground();
        else if(!isOutgoing)
            myTextArea.setIncomingBackground();
        else myTextArea.setOutgoingBackground();

        hBox.getChildren().add(myTextArea);

        AnchorPane.setTopAnchor(myTextArea, 10.0);
        AnchorPane.setLeftAnchor(myTextArea, 0.0);
        AnchorPane.setBottomAnchor(myTextArea, 0.0);
        AnchorPane.setRightAnchor(myTextArea, 0.0);

        return hBox;
    }

    private void createFileMenu() {
        myContextMenu=MyContextMenu.getInstance(false,
                ClientSingleton.getInstance().getParentWindow());

        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("message_menu_open"), event -> {
            // Each menu item sets isOpenFile before calling showSaveFile, so the flag is in place
            // if a download starts and transferEnded reads it later.
            isOpenFile = true;
            myContextMenu.hide();
            showSaveFile();
        });
        myContextMenu.addMenuItem(ClientSingleton.getInstance().getString("message_menu_save"), event -> {
            isOpenFile = false;
            myContextMenu.hide();
            showSaveFile();       });
    }

    private void saveFile() {
        File file=null;
        try {
            // If the local file can't be obtained, the method returns without showing a dialog.
            file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
        } catch(Exception exception){
            exception.printStackTrace();
            return;
        }
        String name = file.getName();
        // Drops everything up to and including the first hyphen: "123-report.pdf" becomes
        // "report.pdf", and a name with no hyphen is kept. n is reused below as the read count.
        int n = name.indexOf("-");
        if(n!=-1){
            name = name.substring(n+1);
        }
        FileChooser fileChooser=new FileChooser();
        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        fileChooser.setInitialFileName(name);
        // The holder must be in a scene here, or getScene() is null.
        File selectedFile = fileChooser.showSaveDialog(getScene().getWindow());
        if (selectedFile != null) {
            if (selectedFile.exists()) {
                    // An existing target is deleted before the copy is written.
                    selectedFile.delete();
            }
            try (FileInputStream fis=new FileInputStream(file); FileOutputStream fos=new FileOutputStream(selectedFile)){
                byte[] b=new byte[4096];
                // Copies in 4096-byte chunks and writes only the n bytes read, so the final
                // partial chunk is not padded.
                while ((n= fis.read(b))!=-1){
                    fos.write(b,0,n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
