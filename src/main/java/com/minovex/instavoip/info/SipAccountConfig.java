/*
 * Wraps the native ISipAccountConfig so Java code can read and write a SIP account's settings:
 * identity, registration, proxy, authentication, transport, keep-alive, RTP security, DSCP
 * priorities and STUN, plus generic named child properties. Most accessors are direct native
 * calls; the enum-typed settings go through Java enums that convert to and from native values.
 * ProtectionOption and TransportType each hold a native value object fetched by integer, while
 * KeepAliveType is a plain Java int mapping that a private native setter casts to the native enum.
 * Instances come from the native Factory.build.
 */
package com.minovex.instavoip.info;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("ISipAccountConfig")
@Namespace("minovex::instavoip")
@Platform
(
        include = "ive_api_info_account_config.h"
)

public class SipAccountConfig extends Pointer implements IAccountConfig
{
        // Protected constructor: Java code obtains instances from Factory.build rather than
        // constructing them.
        protected SipAccountConfig() { }
        // ISipAccountConfig
        //    ProtectionOption
        public enum ProtectionOption
        {
                DISABLED( 0 ),
                ALLOWED( 1 ),
                PREFER( 2 ),
                REQUIRE( 3 );
                /**
                 * Holds the native ProtectionOption for this constant; value and toString read it
                 * through native calls each time they run.
                 */
                private final _ProtectionOption _value;

                /**
                 * Runs native _ProtectionOption.valueOf while the enum initializes, so the native
                 * library must be available when ProtectionOption is first used.
                 */
                private ProtectionOption( int value )
                {
                        _value = _ProtectionOption.valueOf( value );
                }

                public int value()
                {
                        return _value.value();
                }

                public String toString()
                {
                        return _value.name();
                }

                public _ProtectionOption toCpp(){ return _value; }

                /**
                 * Linear search over the constants by native integer value; unmatched values fall
                 * back to DISABLED, so valueOf(3) gives REQUIRE but valueOf(9) gives DISABLED.
                 */
                public static ProtectionOption valueOf( int value )
                {
                        for ( ProtectionOption v : values() )
                                if ( v.value() == value )
                                        return v;
                        return DISABLED;
                }

                /**
                 * Compares integer values rather than native object identity, with the same
                 * DISABLED fallback for unmatched values.
                 */
                public static ProtectionOption valueOf( _ProtectionOption value )
                {
                        for ( ProtectionOption v : values() )
                                if ( v.value() == value.value() )
                                        return v;
                        return DISABLED;
                }
        }

        // Native-side counterpart of ProtectionOption; valueOf returns a const reference to the
        // native value for an integer.
        @Name("ProtectionOption")
        public static class _ProtectionOption extends Pointer
        {
                @ByRef @Const public static native _ProtectionOption valueOf( int value );
                public native int value();
                public native String name();
        }

        // Reads the native option through _rtpSecurityPreference and maps it to the Java enum by
        // integer value.
        public ProtectionOption rtpSecurityPreference()
        {
                return ProtectionOption.valueOf( _rtpSecurityPreference() );
        }

        public void setRtpSecurityPreference( ProtectionOption option )
        {
                setRtpSecurityPreference( option.toCpp() );
        }

        @Override public native void setUser( String user );
        @Override public native String user();
        @Override public native void setDisplayName( String displayName );      //  Display name
        @Override public native String displayName();
        @Override public native void setEnabled( boolean enabled );   // Turn on SIP account?
        @Override public native boolean isEnabled();
        @Override public native void setChatEnabled( boolean enabled );
        @Override public native boolean isChatEnabled();
        @Override public native void setLabel( String label );   // Preference label
        @Override public native String label();
        // Generic property management
        @Override public native void setChild( String propertyName, int value );
        @Override public native void setChild( String propertyName, String value );
        @Override public native void setChild( String propertyName, @Cast( "bool" ) boolean value );

        @Override public native String getChildString( String propertyName );
        @Override public native int getChildNumber( String propertyName, int defaultValue );
        @Override public native boolean getChildBoolean( String propertyName, boolean defaultValue );

        // Specific property declarations
        public native void configureDomainUser( String domain, String user );
        public native void configureP2pUser( String domain, String user );

