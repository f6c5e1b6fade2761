/*
 * Declares an empty public class in the debug package, with no members.
 */
package com.lanralin.instavoip.android.softphone.debug;

public class DebugFragmentBase {
}
