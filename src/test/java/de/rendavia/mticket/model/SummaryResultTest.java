package de.rendavia.mticket.model;

import static org.junit.Assert.assertNull;

import de.rendavia.mticket.model.product.BaseFavorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A favourite's stored summary is read back for the favourites list and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryResultTest {

    @Test
    public void malformedStoredSummaryReadsAsNoSummary() {
        final BaseFavorite favorite = new BaseFavorite();
        favorite.setFavoriteJsonFieldSummary("{\"product_name\":\"EinzelTicket\",\"product_values\":{\"Zone\":\"1\"");
        assertNull(SummaryResult.fromBaseFavorite(favorite));
    }
}
