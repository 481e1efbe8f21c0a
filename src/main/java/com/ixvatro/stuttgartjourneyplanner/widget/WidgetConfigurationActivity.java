/*
 * Configuration screen for a home-screen departures widget: the user types a stop name, picks a
 * suggestion, and chooses which serving lines the widget shows. Typing is debounced through a
 * handler before OdvSuggestHelper is asked for stop matches, and the matches fill a list adapter.
 * Picking one starts a stop finder request; if several stops match, WidgetAssignedStopsActivity is
 * opened, and its choice comes back through GlobalDataManager in onResume. Otherwise a
 * serving-lines request fills the shared point, filters, lines and motTypes state, from which
 * checkbox rows grouped by transport mode are built. Confirm stores the stop and the line
 * selection in SharedPreferences under the widget id, broadcasts an update to VVSWidgetProvider
 * and finishes.
 */
package com.ixvatro.stuttgartjourneyplanner.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.servinglines.ServingLinesRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.adapters.SJPOdvListAdapter;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The configuration screen for the {@link VVSWidgetProvider VVSWidgetProvider} AppWidget.
 */
public class WidgetConfigurationActivity extends Activity implements OdvSuggestHelper.OdvSuggestListener, View.OnClickListener, IHttpListener
{
  public static final String PREFS_NAME = "VVSMobilWidget";
  /**
   * Preference keys are this prefix plus the widget id, for example widget id 42 gives
   * "widget_odv42", so each placed widget keeps its own stop.
   */
  public static final String WIDGET_ODV = "widget_odv";
  public static final String WIDGET_SELECTED_FILTERS = "widget_selected_filters";
  /**
   * Stays INVALID_APPWIDGET_ID if the launching intent has no id; showAppWidget then skips the
   * update broadcast.
   */
  private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  private RelativeLayout defaultLayout;
  private JourneyPlannerEditText odvSuggestEditText;
  /**
   * Collects the matches from onOdvSuggestNewMatch until onOdvSuggestFinished hands a copy to the
   * adapter; it is also cleared on every text change.
   */
  ArrayList<Odv> responseList;
  private LayoutInflater inflater;
  private TextWatcher pointTextWatcher;
  private RelativeLayout resultPanel;
  private ListView odvSuggestListView;
  private SJPOdvListAdapter odvSuggestListAdapter;
  private Button confirmButton;
  protected Handler odvSuggestHandler = new Handler();
  /**
   * Becomes false in initFilterRows once any line is unselected; it decides whether the all-lines
   * checkbox starts checked.
   */
  private boolean isAllSelected = true;
  private CheckBox allLinesCheckbox;
  /**
   * Each serving line mapped to whether the widget should show it; the line checkboxes write into
   * it, and saveWidgetInfo persists it.
   */
  private HashMap<Line, Boolean> filters;
  private LinearLayout linesContainer;
  /**
   * Mode (mot) type mapped to the starting state of its group checkbox: true unless one of its
   * lines is unselected.
   */
  private TreeMap<Integer, Boolean> motTypes;
  /**
   * Lines grouped by mot type; the TreeMap keeps the groups in ascending numeric order before the
   * display order is applied.
   */
  private TreeMap<Integer, ArrayList<Line>> motTypesWithOrderedList;
  /**
   * Flat list of every line in group order, which the group and all-lines checkbox handlers walk
   * to find the line checkboxes.
   */
  private ArrayList<Line> lines;
  protected Odv point;
  private boolean isArrival;
  /**
   * Set when point was chosen rather than typed; the text watcher uses it to skip one search when
   * the field text is set from code, and then resets it.
   */
  boolean isOdvSelected;
  private OdvSuggestHelper odvSuggest;
  /**
   * Posted with a delay by the text watcher so only the last keystroke in a burst triggers a
   * search.
   */
  private final Runnable odvSuggestRunnable = new Runnable()
  {
    public void run()
    {
      requestPossibleMatches();
    }
  };

  protected void closeSoftKeyboard()
  {
    // Hides the keyboard of the stop field's window, used once a suggestion has been picked.
    InputMethodManager immm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    immm.hideSoftInputFromWindow(odvSuggestEditText.getWindowToken(), 0);
    odvSuggestEditText.setActionShown(true);
    odvSuggestEditText.postInvalidate();
  }

