package com.telestar.utils;

/**
 * One row of the country table: name, calling prefix without "+", ISO code and show flag (1 for a
 * country that the countries list shows).
 */
public class CountryCode {
	private final String countryName;
	private final String prefix;
	private final String iso;
	private final int show;

	public CountryCode(String countryName, String prefix, String iso, int show) {
		this.countryName = countryName;
		this.prefix = prefix;
		this.iso = iso;
		this.show = show;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getPrefixInt() {
		return Integer.parseInt(prefix);
	}

	public String getIso() {
		return iso;
	}

	public int getShow() {
		return show;
	}
}
