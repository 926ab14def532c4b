/*
 * Collects a pyramid's age groups in the order they are added.
 */
package com.velmeren.population;

import java.util.ArrayList;
import java.util.List;

public class Pyramid {
	List<AgeGroup> ageGroups = new ArrayList<>();

	public void addAgeGroup(AgeGroup group) {
		ageGroups.add(group);
	}
}
