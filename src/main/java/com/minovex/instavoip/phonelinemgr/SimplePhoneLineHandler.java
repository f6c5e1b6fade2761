/*
 * Handler that builds its own native JNI helper and wires it to itself. Call init first, then use
 * getHelper, and call destroy to release the native helper.
 */
package com.minovex.instavoip.phonelinemgr;

/** Used for speeding up callback creation */
public abstract class SimplePhoneLineHandler extends PhoneLineHandler
{
    private JniPhoneLineHandlerHelper _helper;

    public void init() {
        _helper = JniPhoneLineHandlerHelper.Factory.build();
        _helper.setAllHelpers(this);
    }

    protected SimplePhoneLineHandler() {}

    public JniPhoneLineHandlerHelper getHelper() {
        if(_helper ==null) {throw new NullPointerException("Did you forget to call init() on this handler?  helper is null");}
        return _helper;
    }

    public void destroy() {
        JniPhoneLineHandlerHelper.Factory.destroy(_helper);
    }
}
