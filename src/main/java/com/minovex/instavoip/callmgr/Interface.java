/*
 * Java binding to the native IInterface. It exposes the account list and an event source whose
 * items are native IEvent objects, read through typed accessors. Events come from
 * getNextEvent(block) and are passed to deleteEvent. Native enum-like classes such as _Type and
 * the _Error and _Status types are turned into Java enums by comparing integer values. For the
 * enums declared here, an unmatched value becomes NONE. AccountList adapts the native list to
 * java.util.Collection for reading, and its standard mutators throw.
 */
package com.minovex.instavoip.callmgr;

import com.minovex.instavoip.info.SipAccountConfig;
import com.minovex.instavoip.ve.AudioChannel;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IInterface")
@Namespace("minovex::instavoip")
@Platform      (include = "ive_api_cm_interface.h")
public class Interface extends Pointer
{
	public static final int DEFAULT_QUEUE_SIZE     = 50;

	protected Interface() {}
	
	public          native  @ByRef  AccountList       	               accounts         ();
	public          native          void                                 deleteEvent      (Event event);
	// The block flag goes straight to native code, so what a non-blocking call returns when
	// nothing is queued is decided there.
	public          native          Event        	                       getNextEvent     (boolean block);
	public          native          void                                 signalEventHandlerStarted();
	public          native          void                                 signalEventHandlerStopped();

	// Inner, non-static class, so each Java instance also holds its enclosing Interface. Only
	// iterator, contains, isEmpty and size read native state. Every standard mutator and both
	// toArray methods throw UnsupportedOperationException, so new ArrayList<>(accounts), which
	// calls toArray, fails, while a for-each loop works.
	@Name("IAccountList")
	public class AccountList extends Pointer implements Collection<Account>
	{
	    @Name("iterator") private native AccountIterator _iterator();

	    /**
	     * Each call asks native code for a new AccountIterator, so two loops do not share a
	     * position.
	     */
	    @Override public Iterator<Account>     iterator() { return _iterator();				    }
	    /**
	     * The Object overload casts before the native call. A non-Account argument throws
	     * ClassCastException, while null passes the cast and is handed to native code.
	     */
	    private          native                boolean             contains(Account a);          @Override public boolean    contains(Object a) { return contains  ((Account) a);   }
	    @Override public native                boolean             isEmpty ();
	    @Override public native                int                 size    ();
	    /**
	     * Accounts enter and leave the list only through addNew and removeAndDelete, because add
	     * and remove below throw.
	     */
	    public           native                Account             addNew  (SipAccountConfig config);
	    public           native                void                removeAndDelete (Account account);
	    public           native                void                activateAll     ();
	    public           native                void                deactivateAll   ();
	    public           native                void                restartAll      ();
	    @Override                                                                       public        boolean           add    (Account o)       { throw new UnsupportedOperationException();}
	    @Override                                                                       public        boolean           remove (Object o)        { throw new UnsupportedOperationException();}
	    @Override                                                                       public        Object[]          toArray()                { throw new UnsupportedOperationException();}
	    @Override                                                                       public <T> T[]          toArray(T[] a)           { throw new UnsupportedOperationException();}
	    @Override                                                                       public        boolean           containsAll(Collection<?> collection) { throw new UnsupportedOperationException();}
	    @Override                                                                       public        boolean           addAll(Collection<? extends Account> accounts) { throw new UnsupportedOperationException();}
	    @Override                                                                       public        boolean           removeAll(Collection<?> collection) { throw new UnsupportedOperationException();}
	    @Override                                                                       public        boolean           retainAll(Collection<?> collection) { throw new UnsupportedOperationException();}
	    @Override                                                                       public void                     clear()           { throw new UnsupportedOperationException();}

		@Name("IAccountIterator")
		public class AccountIterator  extends Pointer implements Iterator<Account>
		{
			/**
			 * next() returns the native account by reference, and remove() always throws, so the
			 * iterator cannot change the list.
			 */
			@Override public     native @ByRef Account        next();
			@Override public     native        boolean        hasNext();
			@Override public              void  remove()     { throw new UnsupportedOperationException();}
		}
	}

