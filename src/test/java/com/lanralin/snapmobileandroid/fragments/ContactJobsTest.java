/*
 * Drives the Contacts tab: the portal list, the phone's list served by PhoneContacts, search,
 * details, starring, and adding, editing and deleting. openContacts opens the main screen and
 * waits until the server adapter has rows and ServerContact.isGetting is false. openDetails taps a
 * row by its position in the current server adapter. tapRow and find search the shown view tree
 * for a text and click the nearest clickable view around it; CallHistoryJobsTest also uses tapRow.
 * portalContact and the inherited state and requests helpers read back what the portal stored or
 * received, and post makes direct API calls with an optional bearer token.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;

import com.lanralin.snapmobileandroid.objects.ServerContact;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** The Contacts tab: the portal's and the phone's lists, search, details and the contact edits. */
public class ContactJobsTest extends PortalTestBase {

    /** The host's contacts provider, holding one phone contact. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers by URI prefix with fixed rows, whatever the projection, selection or sort order.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                // Every phone-number query gets the same single mobile number, so the one phone
                // contact has one number.
                MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER, Phone.TYPE});
                c.addRow(new Object[]{"15555550888", Phone.TYPE_MOBILE});
                return c;
            }
            if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED});
                // STARRED "0" makes the phone contact unstarred.
                c.addRow(new Object[]{"7", "Quinn Phone", "0"});
                return c;
            }
            // Any other URI, such as an email lookup, gets an empty cursor rather than null, so
            // the caller finds no rows.
            return new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are ignored: insert gives null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String post(String path, String token, String query) throws Exception {
        // No format=json is added here, unlike ChatJobsTest.post, and the query is appended raw,
        // so values must come encoded.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://portal.example/ns-api/" + path + "?" + query).openConnection();
        c.setRequestMethod("POST");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // The response is read in full as UTF-8; an error status makes getInputStream throw.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject portalContact(String id) throws Exception {
        JSONArray all = state("contacts");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).optString("contact_id"))) {
                return all.getJSONObject(i);
            }
        }
        // Gives null once the contact is gone, which the delete check relies on.
        return null;
    }

    private MainActivityTabbed openContacts() throws Exception {
        MainActivityTabbed main = openMain();
        waitFor(() -> ContactFragment.serverAdapter != null && ContactFragment.serverAdapter.getCount() > 0
                && !ServerContact.isGetting);
        return main;
    }

    /** Opens the details of the portal contact with the given first name, as a tap on its row. */
    private void openDetails(MainActivityTabbed main, String firstName) {
        ListView list = main.findViewById(R.id.contact_data_view);
        for (int i = 0; i < ContactFragment.serverAdapter.getCount(); i++) {
            // Positions come from serverAdapter as it is now, so after a search i is the row in
            // the filtered list.
            if (firstName.equals(ContactFragment.serverAdapter.getItem(i).getFirstName())) {
                // performItemClick with a null view passes i as both position and id.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing name fails the test here instead of tapping the wrong row.
        throw new AssertionError("no row for " + firstName);
    }

    /** Taps the row that shows the text: the nearest view around it that takes clicks. */
    static void tapRow(View root, String text) {
        View v = find(root, text);
        // Climbs parents until one has a click listener. If find returned null, the first call
        // throws NullPointerException.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View root, String text) {
        // isShown excludes hidden views that hold the same text. contentEquals compares any
        // CharSequence, so styled text matches too.
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The instanceof check in the loop condition skips views that are not groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void portalListTakesEveryPage() throws Exception {
        // Logs in as user 101 directly to get a token for creating contacts before the app opens.
        String token = new JSONObject(post("oauth2/token/", null, "client_id=g12mobility-android&client_secret="
                + "g12-stand-in-secret&grant_type=password&username=101%40acme.example&password=" + PASSWORD))
                .getString("access_token");
        // The 110 contacts join the user's 3 existing ones: 113 own contacts, more than one page
        // of 100.
        for (int i = 0; i < 110; i++) {
            post("", token, "object=contact&action=create&domain=acme.example&user=101&first_name=Pat&last_name=Page" + i);
        }
        openContacts();
        // 113 own contacts and the domain's other users: two pages of up to 100
        assertTrue(requests("object", "contact", "action", "read", "start", "100").length() > 0);
        // The merged list holds more than the 113 own contacts, and a domain user's first name
        // appears, so both sources are present.
        assertTrue(ServerContact.serverContacts.size() > 113);
        assertTrue(ServerContact.serverContacts.stream().anyMatch(c -> "Erin".equals(c.getFirstName())));
    }

    @Test
    public void phoneContactsAreListedAndSearchFiltersTheLists() throws Exception {
        // The provider is registered under the contacts authority before the main screen opens, so
        // the phone list reads from it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivityTabbed main = openContacts();

        SearchView search = (SearchView) TabFragment.menu.findItem(R.id.action_bar_search).getActionView();
        // false only sets the text without submitting; the adapter still filters down to one row.
        search.setQuery("Erin", false);
        waitFor(() -> ContactFragment.serverAdapter.getCount() == 1);
        assertEquals("Evans", ContactFragment.serverAdapter.getItem(0).getLastName());
        // a longer query that does not extend the last one searches the whole list again
        search.setQuery("Frank", false);
        waitFor(() -> ContactFragment.serverAdapter.getCount() == 1
                && "Fields".equals(ContactFragment.serverAdapter.getItem(0).getLastName()));
        search.setQuery("", false);

        ((Spinner) main.findViewById(R.id.nav_spinner)).setSelection(1);
        // Position 1 of the spinner, selected above, shows phone contacts, and the list's adapter
        // becomes phoneAdapter itself.
        waitFor(() -> ContactFragment.phoneAdapter.getCount() == 1);
        ListView list = main.findViewById(R.id.contact_data_view);
        assertEquals(ContactFragment.phoneAdapter, list.getAdapter());
        // the app keeps a cell number without its leading 1
        assertEquals("5555550888", ContactFragment.phoneAdapter.getItem(0).getCellNumber());
    }

    @Test
    public void detailsStarAndUnstarAContact() throws Exception {
        MainActivityTabbed main = openContacts();
        openDetails(main, "Frank");
        // A portal contact's details offer a delete row.
        assertTrue(main.findViewById(R.id.contact_details_delete_layout).isShown());

        // The floating button toggles the "fav" tag: the first press adds it, the second removes
        // it, and the "ext" tag survives both.
        main.findViewById(R.id.contact_details_fab).performClick();
        waitFor(() -> portalContact("c102").optString("tags").contains("fav"));
        main.findViewById(R.id.contact_details_fab).performClick();
        waitFor(() -> !portalContact("c102").optString("tags").contains("fav"));
        assertTrue(portalContact("c102").optString("tags").contains("ext"));
    }

    @Test
    public void aPhoneContactsDetailsShowNoStar() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivityTabbed main = openContacts();
        ((Spinner) main.findViewById(R.id.nav_spinner)).setSelection(1);
        waitFor(() -> ContactFragment.phoneAdapter.getCount() == 1);
        ((ListView) main.findViewById(R.id.contact_data_view)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.contact_details_number_layout).isShown());
        // A phone contact's details show its number but no star button.
        assertFalse(main.findViewById(R.id.contact_details_fab).isShown());
    }

    @Test
    public void addEditAndDeleteAContact() throws Exception {
        MainActivityTabbed main = openContacts();
        // edited from a search's result, whose row differs from the contact's place in the full list
        ((SearchView) TabFragment.menu.findItem(R.id.action_bar_search).getActionView()).setQuery("Fra", false);
        // With the filter applied, the contact sits at row 0, not at its place in the full list.
        waitFor(() -> ContactFragment.serverAdapter.getCount() == 1);
        openDetails(main, "Frank");
        tapRow(main.getWindow().getDecorView(), main.getString(R.string.edit_contact));
        assertEquals("Frank", ((TextView) main.findViewById(R.id.FirstNameEditText)).getText().toString());
        // Only the home number is typed. The last-name check below shows that fields left alone
        // are kept in the update.
        type(main, R.id.HomeNumberEditText, "5555550999");
        shadowOf(main).clickMenuItem(R.id.action_bar_submit);
        waitFor(() -> "5555550999".equals(portalContact("c102").optString("home_phone")));
        assertEquals("Fields", portalContact("c102").optString("last_name"));
        main.onBackPressed(); // from the details back to the list
        shadowOf(Looper.getMainLooper()).idle();

        // After the edit, a new contact is added from the menu.
        shadowOf(main).clickMenuItem(R.id.action_bar_add_contact);
        shadowOf(Looper.getMainLooper()).idle();
        type(main, R.id.FirstNameEditText, "Hank");
        type(main, R.id.LastNameEditText, "Hill & Sons");
        type(main, R.id.EmailEditText, "hank+tools@example.net");
        type(main, R.id.CellNumberEditText, "15555550777");
        shadowOf(main).clickMenuItem(R.id.action_bar_submit);
        // Exactly one create request with this first name must be sent.
        waitFor(() -> requests("object", "contact", "action", "create", "first_name", "Hank").length() == 1);
        JSONObject created = requests("first_name", "Hank").getJSONObject(0).getJSONObject("params");
        // The cell number typed with a leading 1 is sent without it.
        assertEquals("5555550777", created.getString("cell_phone"));
        // an ampersand and a plus reach the portal as typed
        assertEquals("Hill & Sons", created.getString("last_name"));
        assertEquals("hank+tools@example.net", created.getString("email"));

        // The same contact as edited is now deleted: tapping the delete row opens a dialog, and
        // its positive button confirms.
        openDetails(main, "Frank");
        tapRow(main.getWindow().getDecorView(), main.getString(R.string.delete_contact));
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is done when the portal no longer holds the contact's id.
        waitFor(() -> portalContact("c102") == null);
    }
}
