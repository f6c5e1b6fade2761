/*
 * Binds the native ICodecManager, which creates, looks up and deletes named preferred codec lists
 * and selects the default list either by list object or by its name. Each method is a direct
 * native call with no Java-side logic.
 */
package com.minovex.instavoip.info;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("ICodecManager")
@Namespace("minovex::instavoip")
@Platform
(
        include = "ive_api_info_codec_manager.h"
)
public class CodecManager extends Pointer {
    protected CodecManager() { }

    // List Handling
        public native PreferredList newPreferredList(String name);  // Create a preferred list
        public native void deletePreferredList(PreferredList list);
        public native PreferredList findPreferredList(String name);
        public native void setDefaultList(PreferredList list);  // Change default
        public native void setDefaultList(String name);
}
