package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base class for all the different types of contacts
 * Contains the basic line of all contacts
 */
public abstract class Contact implements Comparable<Contact> {

    private String firstName;
    private String lastName;
    public String tags;
    private String extension;
    private String workNumber;
    private String cellNumber;
    private String homeNumber;

    public List<String> email = new ArrayList<String>();
    public int presence = -2; // -2 = no presence, -1 = offline
    public boolean starred = false;

    private boolean chatAvailable = false;

    /**
     * Setter for the First Name
     * @param firstName Name of the contact
     */
    public void setFirstName(String firstName) { if(!"".equals(firstName)) { this.firstName = firstName; } }

    /**
     * Setter for the Last Name
     * @param lastName Last Name of the Contact
     */
    public void setLastName(String lastName) { if(!"".equals(lastName)) { this.lastName = lastName; } }

    /**
     * Setter for chat availability
     * @param chatAvailable
     */
    public void setChatAvailable( boolean chatAvailable) { this.chatAvailable = chatAvailable; }

    /**
     * Getter for First Name of Contact
     * @return First Name[String]
     */
    public String getFirstName() { return firstName == null ? "" : firstName; }

    /**
     * Getter for the last name
     * @return Last Name[String]
     */
    public String getLastName() { return lastName == null ? "" : lastName; }

    /**
     * Getter for Full Name
     * @return First + " " + Last, Respecting reverse setting
     */
    public String getWholeName() {
        // An empty part leaves a stray space, for example "Ann " when there is no last name.
        if (User.checkBoolUIConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            return getLastName() + " " + getFirstName();
        }else {
            return getFirstName() + " " + getLastName();
        }
    }

    /**
     * Used for ListView Sections, typically, same as getInitials
     * @return
     */
    public String getSortingLetter() {
        if (User.checkBoolUIConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            if(getLastName().length() > 0) {
                return getLastName().substring(0, 1).toUpperCase();
            }else{
                return "";
            }
        }
        else {
            if(getFirstName().length() > 0) {
                return getFirstName().substring(0, 1).toUpperCase();
            }else{
                return "";
            }
        }
    }

    /**
     * Returns the tags associated with this contact.
     * Returns an empty string if no tags.
     * @return Tags[String]
     */
    public String getTags() { return tags == null ? "" : tags; }

    /**
     * Sets the tags from the text input automatically.
     * @param tags
     */
    public void setTags(String tags) {
        // tags must not be null. "[]" becomes "", and ",a, b" becomes "a,b".
        String cleanTags = tags;
        //Drop a leading ','
        if(!"[]".equals(tags)) {
            if (tags.length() > 0) {
                if (tags.charAt(0) == ',') {
                    cleanTags = tags.substring(1);
                }
            }
            this.tags = cleanTags.replaceAll(" ", "");
        }else {
            this.tags = "";
        }
    }

    /**
     * Gets the initials of the Contacts first and last name
     * @return Initials of the contact (String)
     */
    public String getInitials() {
        String initials = "";
        //Pulls initials from first & last name, respecting the reverse setting.
        if (User.checkBoolUIConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            if(lastName != null && !"".equals(lastName)) {
                initials += lastName.substring(0, 1).toUpperCase();
            }
            if(firstName != null && !"".equals(firstName)) {
                initials += firstName.substring(0, 1).toUpperCase();
            }
        } else {
            if(firstName != null && !"".equals(firstName)) {
                initials += firstName.substring(0, 1).toUpperCase();
            }
            if(lastName != null && !"".equals(lastName)) {
                initials += lastName.substring(0, 1).toUpperCase();
            }
        }
        return initials;
    }

    /**
     * Get the extension of the contact
     * @return ext(String)
     */
    public String getExtension() { return extension == null ? "" : extension; }

    /**
     * Get the work number of the contact
     * @return WorkNumber(String)
     */
    public String getWorkNumber() { return workNumber == null ? "" : workNumber; }

    /**
     * Get the cell number of the contact
     * @return CellNumber (String)
     */
    public String getCellNumber() { return cellNumber == null ? "" : cellNumber; }

    /**
     * Get the home number of the contact
     * @return HomeNumber (String)
     */
    public String getHomeNumber() { return homeNumber == null ? "" : homeNumber; }

    /**
     * Returns the first number that is not null
     * @return Gets first available number
     */
    public String getFirstAvailableNumber() {
        // Checks the numbers in the order extension, work, cell, home. An empty string counts as
        // absent.
        if(extension != null && !"".equals(extension)) {
            return extension;
        }else
        if(workNumber != null && !"".equals(workNumber)) {
            return workNumber;
        }else
        if(cellNumber != null && !"".equals(cellNumber)) {
            return cellNumber;
        }else
        if(homeNumber != null && !"".equals(homeNumber)) {
            return homeNumber;
        }
        return "";
    }

    /**
     * Get the TOTAL number of numbers from this contact
     * @return NumberOfNumbers[int]
     */
    public int getTotalNumbers() {
        int numbersAvail = 0;
        if(extension != null && !"".equals(extension)) { numbersAvail++; }
        if(workNumber != null && !"".equals(workNumber)) { numbersAvail++; }
        if(cellNumber != null && !"".equals(cellNumber)) { numbersAvail++; }
        if(homeNumber != null && !"".equals(homeNumber)) { numbersAvail++; }
        return numbersAvail;
    }

