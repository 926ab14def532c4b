/*
 * Feeds a RecyclerView with CountryYear rows. filter() copies into visibleItems those items from
 * the full list that match the search text, area type, region and selected indicator, then sorts
 * them by value or by name with the world entry kept on top. Each row shows a rank, the name with
 * its icon, and the indicator value at the adapter's date; a tap reports that CountryYear to the
 * listener. The indicator, area type and sort order setters only store state, so filter() or
 * resort() and a notify must follow them.
 */
package com.velmeren.population;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {
	private final ArrayList<CountryYear> items;
	private final int itemLayout;
	private final Context context;
	private final PopulationListFragment.OnPaysClickListener listener;
	private final ArrayList<CountryYear> visibleItems;
	private CountryYear.Indicator indicator;
	/**
	 * Read by the numeric comparator at compare time; sort() sets it from sortOrder just before
	 * sorting.
	 */
	private int sign = 1;
	private Calendar date;
	private Comparator<CountryYear> alphaComparator;
	private Comparator<CountryYear> numericComparator;
	private String searchText;
	private int alphaSign;
	private SortOrder sortOrder = SortOrder.UP;
	private Country.AreaType areaType;
	private String regionFilter;

	/**
	 * Both comparators are created once and read the adapter's current indicator, date, sign and
	 * alphaSign fields. Changing those fields changes how later sorts order the items.
	 */
	private void sort(ArrayList<CountryYear> countryYears) {
		if (numericComparator == null) {
			numericComparator = new Comparator<CountryYear>() {
				@Override public int compare(CountryYear o1, CountryYear o2) {
					// Items lacking the indicator compare equal to everything. filter() only keeps
					// items that have it.
					if (o1.hasIndicator(indicator) && o2.hasIndicator(indicator)) {
						if (o2.country.isWorld()) return 1;
						if (o1.country.isWorld()) return -1;
						// With sign 1 the larger value goes first: for values 5 and 9, o2 > o1
						// returns 1 and 9 is placed ahead. The UP order therefore lists values
						// from highest to lowest.
						if (o2.getValueAt(indicator, date) > o1.getValueAt(indicator, date)) return sign;
						if (o2.getValueAt(indicator, date) == o1.getValueAt(indicator, date)) return 0;
						return -sign;
					}
					return 0;
				}
			};
		}
		if (alphaComparator == null) {
			alphaComparator = new Comparator<CountryYear>() {
				@Override public int compare(CountryYear lhs, CountryYear rhs) {
					// The world entry stays first in both alphabetical directions, because the
					// result does not depend on alphaSign.
					if (rhs.country.isWorld()) return 1;
					if (lhs.country.isWorld()) return -1;
					return alphaSign * NetworkUtil.normalize(lhs.country.name).compareTo(NetworkUtil.normalize(rhs.country.name));
				}
			};
		}

		Comparator<CountryYear> comparator;
		switch (sortOrder) {
			case UP:
				comparator = numericComparator;
				sign = 1;
				break;
			case DOWN:
				comparator = numericComparator;
				sign = -1;
				break;
			case ALPHA_UP:
				comparator = alphaComparator;
				alphaSign = 1;
				break;
			case ALPHA_DOWN:
				comparator = alphaComparator;
				alphaSign = -1;
				break;
			default:
				comparator = numericComparator;
				sign = 1;
				break;
		}

		Collections.sort(countryYears, comparator);
	}

	public Calendar getDate() { return date; }

	public enum SortOrder { UP, DOWN, ALPHA_UP, ALPHA_DOWN };

	public class CountryViewHolder extends RecyclerView.ViewHolder {
		private View root;
		private final TextView rankView;
		private final TextView nameView;
		private final TextView valueView;

		public CountryViewHolder(View v) {
			super(v);
			this.root = v;
			this.rankView = (TextView) v.findViewById(R.id.pays_data_rank);
			this.nameView = (TextView) v.findViewById(R.id.pays_data_nom);
			this.valueView = (TextView) v.findViewById(R.id.pays_data_nombre);
		}

	}

	public CountryAdapter(Context context, int itemLayout, ArrayList<CountryYear> items, PopulationListFragment.OnPaysClickListener listener, Calendar date) {
		this.context = context;
		this.items = items;
		this.itemLayout = itemLayout;
		this.listener = listener;
		this.date = date;
		indicator = CountryYear.Indicator.POPULATION;

		visibleItems = new ArrayList<CountryYear>();
		// Ids come from getItemId, which parses the country code.
		setHasStableIds(true);
	}

	public SortOrder getSortOrder() { return sortOrder; }

	@Override public void onBindViewHolder(CountryViewHolder holder, int position) {
		final CountryYear item = visibleItems.get(position);
		// When the world row is first it takes position 0 and the next row is ranked 1; otherwise
		// the first row is also ranked 1.
		position = visibleItems.get(0).country.areaType == Country.AreaType.WORLD ?
				position : position + 1;

		if (item.country.areaType == Country.AreaType.WORLD) {
			holder.rankView.setText("  ");
		}
		else {
			// Ranks below 10 get a leading space so they align: 7 shows as " 7" and 12 as "12".
			holder.rankView.setText((position > 9 ? "" : " ") + position);
		}

		holder.nameView.setText(item.country.name);
		// iconRes is passed as the left drawable resource id; 0 means no drawable.
		holder.nameView.setCompoundDrawablesWithIntrinsicBounds(item.country.iconRes, 0, 0, 0);
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				listener.onPaysSelected(item);
			}
		});

		// The value is extrapolated to the adapter's date, not to the item's reference date.
		holder.valueView.setText(item.format(indicator, date));
	}

	@Override public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(itemLayout, parent, false);
		return new CountryViewHolder(v);
	}

	public void setIndicator(CountryYear.Indicator indicator) {
		this.indicator = indicator;
	}

	/**
	 * Mutates the Calendar object that was given to the constructor or to setCalendar, so other
	 * holders of that object see the new date.
	 */
	public void setDate(int year, int month, int day) {
		date.set(year, month, day);
	}

	public void setCalendar(Calendar date) { this.date = date; }

	public void setRegionFilter(String region) {
		regionFilter = region;
		filter();
		notifyDataSetChanged();
	}

	/**
	 * Takes effect only on the next resort() or filter().
	 */
	public void setSortOrder(SortOrder sortOrder) { this.sortOrder = sortOrder; }

	public void setSearchText(String searchText) {
		this.searchText = searchText;
		filter();
		notifyDataSetChanged();
	}

	/**
	 * Does not refilter; call filter() and notify afterwards.
	 */
	public void setAreaType(Country.AreaType areaType) { this.areaType = areaType; }

	public void resort() { sort(visibleItems); }

	@Override public int getItemCount() { return visibleItems.size(); }

	// Stable id taken from the country code.
	@Override public long getItemId(int position) { return Long.parseLong(visibleItems.get(position).country.code); }

	/**
	 * Keeps a named item when its name contains the search text ignoring case. When showing
	 * countries (PAYS) with a region filter set, its region must also match. Its area type must
	 * equal the selected one or be WORLD, and it must have the current indicator.
	 */
	public void filter() {
		visibleItems.clear();
		boolean hasFilter = searchText != null && searchText.length() > 0;
		for (CountryYear item : items) {
			if (item.country.name == null) continue;
			if (!hasFilter || item.country.name.toLowerCase().contains(searchText.toLowerCase())) {
				if (areaType == Country.AreaType.PAYS && regionFilter != null && !regionFilter.equals(item.country.region)) continue;
				if ((item.country.areaType == areaType || item.country.areaType == Country.AreaType.WORLD) && item.hasIndicator(indicator)) {
					visibleItems.add(item);
				}
			}
		}

		sort(visibleItems);
	}
}