	@Name("IEvent")
	public static class Event extends Pointer
	{
		/**
		 * Each constant fetches its native _Type through _Type.valueOf(int) when the enum class
		 * initializes, so the first use of Type makes one native call per constant. value() and
		 * toString() then query that cached native object on every call.
		 */
		public enum Type
		{
			NONE                              (0),
			ACCOUNT_STATUS                    (1),
			ACCOUNT_ERROR                     (2),
			CALL_INCOMING                     (3),
			CALL_OUTGOING                     (4),
			CALL_DIALING                      (5),
			CALL_RINGBACK                     (6),
			CALL_ACTIVE                       (7),
			CALL_HOLD_STATE_LOCAL             (8),
			CALL_HOLD_STATE_PEER              (9),
			CALL_ERROR                        (10),
			CALL_HANGUP                       (11),
			DIRECT_CALL_NAMED_EVENT           (160),
			DIRECT_CALL_TRANSFER_REQUEST      (161),
			DIRECT_CALL_TRANSFER_SUCCESS      (162),
			DIRECT_CALL_TRANSFER_FAIL         (163),
			DIRECT_CALL_STREAM_MODIFIED       (164),
			DIRECT_CALL_REDIRECTED            (165),
			DIRECT_VOIP_REQUEST_RECEIVED      (192),
			DIRECT_VOIP_REQUEST_ERROR         (193),
			DIRECT_VOIP_RESPONSE_RECEIVED     (194),
			DIRECT_VOIP_RESPONSE_SENT         (195),
			DIRECT_VOIP_RESPONSE_ERROR        (196),
			DIRECT_CONTACT_UNSUBSCRIBED       (208),
			DIRECT_CONTACT_PENDING            (209),
			DIRECT_CONTACT_SUBSCRIBED         (210),
			DIRECT_CONTACT_PEER_UNSUBSCRIBED  (211),
			DIRECT_CONTACT_NEW_REQUEST        (212),
			DIRECT_CONTACT_PEER_SUBSCRIBED    (213),
			DIRECT_CONTACT_STATUS_UPDATE      (214),
			DIRECT_CONTACT_ERROR              (215),
			DIRECT_ACCOUNT_NETWORK_LATENCY    (224),
			DIRECT_CHAT_SESSION_OPENED        (240),
			DIRECT_CHAT_INCOMING              (241),
			DIRECT_CHAT_SENT_OK               (242),
			DIRECT_CHAT_ERROR                 (243),
			DIRECT_CHAT_SESSION_CLOSED        (244),
			EXIT                              (255);

			/**
			 * Linear search over all constants. valueOf(7) returns CALL_ACTIVE, while a value with
			 * no constant, such as 12, returns NONE instead of throwing.
			 */
			public static Type valueOf(int value) { for ( Type t : values() ) if ( t.value() == value ) return t; return NONE; }

			/**
			 * Matches by integer value rather than by native object identity, so any _Type whose
			 * value() is 255 maps to EXIT.
			 */
			public static Type valueOf(_Type t)   { for ( Type type : values() ) if ( type.value() == t.value() ) return type; return NONE; }

			private final _Type _value;
			Type(int value)         { _value = _Type.valueOf(value); }
			public int value()      { return _value.value(); }
			public String toString(){ return _value.name(); }
			public _Type toCpp()    { return _value; }
		}
		@Name("Type")
			public static class _Type extends Pointer
			{
				public      native int                        value();
				public      native String                     name();
				public  static native @Const @ByRef _Type     valueOf(int x);
			}

		public           native          Account           account                   ();
		/**
		 * Reads the native type through the private _type() and converts it with
		 * Type.valueOf(_Type), so an unlisted native code reads as NONE.
		 */
		public                           Type              type                      () { return Type.valueOf(_type()); }
		private @Name("type") native @Const @ByRef  _Type        _type                     ();
		public           native          Call              call                      ();
		/**
		 * The public error and status accessors each read the matching private native reference
		 * below and convert it with that class's Java valueOf.
		 */
		public                           Call.Error        callError                 () { return Call.Error.valueOf(_callError()); }
		public           native          boolean           isLocalHangup             ();
        public           native          boolean           isStreamModified              (@ByRef Call._StreamMode    streamMode);
        public           native          boolean           isStreamModifiedFlagSet       (@ByRef Call._StreamModifiedFlag streamModifiedFlag);
        /**
         * These two overloads convert the Java enum with toCpp() and call the native by-reference
         * variant just above.
         */
        public                           boolean           isStreamModified              (Call.StreamMode    streamMode) { return isStreamModified(streamMode.toCpp()); }
        public                           boolean           isStreamModifiedFlagSet       (Call.StreamModifiedFlag streamModifiedFlag) { return isStreamModifiedFlagSet(streamModifiedFlag.toCpp()); }
		public           native          boolean           localOnHold               ();
		public           native          boolean           peerOnHold                ();
		public           native          Contact           contact                   ();
		public                           Contact.Error     contactError              () { return Contact.Error.valueOf(_contactError()); }
		public           native          String            fromUri                   ();
		public                           Account.Status    accountStatus             () { return Account.Status.valueOf(_accountStatus()); }
		public                           Account.Error     accountError              () { return Account.Error.valueOf(_accountError()); }
		public           native          int               accountNetworkLatency     ();
		private @Name("accountStatus") native    @Const @ByRef Account._Status     _accountStatus            ();
		private @Name("accountError")  native    @Const @ByRef Account._Error      _accountError             ();
		private @Name("callError")     native    @Const @ByRef Call._Error         _callError                ();
		private @Name("contactError")  native    @Const @ByRef Contact._Error      _contactError             ();
		public           native          ChatSession       chat                      ();
		public                           ChatSession.Error chatError                 () { return ChatSession.Error.valueOf(_chatError()); }
		private @Name("chatError")     native    @Const @ByRef ChatSession._Error  _chatError                ();
		public           native          int               chatMessageLength         ();
		public  @Name("chatMessageData") native @Cast("const void*") BytePointer _chatMessageData() ; // use chatMessageData() or chatMessageString() instead
		
