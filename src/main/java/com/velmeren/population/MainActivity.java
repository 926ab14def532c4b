/*
 * Reads the area list and the yearly figures from raw resources into a CountryIndex, hands it to a
 * PopulationDataFragment kept under a tag, and answers every IPaysStatsProvider query through that
 * fragment's getters. The list and map fragments share one container. The map is added hidden,
 * showTab swaps which tab is shown, and a country page is added above both with a back-stack
 * entry. Each tab switch, page push or pop ends in updateTitle, which retitles the activity and
 * invalidates the menu so onPrepareOptionsMenu recomputes the search and remove-ads items. Billing
 * callbacks only set two flags and invalidate the menu.
 */
package com.velmeren.population;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start: loads the areas and their figures, and shows the countries list and the map as two
 * tabs in one container; a country page goes on top of them on the back stack.
 */
public class MainActivity extends AppCompatActivity implements IPaysStatsProvider,
		PopulationListFragment.OnPaysClickListener, CountryFragment.OnCarteClick, BillingManager.BillingListener {

	/** Screenshot mode: the country page saves its graph and pyramids. */
	public static boolean initialized;

	/**
	 * The fragment manager restores its fragments after recreation, so the tabs and the data
	 * fragment are found again by these tags rather than held in fields.
	 */
	private static final String DATA_TAG = "data";
	private static final String LIST_TAG = "list";
	private static final String MAP_TAG = "map";

	private PopulationDataFragment dataFragment;
	/**
	 * Remove-ads is shown only while billingReady is true and adsRemoved is false.
	 */
	private boolean billingReady;
	private boolean adsRemoved;
	/** The countries list's search text, kept for the search field of each new menu. */
	private String searchText = "";

	/**
	 * The figures of every area, by year and code, read from res/raw.
	 */
	public static class CountryIndex {
		/**
		 * The three maps hold the same CountryYear objects, keyed by year and code, by year, and
		 * by code. Only rows that have a following row for the same area are added, so an area
		 * with a single row appears in none of them.
		 */
		ArrayList<Country> continents = new ArrayList<>();
		SparseArray<HashMap<String, CountryYear>> itemsByYearAndCode = new SparseArray<>();
		HashMap<Integer, ArrayList<CountryYear>> itemsByYear = new HashMap<>();
		HashMap<String, ArrayList<CountryYear>> itemsByCode = new HashMap<>();

		/**
		 * Returns true as soon as one indexed row of the code has the indicator; an unknown code
		 * gives false.
		 */
		boolean hasDataFor(String code, CountryYear.Indicator indicator) {
			ArrayList<CountryYear> years = itemsByCode.get(code);
			if (years == null) return false;
			for (CountryYear year : years) {
				if (year.hasIndicator(indicator)) return true;
			}
			return false;
		}

		/**
		 * Areas are read and linked first, so each figures row can find its Country; a row whose
		 * first field is not a known code is skipped.
		 */
		static CountryIndex load(Context context) throws IOException {
			CountryIndex index = new CountryIndex();
			HashMap<String, Country> areas = new HashMap<>();
			for (String line : readLines(context, R.raw.areas)) {
				Country country = Country.parse(line);
				// getIdentifier returns 0 when no resource has that name: the parsed name is then
				// kept, and iconRes and flagRes are both 0.
				int nameRes = context.getResources().getIdentifier("R" + country.code, "string", context.getPackageName());
				if (nameRes != 0) country.name = context.getString(nameRes);
				country.iconRes = country.flagRes = context.getResources().getIdentifier("f" + country.code, "drawable", context.getPackageName());
				areas.put(country.code, country);
			}
			for (Country country : areas.values()) {
				// A country's parent is its region, a region's its continent.
				String parent = country.parentCode != null ? country.parentCode : country.region;
				if (parent != null && areas.containsKey(parent)) areas.get(parent).addChild(country);
				if (country.areaType == Country.AreaType.CONTINENT) index.continents.add(country);
			}

			HashMap<String, ArrayList<CountryYear>> rows = new HashMap<>();
			for (String line : readLines(context, R.raw.figures)) {
				// The limit -1 keeps trailing empty fields, so a row ending in blanks still has
				// every column at its index.
				String[] values = line.split(";", -1);
				Country country = areas.get(values[0]);
				if (country == null) continue;
				// Rows stay in file order per area; the rates below treat each consecutive pair as
				// an earlier and a later year.
				if (!rows.containsKey(country.code)) rows.put(country.code, new ArrayList<CountryYear>());
				rows.get(country.code).add(new CountryYear(country, values));
			}
			for (ArrayList<CountryYear> years : rows.values()) {
				// Each row's change runs to the next row; the last row only ends the one before it.
				for (int i = 0; i + 1 < years.size(); i++) {
					CountryYear year = years.get(i), next = years.get(i + 1);
					double span = next.year - year.year;
					if (year.hasIndicator(CountryYear.Indicator.POPULATION) && next.hasIndicator(CountryYear.Indicator.POPULATION)) {
						// For example, a population of 100 and then 110 five years later give span
						// 5, a change of 2 per year, and 2 / 365 ≈ 0.0055 per day, all stored on
						// the earlier row.
						double perYear = (next.getValue(CountryYear.Indicator.POPULATION) - year.getValue(CountryYear.Indicator.POPULATION)) / span;
						year.setValue(CountryYear.Indicator.POP_VAR_YEAR, perYear);
						year.setValue(CountryYear.Indicator.POP_VAR_DAY, perYear / 365d);
					}
				}
				// This is a second pass because the rate for each indicator reads both rows of a
				// pair. Pair i needs POP_VAR_YEAR of row i + 1, which the first pass only sets at
				// its step i + 1.
				for (int i = 0; i + 1 < years.size(); i++) {
					CountryYear year = years.get(i), next = years.get(i + 1);
					double span = next.year - year.year;
					for (CountryYear.Indicator indicator : CountryYear.Indicator.values()) {
						if (year.hasIndicator(indicator) && next.hasIndicator(indicator)) {
							year.getEstimate(indicator).setYearlyRate((next.getValue(indicator) - year.getValue(indicator)) / span);
						}
					}
					// Rows are added only here, so the last row of each area, which has no
					// following row, never reaches the maps.
					index.add(year);
				}
			}
			return index;
		}

		/**
		 * Buckets are created on first use. A second row with the same year and code replaces the
		 * first in itemsByYearAndCode but is appended to both lists.
		 */
		private void add(CountryYear year) {
			if (itemsByYearAndCode.get(year.year) == null) itemsByYearAndCode.put(year.year, new HashMap<String, CountryYear>());
			itemsByYearAndCode.get(year.year).put(year.country.code, year);
			if (!itemsByYear.containsKey(year.year)) itemsByYear.put(year.year, new ArrayList<CountryYear>());
			itemsByYear.get(year.year).add(year);
			if (!itemsByCode.containsKey(year.country.code)) itemsByCode.put(year.country.code, new ArrayList<CountryYear>());
			itemsByCode.get(year.country.code).add(year);
		}

		/**
		 * Lines are decoded as UTF-8 and trimmed, and blank ones are dropped; the reader and
		 * stream close even when reading fails.
		 */
		private static ArrayList<String> readLines(Context context, int rawRes) throws IOException {
			ArrayList<String> lines = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawRes), "UTF-8"))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.trim().length() > 0) lines.add(line.trim());
				}
			}
			return lines;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FragmentManager fm = getSupportFragmentManager();

		// After recreation the manager already holds the data fragment. commitNow attaches a new
		// one at once, so the check below and later lookups see it.
		dataFragment = (PopulationDataFragment) fm.findFragmentByTag(DATA_TAG);
		if (dataFragment == null) {
			dataFragment = new PopulationDataFragment();
			fm.beginTransaction().add(dataFragment, DATA_TAG).commitNow();
		}
		// Loading runs only when the fragment holds no countries. A read failure stops the
		// activity, since every page reads this data.
		if (dataFragment.getCountries() == null) {
			try {
				dataFragment.setListener(CountryIndex.load(this));
			} catch (IOException e) {
				throw new IllegalStateException("The data files can't be read", e);
			}
		}

		// On recreation the manager restores both tabs with their hidden state. So the tabs are
		// added only on a fresh start, and the launch is counted for the rate prompt only then.
		if (savedInstanceState == null) {
			AppRateHelper.onAppLaunch(this);
			Fragment map = PopMapFragment.Companion.newInstance();
			fm.beginTransaction()
					.add(R.id.container, new PopulationListFragment(), LIST_TAG)
					.add(R.id.container, map, MAP_TAG)
					.hide(map)
					.commitNow();
		}
		// This runs after every push or pop. When the last page is popped while the map is the
		// visible tab, the playback that onPaysSelected paused resumes.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Back from a country page opened on the map: the map plays on as it did.
				PopMapFragment map = getMapFragment();
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !map.isHidden()) map.resumePlayback();
				updateTitle();
			}
		});
		updateTitle();

		BillingManager.getInstance().initialize(this, this);
	}

	/**
	 * Returns false while a country page covers the tabs, because onPaysSelected hides the list.
	 */
	public boolean isOnCountriesTab() {
		Fragment list = getSupportFragmentManager().findFragmentByTag(LIST_TAG);
		return list != null && list.isAdded() && !list.isHidden();
	}

	private PopMapFragment getMapFragment() {
		return (PopMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_TAG);
	}

	/** Shows one tab and hides the other, after closing any country page above them. */
	private void showTab(boolean map) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry at once,
			// so no country page stays above the chosen tab.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		PopMapFragment mapFragment = getMapFragment();
		Fragment list = fm.findFragmentByTag(LIST_TAG);
		if (map) {
			fm.beginTransaction().hide(list).show(mapFragment).commitNow();
			mapFragment.resumePlayback();
		} else {
			// Only a visible map is paused, and on the other branch the map resumes only after it
			// is shown.
			if (!mapFragment.isHidden()) mapFragment.pausePlayback();
			fm.beginTransaction().hide(mapFragment).show(list).commitNow();
		}
		updateTitle();
	}

	private void updateTitle() {
		String title = getString(R.string.app_name);
		// The last visible TitledPage in the manager's list gives the title; with none, the app
		// name stays.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment.isAdded() && !fragment.isHidden() && fragment instanceof TitledPage) {
				title = ((TitledPage) fragment).getTitle();
			}
		}
		setTitle(title);
		// Invalidating makes onPrepareOptionsMenu run again, so the items' visibility follows the
		// current tab and page.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The pages clear the menu to show theirs: the tabs come back on the tab pages.
		if (menu.findItem(R.id.action_countries) == null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// Inflating only when the tab items are missing keeps repeated prepare calls from
			// adding them twice. No menu is added while a page is on the back stack.
			getMenuInflater().inflate(R.menu.menu_main, menu);
			SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
			// Each new menu gets a new SearchView. A non-empty saved text opens it, and the text
			// is restored without submitting.
			if (searchText.length() > 0) searchView.setIconified(false);
			searchView.setQuery(searchText, false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// The text is saved for the next menu and passed to the list fragment found by
					// tag; returning true marks the change as handled.
					searchText = newText;
					((PopulationListFragment) getSupportFragmentManager().findFragmentByTag(LIST_TAG)).setSearchText(newText);
					return true;
				}
			});
		}
		// Either item may be absent when a page has replaced the menu, hence the null checks.
		MenuItem search = menu.findItem(R.id.action_search);
		if (search != null) search.setVisible(isOnCountriesTab());
		MenuItem removeAds = menu.findItem(R.id.action_remove_ads);
		if (removeAds != null) removeAds.setVisible(billingReady && !adsRemoved);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_countries:
				showTab(false);
				return true;
			case R.id.action_map:
				showTab(true);
				return true;
			case R.id.action_remove_ads:
				BillingManager.getInstance().launchPurchaseFlow(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* IPaysStatsProvider */

	@Override
	public ArrayList<Country> getAllPays() {
		// These lookups return null when the data fragment has no map yet or the key is missing.
		return dataFragment.getCountries();
	}

	@Override
	public ArrayList<CountryYear> getStatsFor(String codePays) {
		HashMap<String, ArrayList<CountryYear>> byCode = dataFragment.getStatsByCategory();
		return byCode == null ? null : byCode.get(codePays);
	}

	@Override
	public ArrayList<CountryYear> getStatsForYear(int year) {
		HashMap<Integer, ArrayList<CountryYear>> byYear = dataFragment.getGroupedStats();
		return byYear == null ? null : byYear.get(year);
	}

	@Override
	public CountryYear getStat(int year, String codePays) {
		SparseArray<HashMap<String, CountryYear>> byYear = dataFragment.getStatsByYear();
		HashMap<String, CountryYear> codes = byYear == null ? null : byYear.get(year);
		return codes == null ? null : codes.get(codePays);
	}

	@Override
	public boolean isAvailable(String codePays, CountryYear.Indicator dataType) {
		return dataFragment.filterStats(codePays, dataType);
	}

	/* OnPaysClickListener, OnCarteClick */

	@Override
	public void onPaysSelected(CountryYear pays) {
		FragmentManager fm = getSupportFragmentManager();
		PopMapFragment map = getMapFragment();
		// Playback pauses before both tabs are hidden. The page goes on the back stack so Back
		// pops it, and the listener in onCreate then retitles. commit runs later on the main
		// looper.
		if (!map.isHidden()) map.pausePlayback();
		fm.beginTransaction()
				.hide(fm.findFragmentByTag(LIST_TAG))
				.hide(map)
				.add(R.id.container, CountryFragment.newInstance(pays.country))
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onFilterChanged() {
		AppRateHelper.showRateDialog(this, null);
	}

	@Override
	public void showMap(Country country) {
		// Any page is closed and the map is shown before it moves, so the move acts on the visible
		// map.
		showTab(true);
		getMapFragment().moveToPays(country);
	}

	/* BillingListener */

	@Override
	public void onReady() {
		// Each billing callback only updates a flag; visibility is recomputed in
		// onPrepareOptionsMenu.
		billingReady = true;
		invalidateOptionsMenu();
	}

	@Override
	public void onAdsStatusChecked(boolean PRO) {
		adsRemoved = PRO;
		invalidateOptionsMenu();
	}

	@Override
	public void onAdsPurchased() {
		adsRemoved = true;
		invalidateOptionsMenu();
	}
}
