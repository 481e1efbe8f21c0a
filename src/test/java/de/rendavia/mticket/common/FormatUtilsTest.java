/*
 * Checks both FormatUtils.formatPrice overloads under a fixed US default locale. In the currency
 * form, EUR shows as € before the amount, the unknown code XYZ follows a grouped amount, and a
 * null price gives an empty string. The separator form rounds to the given digits, uses the given
 * decimal sign and has no grouping.
 */
package de.rendavia.mticket.common;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Prices on the shop's buttons and summaries follow the device locale and the cart's currency;
 * the payment provider gets the plain amount.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    private Locale mDefault;

    @Before
    public void setUp() {
        // Saves the default locale so tearDown can put it back, because Locale.setDefault changes
        // the whole JVM and would carry into later tests.
        mDefault = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mDefault);
    }

    @Test
    public void priceShowsTheCurrencyOfTheCartAndNothingWithoutAPrice() {
        assertEquals("€12.50", FormatUtils.formatPrice(new BigDecimal("12.5"), "EUR"));
        assertEquals("1,234.50 XYZ", FormatUtils.formatPrice(new BigDecimal("1234.5"), "XYZ"));
        assertEquals("", FormatUtils.formatPrice(null, "EUR"));
    }

    @Test
    public void plainAmountRoundsHalfUpWithoutGrouping() {
        // Rounding to two digits turns the third decimal 5 of 1234.555 into 1234.56.
        assertEquals("1234.56", FormatUtils.formatPrice(new BigDecimal("1234.555"), '.', 2));
        assertEquals("7,00", FormatUtils.formatPrice(new BigDecimal("7"), ',', 2));
    }
}
