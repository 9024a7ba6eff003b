/*
 * Loads the client's branding and theme settings at startup and serves CSS style values for the
 * light or dark theme. initValues drives the sequence: it seeds default style values, reads a
 * bundled base resource for the app name, launcher name and theme, and lets a per-user theme file
 * under the home directory override the theme. It falls back to light when JarResources reports no
 * dark theme, loads CSS snippets into Theme, and parses both background stylesheets into separate
 * light and dark maps. Style lookups check the active theme's map first and then the defaults, and
 * static logging helpers prefix each message with tag, thread name and VERSION.
 */
package net.calrora.client.connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.css.CssParser;
import javafx.css.Selector;
import javafx.css.Stylesheet;
import javafx.css.converter.BooleanConverter;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import net.calrora.client.annotations.Version;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.resources.JarResources;
import net.calrora.client.constants.Constants;

import smile.util.ResourceStore;

public class ClientSingletonUtil {

	/**
	 * Replaced by app_name from the base resource, or from a background stylesheet when no base
	 * resource was read; it also names the per-user settings directory, so "Voipapp" gives
	 * ".voipapp".
	 */
	private String packageName = "Voipapp";

	/**
	 * Static, so every instance shares one launcher name; both readers lowercase the value before
	 * storing it.
	 */
	protected static String startExeName = "voipapp";

	/**
	 * Overwritten by the Version annotation's app_domain at the end of initValues.
	 */
	protected String DefaultSipDomain = ".voipapp.example";

	private final String themeFileName = "theme";

	private final String resourceBaseFileName = "/res_base";
	private final String themeLightFileName = "/backgrounds.css";
	private final String themeDarkFileName = "/dark/backgrounds.css";

	/**
	 * Stays null until initValues reads the Version annotation, so log lines written before that
	 * show "null" in this slot.
	 */
	public static String VERSION;

	/**
	 * Fallback value per style key, filled by initDefaultValues; the light and dark maps below
	 * hold values parsed from the stylesheets and take precedence for their theme.
	 */
	private final Map<String, String> defaultStyleValues = new HashMap<>();
	private final Map<String, String> lightStyleValues = new HashMap<>();
	private final Map<String, String> darkStyleValues = new HashMap<>();
	private String javaVersion;

	/**
	 * Depends on javaVersion, which is only assigned part-way through initValues, so this must not
	 * be called before that point.
	 */
	public boolean isJavaVersion11() {
		return javaVersion.startsWith("11");
	}

	public String getCSSResourcesFileName() {
		return Theme.getInstance().isDarkTheme() ? themeDarkFileName : themeLightFileName;
	}

	/**
	 * Reads the bundled base resource as key=value lines and strips each prefix, so
	 * "start_name=VoipApp" stores "voipapp". Returns true only if at least one line was read; a
	 * missing resource makes the reader constructor throw, which is caught and reported as false.
	 */
	private boolean readBaseFile() {

		boolean hasBaseFile = false;

		try (InputStream inputStream = ClientSingleton.class.getResourceAsStream(resourceBaseFileName);
				InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(streamReader)) {
			String line;
			while ((line = reader.readLine()) != null) {

				// Keys are tested in order with contains, so a line holding both app_name and
				// theme is handled as app_name only.
				if (line.contains("app_name")) {

					packageName = line.replace("app_name=", "");

				} else if (line.contains("start_name")) {

					startExeName = line.replace("start_name=", "").toLowerCase();

				} else if (line.contains("theme")) {
					String theme = line.replace("theme=", "").toLowerCase();
					// Any value containing "dark" selects DARK; every other value, including an
					// empty one, selects LIGHT.
					Theme.getInstance().setTheme(theme.contains("dark") ? Theme.ThemeType.DARK : Theme.ThemeType.LIGHT);

					toLog(getClass().getSimpleName(),
							System.currentTimeMillis() + " ClientSingleton create constructor base theme="
									+ Theme.getInstance().getTheme());
				}

				if (!hasBaseFile) {

					hasBaseFile = true;

				}

			}

		} catch (Exception e) {

			hasBaseFile = false;

		}

		return hasBaseFile;
	}

