/*
 * Builds JavaFX CSS for the client's light and dark themes and applies it to scenes, panes,
 * controls, labels, text areas and image buttons. Each apply method follows the same path. It
 * looks up a color for the current ThemeType through ClientSingleton.getStyleValue and fills a CSS
 * template with formatedString. It then either sets the result as an inline style, replacing the
 * node's previous one, or appends it to the node's stylesheet list through addStylesheets. Some
 * templates are fixed fields here, while the others must be injected through setters before the
 * methods that format them run.
 */
package net.calrora.client.connector.theme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;

/**
 * Singleton: the private constructor and getInstance give one shared instance, so the theme
 * property and CURRENT_TEMPLATE are the same for every caller.
 */
public class Theme {

      /**
       * Created on the first getInstance call and returned by every later one, and also by
       * setTheme.
       */
      private static Theme themeClass;

      public enum ThemeType {LIGHT, DARK}

      /**
       * Reads the theme property on each call, so it reflects the latest setTheme; several methods
       * use it to choose hard-coded dark or light colors.
       */
      public boolean isDarkTheme() {
        return getTheme() == ThemeType.DARK;
      }

      private Theme() {

      }

      /**
       * These codes share one int space across methods: -1 to 1 are label color overrides for
       * applyTo(String, Labeled, int), 2 to 8 are text area kinds for applyTextAreaTo, 9 to 13 are
       * modes for applyCallPaneTo, and 15 and 16 are for applyRoundedBackgroundTo. A code passed
       * to the wrong method just falls into that method's default branch.
       */
      public static int WITHOUT_EXTRA_COLOR = -1;
      public static int WHITE_EXTRA_COLOR = 0;
      public static int RED_EXTRA_COLOR = 1;
      public static int ALERT_TEXT_AREA = 2;
      public static int INCOMING_TEXT_AREA = 3;
      public static int OUTGOING_TEXT_AREA = 4;
      public static int REPLY_TEXT_AREA = 5;
      public static int COMMENT_TEXT_AREA = 6;
      public static int WHITE_TEXT_AREA = 7;
      public static int PROFILE_TEXT_AREA = 8;
      public static int CALL_LINE_BACKGROUND = 9;
      public static int CALL_CHAT_LINE_BACKGROUND = 10;
      public static int CALL_PANE_HOLD_BACKGROUND = 11;
      public static int CALL_NOTIFICATION_BACKGROUND = 12;
      public static int CALL_TRANSFER_BACKGROUND = 13;
      public static int NOTIFICATION_BACKGROUND = 14;
      public static int WITH_BASE_COLOR = 15;
      public static int WITH_SECOND_BASE_COLOR = 16;

      /**
       * Lazy creation with a plain null check; the first call builds the instance and every later
       * call returns the same one.
       */
      public static Theme getInstance() {
        if (themeClass == null) {
          themeClass = new Theme();
        }
        return themeClass;
      }

      /**
       * Last CSS_TEMPLATE text built by the BASE_COLOR paths of applyTo(Scene) and applyTo(String,
       * Pane). Both remove stylesheet entries equal to it before building a new one, so this value
       * is shared between scenes and panes.
       */
      private String CURRENT_TEMPLATE = "";
      /**
       * The templates below are injected through setters; each must be set before a method formats
       * it, because String.format with a null format throws NullPointerException. Callers pass a
       * fixed number of values (CSS_TEMPLATE 2, CSS_VIRTUALIZED_SCROLL 5, CSS_SCROLL_PANE 7,
       * CSS_CONTEXT_MENU 5, both text area templates 8, CSS_KEY_TEMPLATE 3, CSS_PROGRESS_BAR 3,
       * CSS_NOTIFICATION_BACKGROUND 2, the rest 1), so a template may hold at most that many %s
       * placeholders.
       */
      private String CSS_TEMPLATE;
      private String CSS_SLIDER_BAR;
      private String CSS_PROGRESS_BAR;
      private String CSS_VIRTUALIZED_SCROLL;
      private String CSS_SCROLL_PANE;
      private String CSS_CONTEXT_MENU;
      private String CSS_ALERT_TEXT_AREA;
      private String CSS_TEXT_AREA;
      private String CSS_PROFILES_PANE;
      private String CSS_KEY_TEMPLATE;
      private String CSS_NOTIFICATION_BACKGROUND;

      /**
       * Plain assignments with no checks; a template changed after a node was styled affects only
       * later apply calls.
       */
      public void setCSS_TEMPLATE(String CSS_TEMPLATE) {
        this.CSS_TEMPLATE = CSS_TEMPLATE;
      }

