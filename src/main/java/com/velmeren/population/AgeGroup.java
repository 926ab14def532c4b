/*
 * Holds one age band of a population pyramid read from a JSON object. parse returns null when the
 * sex, start age, end age or percent key is absent.
 */
package com.velmeren.population;

import org.json.JSONException;
import org.json.JSONObject;

class AgeGroup {
	int sex;
	int startAge;
	int endAge;
	double percent;

	static AgeGroup parse(JSONObject json) throws JSONException {
		AgeGroup result = new AgeGroup();
		if (json.has("sexe")) result.sex = json.getInt("sexe");
		else return null;
		if (json.has("deb")) result.startAge = json.getInt("deb");
		else return null;
		if (json.has("fin")) result.endAge = json.getInt("fin");
		else return null;
		if (json.has("pop")) {
			json.getLong("pop");
		}
		if (json.has("pc")) {
			// A present but blank "pc" keeps percent at its default 0 and the group is still
			// returned.
			if (json.getString("pc").length() > 0) result.percent = json.getDouble("pc");
		}
		else return null;
		return result;
	}

}
