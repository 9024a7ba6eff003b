/*
 * Static helpers for the chat views: date text, JavaFX alerts, resource URLs, search highlighting,
 * link extraction and image file names. bind splits text with getIndexes and styles plain pieces
 * through setStyledTextFont, which mirrors the current AWT font held by ClientSingleton. getLinks
 * cuts a message into text and URL pieces and reports accepted links as StyledWord offsets into
 * the original string.
 */
package net.calrora.client.utils;

import java.awt.Font;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;

public class MyUtils {
    private static final HashMap<String,Image> imageCacheMap = new HashMap<>();
    private static final String pathToSVG = "/svg/";

    /**
     * Formats epoch milliseconds in the default time zone, so 0 gives "01.01 00:00" in UTC. A new
     * SimpleDateFormat per call is used because that class is not thread-safe.
     */
    public static String getDateHString(long time) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm");
        String date = format.format(Long.valueOf(time));
        return date;
    }

    /**
     * Builds and shows the error dialog inside a task given to ClientSingleton.runLater, with YES
     * as its only button and the package name as its title.
     */
    public static void showAlert(String message) {
        ClientSingleton.getInstance().runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, message, new ButtonType[]{ButtonType.YES});
            alert.setResizable(true);
            alert.setTitle(ClientSingleton.getInstance().getPackageName());
            alert.showAndWait();
            if (alert.getResult() == ButtonType.YES) {

            } else if (alert.getResult() == ButtonType.CLOSE) {
            }
        });
    }

    /**
     * Blocks in showAndWait, which JavaFX allows only on the application thread. It returns the
     * Open or Save ButtonType, or null when the dialog is closed another way. The keys
     * "button_open" and "button_save" must exist in the bundle, or getString throws.
     */
    public static ButtonType showOptionsAlert(String message) {
        ButtonType buttonTypeOpen = new ButtonType(ClientSingleton.getInstance().getResourceBundle().getString("button_open"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeSave = new ButtonType(ClientSingleton.getInstance().getResourceBundle().getString("button_save"), ButtonBar.ButtonData.NO);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, new ButtonType[]{buttonTypeOpen, buttonTypeSave});
        alert.setResizable(true);
        alert.setTitle(ClientSingleton.getInstance().getPackageName());
        alert.showAndWait();
        if (alert.getResult() == buttonTypeOpen || alert.getResult() == buttonTypeSave) {
            return alert.getResult();
        } else {
            return null;
        }
    }

    /**
     * Class.getResource resolves a name relative to the class's package unless it starts with "/".
     * A missing resource raises a NullPointerException naming it.
     */
    public static String getResourceUrl(Class loaderClass, String resourceName) {
        URL resourceUrl = loaderClass.getResource(resourceName);
        if (resourceUrl == null) {
            throw new NullPointerException("Can't find resource " + resourceName + " in package " + loaderClass.getPackage().toString());
        }
        return resourceUrl.toExternalForm();
    }

    /**
     * searchText must be non-null and have at least 3 characters after trimming, and must occur
     * case-insensitively, or the text is drawn plain. Example: text "Hello world" with search
     * "wor" yields the pieces "Hello ", "wor" and "ld", and only "wor" is coloured.
     */
    public static void bind(TextFlow textFlow, String text, String searchText, boolean isHovered) {
        if (searchText.trim().length() < 3 || !text.toLowerCase().contains(searchText.toLowerCase())) {
            setTextFont(textFlow, text, isHovered);
        } else {
            // This branch changes the TextFlow on the calling thread, while the plain branch in
            // setTextFont defers its change through runLater.
            textFlow.getChildren().clear();
            List<String> tokenizer = getIndexes(text, searchText);
            for (String token : tokenizer) {
                Text title = new Text(token);
                textFlow.getChildren().addAll(title);
            }
            textFlow.getChildrenUnmodifiable().forEach(new Consumer<Node>() {
                @Override
                public void accept(Node node) {
                    // The cast holds because only Text nodes were just added.
                    Text textText = (Text) node;
                    if (textText.getText().toLowerCase().contains(searchText.toLowerCase())) {
                        textText.setFill(Color.rgb(102, 0, 51));
                    } else {
                        setStyledTextFont(textText, isHovered);
                    }
                }
            });
        }
    }

    /**
     * Replaces all children with one left-aligned, styled Text inside a runLater task.
     */
    private static void setTextFont(TextFlow textFlow, String text, boolean isHovered) {
        ClientSingleton.getInstance().runLater(() -> {
            Text templateText = new Text(text);
            templateText.setTextAlignment(TextAlignment.LEFT);
            setStyledTextFont(templateText, isHovered);
            textFlow.getChildren().clear();
            textFlow.getChildren().addAll(templateText);
        });
    }

    /**
     * Copies family, size and bold and italic flags from the AWT font into a JavaFX font. The fill
     * is white when hovered, otherwise blue rgb(51,51,255) for links and 40% grey for other text.
     * Links stay underlined even when hovered.
     */
    public static void setStyledTextFont(Text text, boolean isHoovered) {
        Font currentFont = ClientSingleton.getInstance().getCurrentFont();
        FontWeight weight = currentFont.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
        FontPosture posture = currentFont.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
        int size = (int) currentFont.getSize();
        String family = currentFont.getFamily();

        javafx.scene.text.Font font = javafx.scene.text.Font.font(family, weight, posture, size);

        boolean isLink = text.getText().contains("http:") || text.getText().contains("https:");

        text.setFill(isHoovered ? new Color(1.0, 1.0,1.0,1) : !isLink ? new Color(0.4, 0.4,0.4,1) : Color.rgb(51, 51, 255));
        text.setUnderline(isLink);
        text.setFont(font);
    }

    /**
     * Records a start and end boundary per case-insensitive match, then cuts the text between
     * consecutive boundaries, the last piece running to the end of the text. Example: "abc" with
     * search "bc" gives boundaries [1,3], then [0,1,3] after 0 is prepended, so the pieces are
     * "a", "bc" and "". With no match, the whole text is the only piece.
     */
    public static List getIndexes(String text, String search) {
        List<Integer> indexes = new ArrayList<>();
        List<String> strs = new ArrayList<>();
        int index = 0;
        while ((index = text.toLowerCase().indexOf(search.toLowerCase(), index)) >= 0) {
            indexes.add(index);
            indexes.add(index + search.length());
            // Advancing by one character, not by the search length, also finds overlapping
            // matches.
            index++;
        }
        if (!indexes.isEmpty() && indexes.get(0) != 0) {
            indexes.add(0, 0);
        } else if (indexes.isEmpty()) {
            strs.add(text);
            return strs;
        }

        for (int i = 0; i < indexes.size(); i++) {
            int start = indexes.get(i);
            int end = -1;
            if (i + 1 == indexes.size()) {
                end = text.length();
            } else {
                end = indexes.get(i + 1);
            }

            // Overlapping matches make a boundary pair run backwards, so substring throws and that
            // piece is skipped.
            try {
                strs.add(text.substring(start, end));
            } catch (StringIndexOutOfBoundsException e) {
            }
        }
        return strs;

    }

    /**
     * Returns every case-insensitive match, in order, or an empty list. The scheme is followed by
     * ":" and one or more "//" or "\\" groups. In the character class, "\\+-=" is a range from '+'
     * to '=', so ',', '<' and digits are accepted too.
     */
    public static List<String> bindLink(String mContent) {

        List<String> containedUrls = new ArrayList<String>();
        String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(mContent);

        while (urlMatcher.find()) {
            containedUrls.add(mContent.substring(urlMatcher.start(0),
                    urlMatcher.end(0)));
        }
        return containedUrls;
    }

    /**
     * Cuts the message into alternating text and URL pieces. It keeps only pieces that
     * MessageInfoCellLabels.isLink accepts, using offsets found with indexOf in the untouched copy
     * content. So a link appearing twice maps both times to its first occurrence, and lastIndex is
     * one past its last character.
     */
    public static ArrayList<StyledWord> getLinks(String mContent) {
        String content = mContent;
        final ArrayList<StyledWord> urls = new ArrayList<>();
        ArrayList<String> linked = new ArrayList<>();

        if (mContent.contains("http:") || mContent.contains("https:") || mContent.contains("www.")) {
            do {
                int index1 = mContent.indexOf("http:");

                if (index1 == -1)
                    index1 = mContent.indexOf("https:");
                if (index1 == -1)
                    index1 = mContent.indexOf("www.");

                // A URL ends at the first newline after it, else at the first space, else at the
                // end of the text.
                int index2 = mContent.indexOf("\n", index1);
                if (index2 == -1)
                    index2 = mContent.indexOf(" ", index1);
                if (index2 == -1)
                    index2 = mContent.length();

                String mess = mContent.substring(0, index1);
                if (!mess.isEmpty())
                    linked.add(mess);
                String url = mContent.substring(index1, index2);
                int i = url.indexOf(" ");
                if (i != -1) {
                    url = url.substring(0, i);
                    if (i > index1) {
                        mess = mContent.substring(1, index2);
                        if (!mess.isEmpty())
                            linked.add(mess);
                    }
                } else while (!Character.isDigit(url.charAt(url.length() - 1)) && !Character.isLetter(url.charAt(url.length() - 1)))
                    url = url.substring(0, url.length() - 1);
                linked.add(url);
                // The remainder keeps the terminating newline or space, and the loop runs again
                // while any marker remains. Text after the last URL is added as a final piece.
                mContent = mContent.substring(index2);
            } while (mContent.contains("http:") || mContent.contains("https:") || mContent.contains("www."));

            if (mContent.length() > 0)
                linked.add(mContent);
        }

        linked.forEach(link -> {
            boolean isLink = MessageInfoCellLabels.isLink(link);
            if (isLink) {
                urls.add(new StyledWord(content.indexOf(link), content.indexOf(link) + link.length(), link));
            }
        });
        return urls;
    }

    /**
     * Applies only to images whose name ends in ".jpg" in any case. The name is cut at its first
     * ".jpg" and lower-cased, and if it then ends in "." plus one of the FileInfo.IMAGE suffixes
     * it becomes the content and true is returned. Example: "Photo.PNG.jpg" becomes "photo.png" if
     * "png" is listed.
     */
    public static boolean setOriginalFileName(FileInfo fileInfo) {
        if (!fileInfo.isImage())
            return false;

        String fileName = fileInfo.getFileName();
        if (fileName != null && fileName.toLowerCase().endsWith(".jpg")) {
            // The first occurrence is used, so "a.jpg.png.jpg" gives "a" and the method returns
            // false.
            int index = fileName.toLowerCase().indexOf(".jpg");
            if (index != -1) {
                fileName = fileName.toLowerCase().substring(0, index);
                boolean isImage = false;
                String[] suffixes = FileInfo.IMAGE;
                for (int i = 0; i < suffixes.length; i++) {
                    // The name is lower-cased, so only lower-case entries in FileInfo.IMAGE can
                    // match.
                    if (fileName.endsWith("." + suffixes[i])) {
                        isImage = true;
                        break;
                    }
                }
                if (isImage) {
                    fileInfo.setContent(fileName, fileInfo.getType());
                    ClientSingleton.toLog("setOriginalFileName", "file name = " + fileInfo.getContent());
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
        return false;
    }

}
