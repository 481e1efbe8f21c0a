/*
 * Turns the server's NextActionDto into an app model and carries it between components as a
 * Parcelable. fromDto copies the action and, when present, the three params strings. writeToParcel
 * and the Parcel constructor share one layout: the action string, a presence byte and, only if
 * that byte is 1, the service, ref and path strings.
 */
package de.rendavia.mticket.model.product.category_tree.app_models;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.product.dto.NextActionDto;

/**
 * What opening a product does: the action (PRODUCT_RENTERO, PRODUCT_EXTERNAL, ...) and, for an
 * external product, where it is.
 */
public class NextAction implements Parcelable {
    private String action;
    private Params params;

    public NextAction() {
    }

    public NextAction(String action, Params params) {
        this.action = action;
        this.params = params;
    }

    protected NextAction(Parcel in) {
        action = in.readString();
        // A byte of 1 means the three params strings follow in the order service, ref, path, as
        // writeToParcel writes them. Any other byte gives null params.
        params = in.readByte() == 1 ? new Params(in.readString(), in.readString(), in.readString()) : null;
    }

    public static NextAction fromDto(NextActionDto dto) {
        // A dto without params gives null params rather than a Params of null strings. A null dto
        // throws a NullPointerException.
        return new NextAction(dto.getAction(), dto.getParams() == null ? null
                : new Params(dto.getParams().getService(), dto.getParams().getRef(), dto.getParams().getPath()));
    }

    public String getAction() {
        return action;
    }

    public Params getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        // Params is not Parcelable, so its strings are written inline behind this flag byte.
        dest.writeByte((byte) (params == null ? 0 : 1));
        if (params != null) {
            dest.writeString(params.service);
            dest.writeString(params.ref);
            dest.writeString(params.path);
        }
    }

    public static final Creator<NextAction> CREATOR = new Creator<NextAction>() {
        @Override
        public NextAction createFromParcel(Parcel in) {
            return new NextAction(in);
        }

        @Override
        public NextAction[] newArray(int size) {
            return new NextAction[size];
        }
    };

    /**
     * The external service, reference and path of an external product.
     */
    public static class Params {
        private final String service;
        private final String ref;
        private final String path;

        public Params(String service, String ref, String path) {
            this.service = service;
            this.ref = ref;
            this.path = path;
        }

        public String getService() {
            return service;
        }

        public String getRef() {
            return ref;
        }

        public String getPath() {
            return path;
        }
    }
}