		// work-around
		public ByteBuffer chatMessageData()
		{
			// The native pointer arrives without a known size. Setting its capacity to
			// chatMessageLength() before asByteBuffer() makes the view span exactly the message
			// bytes, and that view reads native memory directly.
			BytePointer _pointer = _chatMessageData();
			                          _pointer.capacity(chatMessageLength());
			ByteBuffer _temp1 = _pointer.asByteBuffer();

			// Copies into a heap buffer so the result has a backing array for array(). For a
			// 5-byte message this gives a 5-byte buffer flipped back to position 0, so relative
			// get() sees all 5 bytes remaining.
			ByteBuffer _temp2 = ByteBuffer.allocate(_temp1.capacity());
					                  _temp2.put(_temp1);
					                  _temp2.flip();
			return _temp2;
		}
		public            String              chatMessageString()
		{
			// Decodes using contentEncoding() as the charset name. If that name is null or
			// unknown, the constructor throws and the catch decodes with the platform default
			// charset instead. Each path copies the bytes again through chatMessageData().
			try                   { return new String(chatMessageData().array(), contentEncoding()); }
			catch (Exception ex)  { return new String(chatMessageData().array()); }
		}

		private @Name("voipRequestError")  native @Const @ByRef VoipRequest._Error   _voipRequestError               ();
		private @Name("voipResponseError") native @Const @ByRef VoipResponse._Error  _voipResponseError             ();
		public           native        String          contentType               ();
		public           native        String          contentLanguage           ();
		public           native        String          contentEncoding           ();
		public           native        String          redirectUri               ();
		public           native        String          sipBodyString             ();

		public VoipRequest.Error voipRequestError()
		{return VoipRequest .Error.valueOf(_voipRequestError());}
		public VoipResponse.Error  voipResponseError()
		{return VoipResponse.Error.valueOf(_voipResponseError());}

		public           native          String          sipMethodString           ();
		public           native          String          sipResponseReasonString   ();
		public           native          String          sipHeaderValue            (String headerName);
		public           native          String          sipFirstHeaderName        ();
		public           native          String          sipNextHeaderName         ();
		public           native          String          sipCurrentHeaderValue     ();
		public           native          VoipRequest     request                   ();
		public           native          VoipResponse    response                  ();
		public   @Name("namedEventType")   native @Const   @ByRef   AudioChannel._NamedEventType    _namedEventType          ();
		/**
		 * Converts the native reference from _namedEventType() with
		 * AudioChannel.NamedEventType.valueOf; namedEventSource below does the same for the
		 * source.
		 */
		public                           AudioChannel.NamedEventType    namedEventType     () { return AudioChannel.NamedEventType.valueOf(_namedEventType()); }
		public   @Name("namedEventSource") native @Const   @ByRef   AudioChannel._NamedEventSource  _namedEventSource        ();
		public                           AudioChannel.NamedEventSource  namedEventSource   () { return AudioChannel.NamedEventSource.valueOf(_namedEventSource()); }
		public           native          char              namedEventValue           ();
		public           native          String          replyToUri                ();
		public           native          String          replyToUser               ();
		public           native          String          replyToDomain             ();
		public           native          String          replyToName               ();
		public           native          int                  sipResponseCode           ();
	}
	
	// build() takes no argument, and build(int maxEvents) passes its bound to native code; destroy
	// takes the instance to dispose.
	public static class Factory extends Pointer
	{
		public static native Interface build();
		public static native Interface build(int maxEvents);
		public static native void      destroy(Interface instance);
	}
}
