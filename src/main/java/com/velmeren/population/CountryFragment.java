/*
 * Shows one country's detail page: its name, area and flag, one or two population graphs, an age
 * pyramid fetched over the network, and a seek bar that picks a year in 5-year steps from 1950.
 * The host activity supplies the statistics, the map callback and the filter callback, and
 * onAttach checks that it provides them. The shared year field links the views: seek bar moves,
 * graph taps and saved state all set it, and the pyramid and graphs follow it. When
 * MainActivity.initialized is set, the fragment also saves graph and pyramid images, steps through
 * a fixed list of years and finally pops itself off the back stack.
 */
package com.velmeren.population;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryFragment extends Fragment implements TitledPage, PopulationGraphView.OnGraphTapListener {

	private TextView		nameText;
	private TextView		superficieText;
	private ImageView		flagImage;
	private PyramidBarChart	pyramidChart;
	private ProgressBar		pyramidProgress;
	private View			pyramidLayout;
	private PopulationGraphView
							graphView;
	private PopulationGraphView	
							graphView2;
	private Country			country;
	private SeekBar			yearSeekBar;
	private Spinner			modeSpinner;
	/**
	 * Labels shown in the spinner, in Indicator order but only for indicators available for this
	 * country, so a spinner position need not match an enum ordinal.
	 */
	private ArrayList<String>	modeLabels;
	private ImageButton		infoButton;

	/**
	 * Selected year, shared by the seek bar, the graphs and the pyramid. It defaults to 2020 and
	 * is kept across recreation under "anneeClick".
	 */
	private int		year;
	/**
	 * Years to capture in order, and the index of the current one. Both are set in onCreate only
	 * when MainActivity.initialized is true.
	 */
	private int[]	anneeValues;
	private int		anneeIndex;

	private IPaysStatsProvider	statsProvider;
	private OnCarteClick		carteListener;
	private PopulationListFragment.OnPaysClickListener
							paysClickListener;

	/**
	 * Maps a spinner position back to its indicator by matching the localized label against each
	 * indicator's name, and falls back to POPULATION if none matches.
	 */
	private CountryYear.Indicator getDataTypeAt(int position) {
		for (CountryYear.Indicator dataType : CountryYear.Indicator.values()) {
			if (modeLabels.get(position).equals(getString(CountryYear.getNameRes(dataType)))) {
				return dataType;
			}
		}
		return CountryYear.Indicator.POPULATION;
	}

	/**
	 * Returns the string resource that explains the indicator now chosen in the spinner;
	 * showInfoDialog displays it.
	 */
	private int getSelectedModeId() {
		return CountryYear.getInfoRes(getDataTypeAt(modeSpinner.getSelectedItemPosition()));
	}

	private void setupModeSpinner() {
		if (modeSpinner == null) {
			return;
		}

		// Only indicators that the provider reports as available for this country get a label.
		modeLabels = new ArrayList<>();
		for (CountryYear.Indicator dataType : CountryYear.Indicator.values()) {
			if (statsProvider.isAvailable(country.code, dataType)) {
				modeLabels.add(getString(CountryYear.getNameRes(dataType)));
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_item,
				modeLabels);

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		modeSpinner.setAdapter(dataAdapter);
		modeSpinner.setSelection(0, false);
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				// Notifies the host first, then switches the main graph to the chosen indicator,
				// redraws it and reselects the current year on it.
				paysClickListener.onFilterChanged();
				graphView.setDataType(getDataTypeAt(position));
				graphView.renderGraph();
				graphView.selectYear(year);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Rebinds the text and graphs from the provider and starts a new pyramid download. Used on
	 * first view creation and by the refresh menu item.
	 */
	private void refreshData() {
		bindCountryInfo();
		loadPyramidData();
	}

	/**
	 * Passes the country through the arguments bundle under "pays", where onCreate reads it back,
	 * also after recreation.
	 */
	public static CountryFragment newInstance(Country country) {
		Bundle args = new Bundle();
		args.putSerializable("pays", country);

		CountryFragment myFragment = new CountryFragment();
		myFragment.setArguments(args);
		return myFragment;
	}

	/**
	 * The file name joins parentCode, "pyramide_" and the year, so a parentCode of FR and the year
	 * 1980 give FRpyramide_1980.png.
	 */
	private void savePyramidImage() {
		ScreenshotUtils.saveViewImage(
				getActivity(),
				pyramidLayout,
				country.parentCode + "pyramide_" + year + ".png");
	}

	private void showInfoDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setPositiveButton(android.R.string.ok,
				null);
		dialog.setIcon(R.drawable.ic_info_white_24dp);
		dialog.setMessage(getSelectedModeId());
		dialog.create()
				.show();
	}

	private void bindCountryInfo() {
		nameText.setText(country.name);

		// An area of 0 leaves the text untouched. Any other value is cut to an int and grouped
		// with commas, so 551695.4 becomes "551,695 km²".
		if (country.area != 0) {
			superficieText.setText(String.format(Locale.ENGLISH,"%,d km²", (int)country.area));
		}

		// flagRes is used as a drawable resource id; 0 means no flag, so the image is hidden.
		if(country.flagRes != 0) {
			flagImage.setImageResource(country.flagRes);
			flagImage.setVisibility(View.VISIBLE);
		} else {
			flagImage.setVisibility(View.GONE);
		}

        // Both graphs get the same country series. The second graph exists only in some layouts.
        graphView.setListePaysStats(statsProvider.getStatsFor(country.code));
		graphView.renderGraph();
		graphView.selectYear(year);
		if (graphView2 != null) {
			graphView2.setListePaysStats(statsProvider.getStatsFor(country.code));
			graphView2.renderGraph();
			graphView2.selectYear(year);
		}
	}

	@Override
    public void onResume() {
        super.onResume();

        // Reapplies the current year to the pyramid each time the fragment resumes.
        pyramidChart.showYear(year);

		// In capture mode the main graph is saved as <parentCode>_population.png on each resume.
		if (MainActivity.initialized) {
			ScreenshotUtils.saveViewImage(
					getActivity(),
					graphView,
					country.parentCode + "_population.png");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("anneeClick", year);
	}

    public void loadPyramidData() {
        // The progress bar replaces the chart until the response or the error arrives.
        pyramidProgress.setVisibility(View.VISIBLE);
		pyramidChart.setVisibility(View.GONE);
        PyramidApi.fetchPyramid(getActivity(),
                country.code,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
						// The callback can arrive after the fragment is detached; in that case its
						// views and activity are left alone.
						if (getActivity() == null || !isAdded()) {
							return;
						}
                        try {
                            pyramidChart.clearEntries();
							// Expected shape: "resultat" maps year strings to arrays of age-group
							// objects, and each entry is parsed by AgeGroup.parse and added under
							// that year. Without "resultat" the chart stays hidden.
							if (response.has("resultat")) {
								JSONObject jsonObject = response.getJSONObject("resultat");
								for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
									String k = it.next();
									JSONArray agesResults = jsonObject.getJSONArray(k);
									for (int age = 0, l = agesResults
											.length(); age < l; age++) {
										JSONObject result = agesResults.getJSONObject(age);
										pyramidChart.addEntry(1, Integer.parseInt(k),
												AgeGroup.parse(result));
									}
								}
								pyramidChart.setVisibility(View.VISIBLE);
								pyramidChart.showYear(year);
								// In capture mode each loaded pyramid is saved to a file, then the
								// next year in anneeValues is selected.
								if (MainActivity.initialized) {
									savePyramidImage();
									showNextYear();
								}
							}
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        } finally {
                            // Runs on success, on missing data and on parse failure alike, so the
                            // progress bar is hidden after any response that gets past the detach
                            // check.
                            pyramidProgress.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error only the progress bar is hidden; the chart stays
                        // hidden too.
                        pyramidProgress.setVisibility(View.GONE);
                    }
                });
    }


	/**
	 * Advances through anneeValues: with index 0, the next call selects 1980. Past the last entry
	 * it shows a toast and pops the back stack, which leaves this page.
	 */
	public void showNextYear() {
		anneeIndex = anneeIndex + 1;
		if (anneeValues.length > anneeIndex) {
			onPointTapped(anneeValues[anneeIndex]);
		} else {
			Toast toast = Toast.makeText(getContext(), "OK", Toast.LENGTH_LONG);
			toast.show();
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/* TitledPage interface */

	@Override
	public int getCountryId() {
		// Returns the country's icon resource as the page id.
		return country.iconRes;
	}

	@Override
	public String getTitle() {
		return this.country.name;
	}

	@Override
	public boolean hasMenu() {
		return true;
	}

	/* Fragment interface */

	public static interface OnCarteClick {
		void showMap(Country country);
	}
	/**
	 * The host activity must implement OnCarteClick, IPaysStatsProvider and OnPaysClickListener,
	 * or a ClassCastException names the one it lacks. This runs before onCreateView, so the
	 * provider is set when setupModeSpinner and refreshData use it.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			carteListener = (OnCarteClick) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() +
					" must implement OnCarteClick");
		}

		if (context instanceof IPaysStatsProvider) {
			statsProvider = (IPaysStatsProvider) context;
		} else {
			throw new ClassCastException(context.toString() +
					" must implement IPaysStatsProvider");
		}

		try {
			paysClickListener = (PopulationListFragment.OnPaysClickListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() +
					" must implement OnPaysClickListener");
		}
	}

	@Override
	public void onPointTapped(int dataNormalAnnee) {
		// Maps the tapped year to a seek bar step by integer division, so 1983 gives (1983-1950)/5
		// = 6. If that changes the progress, the seek bar listener resets year to 1980 and updates
		// the views.
		year = dataNormalAnnee;
		yearSeekBar.setProgress((year - 1950)/5);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The country comes from the bundle written by newInstance.
        country = (Country) getArguments().getSerializable("pays");
		year = 2020;
		if (savedInstanceState != null) {
			// A year saved by onSaveInstanceState takes precedence over the 2020 default.
			year = savedInstanceState.getInt("anneeClick");
		}

		setHasOptionsMenu(true);

		// Years whose pyramid images are saved one after another
		if (MainActivity.initialized) {
			anneeValues = new int[]{1950, 1980, 2020, 2050, 2100};
			anneeIndex = 0;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any existing items so that only this page's menu shows.
		menu.clear();
		inflater.inflate(R.menu.menu_fiche, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fiche_pays, container, false);

		nameText = (TextView)view.findViewById(R.id.fiche_pays_nom);
		superficieText = (TextView)view.findViewById(R.id.fiche_pays_superficie);
		flagImage = (ImageView)view.findViewById(R.id.fiche_flag);
		pyramidLayout = view.findViewById(R.id.fiche_pyramide_layout);
		pyramidChart = (PyramidBarChart)view.findViewById(R.id.fiche_pyramide_chart);
		pyramidProgress = (ProgressBar)view.findViewById(R.id.fiche_pyramide_progress);
		graphView = (PopulationGraphView)view.findViewById(R.id.fiche_graph);
		graphView2 = (PopulationGraphView)view.findViewById(R.id.fiche_graph2);
		yearSeekBar = (SeekBar)view.findViewById(R.id.fiche_seek_bar);
		infoButton = (ImageButton) view.findViewById(R.id.fiche_info_data);
		TextView seekMax = (TextView)view.findViewById(R.id.fiche_seek_max);
		TextView seekMin = (TextView)view.findViewById(R.id.fiche_seek_min);

		// Steps of 5 years starting at 1950
		yearSeekBar.setMax(29);
		seekMin.setText("1950");
		// A max of 29 gives 30 steps, the last being 29*5+1950 = 2095, which matches this label.
		seekMax.setText("2095");
		yearSeekBar.setProgress((year - 1950)/5);

		yearSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reverses the mapping in onPointTapped: progress 14 gives 2020.
				year = progress * 5 + 1950;
				pyramidChart.showYear(year);
				graphView.selectYear(year);
				if (graphView2 != null) {
					graphView2.selectYear(year);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		modeSpinner = (Spinner) view.findViewById(R.id.fiche_spinner_mode);
		// The spinner, the second graph and the info button exist only in some layouts, hence the
		// null checks. With a spinner the main graph hides its own title, otherwise it shows it.
		if (modeSpinner != null) {
			graphView.setShowTitle(false);
			setupModeSpinner();
		} else {
			graphView.setShowTitle(true);
		}

		if (infoButton != null) {
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showInfoDialog();
				}
			});
		}

		graphView.setOnGraphTapListener(this);
		// The main graph starts on POPULATION and the second on POP_VAR_YEAR.
		graphView.setDataType(CountryYear.Indicator.POPULATION);

		if (graphView2 != null) {
			graphView2.setShowTitle(true);
			graphView2.setOnGraphTapListener(this);
			graphView2.setDataType(CountryYear.Indicator.POP_VAR_YEAR);
		}

		pyramidChart.setColors(getResources().getColor(R.color.bleu), getResources().getColor(R.color.colorAccent));

		// All views are found and configured before the data is bound and the pyramid download
		// starts.
		refreshData();

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, including ids not listed here.
		switch (item.getItemId()) {
			case R.id.fiche_action_refresh:
				refreshData();
				break;

			case R.id.fiche_action_carte:
				carteListener.showMap(country);
				break;
		}

		return true;
	}

}
