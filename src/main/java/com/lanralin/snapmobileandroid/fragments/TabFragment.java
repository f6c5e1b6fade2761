/*
 * Builds the main tabbed screen: a TabLayout over a CustomViewPager filled by TabFragmentAdapter,
 * and it reconfigures the host activity's toolbar spinner, title and FAB for each page. Swiping
 * pages drives tab labels and spinner contents, and tapping tabs drives the pager, except the last
 * "more" tab, which toggles a layout in the activity and selects the previous tab again. Tab
 * positions depend on User.chatEnabled(): with chat there are five tabs (chat at 2, history at 3,
 * more at 4), without it four. The host activity must be both a MainActivity and a
 * MainActivityTabbed for the casts to succeed.
 */
package com.lanralin.snapmobileandroid.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.TabFragmentAdapter;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomViewPager;

public class TabFragment extends Fragment {
	private static final String TAG = "TabFragment";

	/**
	 * These static fields are reassigned on each onCreateView and onResume, so they point at the most
	 * recently inflated view while it exists.
	 */
	public static Menu menu;
	
	public static CustomViewPager viewPager;
	public static TabLayout tabLayout;
	public static boolean moreOpen = false;
	/**
	 * Only the chat-enabled branch of onPageSelected writes this: it is set false there and then
	 * true only for the chat page at position 2.
	 */
	public static boolean showingChat = false;

	/**
	 * Assigned by setupToolbarSpinner; onPageSelected uses its own local lookup instead.
	 */
	Spinner actions;

