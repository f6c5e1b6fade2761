package com.minovex.instavoip.info;

/**
 * Settings common to every account type. SipAccountConfig is the SIP implementation; an
 * Account hands one back through config().
 */
public interface IAccountConfig
{
        void setUser( String user );
        String user();
        void setDisplayName( String displayName );
        String displayName();
        void setEnabled( boolean enabled );
        boolean isEnabled();
        void setChatEnabled( boolean enabled );
        boolean isChatEnabled();
        void setLabel( String label );
        String label();

        // Generic property management, paths relative to the account's node
        void setChild( String propertyName, int value );
        void setChild( String propertyName, String value );
        void setChild( String propertyName, boolean value );
        String getChildString( String propertyName );
        int getChildNumber( String propertyName, int defaultValue );
        boolean getChildBoolean( String propertyName, boolean defaultValue );
}
