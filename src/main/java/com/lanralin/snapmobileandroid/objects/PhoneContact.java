/*
 * Reads the device address book into the static myPhoneContacts list and sorts it. It keeps only
 * contacts that have a phone number, and puts favorites first, then known presence, then first
 * name ignoring case. For each contact, getContacts queries its phone rows to pick one mobile, one
 * home and one work number. It then queries its email rows and joins them with ';', and wraps the
 * result in a PhoneContact. getContactForNumber later scans that list for a contact holding a
 * given number.
 */
package com.lanralin.snapmobileandroid.objects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhoneContact extends Contact{
    /**
     * Replaced by formatWebsites when a non-empty string is given; otherwise it stays an empty
     * list.
     */
    public List<String> website = new ArrayList<>();
    private String email;
    private String websites;
    private String companyName;
    private String companyTitle;
    private String workAddress;
    private String homeAddress;

    private static final String TAG = "PhoneContact";
    public static ArrayList<Contact> myPhoneContacts = new ArrayList<>();

    /**
     * The device display name goes into firstName and lastName is always "" when built by
     * getContacts. starred must be non-null, and only "1" makes it true. Empty company or address
     * strings leave those fields null.
     */
    public PhoneContact(String firstName, String lastName,
                        String workNumber, String mobileNumber, String homeNumber, String starred, String emails,
                        String websites, String companyName, String companyTitle, String workAddy, String homeAddy){

        this.setFirstName(firstName);
        this.setLastName(lastName);
        this.setWorkNumber(workNumber);
        this.setCellNumber(mobileNumber);
        this.setHomeNumber(homeNumber);
        this.formatEmail(emails);
        this.formatWebsites(websites);
        this.setCompanyName(companyName);
        this.setCompanyTitle(companyTitle);
        this.setWorkAddress(workAddy);
        this.setHomeAddress(homeAddy);
        this.starred = starred.equals("1");

    }

    /**
     * A null context returns at once without clearing the current list.
     */
    public static void getContacts(Context context) {
        if (context == null)
            return;
        destroyPhoneContacts();


        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        // Without contacts permission the query throws SecurityException, and cur stays null. The
        // list then ends empty, because it was already cleared.
        try {
            // Only contacts flagged as having at least one phone number are returned.
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'", null, null);
        }catch(SecurityException e){

        }

        if ((cur != null ? cur.getCount() : 0) > 0) {

            while (cur != null && cur.moveToNext()) {

                // The contact id links the phone and email queries below to this contact.
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)); //Used for the phone and email queries

                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); //Used as the first name

                String favorite = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
                String cellnum="";
                String workNum ="";
                String homeNum="";

                Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                while (phoneCur != null && phoneCur.moveToNext()) {
                    String phoneNo = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    int type = phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    // A mobile number always wins, and "other" fills cellnum only while it is
                    // empty. For example, OTHER "A" then MOBILE "B" gives "B", and MOBILE "B" then
                    // OTHER "A" also gives "B". For home and work the last row wins, and other
                    // types are ignored.
                    switch ( type ){
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            cellnum= phoneNo;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                            if(cellnum.equals(""))cellnum= phoneNo;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            homeNum = phoneNo;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            workNum=phoneNo;
                            break;

                    }
                }

                if (phoneCur != null) {
                    phoneCur.close();
                }

                // List of all emails

                List<String>listEmail = new ArrayList();

                Cursor emailCur = null;

                try{
                    // Email rows are read from the Data table, filtered to this contact and to the
                    // email MIME type.
                    emailCur = cr.
                            query(
                                    ContactsContract.Data.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND " +ContactsContract.Data.MIMETYPE + "='"+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                                    new String[]{String.valueOf(id)},null);
                    while(emailCur != null && emailCur.moveToNext()){
                        String email = emailCur.getString(
                                emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        listEmail.add(email);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

                if (emailCur!=null) {
                    emailCur.close();
                }

                // Each address is followed by ';', so two addresses E1 and E2 become "E1;E2;". No
                // addresses give "".
                StringBuilder emails = new StringBuilder();

                for (int i = 0; i < listEmail.size(); i++){
                    emails.append(listEmail.get(i));
                    emails.append(';');

                }

                myPhoneContacts.add(new PhoneContact( name,"", workNum, cellnum, homeNum, favorite, emails.toString(), "","","","",""));
            }
        }

        if (cur != null) {
            cur.close();
        }

        // compareTo lower-cases first names, so a contact with a null display name throws during
        // the sort. The catch only logs it.
        try {
            Collections.sort(myPhoneContacts);
        }catch(Exception e){
            Log.w(TAG,"Unknown exception:");
            e.printStackTrace();
        }
    }


    /**
     * Splits on single spaces; an empty string leaves the current list as it is.
     */
    protected void formatWebsites(String web) {
        if(!web.isEmpty())
            this.website = new ArrayList<>(Arrays.asList(web.split(" ")));
    }
    /**
     * Empty strings are ignored here and in the setters below, so the field stays null and the
     * getter returns "".
     */
    public void setCompanyName(String name) {
        if(!"".equals(name))
            this.companyName = name;
    }

    public String getCompanyName(){
        return this.companyName == null? "" : this.companyName;
    }

    public void setCompanyTitle(String title) {
        if(!"".equals(title))
            this.companyTitle = title;
    }

    public String getCompanyTitle(){
        return this.companyTitle == null? "" : this.companyTitle;
    }

    public void setWorkAddress(String address) {
        if(!"".equals(address))
            this.workAddress = address;
    }

    public String getWorkAddress(){
        return this.workAddress == null? "" : this.workAddress;
    }

    public void setHomeAddress(String address) {
        if(!"".equals(address))
            this.homeAddress = address;
    }

    public String getHomeAddress(){
        return this.homeAddress == null? "" : this.homeAddress;
    }

    public static void destroyPhoneContacts(){
        myPhoneContacts.clear();
    }

    /**
     * Starred contacts come first. When neither presence is -2, a presence of -1 sorts after any
     * other value. Otherwise the order is by lower-cased first name. For example, two unstarred
     * contacts with presence 0 and -1 put the presence-0 contact first.
     */
    @Override
    public int compareTo(Contact contact){
        //FAVORITES*****
        if (this.starred && !contact.starred){ // a is a favorite & b is not
            return -1; // a comes first
        }else if (!this.starred && contact.starred) { // a is not a favorite & b is
            return +1; // b comes first
        }else if(this.presence != -2 && contact.presence != -2) { // same favorite status, compare on presence
            // contacts with presence -1 go after the others
            if (this.presence == -1 && contact.presence != -1) {
                return +1;
            } else if (this.presence != -1 && contact.presence == -1) {
                return -1;
            }
        }
        return this.getFirstName().toLowerCase().compareTo(contact.getFirstName().toLowerCase());
    }

    //return a contact for the given number if we have one
    public static PhoneContact getContactForNumber( String phoneNumber ) {
        if ( phoneNumber != null && phoneNumber.length() > 0 ) { // param has to have value
            try {
                for ( Contact c : myPhoneContacts ) { // check the phone list
                    if ( c.hasNumber(phoneNumber) ){
                        return (PhoneContact)c;
                    }
                }
            } catch ( Exception e ) { e.printStackTrace(); }
        }
        return null;
    }
}
