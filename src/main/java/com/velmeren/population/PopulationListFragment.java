/*
 * Shows population indicators for countries, continents or regions at a chosen date, with spinners
 * for the indicator, area type and continent filter, sort buttons, a date picker and a year
 * slider. Stats are loaded per five-year bucket from the host's IPaysStatsProvider into a list
 * shared with CountryAdapter, which also owns the current date. A Handler loop advances that date
 * every PLAY_DELAY_MS by a step chosen by speed, then refreshData() reloads and re-sorts the list.
 * A fresh start jumps from 1950 in 40-year steps until it reaches the present, then plays
 * normally. Date, speed, selections and pause state survive recreation through
 * onSaveInstanceState().
 */
package com.velmeren.population;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PopulationListFragment extends Fragment implements
        DatePickerDialog.OnDateSetListener {

	private Spinner dataTypeSpinner;
	private SeekBar yearSeekBar;
	private ImageButton sortButton;
	private ImageButton sortAlphaButton;
	private ImageButton infoButton;
	private ImageButton playPauseButton, speedUpButton, speedDownButton;
	private CardView dateLayout;
	/**
	 * Start year of the five-year bucket currently loaded into countries; 0 means nothing is
	 * loaded, which forces the next updateCountries() to fetch.
	 */
	private int yearBucket;
	private RecyclerView listView;
	private CountryAdapter adapter;
	private Spinner continentSpinner;
	private Spinner regionSpinner;
	private IPaysStatsProvider statsProvider;
	private boolean filterUnavailable;
	/**
	 * Same list object handed to CountryAdapter, so refilling it in updateCountries() changes what
	 * the adapter shows without replacing the adapter.
	 */
	private ArrayList<CountryYear> countries;
	private DatePickerDialog datePickerDialog;
	/**
	 * Step size for auto-play: 0 pauses, 1 to 6 pick steps from one second up to one year in
	 * advanceDate(); the buttons keep it between 0 and 6.
	 */
	private int speed;
	private TextView dateText;
	private Handler handler;
	private OnPaysClickListener paysClickListener;
	/**
	 * Time of the date at the last re-sort; refreshData() compares against it to decide whether
	 * the order needs recomputing.
	 */
	private long lastDateMillis;
	/**
	 * True on a fresh start until the fast 40-year catch-up reaches the present; while true, the
	 * play loop runs even when paused or at speed 0.
	 */
	private boolean isStartingDate;
	private MainActivity mainActivity;
	private boolean isPaused;
	private SimpleDateFormat dateFormat;
	private boolean isResumed;
	/**
	 * Static, so these timings are shared by every instance and reset by onCreate() and
	 * advanceDate() rather than saved with the instance state.
	 */
	public static int PLAY_DELAY_MS = 1000;
	public static int SYNC_THRESHOLD_MS = 2000;

	public interface OnPaysClickListener { // Interface pour communication avec main activity
		public void onPaysSelected(CountryYear pays);
        public void onFilterChanged();
    }


	@Override
	public void onAttach(Context activity) {
		// The host activity must implement both OnPaysClickListener and IPaysStatsProvider;
		// attaching to any other activity throws ClassCastException.
		super.onAttach(activity);
		try {
			paysClickListener = (OnPaysClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPaysClickListener");
		}
		try {
			statsProvider = (IPaysStatsProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IPaysStatsProvider");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting at 0 guarantees that the first updateCountries() fetches data, since a real
        // bucket is never 0.
        yearBucket = 0;
        if (countries == null)
            countries = new ArrayList<>();
        dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
		// Only a fresh creation enters catch-up mode; a restored fragment keeps its saved date and
		// plays normally.
		if (savedInstanceState == null) {
			isStartingDate = true;
			PLAY_DELAY_MS = 1000;
			SYNC_THRESHOLD_MS = 1000;
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.liste_layout, container, false);
		listView = layout.findViewById(R.id.list);
		dateText = layout.findViewById(R.id.date_text);
		yearSeekBar = layout.findViewById(R.id.seek_annee);
		dataTypeSpinner = layout.findViewById(R.id.spinner_data_type);
		sortButton = layout.findViewById(R.id.liste_sort);
		sortAlphaButton = layout.findViewById(R.id.liste_sort_alpha);
		infoButton = layout.findViewById(R.id.liste_info_data);
		continentSpinner = layout.findViewById(R.id.filtre_continent_spinner);
		regionSpinner = layout.findViewById(R.id.region_spinner);
		playPauseButton = layout.findViewById(R.id.play_pause);
		speedDownButton = layout.findViewById(R.id.speed_down);
		speedUpButton = layout.findViewById(R.id.speed_up);
		dateLayout = layout.findViewById(R.id.date_layout);

		listView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		listView.setLayoutManager(llm);

		ItemSpacingDecoration decoration = new ItemSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.item_separation));
		listView.addItemDecoration(decoration);

		// Must run before the listeners and spinners below, because it creates the adapter they
		// all call.
		setupDatePicker(savedInstanceState);

		dateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the picker on the date currently shown, not on the one it was built with.
				datePickerDialog.updateDate(adapter.getDate().get(Calendar.YEAR), adapter.getDate().get(Calendar.MONTH), adapter.getDate().get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();

			}
		});

		// Speed and the values read below use the same keys that onSaveInstanceState() writes.
		speed = savedInstanceState == null ? 1 : savedInstanceState.getInt("vitesse", 1);
		speedDownButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				speed--;
				updateControls();
			}
		});
		speedUpButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				speed++;
				updateControls();
			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showInfoDialog();
			}
		});

		// Labels come from each indicator's name resource; dataTypeForPosition() maps a position
		// back to an indicator by matching these exact strings.
		ArrayList<String> dataTypes = new ArrayList<>();

		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.POPULATION)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.POP_VAR_DAY)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.POP_VAR_YEAR)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.POP_MAN)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.POP_WOMAN)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.BIRTHS)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.BIRTHS_DAY)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.DEATHS)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.DEATHS_DAY)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.FERTILITY)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.BIRTH_RATE)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.DEATH_RATE)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.MEDIAN_AGE)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.SEX_RATIO_BIRTH)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.SEX_RATIO_TOTAL)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.LIFE_EXP)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.LIFE_EXP_MAN)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.LIFE_EXP_WOMAN)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.NATURAL_RATE)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.INFANT_MORTALITY_RATE)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.INFANT_MORTALITY_U5_RATE)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.FEMALE_AGE_CHILD)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.DENSITY)));
		dataTypes.add(getString(CountryYear.getNameRes(CountryYear.Indicator.SUPERFICIE)));
		final ArrayAdapter<String> modesAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, dataTypes) {
		};
		modesAdapter.setDropDownViewResource(R.layout.spinner_item);
		dataTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
				// Changing the indicator reapplies the filter before the list is redrawn.
				paysClickListener.onFilterChanged();
                adapter.setIndicator(dataTypeForPosition(position));
                adapter.filter();
                adapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});

		dataTypeSpinner.setAdapter(modesAdapter);
		int type = savedInstanceState == null ? 0 : savedInstanceState
				.getInt("mode");
		// Passing false skips the selection animation; the indicator is also set directly so the
		// adapter has it before updateCountries() runs below.
		dataTypeSpinner.setSelection(type, false);
        adapter.setIndicator(dataTypeForPosition(type));

        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Toggles between UP and DOWN; from an alphabetical order the first press gives
                // UP.
                if (adapter.getSortOrder() == CountryAdapter.SortOrder.UP)
                    adapter.setSortOrder(CountryAdapter.SortOrder.DOWN);
                else
                    adapter.setSortOrder(CountryAdapter.SortOrder.UP);
                adapter.resort();
				adapter.notifyDataSetChanged();
            }
        });

		sortAlphaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles between ALPHA_UP and ALPHA_DOWN; from a value order the first press
				// gives ALPHA_UP.
				if (adapter.getSortOrder() == CountryAdapter.SortOrder.ALPHA_UP)
					adapter.setSortOrder(CountryAdapter.SortOrder.ALPHA_DOWN);
				else
					adapter.setSortOrder(CountryAdapter.SortOrder.ALPHA_UP);
				adapter.resort();
				adapter.notifyDataSetChanged();
			}
		});

		setupContinentSpinner(savedInstanceState == null ? 0 :
				savedInstanceState.getInt("filtreContinent"));
		int category = savedInstanceState == null ? 0 : savedInstanceState.getInt("region");
		setupRegionSpinner(category, true);
		// Applied directly so the list reflects the restored category before the first load.
		selectCategory(category);

        updateCountries();
		adapter.notifyDataSetChanged();

		// Slider progress is the year minus 1950, so the range is 0 to 150; year 2000 is progress
		// 50.
		yearSeekBar.setMax(2100 - 1950);
		yearSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are handled; setProgress() in updateControls() reports fromUser
				// false, so updating the slider does not feed back here.
				if (fromUser) {
					adapter.getDate().set(Calendar.YEAR, progress + 1950);
					updateControls();
					// While playing, the next tick picks up the new year, so only a paused list is
					// refreshed at once.
					if (isPaused)
						refreshData();
				}
			}
		});

		isPaused = savedInstanceState != null && savedInstanceState.getBoolean("isPause");
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				isPaused = !isPaused;
				// A press at speed 0 sets speed 1 so play can start; updateControls() would
				// otherwise force the pause back on.
				if (speed == 0)
					speed = 1;
				startAutoPlay();
				updateControls();
			}
		});

		updateControls();

		return layout;
	}

	private int selectedDataTypeCode() {
		// Returns the string resource of the selected indicator's explanation, shown by
		// showInfoDialog().
		return CountryYear.getInfoRes(dataTypeForPosition(dataTypeSpinner.getSelectedItemPosition()));
	}

	/**
	 * Compares the label at position against every indicator's localized name and returns the
	 * first match; with no match it falls back to POPULATION.
	 */
	private CountryYear.Indicator dataTypeForPosition(int position) {
		String positionString = (String) dataTypeSpinner.getItemAtPosition(position);
		for (CountryYear.Indicator dataType : CountryYear.Indicator.values()) {
			if (getString(CountryYear.getNameRes(dataType)).equals(positionString))
				return dataType;
		}
		return CountryYear.Indicator.POPULATION;
	}

	@SuppressWarnings("deprecation")
	private void setupDatePicker(Bundle savedInstanceState) {
		// Restores the saved calendar, or defaults to 1 February 1950 at the current time of day.
		Calendar selectedDate = savedInstanceState == null ? null : (Calendar) savedInstanceState.getSerializable("date");
		if (selectedDate == null) {
			selectedDate = Calendar.getInstance();
			selectedDate.set(Calendar.YEAR, 1950);
			selectedDate.set(Calendar.MONTH, Calendar.FEBRUARY);
			selectedDate.set(Calendar.DAY_OF_MONTH, 1);
		}
		// Seeds the re-sort baseline with the starting date, so the first refresh does not count
		// the time since the epoch as movement.
		lastDateMillis = selectedDate.getTimeInMillis();
		// The adapter receives the shared countries list and owns selectedDate; the rest of the
		// fragment reads and changes the date through getDate().
		adapter = new CountryAdapter(getActivity(),
				R.layout.affichage_pays_data, countries, paysClickListener, selectedDate);
		listView.setAdapter(adapter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog, PopulationListFragment.this,
					adapter.getDate()
							.get(Calendar.YEAR), adapter.getDate().get(
					Calendar.MONTH), adapter.getDate().get(
					Calendar.DAY_OF_MONTH));

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			// The neutral button jumps to the present and refreshes at once only while paused,
			// like onDateSet().
			datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.now), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					adapter.setCalendar(Calendar.getInstance());
					dateText.setText(dateFormat.format(adapter.getDate().getTime()));
					if (isPaused)
						refreshData();
					updateControls();
					dialogInterface.dismiss();
				}
			});

			// Limits the picker to 1 July 1950 through 1 July 2100.
			try {
				Date date = sdf.parse("01/07/1950");
				datePickerDialog.getDatePicker().setMinDate(date.getTime());
				Date date2 = sdf.parse("01/07/2100");
				datePickerDialog.getDatePicker().setMaxDate(date2.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else
			datePickerDialog = new DatePickerDialog(getActivity(), PopulationListFragment.this,
					adapter.getDate()
							.get(Calendar.YEAR), adapter.getDate().get(
					Calendar.MONTH), adapter.getDate().get(
					Calendar.DAY_OF_MONTH));
	}

	public void setSearchText(String searchText) {
		adapter.setSearchText(searchText);
	}

	private void setupContinentSpinner(int continent) {
		ArrayList<Country> data;
		// Reset here and set when the provider has no country list yet; setupRegionSpinner() then
		// builds this spinner again.
		filterUnavailable = false;

		data = new ArrayList<>();

		// Entry 0 is the no-filter choice; selecting it clears the region filter instead of using
		// its code.
		data.add(new Country("0", getString(R.string.R900)));
		if (statsProvider.getAllPays() != null)
			data.addAll(statsProvider.getAllPays());
		else
			filterUnavailable = true;

		final ArrayAdapter<Country> continentsAdapter = new ArrayAdapter<>(
				getActivity(), R.layout.spinner_item, data);
		continentsAdapter.setDropDownViewResource(R.layout.spinner_item);
		continentSpinner.setAdapter(continentsAdapter);

		continentSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long arg3) {
						paysClickListener.onFilterChanged();
						adapter.setRegionFilter(position == 0 ? null : ((Country) continentSpinner.getSelectedItem()).code);
						adapter.filter();
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) { }
				});
		// A saved index beyond the list is clamped to the last entry; with 3 entries, a saved 5
		// becomes 2.
		continentSpinner.setSelection((continent < continentsAdapter.getCount()) ?
                continent : continentsAdapter.getCount() - 1);
	}

	/**
	 * withGroups decides whether the continent and region categories are offered besides countries.
	 */
	private void setupRegionSpinner(int region, boolean withGroups) {

		// Positions match selectCategory(): 0 countries, 1 continents, 2 regions.
		ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.pays));
        if (withGroups) {
			data.add(getString(R.string.continent));
			data.add(getString(R.string.region));
		}

		final ArrayAdapter<String> regionsAdapter = new ArrayAdapter<>(
				getActivity(), R.layout.spinner_item, data);
		regionsAdapter.setDropDownViewResource(R.layout.spinner_item);
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				paysClickListener.onFilterChanged();
				selectCategory(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		regionSpinner.setAdapter(regionsAdapter);
		regionSpinner.setSelection(region, false);

		// Attendre maj des pays
		if (filterUnavailable)
			setupContinentSpinner(0);
	}

	/**
	 * Loads stats only when the date enters a new five-year bucket: 2023 gives 2023 - 3 = 2020,
	 * and any date in 2020 to 2024 reuses that load. Bucket 2100 is skipped, so the list keeps the
	 * 2095 data; a null result leaves the list empty.
	 */
	private void updateCountries() {
        if (adapter == null || countries == null) return;
        if (statsProvider == null) return;
		int bucket = adapter.getDate().get(Calendar.YEAR) -	adapter.getDate().get(Calendar.YEAR) % 5;
		if (bucket == yearBucket)
			return;
        if (bucket == 2100) return;
		countries.clear();
		ArrayList<CountryYear> result = statsProvider.getStatsForYear(bucket);
        if (result != null)
		    countries.addAll(result);
		yearBucket = bucket;
		// Refilters the newly loaded rows; the caller redraws.
		adapter.filter();
	}

	/**
	 * Each run clears all pending messages before posting itself again, so repeated calls from the
	 * play button and onResume() collapse into one chain after the first tick.
	 */
	private void startAutoPlay() {
		if (handler == null)
			handler = new Handler();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				// onPause() clears isResumed, which ends the chain here; onResume() starts it
				// again.
				if (!isResumed)
					return;
				if (!isStartingDate && (isPaused || speed == 0))
					return;
				advanceDate();
				refreshData();
				handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this, PLAY_DELAY_MS);
			}
		};
		// Posts nothing while paused or at speed 0 outside catch-up, so pressing pause simply lets
		// the chain stop at its next run.
		if (isStartingDate || (!isPaused && speed != 0)) {
			handler.postDelayed(r, PLAY_DELAY_MS);
		}
	}

	private void selectCategory(int cat) {
		switch (cat) {
			case 0: // Pays
                adapter.setAreaType(Country.AreaType.PAYS);
                // The continent filter returns to no filter only when coming back from the
                // continent or region views, where the spinner was hidden.
                if (continentSpinner.getVisibility() != View.VISIBLE) continentSpinner.setSelection(0);
                continentSpinner.setVisibility(View.VISIBLE);
                break;
			case 1: // Continents
                adapter.setAreaType(Country.AreaType.CONTINENT);
                continentSpinner.setVisibility(View.GONE);
                break;
			case 2: // Regions
                adapter.setAreaType(Country.AreaType.REGION);
                continentSpinner.setVisibility(View.GONE);
        }
        adapter.filter();
        adapter.notifyDataSetChanged();
	}

	private void showInfoDialog() {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setIcon(R.drawable.ic_info_white_24dp);
		builder.setMessage(selectedDataTypeCode());
		builder.create().show();
	}

	private void advanceDate() {
		// Past 2099 playback pauses instead of advancing; the date stays where it is.
		if (adapter.getDate().get(Calendar.YEAR) > 2099) {
			isPaused = true;
		} else {
			if (!isPaused && speed != 0) {
                // The sign of speed is ignored; catch-up always uses step 7. Each step rounds the
                // smaller fields down: step 5 from 15 March 10:20 gives 1 April 00:00:00. A value
                // with no case leaves the date unchanged.
                int vitesse = Math.abs(speed);
                if (isStartingDate)
                    vitesse = 7;
                Calendar calendar = (Calendar) adapter.getDate().clone();
                switch (vitesse) {
                    case 1:
                        calendar.add(Calendar.SECOND, 1);
                        break;
                    case 2:
                        calendar.add(Calendar.MINUTE, 1);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 3:
                        calendar.add(Calendar.HOUR, 1);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 4:
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 5:
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 6:
                        calendar.add(Calendar.YEAR, 1);
                        // Yearly steps land on 1 July.
                        calendar.set(Calendar.MONTH, Calendar.JULY);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 7:
                        calendar.add(Calendar.YEAR, 40);
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                }
                // Catch-up from 1 February 1950 goes to 1 January 1990, then 2030 and so on; the
                // first result not before now becomes now, and normal play resumes with a 2000 ms
                // re-sort threshold.
                if (isStartingDate && calendar.compareTo(Calendar.getInstance()) >= 0) {
                    calendar = Calendar.getInstance();
                    isStartingDate = false;
                    PLAY_DELAY_MS = 1000;
                    SYNC_THRESHOLD_MS = 2000;
                }
                adapter.setCalendar(calendar);
            }
		}
		updateControls();
	}

    /**
     * Re-sorts only when the date has moved more than SYNC_THRESHOLD_MS since the last re-sort. At
     * speed 1 with a 2000 ms threshold, ticks put the date 1000, 2000 and 3000 ms ahead, so only
     * every third tick re-sorts; the others only redraw. Nothing is redrawn unless the host shows
     * the countries tab.
     */
    private void refreshData() {
        updateCountries();
        if (mainActivity.isOnCountriesTab()) {
            if (Math.abs(lastDateMillis - adapter.getDate().getTimeInMillis()) > SYNC_THRESHOLD_MS) {
				lastDateMillis = adapter.getDate().getTimeInMillis();
                adapter.resort();
				adapter.notifyDataSetChanged();
            }
			else
				adapter.notifyDataSetChanged();
        }
    }

	/**
	 * Speed 0 always forces the pause. The speed buttons are hidden while paused, speed up at 6
	 * and speed down at 0, which keeps speed within 0 to 6.
	 */
	private void updateControls() {
		if (speed == 0)
			isPaused = true;
		dateText.setText(dateFormat.format(adapter.getDate().getTime()));
		int resId = isPaused ? R.drawable.ic_play_arrow_black_36dp : R.drawable.ic_pause_black_36dp;
		playPauseButton.setImageResource(resId);
		speedUpButton.setVisibility(!isPaused && speed != 6 ? View.VISIBLE : View.INVISIBLE);
		speedDownButton.setVisibility(!isPaused && speed != 0 ? View.VISIBLE : View.INVISIBLE);
		yearSeekBar.setProgress(adapter.getDate().get(Calendar.YEAR) - 1950);
		dateLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		mainActivity = (MainActivity) getActivity();
        // Resetting the bucket makes the next refresh reload stats, in case the provider's data
        // changed while paused.
        yearBucket = 0;
		isResumed = true;
		startAutoPlay();
		// The play loop refreshes on its own ticks, so only a stopped list needs an immediate
		// refresh here.
		if (isPaused || speed == 0)
			refreshData();
	}

	@Override
	public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
						  int selectedDay) {
		// The picked day starts at midnight, so the shown time matches the calendar day chosen.
		adapter.setDate(selectedYear, selectedMonth, selectedDay);
		adapter.getDate().set(Calendar.HOUR_OF_DAY, 0);
		adapter.getDate().set(Calendar.MINUTE, 0);
		adapter.getDate().set(Calendar.SECOND, 0);
		dateText.setText(dateFormat.format(adapter.getDate().getTime()));
		if (isPaused)
			refreshData();
		updateControls();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreateView() and setupDatePicker().
		outState.putSerializable("date", adapter.getDate());
		outState.putInt("vitesse", speed);
		outState.putInt("mode", dataTypeSpinner.getSelectedItemPosition());
		outState.putInt("region", regionSpinner.getSelectedItemPosition());
		outState.putInt("filtreContinent",
				continentSpinner.getSelectedItemPosition());
		outState.putBoolean("isPause", isPaused);
	}

	/**
	 * Adds spacing below every item only; the top and sides stay zero.
	 */
	public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

		private final int spacing;

		public ItemSpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.bottom = spacing;
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }
}
