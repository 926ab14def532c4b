/*
 * Holds one area's figures for one year as a map from indicator to Estimate. They are parsed from
 * a row of string columns with unit conversions, and the area size is taken from the Country. Each
 * Estimate has a base value at the reference date, 1 July of that year, and an optional per-second
 * rate. getValueAt therefore extrapolates linearly to any date, while getValue and getFormatted
 * use the reference date. format picks a number style per indicator, and the static lookups map
 * indicators to label and help string resources.
 */
package com.velmeren.population;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class CountryYear implements Serializable {
	/**
	 * Only indicators with data have a key. hasIndicator and format depend on a missing key
	 * meaning no data.
	 */
	HashMap<Indicator, Estimate> values;

	public enum Indicator { POPULATION, POP_VAR_DAY, POP_VAR_YEAR, POP_MAN, POP_WOMAN, BIRTHS, DEATHS, BIRTHS_DAY,
		DEATHS_DAY, FERTILITY, BIRTH_RATE, DEATH_RATE, NATURAL_RATE, MEDIAN_AGE, SEX_RATIO_BIRTH, SEX_RATIO_TOTAL,
		LIFE_EXP, LIFE_EXP_MAN, LIFE_EXP_WOMAN, DENSITY, INFANT_MORTALITY_RATE, INFANT_MORTALITY_U5_RATE, FEMALE_AGE_CHILD, SUPERFICIE };

	Country country;
	int year;
	private Calendar calendar; // Reference date of the yearly figures (1 July)

	public static int getNameRes(Indicator indicator) {
		switch (indicator) {
			case POPULATION: return R.string.population;
			case POP_VAR_DAY: return R.string.variation_per_day;
			case POP_VAR_YEAR: return R.string.variation_per_year;
			case POP_MAN: return R.string.man_pop;
			case POP_WOMAN: return R.string.woman_pop;
			case BIRTHS: return R.string.births;
			case DEATHS: return R.string.deaths;
			case BIRTHS_DAY: return R.string.births_day;
			case DEATHS_DAY: return R.string.deaths_day;
			case FERTILITY: return R.string.fertility;
			case BIRTH_RATE: return R.string.birth_rate;
			case DEATH_RATE: return R.string.death_rate;
			case NATURAL_RATE: return R.string.natural_increase_rate;
			case MEDIAN_AGE: return R.string.median_age;
			case SEX_RATIO_BIRTH: return R.string.sex_ratio_birth;
			case SEX_RATIO_TOTAL: return R.string.sex_ratio_total;
			case LIFE_EXP: return R.string.life_expectancy;
			case LIFE_EXP_MAN: return R.string.life_expectancy_man;
			case LIFE_EXP_WOMAN: return R.string.life_expectancy_woman;
			case DENSITY: return R.string.density;
			case INFANT_MORTALITY_RATE: return R.string.infant_mortality_rate;
			case INFANT_MORTALITY_U5_RATE: return R.string.under_5_mortality_rate;
			case FEMALE_AGE_CHILD: return R.string.mean_age_childbearing;
			case SUPERFICIE: return R.string.area;
			default: return 0;
		}
	}

	/**
	 * BIRTHS_DAY shares the BIRTHS help text. SUPERFICIE maps to an area unit string rather than
	 * an info text.
	 */
	public static int getInfoRes(Indicator indicator) {
		switch (indicator) {
			case LIFE_EXP: return R.string.info_life_exp;
			case LIFE_EXP_MAN: return R.string.info_life_exp_man;
			case LIFE_EXP_WOMAN: return R.string.info_life_exp_woman;
			case BIRTH_RATE: return R.string.info_birth_rate;
			case DEATH_RATE: return R.string.info_death_rate;
			case NATURAL_RATE: return R.string.info_natural_rate;
			case BIRTHS_DAY:
			case BIRTHS: return R.string.info_births;
			case DEATHS_DAY: return R.string.info_deaths_day;
			case DEATHS: return R.string.info_deaths;
			case FERTILITY: return R.string.info_fertility;
			case POPULATION: return R.string.info_population;
			case DENSITY: return R.string.info_density;
			case POP_MAN: return R.string.info_population_male;
			case POP_WOMAN: return R.string.info_population_female;
			case SEX_RATIO_BIRTH: return R.string.info_sex_ratio_birth;
			case SEX_RATIO_TOTAL: return R.string.info_sex_ratio_pop;
			case MEDIAN_AGE: return R.string.info_median_age;
			case INFANT_MORTALITY_RATE: return R.string.info_infant_mortality;
			case INFANT_MORTALITY_U5_RATE: return R.string.info_u5_mortality;
			case POP_VAR_YEAR: return R.string.info_pop_var_year;
			case POP_VAR_DAY: return R.string.info_pop_var_day;
			case FEMALE_AGE_CHILD: return R.string.info_mean_age;
			case SUPERFICIE: return R.string.area_sqm;
			default: return 0;
		}
	}

	/**
	 * values[1] must be an integer year or parseInt throws. An empty column, or a row too short to
	 * reach it, leaves that indicator absent instead of zero.
	 */
	public CountryYear(Country country, String [] values) {
		this.country = country;
		year = Integer.parseInt(values[1]);
		calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, Calendar.JULY);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// Columns: country, year, population, male and female population, births, fertility,
		// life expectancy (all, men, women), median age, sex ratio, deaths, density,
		// birth, death and growth rates (per 1000), sex ratio at birth,
		// infant and under-5 mortality (per 1000), mean age at childbearing

		this.values = new HashMap<Indicator, Estimate>();
		// Population columns are in thousands: "2500" becomes 2,500,000.
		if (values.length > 2 && values[2].length() > 0)
			this.values.put(Indicator.POPULATION, new Estimate(1000*Double.parseDouble(values[2])));
		if (values.length > 3 && values[3].length() > 0)
			this.values.put(Indicator.POP_MAN, new Estimate(1000*Double.parseDouble(values[3])));
		if (values.length > 4 && values[4].length() > 0)
			this.values.put(Indicator.POP_WOMAN, new Estimate(1000*Double.parseDouble(values[4])));
		if (values.length > 5 && values[5].length() > 0) {
			this.values.put(Indicator.BIRTHS, new Estimate(1000*Double.parseDouble(values[5])));
			// Daily births are yearly births over a 365-day year, so 365 (thousand) gives 1,000
			// per day.
			this.values.put(Indicator.BIRTHS_DAY, new Estimate(1000*Double.parseDouble(values[5]) / 365d));
		}
		if (values.length > 6 && values[6].length() > 0)
			this.values.put(Indicator.FERTILITY, new Estimate(Double.parseDouble(values[6])));
		if (values.length > 7 && values[7].length() > 0)
			this.values.put(Indicator.LIFE_EXP, new Estimate(Double.parseDouble(values[7])));
		if (values.length > 8 && values[8].length() > 0)
			this.values.put(Indicator.LIFE_EXP_MAN, new Estimate(Double.parseDouble(values[8])));
		if (values.length > 9 && values[9].length() > 0)
			this.values.put(Indicator.LIFE_EXP_WOMAN, new Estimate(Double.parseDouble(values[9])));
		if (values.length > 10 && values[10].length() > 0)
			this.values.put(Indicator.MEDIAN_AGE, new Estimate(Double.parseDouble(values[10])));
		if (values.length > 11 && values[11].length() > 0)
			this.values.put(Indicator.SEX_RATIO_TOTAL, new Estimate(Double.parseDouble(values[11])));
		if (values.length > 12 && values[12].length() > 0) {
			this.values.put(Indicator.DEATHS, new Estimate(1000*Double.parseDouble(values[12])));
			this.values.put(Indicator.DEATHS_DAY, new Estimate(1000*Double.parseDouble(values[12]) / 365d));
		}
		if (values.length > 13 && values[13].length() > 0)
			this.values.put(Indicator.DENSITY, new Estimate(Double.parseDouble(values[13])));
		// Rates given per 1000 are divided by 10 to become percentages: 12.5 per 1000 is stored as
		// 1.25 and formatted with a "%" sign.
		if (values.length > 14 && values[14].length() > 0)
			this.values.put(Indicator.BIRTH_RATE, new Estimate(Double.parseDouble(values[14])/10));
		if (values.length > 15 && values[15].length() > 0)
			this.values.put(Indicator.DEATH_RATE, new Estimate(Double.parseDouble(values[15])/10));
		if (values.length > 16 && values[16].length() > 0)
			this.values.put(Indicator.NATURAL_RATE, new Estimate(Double.parseDouble(values[16])/10));
		if (values.length > 17 && values[17].length() > 0)
			this.values.put(Indicator.SEX_RATIO_BIRTH, new Estimate(Double.parseDouble(values[17])));
		if (values.length > 18 && values[18].length() > 0)
			this.values.put(Indicator.INFANT_MORTALITY_RATE, new Estimate(Double.parseDouble(values[18])/10));
		if (values.length > 19 && values[19].length() > 0)
			this.values.put(Indicator.INFANT_MORTALITY_U5_RATE, new Estimate(Double.parseDouble(values[19])/10));
		if (values.length > 20 && values[20].length() > 0)
			this.values.put(Indicator.FEMALE_AGE_CHILD, new Estimate(Double.parseDouble(values[20])));
		// The constructor never fills POP_VAR_DAY or POP_VAR_YEAR; they appear only through
		// setValue.
		if (country.area > 0)
			this.values.put(Indicator.SUPERFICIE, new Estimate(country.area));
	}

	/**
	 * With no yearly rate set the rate is 0, so any date gives the base value.
	 */
	public double getValue(Indicator indicator) {
		return getValueAt(indicator, calendar);
	}

	public double getValueAt(Indicator indicator, Calendar date) {
		// Returns 0 for a missing indicator, which looks the same as a real zero; use hasIndicator
		// to tell them apart.
		if (values == null || values.get(indicator) == null) return 0;
		return values.get(indicator).valueAt(date, calendar);
	}

	public String getFormatted(Indicator indicator) {
		return format(indicator, calendar);
	}

	/**
	 * Returns "" for a missing indicator. Counts are truncated to whole numbers with locale
	 * grouping, so 1234567.8 shows as "1,234,567" in an English locale. Variations carry an
	 * explicit sign, such as "+1,234".
	 */
	public String format(Indicator indicator, Calendar date) {
		if (!hasIndicator(indicator)) return "";
		double value = getValueAt(indicator, date);
		String text;
		switch (indicator) {
			case POPULATION: case POP_MAN: case POP_WOMAN: case DENSITY: case DEATHS: case DEATHS_DAY:
			case BIRTHS: case BIRTHS_DAY: case SUPERFICIE:
				text = String.format(Locale.getDefault(), "%,d", (long) value);
				break;
			case POP_VAR_DAY: case POP_VAR_YEAR:
				text = String.format(Locale.getDefault(), "%+,d", (long) value);
				break;
			case FEMALE_AGE_CHILD: case LIFE_EXP: case SEX_RATIO_TOTAL: case MEDIAN_AGE: case LIFE_EXP_MAN: case LIFE_EXP_WOMAN:
				text = String.format(Locale.getDefault(), "%,.1f", value);
				break;
			case FERTILITY: case SEX_RATIO_BIRTH:
				// The cast to float rounds the value to float precision before it is printed to
				// two decimals.
				text = String.format(Locale.getDefault(), "%,.2f", (float) value);
				break;
			case NATURAL_RATE: case DEATH_RATE: case INFANT_MORTALITY_RATE:
			case BIRTH_RATE: case INFANT_MORTALITY_U5_RATE:
				text = String.format(Locale.getDefault(), "%,.2f", value) + "%";
				break;
			default: text = "";
		}
		return text;
	}

	public Estimate getEstimate(Indicator indicator) { return values.get(indicator); }

	/**
	 * elapsed is in seconds and the indicator must be present, because the map lookup is
	 * dereferenced directly.
	 */
	public double getChange(CountryYear.Indicator indicator, long elapsed) {
		return values.get(indicator).ratePerSecond * elapsed;
	}

	/**
	 * A non-static inner class, so each Estimate keeps a reference to its CountryYear, and
	 * serializing an Estimate also serializes that CountryYear.
	 */
	public class Estimate implements Serializable {
		double base;
		private double ratePerSecond;

		public Estimate(double base) { this.base = base; }
		// valueAt(d) = valueAt0 + rate * (d - D0)
		public double valueAt(Calendar date, Calendar referenceDate) {
			// The rate is per second, so the millisecond difference is divided by
			// 1000. A yearly rate of 31,536,000 adds 1 per second.
			return base + ratePerSecond * (date.getTimeInMillis() - referenceDate.getTimeInMillis()) / 1000d;
		}
		/**
		 * Spreads the yearly change over 31,536,000 seconds: 73,000 a year is about 0.0023 per
		 * second, or 200 over a 86,400-second day.
		 */
		public void setYearlyRate(double yearlyRate) {
			ratePerSecond = yearlyRate / (365d * 24 * 60 * 60);
		}
	}

	public boolean hasIndicator(Indicator indicator) {
		return values.get(indicator) != null;
	}

	/**
	 * Replaces any existing Estimate, so a rate set earlier for this indicator is dropped.
	 */
	public void setValue(Indicator indicator, double value) {
		this.values.put(indicator, new Estimate(value));
	}
}
