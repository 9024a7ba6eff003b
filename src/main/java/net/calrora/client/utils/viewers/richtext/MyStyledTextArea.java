/*
 * A rich-text area whose segments are either plain strings or linked objects (images, emoji,
 * mentions), used as a read-only message viewer and as an editable chat input. Incoming text goes
 * through setContent, which writes the plain text and then swaps emoji and mention positions for
 * embedded segments. Outgoing text goes the other way through getTextString, which turns embedded
 * emoji back into Unicode characters. The shared styledLinkList, filled by makeLinks and cleared
 * when content is reset, lets the context menu offer link actions for the word under the caret.
 * Height changes are forwarded to the owning IInnerMessageTextArea so the surrounding pane can
 * resize. Key bindings are installed only when addInputMap is called.
 */
package net.calrora.client.utils.viewers.richtext;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import net.calrora.client.click2dial.GetSelectedText;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.StyledWord;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

import org.fxmisc.richtext.CharacterHit;
import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.NavigationActions;
import org.fxmisc.richtext.StyledTextArea;
import org.fxmisc.richtext.TextExt;
import org.fxmisc.richtext.model.Codec;
import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.SegmentOps;
import org.fxmisc.richtext.model.StyledSegment;
import org.fxmisc.richtext.model.TextOps;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;
import org.reactfx.collection.LiveList;
import org.reactfx.util.Either;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Paragraphs are styled with ParStyle, runs with TextStyle, and each segment is either a String of
 * text or a LinkedImage object such as an emoji picture or a mention.
 */
public class MyStyledTextArea extends GenericStyledArea<ParStyle, Either<String, LinkedImage>, TextStyle> {
	
    private final static String Default_Font_Family = "Arial";
    /**
     * Both colors are read from the theme once, when the class is initialized, and stay fixed for
     * later instances.
     */
    private final static String Default_Font_Color = getFontColor();
    private final static String Underlined_Font_Color = getFontColor();
    private final static String Underlined_Background_Color = "#E65D5D";
    private final static String Link_Color = "#0a5ca1";
    
    /**
     * Set in the constructor because its color comes from a ClientSingleton style value; makeLinks
     * applies it to detected link ranges.
     */
    private final TextStyle underlineTypeStyle;
    private final TextStyle defaultTypeStyle = TextStyle.EMPTY.updateFontSize(12).updateFontFamily(Default_Font_Family).updateTextColor(Color.web(Default_Font_Color));

	private final double LINE_HEIGHT = 22.0;
	private final double TOP_PADDING = 2.0;
	private final double BOTTOM_PADDING = 2.0;
    /**
     * Line height passed to the owner when the message pane is cleared and used to size the
     * placeholder.
     */
    public final static int lineHeight = 20;
    
    private final IInnerMessageTextArea iInnerMessageTextArea;
    
    private final String helloMessage = ClientSingleton.getInstance().getString("write_message");
    private final String helloComment = ClientSingleton.getInstance().getString("write_message_comment");
    private final String replyMessage = ClientSingleton.getInstance().getString("reply_message");
	private static final TextOps<String, TextStyle> styledTextOps = SegmentOps.styledTextOps();
    private static final LinkedImageOps<TextStyle> linkedImageOps = new LinkedImageOps<>();
    
    /**
     * -1 means no caret bounds have been reported yet; the getters then fall back to the area's
     * screen bounds.
     */
    private double caretPositionX = -1;
    private double caretPositionY = -1;
    
    /**
     * Mode value that selects the reply hint in createPalaceHolder.
     */
    public final static int REPLY_TYPE_CODE = 1025;
    
    /**
     * Links found by the last makeLinks call, with their character intervals; the context menu
     * looks up the caret position here.
     */
    private final List<StyledWord> styledLinkList = new ArrayList<>();
    
	/**
	 * White on the dark theme, otherwise the dark hex color.
	 */
	public static String getFontColor() {
		return Theme.getInstance().isDarkTheme() ? "white" : "#252b40";
	}


