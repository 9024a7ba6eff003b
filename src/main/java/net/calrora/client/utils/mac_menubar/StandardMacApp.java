/*
 * Builds a macOS system menu bar through MenuToolkit with one application menu named after the
 * client's package name. The menu holds hide, hide-others, unhide-all and quit items, and it is
 * installed as both the global menu bar and the tray menu. createMacMenuBar stores the toolkit in
 * a static field, so hide() depends on it having run first.
 */
package net.calrora.client.utils.mac_menubar;

import de.jangassen.MenuToolkit;
import de.jangassen.model.AppearanceMode;

import java.util.Optional;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.calrora.client.connector.ClientSingleton;

public class StandardMacApp {
    private static MenuToolkit toolkit;

    public static void createMacMenuBar() throws Exception
    {
        String APP_NAME = ClientSingleton.getInstance().getPackageName();

        ClientSingleton.toLog("StandardMacApp", "createMacMenuBar APP_NAME=" + APP_NAME  + " start");

        toolkit = MenuToolkit.toolkit();

        MenuBar bar = new MenuBar();
        bar.setUseSystemMenuBar(true);

        ImageView ivLogo = getLogo();

        final Menu appMenu;
        // getLogo returns null when the tray logo resource cannot be loaded, so the menu then
        // shows only the application name.
        if (ivLogo != null) {
            appMenu = new Menu(APP_NAME, ivLogo);
        }
        else {
            appMenu = new Menu(APP_NAME);
        }


        appMenu.getItems().addAll(
                    toolkit.createHideMenuItem(APP_NAME),
                    toolkit.createHideOthersMenuItem(),
                    toolkit.createUnhideAllMenuItem(),
                    new SeparatorMenuItem(),
                    toolkit.createQuitMenuItem(APP_NAME));

        bar.getMenus().addAll(appMenu);

        toolkit.setAppearanceMode(AppearanceMode.AUTO);
        toolkit.setGlobalMenuBar(bar);
        toolkit.setTrayMenu(appMenu);

        ClientSingleton.toLog("StandardMacApp", "createMacMenuBar done");
    }

    public static void hide() throws Exception
    {
        // Builds a throwaway hide item with an empty name and fires it to trigger the hide action;
        // toolkit is null until createMacMenuBar has run, which makes this throw
        // NullPointerException.
        toolkit.createHideMenuItem("").fire();
    }

    private static ImageView getLogo() {
        ImageView imageViewButton = new ImageView();

        Optional<Image> optional = ClientSingleton.getInstance().getImageFromResources("taskbar/logo_tray.png");

        if( optional.isPresent()) {
            imageViewButton.setImage(optional.get());
        }
        else {
            imageViewButton = null;
        }
        return imageViewButton;
    }
}
