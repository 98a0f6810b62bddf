/*
 * Holds a fixed table of countries, where each entry pairs an English name with a short country
 * code, a dialling code and an exit code, all kept as strings. The table is built once, on the
 * first call to getCountryList, and cached in a static field. getExitCodeForCountry walks that
 * same list in insertion order and returns the exit code of the first entry whose code matches.
 * Several entries share a code (AU, NZ, SH and MM among them), so the order in
 * createCountryInfoList decides which entry a lookup sees. Instances cannot change once built,
 * since every field is a final String.
 */
package ch.elletia.ajoy.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One row of the table; the class also holds the static helpers that build and search the shared
 * list of rows.
 */
public class CountryInfo {
	/**
	 * Display name only; the lookup in this class compares isoCode and never reads this field.
	 */
	private final String name;
	/**
	 * Key matched by getExitCodeForCountry with a case-sensitive equals; it is not unique in the
	 * table, and one entry holds "--" instead of two letters.
	 */
	private final String isoCode;
	/**
	 * Dialling code as a digit string; many entries share one value, such as "1" for Canada, the
	 * United States and several Caribbean entries, so it cannot serve as a key.
	 */
	private final String telCode;
	/**
	 * Kept as a string so that leading zeros survive, as in "0011"; lengths run from "0" (Samoa)
	 * to four digits ("1230" for Chile), and many entries hold an empty string here.
	 */
	private final String exitCode;
	/**
	 * Null until the first getCountryList call fills it; after that the same list object is handed
	 * out on every call.
	 */
	private static List<CountryInfo> s_countryList = null;

	/**
	 * Stores the four values as given, with no checks; inside this class, entries are created only
	 * by createCountryInfoList.
	 */
	public CountryInfo(String name, String isoCode, String telCode, String exitCode){
		this.name = name;
		this.isoCode = isoCode;
		this.telCode = telCode;
		this.exitCode = exitCode;
	}

	/**
	 * Get english name of the country.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get country code (iso 2 letter code) for this country.
	 */
	public String getIsoCode() {
		return isoCode;
	}

	/**
	 * Get international telephone code for this country.
	 */
	public String getTelCode() {
		// Holds digits only, with no leading plus sign; for Germany this is "49".
		return telCode;
	}

	/**
	 * Get the exit code for this country.
	 */
	public String getExitCode() {
		// May be an empty string for entries listed without an exit code, such as Russia or Macau.
		return exitCode;
	}

	/**
	 * Get the exit code for the given ISO 2-letter country code.
	 * @param isoCode
	 * @return The exit code or null if ISO code unknown.
	 */
	public static String getExitCodeForCountry(String isoCode) {
		// Linear scan over the cached list, so the first lookup also pays for building the table.
		CountryInfo countryInfo;
		// Goes through getCountryList rather than s_countryList, so a lookup made before any other
		// call still finds a filled list.
		Iterator<CountryInfo> it = getCountryList().iterator();
		while (it.hasNext()) {
			countryInfo = it.next();
			// The match is exact and case-sensitive: "CH" reaches Switzerland and yields "00",
			// while "ch" matches nothing. A null argument also matches nothing, because equals on
			// a non-null code returns false, so the method falls through to null.
			if (countryInfo.isoCode.equals(isoCode)) {
				// The first match wins. For example, "AU" returns "0011" from Australia rather
				// than the empty code of the later Australian External Territories entry.
				return countryInfo.exitCode;
			}
		}
		// Reached only when no entry has the given code; this null differs from the empty string
		// that some matching entries return.
		return null;
	}

	/**
	 * Get the list of all known countries (created on first use).
	 */
	public static List<CountryInfo> getCountryList() {
		// Lazy build: the first caller creates every entry, and later callers get the cached list.
		if (s_countryList == null) {
			s_countryList = createCountryInfoList();
		}
		// Returns the cached list itself, so any change made to it by a caller shows up in every
		// later lookup.
		return s_countryList;
	}

