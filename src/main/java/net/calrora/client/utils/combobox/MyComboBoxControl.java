/*
 * Plain string ComboBox that adds a stylesheet to itself on construction, loaded as a resource
 * relative to ClientSingleton.
 */
package net.calrora.client.utils.combobox;

import javafx.scene.control.ComboBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyUtils;

public class MyComboBoxControl extends ComboBox<String> {


    public MyComboBoxControl() {
        getStylesheets().add(MyUtils.getResourceUrl(ClientSingleton.class, "/extracss/mycombobox.css"));
    }
}