	/**
	 * Runs the whole startup sequence; the order matters because later steps read state that
	 * earlier ones set.
	 */
	public void initValues() {

		// Must run first: besides seeding defaults it resets the theme to LIGHT, which the base
		// resource and the user file may then override.
		initDefaultValues();

		boolean hasBaseFile = readBaseFile();

		toLog(getClass().getSimpleName(), System.currentTimeMillis()
				+ " ClientSingleton create constructor check hasBaseFile=" + hasBaseFile);

		String themeMode = getThemeMode();

		toLog(getClass().getSimpleName(), System.currentTimeMillis()
				+ " ClientSingleton create constructor check themeMode=" + themeMode);

		// Null means the user file was missing or empty, so the theme from the base resource
		// stands. A saved line "theme:dark" is unchanged by the "theme=" replace but still
		// contains "dark", so it selects DARK.
		if (themeMode != null) {
			Theme.getInstance().setTheme(themeMode.contains("dark") ? Theme.ThemeType.DARK : Theme.ThemeType.LIGHT);

		}

		toLog(getClass().getSimpleName(), System.currentTimeMillis()
				+ " ClientSingleton create constructor current theme=" + Theme.getInstance().getTheme());

		if (Theme.getInstance().isDarkTheme()) {

			toLog(getClass().getSimpleName(), System.currentTimeMillis()
					+ " ClientSingleton create constructor check isHasDarkTheme");

			boolean isHasDarkTheme = JarResources.getInstance().isHasDarkTheme();

			toLog(getClass().getSimpleName(), System.currentTimeMillis()
					+ " ClientSingleton create constructor isHasDarkTheme=" + isHasDarkTheme);

			// When JarResources reports no dark theme, a dark request from either source falls
			// back to light.
			if (!isHasDarkTheme) {

				Theme.getInstance().setTheme(Theme.ThemeType.LIGHT);

			}

		}

		// Must be assigned before readCssFiles, because readResourcesCss calls isJavaVersion11.
		javaVersion = System.getProperty("java.version");

		toLog(getClass().getSimpleName(),
				System.currentTimeMillis() + " ClientSingleton create constructor javaVersion=" + javaVersion);

		readCssFiles();

		// Both stylesheets are parsed whatever the active theme, so lookups can answer for either
		// theme later; hasBaseFile tells them whether to also take app_name and start_name.
		readBackgroundCSS(themeLightFileName, hasBaseFile);

		readBackgroundCSS(themeDarkFileName, hasBaseFile);

		Version version = ClientSingleton.class.getAnnotation(Version.class);

		VERSION = version.currentVersion();

		DefaultSipDomain = version.app_domain();

	}

	/**
	 * Loads each named snippet from the /css resource folder and passes it to the matching Theme
	 * setter; a snippet that fails to load is passed on as whatever was read, possibly an empty
	 * string.
	 */
	private void readCssFiles() {
		ClientSingleton.toLog(getClass().getSimpleName(), "init css: start");

		Theme.getInstance().setCSS_TEMPLATE(readResourcesCss("css_template"));

		Theme.getInstance().setCSS_SLIDER_BAR(readResourcesCss("css_slider_bar"));

		Theme.getInstance().setCSS_PROGRESS_BAR(readResourcesCss("css_progress_bar"));

		Theme.getInstance().setCSS_VIRTUALIZED_SCROLL(readResourcesCss("css_virtualized_scrollbar"));

		Theme.getInstance().setCSS_SCROLL_PANE(readResourcesCss("css_scroll_pane"));

		Theme.getInstance().setCSS_CONTEXT_MENU(readResourcesCss("css_context_menu"));

		Theme.getInstance().setCSS_ALERT_TEXT_AREA(readResourcesCss("css_alert_text_area"));

		Theme.getInstance().setCSS_TEXT_AREA(readResourcesCss("css_text_area"));

		Theme.getInstance().setCSS_PROFILES_PANE(readResourcesCss("css_profile_pane"));

		Theme.getInstance().setCSS_KEY_TEMPLATE(readResourcesCss("css_key_template"));

		Theme.getInstance().setCSS_NOTIFICATION_BACKGROUND(readResourcesCss("css_notification_background"));

		ClientSingleton.toLog(getClass().getSimpleName(), "init css: done");

	}