	/**
	 * Builds the table in a fixed order, mostly alphabetical by name. This order is also the
	 * search order of getExitCodeForCountry, so moving an entry that shares a code changes what a
	 * lookup returns.
	 */
	private static List<CountryInfo> createCountryInfoList() {
		// An ArrayList keeps insertion order, which the first-match rule of the lookup depends on.
		List<CountryInfo> list = new ArrayList<CountryInfo>();
		list.add (new CountryInfo ("Afghanistan", "AF", "93", "00"));
		list.add (new CountryInfo ("Albania", "AL", "355", "00"));
		list.add (new CountryInfo ("Algeria", "DZ", "213", "00"));
		list.add (new CountryInfo ("American Samoa", "AS", "1", "011"));
		list.add (new CountryInfo ("Andorra", "AD", "376", "00"));
		list.add (new CountryInfo ("Angola", "AO", "244", "00"));
		list.add (new CountryInfo ("Anguilla", "AI", "1", "011"));
		list.add (new CountryInfo ("Antigua and Barbuda", "AG", "1", "011"));
		list.add (new CountryInfo ("Argentina", "AR", "54", "00"));
		list.add (new CountryInfo ("Armenia", "AM", "374", "00"));
		list.add (new CountryInfo ("Aruba", "AW", "297", "00"));
		list.add (new CountryInfo ("Ascension", "SH", "247", "00"));
		list.add (new CountryInfo ("Australia", "AU", "61", "0011"));
		// Shares AU with Australia above; because it comes second, getExitCodeForCountry("AU")
		// never returns its empty exit code.
		list.add (new CountryInfo ("Australian External Territories", "AU", "672", ""));
		list.add (new CountryInfo ("Austria", "AT", "43", "00"));
		list.add (new CountryInfo ("Azerbaijan", "AZ", "994", "00"));
		list.add (new CountryInfo ("Aland Islands", "AX", "358", ""));
		list.add (new CountryInfo ("Bahamas", "BS", "1", "011"));
		list.add (new CountryInfo ("Bahrain", "BH", "973", "00"));
		list.add (new CountryInfo ("Bangladesh", "BD", "880", "00"));
		list.add (new CountryInfo ("Barbados", "BB", "1", "011"));
		// Uses AG like Antigua and Barbuda above, but with the four-digit dialling code "1268"; a
		// lookup for AG returns "011" from the earlier entry.
		list.add (new CountryInfo ("Barbuda", "AG", "1268", ""));
		list.add (new CountryInfo ("Belarus", "BY", "375", "810"));
		list.add (new CountryInfo ("Belgium", "BE", "32", "00"));
		list.add (new CountryInfo ("Belize", "BZ", "501", "00"));
		list.add (new CountryInfo ("Benin", "BJ", "229", "00"));
		list.add (new CountryInfo ("Bermuda", "BM", "1", "011"));
		list.add (new CountryInfo ("Bhutan", "BT", "975", "00"));
		list.add (new CountryInfo ("Bolivia", "BO", "591", "00"));
		list.add (new CountryInfo ("Bosnia and Herzegovina", "BA", "387", "00"));
		list.add (new CountryInfo ("Botswana", "BW", "267", "00"));
		list.add (new CountryInfo ("Brazil", "BR", "55", "0014"));
		list.add (new CountryInfo ("British Indian Ocean Territory", "IO", "246", ""));
		list.add (new CountryInfo ("British Virgin Islands", "VG", "1", "011"));
		list.add (new CountryInfo ("Brunei Darussalam", "BN", "673", "00"));
		list.add (new CountryInfo ("Bulgaria", "BG", "359", "00"));
		list.add (new CountryInfo ("Burkina Faso", "BF", "226", "00"));
		// Listed with MM and an empty exit code ahead of Myanmar [Burma], so a lookup for MM stops
		// here and returns the empty string.
		list.add (new CountryInfo ("Burma", "MM", "95", ""));
		list.add (new CountryInfo ("Burundi", "BI", "257", "00"));
		list.add (new CountryInfo ("Cambodia", "KH", "855", ""));
		list.add (new CountryInfo ("Cameroon", "CM", "237", "00"));
		list.add (new CountryInfo ("Canada", "CA", "1", "011"));
		list.add (new CountryInfo ("Cape Verde", "CV", "238", "00"));
		list.add (new CountryInfo ("Caribbean Netherlands", "BQ", "599", ""));
		list.add (new CountryInfo ("Cayman Islands", "KY", "1", "011"));
		list.add (new CountryInfo ("Central African Republic", "CF", "236", "00"));
		list.add (new CountryInfo ("Chad", "TD", "235", "00"));
		// First entry with NZ; as it precedes New Zealand, a lookup for NZ returns this empty exit
		// code rather than "00".
		list.add (new CountryInfo ("Chatham Island, New Zealand", "NZ", "64", ""));
		list.add (new CountryInfo ("Chile", "CL", "56", "1230"));
		list.add (new CountryInfo ("China", "CN", "86", "00"));
		list.add (new CountryInfo ("Christmas Island", "CX", "61", ""));
		list.add (new CountryInfo ("Cocos (Keeling), Islands", "CC", "61", ""));
		list.add (new CountryInfo ("Colombia", "CO", "57", "005"));
		list.add (new CountryInfo ("Comoros", "KM", "269", "00"));
		list.add (new CountryInfo ("Congo", "CG", "242", "00"));
		list.add (new CountryInfo ("Congo, Dem. Rep. of [Zaire]", "CD", "243", "00"));
		list.add (new CountryInfo ("Cook Islands", "CK", "682", "00"));
		list.add (new CountryInfo ("Costa Rica", "CR", "506", "00"));
		list.add (new CountryInfo ("C\u00f4te d'Ivoire", "CI", "225", ""));
		list.add (new CountryInfo ("Croatia", "HR", "385", "00"));
		list.add (new CountryInfo ("Cuba", "CU", "53", "119"));
		list.add (new CountryInfo ("Cyprus", "CY", "357", "00"));
		list.add (new CountryInfo ("Czech Republic", "CZ", "420", "00"));
		list.add (new CountryInfo ("Denmark", "DK", "45", "00"));
		list.add (new CountryInfo ("Diego Garcia", "DG", "246", "00"));
		list.add (new CountryInfo ("Djibouti", "DJ", "253", "00"));
		list.add (new CountryInfo ("Dominica", "DM", "1", "011"));
		list.add (new CountryInfo ("Dominican Republic", "DO", "1", "011"));
		list.add (new CountryInfo ("East Timor", "TL", "670", "00"));
		// Shares CL with Chile, which comes earlier, so a lookup for CL returns "1230".
		list.add (new CountryInfo ("Easter Island", "CL", "56", ""));
		list.add (new CountryInfo ("Ecuador", "EC", "593", "00"));
		list.add (new CountryInfo ("Egypt", "EG", "20", "00"));
		list.add (new CountryInfo ("El Salvador", "SV", "503", "00"));
		list.add (new CountryInfo ("Equatorial Guinea", "GQ", "240", "00"));
		list.add (new CountryInfo ("Eritrea", "ER", "291", "00"));
		list.add (new CountryInfo ("Estonia", "EE", "372", "00"));
		list.add (new CountryInfo ("Ethiopia", "ET", "251", "00"));
		list.add (new CountryInfo ("Falkland Islands", "FK", "500", "00"));
		list.add (new CountryInfo ("Faroe Islands", "FO", "298", "00"));
		list.add (new CountryInfo ("Fiji", "FJ", "679", "00"));
		list.add (new CountryInfo ("Finland", "FI", "358", "00"));
		list.add (new CountryInfo ("France", "FR", "33", "00"));
		list.add (new CountryInfo ("French Guiana", "GF", "594", "00"));
		list.add (new CountryInfo ("French Polynesia", "PF", "689", "00"));
		list.add (new CountryInfo ("Gabon", "GA", "241", "00"));
		list.add (new CountryInfo ("Gambia", "GM", "220", "00"));
		list.add (new CountryInfo ("Georgia", "GE", "995", "00"));
		list.add (new CountryInfo ("Germany", "DE", "49", "00"));
		list.add (new CountryInfo ("Ghana", "GH", "233", "00"));
		list.add (new CountryInfo ("Gibraltar", "GI", "350", "00"));
		list.add (new CountryInfo ("Greece", "GR", "30", "00"));
		list.add (new CountryInfo ("Greenland", "GL", "299", "00"));
		list.add (new CountryInfo ("Grenada", "GD", "1", "011"));
		list.add (new CountryInfo ("Guadeloupe", "GP", "590", "00"));
		// The code "--" is reached only by a lookup with exactly that string.
		list.add (new CountryInfo ("Guantanamo Bay, Cuba", "--", "5399", ""));
		list.add (new CountryInfo ("Guam", "GU", "1", "011"));
		list.add (new CountryInfo ("Guatemala", "GT", "502", "00"));
		list.add (new CountryInfo ("Guernsey", "GG", "44", ""));
		list.add (new CountryInfo ("Guinea", "GN", "224", "00"));
		list.add (new CountryInfo ("Guinea-Bissau", "GW", "245", "00"));
		list.add (new CountryInfo ("Guyana", "GY", "592", "011"));
		list.add (new CountryInfo ("Haiti", "HT", "509", "00"));
		list.add (new CountryInfo ("Honduras", "HN", "504", "00"));
		list.add (new CountryInfo ("Hong Kong", "HK", "852", "011"));
		list.add (new CountryInfo ("Hungary", "HU", "36", "00"));
		list.add (new CountryInfo ("Iceland", "IS", "354", "00"));
		list.add (new CountryInfo ("India", "IN", "91", "00"));
		list.add (new CountryInfo ("Indonesia", "ID", "62", "001"));
		list.add (new CountryInfo ("Iran", "IR", "98", "00"));
		list.add (new CountryInfo ("Iraq", "IQ", "964", "00"));
		list.add (new CountryInfo ("Ireland", "IE", "353", "00"));
		list.add (new CountryInfo ("Isle of Man", "IM", "44", ""));
		list.add (new CountryInfo ("Israel", "IL", "972", "00"));
		list.add (new CountryInfo ("Italy", "IT", "39", "00"));
		list.add (new CountryInfo ("Jamaica", "JM", "1", "011"));
		list.add (new CountryInfo ("Japan", "JP", "81", "010"));
		list.add (new CountryInfo ("Jersey", "JE", "44", ""));
		list.add (new CountryInfo ("Jordan", "JO", "962", "00"));
		list.add (new CountryInfo ("Kazakhstan", "KZ", "7", ""));
		list.add (new CountryInfo ("Kenya", "KE", "254", "00"));
		list.add (new CountryInfo ("Kiribati", "KI", "686", "00"));
		list.add (new CountryInfo ("Korea, North", "KP", "850", "00"));
		list.add (new CountryInfo ("Korea, South", "KR", "82", "001"));
		list.add (new CountryInfo ("Kuwait", "KW", "965", "00"));
		list.add (new CountryInfo ("Kyrgyzstan", "KG", "996", "00"));
		list.add (new CountryInfo ("Laos", "LA", "856", "00"));
		list.add (new CountryInfo ("Latvia", "LV", "371", "00"));
		list.add (new CountryInfo ("Lebanon", "LB", "961", "00"));
		list.add (new CountryInfo ("Lesotho", "LS", "266", "00"));
		list.add (new CountryInfo ("Liberia", "LR", "231", "00"));
		list.add (new CountryInfo ("Libya", "LY", "218", "00"));
		list.add (new CountryInfo ("Liechtenstein", "LI", "423", "00"));
		list.add (new CountryInfo ("Lithuania", "LT", "370", "00"));
		list.add (new CountryInfo ("Luxembourg", "LU", "352", "00"));
		list.add (new CountryInfo ("Macau", "MO", "853", ""));
		list.add (new CountryInfo ("Macedonia", "MK", "389", "00"));
		list.add (new CountryInfo ("Madagascar", "MG", "261", "00"));
		list.add (new CountryInfo ("Malawi", "MW", "265", "00"));
		list.add (new CountryInfo ("Malaysia", "MY", "60", "00"));
		list.add (new CountryInfo ("Maldives", "MV", "960", "00"));
		list.add (new CountryInfo ("Mali", "ML", "223", "00"));
		list.add (new CountryInfo ("Malta", "MT", "356", "00"));
		list.add (new CountryInfo ("Marshall Islands", "MH", "692", "011"));
		list.add (new CountryInfo ("Martinique", "MQ", "596", ""));
		list.add (new CountryInfo ("Mauritania", "MR", "222", "00"));
		list.add (new CountryInfo ("Mauritius", "MU", "230", "020"));
		list.add (new CountryInfo ("Mayotte", "YT", "262", ""));
		list.add (new CountryInfo ("Mexico", "MX", "52", "00"));
		list.add (new CountryInfo ("Micronesia", "FM", "691", "011"));
		list.add (new CountryInfo ("Minor Outlying Islands, USA", "UM", "1", ""));
		list.add (new CountryInfo ("Moldova", "MD", "373", "00"));
		list.add (new CountryInfo ("Monaco", "MC", "377", "00"));
		list.add (new CountryInfo ("Mongolia", "MN", "976", "001"));
		list.add (new CountryInfo ("Montenegro", "ME", "382", "99"));
		list.add (new CountryInfo ("Montserrat", "MS", "1", ""));
		list.add (new CountryInfo ("Morocco", "MA", "212", "00"));
		list.add (new CountryInfo ("Mozambique", "MZ", "258", "00"));
		// Second MM entry; getExitCodeForCountry never returns its "00", because Burma comes
		// first.
		list.add (new CountryInfo ("Myanmar [Burma]", "MM", "95", "00"));
		list.add (new CountryInfo ("Namibia", "NA", "264", "00"));
		list.add (new CountryInfo ("Nauru", "NR", "674", "00"));
		list.add (new CountryInfo ("Nepal", "NP", "977", "00"));
		list.add (new CountryInfo ("Netherlands", "NL", "31", "00"));
		list.add (new CountryInfo ("Netherlands Anitlles", "AN", "599", ""));
		list.add (new CountryInfo ("New Caledonia", "NC", "687", ""));
		list.add (new CountryInfo ("New Zealand", "NZ", "64", "00"));
		list.add (new CountryInfo ("Nicaragua", "NI", "505", "00"));
		list.add (new CountryInfo ("Niger", "NE", "227", "00"));
		list.add (new CountryInfo ("Nigeria", "NG", "234", "009"));
		list.add (new CountryInfo ("Niue", "NU", "683", ""));
		list.add (new CountryInfo ("Norfolk Island", "NF", "672", ""));
		list.add (new CountryInfo ("Northern Mariana Islands", "MP", "1", ""));
		list.add (new CountryInfo ("Norway", "NO", "47", "00"));
		list.add (new CountryInfo ("Oman", "OM", "968", "00"));
		list.add (new CountryInfo ("Pakistan", "PK", "92", "00"));
		list.add (new CountryInfo ("Palau", "PW", "680", "011"));
		list.add (new CountryInfo ("Palestinian territories", "PS", "970", ""));
		list.add (new CountryInfo ("Panama", "PA", "507", "00"));
		list.add (new CountryInfo ("Papua New Guinea", "PG", "675", "05"));
		list.add (new CountryInfo ("Paraguay", "PY", "595", "002"));
		list.add (new CountryInfo ("Peru", "PE", "51", "00"));
		list.add (new CountryInfo ("Philippines", "PH", "63", "00"));
		list.add (new CountryInfo ("Pitcairn Islands", "PN", "64", ""));
		list.add (new CountryInfo ("Poland", "PL", "48", "00"));
		list.add (new CountryInfo ("Portugal", "PT", "351", "00"));
		list.add (new CountryInfo ("Puerto Rico", "PR", "1", "011"));
		list.add (new CountryInfo ("Qatar", "QA", "974", "00"));
		list.add (new CountryInfo ("R\u00e9union", "RE", "262", "00"));
		list.add (new CountryInfo ("Romania", "RO", "40", "00"));
		// Shares dialling code "7" with Kazakhstan, another case where the dialling code names
		// more than one entry.
		list.add (new CountryInfo ("Russia", "RU", "7", ""));
		list.add (new CountryInfo ("Rwanda", "RW", "250", "00"));
		list.add (new CountryInfo ("Saint Barth\u00e9lemy", "BL", "590", ""));
		// SH is already used by Ascension, so a lookup for SH returns Ascension's "00"; Tristan da
		// Cunha below uses SH as well.
		list.add (new CountryInfo ("Saint Helena", "SH", "290", "00"));
		list.add (new CountryInfo ("Saint Kitts and Nevis", "KN", "1", "011"));
		list.add (new CountryInfo ("Saint Lucia", "LC", "1", "011"));
		list.add (new CountryInfo ("Saint Martin", "MF", "590", "00"));
		list.add (new CountryInfo ("Saint Pierre and Miquelon", "PM", "508", "00"));
		list.add (new CountryInfo ("Saint Vincent / Grenadines", "VC", "1", "011"));
		list.add (new CountryInfo ("Samoa", "WS", "685", "0"));
		list.add (new CountryInfo ("San Marino", "SM", "378", "00"));
		list.add (new CountryInfo ("S\u00e3o Tom\u00e9 and Pr\u00edncipe", "ST", "239", "00"));
		list.add (new CountryInfo ("Saudi Arabia", "SA", "966", "00"));
		list.add (new CountryInfo ("Senegal", "SN", "221", "00"));
		list.add (new CountryInfo ("Serbia", "RS", "381", "00"));
		list.add (new CountryInfo ("Seychelles", "SC", "248", "00"));
		list.add (new CountryInfo ("Sierra Leone", "SL", "232", "00"));
		list.add (new CountryInfo ("Singapore", "SG", "65", "00"));
		list.add (new CountryInfo ("Slovakia", "SK", "421", "00"));
		list.add (new CountryInfo ("Slovenia", "SI", "386", "00"));
		list.add (new CountryInfo ("Solomon Islands", "SB", "677", "00"));
		list.add (new CountryInfo ("Somalia", "SO", "252", "00"));
		list.add (new CountryInfo ("South Africa", "ZA", "27", "00"));
		list.add (new CountryInfo ("South Georgia / Islands", "GS", "500", ""));
		list.add (new CountryInfo ("South Sudan", "SS", "211", "00"));
		list.add (new CountryInfo ("Spain", "ES", "34", "00"));
		list.add (new CountryInfo ("Sri Lanka", "LK", "94", "00"));
		list.add (new CountryInfo ("Sudan", "SD", "249", "00"));
		list.add (new CountryInfo ("Suriname", "SR", "597", "00"));
		list.add (new CountryInfo ("Svalbard and Jan Mayen", "SJ", "47", ""));
		list.add (new CountryInfo ("Swaziland", "SZ", "268", "00"));
		list.add (new CountryInfo ("Sweden", "SE", "46", "00"));
		list.add (new CountryInfo ("Switzerland", "CH", "41", "00"));
		list.add (new CountryInfo ("Syria", "SY", "963", "00"));
		list.add (new CountryInfo ("Taiwan", "TW", "886", "002"));
		list.add (new CountryInfo ("Tajikistan", "TJ", "992", ""));
		list.add (new CountryInfo ("Tanzania", "TZ", "255", "000"));
		list.add (new CountryInfo ("Thailand", "TH", "66", "001"));
		// Repeats TL after East Timor, so a lookup for TL returns East Timor's "00".
		list.add (new CountryInfo ("Timor Leste", "TL", "670", ""));
		list.add (new CountryInfo ("Togo", "TG", "228", "00"));
		list.add (new CountryInfo ("Tokelau", "TK", "690", "00"));
		list.add (new CountryInfo ("Tonga", "TO", "676", "00"));
		list.add (new CountryInfo ("Trinidad and Tobago", "TT", "1", "011"));
		// Third SH entry, with a four-digit dialling code; the lookup never returns its empty exit
		// code.
		list.add (new CountryInfo ("Tristan da Cunha", "SH", "2908", ""));
		list.add (new CountryInfo ("Tunisia", "TN", "216", "00"));
		list.add (new CountryInfo ("Turkey", "TR", "90", "00"));
		list.add (new CountryInfo ("Turkmenistan", "TM", "993", ""));
		list.add (new CountryInfo ("Turks and Caicos Islands", "TC", "1", "0"));
		list.add (new CountryInfo ("Tuvalu", "TV", "688", "00"));
		list.add (new CountryInfo ("Uganda", "UG", "256", "000"));
		list.add (new CountryInfo ("Ukraine", "UA", "380", "00"));
		list.add (new CountryInfo ("United Arab Emirates", "AE", "971", "00"));
		list.add (new CountryInfo ("United Kingdom", "GB", "44", "00"));
		list.add (new CountryInfo ("United States", "US", "1", "011"));
		list.add (new CountryInfo ("Uruguay", "UY", "598", "00"));
		list.add (new CountryInfo ("US Virgin Islands", "VI", "1", "011"));
		list.add (new CountryInfo ("Uzbekistan", "UZ", "998", ""));
		list.add (new CountryInfo ("Vanuatu", "VU", "678", "00"));
		list.add (new CountryInfo ("Vatican City", "VA", "379", "00"));
		list.add (new CountryInfo ("Venezuela", "VE", "58", "00"));
		list.add (new CountryInfo ("Vietnam", "VN", "84", "00"));
		list.add (new CountryInfo ("Wallis and Futuna", "WF", "681", "00"));
		list.add (new CountryInfo ("Western Sahara", "EH", "212", ""));
		list.add (new CountryInfo ("Yemen", "YE", "967", "00"));
		list.add (new CountryInfo ("Zambia", "ZM", "260", "00"));
		list.add (new CountryInfo ("Zimbabwe", "ZW", "263", "00"));
		// Handed to getCountryList, which stores it in s_countryList.
		return list;
	}
}
