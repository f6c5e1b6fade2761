package com.lanralin.instavoip.android.softphone.events;

/**
 * 
 * Represents an adapter that has been registered.
 *
 */
public class AdapterRegistrationEvent 
{
	/** This is the adapter that has been registered.
	 */
	private Object registeredObject = null;
	
	/**
	 * Constructs an event to indicate an adapter registered.
	 * 
	 * @param registeredObject : The object that has been registered.
	 */
	public AdapterRegistrationEvent(Object registeredObject)
	{
		// The reference is stored as passed, with no null check, so getRegisteredObject can return
		// null.
		this.registeredObject = registeredObject;
	}
	
	/** Returns the object associated with this event
	 * specifically the registered object 
	 * 
	 * @return : The registered object
	 */
	public Object getRegisteredObject()
	{
		return this.registeredObject;
	}
}