	/**
	 * Reads /css/<name> line by line, ending each line with a newline, and returns the trimmed
	 * text. Errors are printed and the partial buffer is still returned.
	 */
	private String readResourcesCss(String str) {
		str = "/css/" + str;
		ClientSingleton.toLog(getClass().getSimpleName(), "fileName " + str);
		StringBuilder buffer = new StringBuilder();
		try (InputStream inputStream = ClientSingleton.class.getResourceAsStream(str);
				InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(streamReader)) {
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append("\n");
			}

			// On Java 11 the first 14 characters, the length of "data:text/css,", are removed from
			// the start of the text before trimming.
			if (isJavaVersion11()) {
				buffer.delete(0, "data:text/css,".length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer.toString().trim();
	}

	/**
	 * Parses one background stylesheet and stores one string per selector key in the dark map when
	 * name equals the dark file path, otherwise in the light map.
	 */
	private void readBackgroundCSS(String name, boolean hasBaseFile) {

		StringBuilder sb = null;

		// sb is only created after the resource opens, so a missing resource leaves it null and
		// nothing is parsed.
		try (InputStream inputStream = ClientSingleton.class.getResourceAsStream(name);
				InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(streamReader)) {

			sb = new StringBuilder();

			String line;

			while ((line = reader.readLine()) != null) {

				// Lines are joined without any separator.
				sb.append(line);

				// When the base resource was read, these keys come from it alone.
				if (!hasBaseFile) {

					if (line.contains("app_name")) {

						packageName = line.replace("app_name=", "");

					} else if (line.contains("start_name")) {

						startExeName = line.replace("start_name=", "").toLowerCase();

					}

				}

			}

		} catch (Exception e) {

		}

		if (sb != null) {

			boolean isDarkTheme = name.equals(themeDarkFileName);

			CssParser cssParser = new CssParser();

			// Only text up to and including the last "}" is parsed; with no "}", lastIndexOf gives
			// -1 and an empty string is parsed.
			Stylesheet parse = cssParser.parse(sb.substring(0, sb.lastIndexOf("}") + 1));

			parse.getRules().forEach(rule -> {

				if (!rule.getSelectors().isEmpty()) {

					new ArrayList<>();

					// Only a rule's first selector names its entry; "*." is removed from its text
					// to form the key.
					Selector selector = rule.getSelectors().get(0);

					String name2 = selector.toString().replace("*.", "");

					// Every kept declaration of a rule writes to the same key, so the last one
					// wins.
					rule.getDeclarations().forEach(declaration -> {

						StringBuffer buffer = new StringBuffer();

						String parsedValue = declaration.getParsedValue().toString();

						Object value = null;

						// Booleans are converted directly; the other two branches cut a colour out
						// of the parsed value's text form, and a declaration matching none of the
						// three is skipped.
						if (declaration.getParsedValue().getConverter() instanceof BooleanConverter) {

							value = BooleanConverter.getInstance().convert(declaration.getParsedValue(), null);

						} else if (parsedValue.contains("SequenceConverter")) {

							// Removes backslash-newline pairs and the sequence wrapper before
							// searching for the first <value> tag.
							parsedValue = parsedValue.replace("\\\n", "").replace("<Value><value values=", "");

							String startValueTag = "<value>";

							parsedValue = parsedValue.substring(parsedValue.indexOf(startValueTag) + startValueTag.length());

							String endValueTag = "</value>";

							// Worked example: inner text "0xff0000ff" becomes "#ff0000ff", is cut
							// to its first seven characters "#ff0000" and gets ";" appended,
							// giving "#ff0000;"; the trailing two hex digits are dropped.
							value = parsedValue.substring(0, parsedValue.indexOf(endValueTag)).replace("0x", "#")
									.substring(0, 7) + ";";

						} else if (parsedValue.contains("0x") && parsedValue.contains("ff")) {

							String startValueTag = "<value>";

							parsedValue = parsedValue.substring(parsedValue.indexOf(startValueTag) + startValueTag.length());

							String endValueTag = "</value>";

							value = parsedValue.substring(0, parsedValue.indexOf(endValueTag)).replace("0x", "#")
									.substring(0, 7) + ";";

						}

						if (value != null) {

							// Builds the declaration text, e.g. "-fx-background-color:#ff0000;".
							buffer.append(declaration.getProperty()).append(":").append(value);

							if (name2.equals(Constants.BLUE_ALTERNATIVE_COLOR)) {

								// This key stores only the bare colour, e.g. "#ff0000", with the
								// semicolon removed and no property name.
								putStyleValues(isDarkTheme, Constants.BLUE_ALTERNATIVE_COLOR, value.toString().replace(";", ""));

							} else {

								if (name2.equals(Constants.BUTTON_BACKGROUND_STYLE)) {
									// The button background is also stored under the
									// inner-background key as a full declaration, e.g.
									// "-fx-control-inner-background:#ff0000;", before the bare
									// value is stored under the button key below.
									putStyleValues(isDarkTheme, Constants.BUTTON_INNER_BACKGROUND_STYLE,
											buffer.toString().replace("-fx-background-color",
													"-fx-control-inner-background"));

								}

								String result = getString(buffer);

								putStyleValues(isDarkTheme, name2, result);

							}

						}

					});

				}

			});

		}

	}

	/**
	 * Removes the first of the three property names found, then every ":" and ";", so
	 * "-fx-text-fill:#636a80;" gives "#636a80". For any other property only the colons and
	 * semicolons are removed.
	 */
	private static String getString(StringBuffer buffer) {
		String result = buffer.toString();
		
		if (buffer.toString().contains("-fx-background-color")) {
			
			result = buffer.toString().replace("-fx-background-color", "");
			
		} else if (buffer.toString().contains("-fx-text-fill")) {
			
			result = buffer.toString().replace("-fx-text-fill", "");
			
		} else if (buffer.toString().contains("-fx-progress-color")) {
			
			result = buffer.toString().replace("-fx-progress-color", "");
		}
		
		result = result.replace(":", "").replace(";", "").replace(":", "");
		
		return result;
	}

	/**
	 * A later put for the same key replaces the earlier value in that theme's map.
	 */
	private void putStyleValues(boolean isDarkTheme, String key, String value) {
		if (isDarkTheme) {
			darkStyleValues.put(key, value);
		} else {
			lightStyleValues.put(key, value);
		}
	}

	/**
	 * getStyle reads these defaults when the theme map lacks a key; an empty string marks a key
	 * with no default, which getStyle turns into an empty Optional. The method ends by setting
	 * LIGHT as the baseline theme.
	 */
	private void initDefaultValues() {

		defaultStyleValues.put(Constants.BASE_COLOR, "#f1f2f5");

		defaultStyleValues.put(Constants.SECOND_BASE_COLOR, "#f1f2f5");

		defaultStyleValues.put(Constants.TABS_SEARCH_BACKGROUND, "white");

		defaultStyleValues.put(Constants.POPUP_WINDOWS_BACKGROUND, "#FDFEFE");

		defaultStyleValues.put(Constants.SUBJECT_TEXT_FILL, "#656a7c");

		defaultStyleValues.put(Constants.TAB_CELL_TEXT_FILL, "#636a80");

		defaultStyleValues.put(Constants.TAB_CELL_DATE_TEXT_FILL, "#646a7e");

		defaultStyleValues.put(Constants.TABS_TITLE_TEXT_FILL, "#252b40");

		defaultStyleValues.put(Constants.PROFILES_PANE_BACKGROUND, "#ffffff");

		defaultStyleValues.put(Constants.TABS_SELECTED_CELL, "#d9e0ef");

		defaultStyleValues.put(Constants.CONTACT_SELECTED_CELL, "#d9e0ef");

		defaultStyleValues.put(Constants.TABS_UNSELECTED_CELL, "transparent");

		defaultStyleValues.put(Constants.LOGIN_BACKGROUND_STYLE, "#ffffff");

		defaultStyleValues.put(Constants.LOGIN_LABEL_TEXT_FILL, "#636a80");

		defaultStyleValues.put(Constants.LOGIN_BUTTON_TEXT_FILL, "#ffffff");

		defaultStyleValues.put(Constants.LOGIN_BUTTON_BACKGROUND_STYLE, "#4b96d5");

		defaultStyleValues.put(Constants.PROGRESS_INDICATOR_STYLE, "#4b96d5");

		defaultStyleValues.put(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL, "#252b40");

		defaultStyleValues.put(Constants.TABS_PANE_STYLE, "#252b40");

		defaultStyleValues.put(Constants.SELECTED_LINE_STYLE, "#252b40");

		defaultStyleValues.put(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND, "#dce0ec");

		defaultStyleValues.put(Constants.CHAT_MESSAGE_TEXT_FILL, "#252b40");

		defaultStyleValues.put(Constants.CHAT_CELL_HEADER_TEXT_FILL, "#656a7c");

		defaultStyleValues.put(Constants.CHAT_DATE_LABEL_STYLE, "#dce0ec");

		defaultStyleValues.put(Constants.CHAT_DATE_LABEL_TEXT_FILL, "#ffffff");

		defaultStyleValues.put(Constants.CHAT_INCOMING_MESSAGE_BACKGROUND, "#ffffff");

		defaultStyleValues.put(Constants.CHAT_OUTGOING_MESSAGE_BACKGROUND, "#dce0ec");

		defaultStyleValues.put(Constants.CHAT_COMMENT_MESSAGE_BACKGROUND, "#fff3bd");

		defaultStyleValues.put(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, "#969aae");

		defaultStyleValues.put(Constants.CHAT_REPLY_INCOMING_MESSAGE_BACKGROUND, "#969aae");

		defaultStyleValues.put(Constants.CHAT_REPLY_OUTGOING_MESSAGE_BACKGROUND, "#969aae");

		defaultStyleValues.put(Constants.CHAT_REPLY_MESSAGE_BACKGROUND, "#969aae");

		defaultStyleValues.put(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL, "#252b40");

		defaultStyleValues.put(Constants.CHAT_MISSED_CALL_BACKGROUND, "#ffb0b0");

		defaultStyleValues.put(Constants.CHAT_LINKS_TEXT_FILL, "#0a5ca1");

		defaultStyleValues.put(Constants.BUTTON_BACKGROUND_STYLE, "#4b96d5");

		defaultStyleValues.put(Constants.BUTTON_INNER_BACKGROUND_STYLE, "#4b96d5");

		defaultStyleValues.put(Constants.CALL_LINE_STYLE, "#232b44");

		defaultStyleValues.put(Constants.CALL_CHAT_LINE_STYLE, "#232b44");

		defaultStyleValues.put(Constants.CALL_NOTIFICATION_STYLE, "#4b96d5");

		defaultStyleValues.put(Constants.CALL_HOLD_STYLE, "#5d668c");

		defaultStyleValues.put(Constants.BLUE_ALTERNATIVE_COLOR, "#4B96D5");

		defaultStyleValues.put(Constants.CALL_TRANSFER_STYLE, "#252b40");

		defaultStyleValues.put(Constants.NOTIFICATION_STYLE, "rgba( 17, 24, 46, 0.9)");

		defaultStyleValues.put(Constants.BUTTONS_COLOR, "");

		defaultStyleValues.put(Constants.IS_CUSTOM_ICONS, "");

		defaultStyleValues.put(Constants.IS_CUSTOM_MENU_ONLINE_STATUS, "");

		defaultStyleValues.put(Constants.IS_CUSTOM_HANGUP_BUTTON, "");

		defaultStyleValues.put(Constants.IS_CUSTOM_ANSWER_BUTTON, "");

		Theme.getInstance().setTheme(Theme.ThemeType.LIGHT);

	}

	public String getPackageName() {
		return packageName;
	}

	public static String getStartExeName() {
		return startExeName;
	}

	/**
	 * Message format is "tag : thread version : message".
	 */
	public static void toLog(String strTag, String strMsg) {
		ResourceStore.toLog(strTag + " : " + Thread.currentThread().getName() + " " + VERSION + " : " + strMsg);
	}

	/**
	 * Logs the current thread name, the JVM's live thread count and the heap usage snapshot.
	 */
	public static void memoryReport() {
		MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemoryUsage = memBean.getHeapMemoryUsage();
		ResourceStore.toLog("memoryReport : " + Thread.currentThread().getName()
				+ "(" + ManagementFactory.getThreadMXBean().getThreadCount() + ") " + heapMemoryUsage);
	}

	@SuppressWarnings("unused")
	private static String formatSize(long v) {
		if (v < 1024) {
			return v + " B";
		}
		int z = (63 - Long.numberOfLeadingZeros(v)) / 10;

		return String.format("%.1f %sB", (double) v / (1L << (z * 10)), " KMGTPE".charAt(z));
	}

	public static void errorLog(String strTag, Throwable ex) {
		ResourceStore.error(strTag, ex);
	}

	/**
	 * When getStyle returns empty the pane's existing style is left unchanged.
	 */
	public void setStyle(Pane pane, String styleKey) {

		getStyle(styleKey).ifPresent(pane::setStyle);

	}

	public void setStyle(Button button, String styleKey) {

		getStyle(styleKey).ifPresent(button::setStyle);

	}

	/**
	 * Checks only the map of the theme currently set in Theme, then the defaults; an empty default
	 * yields Optional.empty.
	 */
	public Optional<String> getStyle(String styleKey) {

		if (Theme.getInstance().isDarkTheme()) {
			if (darkStyleValues.containsKey(styleKey)) {

				return Optional.of(darkStyleValues.get(styleKey));

			}

		} else {

			if (lightStyleValues.containsKey(styleKey)) {

				return Optional.of(lightStyleValues.get(styleKey));

			}

		}

		return defaultStyleValues.get(styleKey).isEmpty() ? Optional.empty()
				: Optional.of(defaultStyleValues.get(styleKey));

	}

	/**
	 * Unlike getStyle, returns the default even when it is empty, and null when the key is in
	 * neither map.
	 */
	public String getStyleValue(Theme.ThemeType theme, String styleKey) {

		String result = null;

		switch (theme) {
		case DARK:

			if (darkStyleValues.containsKey(styleKey)) {

				result = darkStyleValues.get(styleKey);

			} else {

				result = defaultStyleValues.get(styleKey);
			}

			break;

		case LIGHT:
			if (lightStyleValues.containsKey(styleKey)) {

				result = lightStyleValues.get(styleKey);

			} else {

				result = defaultStyleValues.get(styleKey);
			}
			break;
		}

		return result;

	}

	/**
	 * Same lookup as the overload above, using the theme currently set in Theme.
	 */
	public String getStyleValue(String styleKey) {

		String result = null;

		switch (Theme.getInstance().getTheme()) {
		case DARK:

			if (darkStyleValues.containsKey(styleKey)) {

				result = darkStyleValues.get(styleKey);

			} else {

				result = defaultStyleValues.get(styleKey);
			}

			break;

		case LIGHT:
			if (lightStyleValues.containsKey(styleKey)) {

				result = lightStyleValues.get(styleKey);

			} else {

				result = defaultStyleValues.get(styleKey);
			}
			break;
		}

		return result;

	}

	/**
	 * Reads the first line of the per-user theme file and removes "theme="; a missing file raises
	 * an IOException that is caught, so the result stays null.
	 */
	private String getThemeMode() {

		String result = null;

		try (FileReader fileReader = new FileReader(getFileName())) {
			LineNumberReader lnrdr = new LineNumberReader(fileReader);
			String s = lnrdr.readLine();
			// an empty theme file leaves the mode unset
			if (s != null) {
				result = s.replace("theme=", "");
			}
		} catch (IOException e) {

		}
		return result;
	}

	/**
	 * Creates the file when absent, or truncates it when present, then writes one line,
	 * "theme:dark" or "theme:light". createNewFile throws when the settings directory does not
	 * exist, which leaves success false so nothing is written.
	 */
	private void setThemeMode(Theme.ThemeType theme) {

		String filename = getFileName();

		File file = new File(filename);

		boolean success = file.exists();

		if (!success) {

			try {

				success = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {

			try {

				Files.newBufferedWriter(Path.of(System.getProperty("user.home"), "." + getPackageName().toLowerCase(), themeFileName),
						StandardOpenOption.TRUNCATE_EXISTING);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		if (success) {

			try (PrintWriter prn = new PrintWriter(filename)) {

				prn.println("theme:" + (theme == Theme.ThemeType.DARK ? "dark" : "light"));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Builds <home>/.<lowercased package name>/theme, so the path follows whichever app_name was
	 * read from the resources.
	 */
	private String getFileName() {
		return System.getProperty("user.home") + File.separator + "." + getPackageName().toLowerCase() + File.separator + themeFileName;
	}

}
