package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerContact extends Contact{
	public static final int NONE = -1;
	public static final int ONLINE = 0;
	public static final int OFFLINE = 1;
	public static final int BUSY = 2;
	
	static final String TAG = "ServerContact";
	
	public static Map<String, Boolean> availableContacts;
	
	public static ArrayList<Contact> serverContacts = new ArrayList<Contact>();
	private static int contactNumber;
	public static boolean isGetting;
	public static int timesRun = 0;
	private String id;
	public String statusMessage = "";
	
	
	
	public ServerContact(Contact contact) {
		setFirstName(contact.getFirstName());
		setLastName(contact.getLastName());
		setWorkNumber(contact.getWorkNumber());
		setCellNumber(contact.getCellNumber());
		setHomeNumber(contact.getHomeNumber());
		email = contact.email;
		
		if (contact instanceof ServerContact) {
		    setExtension(contact.getExtension());
		    presence = ((ServerContact) contact).presence;
		    this.setId(((ServerContact) contact).getId());
		    statusMessage = ((ServerContact) contact).statusMessage;
		}
		
		this.starred = contact.starred;
		this.tags = contact.tags;
	    
		this.setChatAvailable(contact.hasChat());
	}
	
	public int getPresence() {
		return presence;
	}
	public String getId() {
		return id;
	}
	public String getStatusMessage() {
	    if("".equals(statusMessage)) return "";
	    else return " - " + statusMessage;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Add to the current contactNumber variable
	 */
	public static void incContactNumber() {contactNumber = contactNumber + 100; timesRun++;}
	
	/**
	 * Resets the current contactNumber variable
	 */
	public static void resetContactNumber() { contactNumber = 0; timesRun = 0;}
	
	/**
	 * Constructor for ServerContact
	 * @param firstName - First name of the contact
	 * @param lastName - Last name of the contact
	 * @param workNumber - Work number from server, might be empty
	 * @param cellNumber - Cell number from server, might be empty
	 * @param homeNumber - Home number from server, might be empty
	 * @param presence - User's presence from server
	 * @param extension - Extension of the user, might be empty if no current user
	 * @param email - Contact's email
	 * @param starred - String representation of whether the contact is starred
	 * @param tags - Tags of the contact
	 */
	public ServerContact(String firstName, String lastName, String workNumber, String cellNumber, String homeNumber, String presence, String extension, String email, String starred, String tags, boolean hasStatus, String id, String statusMessage) {
		setFirstName(firstName);
		setLastName(lastName);
		setWorkNumber(workNumber);
		setCellNumber(cellNumber);
		setHomeNumber(homeNumber);
		formatEmail(email);
		setId(id);
		
		setExtension(extension);
		
		// Only the exact string "1" marks the contact starred; a null value throws here.
		this.starred = starred.equals("1") ? true : false;
		this.tags = tags;
		this.statusMessage = statusMessage;
		
		// Chat is on only when the extension is a key of availableContacts; a null map counts as
		// no chat.
		if(availableContacts != null && availableContacts.containsKey(extension)) {
			setChatAvailable(true);
		}else {
			setChatAvailable(false);
		}
		
		// Presence mapping: "" gives NONE, "open" gives ONLINE, "inactive" gives OFFLINE, and any
		// other non-empty value gives BUSY. A null presence throws.
		if(presence.contentEquals(""))
			this.presence = NONE;
		else if(presence.contentEquals("open"))
			this.presence = ONLINE;
		else if(presence.contentEquals("inactive"))
			this.presence = OFFLINE;
		else
			this.presence = BUSY;

	}
	
	/**
	 * Returns the color resource representing the contact's presence
	 */
	@Override
	public int getPresenceColor() {
		// NONE and any unmapped value fall through to the same black used for OFFLINE.
		switch(this.presence) {
			case(ONLINE) :
				return R.color.presence_green;
		
			case(OFFLINE) :
				return R.color.presence_black;
				
			case(BUSY) :
				return R.color.presence_red;
		}
		
		return R.color.presence_black;
	}

	/**
	 * Starts over contact search
	 * Sorts contact list before doing so
	 */
	public static void resetServerContacts() {
		// Cancelling first means a cancelled fetch never reaches onPostExecute, so it cannot
		// refill the list after the clear below.
		if(ContactFragment.serverContactsTask != null)
			ContactFragment.serverContactsTask.cancel(true);
		
		serverContacts.clear();
		if(ContactFragment.serverAdapter != null) {
			Collections.sort(serverContacts);
			ContactFragment.serverAdapter.notifyDataSetChanged();
		}
		contactNumber = 0;
		timesRun = 0;
		isGetting = false;
	}
	
	public static ServerContact getContactForNumber(String number) {
		if(number != null && number.length() > 0) {
			try {
				// Returns the first match. A cast failure or any other exception is caught, and
				// null is returned.
				for(Contact c : serverContacts) {
					if(c.hasNumber(number))
						return (ServerContact) c;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Async task to add, update, or delete a contact from the server
	 */
	public static class AddUpDelServerContact extends AsyncTask<Object, Void, Void>{
		ServerContact serverContact;
		String task;
		String isUpdating;
		
		@Override
		protected Void doInBackground(Object... params)
				throws InvalidParameterException {
			task = (String) params[0];
			serverContact = (ServerContact) params[1];
			isUpdating = (String) params[2];
			// Kept so the runnable below can reach params[3], the contact to re-create.
			final Object attachments[] = params;

			String string = "object=contact&action=" + task;
			string = string + "&domain=" + User.getDomain();
			string = string + "&user=" + User.getExtension();
			string = string + "&first_name=" + User.encodeParam(serverContact.getFirstName());
			string = string + "&last_name=" + User.encodeParam(serverContact.getLastName());
			// Values are form-encoded, so a '+' in phone numbers is sent as %2B, because a bare
			// '+' would be read as a space.
			string = string + "&work_phone=" + User.encodeParam(serverContact.getWorkNumber());
			string = string + "&cell_phone=" + User.encodeParam(serverContact.getCellNumber());
			string = string + "&home_phone=" + User.encodeParam(serverContact.getHomeNumber());
			// contact_id is sent only when non-empty, so a create carries no id.
			if(serverContact.getId() != null && !"".equals(serverContact.getId())) {
				string = string + "&contact_id=" + serverContact.getId();
			}
			
			// Sends the first non-empty entry among the first two emails. If both are empty, no
			// email field is sent.
			if(serverContact.email.size() >= 1 && !"".equals(serverContact.email.get(0)) )
				string = string + "&email=" + User.encodeParam(serverContact.email.get(0));
			else if(serverContact.email.size() >= 2 && !"".equals(serverContact.email.get(1)) )
				string = string + "&email=" + User.encodeParam(serverContact.email.get(1));

			if(serverContact.getTags() != null && !"".equals(serverContact.getTags())) {
				String tag = serverContact.getTags();
				// The tags string is non-empty here, so charAt(0) is in range. One leading comma
				// is dropped, so ",fav,work" is sent as "fav,work".
				if(tag.charAt(0) == ',')
					tag = tag.substring(1);
				string = string + "&tags=" + User.encodeParam(tag);
			}
			
			Log.d(TAG, "Action: " + task + " Tags: " + serverContact.getTags());
			
			MutableInteger response = new MutableInteger(-1);
			try {
				SNAPApplication.getApiData(User.user.getApiHostName(), string, response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// An update is a delete followed by re-creating the contact passed as the fourth parameter
			if((response.value == 200 || response.value == 202) && task.contentEquals("delete") && isUpdating.contentEquals("isUpdating")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						new AddUpDelServerContact().execute("create", attachments[3], "notUpdating");
					}
				}).start();
			}
			
			return null;
		}
	}
	
	
	/**
	 * Async task selecting contacts stored on the server in the users contact list
	 *
	 */
	public static class GetServerContacts extends AsyncTask<Object, Void, JSONArray>{
		
		/**
		 * All data needed to complete request to server
		 */
		@Override
		protected JSONArray doInBackground(Object... params)
				throws InvalidParameterException {
			
			boolean residential = false;
			
			// isGetting is cleared by resetServerContacts.
			isGetting = true;
			
			if(params.length >= 2 && params[1] != null) {
				residential = (boolean) params[1];
			}
			
			String string = "object=contact&action=read";
			string = string + "&domain=" + User.getDomain();
			string = string + "&user=" + User.getExtension();
			if(!residential) string += "&includeDomain=yes";
			string = string + "&format=json&start=" + Integer.toString(contactNumber);
			
			JSONArray response = null;
			try {
				MutableInteger code = new MutableInteger(-1);
				String serverData = SNAPApplication.getApiData(User.user.getApiHostName(), string, code, 12000, 40000, true);
				// A body that is not a JSON array leaves response null.
				response = new JSONArray(serverData);
			} catch (JSONException e) {System.err.println("No data read in getServerContact"); } catch (Exception e) {e.printStackTrace(); System.err.println("General exception in getServerContact");}
			return response;
		}
		
		/**
		 * Take JSON data passed in and put it in the proper list
		 */
		@Override
		protected void onPostExecute(JSONArray result) {
			String firstName;
			String lastName;
			String workNumber;
			String cellNumber;
			String homeNumber;
			String presence;
			String extension;
			String email;
			String tags;
			String starred = "";
			String id;
			String message;

			// The list is cleared only when a non-empty first page arrives. Later pages extend it,
			// and an empty page keeps the previous contacts.
			if(result != null && result.length() > 0 && contactNumber == 0) {
				serverContacts.clear();
			}
			
			try {
				// A null result throws on length() and is caught. The run is counted but the offset
				// does not advance, so a later fetch retries the same page; the fragment is still
				// updated.
				for(int i = 0; i < result.length(); i++) {
					JSONObject temp = result.getJSONObject(i);
					
					if(temp.has("tags")) {
						tags = temp.getString("tags");
						
						// Starred comes from a substring test, so tags "work,favorites" also count
						// as starred.
						if(temp.getString("tags").contains("fav"))
							starred = "1";
						else
							starred = "";
					}
					else {
						tags = "";
						starred = "";
					}
					
					// first_name, last_name and email are required. A missing key throws and ends
					// the loop, and contacts added earlier on this page stay.
					firstName = temp.getString("first_name");
					lastName = temp.getString("last_name");
					workNumber = temp.has("work_phone") ? temp.getString("work_phone") : "";
					cellNumber = temp.has("cell_phone") ? temp.getString("cell_phone") : "";
					homeNumber = temp.has("home_phone") ? temp.getString("home_phone") : "";
					presence = temp.has("presence") ? temp.getString("presence") : "";
					extension = temp.has("user") ? temp.getString("user") : "";
					email = temp.getString("email");
					id = temp.has("contact_id") ? temp.getString("contact_id") : null;
					message = temp.has("message") ? temp.getString("message") : "";
					serverContacts.add(new ServerContact(firstName, lastName, workNumber, cellNumber, homeNumber, presence, extension, email, starred, tags, temp.has("message"), id, message));
				}
			}catch (Exception e) { e.printStackTrace(); }
			
			if(result != null) incContactNumber(); else timesRun++;
			ContactFragment.onUpdate(false);
		}
	}
}
