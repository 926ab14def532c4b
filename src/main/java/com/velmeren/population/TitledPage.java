package com.velmeren.population;

/**
 * Page shown with a title and an optional menu.
 */
interface TitledPage {
	/**
	 * @return Title of pageView
	 */
	public String getTitle();

	/**
	 * @return Id of the page
	 */
	public int getCountryId();

	/**
	 * @return True if pageView should display menu
	 */
	public boolean hasMenu();
}
