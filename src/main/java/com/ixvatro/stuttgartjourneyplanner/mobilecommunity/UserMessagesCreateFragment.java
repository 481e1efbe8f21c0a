/*
 * Lets a user compose a report about a stop in one of four modes, chosen by the integer "Type"
 * argument: disruption, elevator or escalator, damage, or occupancy. The stop comes from a
 * GlobalDataManager value left by another screen, or from the first match of a nearby-stop search
 * answered in onResponseReceived. Once a stop is known, departures are requested, and each one is
 * sorted into linesMap by its MOT code and into departuresMap by line ID; when the request
 * finishes, initData draws the line rows. Elevator and damage reports are posted here as JSON
 * batches, while disruption and occupancy rows open follow-up fragments that receive departuresMap
 * and the stop.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.MapFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.PointAddingFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.UserMessagesListFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessagesCreateFragment extends SJPFragment implements IHttpListener, DepartureHelper.DepartureListener, SJPFragment.SJPFragmentInformationDialogListener
{
	/**
	 * Key under which another screen leaves the chosen Odv in GlobalDataManager. onCreateView
	 * reads it and removes it at once, and onNoStopFoundButtonClicked hands the same key to
	 * PointAddingFragment as its POINT_TYPE.
	 */
	public static final String STOP_FOR_USER_MESSAGE = "NewStopForUserMessage";
	/**
	 * Report modes read from the "Type" argument in onCreate; they pick the action bar title,
	 * which layout is filled and made visible, what a line row does and which send handler is
	 * wired.
	 */
	public static final int TYPE_DISRUPTIONS = 0;
	public static final int TYPE_ELEVATOR = 1;
	public static final int TYPE_DAMAGE = 2;
	public static final int TYPE_OCCUPANCY = 3;
	
	/**
	 * Request code for the gallery pick. Because choosePictureFromGallery starts the pick through
	 * getActivity(), the result is delivered to the host activity's onActivityResult rather than
	 * to this fragment.
	 */
	public static final int RESULT_LOAD_IMG = 0xB9;

	/**
	 * Replaced in onCreate by the "Type" argument; Bundle.getInt returns 0 for a missing key,
	 * which is TYPE_DISRUPTIONS.
	 */
	public int type = TYPE_DISRUPTIONS;

	/**
	 * Selected stop, or null until it is taken from the global value or from the first nearby-stop
	 * match. The send handlers, the header and the affected-lines visibility all depend on whether
	 * it is set.
	 */
	private Odv stop;

	/**
	 * Nearby stops from the last StopFinderRequest; the stop check button opens a list of them
	 * when there is at least one.
	 */
	private ArrayList<Odv> surroundingStops = new ArrayList<Odv>();

	/**
	 * Each distinct line that onNewDeparture added to linesMap, across all MOT keys; cleared
	 * before each new departure request.
	 */
	private ArrayList<Line> lineList = new ArrayList<Line>();

	/**
	 * Lines grouped by MOT code. The key order set by initLinesTree is kept by the LinkedHashMap,
	 * so rows are drawn group by group in that order, and only departures whose code is a key
	 * contribute a line row.
	 */
	private LinkedHashMap<Integer, ArrayList<Line>> linesMap = new LinkedHashMap<Integer, ArrayList<Line>>();

	/**
	 * Every received departure grouped by EFA line ID, whatever its MOT code; the whole map is
	 * passed to the follow-up disruption and occupancy screens.
	 */
	private LinkedHashMap<String, ArrayList<Departure>> departuresMap = new LinkedHashMap<String, ArrayList<Departure>>();

	private TextView headerStopName;

	private TextView headerDateTime;

	private DepartureHelper departureHelper;

	private View mapButton;

	private LinearLayout disruptionsLayout;

	private LinearLayout occupancyLayout;

	private LinearLayout disruptionsAffectedLinesContrainer;

	private LinearLayout elevatorLayout;

	private LinearLayout elevatorAffectedLinesContrainer;

	private LinearLayout elevatorTypeContrainer;

	private LinearLayout damageLayout;

	/**
	 * Per-line checkboxes, filled only in elevator mode; each one carries its Line as tag, which
	 * checkedLines reads.
	 */
	private ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();

	private Button sendButton;

	private EditText extraInfoEditText;

	private CheckBox elevatorProblemCheckbox;
	private CheckBox escalatorProblemCheckbox;

	/**
	 * Set in onCreate from the location services state; initLayout passes its negation to
	 * initData, so the progress dialog stays up while a location-based stop search is still
	 * running.
	 */
	private boolean isLocationAvailable;

	private CheckBox allLinesCheckbox;

	/**
	 * Mirrors whether the all-lines or unknown-line box was last set by its own click.
	 */
	protected boolean allLinesSelected;

	private CheckBox unknownLineCheckBox;

	private EditText firstNameEdittext;

	private EditText lastNameEdittext;

	private EditText emailEdittext;

	private View stopEntryViewForDamageReportLayout;

	private WhiteBackgroundButton contactDetailButton;

	private LinearLayout contactDetailLayout;

	private RelativeLayout maleButton;

	private RelativeLayout femaleButton;

	private Button addPictureButton;

	private ImageView imageView;

	/**
	 * The visible selection marker inside either the male or the female button; its parent tells
	 * which one is chosen, and commitDamage reads it for the "Gender" value.
	 */
	private View selectedTab;

	/**
	 * Becomes true only after loadImageFromGallery gets through scaling and display; commitDamage
	 * attaches resizedBitmap only while this flag is true.
	 */
	private boolean isPictureAdded = false;

	private Bitmap resizedBitmap = null;

	private WhiteBackgroundButton stopCheckButton;

	private WhiteBackgroundButton noStopFoundButton;

	public boolean isComingFromCustomScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// onCreateView reads type, so it has to be set here first.
		super.onCreate(savedInstanceState);

		noCurrentPositionText = getResources().getString(R.string.user_messages_no_current_position);

		setHasOptionsMenu(true);
		type = getArguments().getInt("Type");

		mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With location services on, getCurrentLocation is given this fragment as listener, and a
		// StopFinderRequest answer arrives in onResponseReceived below.
		if (GlobalDataManager.getInstance().locationServicesEnabled())
		{
			isLocationAvailable = true;
			getCurrentLocation(this);
		}
		else
		{
			isLocationAvailable = false;
		}


	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
	}

	/**
	 * Resets linesMap to empty lists under seven fixed MOT codes in the listed order. Departures
	 * with any other code then add no line row, but onNewDeparture still records them in
	 * departuresMap.
	 */
	private void initLinesTree()
	{
		List<Integer> myList = Arrays.asList(2, 6, 1, 3, 9, 11, 8);

		linesMap.clear();
		for (int mot : myList)
		{
			ArrayList<Line> list = new ArrayList<Line>();
			linesMap.put(mot, list);	
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
	}

	/**
	 * Builds the view, sets the title for the mode, takes a waiting stop from GlobalDataManager,
	 * wires the layout, and then either starts a departure request or redraws lines it already
	 * has.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_user_messages_create, container, false);

		if (type == TYPE_DISRUPTIONS)
		{
			((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.new_user_message_dialog_disruption);
		}
		else if (type == TYPE_ELEVATOR)
		{
			((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.new_user_message_dialog_elevator);
		}
		else if (type == TYPE_DAMAGE)
		{
			((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.new_user_message_dialog_damage);
		}
		else if (type == TYPE_OCCUPANCY)
		{
			((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.new_user_message_dialog_occupancy);
		}

		// Removing the value right after reading it keeps a later opening of this screen from
		// picking up the same stop again.
		if (GlobalDataManager.getInstance().hasGlobalValue(STOP_FOR_USER_MESSAGE))
		{
			stop = (Odv) GlobalDataManager.getInstance().getGlobalValue(STOP_FOR_USER_MESSAGE);
			GlobalDataManager.getInstance().removeGlobalValue(STOP_FOR_USER_MESSAGE);
		}

		initLayout();

		// With a stop: the progress dialog is shown, linesMap is reset to seven empty lists,
		// lineList and checkBoxList are cleared, and departures are requested;
		// onDepartureRequestFinished later calls initData(true), which hides the dialog.
		if (stop != null)
		{
			mainActivity.showProgressDialog(getResources().getString(R.string.please_wait_text), true);

			initLinesTree();

			lineList.clear();
			checkBoxList.clear();

			requestDeparturesForUserMessages(stop);
		}
		else
		{
			// linesMap is empty only until initLinesTree has run once; after that, the lines
			// already collected are redrawn without a new request.
			if (!linesMap.isEmpty())
				initData(true);
		}

		return rootView;
	}

	/**
	 * Wires the header buttons, shows or hides the header according to stop, finds the views for
	 * the current mode with their send handlers, and ends by calling initData. It runs from
	 * onCreateView and again from onResponseReceived once a nearby stop is found, so listeners are
	 * set anew each time.
	 */
	private void initLayout()
	{

		// Info button
		rootView.findViewById(R.id.user_message_create_header_info).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				UserMessagesWhyStopFragment fragment = new UserMessagesWhyStopFragment();
				mainActivity.addFragment(fragment);
			}
		});

		// Map button
		mapButton = rootView.findViewById(R.id.user_message_create_map_button);
		mapButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MapFragment fragment = new MapFragment();

				Bundle bundle = new Bundle();
				bundle.putSerializable("Odv", stop);
				bundle.putSerializable("ActionBarTitle", getResources().getString(R.string.local_map));
				bundle.putBoolean("DisableLiveMap", true);
				fragment.setArguments(bundle);
				mainActivity.addFragment(fragment);
			}
		});

		headerStopName = (TextView) rootView.findViewById(R.id.user_message_create_header_stop);
		headerDateTime = (TextView) rootView.findViewById(R.id.user_message_create_header_date);

		// No Stop Found
		noStopFoundButton = (WhiteBackgroundButton) rootView.findViewById(R.id.user_message_create_no_stop_button);
		noStopFoundButton.setTitle(getResources().getString(R.string.user_messages_no_stop_found));
		noStopFoundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				onNoStopFoundButtonClicked();
			}
		});

		// Stop check
		stopCheckButton = (WhiteBackgroundButton) rootView.findViewById(R.id.user_message_create_stop_check_button);
		stopCheckButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Worked case: with three nearby stops, the list screen opens with them and
				// currentLocation; with none, the stop-adding screen opens, as the no-stop button
				// does.
				if (surroundingStops.size() > 0)
				{
					// 1. if there are stops -> show
					UserMessagesNearbyStops fragment = new UserMessagesNearbyStops();

					Bundle bundle = new Bundle();
					bundle.putSerializable("CurrentLocation", currentLocation);
					bundle.putSerializable("Stops", surroundingStops);
					fragment.setArguments(bundle);
					mainActivity.addFragment(fragment);
				}
				else
				{
					// 2. if no stops -> show stop adding mask
					onNoStopFoundButtonClicked();
				}
			}
		});

		// Set Stop header and stop check button visibilty
		if (stop != null)
		{
			noStopFoundButton.setVisibility(View.GONE);
			stopCheckButton.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.user_message_create_header_main_layout).setVisibility(View.VISIBLE);
		}
		else
		{
			noStopFoundButton.setVisibility(View.VISIBLE);
			stopCheckButton.setVisibility(View.GONE);
			rootView.findViewById(R.id.user_message_create_header_main_layout).setVisibility(View.GONE);
		}

		// Disruption and occupancy modes use the same main-layout and container IDs; they differ
		// only in which field holds the layout, and initData makes that field visible.
		if (type == TYPE_DISRUPTIONS)
		{
			disruptionsLayout = (LinearLayout) rootView.findViewById(R.id.user_message_create_disruption_main_layout);
			disruptionsAffectedLinesContrainer = (LinearLayout) rootView .findViewById(R.id.user_message_create_disruption_affected_lines_container);
		}
		// A separate if rather than else-if, so in disruption mode none of the branches below it
		// match either.
		if (type == TYPE_OCCUPANCY)
		{
			occupancyLayout = (LinearLayout) rootView.findViewById(R.id.user_message_create_disruption_main_layout);
			disruptionsAffectedLinesContrainer = (LinearLayout) rootView.findViewById(R.id.user_message_create_disruption_affected_lines_container);
		}
		else if (type == TYPE_ELEVATOR)
		{
			elevatorLayout = (LinearLayout) rootView.findViewById(R.id.user_message_create_elevator_main_layout);
			elevatorAffectedLinesContrainer = (LinearLayout) rootView.findViewById(R.id.user_message_create_elevator_affected_lines_container);
			elevatorTypeContrainer = (LinearLayout) rootView.findViewById(R.id.user_message_create_elevator_type_container);

			sendButton = (Button) rootView.findViewById(R.id.user_message_create_elevator_button);
			extraInfoEditText = (EditText) rootView.findViewById(R.id.user_message_create_elevator_extra_info);
			// Before committing, the send button looks for a report on this stop that this user
			// created (isCreator) with ELEVATOR or ESCALATOR content matching a ticked problem
			// type. Such a report counts as already sent when each line it references is among the
			// checked lines.
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					if (stop != null)
					{
						boolean isReportExist = false;
						if (GlobalDataManager.getInstance().getReportsForStop(stop).size() > 0)
						{
							for (Report report : GlobalDataManager.getInstance().getReportsForStop(stop))
							{
								if (("ESCALATOR".equals(report.getContent()) || "ELEVATOR".equals(report.getContent())) && report.isCreator())
								{
									if (("ESCALATOR".equals(report.getContent()) && escalatorProblemCheckbox.isChecked())
											|| ("ELEVATOR".equals(report.getContent()) && elevatorProblemCheckbox.isChecked())
											)
									{
										// Lines match on name and destination. Worked case: a
										// report naming lines A and B, with A, B and C checked, is
										// a duplicate; with only A checked, B is not found and it
										// is not. A report with no referenced lines counts as a
										// duplicate because the loop never clears the flag.
										boolean containsTheAffectedLine = true;
										for (Line line : report.getReferencedLines())
										{
											boolean exists = false;
											for (Line lineCheckd : checkedLines())
											{
												if (line.getName().equals(lineCheckd.getName()) && line.getDestination().equals(lineCheckd.getDestination()))
												{
													exists = true;
													break;
												}
											}
											if (!exists)
											{
												containsTheAffectedLine = false;
											}
										}
										// Once a matching report sets the flag, later reports
										// cannot reset it.
										isReportExist = containsTheAffectedLine ? true : isReportExist;
									}
								}
							}
						}
						if(isReportExist)
						{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							String message = getStringResourceByName("user_messages_same_report_already_sent");
							alertDialogBuilder.setMessage(message).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
							}).setPositiveButton(null, null);
						
							AlertDialog alertDialog = alertDialogBuilder.create();
						
							// Dismissing the notice pops the fragment stack twice, leaving both
							// this screen and the one beneath it.
							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									mainActivity.goBackOnFragmentStack();
									mainActivity.goBackOnFragmentStack();				
								}
							});
						
							alertDialog.show();
						}
						else 
							commit();
					}
					else
					{
						// Without a stop, nothing is sent and the report-failed toast is shown.
						Toast.makeText(
								mainActivity,
								context.getResources().getString(
										R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else if (type == TYPE_DAMAGE)
		{
			damageLayout = (LinearLayout) rootView.findViewById(R.id.user_message_create_damage_main_layout);
			damageLayout.setVisibility(View.VISIBLE);

			contactDetailLayout = (LinearLayout) rootView.findViewById(R.id.user_message_create_damage_contact_detail_layout);
			extraInfoEditText = (EditText) rootView.findViewById(R.id.user_message_create_damage_extra_info);


			imageView = (ImageView) rootView.findViewById(R.id.user_message_create_damage_image);

			maleButton = (RelativeLayout) rootView.findViewById(R.id.user_message_create_damage_contact_detail_male_button);
			TextView maleTextView = (TextView) maleButton.findViewById(R.id.button_tab_selection_title);
			maleTextView.setText(R.string.new_user_message_damage_contact_details_male);
			maleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			maleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// Moves the selection marker only when it is not already inside this button:
					// the old marker is hidden and this button's marker is shown.
					if(selectedTab.getParent() != maleButton)
					{
						selectedTab.setVisibility(View.INVISIBLE);
						selectedTab = maleButton.findViewById(R.id.button_tab_selection_selected);
						selectedTab.setVisibility(View.VISIBLE);
					}
				}
			});
			// Male starts selected, and commitDamage sends "male" unless the marker's parent is
			// femaleButton.
			selectedTab = maleButton.findViewById(R.id.button_tab_selection_selected);
			selectedTab.setVisibility(View.VISIBLE);

			firstNameEdittext = (EditText) rootView.findViewById(R.id.user_message_create_damage_contact_first_name_edittext);
			lastNameEdittext = (EditText) rootView.findViewById(R.id.user_message_create_damage_contact_last_name_edittext);
			emailEdittext = (EditText) rootView.findViewById(R.id.user_message_create_damage_contact_email_edittext);

			femaleButton = (RelativeLayout) rootView.findViewById(R.id.user_message_create_damage_contact_detail_female_button);
			TextView femaleTextView = (TextView) femaleButton.findViewById(R.id.button_tab_selection_title);
			femaleTextView.setText(R.string.new_user_message_damage_contact_details_female);
			femaleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			femaleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					if(selectedTab.getParent() != femaleButton)
					{
						selectedTab.setVisibility(View.INVISIBLE);
						selectedTab = femaleButton.findViewById(R.id.button_tab_selection_selected);
						selectedTab.setVisibility(View.VISIBLE);
					}
				}
			});
			addPictureButton = (Button) rootView.findViewById(R.id.user_message_create_damage_send_photo);

			addPictureButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Works as a toggle. Removing a picture clears the image and the flag but
					// keeps resizedBitmap, which commitDamage then skips because the flag is
					// false.
					if(isPictureAdded)
					{
						addPictureButton.setText(R.string.new_user_message_add_photo);
						imageView.setImageResource(0);
						imageView.setVisibility(View.GONE);
						isPictureAdded = false;
					}
					else {
						choosePictureFromGallery();
					}
				}
			});

			contactDetailButton = (WhiteBackgroundButton) rootView.findViewById(R.id.user_message_create_damage_contact_detail_button);
			contactDetailButton.setBackgroundLayout(getActivity(), R.layout.button_white_background_plain);
			contactDetailButton.setRightIcon(R.drawable.cell_arrow_up);
			contactDetailButton.setTitle(getString(R.string.new_user_message_damage_contact_details_button));
			contactDetailButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// commitDamage sends contact data only while this section is visible, so
					// collapsing it also keeps the contact fields out of the report.
					if (contactDetailLayout.getVisibility() == View.GONE)
					{
						contactDetailLayout.setVisibility(View.VISIBLE);
						contactDetailButton.setRightIcon(R.drawable.cell_arrow_up);
					}
					else
					{
						contactDetailButton.setRightIcon(R.drawable.cell_arrow_down);
						contactDetailLayout.setVisibility(View.GONE);
					}
				}
			});

			sendButton = (Button) rootView.findViewById(R.id.user_message_create_damage_button);
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A damage report needs a stop; without one, an information dialog with no
					// listener is shown and the screen stays open.
					if(stop == null)
					{
						showInformationDialog(getString(R.string.user_message_select_a_stop),null);
					}
					else
					{
						commitDamage();
					}
				}
			});
		}

		// With location available, hideProgress is false, so a progress dialog stays up until the
		// departures arrive; without location it is hidden here.
		initData(!isLocationAvailable);
	}

	/**
	 * Opens the stop-adding screen with POINT_TYPE set to STOP_FOR_USER_MESSAGE, the key
	 * onCreateView checks when this screen is built again.
	 */
	private void onNoStopFoundButtonClicked()
	{
		PointAddingFragment fragment = new PointAddingFragment();

		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		bundle.putString("POINT_TYPE", STOP_FOR_USER_MESSAGE);

		mainActivity.addFragment(fragment);

	}

	protected void choosePictureFromGallery()
	{
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Start the Intent
		getActivity().startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
	}
	
	/**
	 * Resolves the picked content URI to a file path through the MediaStore DATA column, decodes
	 * that file, and scales it to exactly 800 by 800 pixels without keeping the aspect ratio, so a
	 * 4000 by 3000 photo is stretched to a square. Any exception along the way, such as a null
	 * intent or cursor or a failed decode, is caught and printed, and the picture state stays as
	 * it was.
	 */
	public void loadImageFromGallery(Intent data) {
		try {
	        // Let's read picked image data - its URI
	        Uri pickedImage = data.getData();
	        // Let's read picked image path using content resolver
	        String[] filePath = { MediaStore.Images.Media.DATA };
	        Cursor cursor = mainActivity.getContentResolver().query(pickedImage, filePath, null, null, null);
	        String imagePath;
	        try {
	        	cursor.moveToFirst();
	        	imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
	        } finally {
	        	// The cursor is closed in finally, so it is released even when reading the path
	        	// throws.
	        	cursor.close();
	        }

			Bitmap bm = BitmapFactory.decodeFile(imagePath);
			resizedBitmap = Bitmap.createScaledBitmap(bm, 800, 800, false);
			imageView.setImageBitmap(resizedBitmap);
			imageView.setVisibility(View.VISIBLE);
			addPictureButton.setText(R.string.new_user_message_remove_photo);
			isPictureAdded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compresses as PNG (the quality value is ignored). Base64.DEFAULT wraps the output in lines of 76
	 * characters.
	 */
	public static String encodeTobase64(Bitmap image)
	{
	    ByteArrayOutputStream baos = new  ByteArrayOutputStream();
	    image.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte[] b = baos.toByteArray();
	    return Base64.encodeToString(b,Base64.DEFAULT);
	}

	/**
	 * Returns the Line tags of ticked boxes in checkBoxList order. The result is empty when
	 * nothing is ticked or when the mode is not elevator, since only elevator mode fills the list.
	 */
	public ArrayList<Line> checkedLines()
	{
		ArrayList<Line> list = new ArrayList<Line>();
		for (CheckBox checkBox : checkBoxList)
		{
			if (checkBox.isChecked())
			{
				list.add((Line) checkBox.getTag());
			}
		}
		return list;
	}

	/**
	 * Checks that the description is not blank, then builds one DAMAGE report whose references
	 * are, in order, Stop, an optional Attachment, an optional Contact and the Note. It wraps the
	 * report in a batch request with the profile's community ID and posts it to createReport.
	 */
	protected void commitDamage()
	{
		// Newlines are removed before trimming. Worked case: " \n " becomes "  " and then an empty
		// string, so the empty-description dialog is shown and nothing is sent.
		if (extraInfoEditText.getText() != null && 
				!"".equalsIgnoreCase(extraInfoEditText.getText().toString().replace("\n", "").trim())) 
		{

			mainActivity.showProgressDialog(getResources().getString(R.string.please_wait_text));

			ArrayList<Report> reports = new ArrayList<Report>();
			{
				Report report = new Report();
				report.setType("DAMAGE");
				report.setContent("DAMAGE");

				ArrayList<Reference> referencesList = new ArrayList<Reference>();

				// Stop
				try {
					JSONObject stopJson = new JSONObject();
					stopJson.put("Name", stop.getName());
					if (stop.getPlaceName() != null) {
						stopJson.put("PlaceName", stop.getPlaceName());
					}
					stopJson.put("ID", stop.getID());
					// Coordinates are sent as one string, X and Y joined by a colon.
					stopJson.put("Coords", stop.getCoordX() + ":" + stop.getCoordY());

					Reference stopReference = new Reference("Stop", stopJson.toString().replaceAll("\"", "\\\""));
					referencesList.add(stopReference);

					// Attachment
					if(isPictureAdded) {
						JSONObject attachmentJson = new JSONObject();
						attachmentJson.put("FileExt", "png");
						attachmentJson.put("Bytes", encodeTobase64(resizedBitmap));

						Reference attachmentReference = new Reference("Attachment", attachmentJson.toString().replaceAll("\"", "\\\""));
						referencesList.add(attachmentReference);
					}

					// Contact data goes out only when the section is open and the email is not
					// blank after trimming; with an email of only spaces the Contact reference is
					// dropped even when both names are filled in.
					if(contactDetailLayout.getVisibility() == View.VISIBLE) {
						// Contact detail
						JSONObject contactJson = new JSONObject();
						contactJson.put("Firstname", firstNameEdittext.getText().toString());
						contactJson.put("Lastname", lastNameEdittext.getText().toString());
						contactJson.put("Email", emailEdittext.getText().toString());
						if(selectedTab.getParent() == femaleButton)
							contactJson.put("Gender", "female");
						else
							contactJson.put("Gender", "male");	

						if(!contactJson.get("Email").toString().trim().isEmpty())
						{
							Reference contactReference = new Reference("Contact", contactJson.toString().replaceAll("\"", "\\\""));
							referencesList.add(contactReference);
						}

					}

					// Description
					String note = extraInfoEditText.getText().toString();
					if (!TextUtils.isEmpty(note))
					{
						JSONObject noteJson = new JSONObject();
						noteJson.put("Note", note);
						Reference noteReference = new Reference("Note", noteJson.toString().replaceAll("\"", "\\\""));
						referencesList.add(noteReference);

					}

					report.setReferencesList(referencesList);
					reports.add(report);

				}
				catch (JSONException e)
				{
					e.printStackTrace();
					mainActivity.hideProgressDialog();
				}

			}
			// The batch is sent with the mobile community ID stored in ProfileManager.
			JSONObject request = CreateReportMessage.createBatchRequest(reports,ProfileManager.getInstance().getMobileCommunityID());

			HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/", request.toString().getBytes(), null, new IHttpListener()
			{

				@Override
				public void onContentUpdate(HttpRequest request)
				{
				}

				@Override
				public void onResponseReceived(HttpRequest request)
				{

					try
					{

						CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());

						// Error code 14 clears the stored community ID; this check runs before and
						// apart from the success check.
						if (response.getErrorCode() == 14)
						{
							ProfileManager.getInstance().removeMobileCommunityID();
						}

						// Code 0 shows the thank-you dialog with this fragment as listener, so
						// onDialogDismissed leaves the screen afterwards; any other code only
						// hides the progress dialog, with no message.
						if (response.getErrorCode() == 0)
						{
							mainActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									showInformationDialog(getStringResourceByName("user_messages_thank_you_for_your_message"), UserMessagesCreateFragment.this);
									mainActivity.hideProgressDialog();
								}
							});
						}
						else
						{
							mainActivity.hideProgressDialog();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// An IOException while parsing is routed to onAborted, so the user gets
						// the same failure toast as for an aborted request.
						onAborted(request);
					}
				}

				@Override
				public void onAborted(HttpRequest request)
				{
					// Hiding the dialog and showing the toast are posted with runOnUiThread, as
					// the success branch above does.
					mainActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mainActivity.hideProgressDialog();
							Toast.makeText(
									mainActivity,
									context.getResources().getString(
											R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
						}
					});
				}
			});

		}
		else
		{
			showEmptyDescriptionDialogForDamage();
		}
	}

	/**
	 * Builds one INFRASTRUCTURE report per checked line for each ticked problem type, with the
	 * references Note if present, Line and Stop. Worked case: both types ticked and three lines
	 * checked gives six reports in one batch. No progress dialog is shown here.
	 */
	protected void commit()
	{
		ArrayList<Report> reports = new ArrayList<Report>();

		String extraInfo = extraInfoEditText.getText().toString();

		if (elevatorProblemCheckbox.isChecked())
		{
			ArrayList<Line> list = checkedLines();

			// In both type blocks the line check comes before any report is built; with elevator
			// ticked and no lines checked, the method returns before reaching the escalator block.
			if (list.size() == 0)
			{
				showInformationDialog(getStringResourceByName("user_messages_please_select_affected_lines"), null);
				return;
			}

			for (Line line : list)
			{
				Report report = new Report();
				report.setType("INFRASTRUCTURE");
				report.setContent("ELEVATOR");

				ArrayList<Reference> referencesList = new ArrayList<Reference>();

				// Stop
				try
				{
					JSONObject stopJson = new JSONObject();
					stopJson.put("Name", stop.getName());
					if (stop.getPlaceName() != null)
					{
						stopJson.put("PlaceName", stop.getPlaceName());
					}
					stopJson.put("ID", stop.getID());
					stopJson.put("Coords", stop.getCoordX() + ":" + stop.getCoordY());

					Reference stopReference = new Reference("Stop", stopJson.toString().replaceAll("\"", "\\\""));

					// Line
					JSONObject lineJson = new JSONObject();
					lineJson.put("Name", line.getName());
					// getMotType returns the linesMap key that createAffectedLines stored on the
					// line when drawing its row.
					lineJson.put("MOT", line.getMotType());
					lineJson.put("Towards", line.getDestination());
					lineJson.put("ID", line.getEfaLineID());

					Reference lineReference = new Reference("Line", lineJson.toString().replaceAll("\"", "\\\""));

					// Description
					if (!TextUtils.isEmpty(extraInfo))
					{
						JSONObject noteJson = new JSONObject();
						noteJson.put("Note", extraInfo);
						Reference noteReference = new Reference("Note", noteJson.toString().replaceAll("\"", "\\\""));
						referencesList.add(noteReference);
					}

					referencesList.add(lineReference);
					referencesList.add(stopReference);

					report.setReferencesList(referencesList);

					reports.add(report);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		}
		if (escalatorProblemCheckbox.isChecked())
		{
			ArrayList<Line> list = checkedLines();

			if (list.size() == 0)
			{
				showInformationDialog(getStringResourceByName("user_messages_please_select_affected_lines"), null);
				return;
			}

			for (Line line : list)
			{
				Report report = new Report();
				report.setType("INFRASTRUCTURE");
				report.setContent("ESCALATOR");

				ArrayList<Reference> referencesList = new ArrayList<Reference>();

				// Stop
				try
				{
					JSONObject stopJson = new JSONObject();
					stopJson.put("Name", stop.getName());
					if (stop.getPlaceName() != null)
					{
						stopJson.put("PlaceName", stop.getPlaceName());
					}
					stopJson.put("ID", stop.getID());
					stopJson.put("Coords", stop.getCoordX() + ":" + stop.getCoordY());

					Reference stopReference = new Reference("Stop", stopJson.toString().replaceAll("\"", "\\\""));

					// Line
					JSONObject lineJson = new JSONObject();
					lineJson.put("Name", line.getName());
					lineJson.put("MOT", line.getMotType());
					lineJson.put("Towards", line.getDestination());
					lineJson.put("ID", line.getEfaLineID());

					Reference lineReference = new Reference("Line", lineJson.toString().replaceAll("\"", "\\\""));

					// Description
					if (!TextUtils.isEmpty(extraInfo))
					{
						JSONObject noteJson = new JSONObject();
						noteJson.put("Note", extraInfo);
						Reference noteReference = new Reference("Note", noteJson.toString().replaceAll("\"", "\\\""));
						referencesList.add(noteReference);
					}

					referencesList.add(lineReference);
					referencesList.add(stopReference);

					report.setReferencesList(referencesList);

					reports.add(report);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		}
		// Checked after both blocks: with neither type ticked, reports stays empty, the
		// select-type dialog is shown and nothing is posted.
		if (!elevatorProblemCheckbox.isChecked() && !escalatorProblemCheckbox.isChecked())
		{
			showInformationDialog(getStringResourceByName("user_messages_please_select_type"), null);
			return;
		}

		JSONObject request = CreateReportMessage.createBatchRequest(reports,ProfileManager.getInstance().getMobileCommunityID());

		HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/", request.toString().getBytes(), null, new IHttpListener()
		{

			@Override
			public void onContentUpdate(HttpRequest request)
			{
			}

			@Override
			public void onResponseReceived(HttpRequest request)
			{

				try
				{

					CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());

					if (response.getErrorCode() == 14)
					{
						ProfileManager.getInstance().removeMobileCommunityID();
					}				

					if (response.getErrorCode() == 0)
					{
						mainActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// isAdded guards the dialog, because the response can arrive after
								// the user has left the screen.
								if(isAdded())
									showInformationDialog(getStringResourceByName("user_messages_thank_you_for_your_message"), UserMessagesCreateFragment.this);
							}
						});
						GlobalDataManager.getInstance().refreshReports();
					}
					else if(response.getErrorCode() == 23
								|| response.getErrorCode() == 11
									|| response.getErrorCode() == 31)
					{
						mainActivity.hideProgressDialog();
						showInformationDialog(getResources().getString(R.string.community_disruptions_report_created_failed));
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					onAborted(request);
				}
			}

			@Override
			public void onAborted(HttpRequest request)
			{
				mainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(
								mainActivity,
								context.getResources().getString(
										R.string.community_disruptions_report_created_failed), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	private void showEmptyDescriptionDialogForDamage() {
		showInformationDialog(getStringResourceByName("user_messages_please_fill_description_text"), null);
	}

	/**
	 * Handles only StopFinderRequest answers. The possible matches are copied with
	 * ArrayList.clone, a shallow copy, and the first one becomes the stop. With matches, the UI
	 * thread resets linesMap and lineList, runs initLayout again if attached so the header
	 * appears, and requests departures; with none, the progress dialog is hidden and an
	 * outside-area dialog goes back on dismiss.
	 */
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (request instanceof StopFinderRequest)
		{
			surroundingStops.clear();
			surroundingStops = (ArrayList<Odv>) ((StopFinderRequest) request).getPossibleMatches().clone();
			if(surroundingStops.size() > 0)
			{
				stop = surroundingStops.get(0);
				mainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						initLinesTree();
						lineList.clear();
						if(isAdded())
							initLayout();
						requestDeparturesForUserMessages(stop);
					}
				});
			}
			else
			{
				mainActivity.hideProgressDialog();
				showInformationDialog(getResources().getString(R.string.gps_error_outside_vvs_area), new SJPFragment.SJPFragmentInformationDialogListener() {

					@Override
					public void onDialogDismissed()
					{
						mainActivity.goBackOnFragmentStack();
					}
				});		
			}
		}
	}

	@Override
	public void onAborted(HttpRequest request)
	{
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	/**
	 * Clears departuresMap and creates a new DepartureHelper with this fragment as listener for
	 * each request. Occupancy mode starts the request time 300000 ms, five minutes, before now;
	 * the other modes start at the current time.
	 */
	private void requestDeparturesForUserMessages(Odv stop)
	{
		departuresMap.clear();
		departureHelper = new DepartureHelper(getActivity(), this);

		if (type == TYPE_OCCUPANCY) {
			departureHelper.requestDeparturesWithoutAssignedStops(stop, System.currentTimeMillis() - 5 * 60 * 1000, false,-1);
		}
		else {
			departureHelper.requestDeparturesWithoutAssignedStops(stop, System.currentTimeMillis(), false,-1);
		}
	}

	/**
	 * A line is added to its MOT group only when no line in that group has the same EFA line ID.
	 * Worked case: two departures of one line give a single row, while departuresMap holds both
	 * under that line ID.
	 */
	@Override
	public void onNewDeparture(Departure departure)
	{
		if (linesMap.containsKey(departure.getMot()))
		{
			boolean exist = false;
			for (Line line : linesMap.get(departure.getMot()))
			{
				if (line.getEfaLineID().equals(departure.getLine().getEfaLineID()))
				{
					exist = true;
					break;
				}
			}
			if (!exist)
			{
				linesMap.get(departure.getMot()).add(departure.getLine());
				lineList.add(departure.getLine());
			}
		}

		if (departuresMap.containsKey(departure.getLine().getEfaLineID()))
			departuresMap.get(departure.getLine().getEfaLineID()).add(departure);
		else
		{
			ArrayList<Departure> departures = new ArrayList<Departure>();
			departures.add(departure);
			departuresMap.put(departure.getLine().getEfaLineID(), departures);
		}
	}

	@Override
	public void onDepartureError(int errorCode)
	{
	}

	/**
	 * When attached, initData(true) draws the rows and hides the progress dialog; when detached,
	 * only the dialog is hidden.
	 */
	@Override
	public void onDepartureRequestFinished(int resultCode)
	{
		if(isAdded())
			initData(true);
		else
			mainActivity.hideProgressDialog();
	}

	/**
	 * Sorts each MOT group with NaturalOrderComparatorForLines, then draws the header and
	 * mode-specific rows on the UI thread, but only while the fragment is attached. hideProgress
	 * hides the dialog right after posting, without waiting for the posted drawing to run.
	 */
	private void initData(final boolean hideProgress)
	{
		for (Integer key_mot : linesMap.keySet())
		{
			Collections.sort(linesMap.get(key_mot), new NaturalOrderComparatorForLines());
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isAdded())
				{
					initHeader();

					if(type == TYPE_DISRUPTIONS)
					{
						createAffectedLines(disruptionsAffectedLinesContrainer);
						disruptionsLayout.setVisibility(View.VISIBLE);
					}
					// As in initLayout, a separate if, so in disruption mode the else-if branches
					// below do not match.
					if(type == TYPE_OCCUPANCY) {
						createAffectedLines(disruptionsAffectedLinesContrainer);
						occupancyLayout.setVisibility(View.VISIBLE);
					}
					else if(type == TYPE_ELEVATOR)
					{
						createAffectedLines(elevatorAffectedLinesContrainer);
						createElevatorSpecificViews(elevatorTypeContrainer);
						elevatorLayout.setVisibility(View.VISIBLE);
					}
					else if(type == TYPE_DAMAGE)
					{
						damageLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		if (hideProgress)
			mainActivity.hideProgressDialog();
	}

	/**
	 * Clears the container and adds two checkbox rows, elevator then escalator, each framed by
	 * separators above and below. The two checkbox fields are reassigned on each call, so commit
	 * reads the rows built most recently.
	 */
	protected void createElevatorSpecificViews(LinearLayout contrainer) {

		contrainer.removeAllViews();
		View rootLayout;
		View separatorView;       


		{
			rootLayout = inflater.inflate(R.layout.user_message_line_row, contrainer, false);

			TextView name = (TextView) rootLayout.findViewById(R.id.user_message_row_line_name);
			TextView direction = (TextView) rootLayout.findViewById(R.id.user_message_row_line_direction);
			ImageView icon = (ImageView) rootLayout.findViewById(R.id.user_message_row_mot_icon);

			elevatorProblemCheckbox = (CheckBox) rootLayout.findViewById(R.id.user_message_row_checkbox);
			elevatorProblemCheckbox.setVisibility(View.VISIBLE);

			name.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			direction.setText(mainActivity.getResources().getString(R.string.new_user_message_elevator_type_elevator));

			// Add separator
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView);

			contrainer.addView(rootLayout);
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView);      

		}

		{
			rootLayout = inflater.inflate(R.layout.user_message_line_row, contrainer, false);

			TextView name = (TextView) rootLayout.findViewById(R.id.user_message_row_line_name);
			TextView direction = (TextView) rootLayout.findViewById(R.id.user_message_row_line_direction);
			ImageView icon = (ImageView) rootLayout.findViewById(R.id.user_message_row_mot_icon);

			escalatorProblemCheckbox = (CheckBox) rootLayout.findViewById(R.id.user_message_row_checkbox);
			escalatorProblemCheckbox.setVisibility(View.VISIBLE);

			name.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			direction.setText(mainActivity.getResources().getString(R.string.new_user_message_elevator_type_escalator));

			// Add separator
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView);

			contrainer.addView(rootLayout);
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView); 
		}

	}

	/**
	 * Worked case: a template "Not at STOPNAME?" with the stop "Main St" becomes "Not at Main
	 * St?"; the date line shows the current time as "dd.MM.yyyy HH:mm". Nothing changes while stop
	 * is null.
	 */
	private void initHeader()
	{
		if (stop != null)
		{
			headerStopName.setText(stop.getFullNameWithoutPlatform());
			headerDateTime.setText(DateTimeHelper.getDateString(
					System.currentTimeMillis(),
					"dd.MM.yyyy HH:mm"));
			String title = mainActivity.getResources().getString(R.string.new_user_message_stop_check_button_template);
			title = title.replace("STOPNAME", stop.getFullNameWithoutPlatform());
			stopCheckButton.setTitle(title);
		}
	}

	@Override
	protected void noLocationDialogClosed()
	{
		super.noLocationDialogClosed();
	}

	/**
	 * Clears the container and checkBoxList, then adds one row per line, in MOT key order and
	 * sorted order within each key, with separators around each row. Elevator rows get checkboxes;
	 * disruption and occupancy rows open follow-up screens. An all-lines row is added except for
	 * occupancy, and an unknown-line row only for elevator among the modes that call this method.
	 */
	private void createAffectedLines(LinearLayout contrainer)
	{
		contrainer.removeAllViews();
		checkBoxList.clear();
		View rootLayout;
		TextView name;
		TextView direction;
		ImageView icon;
		View separatorView;
		CheckBox checkBox;
		ArrayList<Line> allLines = new ArrayList<Line>();

		for (Integer key_mot : linesMap.keySet())
		{
			for (Line line : linesMap.get(key_mot))
			{
				rootLayout = inflater.inflate(R.layout.user_message_line_row, contrainer, false);
				rootLayout.setTag(line);

				name = (TextView) rootLayout.findViewById(R.id.user_message_row_line_name);
				direction = (TextView) rootLayout.findViewById(R.id.user_message_row_line_direction);
				icon = (ImageView) rootLayout.findViewById(R.id.user_message_row_mot_icon);
				checkBox = (CheckBox) rootLayout.findViewById(R.id.user_message_row_checkbox);

				name.setText(line.getName());
				direction.setText(line.getDestination());
				// Stores the group key on the shared Line object itself; commit later sends it as
				// "MOT".
				line.setMotType(key_mot);

				// Worked case: key 6 looks up the drawable named "mot6"; when there is no such
				// resource, getDrawable returns null and the icon is left empty.
				icon.setImageDrawable(getDrawable("mot" + key_mot));

				// Add separator
				separatorView = UIHelper.generateSeparatorView(getActivity());
				contrainer.addView(separatorView);

				contrainer.addView(rootLayout);
				separatorView = UIHelper.generateSeparatorView(getActivity());
				contrainer.addView(separatorView);

				allLines.add(line);

				if(type == TYPE_ELEVATOR)
				{
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setTag(line);
					checkBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Ticking the last unticked line also ticks the all-lines and
							// unknown-line boxes; unticking any line clears both of them.
							if(isAllLinesChecked())
							{
								unknownLineCheckBox.setChecked(true);
								allLinesCheckbox.setChecked(true);
							}
							else {
								unknownLineCheckBox.setChecked(false);								
								allLinesCheckbox.setChecked(false);
							}

						}

						private boolean isAllLinesChecked()
						{
							boolean isAllChecked = true;
							for(CheckBox checkBox : checkBoxList)
							{

								if(!checkBox.isChecked())
								{
									isAllChecked = false;
								}
							}
							return isAllChecked;
						}

					});
					checkBoxList.add(checkBox);
				}
				else if (type == TYPE_DISRUPTIONS)
				{
					rootLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Line line = (Line) v.getTag();
							String efaID = line.getEfaLineID();

							// A tap does nothing when no departure was recorded for the line.
							if(departuresMap.containsKey(efaID) && departuresMap.get(efaID).size() > 0)
							{
								UserMessagesDisruptionSend fragment = new UserMessagesDisruptionSend();
								fragment.isComingFromCustomScreen = true;
								Bundle bundle = new Bundle();
								// The whole departuresMap is passed, together with a one-element
								// list holding the tapped line.
								bundle.putSerializable("Departures", departuresMap);
								bundle.putSerializable("Stop", stop);

								// Par line
								ArrayList<Line> linesList = new ArrayList<Line>();
								linesList.add((Line) v.getTag());
								bundle.putSerializable("Lines", linesList);

								fragment.setArguments(bundle);
								mainActivity.addFragment(fragment);
							}
						}
					});
				}
				else if (type == TYPE_OCCUPANCY)
				{
					rootLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Line line = (Line) v.getTag();
							String efaID = line.getEfaLineID();

							if(departuresMap.containsKey(efaID) && departuresMap.get(efaID).size() > 0)
							{
								UserMessagesOccupancySelectionFragment fragment = new UserMessagesOccupancySelectionFragment();
								fragment.isComingFromCustomScreen = true;
								Bundle bundle = new Bundle();
								bundle.putSerializable("Departures", departuresMap);
								bundle.putSerializable("Stop", stop);

								// Par line
								ArrayList<Line> linesList = new ArrayList<Line>();
								linesList.add((Line) v.getTag());
								// The occupancy screen gets a single Line under "Line" rather than
								// a list under "Lines".
								bundle.putSerializable("Line", (Serializable) linesList.get(0));

								fragment.setArguments(bundle);
								mainActivity.addFragment(fragment);
							}
						}
					});
				}
			}
		}

		// Inflated in every mode, but filled in and added to the container only outside occupancy
		// mode.
		rootLayout = inflater.inflate(R.layout.user_message_line_row, contrainer, false);
		if (type != TYPE_OCCUPANCY)
		{
			rootLayout.setTag(allLines);

			name = (TextView) rootLayout.findViewById(R.id.user_message_row_line_name);
			direction = (TextView) rootLayout.findViewById(R.id.user_message_row_line_direction);
			icon = (ImageView) rootLayout.findViewById(R.id.user_message_row_mot_icon);
			allLinesCheckbox = (CheckBox) rootLayout.findViewById(R.id.user_message_row_checkbox);

			name.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			direction.setText(mainActivity.getResources().getString(R.string.new_user_message_all_lines));

			// Add separator
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView);

			contrainer.addView(rootLayout);
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView);
		}

		View unknownLineLayout = inflater.inflate(R.layout.user_message_line_row, contrainer, false);
		if (type != TYPE_OCCUPANCY && type != TYPE_DISRUPTIONS)
		{
			unknownLineLayout.setTag(allLines);

			name = (TextView) unknownLineLayout.findViewById(R.id.user_message_row_line_name);
			direction = (TextView) unknownLineLayout.findViewById(R.id.user_message_row_line_direction);
			icon = (ImageView) unknownLineLayout.findViewById(R.id.user_message_row_mot_icon);
			unknownLineCheckBox = (CheckBox) unknownLineLayout.findViewById(R.id.user_message_row_checkbox);

			name.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			direction.setText(mainActivity.getResources().getString(R.string.new_user_message_unknown_line));

			// Add separator
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView);

			contrainer.addView(unknownLineLayout);
			separatorView = UIHelper.generateSeparatorView(getActivity());
			contrainer.addView(separatorView);
		}

		// Update visibility based on stops
		if (stop == null)
		{
			rootView.findViewById(R.id.user_message_create_disruption_affected_lines_title).setVisibility(View.GONE);
			contrainer.setVisibility(View.GONE);
		}
		else
		{
			rootView.findViewById(R.id.user_message_create_disruption_affected_lines_title).setVisibility(View.VISIBLE);
			contrainer.setVisibility(View.VISIBLE);
		}

		if(type == TYPE_ELEVATOR)
		{
			// unknown line checkbox
			unknownLineCheckBox.setVisibility(View.VISIBLE);
			// The unknown-line box acts as select-all: ticking it ticks every line box and the
			// all-lines box, and unticking clears them all. Worked case: with four line boxes, one
			// tick leaves all six boxes ticked.
			unknownLineCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					boolean isChecked = ((CheckBox) v).isChecked();
					if (isChecked)
					{
						// Select all other checkboxes
						for (CheckBox checkBox : checkBoxList) 
						{
							checkBox.setChecked(true);
						}
						allLinesCheckbox.setChecked(true);
						allLinesSelected = true;
					}
					else
					{
						// Deselect all other checkboxes
						for (CheckBox checkBox : checkBoxList)
						{
							checkBox.setChecked(false);
						}
						allLinesCheckbox.setChecked(false);
						allLinesSelected = false;
					}
				}
			});
		}

		if(type == TYPE_ELEVATOR)
		{
			allLinesCheckbox.setVisibility(View.VISIBLE);
			// Does the same as the unknown-line box, and keeps that box in step with this one.
			allLinesCheckbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					boolean isChecked = ((CheckBox) v).isChecked();
					if (isChecked)
					{
						// Select all other checkboxes
						for (CheckBox checkBox : checkBoxList) 
						{
							checkBox.setChecked(true);
						}
						unknownLineCheckBox.setChecked(true);
						allLinesSelected = true;
					}
					else
					{
						// Deselect all other checkboxes
						for (CheckBox checkBox : checkBoxList) 
						{
							checkBox.setChecked(false);
						}
						unknownLineCheckBox.setChecked(false);
						allLinesSelected = false;
					}
				}
			});
		}
		else if (type == TYPE_DISRUPTIONS)
		{
			// The disruption all-lines row opens the send screen with every drawn line from its
			// tag, and it has no departure check, unlike the single-line rows.
			rootLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view)
				{

					ArrayList<Line> linesList = (ArrayList<Line>) view.getTag();

					UserMessagesDisruptionSend fragment = new UserMessagesDisruptionSend();
					fragment.isComingFromCustomScreen = true;
					Bundle bundle = new Bundle();
					bundle.putSerializable("Departures", departuresMap);
					bundle.putSerializable("Stop", stop);

					// Par line
					bundle.putSerializable("Lines", linesList);

					fragment.setArguments(bundle);
					mainActivity.addFragment(fragment);
				}
			});
		}
	}

	/**
	 * Looks the drawable up by name in the app's own package. getIdentifier returns 0 when there
	 * is no match, so null is returned in that case.
	 */
	public Drawable getDrawable(String imageNameWithoutExtension)
	{
		Drawable drawable = null;

		final Context context = getActivity();

		final int imageID = context.getResources().getIdentifier(
				imageNameWithoutExtension,
				"drawable",
				getActivity().getPackageName());

		if (imageID > 0)
		{
			drawable = context.getResources().getDrawable(imageID);
		}

		return drawable;
	}

	/**
	 * Runs after the thank-you dialog closes: it goes back one screen and, when the list screen is
	 * then on top, asks GlobalDataManager to refresh reports for it.
	 */
	@Override
	public void onDialogDismissed()
	{
		mainActivity.goBackOnFragmentStack();
		if(mainActivity.currentFragment instanceof UserMessagesListFragment)
		{
			GlobalDataManager.getInstance().refreshReports((UserMessagesListFragment) mainActivity.currentFragment);
		}
	}

	private void initAffectedLines() {


	}
}
