/*
 * Stores objects as Gson JSON in the app's default SharedPreferences, deriving key names from each
 * class's @Persistable annotation. getPrefixKey turns the annotation and an optional key into a
 * Prefix: a single-instance type uses one key, a multi-instance type an indexed pair
 * <prefix>.<index>.name and <prefix>.<index>.data. saveObject, loadObject and deleteObject act on
 * that Prefix, while loadAllObjects scans stored keys under the prefix ending in "data". Each
 * write is committed synchronously.
 */
package com.lanralin.instavoip.android.softphone.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.exception.KeyNotFoundException;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PersistenceManager {

    private static String TAG = "PersistenceManager";
    /**
     * Separator and suffixes that make up slot keys, e.g. voip.account.2.name holds a slot's name
     * and voip.account.2.data its JSON.
     */
    final public static String KeySeparator = ".";
    final public static String KeyName = "name";
    final public static String KeyData = "data";

    /**
     * Without a key, a multi-instance type resolves to slot 0, so only that slot is removed.
     */
    static public <T> void deleteObject(Class<T> type, Context context) throws ClassNotFoundException {
        deleteObject(type, context, null);
    }

    /**
     * A key selects the slot whose stored name equals it ignoring case; when none does, the next
     * unused index is computed and the removal finds nothing to remove.
     */
    static public <T> void deleteObject(Class<T> type, Context context, String key) throws ClassNotFoundException {
        Prefix prefix = getPrefixKey(type, context, key);
        removeKey(context, prefix);
    }

    static public <T> void saveObject(Class<T> type, Object object, Context context) throws ClassNotFoundException {
        saveObject(type, object, context, null);
    }

    /**
     * Serializes with a default Gson, which writes non-transient fields and omits nulls; for a
     * multi-instance type the key is written as the slot's name so later calls with the same key
     * reuse that slot.
     */
    static public <T> void saveObject(Class<T> type, Object object, Context context, String key) throws ClassNotFoundException {
        Prefix prefix = getPrefixKey(type, context, key);
        Gson gson = new Gson();
        String json = gson.toJson(object);
        saveValue(context, prefix, key, json);
    }

    /**
     * Returns null rather than an empty list for single-instance types.
     */
    static public <T> ArrayList<T> loadAllObjects(Class<T> type, Context context) throws ClassNotFoundException, KeyNotFoundException {
        ArrayList<T> returnArray = new ArrayList<T>();
        Prefix prefix = new Prefix();
        prefix = getPrefixKey(type, context, null);
        if(prefix.multiple == false)
        {
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> prefMap = prefs.getAll();
        // Every entry whose key starts with the scan prefix and ends in "data" is decoded, in
        // getAll's iteration order rather than by slot index; a non-String value or malformed JSON
        // throws.
        for (Map.Entry<String, ?> entry : prefMap.entrySet()){
            if(entry.getKey().startsWith(prefix.generalPrefix) && entry.getKey().endsWith(PersistenceManager.KeyData))
            {
                String json = (String)entry.getValue();
                returnArray.add(new Gson().fromJson(json, type));
            }
        }

        return returnArray;
    }

    static public <T> T loadObject(Class<T> type, Context context) throws ClassNotFoundException, KeyNotFoundException {
        return loadObject(type, context, null);
    }

    /**
     * Reads the slot's .data entry, or the single key, and raises KeyNotFoundException naming that
     * key when the value is missing or empty. E.g. with slots 1 and 2 named "home" and "work", key
     * "Work" reads voip.account.2.data, while key "other" maps to unused slot 3 and throws.
     */
    static public <T> T loadObject(Class<T> type, Context context, String key) throws ClassNotFoundException, KeyNotFoundException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Prefix prefix = new Prefix();
        prefix = getPrefixKey(type, context, key);
        String json = "";
        if(prefix.multiple)
        {
            json = prefs.getString(prefix.multiPrefixData, "");
        } else {
            json = prefs.getString(prefix.generalPrefix, "");
        }
        if(json.length() == 0) {
            String keyCandidate = prefix.multiple ? prefix.multiPrefixData : prefix.generalPrefix;
            throw new KeyNotFoundException(keyCandidate);
        }

        // Gson calls the no-arg constructor when the type has one, so fields missing from the JSON
        // keep their constructor defaults.
        T object = new Gson().fromJson(json, type);
        return object;
    }

    /**
     * Loads the class again by name through this class's loader to read its Persistable annotation
     * and build the key layout; a ClassNotFoundException from that load is rethrown with a message
     * stating the annotation requirement.
     */
    private static <T> Prefix getPrefixKey(Class<T> clsClass, Context context, String key) throws ClassNotFoundException {
        Prefix prefix = new Prefix();

        try {
            Class cls = PersistenceManager.class.getClassLoader().loadClass(clsClass.getName());
            Persistable annotation = (Persistable) cls.getAnnotation(Persistable.class);
            prefix.generalPrefix = annotation.prefixString();
            boolean multiple = annotation.allowMultiple();

            if(multiple) {
                // A null or empty key uses index 0 under the prefix that loadAllObjects scans.
                if(key != null && key.length() > 0) {
                    // The keyed path bases both the name search and the slot keys on the bare
                    // prefixString, without the annotation's name segment.
                    prefix.multiple = true;
                    // Either the index whose stored name matches the key, or one past the highest
                    // index found, e.g. named slots 1 and 2 with no match give 3.
                    int index = findNextIndexForKey(prefix.generalPrefix, context, key);
                    String lastKey = prefix.generalPrefix + PersistenceManager.KeySeparator + index;
                    prefix.multiPrefixName = lastKey + PersistenceManager.KeySeparator + PersistenceManager.KeyName;
                    prefix.multiPrefixData = lastKey + PersistenceManager.KeySeparator + PersistenceManager.KeyData;
                } else {
                    String name = annotation.name();
                    // A set name adds a segment after the prefix, e.g. prefix p with name n gives
                    // p.n.0.name and p.n.0.data.
                    name = (name != "") ? PersistenceManager.KeySeparator + name : "";
                    prefix.generalPrefix = prefix.generalPrefix + name;
                    prefix.multiple = true;
                    prefix.multiPrefixName = prefix.generalPrefix + PersistenceManager.KeySeparator + 0 + PersistenceManager.KeySeparator + PersistenceManager.KeyName;
                    prefix.multiPrefixData = prefix.generalPrefix + PersistenceManager.KeySeparator + 0 + PersistenceManager.KeySeparator + PersistenceManager.KeyData;
                }
            } else {
                // Single-instance types keep the JSON directly under the prefix plus any name
                // segment, and the key argument plays no part.
                String name = annotation.name();
                name = (name != "") ? PersistenceManager.KeySeparator + name : "";
                prefix.generalPrefix = prefix.generalPrefix + name;
                prefix.multiple = false;
                prefix.multiPrefixName = null;
                prefix.multiPrefixData = null;
            }
        } catch(ClassNotFoundException e) {
            throw new ClassNotFoundException(clsClass.toString() + " must annotate Persistable and implement PersistableObject");
        }

        return prefix;
    }

    private static void removeKey(Context context, Prefix prefix) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if(prefix.multiple)
        {
            editor.remove(prefix.multiPrefixName);
            editor.remove(prefix.multiPrefixData);
        } else {
            editor.remove(prefix.generalPrefix);
        }
        editor.commit();
    }
    private static void saveValue(Context context, Prefix prefix, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        if(prefix.multiple)
        {
            editor.putString(prefix.multiPrefixName, key);
            editor.putString(prefix.multiPrefixData, value);

        } else {
            editor.putString(prefix.generalPrefix, value);
        }
        editor.commit();
    }

    // We break conventions here in that we find an existing array index with a matching name (to replace it)
    // or we find the next array index (1 greater than this object with the highest index)
    private static int findNextIndexForKey(String key, Context context, String checkName) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> prefMap = prefs.getAll();

        // Starting at 0 means that with no named slots the result is 1, so keyed saves begin at
        // slot 1 and leave slot 0 to unkeyed calls.
        int indexTrackingMax = 0;
        Set<String> keys = prefMap.keySet();
        boolean foundIndexMatchingName = false;

        String prefixTag = key;
        for(String tag : keys) {
            if(tag != null)
            {
                if(tag.startsWith(prefixTag) && tag.endsWith(PersistenceManager.KeyName))
                {
                    String name = (String) prefMap.get(tag);
                    if(name != null) {
                        if(name.compareToIgnoreCase(checkName) == 0)
                        {
                            foundIndexMatchingName = true;
                        }
                        int lastDotofKey = tag.lastIndexOf(PersistenceManager.KeySeparator);
                        // Takes the text between the prefix's following dot and the last dot, e.g.
                        // voip.account.12.name gives "12"; a non-numeric segment makes
                        // Integer.valueOf throw NumberFormatException.
                        String intString = tag.substring(prefixTag.length() + 1, lastDotofKey);
                        AppLog.d(TAG, "Found tag with pattern: " + intString);
                        int intVal = Integer.valueOf(intString);
                        if(foundIndexMatchingName == true) {
                            return intVal;
                        }
                        indexTrackingMax = Math.max(intVal, indexTrackingMax);
                    }
                }
            }
        }
        // E.g. named slots 1 and 4 with no match return 5.
        return (indexTrackingMax+1);
    }

    /**
     * Lookup result; the multiPrefix fields are null for single objects.
     */
    public static class Prefix {
        public String generalPrefix;
        public boolean multiple;
        public String multiPrefixName;
        public String multiPrefixData;
    }
}
