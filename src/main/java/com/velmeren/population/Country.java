/*
 * Models an area (world, continent, region or country) built from one semicolon-separated line,
 * with its area type derived from which fields are filled. Children can be attached with addChild
 * to build a hierarchy of areas.
 */
package com.velmeren.population;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class Country implements Serializable {
	String code;
	String region;
	String continent;
	String parentCode;
	int iconRes;
	float area;
	int flagRes;
	AreaType areaType;
	ArrayList<Country> children;
	String name;
	/**
	 * Transient, so the location is not serialized and a deserialized copy has it null.
	 */
	transient LatLng location;
	
	
	public enum AreaType { WORLD, PAYS, CONTINENT, REGION };
	
	public Country(String code) {
		this.code = code;
	}

	// Line format: code;region;continent;parent code;(unused);area;latitude;longitude
	public static Country parse(String line) {
		// The limit of 8 keeps any extra semicolons inside the longitude field. The line needs all
		// eight fields, or the index reads below throw.
		String [] bits = line.split(";", 8);
		if (bits == null) return null;

		Country country = new Country(bits[0]);
		country.region = bits[1].length() > 0 ? bits[1] : null;
		country.continent = bits[2].length() > 0 ? bits[2] : null;
		country.parentCode = bits[3].length() > 0 ? bits[3] : null;
		try {
			country.area = Float.parseFloat(bits[5]);
		}
		catch(NumberFormatException ex) {}

		try {
			double lt = Double.parseDouble(bits[6]);
			double lg = Double.parseDouble(bits[7]);
			country.location = new LatLng(lt, lg);
		} catch (NumberFormatException e) {}

		// Precedence runs parent, then region, then code 900. A line with both a parent and a
		// region is PAYS. Code 900 becomes WORLD only when region and parent are both empty.
		if (country.parentCode != null) country.areaType = AreaType.PAYS;
		else if (country.region != null) country.areaType = AreaType.REGION;
		else if ("900".equals(country.code)) country.areaType = AreaType.WORLD;
		else country.areaType = AreaType.CONTINENT;

		return country;
	}

	public void addChild(Country child) {
		if (children == null) children = new ArrayList<Country>();
		children.add(child);
	}
	public boolean isWorld() { return "900".equals(code); }

	/**
	 * Capitalizes only the first letter, so "FRANCE" shows as "France". name must be non-null and
	 * non-empty.
	 */
	@Override public String toString() { return String.valueOf(name.charAt(0)).toUpperCase() + name.substring(1, name.length()).toLowerCase(); }

	public Country(String code, String name) {
		this.code = code;
		this.name = name;
	}
}