  public Drawable getDrawable(String aName)
  {
    // The name must match a drawable resource in this package; for "mot3" that is a drawable named
    // mot3, otherwise getIdentifier yields 0 and getDrawable fails.
    int resourceId = getResources().getIdentifier(aName, "drawable", getPackageName());
    return getResources().getDrawable(resourceId);
  }

  private void initLayout()
  {    
    defaultLayout = (RelativeLayout) findViewById(R.id.widget_odv_suggest_default_layout);
    odvSuggestEditText = (JourneyPlannerEditText) findViewById(R.id.widget_odv_suggest_edittext);
    odvSuggestEditText.setShowCurrentLocationIcon(false);
    // The stop field takes focus at once so the user can start typing.
    odvSuggestEditText.requestFocus();
    pointTextWatcher = new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable s)
      {      	
        // Cancelling the pending search first restarts the 500 ms window: typing "Ha" then "Hau"
        // within it sends only one request, for "Hau".
        odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
        responseList.clear();
        if (odvSuggestEditText.getText().length() > 0)
        {
          if (!isOdvSelected)
          {
            switchToInputSuggestionListMode();
            odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
          }
          else
          {
            // The text was set from code after a stop was chosen, so no search runs and the flag
            // is used up.
            isOdvSelected = false;
          }
        }
        else if (odvSuggestEditText.getText().length() <= 0)
        {
          // An empty field drops the stop and all line filters; with filters empty,
          // switchToDefaultLayoutMode also hides the filter layout.
          filters.clear();
          isOdvSelected = false;
          point = null;
          switchToDefaultLayoutMode();
          odvSuggestEditText.requestFocus();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        
      }
    };
    resultPanel = (RelativeLayout) findViewById(R.id.widget_odv_suggest_result_panel);
    odvSuggestListView = (ListView) findViewById(R.id.widget_odv_suggest_list);
    odvSuggestListAdapter = new SJPOdvListAdapter(WidgetConfigurationActivity.this, 0);
    odvSuggestListAdapter.setViewOnClickListener(WidgetConfigurationActivity.this);
    confirmButton = (Button) findViewById(R.id.widget_odv_suggest_confirm);
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Saving comes before showAppWidget because the update broadcast there makes the provider
        // read the stored settings.
        saveWidgetInfo(getApplicationContext(), mAppWidgetId);
        showAppWidget();
      }
    });
    RelativeLayout allLinesContainer = (RelativeLayout) findViewById(R.id.departure_filter_all_lines);
    // The all-lines checkbox sits inside a row included from the same row layout, so it is found
    // by the shared checkbox id within that container.
    allLinesCheckbox = (CheckBox) allLinesContainer.findViewById(R.id.departure_filter_checkbox);
    linesContainer = (LinearLayout) findViewById(R.id.departure_filter_container);
    // Runs last because it needs the text watcher, the panels and the lines container set up
    // above.
    refreshHeader();
  }

  private void initFilterRows()
  {
    linesContainer.removeAllViews();
    // Every mode the stop offers starts as selected, including modes that end up with no lines.
    for (Integer mot : point.getAvailableMots())
    {
      motTypes.put(mot, true);
    }
    for (Line line : filters.keySet())
    {
      ArrayList<Line> linesPerMotType;
      // Groups the filter lines by mot type, taking out and putting back the list so a new list is
      // made only for the first line of a type.
      if (motTypesWithOrderedList.containsKey(line.getMotType()))
        linesPerMotType = motTypesWithOrderedList.remove(line.getMotType());
      else
        linesPerMotType = new ArrayList<Line>();
      linesPerMotType.add(line);
      motTypesWithOrderedList.put(line.getMotType(), linesPerMotType);
    }
    for (int motType : motTypesWithOrderedList.keySet())
    {
      // Sort the lines
      Collections.sort(motTypesWithOrderedList.get(motType), new NaturalOrderComparatorForLines());
      // Lines are appended group by group in ascending mot key order, each group sorted by the
      // natural-order line comparator.
      lines.addAll(motTypesWithOrderedList.get(motType));
    }
    for (Line line : lines)
    {
      // A single unselected line unchecks its whole group and the all-lines box; filters holds
      // every entry in lines, so the lookup is not null.
      if (!filters.get(line))
      {
        motTypes.put(line.getMotType(), false);
        isAllSelected = false;
      }
    }
    // Mot groups are shown in the order of this list. The map key is the position in the list, and
    // types absent from it get distinct negative keys and come first.
    LinkedList<Integer> motList = new LinkedList<Integer>(motTypesWithOrderedList.keySet());
    Map<Integer, Integer> orderedMotTypes = new TreeMap<Integer, Integer>();
    List<Integer> list = Arrays.asList(2, 6, 1, 3, 9, 11, 8);
    // Worked example: groups {1, 4, 6} give size 3, so absentKey starts at -3; 1 gets index 2, 4
    // is absent and gets -3, 6 gets index 1, and the TreeMap order shows 4, then 6, then 1.
    int absentKey = -motList.size();
    for (int mot : motList)
      orderedMotTypes.put(list.contains(mot) ? list.indexOf(mot) : absentKey++, mot);

    // Starts at -1 so the first line of the first group always produces a group header.
    int lastMotType = -1;
    for (int motType : orderedMotTypes.values())
    {
      for (Line line : motTypesWithOrderedList.get(motType))
      {
        // A header row with mode icon and group checkbox is emitted once, before the first line of
        // each mot type, titled with that line's name.
        if (lastMotType != line.getMotType())
        {
          linesContainer.addView(UIHelper.generateTransparentView(this, 24));
          View lineRow = inflater.inflate(R.layout.departure_filter_row,
              linesContainer, false);
          TextView departureFilterTitle = (TextView) lineRow.findViewById(R.id.departure_filter_title);
          ImageView motImageView = (ImageView) lineRow.findViewById(R.id.departure_filter_icon);
          CheckBox departureFilterCheckbox = (CheckBox) lineRow.findViewById(R.id.departure_filter_checkbox);
          // Group checkboxes are tagged with the Integer mot type and line checkboxes with the
          // Line, so findViewWithTag tells the two kinds apart.
          departureFilterCheckbox.setTag(line.getMotType());
          departureFilterCheckbox.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // Copies the group state to each line checkbox of that mode; their change listeners
              // then update filters.
              for (Line line : lines)
              {
                if (line.getMotType() == (Integer) v.getTag())
                {
                  CheckBox c = (CheckBox) linesContainer.findViewWithTag(line);
                  c.setChecked(((CheckBox) v).isChecked());
                }
              }
            }
          });
          if (motTypes.get(line.getMotType()))
            departureFilterCheckbox.setChecked(true);
          departureFilterTitle.setText(line.getName());
          motImageView.setImageDrawable(getDrawable("mot" + line.getMotType()));
          motImageView.setVisibility(View.VISIBLE);
          linesContainer.addView(UIHelper.generateSeparatorView(this));
          linesContainer.addView(lineRow);
          linesContainer.addView(UIHelper.generateSeparatorView(this));
          lastMotType = line.getMotType();
        }
        // Every line gets its own row, including the line that triggered the group header.
        View lineRow = inflater.inflate(R.layout.departure_filter_row, linesContainer,
            false);
        TextView departureFilterTitle = (TextView) lineRow.findViewById(R.id.departure_filter_title);
        CheckBox departureFilterCheckbox = (CheckBox) lineRow.findViewById(R.id.departure_filter_checkbox);
        // Checked before the change listener is attached, so this initial state does not write
        // into filters or touch the group boxes.
        if (filters.get(line))
          departureFilterCheckbox.setChecked(true);
        departureFilterCheckbox.setTag(line);
        departureFilterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            Line line = (Line) buttonView.getTag();
            if (isChecked)
            {
              filters.put(line, true);
            }
            else
            {
              // Unchecking one line also unchecks its group and the all-lines box; checking a line
              // again does not re-check them.
              CheckBox c = (CheckBox) linesContainer.findViewWithTag(line.getMotType());
              c.setChecked(false);
              allLinesCheckbox.setChecked(false);
              filters.put(line, false);
            }
          }
        });
        linesContainer.addView(UIHelper.generateSeparatorView(this));
        // Line rows show number and destination, while group headers show the line name.
        departureFilterTitle.setText(line.getNumber() + " " + line.getDestination());
        linesContainer.addView(lineRow);
        linesContainer.addView(UIHelper.generateSeparatorView(this));
      }
    }
    if (isAllSelected)
    {
      allLinesCheckbox.setChecked(true);
    }
    allLinesCheckbox.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Setting every line checkbox fires their change listeners, which keep filters in step.
        for (Line line : lines)
        {
          CheckBox c = (CheckBox) linesContainer.findViewWithTag(line);
          c.setChecked(((CheckBox) v).isChecked());
          c = (CheckBox) linesContainer.findViewWithTag(line);
          c.setChecked(((CheckBox) v).isChecked());
        }
        for (Integer mot : motTypes.keySet())
        {
          CheckBox c = (CheckBox) linesContainer.findViewWithTag(mot);
          // motTypes can hold modes from the stop's available mots with no lines, so no group
          // checkbox exists for them.
          if (c != null)
            c.setChecked(((CheckBox) v).isChecked());
        }
      }

    });
  }

  private void loadWidgetInfo(Context context, int id)
  {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Absent keys yield an empty string, for which Gson returns null, so a new widget starts with
    // no stop.
    String departureStopString = prefs.getString(WIDGET_ODV + id, "");
	Gson gson = new Gson();
	point = gson.fromJson(departureStopString, Odv.class);    
    if (point != null)
      isOdvSelected = true;
    String selectedFilters = prefs.getString(WIDGET_SELECTED_FILTERS+ id, "");
    if (selectedFilters != null && !"".equals(selectedFilters))
    {
      try
      {
        ObjectMapper mapper = new ObjectMapper();
        // The stored JSON is read back as a map from line XML to a Boolean selection state, the
        // format written by saveWidgetInfo.
        HashMap<String, Object> result = mapper.readValue(selectedFilters, new HashMap<String, Object>().getClass());
        EFAXmlSerializer serializer = new EFAXmlSerializer();
        // Each key is a line serialized as XML, each value its selection state
        for (Map.Entry<String, Object> entry : result.entrySet())
        {
          String lineXML = entry.getKey();
          ByteArrayInputStream inputStream = new ByteArrayInputStream(lineXML.getBytes());
          
          Line line = new Line();
          // Each key is parsed from its XML text into a fresh Line used as the filters key.
          serializer.fromXml(XmlElement.fromXmlString(inputStream), line);
          filters.put(line, (Boolean) entry.getValue());
        }
      }
      
      catch (IOException e)
      {
      }

    }
  }

  private void checkAssignedStops(Odv oldPoint)
  {
    if (oldPoint != null)
    {
      // submitOdv passes point itself, so this searches the chosen stop by name within its map;
      // the result arrives in onResponseReceived.
      StopFinderRequest stopFinderRequest = new StopFinderRequest(point, point.getMapName(), true, this);
      stopFinderRequest.start();
    }
  }

  @Override
  public void onBackPressed()
  {
    // Back runs the same redraw-and-finish path as confirm but without saving, so any settings
    // stored earlier stay in place.
    showAppWidget();
  }

  @Override
  public void onClick(View v)
  {
    // Suggestion rows are OdvViews whose click listener is this activity; other views are ignored.
    if (v instanceof OdvView)
    {
      Odv odv = ((OdvView) v).getOdv();
      submitOdv(odv);
    }
    
  }

  @Override
  protected void onCreate(Bundle bundle)
  {
	  super.onCreate(bundle);
    // Set theme 
    setTheme(R.style.AppTheme);
    setContentView(R.layout.widget_configure_activity);
    // Set the result to CANCELED. This will cause the widget host to cancel
    // out of the widget placement if they press the back button.
    setResult(RESULT_CANCELED);
    try
    {
      // initialize the app config and application context if it has not been initialized
      AppConfig.getInstance();
    }
    catch (IllegalStateException e)
    {
      AppConfig.init(new StuttgartJourneyPlannerAppConfig());
      ContextProvider.getInstance().setContext(getApplicationContext());
      ProfileManager.getInstance(getApplicationContext(), true);
      ProfileManager.getInstance().init();
      ImageHelper.PACKAGE = this.getApplication().getPackageName();
      I18n.setLanguage(getResources().getString(R.string.client_language));
    }
    // Find the widget id from the intent.
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // The widget host passes the widget id in the extras; every preference key and the update
    // broadcast depend on it.
    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    odvSuggest = new OdvSuggestHelper(this);
    inflater = (LayoutInflater) WidgetConfigurationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The collections must exist before loadWidgetInfo fills filters and initLayout builds rows
    // from them.
    filters = new HashMap<Line, Boolean>();
    motTypes = new TreeMap<Integer, Boolean>();
    motTypesWithOrderedList = new TreeMap<Integer, ArrayList<Line>>();
    lines = new ArrayList<Line>();
    if (point != null)
      Log.e("KA", " Widget id " + mAppWidgetId + "And  odv is loaded" + point.getFullName());
    else
      Log.e("KA", " Widget id " + mAppWidgetId);
    responseList = new ArrayList<Odv>();
  
    loadWidgetInfo(this, mAppWidgetId);
    initLayout();
    // A widget with saved filters opens with the keyboard hidden so the line list can be seen.
    if (filters.size() != 0)
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    
  }

  @Override
  public void onOdvSuggestError(String searchText, String msg)
  {

  }

  @Override
  public void onOdvSuggestFinished()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Log.e("KA", "odvSuggestFinished");
        // An empty result keeps the previous suggestions on screen.
        if (responseList != null && responseList.size() != 0)
        {
          odvSuggestListAdapter.clear();
          // The adapter gets a copy because responseList is cleared right after and reused for the
          // next search.
          odvSuggestListAdapter.setOdvList((List<Odv>) responseList.clone());
          odvSuggestListAdapter.notifyDataSetChanged();
          responseList.clear();
        }
      }
    });

  }

  @Override
  public void onOdvSuggestNewMatch(String sessionId, Odv odv)
  {
    
    responseList.add(odv);
  }

  @Override
  public void onAborted(HttpRequest request)
  {

  }

  @Override
  public void onContentUpdate(HttpRequest request)
  {

  }

  @Override
  public void onResponseReceived(HttpRequest httpRequest)
  {
    if (httpRequest instanceof ServingLinesRequest)
    {
      // A new line list replaces all earlier selections, so saved filter states are dropped and
      // every kept line starts selected.
      filters.clear();
      lines.clear();
      motTypesWithOrderedList.clear();
      motTypes.clear();
      ServingLinesRequest request = (ServingLinesRequest) httpRequest;
      List<Line> list = request.getStopWithServingLines().getServingLines();
      ArrayList<Line> servingLines = new ArrayList<Line>();
      for (Line line : list)
      {
        // Lines of these four branch codes are left out of the filter list and of the stop's
        // serving lines.
        if (("40".equals(line.getBranch())) || ("61".equals(line.getBranch())) || ("62".equals(line.getBranch()))
            || ("65".equals(line.getBranch())))
        {
          // Skip lines of the excluded branches
          continue;
        }
        filters.put(line, true);
        // Adds mot types seen in the lines so initFilterRows creates states for them.
        if(! point.getAvailableMots().contains(line.getMotType()))
        	point.addAvailableMot(line.getMotType());
        servingLines.add(line);
      }
      point.setServingLines(servingLines);
      // The rows are rebuilt on the UI thread because this callback may come from the request's
      // thread.
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          switchToDefaultLayoutMode();
        }
      });

    }
    else if (httpRequest instanceof StopFinderRequest)
    {
      StopFinderRequest stopFinderRequest = (StopFinderRequest) httpRequest;
      ArrayList<Odv> possibleStops = stopFinderRequest.getPossibleMatches();

      // More than one match means the name covers several stops, so the user picks one in the
      // other activity, which hands it back through onResume.
      if (possibleStops.size() > 1)
      {
        // It means that Assigned Stops are possible
        Intent intent = new Intent(WidgetConfigurationActivity.this, WidgetAssignedStopsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DepartureStop", point);
        bundle.putSerializable("PossibleStops", possibleStops);
        intent.putExtras(bundle);
        startActivity(intent);
      }
      else
      {
        // Its not an assigned stop
        requestServingLines(point);
      }

    }

  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The value is removed once read so the chosen stop is used only on the first resume after
    // that activity.
    Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("WidgetAssignedStop");
    GlobalDataManager.getInstance().removeGlobalValue("WidgetAssignedStop");
    if (odv == null)
    {
      // With no returned stop, focus and select-all let the user type over the current name.
      odvSuggestEditText.requestFocus();
      odvSuggestEditText.updateDrawables();
      odvSuggestEditText.selectAll();
    }
    else
    {
      point = odv;
      isOdvSelected = true;
      requestServingLines(odv);
      odvSuggestEditText.updateDrawables();
    }
  }


  protected void openSoftKeyboard(View v)
  {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
  }

  protected void refreshHeader()
  {
    // The watcher is detached while the text is set from code, so filling in a saved stop name
    // triggers no search.
    odvSuggestEditText.removeTextChangedListener(pointTextWatcher);
    if (point != null)
    {
      odvSuggestEditText.setText(point.getFullName());
    }
    else
    {
      odvSuggestEditText.setText("");
    }
    switchToDefaultLayoutMode();
    // switchToDefaultLayoutMode has already built the rows, so the flag is cleared for the user's
    // next edit.
    isOdvSelected = false;
    odvSuggestEditText.addTextChangedListener(pointTextWatcher);
  }

  public void requestPossibleMatches()
  {
    String name = odvSuggestEditText.getText().toString();
    // Only stop matches are requested; they arrive through onOdvSuggestNewMatch and end with
    // onOdvSuggestFinished.
    odvSuggest.requestOnlyStopMatches(name);
  }

  private void requestServingLines(Odv odv)
  {
    // The request runs in the background and reports to onResponseReceived.
    ServingLinesRequest servingLinesRequest = new ServingLinesRequest(odv, this);
    servingLinesRequest.start();
  }

  // Write the selected stop and line filters to the SharedPreferences object for this widget
  private void saveWidgetInfo(Context context, int appWidgetId)
  {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    Gson gson = new Gson();
    // A null stop is written as the JSON text null, which loads back as no stop.
    String json = gson.toJson(point);
    editor.putString(WIDGET_ODV + appWidgetId, json);
    EFAXmlSerializer serializer = new EFAXmlSerializer();
    HashMap<String, Boolean> selectedFilters = new HashMap<String, Boolean>();
    for (Map.Entry<Line, Boolean> entry : filters.entrySet())
    {
      XmlElement element = serializer.toXml(entry.getKey());
      
      // Each line is stored as its XML text, mapped to its selection state, as loadWidgetInfo
      // expects.
      selectedFilters.put(element.toString(), entry.getValue());
    }
    try
    {
      ObjectMapper objectMapper = new ObjectMapper();
      editor.putString(WIDGET_SELECTED_FILTERS + appWidgetId, objectMapper.writeValueAsString(selectedFilters));
    }
    catch (IOException e)
    {
    }
    
    // commit writes synchronously, so the settings are stored before the update broadcast in
    // showAppWidget.
    editor.commit();
  }

  private void showAppWidget()
  {
    if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
    {
      String key = "CurrentWidgetDepartures" + (mAppWidgetId);
      // Clearing this widget's cached departures makes the provider load them again for the new
      // settings.
      GlobalDataManager.getInstance().removeGlobalValue(key);

      // Create an intent to redraw ourself
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
      AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
      String providerLabel = appWidgetInfo.label;
      Intent intent = new Intent(WidgetConfigurationActivity.this, VVSWidgetProvider.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
      intent.putExtra("ComingFromConfigureActivity", "");
      // The same intent is the result for the widget host and the broadcast to VVSWidgetProvider;
      // the extra marks it as coming from this screen.
      WidgetConfigurationActivity.this.setResult(RESULT_OK, intent);
      WidgetConfigurationActivity.this.sendBroadcast(intent);
    }
    else
    {
      Log.i("I am invalid", "I am invalid");
    }
    // Finish runs whether or not the widget id was valid.
    WidgetConfigurationActivity.this.finish();
    // Below Android 10 (Q) the home screen is also brought to the front.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
    {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      startActivity(intent);
    }
    
  }

  protected void submitOdv(Odv odv)
  {
    point = odv;
    isOdvSelected = true;
    // submitOdv is reached with the OdvView's stop; a null stop only clears the selection.
    if (point != null)
    {
      closeSoftKeyboard();
      checkAssignedStops(point);
    }

  }

  protected void switchToDefaultLayoutMode()
  {
    // Confirm stays usable in every state, even with no stop chosen.
    confirmButton.setEnabled(true);
    resultPanel.setVisibility(View.GONE);/* NOPMD */
    // Rows are built only for a chosen stop; setting the text here fires the watcher, which then
    // skips its search because isOdvSelected is true.
    if (point != null && isOdvSelected)
    {
      odvSuggestEditText.setText(point.getFullName());
      odvSuggestEditText.updateDrawables();
      initFilterRows();
    }
    else
    {
      linesContainer.removeAllViews();
    }
    // The filter area shows only when there are lines to choose from.
    if (filters.size() > 0)
    {
      defaultLayout.setVisibility(View.VISIBLE);/* NOPMD */
    }
    else
    {
      defaultLayout.setVisibility(View.GONE);
    }
  }

  protected void switchToInputSuggestionListMode()
  {
    defaultLayout.setVisibility(View.GONE);/* NOPMD */
    resultPanel.setVisibility(View.VISIBLE);
    // The adapter is set again each time the suggestion list is shown.
    odvSuggestListView.setAdapter(odvSuggestListAdapter);
  }

}
