/*
 * Shows one answering rule, taken from the shared static list AnsweringRule.myAnsweringRules at
 * the index passed under "AnsweringRule Position", and lets the user enable or disable it from the
 * action bar. onCreate and onCreateView each look up the rule by that index, so the list must
 * still hold it at that position when each runs. onCreateView builds four parts: a status card, a
 * summary of when the rule applies, one row per configured action, and schedule rows for weekdays
 * and specific dates. A toggle flips isDisabled on the shared rule object and updates the menu
 * title and status views at once. It then sends an "answerrule" "update" request on a new thread.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.lanralin.snapmobileandroid.objects.User;

public class AnsweringRuleInfoFragment extends Fragment {

	/**
	 * This object belongs to the shared static list, so flipping isDisabled here changes the same
	 * rule for every other reader of that list.
	 */
	private AnsweringRule answeringRule;

	public static final String TAG = AnsweringRuleInfoFragment.class.getSimpleName();

	/**
	 * Scratch span and title text. Each menu build and each tap replaces them.
	 */
	ImageSpan iSpan;
	SpannableString sString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments must hold an int under this exact key, and that index must lie inside
		// myAnsweringRules.
		this.answeringRule = AnsweringRule.myAnsweringRules.get(getArguments().getInt("AnsweringRule Position"));

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.answering_rules_info, menu);

		// The title names the action a tap would take. A disabled rule offers "Enable" with a
		// check icon, and an enabled rule offers "Disable" with a clear icon.
		if (answeringRule.isDisabled) {
			iSpan = new ImageSpan(this.getContext(), R.drawable.ic_check_black_24dp);
			sString = new SpannableString("    Enable");
			// The span covers only index 0, so the icon replaces the first of the four leading
			// spaces. The other three spaces pad the icon from the word.
			sString.setSpan(iSpan, 0, 1, 0);
			menu.findItem(R.id.action_bar_disable).setTitle(sString);
		} else {
			iSpan = new ImageSpan(this.getContext(), R.drawable.ic_clear_black_24dp);
			sString = new SpannableString("    Disable");
			sString.setSpan(iSpan, 0, 1, 0);
			menu.findItem(R.id.action_bar_disable).setTitle(sString);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the enable/disable item is handled here. Any other item returns false so the
		// activity or other fragments can handle it.
		if (item.getItemId() == R.id.action_bar_disable) {
			// The branch tests the state before the tap. A rule that was disabled now shows
			// "Disable" and the active status, and the reverse.
			if (answeringRule.isDisabled) {
				iSpan = new ImageSpan(this.getContext(), R.drawable.ic_clear_black_24dp);
				sString = new SpannableString("    Disable");
				sString.setSpan(iSpan, 0, 1, 0);
				item.setTitle(sString);

				((TextView) this.getActivity().findViewById(R.id.answering_rule_info_status_text)).setText(R.string.active);
				((ImageView) this.getActivity().findViewById(R.id.answering_rule_info_status_image)).setImageResource(R.drawable.ic_ns_rule_active_16dp);
			} else {
				iSpan = new ImageSpan(this.getContext(), R.drawable.ic_check_black_24dp);
				sString = new SpannableString("    Enable");
				sString.setSpan(iSpan, 0, 1, 0);
				item.setTitle(sString);

				((TextView) this.getActivity().findViewById(R.id.answering_rule_info_status_text)).setText(R.string.inactive);
				((ImageView) this.getActivity().findViewById(R.id.answering_rule_info_status_image)).setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
			}

			// enable holds the state from before the tap, and isDisabled flips here on the UI
			// thread. So a rule that was disabled sends enable=yes.
			final boolean enable = answeringRule.isDisabled;
			answeringRule.isDisabled = !enable;
			Thread answeringRuleModifyThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The rule name is percent-encoded for the query string. The rule named
					// exactly "Default" is sent as "*" instead.
					String timeFrame = Uri.encode(answeringRule.name);
					String payload = "";
					if(answeringRule.name.equals("Default")){
						timeFrame = "*";
					}
					// The two payloads differ only in the final enable=yes or enable=no.
					if (enable) {
						payload = "user="	+ User.getExtension() +
								"&domain="	+ User.getDomain() +
								"&time_frame=" + timeFrame +
								"&enable=yes";
					} else {
						payload = "user="	+ User.getExtension() +
								"&domain="	+ User.getDomain() +
								"&time_frame=" + timeFrame +
								"&enable=no";
					}

					// The rule name is percent-encoded above; any remaining spaces are encoded here.
					payload = payload.replaceAll(" ", "%20");

					// This runs on the worker thread, and its return value is not read.
					SNAPApplication.getApiData("answerrule", "update", payload);

					// The flag flipped on the UI thread before the request was sent, whatever the
					// server answers. The title and status views above also change at once.
				}
			});
			answeringRuleModifyThread.start();

			// Returning true marks the tap as consumed.
			return true;
		}

		return false;
	}

	// Inflate the view for the fragment based on layout XML
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_answering_rule_info, container, false);

		String[] daysOfWeek = this.getResources().getStringArray(R.array.days_of_the_week);

		// The root view is made focusable in touch mode and takes focus as soon as it is built.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		// This local shadows the field. Both are read from the same index, so at creation they
		// refer to the same list element.
		final AnsweringRule answeringRule = AnsweringRule.myAnsweringRules.get(getArguments().getInt("AnsweringRule Position"));
		final LinearLayout activeSettingLayout = (LinearLayout) rootView.findViewById(R.id.ActiveSettingLayout);
		final LinearLayout scheduleLayout = (LinearLayout) rootView.findViewById(R.id.ScheduleLayout);
		final CardView answeringRuleStatus = (CardView) rootView.findViewById(R.id.answering_rule_info_status_cardview);
		final TextView answeringRuleNameTextView = (TextView) rootView.findViewById(R.id.answering_rule_info_title);
		final TextView answeringRuleTimesTextView = (TextView) rootView.findViewById(R.id.answering_rule_info_times);

		// isActive is checked first, so a rule flagged both active and disabled shows as active. A
		// rule that is neither hides the whole status card.
		if (answeringRule.isActive) {
			((TextView) rootView.findViewById(R.id.answering_rule_info_status_text)).setText(R.string.active);
			((ImageView) rootView.findViewById(R.id.answering_rule_info_status_image)).setImageResource(R.drawable.ic_ns_rule_active_16dp);
		} else if(answeringRule.isDisabled) {
			((TextView) rootView.findViewById(R.id.answering_rule_info_status_text)).setText(R.string.inactive);
			((ImageView) rootView.findViewById(R.id.answering_rule_info_status_image)).setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
		} else {
			answeringRuleStatus.setVisibility(View.GONE);
		}

		answeringRuleNameTextView.setText(answeringRule.getName());

		//if no specific dates and no time frames set then answering rule works all the time
		boolean timeframeSet = false;
		// One non-null, non-empty weekday entry is enough to count the rule as having a time
		// frame.
		for(String timeframe : answeringRule.timeFrames) {
			if(timeframe != null && !timeframe.contentEquals("")) {       // checked for nulls and empty string
				timeframeSet = true;
				break;
			}
		}

		// Two facts give four summaries. With no specific dates and Monday set to some hours, the
		// text is days-and-times. With dates and no non-empty weekday entry, it is specific dates.
		if(answeringRule.specificDates.isEmpty() && !timeframeSet) {
			answeringRuleTimesTextView.setText(R.string.answering_rules_always);
		} else if (answeringRule.specificDates.isEmpty()) {
			answeringRuleTimesTextView.setText(R.string.answering_rules_days_and_times);
		} else if (!timeframeSet) {
			answeringRuleTimesTextView.setText(R.string.answering_rules_specific_dates);
		} else {
			answeringRuleTimesTextView.setText(R.string.answering_rules_days_and_specific_dates);
		}

		// icons is read up to its first 0, which ends the action rows. parameters[i] holds the
		// detail text for icons[i].
		for (int i = 0; i < answeringRule.icons.length; i++) {
			if (answeringRule.icons[i] == 0)
				break;

			final View child = inflater.inflate(R.layout.item_answering_rule_info, container, false);

			TextView textViewTitle = (TextView) child.findViewById(R.id.TitleTextView);
			TextView textViewSubTitle = (TextView) child.findViewById(R.id.SubTitleTextView);
			ImageView imageView = (ImageView) child.findViewById(R.id.AnsweringRuleImageView);

			textViewTitle.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);

			// There are nine buckets, one for each delay from 5 to 45 seconds in steps of 5. The
			// bucket index is delay / 5 - 1.
			String ringDurationString[] = { "", "", "", "", "", "", "", "", "" };

			// delayParams is split on ", ". In each piece, the text after the first "=" is the
			// delay. The text up to one character before the first ";" is the target. For example,
			// "2001 ;delay=10" puts "2001, " into bucket 1. A piece whose delay is not one of the
			// nine values matches no case and is skipped.
			String[] simRingTimeArrayTemp = answeringRule.delayParams.split(", ");
			for (int p = 0; p < simRingTimeArrayTemp.length; p++) {
				String subParam = simRingTimeArrayTemp[p].substring(simRingTimeArrayTemp[p].indexOf("=") + 1, simRingTimeArrayTemp[p].length());

				switch (subParam) {
					case "5":
						ringDurationString[0] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "10":
						ringDurationString[1] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "15":
						ringDurationString[2] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "20":
						ringDurationString[3] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "25":
						ringDurationString[4] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "30":
						ringDurationString[5] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "35":
						ringDurationString[6] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "40":
						ringDurationString[7] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
					case "45":
						ringDurationString[8] += simRingTimeArrayTemp[p].substring(0, (simRingTimeArrayTemp[p].indexOf(";") - 1)) + ", ";
						break;
				}
			}

			// This is a one-element array. Each non-empty bucket adds a line, with its trailing ",
			// " cut off by length() - 2. For example, bucket 1 holding "2001, 2002, " adds
			// "\nAfter 10 seconds ring 2001, 2002". Only the sim ring row shows this text.
			String description[] = { "" };
			if (ringDurationString[0].length() > 0) {
				description[0] += "\nAfter 5 seconds ring " + ringDurationString[0].substring(0, ringDurationString[0].length() - 2);
			}
			if (ringDurationString[1].length() > 0) {
				description[0] += "\nAfter 10 seconds ring " + ringDurationString[1].substring(0, ringDurationString[1].length() - 2);
			}
			if (ringDurationString[2].length() > 0) {
				description[0] += "\nAfter 15 seconds ring " + ringDurationString[2].substring(0, ringDurationString[2].length() - 2);
			}
			if (ringDurationString[3].length() > 0) {
				description[0] += "\nAfter 20 seconds ring " + ringDurationString[3].substring(0, ringDurationString[3].length() - 2);
			}
			if (ringDurationString[4].length() > 0) {
				description[0] += "\nAfter 25 seconds ring " + ringDurationString[4].substring(0, ringDurationString[4].length() - 2);
			}
			if (ringDurationString[5].length() > 0) {
				description[0] += "\nAfter 30 seconds ring " + ringDurationString[5].substring(0, ringDurationString[5].length() - 2);
			}
			if (ringDurationString[6].length() > 0) {
				description[0] += "\nAfter 35 seconds ring " + ringDurationString[6].substring(0, ringDurationString[6].length() - 2);
			}
			if (ringDurationString[7].length() > 0) {
				description[0] += "\nAfter 40 seconds ring " + ringDurationString[7].substring(0, ringDurationString[7].length() - 2);
			}
			if (ringDurationString[8].length() > 0) {
				description[0] += "\nAfter 45 seconds ring " + ringDurationString[8].substring(0, ringDurationString[8].length() - 2);
			}

			// The icon's resource id chooses the row text. The forwarding types show "forward
			// calls to" plus parameters[i]. Sim ring shows parameters[i] followed by the delay
			// lines. Do not disturb and screen show a title only. An unknown id gets an empty
			// title but still shows its icon.
			switch (answeringRule.icons[i]) {

				case R.drawable.ic_ns_rule_busy:						//forward busy
					textViewTitle.setText(R.string.answering_rules_forward_busy);
					textViewSubTitle.setVisibility(View.VISIBLE);
					textViewSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.parameters[i]);
					break;
				case R.drawable.ic_ns_rule_on_active:					//forward on active
					// Only the forward-on-active icon is tinted, using the material_fade color
					// with SRC_ATOP.
					imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
					textViewTitle.setText(R.string.answering_rules_forward_on_active);
					textViewSubTitle.setVisibility(View.VISIBLE);
					textViewSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.parameters[i]);
					break;
				case R.drawable.ic_ns_rule_offline:					//forward offline
					textViewTitle.setText(R.string.answering_rules_forward_offline);
					textViewSubTitle.setVisibility(View.VISIBLE);
					textViewSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.parameters[i]);
					break;
				case R.drawable.ic_ns_rule_unanswered:				//forward unanswered
					textViewTitle.setText(R.string.answering_rules_forward_unanswered);
					textViewSubTitle.setVisibility(View.VISIBLE);
					textViewSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.parameters[i]);
					break;
				case R.drawable.ic_ns_rule_forward:                //forward always
					textViewTitle.setText(R.string.answering_rules_forward_always);
					textViewSubTitle.setVisibility(View.VISIBLE);
					textViewSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.parameters[i]);
					break;
				case R.drawable.ic_ns_rule_dnd:                //dnd
					textViewTitle.setText(R.string.answering_rules_do_not_disturb);
					break;
				case R.drawable.ic_ns_rule_simring:					//sim ring
					textViewTitle.setText(R.string.answering_rules_sim_ring);
					textViewSubTitle.setVisibility(View.VISIBLE);
					textViewSubTitle.setText(answeringRule.parameters[i] + description[0]);
					break;
				case R.drawable.ic_ns_rule_screen:						//screen
					textViewTitle.setText(R.string.answering_rules_screen);
					break;
				default:
					textViewTitle.setText("");
					break;
			}

			imageView.setImageResource(answeringRule.icons[i]);

			activeSettingLayout.addView(child);
		}

		// timeFrames is read by weekday position, so index ii labels its row with daysOfWeek[ii].
		// That array must therefore be at least as long as timeFrames. Null entries are skipped,
		// but empty strings still get a row.
		for (int ii = 0; ii < answeringRule.timeFrames.length; ii++) {
			if (answeringRule.timeFrames[ii] == null) {
				continue;
			}

			final View child = inflater.inflate(R.layout.item_answering_rule_info, container, false);

			TextView textViewTitle = (TextView) child.findViewById(R.id.TitleTextView);
			TextView textViewInfo = (TextView) child.findViewById(R.id.InfoTextView);

			textViewTitle.setVisibility(View.VISIBLE);
			textViewInfo.setVisibility(View.VISIBLE);

			textViewTitle.setText(daysOfWeek[ii]);
			textViewInfo.setText(answeringRule.timeFrames[ii]);

			scheduleLayout.addView(child);
		}

		// Each non-null specific date gets a row with a title only, since InfoTextView is hidden.
		// These rows go below the weekday rows in the same layout.
		for (int jj = 0; jj < answeringRule.specificDates.size(); jj++) {
			if (answeringRule.specificDates.get(jj) == null) {
				continue;
			}

			final View child = inflater.inflate(R.layout.item_answering_rule_info, container, false);

			TextView textViewTitle = (TextView) child.findViewById(R.id.TitleTextView);
			TextView textViewInfo = (TextView) child.findViewById(R.id.InfoTextView);

			textViewTitle.setVisibility(View.VISIBLE);
			textViewInfo.setVisibility(View.GONE);

			textViewTitle.setText(answeringRule.specificDates.get(jj));

			scheduleLayout.addView(child);
		}

		return rootView;
	}
}
