/*
 * Wraps the native IPhoneLineManager, which allocates VoIP accounts, phone lines and analog
 * channels and then places calls, sends chat messages and activates, deactivates or restarts
 * accounts. Java ints for counts and ids are range-checked to 0..255 and narrowed to short before
 * each native call that takes unsigned char. The two nested Java enums each hold a reference to a
 * constant native enum object, turning Java constants into native values through toCpp and back
 * through valueOf. The public init needs a SimplePhoneLineHandler whose helper is already set.
 */
package com.minovex.instavoip;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.phonelinemgr.JniPhoneLineHandlerHelper;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.phonelinemgr.PhoneLineHandler;
import com.minovex.instavoip.phonelinemgr.SimplePhoneLineHandler;

import java.util.NoSuchElementException;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip")
@Name("IPhoneLineManager")
@Platform(include="ive_api_phone_line_manager.h")
public class PhoneLineManager extends Pointer {
    protected PhoneLineManager() {}

    /**
     * Wrapper class for Phone Line Manager's LineSelectionMethod class.
     */
    @Name("LineSelectionMethod")
    private static class _LineSelectionMethod extends Pointer {
            @ByRef
            public native static @Const
            _LineSelectionMethod valueOf(int value);

            public native int value();
    }

    public static enum LineSelectionMethod {
        ACCOUNT_LINE_FIRST_AVAILABLE(0),
        ACCOUNT_LINE_PREFER(1),
        ACCOUNT_LINE_LOCK(2);

        /**
         * Fetched through native code when the enum class initializes, so the native library must
         * already be loaded before this enum is first touched.
         */
        private final _LineSelectionMethod _value;

        LineSelectionMethod(int value) {
            _value = _LineSelectionMethod.valueOf(value);
        }

        public int value() {
            return _value.value();
        }

        public _LineSelectionMethod toCpp() {
            return _value;
        }

        /**
         * Linear search over the three constants by their native numbers; any other number, such
         * as 3, throws NoSuchElementException.
         */
        public static LineSelectionMethod valueOf(int value)
                throws NoSuchElementException {
            for (LineSelectionMethod m : LineSelectionMethod.values()) {
                if (m.value() == value) {
                    return m;
                }
            }
            throw new NoSuchElementException("invalid LineSelectionMethod value");
        }

        /**
         * Matches a native object to a constant by number, not by pointer identity, so any native
         * object carrying 0, 1 or 2 maps back.
         */
        public static LineSelectionMethod valueOf(_LineSelectionMethod method)
                throws NoSuchElementException {
            for (LineSelectionMethod m : LineSelectionMethod.values()) {
                if (m.value() == method.value()) {
                    return m;
                }
            }
            throw new NoSuchElementException("invalid LineSelectionMethod value");
        }
    }

    @Name("AnalogDriverActivationMode")
    private static class _AnalogDriverActivationMode extends Pointer {
        @ByRef
        public native static @Const
        _AnalogDriverActivationMode valueOf(int value);

        public native int value();
    }

    /**
     * Mirrors LineSelectionMethod for the native AnalogDriverActivationMode: each constant caches
     * its native object at class initialization and the two valueOf methods search by number.
     */
    public static enum AnalogDriverActivationMode {
        ALWAYS(0),
        WHEN_LINE_IN_USE(1),
        WHEN_LINE_ACTIVE(2);

        private final _AnalogDriverActivationMode _value;

        private AnalogDriverActivationMode(int value) {
            _value = _AnalogDriverActivationMode.valueOf(value);
        }

        public int value() {
            return _value.value();
        }

        public _AnalogDriverActivationMode toCpp() {
            return _value;
        }

        public static AnalogDriverActivationMode valueOf(int value)
                throws NoSuchElementException {
            for (AnalogDriverActivationMode m :AnalogDriverActivationMode.values()) {
                if (m.value() == value) {
                    return m;
                }
            }
            throw new NoSuchElementException("invalid AnalogDriverActivationMode value");
        }

