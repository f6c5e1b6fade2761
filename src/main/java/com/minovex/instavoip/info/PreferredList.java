/*
 * Binds the native IPreferredList: a named preference that hands out, by reference, its audio
 * codec list and its video codec list, each wrapped as a Java Collection in this package.
 */
package com.minovex.instavoip.info;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IPreferredList")
@Namespace("minovex::instavoip")
@Platform
(
               include = "ive_api_info_preferred_list.h"
)
public class PreferredList extends Pointer
{
    protected PreferredList() { }

    public native String name();
    public native @ByRef AudioCodecList audioCodecList();
    public native @ByRef VideoCodecList videoCodecList();
}