      public void setCSS_SLIDER_BAR(String CSS_SLIDER_BAR) {
        this.CSS_SLIDER_BAR = CSS_SLIDER_BAR;
      }

      public void setCSS_PROGRESS_BAR(String CSS_PROGRESS_BAR) {
        this.CSS_PROGRESS_BAR = CSS_PROGRESS_BAR;
      }

      public void setCSS_VIRTUALIZED_SCROLL(String CSS_VIRTUALIZED_SCROLL) {
        this.CSS_VIRTUALIZED_SCROLL = CSS_VIRTUALIZED_SCROLL;
      }

      public void setCSS_SCROLL_PANE(String CSS_SCROLL_PANE) {
        this.CSS_SCROLL_PANE = CSS_SCROLL_PANE;
      }

      public void setCSS_CONTEXT_MENU(String CSS_CONTEXT_MENU) {
        this.CSS_CONTEXT_MENU = CSS_CONTEXT_MENU;
      }

      public void setCSS_ALERT_TEXT_AREA(String CSS_ALERT_TEXT_AREA) {
        this.CSS_ALERT_TEXT_AREA = CSS_ALERT_TEXT_AREA;
      }

      public void setCSS_TEXT_AREA(String CSS_TEXT_AREA) {
        this.CSS_TEXT_AREA = CSS_TEXT_AREA;
      }

      public void setCSS_PROFILES_PANE(String CSS_PROFILES_PANE) {
        this.CSS_PROFILES_PANE = CSS_PROFILES_PANE;
      }

      public void setCSS_KEY_TEMPLATE(String CSS_KEY_TEMPLATE) {
        this.CSS_KEY_TEMPLATE = CSS_KEY_TEMPLATE;
      }

      public void setCSS_NOTIFICATION_BACKGROUND(String CSS_NOTIFICATION_BACKGROUND) {
        this.CSS_NOTIFICATION_BACKGROUND = CSS_NOTIFICATION_BACKGROUND;
      }

      /**
       * Fixed templates: each %s is filled in order by formatedString, so a literal percent sign
       * inside one of them would have to be written as %%.
       */
      private final String CSS_LOGIN_LABELS_TEXT_FILL = "-fx-text-fill: %s;" +
        "-fx-font-family: \"Arial\";" +
        "-fx-font-size: 9pt;" +
        "-fx-line-height: 1.19;" +
        "-fx-background-color: transparent;";

      private final String CSS_CHAT_MESSAGES_TEXT_FILL = "-fx-text-fill: %s;" +
        "-fx-font-family: \"Arial\";" +
        "-fx-font-size: 11pt;" +
        "-fx-line-height: 1.19;" +
        "-fx-background-color: transparent;";


      private final String CSS_CHAT_HEADER_TEXT_FILL = "-fx-font-size: 9pt;-fx-line-height: 1.19;-fx-text-fill: %s;" +
        "-fx-font-family: \"Arial\";";

      private final String CSS_CHAT_PLAYER_TEXT_FILL = "-fx-text-fill: %s;" +
        "-fx-font-family: \"Arial\";" +
        "-fx-font-size: 9pt;" +
        "-fx-line-height: 1.19;" +
        "-fx-background-color: transparent;";

      private final String CSS_TAB_CELL_TEXT_FILL = "-fx-font-size: 11pt;" +
        "-fx-line-height: 1.19;" +
        "-fx-text-fill: %s;" +
        "-fx-font-family: \"Arial\";";


      private final String CSS_SUBJECTS_TEXT_FILL = "-fx-font-size: 11px;" +
        "-fx-line-height: 1.19;" +
        "-fx-text-fill: %s;" +
        "-fx-font-family: \"Arial\";";
      private final String CSS_TAB_SELECTED_CELL = "-fx-background-color: %s;" +
        "-fx-padding:2 2 2 2;" +
        "-fx-border-radius: 10 10 10 10;" +
        "-fx-background-radius: 10 10 10 10;";
      private final String CSS_TAB_CELL_DATE_TEXT_FILL = "-fx-font-size: 10pt;" +
        "-fx-line-height: 1.19;" +
        "-fx-text-fill: %s;" +
        "-fx-font-family: \"Arial\";";
      private final String CSS_TAB_TITLE_TEXT_FILL = "-fx-text-fill: %s;" +
        "-fx-font-size: 16px;" +
        "-fx-font-weight: bold;" +
        "-fx-font-family: \"Arial\";";

      /**
       * Two slots: background color first, then text fill, matching the argument order in both
       * CHAT_DATE_LABEL_STYLE branches.
       */
      private final String CSS_CALLS_DATE_TEXT_FILL = "-fx-background-color:%s; -fx-text-fill: %s;" +
        " -fx-font-family: \"Arial\";" +
        "-fx-font-size: 11px;" +
        "-fx-line-height: 1.19;" +
        "-fx-border-radius: 8 8 8 8;" +
        "-fx-background-radius: 8 8 8 8;";