        public static AnalogDriverActivationMode valueOf(_AnalogDriverActivationMode method)
                throws NoSuchElementException {
            for (AnalogDriverActivationMode m :AnalogDriverActivationMode.values()) {
                if (m.value() == method.value()) {
                    return m;
                }
            }
            throw new NoSuchElementException("invalid AnalogDriverActivationMode value");
        }
    }

    /**
     * Create the underlying objects in InstaVoIP.
     * @param maximumNumberOfVoipAccounts maximum number of accounts InstaVoIP can allocate
     * @param numberOfPhoneLines number of phone lines InstaVoIP can allocate
     * @param numberOfAnalogChannels number of analog channels internally
     * @param phoneLineHandler helper object
     * @param analogDriverActivationMode analog driver activation mode
     * @param lineSelectionMethod method used to select PhoneLines
     * @exception IllegalArgumentException one or more arguments are out of range
     */
    public void init(int maximumNumberOfVoipAccounts,
              int numberOfPhoneLines,
              int numberOfAnalogChannels,
              SimplePhoneLineHandler phoneLineHandler,
              AnalogDriverActivationMode analogDriverActivationMode,
              LineSelectionMethod lineSelectionMethod)
            throws IllegalArgumentException, NullPointerException {
        // The helper is what actually crosses to native code; a null helper means the handler was
        // not initialized, and the exception's message says so.
        JniPhoneLineHandlerHelper helper = phoneLineHandler.getHelper();
        if (helper == null) {
            throw new NullPointerException(
                    "Did you forget to call handler.init()?  handler.getHelper() is null");
        }
        // Delegates to the private overload, which takes the helper as a PhoneLineHandler and
        // performs the range checks.
        init(maximumNumberOfVoipAccounts,
                numberOfPhoneLines,
                numberOfAnalogChannels,
                helper,
                analogDriverActivationMode,
                lineSelectionMethod);
    }

    private void init(int maximumNumberOfVoipAccounts,
              int numberOfPhoneLines,
              int numberOfAnalogChannels,
              PhoneLineHandler phoneLineHandler,
              AnalogDriverActivationMode analogDriverActivationMode,
              LineSelectionMethod lineSelectionMethod)
    throws IllegalArgumentException, NullPointerException {
        // Each count must fit an unsigned char, 0 to 255; e.g. 256 is rejected here rather than
        // wrapping to 0 in native code.
        if (maximumNumberOfVoipAccounts < 0 || maximumNumberOfVoipAccounts > 255)
            throw new IllegalArgumentException("maximumNumberOfVoipAccounts out of bounds");
        if (numberOfPhoneLines < 0 || numberOfPhoneLines > 255)
            throw new IllegalArgumentException("numberOfPhoneLines out of bounds");
        if (numberOfAnalogChannels < 0 || numberOfAnalogChannels > 255)
            throw new IllegalArgumentException("numberOfAnalogChannels out of bounds");
        // Checked again because this overload takes any PhoneLineHandler; the mode and selection
        // arguments are not checked and a null one throws NullPointerException at toCpp.
        if (phoneLineHandler == null)
            throw new NullPointerException("Handler is null");

        // Java has no unsigned byte, so values go as short and the @Cast on the native signature
        // narrows them: 200 stays 200 rather than the -56 a Java byte would hold.
        init((short) maximumNumberOfVoipAccounts,
                (short) numberOfPhoneLines,
                (short) numberOfAnalogChannels,
                phoneLineHandler,
                analogDriverActivationMode.toCpp(),
                lineSelectionMethod.toCpp());
    }

    /**
     * Native lookup by id taken as unsigned char; reached only through the public int overload.
     */
    @ByRef
    private native Line line(@Cast("unsigned char") short lineId);

