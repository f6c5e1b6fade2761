/*
 * Applies database-driven rules to settings screens, keyed by the short name of each view's
 * resource ID. getAvailableIds walks a view tree and collects names and IDs. adjustVisibility
 * looks each name up in a visibility map that is loaded from DatabaseManager on first use, and the
 * default-value helpers fetch stored defaults from the same database. A name is cut after ":id/",
 * so pkg:id/username is looked up as username.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsUtils {
    /**
     * Filled once by getSettingsMap and never replaced, so database changes made after the first
     * lookup are not seen here.
     */
    private static Map<String, Integer> settingsMap;

    private static Map<String, Integer> getSettingsMap() {
        if (settingsMap == null) {
            settingsMap = DatabaseManager.getInstance().getSettingsVisibilityAsMap();
        }
        return settingsMap;
    }

    public static List<Pair<String, Integer>> getAvailableIds(ViewGroup root) {
        List<Pair<String, Integer>> ids = new ArrayList<Pair<String, Integer>>();

        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = root.getChildAt(i);
            // A child group's descendants are collected before the group's own entry, so nested
            // views of any depth are included.
            if (v instanceof  ViewGroup)
                ids.addAll(getAvailableIds((ViewGroup) v));
            try {
                // Views without an ID, or with an ID that has no resource name, make
                // getResourceName throw NotFoundException and are left out of the list.
                String resourceName = v.getResources().getResourceName(v.getId());
                ids.add(new Pair<String, Integer>(resourceName, v.getId()));
            } catch (Resources.NotFoundException nfe) {
            }
        }

        return ids;
    }

    public static void adjustVisibility(ViewGroup root) {
        for (Pair<String, Integer> pair : getAvailableIds(root))
        {
            String name = pair.getElement0();
            name =  name.substring(name.indexOf(":id/") + 4);
            Integer status = SettingsUtils.getSettingsMap().get(name);
            if (status != null) {
                View view = root.findViewById(pair.getElement1());
                // Status 1 disables the view and 2 removes it from the layout; any other stored
                // value leaves the view unchanged.
                switch (status) {
                    case 1:
                        view.setEnabled(false);
                        break;
                    case 2:
                        view.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    public static void setDefaultText(View v) {
        String name = v.getResources().getResourceName(v.getId());
        name = name.substring(name.indexOf(":id/") + 4);
        if (getSettingsMap().containsKey(name)) {
            String text = DatabaseManager.getInstance().getFieldDefaultValue(name);
            // CheckBox is tested first because it is itself a TextView; the stored text is read as
            // a boolean, so only "true", in any letter case, checks it.
            if (v instanceof CheckBox)
                ((CheckBox) v).setChecked(Boolean.valueOf(text));
            else if (v instanceof TextView) {
                ((TextView) v).setText(text);
            }
        }
    }

    public static void setDefaultValue(View v, String text) {
        // Unlike setDefaultText, this takes the field name directly and skips the settings-map
        // check.
        String defaultValue = DatabaseManager.getInstance().getFieldDefaultValue(text);
        if (v instanceof CheckBox)
            ((CheckBox) v).setChecked(Boolean.valueOf(defaultValue));
        else if (v instanceof TextView) {
            ((TextView) v).setText(defaultValue);
        }
    }

    public static String getDefaultText(View v) {
        String name = v.getResources().getResourceName(v.getId());
        name = name.substring(name.indexOf(":id/") + 4);
        if (getSettingsMap().containsKey(name)) {
            return DatabaseManager.getInstance().getFieldDefaultValue(name);
        }
        return null;
    }

    public static void setTextForView(Integer viewId, View view, String defaultText) {
        String text;
        if (view instanceof TextView) {
            text = getDefaultText(view);
            // With a null viewId the stored value is used even when it is null; otherwise a
            // missing stored value falls back to defaultText.
            text = (viewId == null || text != null) ? text : defaultText;
            ((TextView)view).setText(text);
        } else {
            throw new RuntimeException("Attempting to set text on invalid view");
        }
    }

    public static void setOptionForCheckBox(Integer viewId, CheckBox checkBox, Boolean defaultOption) {
        String value = getDefaultText(checkBox);
        Boolean option = Boolean.valueOf(value);
        // Boolean.valueOf turns a missing value into false, so the null test on value decides
        // whether defaultOption applies: viewId 5 with no stored value gives defaultOption.
        option = (viewId == null || value != null) ? option : defaultOption;
        checkBox.setChecked(option);
    }
}
