/*
 * Maps raw contact details onto the DetailValue templates in detailValues and orders them for
 * display. getDetails walks the incoming details and looks up each label through
 * containsContactDetail, which returns a clone so the shared templates stay untouched. It fills in
 * the value and flags, then returns phones first, then email and web entries, then everything
 * else. The other helpers search a string array, list the templates of one type, or fetch a single
 * detail from a ContactInfo.
 */
package net.calrora.client.views.profiles.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.cti.client.ContactInfo;

public class TypeConstantsRT {

    /**
     * Shared templates, one per known label; each key is matched against incoming labels ignoring
     * case, and each resolves its display label once, when the class loads.
     */
    public static DetailValue[] detailValues = {
            new DetailValue("SIP", DetailValue.PHONE_TYPE),
            new DetailValue("Mobile", DetailValue.PHONE_TYPE),
            new DetailValue("Business Mobile", DetailValue.PHONE_TYPE),
            new DetailValue("Private Mobile", DetailValue.PHONE_TYPE),
            new DetailValue("Phone", DetailValue.PHONE_TYPE),
            new DetailValue("Business Phone", DetailValue.PHONE_TYPE),
            new DetailValue("Private Phone", DetailValue.PHONE_TYPE),
            new DetailValue("Email", DetailValue.EMAILS_TYPE),
            new DetailValue("Fax", DetailValue.PHONE_TYPE),
            new DetailValue("Web", DetailValue.EMAILS_TYPE),
            new DetailValue("Business Fax", DetailValue.PHONE_TYPE),
            new DetailValue("Private Fax", DetailValue.PHONE_TYPE),
            new DetailValue("Business Email", DetailValue.EMAILS_TYPE),
            new DetailValue("Private Email", DetailValue.EMAILS_TYPE),
            new DetailValue("Business Web", DetailValue.EMAILS_TYPE),
            new DetailValue("Private Web", DetailValue.EMAILS_TYPE),
            new DetailValue("Organization", DetailValue.OTHER_TYPE),
            new DetailValue("Branch", DetailValue.OTHER_TYPE),
            new DetailValue("Department", DetailValue.OTHER_TYPE),
            new DetailValue("Position", DetailValue.OTHER_TYPE),
            new DetailValue("Address", DetailValue.OTHER_TYPE),
            new DetailValue("Business Address", DetailValue.OTHER_TYPE),
            new DetailValue("Private Address", DetailValue.OTHER_TYPE)
    };


    /**
     * Returns the entry spelled as it is in list, not the given label, when the two match ignoring
     * case; for example "email" against {"Email"} gives "Email". Returns null when nothing matches
     * or list is empty.
     */
    public static String contains(String label, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equalsIgnoreCase(label)) {
                return list[i];
            }
        }
        return null;
    }

    public static List<DetailValue> getDetails(List<ContactInfo.Detail> detailLists, ContactInfo contactInfo) {
        List<DetailValue> details = new ArrayList<>();
        if (detailLists == null || detailLists.isEmpty())
            return details;

        List<DetailValue> contactTypes = new ArrayList<>();
        List<DetailValue> contactJobs = new ArrayList<>();
        List<DetailValue> contactAddresses = new ArrayList<>();
        for (ContactInfo.Detail detail : detailLists) {
            String label = detail.getLabel();
            Object o = detail.getValue();

            // Company, JobTitle, About and about are kept out of the result, as are details whose
            // value is null.
            if (label.equals("Company") || label.equals("JobTitle") || label.equals("About") || label.equals("About".toLowerCase()) || o == null)
                continue;

            String value = o.toString();
            if (value.isEmpty())
                continue;

            // Labels with no template, such as any custom field name not in detailValues, are
            // dropped rather than shown under a default type.
            DetailValue detailValue = containsContactDetail(label);
            if (detailValue == null)
                continue;

            // The admin flag comes from the contact as a whole, not from the detail, so every
            // entry of one contact gets the same value.
            detailValue.setEditable(detail.isEditable());
            detailValue.setAdmin(contactInfo.isAdmin());
            detailValue.setValue(value);

            // Each group keeps the input order. contactJobs collects EMAILS_TYPE entries (email
            // and web), and contactAddresses collects OTHER_TYPE entries.
            if (detailValue.getDetailViewType() == DetailValue.PHONE_TYPE) {
                contactTypes.add(detailValue);
            } else if (detailValue.getDetailViewType() == DetailValue.EMAILS_TYPE) {
                contactJobs.add(detailValue);
            } else {
                contactAddresses.add(detailValue);
            }
        }

        details = Stream.concat(contactTypes.stream(), contactJobs.stream()).collect(Collectors.toList());
        if (!contactAddresses.isEmpty()) {
            details = Stream.concat(details.stream(), contactAddresses.stream()).collect(Collectors.toList());;
        }

        return details;
    }

    public static DetailValue containsContactDetail(String label) {
        List<DetailValue> list = Arrays.stream(detailValues).filter(en -> en.getKey().equalsIgnoreCase(label)).collect(Collectors.toList());
        return list.isEmpty() ? null : list.get(0).clone();
    }

    /**
     * Returns the shared template objects themselves, not clones, so changing an item here changes
     * what later lookups clone.
     */
    public static List<DetailValue> getContactDetailList(int detailSupType) {
        return Arrays.stream(detailValues).filter(en -> en.getDetailViewType() == detailSupType).collect(Collectors.toList());
    }

    /**
     * Prefers the user detail for the key and falls back to the custom detail. The result is a
     * clone, or null when neither exists.
     */
    public static ContactInfo.Detail getContactDetail(ContactInfo contactInfo, String key) {
        ContactInfo.Detail detail = contactInfo.getUserDetail(key);
        if (detail == null)
            detail = contactInfo.getCustomDetail(key);

        return detail != null ? detail.clone() : null;
    }
}
