/*
 * Declares a callback that receives an InstaVoIP interface event and returns a boolean.
 */
package com.lanralin.instavoip.android.softphone.service;

import com.minovex.instavoip.callmgr.Interface;

public interface InterfaceEventHandler {
    boolean onInterfaceEvent(Interface.Event interfaceEvent);
}
