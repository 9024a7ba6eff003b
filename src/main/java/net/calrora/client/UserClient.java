/*
 * Runs the desktop client as a JavaFX application. `main` sets a rendering property, turns off
 * implicit exit and launches; JavaFX then calls `init` and afterwards `start`. `init` installs
 * global error handlers, picks a resource bundle for the default locale and sets up the tray or
 * taskbar icon for the current OS. `start` configures the stage, registers for the email action
 * and hands the stage to the main controller. Both the window close request and the tray "exit"
 * item go through `exitRingotel`, and the static `trayIcon` is shared by the setup, icon-swap and
 * exit code.
 */
package net.calrora.client;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Taskbar;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.mac_menubar.StandardMacApp;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.threadpool.NotificationThreadPoolManager;

public class UserClient extends Application implements IGUIObservable {

	/**
	 * Only set on Windows when the system tray is supported and the tray image loads; otherwise it
	 * stays null, which `setTrayIconImage` checks before use.
	 */
	private static TrayIcon trayIcon;
	private Stage parentWindow;

	@Override
	public void init() throws Exception
	{
		// Runs before every other `toLog` call in this method.
		ClientSingleton.setConsoleLog();

		/*
		 * Setup the uncaught exception handler and the RxJava error handler
		 */
		Thread.setDefaultUncaughtExceptionHandler(UserClient::showError);

		// Uncaught thread exceptions go to `showError` through the default handler set just above,
		// while RxJava errors that cannot be delivered to a subscriber arrive here and are
		// printed.
		RxJavaPlugins.setErrorHandler(error ->
		{
			error.printStackTrace();
			if (error instanceof UndeliverableException)
			{
				error = error.getCause();
			}
		});

		ClientSingleton.toLog(getClass().getSimpleName(), "init package name : " + ClientSingleton.getInstance().getPackageName());

		// The default locale chooses the bundle and also supplies the display-language name stored
		// as the current language.
		final Locale locale = Locale.getDefault();
		final String lang = locale.getDisplayLanguage();
		locale.getDisplayCountry();

		ResourceBundle bundles = null;
		// `getBundle` throws `MissingResourceException` when no matching bundle exists, so the
		// code retries with English. If that also fails, `bundles` stays null and null is stored.
		try
		{
			bundles = ResourceBundle.getBundle("bundles.strings", locale);
		} catch (Exception ex)
		{
			try
			{
				bundles = ResourceBundle.getBundle("bundles.strings", new Locale("en"));
			} catch (Exception ex1)
			{
				ex1.printStackTrace();
			}
		}
		ClientSingleton.toLog(getClass().getSimpleName(), "UserClient bundles");
		ClientSingleton.getInstance().setResourceBundle(bundles);
		ClientSingleton.getInstance().setCurrentLanguage(lang);

		// The tray is set up after the bundle is stored because `setTrayIcon` reads it back for
		// menu labels. Any `Throwable` is only printed, so `init` still completes.
		try
		{
			/*
			 * Setting the tray icon
			 */
			setTrayIcon();

		} catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}
		ClientSingleton.toLog("Main", "ClientUtil.getOS()=" + ClientUtil.getOS());
	}

    /**
     * Reads `ClassLoader`'s private static `usr_paths` array by reflection and returns early if
     * the path is already listed. Otherwise it replaces the array with a copy one slot longer, so
     * `["a","b"]` plus `"c"` becomes `["a","b","c"]`.
     */
    private void addLibraryPath(String pathToAdd) throws Exception {
        // `getDeclaredField` throws `NoSuchFieldException` if the running JDK lacks this field,
        // and that exception propagates to the caller.
        Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
        usrPathsField.setAccessible(true);
 
        //get array of paths
        String[] paths = (String[])usrPathsField.get(null);
 
        ClientSingleton.toLog(getClass().getSimpleName(), "addLibraryPath=" + pathToAdd);
        //check if the path to add is already present
        for(String path : paths) {
        	ClientSingleton.toLog(getClass().getSimpleName(), "addLibraryPath path=" + path);
            if(path.equals(pathToAdd)) {
                return;
            }
        }
 
        //add the new path
        String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
        newPaths[newPaths.length-1] = pathToAdd;
        usrPathsField.set(null, newPaths);
    }
	
	/**
	 * The main entry point for all JavaFX applications. The start method is
	 * called after the init method has returned, and after the system is ready
	 * for the application to begin running.
	 *
	 * @param parentWindow
	 *            the primary stage for this application
	 */
	@Override
	public void start(final Stage parentWindow) throws Exception
	{
		ClientSingleton.toLog(getClass().getSimpleName(), "UserClient start");

		Application.Parameters params = getParameters();
		// `getNamed` holds only arguments written as `--key=value`.
		ClientSingleton.toLog(getClass().getSimpleName(), "UserClient params = " + params.getNamed());

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		ClientSingleton.toLog(getClass().getSimpleName(), System.getProperty("java.vm.name") + " " + System.getProperty("java.vendor") + " "
				+ System.getProperty("java.version"));

		List<String> arguments = runtimeMxBean.getInputArguments();
		if (arguments != null)
			arguments.forEach(argument -> ClientSingleton.toLog(getClass().getSimpleName(), "jvm arg=" + argument));

		this.parentWindow = parentWindow;
		// JavaFX requires `initStyle` before the stage is first shown and throws
		// `IllegalStateException` otherwise.
		this.parentWindow.initStyle(StageStyle.TRANSPARENT);

		this.parentWindow.setResizable(true);
		this.parentWindow.setTitle(ClientSingleton.getInstance().getPackageName());

		// Closing the window shuts down the whole client, because `main` disables implicit exit.
		this.parentWindow.setOnCloseRequest(event ->
		{
			ClientSingleton.toLog(getClass().getSimpleName(), "Stage is closing");
			exitRingotel(true);
		});
		// `OPEN_EMAIL_APP` is the only action subscribed here; `onNotifiedMessage` handles it.
		final String[] actions =
		{ Constants.OPEN_EMAIL_APP };
		ClientSingleton.getInstance().addObserver(this, actions);
		ClientSingleton.getInstance().initMainController(parentWindow);

		ClientSingleton.toLog(getClass().getSimpleName(), System.currentTimeMillis() + " createClientConnector: start");

		final String path = "taskbar/logo.png";

		// The icon is loaded later through `runLater` and inserted at index 0, so it comes first
		// in the stage's icon list.
		ClientSingleton.getInstance().runLater(
				() -> ClientSingleton.getInstance().getImageFromResources(path).ifPresent(image -> this.parentWindow.getIcons().add(0, image)));
	}


	/**
	 * Logs a memory report and the error text. For an `IndexOutOfBoundsException`, or a message
	 * mentioning a null `this.runs` array, it also asks the main view model to redraw its views.
	 */
	private static void showError(Thread t, Throwable e)
	{
		ClientSingleton.memoryReport();
		ClientSingleton.toLog("UserClient", "---------------------------------------");

		/*
		 * Known rendering errors: invalidate the views so they get redrawn
		 */
		if (e instanceof IndexOutOfBoundsException
				|| (e.getMessage() != null && e.getMessage().contains("Cannot read the array length because \"this.runs\" is null")))
		{
			// Invalidation runs on a new thread so the handler returns right away.
			new Thread(() -> ClientSingleton.getInstance().getMainViewModel().invalidateViews()).start();
		}

		ClientSingleton.toLog("showError:", getLogMessage(e));
		e.printStackTrace();
	}

	/**
	 * Builds the full stack trace text; for example, a `NullPointerException` raised only inside
	 * library code logs just its localized message, which may be null.
	 */
	private static String getLogMessage(Throwable e)
	{
		// Full stack trace only when it involves the client's own classes
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		e.printStackTrace(printWriter);

		String message = stackTrace.toString();

		// The full trace is returned only when its text contains the client's package name.
		return message.contains("net.calrora.client") ? message : e.getLocalizedMessage();
	}

	/*
	 * Setting a TRAY ICON
	 */
	private void setTrayIcon()
	{
		ClientSingleton.toLog(getClass().getSimpleName(), "SystemTray.isSupported() = " + SystemTray.isSupported());

		if (SystemTray.isSupported())
		{

			final ResourceBundle bundle = ClientSingleton.getInstance().getResourceBundle();

			// Only Windows gets an AWT tray icon with a popup menu. Linux and macOS use taskbar or
			// window icons whether or not a tray is supported.
			if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS)
			{
				/*
				 * pop-up menu
				 */
				final PopupMenu popup = new PopupMenu();

				// A label key missing from the bundle makes `getString` throw; that exception
				// reaches the `Throwable` catch in `init`.
				MenuItem defaultItem = new MenuItem(bundle.getString("notify_press") + " " + ClientSingleton.getInstance().getPackageName());
				defaultItem.addActionListener(event -> ClientSingleton.getInstance().showWindow());

				popup.add(defaultItem);

				defaultItem = new MenuItem(bundle.getString("notify_exit") + " " + ClientSingleton.getInstance().getPackageName());
				defaultItem.addActionListener(listener -> exitRingotel(true));

				popup.add(defaultItem);

				/*
				 * tray icon
				 */
				final SystemTray tray = SystemTray.getSystemTray();
				final Image bImage = ImageUtil.getPngBufferedImage("taskbar/logo_tray.png");
				ClientSingleton.toLog(getClass().getSimpleName(), "SystemTray bImage = " + bImage);

				// A missing image means no tray icon is created and `trayIcon` stays null.
				if (bImage == null)
					return;

				try
				{
					// The image is first scaled to 16x16 by `getScaledImage`.
					trayIcon = new TrayIcon(getScaledImage(bImage), ClientSingleton.getInstance().getPackageName(), popup);

					tray.add(trayIcon);

					trayIcon.addMouseListener(new MouseListener()
					{
						@Override
						public void mouseClicked(final MouseEvent e)
						{
							// A left click opens the window only once the client is registered,
							// whereas the popup menu item opens it unconditionally.
							if (ClientSingleton.getInstance().isRegistered() && e.getButton() == MouseEvent.BUTTON1)
								ClientSingleton.getInstance().showWindow();
						}

						@Override
						public void mousePressed(final MouseEvent e)
						{
						}

						@Override
						public void mouseReleased(final MouseEvent e)
						{
						}

						@Override
						public void mouseEntered(final MouseEvent e)
						{

						}

						@Override
						public void mouseExited(final MouseEvent e)
						{

						}
					});
				} catch (AWTException e)
				{
					e.printStackTrace();
				}
			} else if (ClientUtil.getOS() == ClientUtil.OS.LINUX)
			{
				setTaskBarImage_Linux(false);
			} else if (ClientUtil.getOS() == ClientUtil.OS.MAC)
			{
				setTaskBarImage_Mac(false);
				// The macOS menu bar is built later on the UI thread, and its exceptions are
				// ignored.
				ClientSingleton.getInstance().runLater(() ->
				{
					try
					{
						StandardMacApp.createMacMenuBar();
					} catch (final Exception e)
					{
					}
				});
			}
		} else
		{
			if (ClientUtil.getOS() == ClientUtil.OS.LINUX)
			{
				setTaskBarImage_Linux(false);
			} else if (ClientUtil.getOS() == ClientUtil.OS.MAC)
			{
				setTaskBarImage_Mac(false);
				ClientSingleton.getInstance().runLater(() ->
				{
					try
					{
						StandardMacApp.createMacMenuBar();
					} catch (final Exception e)
					{
					}
				});
			}
		}
	}

	/**
	 * Sets the macOS dock icon, choosing the notification or plain image by flag. If the image is
	 * absent, the dock icon is left unchanged.
	 */
	public static void setTaskBarImage_Mac(final boolean withNotification)
	{
		final Taskbar taskbar = Taskbar.getTaskbar();
		try
		{
			/*
			 * Setting the taskbar icon image
			 */
			final Image bImage = ImageUtil.getPngBufferedImage(withNotification ? "taskbar/notification_mac.png" : "taskbar/logo_tray_mac.png");

			if (bImage == null)
				return;

			taskbar.setIconImage(bImage);

			ClientSingleton.toLog("ImageUtil", "getPngBufferedImage taskbar : " + taskbar.getIconImage());

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the stage icons and adds the chosen one on the UI thread; if the image is absent, the
	 * list is left empty.
	 */
	public static void setTaskBarImage_Linux(final boolean withNotification)
	{
		ClientSingleton.getInstance().runLater(() ->
		{
			ClientSingleton.getInstance().getParentWindow().getIcons().clear();
			ClientSingleton.getInstance()
					.getImageFromResources(withNotification ? "taskbar/notification_mac.png" : "taskbar/logo_tray_mac.png")
					.ifPresent(image -> ClientSingleton.getInstance().getParentWindow().getIcons().add(image));
		});
	}

	/**
	 * Does nothing unless the Windows tray icon exists; image-load or set failures are swallowed.
	 */
	public static void setTrayIconImage(final boolean withNotification)
	{
		if (trayIcon == null)
			return;

		try
		{
			/*
			 * Setting a tray icon image
			 */

			final Image bImage = ImageUtil.getPngBufferedImage(withNotification ? "taskbar/notification_tray.png" : "taskbar/logo_tray.png");

			if (bImage == null)
				return;

			trayIcon.setImage(getScaledImage(bImage));
		} catch (Throwable e)
		{
		}
	}

	/**
	 * Draws any image into a 16x16 ARGB buffer with bilinear interpolation. The aspect ratio is
	 * not kept, so a 32x24 image becomes 16x16.
	 */
	private static BufferedImage getScaledImage(final Image image)
	{
		final BufferedImage resizedImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2 = resizedImg.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, 16, 16, null);
		g2.dispose();

		return resizedImg;
	}

	/**
	 * Sends the window to the back, then calls `onExit(true)` on the connector, falling back to
	 * `onExit(false)` if that returns false. It then removes the Windows tray icon, stops the
	 * notification pool and closes services and the observer. Finally it schedules process exit.
	 */
	public static void exitRingotel(final boolean unreg)
	{
		ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().getParentWindow().toBack());

		ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector ->
		{
			if (!clientConnector.onExit(true))
				clientConnector.onExit(false);
		});

		try
		{
			if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS)
			{
				try
				{
					final SystemTray tray = SystemTray.getSystemTray();
					tray.remove(trayIcon);
				} catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			NotificationThreadPoolManager.getInstance().shutDownNow();
		} catch (final Exception e)
		{
		}

		ClientSingleton.getInstance().closeServices();
		ClientSingleton.getInstance().shotDownClientObserver();

		// After a 1000 ms delay, stops the main thread pool and ends the JVM with status 0.
		TimerExecutor.getInstance().setMyAction(() ->
		{
			MyThreadPoolManager.getInstance().shutDownNow();
			System.exit(0);
		}).startWithDelay(1000L);
	}

	public static void main(final String[] args)
	{
		try
		{

			// Both settings must be in place before `launch`. Text renders without LCD subpixel
			// smoothing, and with implicit exit off the process keeps running after the last
			// window closes, so exit happens only through `exitRingotel`.
			System.setProperty("prism.lcdtext", "false");
			Platform.setImplicitExit(false);

			ClientSingleton.toLog("Main", "ClientUtil.getOS()=" + ClientUtil.getOS());
			Application.launch(args);
		} catch (Throwable th)
		{
			th.printStackTrace();

			// If launching fails, the error text is shown as an alert on the UI thread.
			ClientSingleton.getInstance().runLater(() -> ClientSingleton.getInstance().showAlert(th.toString()));
		}
	}

	@Override
	public void onNotifiedMessage(final String action, final Map<String, Object> data)
	{
		ClientSingleton.toLog("Main", "notifyMessage_ action=" + action);

		// The `serviceAction` entry of `data` is cast to `String` and opened as a `mailto:` URI
		// through the platform's host services.
		if (action.equals(Constants.OPEN_EMAIL_APP))
		{
			final String email = (String) data.get("serviceAction");
			final HostServices hostServices = getHostServices();
			hostServices.showDocument("mailto:" + email);
		}
	}

	/* ================================================================== INIT RxJava LIBRARIES ================================================================== */
	private void initRXLibs()
	{
		// Copies each listed classpath resource into a temp file prefixed `jna`, marked for
		// deletion on exit, in 1024-byte chunks. Failure to create or write a file is rethrown as
		// `UnsatisfiedLinkError`, which the `IOException` catch does not intercept.
		final String[] rxLibs =
		{ "rxjava.java", "rxjavafx.java", "reactive-streams.java" };

		for (int i = 0; i < rxLibs.length; i++)
			/*
			 * Create temp LIB file
			 */
			try (final InputStream is = UserClient.class.getResourceAsStream("/" + rxLibs[i]))
			{

				File lib = null;

				try
				{
					lib = File.createTempFile("jna", "." + rxLibs[i]);
					lib.deleteOnExit();
					System.out.println("Create lib=" + lib);
				} catch (IOException e)
				{
					throw new UnsatisfiedLinkError("Can't create " + rxLibs[i] + " in the filesystem nor in the classpath");
				}
				try (final FileOutputStream fos = new FileOutputStream(lib))
				{

					byte[] buf = new byte[1024];
					int count;

					/*
					 * Read inputStream - writing it to fos
					 */
					while ((count = is.read(buf, 0, buf.length)) > 0)
						fos.write(buf, 0, count);
				} catch (Exception e)
				{
					throw new UnsatisfiedLinkError("Can't create " + rxLibs[i] + " in the filesystem nor in the classpath");
				}

			} catch (IOException e)
			{
				e.printStackTrace();
			}
	}

	/* ================================================================== MEMORY USAGE ================================================================== */
	public static void memoryUsage()
	{
		// Prints free, total and maximum heap memory in bytes, separated by tabs.
		System.out.println(" \t " + Runtime.getRuntime().freeMemory() + " \t \t " + Runtime.getRuntime().totalMemory() + " \t \t "
				+ Runtime.getRuntime().maxMemory());
	}

}