      /**
       * Two slots: button background first, then the text color taken from LOGIN_BUTTON_TEXT_FILL.
       */
      private final String CSS_LOGIN_BUTTON = "-fx-background-color:%s;-fx-text-fill: %s;" +
        "-fx-border-radius: 16;" +
        "-fx-background-radius: 16;" +
        "-fx-background-insets: 0,1,2,3,0;" +
        "-fx-font-family: \"Arial\";" +
        "-fx-font-size: 14px;";


      /**
       * Single slot for the text color; the prompt color, padding and transparent border stay the
       * same in every theme.
       */
      private final String CSS_TEXT_FILL_TEMPLATE = "-fx-text-fill:%s;" +
        "-fx-prompt-text-fill: #989898;" +
        "-fx-padding:  0;" +
        "-fx-border-insets:  0;" +
        "-fx-background-insets: 0;" +
        "-fx-background-color:transparent;" +
        "-fx-border-width: 0 0 0 0;" +
        "-fx-border-color: transparent;";

      private final String CSS_BACKGROUND_TEMPLATE = "-fx-background-color:%s;";

      private final String CSS_PROGRESS_TEMPLATE = "-fx-progress-color:%s;";

      private final String CSS_POPUP_WINDOWS = "-fx-background-color:%s;" +
        "-fx-border-radius: 13 13 13 13;" +
        "-fx-background-radius: 13 13 13 13;" +
        "-fx-background-insets: 4 4 4 4;" +
        "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.23), 8, 0, 0, 8);";

      private final String CSS_CHAT_TOP_AND_BOTTOM = "-fx-background-color: %s;" +
        "-fx-border-radius: 13 13 13 13;" +
        "-fx-background-radius: 13 13 13 13;";

      /**
       * applyRoundedBackgroundTo passes the same color to both slots, giving background layers
       * transparent, color, transparent, color.
       */
      private final String CSS_ROUNDED_PANE_BACKGROUND = "-fx-text-box-border: transparent;" +
        "-fx-border-radius: 13;" +
        "-fx-background-radius: 13;" +
        "-fx-padding: 0;" +
        "-fx-background-insets: 0;" +
        "-fx-background-color: transparent, %s, transparent, %s;";

      private final String CSS_CALL_PANE_BACKGROUND = "-fx-background-color: %s;" +
        "-fx-border-radius: 8 8 8 8;" +
        "-fx-background-radius: 8 8 8 8;";

      private final String CSS_CALL_NOTIFICATION_BACKGROUND = "-fx-background-color:%s;" +
        "-fx-border-radius: 8 8 8 8;" +
        "-fx-background-radius: 8 8 8 8;" +
        "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);";


      private final String CSS_CHAT_REPLY_MESSAGE_BACKGROUND = "-fx-background-color: %s;" +
        "-fx-padding: 0;" +
        "-fx-background-insets: 0;" +
        "-fx-border-radius: 0 10 10 10;" +
        "-fx-background-radius: 0 10 10 10";


      /**
       * Starts as LIGHT. It is exposed as a property so other code can observe it, but nothing in
       * this class restyles nodes when it changes; the apply methods read it only when called.
       */
      private final ObjectProperty<ThemeType> theme = new SimpleObjectProperty<>(ThemeType.LIGHT);

      public ThemeType getTheme() {
        return theme.get();
      }

      public ObjectProperty<ThemeType> themeProperty() {
        return theme;
      }

      /**
       * Only sets the property and returns the singleton for chaining; nodes already styled keep
       * their old colors until an apply method runs again.
       */
      public Theme setTheme(ThemeType theme) {
        this.theme.set(theme);

        return themeClass;
      }

      /**
       * Example: if BASE_COLOR resolves to #ffffff, CSS_TEMPLATE is formatted with "#ffffff"
       * twice, and the result is both remembered in CURRENT_TEMPLATE and appended to the scene.
       */
      public void applyTo(Scene scene) {
        // Drops any stylesheet entry equal to the previous template text before the new one is
        // appended.
        scene.getStylesheets().removeAll(CURRENT_TEMPLATE);
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
        CURRENT_TEMPLATE = formatedString(CSS_TEMPLATE, color, color);
        addStylesheets(scene, CURRENT_TEMPLATE);
      }