    public Line line(int lineId)
            throws IllegalArgumentException, NoSuchElementException {
        // Same 0 to 255 bound as init; out-of-range ids throw IllegalArgumentException before any
        // native call.
        if (lineId < 0 || lineId > 255)
            throw new IllegalArgumentException("lineId out of bounds");
        short id = (short) lineId;
        // Any exception from the native lookup is replaced by NoSuchElementException, and its
        // original cause is not kept.
        try {
            return line(id);
        } catch (Exception e) {
            throw new NoSuchElementException("lineId doesn't correspond to a valid line");
        }
    }

    @ByRef
    private native Account account(@Cast("unsigned char") short accountId);

    public Account account(int accountId)
            throws IllegalArgumentException, NoSuchElementException {
        if (accountId < 0 || accountId > 255)
            throw new IllegalArgumentException("accountId out of bounds");
        short id = (short) accountId;
        // Handled like line: bound check, narrowing, and any native failure turned into
        // NoSuchElementException.
        try {
            return account(id);
        } catch (Exception e) {
            throw new NoSuchElementException("lineId doesn't correspond to a valid line");
        }
    }

    private native void activateAccount(@Cast("unsigned char") short accountId);

    /**
     * The single-account activate, deactivate and restart wrappers share one pattern: reject ids
     * outside 0 to 255, then narrow to short.
     */
    public void activateAccount(int accountId) {
        if (accountId < 0 || accountId > 255)
            throw new IllegalArgumentException("accountId out of bounds");
        activateAccount((short) accountId);
    }

    private native void deactivateAccount(@Cast("unsigned char") short accountId);

    public void deactivateAccount(int accountId) {
        if (accountId < 0 || accountId > 255)
            throw new IllegalArgumentException("accountId out of bounds");
        deactivateAccount((short) accountId);
    }

    private native void restartAccount(@Cast("unsigned char") short accountId);

    public void restartAccount(int accountId) {
        if (accountId < 0 || accountId > 255)
            throw new IllegalArgumentException("accountId out of bounds");
        restartAccount((short) accountId);
    }

    @ByRef
    private native Line sendCall(String destinationUri, @Cast("unsigned char") short accountId)
            throws RuntimeException;

    /**
     * Returns a reference to the native Line that carries the outgoing call; native failures
     * propagate as RuntimeException, not NoSuchElementException.
     */
    public Line sendCall(String destinationUri, int accountId)
            throws RuntimeException, IllegalArgumentException {
        if (accountId < 0 || accountId > 255)
            throw new IllegalArgumentException("accountId out of bounds");
        return sendCall(destinationUri, (short) accountId);
    }

    @ByRef
    private native void sendChatMessage(String receipient,
                                    String msg,
                                    @Cast("unsigned char") short accountId)
            throws RuntimeException;

    /**
     * Same account bound as sendCall; the recipient and message strings are passed through without
     * checks.
     */
    public void sendChatMessage(String receipient,
                                String msg,
                                int accountId)
            throws RuntimeException, IllegalArgumentException {
        if (accountId < 0 || accountId > 255)
            throw new IllegalArgumentException("accountId out of bounds");
        sendChatMessage(receipient, msg, (short) accountId);
    }

    /**
     * The all-account operations take no id, so they need no bound check.
     */
    public native void activateAllAccounts();
    public native void deactivateAllAccounts();
    public native void restartAllAccounts();
    public native void destroy();
    public native void updateAccounts();

    /**
     * Target of the private init; the handler and both native enum objects are passed by reference
     * to the C++ function.
     */
    private native void init(@Cast("unsigned char") short maximumNumberOfVoipAccounts,
              @Cast("unsigned char") short numberOfPhoneLines,
              @Cast("unsigned char") short numberOfAnalogChannels,
              @ByRef PhoneLineHandler phoneLineHandler,
              @ByRef _AnalogDriverActivationMode analogDriverActivationMode,
              @ByRef _LineSelectionMethod lineSelectionMethod);
}
