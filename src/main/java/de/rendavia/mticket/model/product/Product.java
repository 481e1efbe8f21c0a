package de.rendavia.mticket.model.product;

import android.os.Parcelable;

/**
 * A product that travels with the host's relation data.
 */
public interface Product extends Parcelable {
}