    /**
     * Sets the extension for this contact
     * @param extension
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Sets the work number and strips the leading 1 of 11-digit numbers
     * @param workNumber - (String)
     */
    public void setWorkNumber(String workNumber) {
        // workNumber must not be null. "15551234567" is stored as "5551234567"; other lengths are
        // kept as given.
        if(!"".equals(workNumber) && workNumber.length() == 11 && workNumber.charAt(0) == '1') {
            this.workNumber = workNumber.substring(1);
        }else {
            this.workNumber = workNumber;
        }
    }

    /**
     * Sets the cell number and strips the leading 1 of 11-digit numbers
     * @param cellNumber - (String)
     */
    public void setCellNumber(String cellNumber) {
        if(!"".equals(cellNumber) && cellNumber.length() == 11 && cellNumber.charAt(0) == '1') {
            this.cellNumber = cellNumber.substring(1);
        }else {
            this.cellNumber = cellNumber;
        }
    }

    /**
     * Sets the home number and strips the leading 1 of 11-digit numbers
     * @param homeNumber - (String)
     */
    public void setHomeNumber(String homeNumber) {
        if(!"".equals(homeNumber) && homeNumber.length() == 11 && homeNumber.charAt(0) == '1') {
            this.homeNumber = homeNumber.substring(1);
        }else {
            this.homeNumber = homeNumber;
        }
    }

    @Override
    public int compareTo(Contact o) {
        // Starred contacts come first. Among starred contacts only the name counts. Otherwise an
        // offline contact sorts after any contact that is not offline, and ties fall back to the
        // lowercase name.
        boolean reverseNames = User.checkBoolUIConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false);
        // Starred contacts come first
        if(starred && !o.starred) return -1;
        if(!starred && o.starred) return 1;

        if(starred && o.starred) {
            // Returns starred contacts sorted by name - example output A B C
            if(reverseNames) {
                return getLastName().toLowerCase().compareTo(o.getLastName().toLowerCase());
            }else {
                return getFirstName().toLowerCase().compareTo(o.getFirstName().toLowerCase());
            }
        }

        // Presence logic comes next
        if(presence == -1 || o.presence == -1) { // If either is offline
            if (presence == -1 && o.presence != -1) return 1; // Offline goes last
            if (presence != -1 && o.presence == -1) return -1; // Offline goes last
        }

        // Returns non starred, non different presence contacts sorted by name - example output A B C
        if(reverseNames) {
            return getLastName().toLowerCase().compareTo(o.getLastName().toLowerCase());
        }else {
            return getFirstName().toLowerCase().compareTo(o.getFirstName().toLowerCase());
        }
    }

    /**
     * Blanket method for formatting emails if they are passed into the Contact class
     * Sets the email list from a ';' separated String
     * @param email
     */
    protected void formatEmail(String email) {
        // email must not be null. An empty string leaves the list unchanged, and "a@x;b@y" gives
        // two entries.
        if (!email.isEmpty()) {
            this.email = new ArrayList<>(Arrays.asList(email.split(";")));
        }
    }

    public String getGravitarURL() {
        String gravitar = "";
        if (this.email != null) {
            if(email.size() > 0) {
                final String defaultImage = "mp";
                final String url = "https://www.gravatar.com/avatar/";
                // Only the first address is hashed. "d=mp" picks Gravatar's fallback image when no
                // avatar exists.
                gravitar = url + getMd5(email.get(0).trim().toLowerCase(Locale.ROOT)) + "?d=" + defaultImage;
            }
        }
        return gravitar;
    }

    public static String getMd5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // Hashes the bytes in the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Each byte becomes two hex digits, for example 0x0A becomes "0a", giving 32
                // characters for MD5.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if current contact has a chat available
     * @return boolean
     */
    public boolean hasChat() {
        // Also returns true whenever the extension is empty, regardless of chatAvailable.
        return (chatAvailable || "".equals(getExtension()));
    }

    public int getPresenceColor(){
        return R.color.transparent;
    }

    String callHistoryFormattedNumber = "";

    /**
     * Strips the leading 1 of an 11-digit call number before comparing. A matching whole name wins
     * before any number is checked.
     */
    public boolean compareCallHistory(CallHistory cH){
        if(cH.number.length() == 11 && cH.number.charAt(0)=='1'){
            callHistoryFormattedNumber = cH.number.substring(1);
        }else{
            callHistoryFormattedNumber = cH.number;
        }
        if (cH.name != null && getWholeName().contentEquals(cH.name)) {
            return true;
        }
        if (callHistoryFormattedNumber.isEmpty()) {
            return false;
        }
        return(getCellNumber().contentEquals(callHistoryFormattedNumber)
                ||getHomeNumber().contentEquals(callHistoryFormattedNumber)
                ||getWorkNumber().contentEquals(callHistoryFormattedNumber)
                ||getExtension().contentEquals(callHistoryFormattedNumber));
    }

    public boolean hasNumber(String number){
        // Compares exactly, without stripping a leading 1. The number argument must not be null.
        return(number.equals(extension)
                ||number.equals(homeNumber)
                ||number.equals(workNumber)
                ||number.equals(cellNumber));
    }
}
