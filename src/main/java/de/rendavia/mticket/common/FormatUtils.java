package de.rendavia.mticket.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Formats prices for the shop screens and for payment providers.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * The price in the device locale with the currency of the ISO 4217 code, e.g. "12,50 €" for
     * 12.5 and "EUR" in a German locale. An unknown or missing code leaves the amount with two
     * decimals and the code (if any) behind it. A null price gives an empty text.
     */
    public static String formatPrice(final BigDecimal price, final String currencyCode) {
        if (price == null) {
            return "";
        }
        Currency currency = null;
        if (currencyCode != null) {
            try {
                currency = Currency.getInstance(currencyCode);
            } catch (IllegalArgumentException e) {
                LogCat.w("FormatUtils", "formatPrice: unknown currency " + currencyCode);
            }
        }
        if (currency == null) {
            final NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            final String amount = numberFormat.format(price);
            return currencyCode == null || currencyCode.isEmpty() ? amount : amount + " " + currencyCode;
        }
        final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setCurrency(currency);
        currencyFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        currencyFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return currencyFormat.format(price);
    }

    /**
     * The plain amount with the given decimal separator and number of decimals and no grouping,
     * e.g. "1234.50" for 1234.5, '.' and 2 (rounded half up).
     */
    public static String formatPrice(final BigDecimal price, final char decimalSeparator, final int decimals) {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(decimalSeparator);
        final DecimalFormat format = new DecimalFormat("0", symbols);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(price);
    }
}