        public native void setRegisterWithDomain( boolean registerWithDomain );
        public native boolean registerWithDomain();
        public native void setRegistrarAddressCaching( boolean enableCaching );
        public native boolean registrarAddressCaching();
        public native void setRegistrationLifetime( int seconds );
        public native int registrationLifetime();
        public native void setProxyServer( String proxyServer );
        public native String proxyServer();
        public native void setProxyPort( int port );
        public native int proxyPort();
        public native void setLocalInterfaceHint( String hint );
        public native String localInterfaceHint();
        public native void setLocalPort( int port );
        public native int localPort();
        public native void setAuthUsername( String username );
        public native String authUsername();
        public native void setAuthPassword( String password );
        public native String authPassword();
        public native void setDomain( String domain );
        public native String domain();
        // Passes the enum's cached native TransportType by reference to the native setter.
        public void setTransport( TransportType transport ){
                setTransport(transport.toCpp() );
        }

        public native void setTransport( @ByRef _TransportType transport );
        // Maps the native transport back by integer value; an unmatched value becomes AUTO.
        public TransportType transport(){ return TransportType.valueOf( _transport()); }

        @ByRef @Const @Name("transport")
        public native _TransportType _transport();

        public native void setPreferIPv6( boolean preferIPv6 );
        public native boolean preferIPv6();
        public native void setKeepAlive( boolean keepAlive );   // Send keep alive
        public native boolean keepAlive();
        public native void setKeepAliveInterval( int seconds );
        public native int keepAliveInterval();

        // KeepAliveType keeps its value in Java, so the int is handed to the private native
        // setter, which casts it to the native KeepAliveType.
        public void setKeepAliveType( SipAccountConfig.KeepAliveType keepAliveType )
        { setKeepAliveType( keepAliveType.value() ); }

        // Reads the native int through _keepAliveType and maps it with KeepAliveType.valueOf.
        public SipAccountConfig.KeepAliveType keepAliveType()
        { return KeepAliveType.valueOf( _keepAliveType() ); }

        @Name( "keepAliveType" )
        private native int _keepAliveType();

        private native void setKeepAliveType( @Cast( "minovex::instavoip::ISipAccountConfig::KeepAliveType" ) int value );

        // Native-form setter and getter for the RTP security preference; the public enum overloads
        // above wrap these two.
        public native void setRtpSecurityPreference( @ByRef _ProtectionOption option );
        @ByRef @Const @Name("rtpSecurityPreference")
        public native _ProtectionOption _rtpSecurityPreference();
        public native void setDscpSipPriority( int value );
        public native int dscpSipPriority();

        public native void setDscpRtpPriority( int value );
        public native int dscpRtpPriority();

        public enum KeepAliveType {
                SIP     (0),
                REGISTER(1);

                private int _value;

                private KeepAliveType( int value )
                { _value = value; }

                public int value()
                { return _value; }

                /**
                 * Same linear fallback pattern as the other enums, but over plain Java ints:
                 * unmatched values return SIP, so valueOf(1) is REGISTER and valueOf(4) is SIP.
                 */
                public static KeepAliveType valueOf( int value )
                {
                        for ( KeepAliveType t : KeepAliveType.values() )
                                if ( t.value() == value )
                                        return t;
                        return SIP;
                }
        }

        public native void setStunEnable( boolean enable );
        public native boolean stunEnable();

        // ISipAccountConfig
        //    TransportType
        public enum TransportType
        {
                /**
                 * AUTO is -1 and no constant has 2, so TransportType.valueOf(2) returns AUTO, the
                 * same fallback used for any unmatched value.
                 */
                AUTO( -1 ),
                UDP( 0 ),
                TCP( 1 ),
                TLS( 3 );
                /**
                 * Like ProtectionOption, each constant fetches its native TransportType during
                 * enum initialization.
                 */
                private final _TransportType _value;

                private TransportType( int value ) {
                        _value = _TransportType.valueOf(value );
                }

                public int value() {
                        return _value.value();
                }

                public String toString() {
                        return _value.name();
                }

                public _TransportType toCpp(){ return _value; }

                public static TransportType valueOf( int value) {
                        for ( TransportType v : values() )
                                if ( v.value() == value )
                                        return v;
                        return AUTO;
                }

                public static TransportType valueOf( _TransportType value ) {
                        for ( TransportType v : values() )
                                if ( v.value() == value.value() )
                                        return v;
                        return AUTO;
                }
        }

        // Native-side counterpart of TransportType, fetched by integer through valueOf.
        @Name("TransportType")
        public static class _TransportType extends Pointer
        {
                @ByRef @Const public static native _TransportType valueOf( int value );
                public native int value();
                public native String name();
        }

        // Factory
        public static class Factory extends Pointer
        {
                /**
                 * build returns a SipAccountConfig created in native code; destroy is its native
                 * counterpart taking such an object.
                 */
                public static native SipAccountConfig build();

                public static native void destroy(SipAccountConfig obj );
        }
}