	/**
	 * Viewer constructors: no focus listener is attached and the area is made read-only, which
	 * also installs the copy-on-mouse-release filter.
	 */
	public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea) {
		this(iInnerMessageTextArea, null, getFontColor());
		setEditable(false);
	}
	
	public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, String textColor) {
		this(iInnerMessageTextArea, null, textColor);
		setEditable(false);
	}
	
    /**
     * Constructors taking a listener leave the area editable, as for a chat input.
     */
    public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener) {
        this(iInnerMessageTextArea, listener, getFontColor());
    }
    
    public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor) {
    	this(iInnerMessageTextArea, listener, textColor, 12);
    }
    
	/**
	 * The segment ops combine text ops with image ops, and the merge function returns empty, so
	 * two adjacent linked objects are never merged into one segment.
	 */
	public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor, int size) {
        super(ParStyle.EMPTY.updateAlignment(TextAlignment.LEFT), (paragraph, style) -> paragraph.setStyle(style.toCss()),
        		TextStyle.EMPTY.updateFontSize(size).updateFontFamily(Default_Font_Family).updateTextColor(
        				Color.web(textColor)),
                styledTextOps._or(linkedImageOps, (s1, s2) -> Optional.empty()),
                seg -> createNode(seg, (text, style) -> text.setStyle(style.toCss()))
        );
        
        // Any ';' is stripped from the style value so that Color.web can parse it.
        String color = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_LINKS_TEXT_FILL).replace(";", "");
        
        this.underlineTypeStyle = TextStyle.EMPTY.updateItalic(true).updateUnderline(true).updateFontSize(12).updateFontFamily(Default_Font_Family).updateTextColor(
    			Color.web(color));
        
        setWrapText(true);
        
        // With codecs set, getStyleCodecs() is present, which the paste handling and the paste
        // menu item require.
        setStyleCodecs(
                ParStyle.CODEC,
                Codec.styledSegmentCodec(Codec.eitherCodec(Codec.STRING_CODEC, LinkedImage.codec()), TextStyle.CODEC));

        setParagraphGraphicFactory(new BulletFactory(this));
        this.iInnerMessageTextArea = iInnerMessageTextArea;
        
        // init builds the context menu and listeners before the optional focus listener is
        // attached.
        init();
        
        if (listener != null) {
        	focusedProperty().addListener(listener);
        }
	}
	
    /**
     * Mode 1024 selects the comment hint, REPLY_TYPE_CODE the reply hint, and any other value the
     * default message hint; the hint Text is wrapped in an HBox capped to the content size
     * measured for lineHeight.
     */
    public void createPalaceHolder(int mode) {
    	
    	String placeHolderString;
        if (mode == 1024) {
            placeHolderString = helloComment;
        } else if (mode == REPLY_TYPE_CODE) {
            placeHolderString = replyMessage;
        } else {
        	placeHolderString = helloMessage;
        }
        
        Text placeHolder = new Text(placeHolderString);
        // A font styling failure is only printed, so the placeholder is still shown with default
        // styling.
        try {
            ClientSingleton.getInstance().setStyledTextFont(placeHolder, false, "#A7AAB2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        int width = ClientSingleton.getInstance().getContentWidth(lineHeight, placeHolderString);
        int height = ClientSingleton.getInstance().getContentHeight(lineHeight, placeHolderString);
        
        HBox hBox = new HBox();
        hBox.setMaxSize(width, height);
        hBox.getChildren().add(placeHolder);
        
        setPlaceholder(hBox);

    }
    
    /**
     * Pins the placeholder at x=10, y=0; the bindings recompute when size or placeholder bounds
     * change, but they always yield these constants.
     */
    protected void configurePlaceholder(Node placeholder) {
    	placeholder.layoutYProperty().bind(Bindings.createDoubleBinding(
    			() -> 0d,
    			heightProperty(), placeholder.layoutBoundsProperty()));
    	placeholder.layoutXProperty().bind(Bindings.createDoubleBinding(
    			() -> 10d,
    			widthProperty(), placeholder.layoutBoundsProperty()));
    }
    
    /**
     * Replaces the current selection with one image segment; with an empty selection this inserts
     * at the caret.
     */
    public void insertImage(String imagePath, boolean isEmoji) {
		ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(
				Either.right(new RealLinkedImage(imagePath, isEmoji)),
				ParStyle.EMPTY,
				TextStyle.EMPTY,
		        getSegOps());
		replaceSelection(ros);
    	
    }
    
    /**
     * The emoji segment carries the default font, size and color so it sits in line with
     * surrounding text.
     */
    public void insertEmoji(EmojiClass emoji) {
    	
		ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros2 = ReadOnlyStyledDocument.fromSegment(
				Either.right(new RealLinkedImage(emoji)), ParStyle.EMPTY, TextStyle.EMPTY.updateFontSize(12).updateFontFamily(Default_Font_Family).updateTextColor(
        				Color.web(Default_Font_Color)),
		        getSegOps());
		
		replaceSelection(ros2);
    	
    }
    
    /**
     * The mention is embedded as an object segment, so getMentionsList can later collect its user
     * ID.
     */
    public void insertMentionText(ContactInfo contactInfo) {
    	
		ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros2 = ReadOnlyStyledDocument.fromSegment(
				Either.right(new MentionLinkedText(contactInfo)), ParStyle.EMPTY, TextStyle.EMPTY.updateFontSize(12).updateFontFamily(Default_Font_Family).updateTextColor(
        				Color.web(Default_Font_Color)),
		        getSegOps());
		
		replaceSelection(ros2);
    	
    }
    
    /**
     * Without the object character, the plain text is returned as-is. Otherwise the text is
     * rebuilt per paragraph: strings are appended unchanged, emoji images become Unicode via
     * parseEmoji, and other objects use toString. For example, the text "hi" followed by an emoji
     * named 1f44d yields "hi" plus code point U+1F44D plus a newline.
     */
    public String getTextString() {
    	
    	String content = this.getText();
    	char[] chrs = content.toCharArray();
    	// Embedded objects (emoji images, mentions) appear as U+FFFC in the plain text
        if (IntStream.range(0, chrs.length).anyMatch(index -> chrs[index] == '\uFFFC')) {

        	StringBuilder stringBuilder = new StringBuilder();
        
	    	LiveList<Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle>> pars = this.getParagraphs();
	    	// The paragraph and segment lists are logged on every conversion.
	    	ClientSingleton.toLog(getClass().getSimpleName(), "pars=" + pars);
	    	
	    	for (Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph : pars) {
	    		
	    		List<Either<String, LinkedImage>> segs = paragraph.getSegments();
	    		ClientSingleton.toLog(getClass().getSimpleName(), "segs=" + segs);
	    		
	    		for (Object seg : segs) {
	    			
	    			if (seg instanceof Either<?, ?>) {
			    		Either<?, ?> either = (Either<?, ?>) seg;
			    		
			    		if (either.isLeft()) {
			    			if (either.getLeft() instanceof RealLinkedImage) {
			    				String text2 = parseEmoji((RealLinkedImage) either.getLeft());
			    				stringBuilder.append(text2);			    				
			    			} else {
			    				stringBuilder.append(either.getLeft().toString());
			    			}
			    		} else {
			    			// Linked objects sit on the right side; emoji images are converted
			    			// back to characters, and anything else, such as a mention,
			    			// contributes its toString.
			    			if (either.getRight() instanceof RealLinkedImage) {
			    				String text2 = parseEmoji((RealLinkedImage) either.getRight());
			    				stringBuilder.append(text2);			    				
			    			} else {
			    				stringBuilder.append(either.getRight().toString());
			    			}
			    		}		    				
	    			} else {
	    				stringBuilder.append(seg.toString());
	    			}
		    	}
	    		
	    		// A newline is appended after every paragraph, including the last, so the result
	    		// always ends with one; the Enter handler trims it.
	    		stringBuilder.append("\n");
	    	}
	    	
	    	ClientSingleton.toLog(getClass().getSimpleName(), "stringBuilder=" + stringBuilder);
	    	
	    	
	    	return stringBuilder.toString();
            
        } else
        	return content;
    }
    
	/**
	 * The emoji name is one hexadecimal code point or several joined by '-': "1f1fa-1f1f8" yields
	 * two characters concatenated. A null name, as on a plain image, yields "", so such images add
	 * no text. A name that is not hexadecimal makes Integer.parseInt throw NumberFormatException.
	 */
	private String parseEmoji(RealLinkedImage realLinkedImage) {
		String emojiName = realLinkedImage.getEmojiName();
		String ret = "";
        if (emojiName == null)  
            return ret;
        if (!emojiName.contains("-")) {
        	ret = String.valueOf(Character.toChars(Integer.parseInt(emojiName, 16)));
        } else {
        	String [] emojisNames = emojiName.split("-");
        	for (String name : emojisNames) {
        		ret = ret.concat(String.valueOf(Character.toChars(Integer.parseInt(name, 16))));
        	}
        }
        return ret;
	}

    /**
     * Moves to the end of the caret's current line and drops any selection.
     */
    private void moveCaretToEnd() {
    	lineEnd(NavigationActions.SelectionPolicy.CLEAR);
        
    }
    
    private void setCaretPosition(int position) {
    	moveTo(position);
    }
    
    /**
     * Defers setContent through ClientSingleton.runLater instead of running it immediately.
     */
    public void setContentToStyledTextArea(String text) {
    	ClientSingleton.getInstance().runLater(() -> setContent(text));
    }
    
    
	private void setContent(String text) {
		styledLinkList.clear();
		// Replacements are applied from the highest index down so earlier indexes stay valid
    	TreeMap<Integer, Object> treeMap = new TreeMap<>(Comparator.reverseOrder());
		
		// Maps indexes to emoji names. Each emoji is later replaced over a one-character range, so
		// these indexes must line up with the text that removeEmoji returns.
		TreeMap<Integer, String> emoji = EmojiUtils.containsEmojiAt(text);
		if (!emoji.isEmpty()) {
			text = EmojiUtils.removeEmoji(text);
			treeMap.putAll(emoji);
		}
		
    	// Writes the whole plain text, which resets styles; the embedded segments are then patched
    	// in at their indexes.
    	replaceText(text);
    	
    	SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
    	// Mention text is converted into mention segments only in group sessions.
    	if (sessionInfo != null && sessionInfo.isGroup()) {
    		Map<Integer, ContactInfo> mentions = MentionLinkedText.getMentions(text);
    		treeMap.putAll(mentions);
    	}
    	
    	treeMap.forEach((index, object) -> {
    		
    		if (object instanceof ContactInfo) {

    			ContactInfo contactInfo = (ContactInfo) object;
    			
    			ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(
    					Either.right(new MentionLinkedText(contactInfo)),
    					ParStyle.EMPTY,
    					TextStyle.EMPTY.updateFontSize(12).updateFontFamily(Default_Font_Family).updateTextColor(
   	        				Color.web(Default_Font_Color)),
    			        getSegOps());
    			
    			// Removes the mention's string form plus one more character. For index 5 and a
    			// toString of length 4, the range 5 to 10 (five characters) is deleted, and the
    			// mention segment is then inserted at 5.
    			deleteText(new IndexRange(index, index + contactInfo.toString().length() + 1));
    			replace(new IndexRange(index, index), ros);

    		} else {

    			// Uses the external emoji folder when EmojiUtils reports external emojis,
    			// otherwise the bundled chat emoji resources.
    			String fileName = EmojiUtils.isHasExternalEmoji() ? "/ext/emojis/" + object.toString() + ".png" : "/emoji/emoji_chat/"+object.toString() + ".png";

    			RealLinkedImage realLinkedImage = new RealLinkedImage(fileName, true);

    			ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(
    					Either.right(realLinkedImage),
    					ParStyle.EMPTY,
    					TextStyle.EMPTY.updateFontSize(12).updateFontFamily(Default_Font_Family).updateTextColor(
        				Color.web(Default_Font_Color)),
    			        getSegOps());
    			
    			// An index past the end is moved to the end of the current text.
    			if (index > getText().length()) {
    				index = getText().length();
    			}
    			replace(new IndexRange(index, index + 1), ros);
    		}
    	});
    	
    	// Forces a layout pass so the height reflects the newly inserted segments.
    	layoutChildren();
	}
	
	/**
	 * Replaces all text directly, with no emoji or mention processing, unlike
	 * setContentToStyledTextArea.
	 */
	public void setText(String text) {
		setTAText(text);
	}

	
	private void setTAText(String text) {
		try {
			// Exceptions from the replacement are printed and swallowed.
			replaceText(0, getText().length(), text);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A non-empty message reloads that content. Null or empty clears the text only when an owner
	 * exists: the owner is shrunk to one lineHeight and the stored links are dropped.
	 */
	public void clearMessage(String message) {
		
		if (message != null && !message.isEmpty()) {
			setContentToStyledTextArea(message);
		} else {
			if (iInnerMessageTextArea != null) {
				iInnerMessageTextArea.clearMessagePane(MyStyledTextArea.lineHeight);
				setTAText("");
				styledLinkList.clear();
			}
		}
    }

    /**
     * Sets a transparent background, builds the context menu and adds listeners for height, text
     * and caret changes.
     */
    private void init() {
		setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));

        ContextMenu contextMenu = new ContextMenu();
        MenuItem menuItem1 = new MenuItem(ClientSingleton.getInstance().getString("context_menu_copy"));
        MenuItem menuItem2 = new MenuItem(ClientSingleton.getInstance().getString("context_menu_select_all"));
        MenuItem menuItem3 = new MenuItem(ClientSingleton.getInstance().getString("context_menu_past"));

        menuItem1.setOnAction(event -> copy());
        menuItem2.setOnAction(event -> selectAll());
        // The paste item is not added here; the showing handler adds it or removes it on each
        // opening.
        menuItem3.setOnAction(event -> sendFromClipboard());

        contextMenu.getItems().addAll(menuItem1, menuItem2);
        setContextMenu(contextMenu);
        
        // Rebuilt on every opening, so the link and paste items follow the current caret position
        // and clipboard.
        contextMenu.setOnShowing(event -> {
        	if (!styledLinkList.isEmpty()) {
        		if (contextMenu.getItems().size() > 3) {
        			contextMenu.getItems().remove(contextMenu.getItems().size() -1);
        			contextMenu.getItems().remove(contextMenu.getItems().size() -1);
        		}
        		// Link items appear only when the style at the caret has underline set and the
        		// caret lies inside a stored link interval.
        		TextStyle textStyle = getStyleAtPosition(getCaretPosition());
        		textStyle.underline.ifPresent( v -> {

        			styledLinkList.stream().filter(styledWord -> styledWord.inInterval(getCaretPosition())).findAny().ifPresent(styledWord -> {
        				MenuItem item1 = new MenuItem(ClientSingleton.getInstance().getString("linkItem1"));
        				
        				item1.setOnAction(new EventHandler<ActionEvent>() {
        					@Override
        					public void handle(ActionEvent event) {
        						ClientSingleton.getInstance().openWebBrowser(styledWord.getWord());
        					}
        				});
        				
            			contextMenu.getItems().add(item1);
            			
            			
        				MenuItem item2 = new MenuItem(ClientSingleton.getInstance().getString("linkItem2"));

            			item2.setOnAction(new EventHandler<ActionEvent>() {
            				@Override
            				public void handle(ActionEvent event) {
            					try {
            						// A clipboard failure is printed, and the browser is still
            						// opened.
            						GetSelectedText.setClipboardText(styledWord.getWord());
            					} catch (Exception e) {
            						e.printStackTrace();
            					}
            					ClientSingleton.getInstance().openWebBrowser(styledWord.getWord());
            				}
            			});
            			
            			contextMenu.getItems().add(item2);
            			
            		});
            	});
        	}
        	
    		// Paste is offered only in editable areas with style codecs and a non-empty clipboard
    		// string.
    		if (isEditable()) {
		        Clipboard clipboard = Clipboard.getSystemClipboard();

				if (getStyleCodecs().isPresent() && clipboard != null) {
	                if (clipboard.getString() != null && !clipboard.getString().isEmpty()) {
	                    if (!contextMenu.getItems().contains(menuItem3)) {
	                        contextMenu.getItems().add(menuItem3);
	                    }
	                } else {
	                    contextMenu.getItems().remove(menuItem3);
	                }
	            }
    		}
        });

		// Each change in the estimated content height schedules a resize of the owner through
		// runLater.
		totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && iInnerMessageTextArea != null) {
				ClientSingleton.getInstance().runLater(this::notifyResizePane);
			}
		});
		
		// When the text goes from more than 20 characters to empty, the parent is resized to
		// height 20 with one line.
		textProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null && oldValue.length() > 20 && newValue.length() == 0) {
            	iInnerMessageTextArea.resizeParent(20, 1);
            }
        });
		
		// Caches the caret's right edge and top for the getters below; an empty Optional leaves
		// the previous values.
		caretBoundsProperty().addListener((observable, oldValue, newValue) -> {
			    newValue.ifPresent(bounds -> {
			        caretPositionX = bounds.getMaxX();
			        caretPositionY = bounds.getMinY();
			    });
			});
    }


    /**
     * Enter, with the shortcut key up or down, sends the trimmed text and clears the area. Copy
     * and paste use Cmd on Mac and Ctrl elsewhere. Ctrl+Enter inserts a newline on every OS, and
     * on Mac Cmd+Enter does too.
     */
    public void addInputMap() {

		Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_ANY)), event -> {
			// Trimming removes the trailing newline that getTextString adds after the last
			// paragraph.
			String message = getTextString().trim();
			if (!message.isEmpty() && iInnerMessageTextArea != null) {
				iInnerMessageTextArea.sendMessage(message);
				clearMessage(null);
			}
        }));

		boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
		KeyCombination.Modifier currentModifier = isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN;

		Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.C, currentModifier)), event -> {
            copy();
        }));

		Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.V, currentModifier)), event -> {
            sendFromClipboard();
        }));

        if (isMac) {
			Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_DOWN)), event -> insertNewLineInText()));
        }

		Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN)), event -> insertNewLineInText()));
	}
    
    /**
     * Clipboard files are sent one by one, with a 20 ms pause between them, when the owner is a
     * chat input. Otherwise the clipboard string is inserted at the caret and the owner is asked
     * to resize.
     */
    private void sendFromClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard != null) {

			if (clipboard.getFiles() != null && !clipboard.getFiles().isEmpty() && (iInnerMessageTextArea instanceof IChatInputTextArea)) {
				for (File file : clipboard.getFiles()) {
					((IChatInputTextArea)iInnerMessageTextArea).sendFile(file);

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else if (getStyleCodecs().isPresent()) {
                int position = getCaretPosition();

				String text = clipboard.getString();
				if (text != null) {
					insertText(position, clipboard.getString());
					notifyResizePane();
				}
			}
        }
    }

    /**
     * With empty text the newline is added and the caret moves to the line end. Otherwise it goes
     * at the caret, which is clamped to length - 1 when it lies past the text.
     */
    public void insertNewLineInText() {
        if (this.getText().isEmpty()) {
            insertText(this.getText().length(), "\n");
            moveCaretToEnd();
        } else {
            int position = this.getCaretPosition() > this.getText().length() ? this.getText().length() - 1 : this.getCaretPosition();
            insertText(position, "\n");
        }
    }

    /**
     * Turning editing off adds a mouse-release filter that copies the selection, so selecting text
     * in a viewer copies it to the clipboard.
     */
    @Override
    public void setEditable(boolean bool) {
        if (!bool) {
            addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
                this.copy();
            });
        }
        super.setEditable(bool);
    }

    /**
     * Sends the owner the preferred height at the current width and the paragraph count; any
     * Throwable is swallowed, so a failed measurement leaves the owner's size unchanged.
     */
    private void notifyResizePane() {
        int count = 0;
        int height = 0;

        try{
            for (int i = 0; i < getParagraphs().size(); i++) {
				count += getParagraphLinesCount(i);
			}
            height = (int) computePrefHeight(getLayoutBounds().getWidth());
			iInnerMessageTextArea.resizeParent(height, getParagraphs().size());
        } catch(Throwable e) {
        }
    }

    /**
     * Sums the visual line counts of all paragraphs, so wrapped lines count individually.
     */
    public int getTextLinesCount() {
        int count = 0;
        for (int i = 0; i < getParagraphs().size(); i++) {
            count += getParagraphLinesCount(i);
        }
        return count;
    }

    /**
     * Text segments become styled text nodes with the CSS applier; linked objects build their own
     * node.
     */
    private static Node createNode(StyledSegment<Either<String, LinkedImage>, TextStyle> seg,
									BiConsumer<? super TextExt, TextStyle> applyStyle) {
        return seg
                .getSegment()
                .unify(
                        text -> StyledTextArea.createStyledTextNode(text, seg.getStyle(), applyStyle),
                        LinkedImage::createNode
                );
    }

    /**
     * Unfolds using the ParStyle fold flag: the predicate below finds folded paragraphs and the
     * operator clears their flag.
     */
    public void unfoldParagraphs(int startingFromPar) {
        unfoldParagraphs(startingFromPar, getFoldStyleCheck(), getRemoveFoldStyle());
    }

    protected UnaryOperator<ParStyle> getAddFoldStyle() {
        return pstyle -> pstyle.updateFold(true);
    }

    protected UnaryOperator<ParStyle> getRemoveFoldStyle() {
        return pstyle -> pstyle.updateFold(false);
    }

    protected Predicate<ParStyle> getFoldStyleCheck() {
        return pstyle -> pstyle.isFolded();
    }

    /**
     * CSS and layout are applied first so the height reflects the current content and width.
     */
    public int getComputePrefHeight() {
        applyCss();
        layoutChildren();
        return (int) computePrefHeight(getLayoutBounds().getWidth());
    }
    
    /**
     * If the library hit test throws or returns null, the result is an insertion at offset 0, so
     * mouse handling never sees an exception.
     */
    @Override
    public CharacterHit hit(double x, double y) {
       
    	CharacterHit hit = null;
    	
    	try {
    	
	    	hit = super.hit(x, y);
	    	
    	} catch(Exception e) {
    	}
    	
    	if (hit == null) {
    		hit = CharacterHit.insertionAt(0);
    	}
    	
    	return hit;
    }
    
    
	/**
	 * Before any caret bounds arrive, this falls back to 25 px right of the area's left edge on
	 * screen.
	 */
	public double getCaretPositionX() {
		
    	if (caretPositionX == -1) {
    		Bounds boundsInScene = localToScreen(getBoundsInLocal());
    		caretPositionX = boundsInScene.getMinX() + 25;
    	}
    	
    	return caretPositionX;
	}

	/**
	 * Falls back to the top of the area on screen until caret bounds have been reported.
	 */
	public double getCaretPositionY() {
		
    	if (caretPositionY == -1) {
    		Bounds boundsInScene = localToScreen(getBoundsInLocal());
    		caretPositionY = boundsInScene.getMinY();
    	}
    	
    	return caretPositionY;
	}

    /**
     * Collects the user ID of every mention segment in document order; a contact mentioned twice
     * appears twice.
     */
    public List<String> getMentionsList() {
    	
    	List<String> list = new ArrayList<>();

    	LiveList<Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle>> pars = this.getParagraphs();
    	
    	for (Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph : pars) {
    		
    		List<Either<String, LinkedImage>> segs = paragraph.getSegments();
    		
    		for (Object seg : segs) {
    			
    			if (seg instanceof Either<?, ?>) {
		    		Either<?, ?> either = (Either<?, ?>) seg;
		    		
		    		if (either.isLeft()) {
		    			if (either.getLeft() instanceof MentionLinkedText) {
		    				String userId = ((MentionLinkedText) either.getLeft()).getContactInfo().getUserID();
		    				list.add(userId);
		    				
		    			}
		    		} else {
		    			if (either.isRight()) {
			    			if (either.getRight() instanceof MentionLinkedText) {
			    				String userId = ((MentionLinkedText) either.getRight()).getContactInfo().getUserID();
			    				list.add(userId);
			    			}
		    			}
		    		}
    			}
	    	}
    	}
    	
    	return list;
    }
    
    /**
     * First resets all text to the default style, then stores the detected links and underlines
     * each interval with the link color.
     */
    public void makeLinks() {
    	
    	setStyleToDefault();

    	List<StyledWord> urls = MyUtils.getLinks(getText());
    	if (!urls.isEmpty()) {
    		
    		styledLinkList.clear();
    		styledLinkList.addAll(urls);
    		
	    	urls.forEach(word -> setStyle(word.getFirstIndex(), word.getLastIndex(), underlineTypeStyle));
    	}
    }
    
    /**
     * For empty text the style is applied to paragraph 0; otherwise it is applied to the range
     * from 0 to length - 1.
     */
    private void setStyleToDefault() {
		if (getText().isEmpty()) {
			setStyle(0, defaultTypeStyle);
		} else {
			setStyle(0, getText().length()-1, defaultTypeStyle);
		}
	}

}
