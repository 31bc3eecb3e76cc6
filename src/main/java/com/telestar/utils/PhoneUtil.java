/*
 * Keeps the country table as text rows, turns them into CountryCode objects, and cleans typed
 * phone numbers. init_countries must run before getCountryCodes or getCountryByName return
 * anything, since the list starts empty. Several countries share one calling prefix (1, 7, 44 and
 * others), so countries are looked up by name, not prefix. cleanNumber is static and needs no
 * table: RegisterActivity and MainActivity each put the selected prefix before its result to build
 * the number they send or dial.
 */
package com.telestar.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The country table and the cleaning of typed phone numbers.
 */
public class PhoneUtil {
	/**
	 * name, calling prefix, ISO code, show (1 = listed; 0 for territories served under another
	 * country's prefix).
	 */
	private static final String[] COUNTRIES = {
			"Afghanistan,93,AF,1",
			"Aland Islands,358,AX,0",
			"Albania,355,AL,1",
			"Algeria,213,DZ,1",
			"American Samoa,1,AS,1",
			"Andorra,376,AD,1",
			"Angola,244,AO,1",
			"Anguilla,1,AI,1",
			"Antigua and Barbuda,1,AG,1",
			"Argentina,54,AR,1",
			"Armenia,374,AM,1",
			"Aruba,297,AW,1",
			"Ascension Island,247,AC,0",
			"Australia,61,AU,1",
			"Austria,43,AT,1",
			"Azerbaijan,994,AZ,1",
			"Bahamas,1,BS,1",
			"Bahrain,973,BH,1",
			"Bangladesh,880,BD,1",
			"Barbados,1,BB,1",
			"Belarus,375,BY,1",
			"Belgium,32,BE,1",
			"Belize,501,BZ,1",
			"Benin,229,BJ,1",
			"Bermuda,1,BM,1",
			"Bhutan,975,BT,1",
			"Bolivia,591,BO,1",
			"Bosnia and Herzegovina,387,BA,1",
			"Botswana,267,BW,1",
			"Brazil,55,BR,1",
			"British Indian Ocean Territory,246,IO,1",
			"British Virgin Islands,1,VG,1",
			"Brunei,673,BN,1",
			"Bulgaria,359,BG,1",
			"Burkina Faso,226,BF,1",
			"Burundi,257,BI,1",
			"Cambodia,855,KH,1",
			"Cameroon,237,CM,1",
			"Canada,1,CA,1",
			"Cape Verde,238,CV,1",
			"Caribbean Netherlands,599,BQ,0",
			"Cayman Islands,1,KY,1",
			"Central African Republic,236,CF,1",
			"Chad,235,TD,1",
			"Chile,56,CL,1",
			"China,86,CN,1",
			"Christmas Island,61,CX,0",
			"Cocos (Keeling) Islands,61,CC,0",
			"Colombia,57,CO,1",
			"Comoros,269,KM,1",
			"Congo - Brazzaville,242,CG,1",
			"Congo - Kinshasa,243,CD,1",
			"Cook Islands,682,CK,1",
			"Costa Rica,506,CR,1",
			"Cote d'Ivoire,225,CI,1",
			"Croatia,385,HR,1",
			"Cuba,53,CU,1",
			"Curacao,599,CW,1",
			"Cyprus,357,CY,1",
			"Czechia,420,CZ,1",
			"Denmark,45,DK,1",
			"Djibouti,253,DJ,1",
			"Dominica,1,DM,1",
			"Dominican Republic,1,DO,1",
			"Ecuador,593,EC,1",
			"Egypt,20,EG,1",
			"El Salvador,503,SV,1",
			"Equatorial Guinea,240,GQ,1",
			"Eritrea,291,ER,1",
			"Estonia,372,EE,1",
			"Eswatini,268,SZ,1",
			"Ethiopia,251,ET,1",
			"Falkland Islands,500,FK,1",
			"Faroe Islands,298,FO,1",
			"Fiji,679,FJ,1",
			"Finland,358,FI,1",
			"France,33,FR,1",
			"French Guiana,594,GF,1",
			"French Polynesia,689,PF,1",
			"Gabon,241,GA,1",
			"Gambia,220,GM,1",
			"Georgia,995,GE,1",
			"Germany,49,DE,1",
			"Ghana,233,GH,1",
			"Gibraltar,350,GI,1",
			"Greece,30,GR,1",
			"Greenland,299,GL,1",
			"Grenada,1,GD,1",
			"Guadeloupe,590,GP,1",
			"Guam,1,GU,1",
			"Guatemala,502,GT,1",
			"Guernsey,44,GG,0",
			"Guinea,224,GN,1",
			"Guinea-Bissau,245,GW,1",
			"Guyana,592,GY,1",
			"Haiti,509,HT,1",
			"Honduras,504,HN,1",
			"Hong Kong SAR China,852,HK,1",
			"Hungary,36,HU,1",
			"Iceland,354,IS,1",
			"India,91,IN,1",
			"Indonesia,62,ID,1",
			"Iran,98,IR,1",
			"Iraq,964,IQ,1",
			"Ireland,353,IE,1",
			"Isle of Man,44,IM,0",
			"Israel,972,IL,1",
			"Italy,39,IT,1",
			"Jamaica,1,JM,1",
			"Japan,81,JP,1",
			"Jersey,44,JE,0",
			"Jordan,962,JO,1",
			"Kazakhstan,7,KZ,1",
			"Kenya,254,KE,1",
			"Kiribati,686,KI,1",
			"Kosovo,383,XK,1",
			"Kuwait,965,KW,1",
			"Kyrgyzstan,996,KG,1",
			"Laos,856,LA,1",
			"Latvia,371,LV,1",
			"Lebanon,961,LB,1",
			"Lesotho,266,LS,1",
			"Liberia,231,LR,1",
			"Libya,218,LY,1",
			"Liechtenstein,423,LI,1",
			"Lithuania,370,LT,1",
			"Luxembourg,352,LU,1",
			"Macao SAR China,853,MO,1",
			"Madagascar,261,MG,1",
			"Malawi,265,MW,1",
			"Malaysia,60,MY,1",
			"Maldives,960,MV,1",
			"Mali,223,ML,1",
			"Malta,356,MT,1",
			"Marshall Islands,692,MH,1",
			"Martinique,596,MQ,1",
			"Mauritania,222,MR,1",
			"Mauritius,230,MU,1",
			"Mayotte,262,YT,0",
			"Mexico,52,MX,1",
			"Micronesia,691,FM,1",
			"Moldova,373,MD,1",
			"Monaco,377,MC,1",
			"Mongolia,976,MN,1",
			"Montenegro,382,ME,1",
			"Montserrat,1,MS,1",
			"Morocco,212,MA,1",
			"Mozambique,258,MZ,1",
			"Myanmar (Burma),95,MM,1",
			"Namibia,264,NA,1",
			"Nauru,674,NR,1",
			"Nepal,977,NP,1",
			"Netherlands,31,NL,1",
			"New Caledonia,687,NC,1",
			"New Zealand,64,NZ,1",
			"Nicaragua,505,NI,1",
			"Niger,227,NE,1",
			"Nigeria,234,NG,1",
			"Niue,683,NU,1",
			"Norfolk Island,672,NF,1",
			"North Korea,850,KP,1",
			"North Macedonia,389,MK,1",
			"Northern Mariana Islands,1,MP,1",
			"Norway,47,NO,1",
			"Oman,968,OM,1",
			"Pakistan,92,PK,1",
			"Palau,680,PW,1",
			"Palestinian Territories,970,PS,1",
			"Panama,507,PA,1",
			"Papua New Guinea,675,PG,1",
			"Paraguay,595,PY,1",
			"Peru,51,PE,1",
			"Philippines,63,PH,1",
			"Poland,48,PL,1",
			"Portugal,351,PT,1",
			"Puerto Rico,1,PR,1",
			"Qatar,974,QA,1",
			"Reunion,262,RE,1",
			"Romania,40,RO,1",
			"Russia,7,RU,1",
			"Rwanda,250,RW,1",
			"Samoa,685,WS,1",
			"San Marino,378,SM,1",
			"Sao Tome and Principe,239,ST,1",
			"Saudi Arabia,966,SA,1",
			"Senegal,221,SN,1",
			"Serbia,381,RS,1",
			"Seychelles,248,SC,1",
			"Sierra Leone,232,SL,1",
			"Singapore,65,SG,1",
			"Sint Maarten,1,SX,1",
			"Slovakia,421,SK,1",
			"Slovenia,386,SI,1",
			"Solomon Islands,677,SB,1",
			"Somalia,252,SO,1",
			"South Africa,27,ZA,1",
			"South Korea,82,KR,1",
			"South Sudan,211,SS,1",
			"Spain,34,ES,1",
			"Sri Lanka,94,LK,1",
			"St. Barthelemy,590,BL,0",
			"St. Helena,290,SH,1",
			"St. Kitts and Nevis,1,KN,1",
			"St. Lucia,1,LC,1",
			"St. Martin,590,MF,0",
			"St. Pierre and Miquelon,508,PM,1",
			"St. Vincent and Grenadines,1,VC,1",
			"Sudan,249,SD,1",
			"Suriname,597,SR,1",
			"Svalbard and Jan Mayen,47,SJ,0",
			"Sweden,46,SE,1",
			"Switzerland,41,CH,1",
			"Syria,963,SY,1",
			"Taiwan,886,TW,1",
			"Tajikistan,992,TJ,1",
			"Tanzania,255,TZ,1",
			"Thailand,66,TH,1",
			"Timor-Leste,670,TL,1",
			"Togo,228,TG,1",
			"Tokelau,690,TK,1",
			"Tonga,676,TO,1",
			"Trinidad and Tobago,1,TT,1",
			"Tristan da Cunha,290,TA,0",
			"Tunisia,216,TN,1",
			"Turkey,90,TR,1",
			"Turkmenistan,993,TM,1",
			"Turks and Caicos Islands,1,TC,1",
			"Tuvalu,688,TV,1",
			"U.S. Virgin Islands,1,VI,1",
			"Uganda,256,UG,1",
			"Ukraine,380,UA,1",
			"United Arab Emirates,971,AE,1",
			"United Kingdom,44,GB,1",
			"United States,1,US,1",
			"Uruguay,598,UY,1",
			"Uzbekistan,998,UZ,1",
			"Vanuatu,678,VU,1",
			"Vatican City,39,VA,0",
			"Venezuela,58,VE,1",
			"Vietnam,84,VN,1",
			"Wallis and Futuna,681,WF,1",
			"Western Sahara,212,EH,0",
			"Yemen,967,YE,1",
			"Zambia,260,ZM,1",
			"Zimbabwe,263,ZW,1",
	};