	public enum State { START, LOADING, DATA };

	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
	}

	public void onCreate(Bundle savedInstances, String type) {

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		// With a null parent, the root layout's layout params are not applied; the fragment
		// manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.tab_layout, null);

		tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);

		// getColor returns a resolved color value, not a resource id, and it is used directly as
		// the indicator color.
		int imageResId = getActivity().getResources().getColor(R.color.secondary);

		tabLayout.setSelectedTabIndicatorColor(imageResId);
		// A limit of 5 pages on each side keeps every page of this pager alive, so switching tabs
		// never recreates a page.
		viewPager.setOffscreenPageLimit(5);

		viewPager.setAdapter(new TabFragmentAdapter(getChildFragmentManager()));
		// Clearing first guarantees the listener below is the only one reacting to page changes.
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Keeps the tab indicator following a drag, for example i=1 and v=0.5 puts it halfway
			// between tabs 1 and 2.
			@Override public void onPageScrolled(int i, float v, int i1) {
				if (i == 4) return;
				tabLayout.setScrollPosition(i, v, false);
			}
			@Override public void onPageSelected(int position) {
				// This is the extra tab for more navigation
				if (position == 4) return;

				// Each selection of a page other than 4 turns swiping back on.
				viewPager.setPagingEnabled(true);

				Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

				// Hide all text for tabs
				for (int i = 0; i < tabLayout.getTabCount(); i++) {
					tabLayout.getTabAt(i).setText("");
				}

				// The spinner belongs to the activity's toolbar and may be absent, which is why
				// every branch null-checks it.
				Spinner actions = (Spinner) getActivity().findViewById(R.id.nav_spinner);

				// Both switches exist because the chat tab shifts history and more up by one
				// position.
				if (User.chatEnabled()) {
					showingChat = false;

					switch (position) {
						case 0:
							if (actions != null) {
								actions.setVisibility(View.VISIBLE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
							((MainActivityTabbed) getActivity()).changeVisibleFab(true);
							setupToolbarSpinner(toolbar, R.array.contact_array);
							tabLayout.getTabAt(position).setText(R.string.title_contacts);
							break;
						case 1:
							if (actions != null) {
								actions.setVisibility(View.VISIBLE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
							((MainActivityTabbed) getActivity()).changeVisibleFab(true);
							setupToolbarSpinner(toolbar, R.array.voicemail_array);
							tabLayout.getTabAt(position).setText(R.string.title_voicemail);
							break;
						// The chat page replaces the spinner with a plain title and is the only
						// page that hides the FAB.
						case 2:
							if (actions != null) {
								actions.setVisibility(View.GONE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
							((MainActivity) getActivity()).getSupportActionBar().setTitle("");
							((MainActivity) getActivity()).getSupportActionBar().setTitle(User.getChatAndSmsResource());
							((MainActivityTabbed) getActivity()).changeVisibleFab(false);
							showingChat = true;
							setupToolbarSpinner(toolbar, R.array.chat_and_sms_array);
							tabLayout.getTabAt(position).setText(User.getChatAndSmsResource());
							break;
						case 3:
							if (actions != null) {
								actions.setVisibility(View.VISIBLE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
							((MainActivityTabbed) getActivity()).changeVisibleFab(true);
							setupToolbarSpinner(toolbar, R.array.call_history_array);
							tabLayout.getTabAt(position).setText(R.string.tab_bar_history);
							break;
						case 4:
							if (actions != null){
								actions.setVisibility(View.GONE);
							}
							((MainActivityTabbed) getActivity()).changeVisibleFab(true);
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
							((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_more);
							setupToolbarSpinner(toolbar, R.array.more_array);
							tabLayout.getTabAt(position).setText(R.string.title_more);
							break;
					}
					// This keeps the tab strip in step with swipes. The onTabSelected that follows
					// asks the pager for the page it already shows, and a tab that is already
					// selected only reaches the empty onTabReselected.
					tabLayout.getTabAt(position).select();
				} else {
					((MainActivityTabbed) getActivity()).changeVisibleFab(true);

					switch (position){
						case 0:
							if (actions != null) {
								actions.setVisibility(View.VISIBLE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
							setupToolbarSpinner(toolbar, R.array.contact_array);
							tabLayout.getTabAt(position).setText(R.string.title_contacts);
							break;
						case 1:
							if (actions != null) {
								actions.setVisibility(View.VISIBLE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
							setupToolbarSpinner(toolbar, R.array.voicemail_array);
							tabLayout.getTabAt(position).setText(R.string.title_voicemail);
							break;
						case 2:
							if (actions != null) {
								actions.setVisibility(View.VISIBLE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
							setupToolbarSpinner(toolbar, R.array.call_history_array);
							tabLayout.getTabAt(position).setText(R.string.tab_bar_history);
							break;
						// Here position 3 is the more page. A swipe can land on it, while a tap on
						// that tab is diverted in onTabSelected.
						case 3:
							if (actions != null) {
								actions.setVisibility(View.GONE);
							}
							((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
							((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_more);
							setupToolbarSpinner(toolbar, R.array.more_array);
							tabLayout.getTabAt(position).setText(R.string.title_more);
							break;
					}
					tabLayout.getTabAt(position).select();
				}
			}
			@Override public void onPageScrollStateChanged(int i) {}
		}
		);

		// Tabs are rebuilt in the same index order the page listener switches on, so the chat tab
		// must be inserted at position 2 or not at all.
		tabLayout.removeAllTabs();

		Drawable contactIcon = getResources().getDrawable(R.drawable.ic_ns_contacts_orange);
		Drawable voicemailIcon = getResources().getDrawable(R.drawable.ic_ns_voicemail_orange);
		Drawable chatIcon = getResources().getDrawable(R.drawable.ic_ns_chat_orange);
		Drawable historyIcon = getResources().getDrawable(R.drawable.ic_ns_call_history_orange);
		Drawable moreIcon = getResources().getDrawable(R.drawable.ic_ns_more_orange);

		contactIcon.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
		voicemailIcon.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
		chatIcon.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
		historyIcon.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
		moreIcon.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);

		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_contact));
		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_voicemail));

		if (User.chatEnabled()) {
			tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_chat_and_sms));
		}

		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_call_history));
		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_more));

		// Only the first tab shows its label initially
		tabLayout.getTabAt(0).setText(R.string.title_contacts);

		tabLayout.setOnTabSelectedListener(
			new TabLayout.OnTabSelectedListener() {
				// TabLayout calls onTabUnselected for the old tab before onTabSelected for the new
				// one, so this holds the tab to return to. For example, from contacts (0) a tap on
				// more (4 with chat) stores 0, then selects 0 again and toggles the more layout.
				int lastTab = 0;
				@Override public void onTabSelected(TabLayout.Tab tab) {
					// Computed on every tap so it follows the current chat setting.
					int moreTab = 3;
					if (User.chatEnabled()) moreTab = 4;

					if (tab.getPosition() == moreTab) { /** This is the extra more tab */
						tabLayout.getTabAt(lastTab).select();
						((MainActivityTabbed) getActivity()).toggleMoreLayout();
					} else {
						// An expanded search view is collapsed before the page changes so it does
						// not stay open over another page.
						if (menu != null) {
							if (menu.findItem(R.id.action_bar_search) != null) {
								menu.findItem(R.id.action_bar_search).collapseActionView();
							}
						}
						viewPager.setCurrentItem(tab.getPosition());
					}
				}
				@Override public void onTabUnselected(TabLayout.Tab tab) {
					lastTab = tab.getPosition();
				}
				@Override public void onTabReselected(TabLayout.Tab tab) {}
			}
		);

		// The initial page 0 fires no onPageSelected, so the contacts spinner is installed here
		// directly.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		setupToolbarSpinner(toolbar, R.array.contact_array);

		// Setup start screen
		if (!"".equals(MainActivityTabbed.starting_screen) && MainActivityTabbed.starting_screen.equals("call_history")) {
			if (User.chatEnabled()) {
				viewPager.setCurrentItem(3);
			} else {
				viewPager.setCurrentItem(2);
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Another main screen may have taken or cleared the statics; point them back at this view.
		tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
		viewPager = (CustomViewPager) getView().findViewById(R.id.viewpager);
	}

	@Override
	public void onDestroyView() {
		View root = getView();
		if (root != null) {
			// Compared by identity, so statics that another instance has since taken over are left
			// alone.
			if (viewPager == root.findViewById(R.id.viewpager)) viewPager = null;
			if (tabLayout == root.findViewById(R.id.tabs)) tabLayout = null;
		}
		// The menu reference survives a plain view teardown, for example a fragment replacement,
		// and is dropped only when the activity is going away or being recreated.
		if (getActivity() != null && (getActivity().isFinishing() || getActivity().isChangingConfigurations())) {
			menu = null;
		}
		super.onDestroyView();
	}

	/**
	 * Collapses any open search, then installs a spinner adapter that hides the array's last entry
	 * from the count and shows it as the closed spinner's label whenever item 0 is selected.
	 */
	public void setupToolbarSpinner(Toolbar toolbar, int resource) {

		if (menu != null && menu.findItem(R.id.action_bar_search) != null) {
			menu.findItem(R.id.action_bar_search).collapseActionView();
		}

		actions = (Spinner) getActivity().findViewById(R.id.nav_spinner);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(),
				R.layout.spinner_toolbar,
				getResources().getStringArray(resource)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				if (position == 0) {
					// Show the last array entry, which is left out of the list, as the title
					((TextView) v.findViewById(android.R.id.text1)).setText(getItem(getCount()));
				}
				return v;
			}

			@Override
			public int getCount() {
				int count = super.getCount();
				// An empty array stays at 0 rather than becoming -1.
				if (count == 0) {
					return count;
				}
				return count - 1;
			}
		};
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		actions.setAdapter(adapter);
	}

	/**
	 * Returning false leaves every menu item for the activity or other fragments to handle.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
