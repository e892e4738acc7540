/*
 * Checks the country-code lookup: the full list in name order, search by name or dial-code
 * fragment, and dial code by two-letter code with +1 as fallback.
 */
package countrycodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import model.CountryCode;

public class CountryCodesTest {
    private static List<String> names(List<CountryCode> codes) {
        List<String> names = new ArrayList<>();
        for (CountryCode code : codes) {
            names.add(code.getName());
        }
        return names;
    }

    @Test
    public void allCountriesComeSortedByName() {
        ArrayList<CountryCode> all = CountryCodes.getAllCountries();
        assertEquals(230, all.size());
        assertEquals("Afghanistan", all.get(0).getName());
        assertEquals("+93", all.get(0).getDialCode());
        assertEquals("Zimbabwe", all.get(all.size() - 1).getName());
        // Each neighbour pair must compare <= 0, which proves the whole list sorted, not just its
        // ends.
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).compareTo(all.get(i)) <= 0);
        }
    }

    @Test
    public void searchMatchesNameInAnyCaseOrDialCodeFragment() {
        assertEquals(List.of("Germany"), names(CountryCodes.searchCountries("gERman")));
        // In name order; Angola and Bermuda have no 44 in their names, so they can only match by
        // dial code.
        assertEquals(List.of("Angola", "Bermuda", "Guernsey", "Isle of Man", "Jersey", "United Kingdom"),
                names(CountryCodes.searchCountries("44")));
        assertTrue(CountryCodes.searchCountries("no such place").isEmpty());
    }

    @Test
    public void dialCodeForAnyCaseWithPlusOneForUnknownOrMissing() {
        assertEquals("+44", CountryCodes.getDialCode("gb"));
        assertEquals("+1-649", CountryCodes.getDialCode("TC"));
        assertEquals("+1", CountryCodes.getDialCode("ZZ"));
        assertEquals("+1", CountryCodes.getDialCode(null));
    }
}