	/**
	 * Filled only by init_countries; each PhoneUtil instance has its own list.
	 */
	private final List<CountryCode> countryCodes = new ArrayList<CountryCode>();

	public void init_countries() {
		// Cleared first, so a second call rebuilds the list instead of appending duplicates.
		countryCodes.clear();
		for (String row : COUNTRIES) {
			// A plain comma split, so each row must hold exactly four fields, and no country name
			// in the table contains a comma. For "Cote d'Ivoire,225,CI,1" the fields are the name,
			// "225", "CI" and 1.
			String[] f = row.split(",");
			// The prefix stays a string; CountryCode.getPrefixInt parses it where a number is
			// wanted.
			countryCodes.add(new CountryCode(f[0], f[1], f[2], Integer.parseInt(f[3])));
		}
	}

	public List<CountryCode> getCountryCodes() {
		// Returns the live list, so callers see a later init_countries, and any change they make
		// shows up here.
		return countryCodes;
	}

	/**
	 * Returns null where no country has that name.
	 */
	public CountryCode getCountryByName(String name) {
		// Linear scan with exact, case-sensitive equals; before init_countries every name gives
		// null.
		for (CountryCode c : countryCodes) {
			if (c.getCountryName().equals(name))
				return c;
		}
		return null;
	}

	/**
	 * Keeps the digits and drops a leading "+" or "00" with the country prefix, or a leading trunk
	 * "0", so that prefix + result is the full number.
	 */
	public static String cleanNumber(String number, String prefix, Context context) {
		// Only a "+" at the start, after trimming, marks the number as international; a "+"
		// anywhere else is dropped with the other non-digits.
		boolean international = number.trim().startsWith("+");
		String digits = number.replaceAll("[^0-9]", "");
		// Without a "+", a leading "00" is the international dialling form: "0044 20 1234" becomes
		// digits "44201234" and is treated like "+44 20 1234".
		if (!international && digits.startsWith("00")) {
			international = true;
			digits = digits.substring(2);
		}
		// The selected prefix is stripped only from international numbers. With prefix "44", "+44
		// 20 1234" gives "201234", but a national "4420 1234" stays "44201234", since without + or
		// 00 the leading digits are kept as typed.
		if (international && digits.startsWith(prefix))
			digits = digits.substring(prefix.length());
		// At most one leading zero goes, and only after the prefix step, which also removes a
		// trunk 0 written after the country code: "+44 (0)20 1234" gives digits "440201234", then
		// "0201234", then "201234".
		if (digits.startsWith("0"))
			digits = digits.substring(1);
		// Can be empty, as for "" or "0"; RegisterActivity refuses that case.
		return digits;
	}
}