      /**
       * Only POPUP_WINDOWS_BACKGROUND and CALL_NOTIFICATION_STYLE are handled; any other key
       * leaves the scene untouched. Both branches clear every stylesheet on the scene and fill
       * CSS_TEMPLATE with that key's color instead of BASE_COLOR, without updating
       * CURRENT_TEMPLATE.
       */
      public void applyTo(String key, Scene scene) {
        if (key.equals(Constants.POPUP_WINDOWS_BACKGROUND)) {
          scene.getStylesheets().clear();
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          String css = formatedString(CSS_TEMPLATE, color, color);
          addStylesheets(scene, css);
        } else if (key.equals(Constants.CALL_NOTIFICATION_STYLE)) {
          scene.getStylesheets().clear();
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          String css = formatedString(CSS_TEMPLATE, color, color);
          addStylesheets(scene, css);
        }
      }

      /**
       * Appends to the pane's stylesheets without clearing them, so each call adds another entry.
       */
      public void applyProfilesPaneTo(Pane pane) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.PROFILES_PANE_BACKGROUND);
        String css = formatedString(CSS_PROFILES_PANE, color);
        addStylesheets(pane, css);
      }

      public void applyTabCellTo(Pane pane, boolean isSelected) {
        applyTabCellTo(pane, isSelected, true);
      }

      /**
       * Unselected cells get a transparent background; selected ones use TABS_SELECTED_CELL for
       * tab lists or CONTACT_SELECTED_CELL otherwise. setStyle replaces the whole inline style, so
       * toggling selection swaps the style rather than stacking it. The two-argument form passes
       * isTabsCell as true.
       */
      public void applyTabCellTo(Pane pane, boolean isSelected, boolean isTabsCell) {
        String color = isSelected ? ClientSingleton.getInstance().
          getStyleValue(getTheme(), isTabsCell ? Constants.TABS_SELECTED_CELL : Constants.CONTACT_SELECTED_CELL)
          : "transparent";
        String css = formatedString(CSS_TAB_SELECTED_CELL, color);
        pane.setStyle(css);
      }

      /**
       * Unlike applyTabCellTo, the selected color is hard-coded per theme (#1e1e1e dark, #424242
       * light) instead of looked up.
       */
      public void applyTabTo(Pane pane, boolean isSelected) {
        String color = isSelected ? isDarkTheme() ? "#1e1e1e" : "#424242" : "transparent";
        String css = formatedString(CSS_TAB_SELECTED_CELL, color);
        pane.setStyle(css);
      }

      /**
       * The caller supplies the color, which fills the single slot of the reply template; nothing
       * is looked up.
       */
      public void applyReplyMessageTo(Pane pane, String color) {
        String css = formatedString(CSS_CHAT_REPLY_MESSAGE_BACKGROUND, color);
        pane.setStyle(css);
      }

      /**
       * Slot order is the caller's color three times, then CHAT_REPLY_MESSAGE_TEXT_FILL, then
       * TAB_CELL_TEXT_FILL. The scroll branch of applyTo(String, Pane) uses TAB_CELL_TEXT_FILL in
       * both text slots instead. This method appends without clearing earlier stylesheets.
       */
      public void applyReplyMessageScrollTo(Pane pane, String color) {
        String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_REPLY_MESSAGE_TEXT_FILL);
        String color2 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
        String css = formatedString(CSS_VIRTUALIZED_SCROLL, color, color, color1, color, color2);
        addStylesheets(pane, css);
      }


      /**
       * Branches by key: some keys replace the inline style with setStyle, others append to the
       * stylesheet list, and only the virtualized scroll branch clears the list first. The final
       * branch takes every key not named above.
       */
      public void applyTo(String key, Pane pane) {
        if (key.equals(Constants.BASE_COLOR)) {
          // Same steps as applyTo(Scene) and the same CURRENT_TEMPLATE, so a pane styled after a
          // scene loses any entry equal to the scene's template text.
          pane.getStylesheets().removeAll(CURRENT_TEMPLATE);
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
          CURRENT_TEMPLATE = formatedString(CSS_TEMPLATE, color, color);
          addStylesheets(pane, CURRENT_TEMPLATE);
        } else if (key.equals(Constants.CONTEXT_MENU)) {
          String css = getContextMenuClass();
          addStylesheets(pane, css);
        } else if (key.equals(Constants.POPUP_WINDOWS_BACKGROUND) || key.equals(Constants.LOGIN_BACKGROUND_STYLE)) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          String css = formatedString(CSS_POPUP_WINDOWS, color);
          pane.setStyle(css);
        } else if (key.equals(Constants.TABS_VIRTUALIZED_SCROLL) || key.equals(Constants.PROFILE_VIRTUALIZED_SCROLL)
          || key.equals(Constants.REPLY_VIRTUALIZED_SCROLL)) {
          // Cleared first so repeated calls leave one scroll stylesheet. The background comes from
          // BASE_COLOR, SECOND_BASE_COLOR or CHAT_REPLY_MESSAGE_BACKGROUND depending on the key,
          // and the five slots are background, background, text, background, text.
          pane.getStylesheets().clear();
          String color = "";
          if (key.equals(Constants.TABS_VIRTUALIZED_SCROLL)) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
          } else if (key.equals(Constants.PROFILE_VIRTUALIZED_SCROLL)) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.SECOND_BASE_COLOR);
          } else {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_REPLY_MESSAGE_BACKGROUND);
          }
          String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
          String css = formatedString(CSS_VIRTUALIZED_SCROLL, color, color, color1, color, color1);
          addStylesheets(pane, css);
        } else if (key.equals(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND)) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          String css = formatedString(CSS_CHAT_TOP_AND_BOTTOM, color);
          pane.setStyle(css);
        } else if (key.equals(Constants.CHAT_REPLY_MESSAGE_BACKGROUND)) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          String css = formatedString(CSS_CHAT_REPLY_MESSAGE_BACKGROUND, color);
          pane.setStyle(css);
        } else if (key.equals(Constants.TABS_SEARCH_BACKGROUND) || key.equals(Constants.SELECTED_LINE_STYLE)) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          String css = formatedString(CSS_BACKGROUND_TEMPLATE, color);
          pane.setStyle(css);
        } else {
          // The key itself fills the first slot and is also added to the pane's style classes; the
          // key's color fills the other two. For example, key "x" with color "#123456" gives
          // format(CSS_KEY_TEMPLATE, "x", "#123456", "#123456").
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          String css = formatedString(CSS_KEY_TEMPLATE, key, color, color);
          addStylesheets(pane, css);
          pane.getStyleClass().add(key);
        }
      }

      private String getContextMenuClass() {
        return getContextMenuClass(false);
      }

      /**
       * The background comes from BASE_COLOR when isBaseColor is true and from SECOND_BASE_COLOR
       * otherwise; the no-argument form always uses SECOND_BASE_COLOR.
       */
      private String getContextMenuClass(boolean isBaseColor) {
        String color = ClientSingleton.getInstance().
          getStyleValue(getTheme(), isBaseColor ? Constants.BASE_COLOR : Constants.SECOND_BASE_COLOR);
        String color1 = ClientSingleton.getInstance().
          getStyleValue(getTheme(), Constants.TABS_TITLE_TEXT_FILL);


        // This fixed per-theme color fills the last two slots; the five slots are background,
        // title text twice, then this color twice.
        String color2 = isDarkTheme() ? "#595959" : "#d9e0ef";
        return formatedString(CSS_CONTEXT_MENU, color, color1, color1, color2, color2);
      }


      /**
       * Only CONTEXT_MENU does anything; unlike the two-argument applyTo, it clears the pane's
       * stylesheets before adding the menu CSS.
       */
      public void applyTo(String key, Pane pane, boolean isBaseColor) {
        String css = "";
        if (key.equals(Constants.CONTEXT_MENU)) {
          pane.getStylesheets().clear();
          css = getContextMenuClass(isBaseColor);
          addStylesheets(pane, css);
        }
      }

      /**
       * Passes null so the color is looked up from the key itself.
       */
      public void applyTo(String key, Control control) {
        applyTo(key, control, null);
      }

      /**
       * A caller's color is used only by CALLS_PANES_AND_SEARCH_TEXT_FILL, the two scroll pane
       * styles and the default branch. TAB_CELL_TEXT_FILL, PROGRESS_BAR_STYLE and SLIDER_BAR_STYLE
       * overwrite it with their own lookup, and CONTEXT_MENU ignores it.
       */
      public void applyTo(String key, Control control, String color) {
        String css = "";
        if (color == null) {
          color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
        }
        if (key.equals(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL)) {
          css = formatedString(CSS_TEXT_FILL_TEMPLATE, color);
          control.setStyle(css);
        } else if (key.equals(Constants.TAB_CELL_TEXT_FILL)) {
          color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
          css = formatedString(CSS_TEXT_FILL_TEMPLATE, color);
          control.setStyle(css);
        } else if (key.equals(Constants.SCROLL_PANE_STYLE) || key.equals(Constants.SCROLL_PANE_SECOND_STYLE)) {
          if (color == null) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(),
              key.equals(Constants.SCROLL_PANE_STYLE) ? Constants.BASE_COLOR : Constants.PROFILES_PANE_BACKGROUND);
          }
          String color2 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
          // Seven slots in the order background, text, background, text, background, background,
          // background, with the text color from TAB_CELL_TEXT_FILL.
          css = formatedString(CSS_SCROLL_PANE, color, color2, color, color2, color, color, color);
          addStylesheets(control, css);
        } else if (key.equals(Constants.CONTEXT_MENU)) {

          css = getContextMenuClass();
          addStylesheets(control, css);

        } else if (key.equals(Constants.PROGRESS_BAR_STYLE)) {
          // Both bar styles take their color from PROGRESS_INDICATOR_STYLE rather than their own
          // key; the progress bar template gets it three times, the slider template once.
          color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.PROGRESS_INDICATOR_STYLE);
          css = formatedString(CSS_PROGRESS_BAR, color, color, color);
          addStylesheets(control, css);
        } else if (key.equals(Constants.SLIDER_BAR_STYLE)) {
          color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.PROGRESS_INDICATOR_STYLE);
          css = formatedString(CSS_SLIDER_BAR, color);
          addStylesheets(control, css);
        } else {
          // Any other key becomes an inline style: a progress color for PROGRESS_INDICATOR_STYLE
          // and a background color for everything else, replacing the control's previous inline
          // style.
          if (key.equals(Constants.PROGRESS_INDICATOR_STYLE)) {
            css = formatedString(CSS_PROGRESS_TEMPLATE, color);
          } else {
            css = formatedString(CSS_BACKGROUND_TEMPLATE, color);
          }
          control.setStyle(css);
        }
      }


      /**
       * CONTEXT_MENU adds the menu stylesheet; for every other key the looked-up color goes to the
       * button's setBackgroundColor instead of into CSS.
       */
      public void applyTo(String key, ImageButton imageButton) {
        if (key.equals(Constants.CONTEXT_MENU)) {
          String css = getContextMenuClass();
          addStylesheets(imageButton, css);
        } else {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          imageButton.setBackgroundColor(color);

        }
      }

      /**
       * WITHOUT_EXTRA_COLOR keeps the color looked up for the key.
       */
      public void applyTo(String key, Labeled labeled) {
        applyTo(key, labeled, WITHOUT_EXTRA_COLOR);
      }

      /**
       * Only CHAT_DATE_LABEL_STYLE builds CSS, with the given color as background and
       * CHAT_DATE_LABEL_TEXT_FILL as text. For any other key css keeps its initial value and
       * setStyle still runs, replacing the label's previous inline style.
       */
      public void applyTo(String key, Labeled labeled, String color) {
        String css = "";

        if (key.equals(Constants.CHAT_DATE_LABEL_STYLE)) {
          String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_DATE_LABEL_TEXT_FILL);
          css = formatedString(CSS_CALLS_DATE_TEXT_FILL, color, color1);
        }
        labeled.setStyle(css);
      }

      /**
       * extraColor swaps the looked-up color for white or red, but not every branch keeps the
       * swap; values other than WHITE_EXTRA_COLOR and RED_EXTRA_COLOR keep the key's color.
       */
      public void applyTo(String key, Labeled labeled, int extraColor) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
        if (extraColor == WHITE_EXTRA_COLOR) {
          color = "#ffffff";
        } else if (extraColor == RED_EXTRA_COLOR) {
          color = "#e65d5d";
        }
        String css = "";
        if (key.equals(Constants.TAB_CELL_TEXT_FILL)) {
          css = formatedString(CSS_TAB_CELL_TEXT_FILL, color);
        } else if (key.equals(Constants.CHAT_CELL_HEADER_TEXT_FILL)) {
          css = formatedString(CSS_CHAT_HEADER_TEXT_FILL, color);
        } else if (key.equals(Constants.TAB_CELL_DATE_TEXT_FILL)) {
          // Any extraColor other than WITHOUT_EXTRA_COLOR switches the lookup to
          // TAB_CELL_TEXT_FILL instead of applying white or red. Example: RED_EXTRA_COLOR (1)
          // yields the TAB_CELL_TEXT_FILL color, not #e65d5d.
          color = ClientSingleton.getInstance().getStyleValue(getTheme(),
            extraColor == WITHOUT_EXTRA_COLOR ? key : Constants.TAB_CELL_TEXT_FILL);
          css = formatedString(CSS_TAB_CELL_DATE_TEXT_FILL, color);
        } else if (key.equals(Constants.TABS_TITLE_TEXT_FILL)) {
          css = formatedString(CSS_TAB_TITLE_TEXT_FILL, color);
        } else if (key.equals(Constants.CHAT_DATE_LABEL_STYLE)) {
          String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_DATE_LABEL_TEXT_FILL);
          css = formatedString(CSS_CALLS_DATE_TEXT_FILL, color, color1);
        } else if (key.equals(Constants.LOGIN_LABEL_TEXT_FILL)) {
          css = formatedString(CSS_LOGIN_LABELS_TEXT_FILL, color);
        } else if (key.equals(Constants.LOGIN_BUTTON_BACKGROUND_STYLE)) {
          String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.LOGIN_BUTTON_TEXT_FILL);
          css = formatedString(CSS_LOGIN_BUTTON, color, color1);
        } else if (key.equals(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL)) {
          css = formatedString(CSS_TEXT_FILL_TEMPLATE, color);
        }else if (key.equals(Constants.CHAT_MESSAGE_TEXT_FILL)) {
          // Both chat text keys always use TAB_CELL_TEXT_FILL, so extraColor has no effect on
          // them.
          color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
          css = formatedString(CSS_CHAT_MESSAGES_TEXT_FILL, color);
        } else if (key.equals(Constants.CHAT_PLAYER_TEXT_FIELD)) {
          color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
          css = formatedString(CSS_CHAT_PLAYER_TEXT_FILL, color);
        } else if (key.equals(Constants.SUBJECT_TEXT_FILL)) {
          // The white and red overrides are kept here; any other value looks the key up again.
          if (extraColor != WHITE_EXTRA_COLOR && extraColor != RED_EXTRA_COLOR) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
          }
          css = formatedString(CSS_SUBJECTS_TEXT_FILL, color);
        } else {
          // Unlisted keys get the color as a background, not as a text fill.
          css = formatedString(CSS_BACKGROUND_TEMPLATE, color);
        }
        labeled.setStyle(css);
      }

      /**
       * Text fill defaults to TAB_CELL_TEXT_FILL for every type, and only COMMENT_TEXT_AREA
       * replaces it. Alert areas use their own template with the POPUP_WINDOWS_BACKGROUND color;
       * the other types choose a background by type and share CSS_TEXT_AREA.
       */
      public void applyTextAreaTo(int themeTextAreaType, TextArea textArea) {
        String color = "";
        String textFill = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
        String css = "";
        if (themeTextAreaType == ALERT_TEXT_AREA) {
          color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.POPUP_WINDOWS_BACKGROUND);
          // Eight slots: text, background six times, text.
          css = formatedString(CSS_ALERT_TEXT_AREA, textFill, color, color, color, color, color, color, textFill);
        } else {
          if (themeTextAreaType == INCOMING_TEXT_AREA) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_INCOMING_MESSAGE_BACKGROUND);
          } else if (themeTextAreaType == OUTGOING_TEXT_AREA) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_OUTGOING_MESSAGE_BACKGROUND);
          }  else if (themeTextAreaType == REPLY_TEXT_AREA) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_REPLY_MESSAGE_BACKGROUND);
          }  else if (themeTextAreaType == COMMENT_TEXT_AREA) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_COMMENT_MESSAGE_BACKGROUND);
            textFill = getCommentTextFill(true);
          } else if (themeTextAreaType == WHITE_TEXT_AREA) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
          } else if (themeTextAreaType == PROFILE_TEXT_AREA) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.SECOND_BASE_COLOR);
          }
          // Eight slots: text, background four times, text, then background twice.
          css = formatedString(CSS_TEXT_AREA, textFill, color, color, color, color, textFill, color, color);
        }
        // Clearing first keeps one theme stylesheet on the text area however often it is restyled.
        textArea.getStylesheets().clear();
        addStylesheets(textArea, css);
      }

      /**
       * Call line, chat line and hold modes share the small rounded template; the notification
       * mode and the final branch use the shadowed template. Example: CALL_TRANSFER_BACKGROUND
       * (13), and any unlisted value, lands in the final branch with CALL_TRANSFER_STYLE.
       */
      public void applyCallPaneTo(int mode, Pane pane) {
        String css = "";
        if (mode == CALL_LINE_BACKGROUND) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_LINE_STYLE);
          css = formatedString(CSS_CALL_PANE_BACKGROUND, color);
        } else if (mode == CALL_CHAT_LINE_BACKGROUND) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_CHAT_LINE_STYLE);
          css = formatedString(CSS_CALL_PANE_BACKGROUND, color);
        } else if (mode == CALL_PANE_HOLD_BACKGROUND) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_HOLD_STYLE);
          css = formatedString(CSS_CALL_PANE_BACKGROUND, color);
        } else if (mode == CALL_NOTIFICATION_BACKGROUND) {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_NOTIFICATION_STYLE);
          css = formatedString(CSS_CALL_NOTIFICATION_BACKGROUND, color);
        } else {
          String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_TRANSFER_STYLE);
          css = formatedString(CSS_CALL_NOTIFICATION_BACKGROUND, color);
        }
        pane.setStyle(css);
      }

      /**
       * Two slots: the NOTIFICATION_STYLE background and the text color from
       * MyStyledTextArea.getFontColor(). Stylesheets are cleared first, and the pane gets the
       * "root" style class so rules written for .root in that CSS match it.
       */
      public void applyNotificationPaneTo(Pane pane) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.NOTIFICATION_STYLE);
        String css = formatedString(CSS_NOTIFICATION_BACKGROUND, color, MyStyledTextArea.getFontColor());
        pane.getStylesheets().clear();
        addStylesheets(pane, css);
        pane.getStyleClass().add("root");
      }

      /**
       * Unlike the other methods, this one calls getStyleValue without passing the current theme;
       * both slots get the same color.
       */
      public void applyRoundedBackgroundTo(int colorMode, Pane pane) {
        String color = "";
        if (colorMode == WITH_BASE_COLOR) {
          color = ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR);
        } else if (colorMode == WITH_SECOND_BASE_COLOR) {
          color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        }
        pane.setStyle(formatedString(CSS_ROUNDED_PANE_BACKGROUND, color, color));
      }

      /**
       * Comment text uses a fixed per-theme color (#1e1e1e dark, #252b40 light); otherwise the
       * color comes from MyStyledTextArea.getFontColor().
       */
      public String getCommentTextFill(boolean isComment) {
        String color;
        if (isComment) {
          color = getInstance().isDarkTheme() ? "#1e1e1e" : "#252b40";
        } else {
          color = MyStyledTextArea.getFontColor();
        }
        return color;
      }

      /**
       * The cast makes each string its own format argument, filling %s placeholders from left to
       * right. Example: CSS_BACKGROUND_TEMPLATE with "#ffffff" gives
       * "-fx-background-color:#ffffff;". Extra values are ignored, and too few throw
       * MissingFormatArgumentException.
       */
      public String formatedString(String target, String... values) {
        return String.format(target, (Object[]) values);
      }


      // Adds the CSS directly, or via a temporary file on Java 11
      public void addStylesheets(Scene scene, String css) {
        if (!ClientSingleton.getInstance().isJavaVersion11()) {
          // On this path the CSS text itself becomes the stylesheet entry, which is what the
          // removeAll(CURRENT_TEMPLATE) calls in applyTo compare against.
          scene.getStylesheets().add(css);
        } else {
          // This path adds a file URL, so the entry no longer equals the CSS text.
          writeTmpCss(scene, css);
        }
      }

      public void addStylesheets(Pane pane, String css) {
        if (!ClientSingleton.getInstance().isJavaVersion11()) {
          pane.getStylesheets().add(css);
        } else {
          writeTmpCss(pane, css);
        }
      }

      public void addStylesheets(Control control, String css) {
        if (!ClientSingleton.getInstance().isJavaVersion11()) {
          control.getStylesheets().add(css);
        } else {
          writeTmpCss(control, css);
        }
      }

      /**
       * Each call writes a new temp file through getPath and appends its file: URL as the
       * stylesheet. On IOException the stack trace is printed and the node's stylesheets stay
       * unchanged, because getPath fails before the list is touched.
       */
      private void writeTmpCss(Scene previewPane, String css) {
        try {
          Path cssPath = getPath(css);

          previewPane.getStylesheets().removeIf(path -> path.startsWith("fx-theme-"));
          previewPane.getStylesheets().add(cssPath.toUri().toURL().toExternalForm());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      /**
       * Same steps as the Scene version, applied to a Pane.
       */
      private void writeTmpCss(Pane previewPane, String css) {
        try {
          Path cssPath = getPath(css);

          previewPane.getStylesheets().removeIf(path -> path.startsWith("fx-theme-"));
          previewPane.getStylesheets().add(cssPath.toUri().toURL().toExternalForm());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      /**
       * Same steps as the Scene version, applied to a Control.
       */
      private void writeTmpCss(Control previewPane, String css) {
        try {
          Path cssPath = getPath(css);

          previewPane.getStylesheets().removeIf(path -> path.startsWith("fx-theme-"));
          previewPane.getStylesheets().add(cssPath.toUri().toURL().toExternalForm());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      /**
       * Files.createTempFile makes a uniquely named file in the default temporary directory and
       * writeString stores the CSS as UTF-8. deleteOnExit removes the file when the JVM exits
       * normally, so one file per call remains on disk until then.
       */
      private static Path getPath(String css) throws IOException {
        Path cssPath = Files.createTempFile("fx-theme-", ".css");
        Files.writeString(cssPath, css);
        cssPath.toFile().deleteOnExit();
        return cssPath;
      }

    }
