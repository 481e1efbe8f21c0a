/*
 * Holds one personal top seller entry: an id, backend key, name, ticket description, product
 * identifier, saved cart parameters with their hash, a weight and an optional next ticket action.
 * An instance is built from a BaseTicketMeta plus a backend key and hash, from a full set of
 * values, or from a Parcel. The Parcel constructor must read fields in the order writeToParcel
 * writes them and must use the matching read method for each one. The weight can be set and read
 * as a BigDecimal or as its string form.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.action.TicketAction;

import java.math.BigDecimal;

public class BasePersonalTopSeller extends BaseModel implements StandardProductIdentification, Parcelable {

    public static final String TAG = "BasePersonalTopSeller";

    public int getPersonalTopSellerId() {
        return personal_top_seller_id;
    }

    public void setPersonalTopSellerId(int personal_top_seller_id) {
        this.personal_top_seller_id = personal_top_seller_id;
    }

    /**
     * -1 is the default for instances that never got an id, including those built from a
     * BaseTicketMeta.
     */
    private int personal_top_seller_id = -1;

	private String backend_key;
	private String personal_top_seller_name;
	private String personal_top_seller_ticket_description;
    private ProductIdentifier mProductIdentifier;
    private CartProduct personal_top_seller_parameters;
	private String personal_top_seller_parameters_hash;
	private BigDecimal personal_top_seller_weight;

	private TicketAction ticketAction; // Can be null!

	/**
	 * Package-private, so code outside this package cannot create an empty instance.
	 */
	BasePersonalTopSeller() {
	}

	protected BasePersonalTopSeller(Parcel in) {

		// Order and methods must mirror writeToParcel: readParcelable goes with writeParcelable,
		// and readValue goes with writeValue; pairing them differently would misread the stream.
		personal_top_seller_id = in.readInt();
        mProductIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
		backend_key = in.readString();
		personal_top_seller_name = in.readString();
		personal_top_seller_ticket_description = in.readString();
		personal_top_seller_parameters = (CartProduct) in.readValue(CartProduct.class.getClassLoader());
		personal_top_seller_parameters_hash = in.readString();
		// BigDecimal has no Parcelable form, so writeValue stores it as a Serializable and
		// readValue rebuilds it; a null weight comes back as null.
		personal_top_seller_weight = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());

		ticketAction = (TicketAction) in.readValue(TicketAction.class.getClassLoader());
	}

	/**
	 * The id stays at -1 and the weight stays null here; all other content is taken from the
	 * ticket meta, including the rebuy cart product as parameters and the top seller next action.
	 */
	public BasePersonalTopSeller(BaseTicketMeta ticketMeta, String backendKey, String parametersHash) {
		this.backend_key = backendKey;
		this.personal_top_seller_name = ticketMeta.getTitle();
		this.personal_top_seller_ticket_description = ticketMeta.getDescription();
        this.mProductIdentifier = ticketMeta.getProductIdentifier();
        this.personal_top_seller_parameters = ticketMeta.getRebuyCartProduct();
		this.personal_top_seller_parameters_hash = parametersHash;

        this.ticketAction = ticketMeta.getTopSellerNextAction();
	}

    /**
     * Constructor to instantiate the personal top seller model with all values except the backend key.
     */
    public BasePersonalTopSeller(int personalTopSellerId, String personalTopSellerName, String personalTopSellerTicketDescription,
                          ProductIdentifier productIdentifier, CartProduct cartProduct,
                          String personalTopSellerParametersHash, BigDecimal personalTopSellerWeight,
                          TicketAction ticketAction) {

        // The backend key is left null and can be filled later with setBackendKey.
        personal_top_seller_id = personalTopSellerId;
        personal_top_seller_name = personalTopSellerName;
        personal_top_seller_ticket_description = personalTopSellerTicketDescription;
        mProductIdentifier = productIdentifier;
        personal_top_seller_parameters = cartProduct;
        personal_top_seller_parameters_hash = personalTopSellerParametersHash;
        personal_top_seller_weight = personalTopSellerWeight;
        this.ticketAction = ticketAction;
    }

	public String getBackendKey() {
		return backend_key;
	}

	public void setBackendKey(String backend_key) {
		this.backend_key = backend_key;
	}

	public String getPersonalTopSellerName() {
		return personal_top_seller_name;
	}

	public void setPersonalTopSellerName(String personal_top_seller_name) {
		this.personal_top_seller_name = personal_top_seller_name;
	}

	public String getPersonalTopSellerTicketDescription() {
		return personal_top_seller_ticket_description;
	}

	public void setPersonalTopSellerTicketDescription(String ticketDescription) {
		this.personal_top_seller_ticket_description = ticketDescription;
	}

	public CartProduct getParameters() {
		return personal_top_seller_parameters;
	}

	public TicketAction getTicketAction() {
		return ticketAction;
	}

    public void setTicketAction(TicketAction ticketAction) {
        this.ticketAction = ticketAction;
    }

	public void setParameters(CartProduct personal_top_seller_parameters) {
		this.personal_top_seller_parameters = personal_top_seller_parameters;
	}

	public void setParametersHash(String personal_top_seller_parameters_hash) {
		this.personal_top_seller_parameters_hash = personal_top_seller_parameters_hash;
	}

    public String getParametersHash() {
        return personal_top_seller_parameters_hash;
    }

	public BigDecimal getPersonalTopSellerWeight() {
		return personal_top_seller_weight;
	}

	/**
	 * Returns BigDecimal.toString, which keeps the scale: a weight of 1.50 gives "1.50" and not
	 * "1.5".
	 */
	public String getPersonalTopSellerWeightString() {
		if (personal_top_seller_weight == null) {
			return null;
		} else {
			return personal_top_seller_weight.toString();
		}
	}

	public void setPersonalTopSellerWeight(BigDecimal personal_top_seller_weight) {
		this.personal_top_seller_weight = personal_top_seller_weight;
	}

	/**
	 * A null string clears the weight; otherwise new BigDecimal parses it, so "2.25" gives 2.25
	 * and a string that is not a number throws NumberFormatException.
	 */
	public void setPersonalTopSellerWeightString(String personal_top_seller_weight) {
		if (personal_top_seller_weight == null) {
			this.personal_top_seller_weight = null;
		} else {
			this.personal_top_seller_weight = new BigDecimal(personal_top_seller_weight);
		}
	}

    @Override
    public ProductIdentifier getProductIdentifier() {
        return mProductIdentifier;
    }

    public void setProductIdentifier(ProductIdentifier productIdentifier) {
        mProductIdentifier = productIdentifier;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire contract read by the Parcel constructor; the identifier is
		// written second, before the backend key.
		dest.writeInt(personal_top_seller_id);
        dest.writeParcelable(mProductIdentifier, flags);
		dest.writeString(backend_key);
		dest.writeString(personal_top_seller_name);
		dest.writeString(personal_top_seller_ticket_description);
		dest.writeValue(personal_top_seller_parameters);
		dest.writeString(personal_top_seller_parameters_hash);
		dest.writeValue(personal_top_seller_weight);

		// The ticket action is written with writeValue and can be null, matching the readValue
		// cast in the Parcel constructor.
		dest.writeValue(ticketAction);
	}

	/**
	 * Required by Parcelable so Android can rebuild top sellers and arrays of them, using the
	 * protected Parcel constructor.
	 */
	public static final Creator<BasePersonalTopSeller> CREATOR = new Creator<BasePersonalTopSeller>() {
		@Override
		public BasePersonalTopSeller createFromParcel(Parcel in) {
			return new BasePersonalTopSeller(in);
		}

		@Override
		public BasePersonalTopSeller[] newArray(int size) {
			return new BasePersonalTopSeller[size];
		}
	};

}
