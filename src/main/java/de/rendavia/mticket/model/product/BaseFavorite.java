/*
 * Holds one saved favorite: its id, backend key, name, product identity (identifier, external ref,
 * path and service), stored field data and an optional ticket action. It is moved between Android
 * components as a Parcel, and the constructor that reads a Parcel must read fields in exactly the
 * order writeToParcel writes them. isExternalProduct and getCartProduct derive answers from those
 * fields rather than storing them. equals and hashCode cover the same ten fields, so two favorites
 * are equal exactly when every one of them matches.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.ticket.action.TicketAction;

import java.util.Objects;

public class BaseFavorite extends BaseModel implements StandardProductIdentification, ExternalProductIdentification, Parcelable {

	public static final String TAG = "BaseFavorite";
	/**
	 * Starts at 0 for a favorite built with the no-argument constructor until setFavoriteId or the
	 * Parcel constructor assigns a value.
	 */
	private int favorite_id = 0;
	private String backend_key;
	private String favorite_name;
    private ProductIdentifier mProductIdentifier;

	private String product_ref;
	private String product_path;

	private String product_service;

	private String favorite_field_values;
    private String favorite_field_summary;

    private TicketAction ticketAction;

	public BaseFavorite() {
	}

	/**
	 * Reads the ten fields in the same order writeToParcel writes them; reordering either side
	 * alone would put values into the wrong fields.
	 */
	public BaseFavorite(Parcel in) {

        this.favorite_id = in.readInt();
        this.backend_key = in.readString();
        this.favorite_name = in.readString();
        // Nested parcelables are read with their own class loader so the Parcel can create a
        // ProductIdentifier; a null written by writeParcelable comes back as null.
        this.mProductIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        this.product_ref = in.readString();
        this.product_path = in.readString();
        this.product_service = in.readString();
        this.favorite_field_values = in.readString();
        this.favorite_field_summary = in.readString();
        this.ticketAction = in.readParcelable(TicketAction.class.getClassLoader());
	}

	public int getFavoriteId() {
		return favorite_id;
	}

	public void setFavoriteId(int favorite_id) {
		this.favorite_id = favorite_id;
	}

	public String getBackendKey() {
		return backend_key;
	}

	public void setBackendKey(String backend_key) {
		this.backend_key = backend_key;
	}

	public String getFavoriteName() {
		return favorite_name;
	}

	public void setFavoriteName(String favorite_name) {
		this.favorite_name = favorite_name;
	}

    @Override
    public ProductIdentifier getProductIdentifier() {
        return mProductIdentifier;
    }

	public void setProductIdentifier(ProductIdentifier productIdentifier) {
        this.mProductIdentifier = productIdentifier;
    }

    @Override
	public String getProductRef() {
		return product_ref;
	}

    public void setProductRef(String product_ref) {
		this.product_ref = product_ref;
	}

    @Override
	public String getProductPath() {
		return product_path;
	}

	public void setProductPath(String product_path) {
		this.product_path = product_path;
	}

    @Override
    public String getProductService() {
        return product_service;
    }

	public void setProductService(String product_service) {
		this.product_service = product_service;
	}

    /**
     * A product is external if both product reference and product path are set.
     */
    @Override
	public boolean isExternalProduct() {
		// Both values must be non-null and non-empty: a ref of "A1" with a null or empty path
		// gives false, and "A1" with path "x/y" gives true.
		if (product_ref != null && product_ref.length() > 0) {
		    if (product_path != null && product_path.length() > 0) {
		        return true;
            }
        }

		return false;
	}

	/**
	 * Returns the cart product of the ticket action,
	 * or an empty cart product if there is no ticket action.
	 */
	public CartProduct getCartProduct() {

	    // Calls getTicketAction again instead of caching it, so an override of that getter is used
	    // for both the check and the lookup.
	    if(getTicketAction() != null){
			return getTicketAction().getCartProduct();
        }

		// A new CartProduct is made on each call, so callers never get null, and changes to this
		// fallback are not kept on the favorite.
		return new CartProduct();
	}

	/**
	 * @return favorite summary for rebuy
	 */
	public String getFavoriteJsonFieldSummary() {
		return this.favorite_field_summary;
	}

	/**
	 * sets favorite summary for rebuy
	 */
	public void setFavoriteJsonFieldSummary(String favoriteFieldSummary) {
		this.favorite_field_summary = favoriteFieldSummary;
	}

    public void setTicketAction(TicketAction ticketAction) {
        this.ticketAction = ticketAction;
    }

    /**
     * Can be null!
     */
    public TicketAction getTicketAction() {
        return ticketAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the wire contract that the Parcel constructor reads back;
		// favorite_field_values is carried even though no accessor for it appears in this class.
		dest.writeInt(favorite_id);
		dest.writeString(backend_key);
		dest.writeString(favorite_name);
		dest.writeParcelable(mProductIdentifier, flags);
		dest.writeString(product_ref);
		dest.writeString(product_path);
		dest.writeString(product_service);
		dest.writeString(favorite_field_values);
		dest.writeString(favorite_field_summary);
        dest.writeParcelable(ticketAction, flags);
	}

	/**
	 * Required by Parcelable so Android can rebuild favorites and arrays of favorites from a
	 * Parcel.
	 */
	public static final Creator<BaseFavorite> CREATOR = new Creator<BaseFavorite>() {
		@Override
		public BaseFavorite createFromParcel(Parcel in) {
			return new BaseFavorite(in);
		}

		@Override
		public BaseFavorite[] newArray(int size) {
			return new BaseFavorite[size];
		}
	};

	@Override
	public String toString() {
		// super.toString() is appended, so the output also holds whatever BaseModel prints.
		return "BaseFavorite{" +
				"favorite_id=" + favorite_id +
				", backend_key='" + backend_key + '\'' +
				", favorite_name='" + favorite_name + '\'' +
				", mProductIdentifier=" + mProductIdentifier +
				", product_ref='" + product_ref + '\'' +
				", product_path='" + product_path + '\'' +
				", product_service='" + product_service + '\'' +
                ", favorite_field_values='" + favorite_field_values + '\'' +
				", favorite_field_summary='" + favorite_field_summary + '\'' +
                ", ticketAction=" + ticketAction +
				"} " + super.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass is compared instead of instanceof, so a subclass instance never equals a plain
		// BaseFavorite even when every field matches.
		if (o == null || getClass() != o.getClass()) return false;
        BaseFavorite that = (BaseFavorite) o;
        return favorite_id == that.favorite_id &&
				Objects.equals(backend_key, that.backend_key) &&
				Objects.equals(favorite_name, that.favorite_name) &&
				Objects.equals(mProductIdentifier, that.mProductIdentifier) &&
				Objects.equals(product_ref, that.product_ref) &&
				Objects.equals(product_path, that.product_path) &&
				Objects.equals(product_service, that.product_service) &&
                Objects.equals(favorite_field_values, that.favorite_field_values) &&
                Objects.equals(favorite_field_summary, that.favorite_field_summary) &&
                Objects.equals(ticketAction, that.ticketAction);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, keeping equal favorites at equal hash codes
		// when they are used as map keys or set members.
		return Objects.hash(
				favorite_id, backend_key, favorite_name,
				mProductIdentifier, product_ref, product_path,
				product_service, favorite_field_values, favorite_field_summary, ticketAction
		);
	}

}
