/*
 * Holds one contact detail row for the profile views. It stores a lookup key, a display label read
 * from the client's string resources, the text value, editable and admin flags, and a view type
 * that places the row in the phone, email-like or other group. The constructor resolves the label,
 * so ClientSingleton must be ready before any instance is built, including the static templates in
 * TypeConstantsRT.
 */
package net.calrora.client.views.profiles.utils;

import net.calrora.client.connector.ClientSingleton;

public class DetailValue {

    private String key = "";
    private String label = "";
    private String value = "";
    private boolean isEditable = true;
    public static final int PHONE_TYPE = 0;
    public static final int EMAILS_TYPE = 1;
    public static final int TAGS_TYPE = 2;
    public static final int OTHER_TYPE = 3;
    /**
     * Holds one of the four *_TYPE constants; callers compare it to these constants to group
     * details.
     */
    private int detailViewType = OTHER_TYPE;
    private boolean isAdmin;

    public int getDetailViewType() {
        return detailViewType;
    }


    public DetailValue(String key, int detailViewType) {
        this.key = key;
        this.detailViewType = detailViewType;
        setLabel();
    }


    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    /**
     * Removes spaces from the key before the lookup, so "Business Mobile" is looked up as
     * "BusinessMobile".
     */
    public void setLabel() {
        label = ClientSingleton.getInstance().getString(key.replace(" ", ""));
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public DetailValue clone() {
        DetailValue cloneDetailValue = new DetailValue(this.getKey(), this.getDetailViewType());
        cloneDetailValue.setEditable(this.isEditable);
        cloneDetailValue.setLabel(this.getLabel());
        cloneDetailValue.setValue(this.getValue());
        cloneDetailValue.setAdmin(this.isAdmin());
        return cloneDetailValue;
    }
}
