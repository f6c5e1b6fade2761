/*
 * A developer debug screen: with no option argument it lists one button per debug action, and
 * clicking a button replaces this fragment with a new instance carrying that action's label. In
 * onCreateView a non-empty label is matched against the option constants and runs the chosen
 * action. Most actions write their result into the shared text view tv. Others build their own
 * form, or start LogcatAsyncTask or CheckConnectionsAsyncTask, which fill tv once their background
 * work finishes. Each instance therefore handles exactly one action or the menu, chosen only from
 * its arguments.
 */
package com.lanralin.instavoip.android.softphone.debug;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivity;
import com.lanralin.instavoip.android.softphone.base.BaseFragment;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.AccountNames;
import com.lanralin.instavoip.android.softphone.devices.DeviceProperties;
import com.lanralin.instavoip.android.softphone.devices.DevicePropertiesTyped;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ActivityDebugOptionsUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.exception.NoSipAccountException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.SoftphoneUtils;
import com.lanralin.snapmobileandroid.R;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AudioChannel;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DebugFragment extends BaseFragment implements View.OnClickListener {

    public static final String  TAG                  = "DebugFragment";
    /**
     * Argument key under which newInstance stores the chosen option label. onCreateView treats a
     * null or empty value as a request for the button menu.
     */
    public static final String  KeyDebugOption		             = "debug_option";
    /**
     * Each option label is used three ways: as menu button text, as the button tag and as the
     * fragment argument. onCreateView compares labels by exact string match, so a label must be
     * the same constant in all three places.
     */
    private static final String Option_InfoSubsystems = "InfoSubsystem Dump";
    private static final String Option_InfoSubsystems_System = "InfoSubsystems System Version";
    private static final String OptionRestartAccounts = "Restart Accounts";
    private static final String OptionLogcat		  = "View Logcat";
    private static final String OptionCheckConnections = "Check Account Connections";
    private static final String OptionDeviceInformation = "Show Device Info";
    private static final String OptionAccountStatus  = "Last Known Account Status";
    private static final String Option_View_Current_Audio_Settings = "View Audio Settings";
    private static final String Option_Custom_Audio_Settings = "Custom Audio Settings";
    private static final String Option_SendChatMessage = "Send Test Chat Message";
    private static final String Option_SetAutoAnswer = "Toggle Auto Answer";
    private static final String Option_SaveAccountData = "Save Account Data";
    private static final String Option_LoadAccountData = "Load Account Data";
    private static final String Option_ViewSavedAccountsAsJson = "View Saved Accounts";
    private static final String OptionDisableDebug = "Disable Debug";


    /**
     * Shared output view, written by most options and by both async tasks after they finish.
     */
    private TextView         tv;

    private LinearLayout     debugLayout = null;
    private ScrollView       mScrollView = null;
    /**
     * One full-width, wrap-height params object shared by every menu button added in
     * addButtonOption.
     */
    private ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * The option goes into the fragment arguments rather than a field, so it is still there when
     * Android recreates the fragment from its saved arguments.
     */
    public static DebugFragment newInstance(String option)
	{
		DebugFragment f = new DebugFragment();

		Bundle args = new Bundle();
		args.putString(KeyDebugOption, option);

		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		AppLog.d(TAG, "Debug fragment displayed");

		// The default layout holds the output text, the button container and the scroll view; a
		// few options below swap view for a different root before it is returned.
		View view = inflater.inflate(R.layout.debug_layout, container, false);

		tv = (TextView) view.findViewById(R.id.debug_text_view);
		debugLayout = (LinearLayout) view.findViewById(R.id.debug_linear_layout);
		mScrollView = (ScrollView) view.findViewById(R.id.debug_scroll_view);

		// Get option
		String debugOption = getArguments().getString(KeyDebugOption);

		AppLog.d(TAG, "Running debug Option: " + debugOption);

		// The non-empty branch runs exactly one action; each comparison is an exact,
		// case-sensitive match on a label constant.
		if (debugOption != null && debugOption.length() != 0)
		{
			if (debugOption.compareTo(Option_InfoSubsystems) == 0) {

				InstaVoIP ivAPI = null;
				try {
					((MainActivity)getActivity()).getService().getInstavoipMgr();
					// When the service is not connected the exception is only printed, ivAPI stays
					// null, and the screen shows an empty string instead of a dump.
					ivAPI = InstavoipManager.getInstaVoIP();
				} catch (IVServiceNotConnectedException e) {
					e.printStackTrace();
				}
				String debugLog = "";
				if (ivAPI != null)
				{
					// The info subsystem tree is written to an in-memory target named "info" and
					// its buffer text is read. That text is passed through
					// SoftphoneUtils.removePassword before it reaches the screen.
					debugLog = ivAPI.infoSubsystem().persistTreeToMemory("info").buffer();

					debugLog = SoftphoneUtils.removePassword(debugLog);
				}
				tv.setText(debugLog);

			} else if (debugOption.compareTo(Option_InfoSubsystems_System) == 0) {

					InstaVoIP ivAPI = null;
					try {
						((MainActivity)getActivity()).getService().getInstavoipMgr();
						ivAPI = InstavoipManager.getInstaVoIP();
					} catch (IVServiceNotConnectedException e) {
						e.printStackTrace();
					}
					String versionString = "";
					if (ivAPI != null)
					{
						versionString = ivAPI.version();
					}
					// An empty string is shown when the InstaVoIP handle could not be obtained.
					tv.setText(versionString);

			} else if (debugOption.compareTo(OptionLogcat) == 0) {

				// show edit text
				final LinearLayout logcatLayout = (LinearLayout) view.findViewById(R.id.debug_logcat_linear_layout);
				final EditText logcatEditText = (EditText) view.findViewById(R.id.debug_logcat_edit_text);
				final Button logcatRefreshButton = (Button) view.findViewById(R.id.debug_logcat_refresh_button);

				// default
				logcatEditText.setText("500");

				// show it
				logcatLayout.setVisibility(View.VISIBLE);
				logcatRefreshButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String logLength = logcatEditText.getText().toString();
						try {
							// The field is re-read on every press. Text like "abc" or an empty
							// field fails Integer.valueOf, is logged, and leaves the previous
							// output in place. A negative count such as -1 makes the window check
							// in LogcatAsyncTask drop every line, giving empty output.
							new LogcatAsyncTask().execute(Integer.valueOf(logLength));
						} catch (NumberFormatException e) {
							AppLog.e(TAG, "Invalid logcat line count", e);
						}
					}
				});

				// default
				new LogcatAsyncTask().execute(500);

			} else if (debugOption.compareTo(OptionRestartAccounts) == 0) {

				InstaVoIP ivAPI = null;
				try {
					((MainActivity)getActivity()).getService().getInstavoipMgr();
					ivAPI = InstavoipManager.getInstaVoIP();
				} catch (IVServiceNotConnectedException e) {
					e.printStackTrace();
				}
				if (ivAPI != null) {
					// The screen text only changes when the restart was actually issued; otherwise
					// tv keeps whatever the layout holds.
					ivAPI.phoneLineManager().restartAllAccounts();

					tv.setText("Accounts Restarted");
				}

			} else if (debugOption.compareTo(OptionCheckConnections) == 0) {

				// Network lookups cannot run on the main thread, so the report is built in the
				// background and shown in onPostExecute.
				new CheckConnectionsAsyncTask().execute();
			} else if (debugOption.compareTo(OptionDeviceInformation) == 0) {

				IVService service = null;
				try {
					service = ((MainActivity)getActivity()).getService();
					// Device details are read through the service's application context; when the
					// service is not connected nothing is written.
					tv.setText(DebugUtils.getDeviceDebugInfo(service.getApplicationContext()));

				} catch (IVServiceNotConnectedException e) {
					e.printStackTrace();
				}
			} else if (debugOption.compareTo(OptionAccountStatus) == 0) {

				// Every stored account is listed, enabled or not; only enabled ones are asked for
				// a live status.
				List<Account> accountList = DatabaseManager.getInstance().getItems(Account.class);

				StringBuilder sb = new StringBuilder();
				for (Account acc : accountList) {

					// The value stays -1 when the account has no SIP id mapping, and -1 is then
					// shown and used for the status lookup.
					int accounSipId = -1;
					try {
						accounSipId = DatabaseManager.getInstance().getSipIDForAccountID(acc.get_id());

					} catch (NoSipAccountException e) {
						AppLog.e(TAG, "No Sip Account Exception", e);
					}
					sb.append("Account ID: " + accounSipId + " Name: ");
					sb.append(acc.getAccountLabel());
					sb.append(" Status: ");
					// A disabled account gets "is not enabled" after " Status: ", so that line
					// reads with two spaces.
					if (acc.isAccountEnabled()) {
						// Grab the status of this Account from IV
						try {
							((MainActivity)getActivity()).getService();
							AccountStatusChangeEvent status = IVService.getInstavoipMgr().getLastKnownStatusEvent(accounSipId);

							// The status is reported in priority order: the status value, else the
							// error, else "none reported". A missing event gives "no event".
							if (status != null) {
								if (status.getStatus() != null) {
									sb.append(status.getStatus().toString());
								} else if (status.getError() != null) {
									sb.append(status.getError().toString());
								} else {
									sb.append("none reported");
								}
							} else {
								sb.append("no event");
							}
						} catch (IVServiceNotConnectedException e) {
							sb.append("Service not connected");
						}
					} else {
						sb.append(" is not enabled");
					}
					sb.append("\n");
				}
				tv.setText(sb.toString());
			} else if (debugOption.compareTo(Option_View_Current_Audio_Settings) == 0) {

			    StringBuilder sb = new StringBuilder();

                // The report starts with whether custom device properties are in effect, then the
                // manager's current device properties.
                sb.append("Using Custom properties: " + AndroidSoftphone.haveCustomDeviceProperties());
                sb.append("\n");
                try {
                    ((MainActivity)getActivity()).getService();
					sb.append(IVService.getInstavoipMgr().getDeviceProperties().toString());
                } catch (IVServiceNotConnectedException e) {
                    sb.append("Service not connected");
                }
				tv.setText(sb.toString());
			} else if (debugOption.compareTo(Option_SendChatMessage) == 0) {

				// The inflated RelativeLayout root is emptied, dropping tv and the menu container,
				// and a code-built form replaces it. The casts rely on the debug layout's root
				// being a RelativeLayout.
				view = (RelativeLayout) view;
				((RelativeLayout) view).removeAllViews();

				// Just use the program context, rather than the activity context
				Context context = getActivity().getApplicationContext();

				// set linear layout as the view
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				((RelativeLayout) view).addView(linearLayout);

				// address widget
				final EditText editAddress = new EditText(context);
				editAddress.setHint("Address: ");
				linearLayout.addView(editAddress);

				// message widget
				final EditText editMessage = new EditText(context);
				editMessage.setHint("Message: ");
				linearLayout.addView(editMessage);

				// send button
				Button sendButton = new Button(context);
				sendButton.setText("Send");
				sendButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
                        try {
                            ((MainActivity)getActivity()).getService();
                            // The message text is passed first and the address second; the send
                            // result is only logged, never shown on screen.
                            AppLog.d(TAG, "Debug send message returned: " + IVService.getInstavoipMgr().sendChatMessage(editMessage.getText().toString(), editAddress.getText().toString()));
                        } catch (IVServiceNotConnectedException e) {
                            AppLog.e(TAG, "Error sending debug chat message", e);
                        }
					}
				});

				linearLayout.addView(sendButton);

			} else if (debugOption.compareTo(Option_Custom_Audio_Settings) == 0) {

                // Saved custom properties take precedence, with the manager defaults as the
                // fallback used to prefill the form.
                DeviceProperties deviceProperties = AndroidSoftphone.getCustomDeviceProperties();

                if (deviceProperties == null) {
                    deviceProperties = InstavoipManager.getDefaults();
                }

				// A separate layout becomes the returned view, so tv and the other views found
				// earlier are not on screen for this option.
				view = inflater.inflate(R.layout.debug_custom_device_properties, container, false);

                final Spinner audioSourceSpinner = (Spinner) view.findViewById(R.id.debug_custom_audio_source);
                final Spinner streamTypeSpinner = (Spinner) view.findViewById(R.id.debug_custom_audio_stream_type);
                final Spinner audioDriverSpinner = (Spinner) view.findViewById(R.id.debug_custom_audio_driver);
                final Spinner samplingRateSpinner = (Spinner) view.findViewById(R.id.debug_custom_audio_sampling_rate);
                final Spinner echoCancellerSpinner = (Spinner) view.findViewById(R.id.debug_custom_audio_echo_canceller);
                final EditText txAudioGainEdit = (EditText) view.findViewById(R.id.debug_custom_audio_tx_audio_gain);
                final EditText rxAudioGainEditText = (EditText) view.findViewById(R.id.debug_custom_audio_rx_audio_gain);
                final Button saveButton = (Button) view.findViewById(R.id.debug_custom_button_save);
                final Button removeButton = (Button) view.findViewById(R.id.debug_custom_button_remove);

                // Spinner entries come from the same DevicePropertiesTyped converters that produce
                // the stored strings. That lets a saved value be selected again by plain text
                // comparison in getOrdinalPositionForString.
                final String[] audioSourceOptionArray = {DevicePropertiesTyped.convertAudioSource(AudioSource.DEFAULT),
						DevicePropertiesTyped.convertAudioSource(AudioSource.MIC),
                        DevicePropertiesTyped.convertAudioSource(AudioSource.VOICE_UPLINK),
                        DevicePropertiesTyped.convertAudioSource(AudioSource.VOICE_DOWNLINK),
                        DevicePropertiesTyped.convertAudioSource(AudioSource.VOICE_CALL),
                        DevicePropertiesTyped.convertAudioSource(AudioSource.CAMCORDER),
                        DevicePropertiesTyped.convertAudioSource(AudioSource.VOICE_RECOGNITION),
                        DevicePropertiesTyped.convertAudioSource(AudioSource.VOICE_COMMUNICATION)};
                ArrayAdapter adapter_audioSource = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(audioSourceOptionArray)));
                adapter_audioSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                audioSourceSpinner.setAdapter(adapter_audioSource);

                final String[] streamTypeOptionArray = {DevicePropertiesTyped.convertStreamType(AudioManager.STREAM_VOICE_CALL),
                        DevicePropertiesTyped.convertStreamType(AudioManager.STREAM_SYSTEM),
                        DevicePropertiesTyped.convertStreamType(AudioManager.STREAM_MUSIC)};
                ArrayAdapter adapter_streamType = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(streamTypeOptionArray)));
                adapter_streamType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                streamTypeSpinner.setAdapter(adapter_streamType);

                // The driver choice is limited to the two values produced by converting 0 and 1.
                final String[] audioDriverOptionArray = { DevicePropertiesTyped.convertDriver(0), DevicePropertiesTyped.convertDriver(1)};
                ArrayAdapter adapter_audioDriver = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(audioDriverOptionArray)));
                adapter_audioDriver.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                audioDriverSpinner.setAdapter(adapter_audioDriver);

                final String[] samplingRateOptionArray = { DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.NARROWBAND_8_KHZ), DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.WIDEBAND_16_KHZ), DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.ULTRA_WIDEBAND_32_KHZ), DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.CD_AUDIO_48_KHZ)};
                ArrayAdapter adapter_samplingRate = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(samplingRateOptionArray)));
                adapter_samplingRate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                samplingRateSpinner.setAdapter(adapter_samplingRate);

                final String[] echoCancellerOptionArray = { DevicePropertiesTyped.convertEchoCanceller(AudioChannel.EchoCanceller.NONE), DevicePropertiesTyped.convertEchoCanceller(AudioChannel.EchoCanceller.AEC), DevicePropertiesTyped.convertEchoCanceller(AudioChannel.EchoCanceller.LEC)};
                ArrayAdapter adapter_echoCanceller = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(echoCancellerOptionArray)));
                adapter_echoCanceller.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                echoCancellerSpinner.setAdapter(adapter_echoCanceller);

                // If neither custom nor default properties exist, the spinners keep their first
                // entry and both gains start at "0".
                if (deviceProperties != null) {
                    // A stored value missing from an option list selects position 0, the first
                    // entry, rather than failing.
                    audioSourceSpinner.setSelection(getOrdinalPositionForString(audioSourceOptionArray, deviceProperties.audioSource));
                    streamTypeSpinner.setSelection(getOrdinalPositionForString(streamTypeOptionArray, deviceProperties.streamType));
                    audioDriverSpinner.setSelection(getOrdinalPositionForString(audioDriverOptionArray, deviceProperties.driver));
                    samplingRateSpinner.setSelection(getOrdinalPositionForString(samplingRateOptionArray, deviceProperties.samplingRate));
                    echoCancellerSpinner.setSelection(getOrdinalPositionForString(echoCancellerOptionArray, deviceProperties.echoCanceller));

                    rxAudioGainEditText.setText(deviceProperties.rxAudioGain);
                    txAudioGainEdit.setText(deviceProperties.txAudioGain);
                } else {
                    rxAudioGainEditText.setText("0");
                    txAudioGainEdit.setText("0");
                }

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Save builds a fresh object from the current selections. The gain fields
                        // are stored as raw text, with no numeric check here.
                        DeviceProperties deviceProperties = new DeviceProperties();
                        deviceProperties.driver = (String) audioDriverSpinner.getSelectedItem();
                        deviceProperties.audioSource = (String) audioSourceSpinner.getSelectedItem();
                        deviceProperties.echoCanceller = (String) echoCancellerSpinner.getSelectedItem();
                        deviceProperties.samplingRate = (String) samplingRateSpinner.getSelectedItem();

                        deviceProperties.rxAudioGain = rxAudioGainEditText.getText().toString();
                        deviceProperties.streamType = (String) streamTypeSpinner.getSelectedItem();
                        deviceProperties.txAudioGain = txAudioGainEdit.getText().toString();
                        // Saving persists the properties through AndroidSoftphone, and the remove
                        // button clears them. Neither handler updates the form or the screen.
                        AndroidSoftphone.saveCustomDeviceProperties(deviceProperties, getActivity());
                    }
                });

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AndroidSoftphone.clearCustomDeviceProperties(getActivity());
                    }
                });
			} else if (debugOption.compareTo(Option_SetAutoAnswer) == 0) {

				// The static flag flips each time this option is opened, so opening it twice
				// returns it to its earlier value.
				AndroidSoftphone.mAutoAnswerDebugOption = !AndroidSoftphone.mAutoAnswerDebugOption;
				tv.setText("Auto answer set to: " + AndroidSoftphone.mAutoAnswerDebugOption);

			} else if (debugOption.compareTo(Option_ViewSavedAccountsAsJson) == 0) {

                List<Account> accountsList = new ArrayList<>();

                // Each AccountNames id is looked up as an Account and serialised with Gson. An
                // SQLException is printed and shows empty text.
                List<AccountNames> accountNames = DatabaseManager.getInstance().getItems(AccountNames.class);

                String pretty_json = "";

                for (AccountNames acctName : accountNames) {

                    Account account = null;
                    try {
                        account = DatabaseManager.getInstance().getAccount(acctName.get_id());

                        Gson gson = new Gson();

                        pretty_json = gson.toJson(account);


                    } catch (SQLException e) {
                        e.printStackTrace();
                        pretty_json = "";
                    }

                    tv.setText(pretty_json);
                }

            } else if (debugOption.compareTo(Option_SaveAccountData) == 0) {


            } else if (debugOption.compareTo(Option_LoadAccountData) == 0) {


            } else if (debugOption.compareTo(OptionDisableDebug) == 0) {

				// Disabling debug only posts an event on the default EventBus; its subscribers
				// decide what happens next.
				EventBus.getDefault().post(new ActivityDebugOptionsUIEvent());

			}
		}
		else {

			// start ui invisible
			tv.setVisibility(View.GONE);

			// Add buttons dynamically
			addButtonOption(Option_InfoSubsystems);
			addButtonOption(OptionRestartAccounts);
			addButtonOption(OptionLogcat);
			addButtonOption(OptionCheckConnections);
			addButtonOption(OptionDeviceInformation);
			addButtonOption(OptionAccountStatus);
			addButtonOption(Option_InfoSubsystems_System);
            addButtonOption(Option_View_Current_Audio_Settings);
            addButtonOption(Option_Custom_Audio_Settings);
			addButtonOption(Option_SendChatMessage);
			addButtonOption(Option_SetAutoAnswer);
            addButtonOption(Option_SaveAccountData);
            addButtonOption(Option_LoadAccountData);
            addButtonOption(Option_ViewSavedAccountsAsJson);
			addButtonOption(OptionDisableDebug);
		}

		return view;
	}

    /**
     * A linear search returning the first exact match, or 0 when none matches. Example: for
     * {"A","B","C"}, "C" gives 2 and "Z" gives 0.
     */
    private static int getOrdinalPositionForString(String[] valueArray, String valueString) {

        for (int i = 0; i < valueArray.length; i ++) {
            String stringAtI = valueArray[i];
            if (stringAtI.compareTo(valueString) == 0) {
                return i;
            }
        }

        return 0;
    }

	/**
	 * Each button stores its label in its tag, which onClick reads back, and uses this fragment as
	 * its click listener.
	 */
	public void addButtonOption(String option)
	{
		Button btn = new Button(getActivity());
		btn.setText(option);
        btn.setLayoutParams(mLayoutParams);
        btn.setPadding(10, 10, 10, 0);

		btn.setTag(option);
		btn.setOnClickListener(this);
		debugLayout.addView(btn);
	}

	@Override
	public void onClick(View view)
	{
		// Get the option
		String option = (String) view.getTag();
		// The replacement uses this fragment's container id and tag, so the chosen option's
		// fragment takes this one's place in the same container.
		getFragmentManager().beginTransaction().replace(getId(), newInstance(option), getTag()).commit();
	}

	/**
	 * Dumps the device log and keeps only the last N lines, N being the task's single argument,
	 * then shows them in tv scrolled to the bottom.
	 */
	private class LogcatAsyncTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... maxLines) {

			Activity activity = getActivity();
			if (activity != null) {
				// doInBackground runs off the main thread, so the "running" notice is posted to
				// the UI thread. It is skipped when the fragment is already detached.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv.setText("Running logcat...");
					}
				});
			}

			String output = "";
			Process process = null;
			BufferedReader bufferedReader = null;
			try {
				// With -d logcat prints the current log and exits, so the read loop below reaches
				// end of stream instead of waiting.
				process = Runtime.getRuntime().exec("logcat -d");
				bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				StringBuilder log=new StringBuilder();

				// keep only the last maxLines lines
				LinkedList<String> lines = new LinkedList<>();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					lines.addLast(line);
					if(lines.size() > maxLines[0]) {

						lines.removeFirst();
					}
				}

				StringBuilder stringBuilder = new StringBuilder();
				for(String lineString : lines) {
					stringBuilder.append(lineString).append("\n");
				}
				output = stringBuilder.toString();

				return output;
			}
			catch (IOException e) {
			}
			finally {
				// The reader is closed and the logcat process destroyed on both the success and
				// the failure paths.
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
					}
				}
				if (process != null) {
					process.destroy();
				}
			}



			// Reached only after an IOException, with output still empty, so the screen is
			// cleared.
			return output;
		}

		@Override
		protected void onPostExecute(final String result) {
			// The fragment may be detached by the time the task completes; the result is then
			// dropped.
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv.setText(result);

					// scroll to bottom
					mScrollView.post(new Runnable() {
						@Override
						public void run() {
							mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			});
		}
	}

	private class CheckConnectionsAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Filled in doInBackground and read in onPostExecute, which runs after the background work
         * completes.
         */
        StringBuilder sb = new StringBuilder();

		/**
		 * Tries a TCP connection to hostname:port with a 5000 ms timeout; returns true on connect
		 * and false on any IOException, including an unresolvable name.
		 */
		public boolean tryAddress(String hostname, Integer port) {
	        try {
	            SocketAddress socketAddress = new InetSocketAddress(hostname, port);

	            // Create a socket; it is closed also when connect throws
	            try (Socket socket = new Socket()) {
	                // Connect with a timeout
	                socket.connect(socketAddress, 5000);
	            }
	            return true;

	        } catch(IOException e) {

	        }
	        // If the code makes it here, the host is not available
	        return false;
	    }

		@Override
		protected Boolean doInBackground(String... params) {

			boolean allServersReachable = false;

            try {
                List<Account> accountList = DatabaseManager.getInstance().getItems(Account.class);

                for (Account acc : accountList) {
                    if (acc.isAccountEnabled()) {
                        // The domain is resolved by DNS and probed with InetAddress.isReachable
                        // under a 5000 ms timeout, so one line can take several seconds.
                        InetAddress ia = InetAddress.getByName(acc.getDomainName());
                        allServersReachable = ia.isReachable(5000);

                        // Each enabled account adds one line saying whether its server answered.
                        sb.append("Server [" + acc.getDomainName() + "] for account [" + acc.getAccountLabel() + "] is " + (allServersReachable ? ""
                                : "NOT ") + "reachable.");
                        sb.append("\n");
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
			return allServersReachable;
        }

		@Override
		protected void onPostExecute(final Boolean result) {
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The accumulated report is shown; it is empty when no account is enabled or
					// the first check fails.
					tv.setText(sb.toString());
				}
			});
		}
	}
}
