package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.PresentableProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;

import java.util.List;

/**
 * Field handler of a product's form: fields are found by the product's identifier, so that
 * errors and corrections of sub products reach the sub product's fields.
 */
public class ProductFieldHandler extends FieldHandler
{
    private final PresentableProduct mProduct;

    public ProductFieldHandler(final Context context, final List<LayoutBlockView> layoutBlocks,
            final PresentableProduct product, final LayoutFieldManager.OnFieldValueChangedListener listener)
    {
        super(context, layoutBlocks, null);
        mProduct = product;
        initLayoutFieldViews();
        setOnFieldValueChangedListener(listener);
    }

    /**
     * For the fields of a sub product, which have no block views of their own.
     */
    public ProductFieldHandler(final Context context, final List<LayoutFieldManager> layoutFields,
            final BaseProduct product, final LayoutFieldManager.OnFieldValueChangedListener listener)
    {
        super(context, null, layoutFields);
        mProduct = product;
        initLayoutFieldViews();
        setOnFieldValueChangedListener(listener);
    }

    public PresentableProduct getProduct()
    {
        return mProduct;
    }

    /**
     * The product's identifier leads its field values, as the cart product names the product it
     * prices.
     */
    @Override
    public void putFieldValues(final JsonObject jsonObject, boolean ignoreLocalErrors, boolean forFavourites)
    {
        jsonObject.add("identifier", GsonUtils.getGson().toJsonTree(getProductIdentifier()));
        super.putFieldValues(jsonObject, ignoreLocalErrors, forFavourites);
    }

    @Override
    public ProductIdentifier getProductIdentifier()
    {
        return mProduct.getProductIdentifier();
    }

    @Override
    public boolean hasProduct()
    {
        return true;
    }
}
