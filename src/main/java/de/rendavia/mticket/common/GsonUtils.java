/*
 * Builds a single Gson instance when the class loads, configured with the app's own adapters for
 * model types, and hands it out through getGson. Any type registered below is read or written by
 * its adapter instead of Gson's reflection. Two helpers treat a missing element and JSON null
 * alike, so adapter code can test input without separate null checks.
 */
package de.rendavia.mticket.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.gson.adapter.AppDeserializer;
import de.rendavia.mticket.gson.adapter.CategoryTreeDeserializer;
import de.rendavia.mticket.gson.adapter.CategoryTreeSerializer;
import de.rendavia.mticket.gson.adapter.CorrectionDeserializer;
import de.rendavia.mticket.gson.adapter.DateDeserializer;
import de.rendavia.mticket.gson.adapter.IntegerTypeAdapter;
import de.rendavia.mticket.gson.adapter.JsonValueMapTypeAdapter;
import de.rendavia.mticket.gson.adapter.PaymentInitParametersDeserializer;
import de.rendavia.mticket.gson.adapter.ProductEndpointResponseDeserializer;
import de.rendavia.mticket.gson.adapter.ProductIdentifierDeserializer;
import de.rendavia.mticket.gson.adapter.StorageResponseDeserializer;
import de.rendavia.mticket.gson.adapter.RenteroNodeDeserializer;
import de.rendavia.mticket.gson.adapter.TicketActionGsonAdapter;
import de.rendavia.mticket.gson.adapter.TicketHeaderContentDeserializer;
import de.rendavia.mticket.gson.adapter.TicketHeaderDeserializer;
import de.rendavia.mticket.gson.adapter.TreeNodeDeserializer;
import de.rendavia.mticket.model.JsonValueMap;
import de.rendavia.mticket.model.content.ChangeableIf;
import de.rendavia.mticket.model.content.ChangeableIfDeserializer;
import de.rendavia.mticket.model.payment.app.InitParameters;
import de.rendavia.mticket.model.payment.app.PaymentApp;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.rentero_models.RenteroNode;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.model.ticket.Header;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.request.product.ProductEndpointResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * {@link Gson} utilities.
 */
public class GsonUtils {

    /**
     * Type key for List<TreeNode>. Adapters registered under it apply only to this exact
     * parameterized type, so callers must pass this Type to fromJson or toJson to reach them; a
     * raw List does not.
     */
    public static Type treeListType = new TypeToken<List<TreeNode>>() {
    }.getType();

    /**
     * Integer.class covers only boxed Integer values; primitive int fields keep Gson's built-in
     * handling. The List<TreeNode> type gets both a deserializer and a serializer.
     * disableHtmlEscaping writes characters such as <, > and & literally instead of as unicode
     * escapes.
     */
    private static Gson sGson = new GsonBuilder()
            .registerTypeAdapter(JsonValueMap.class, new JsonValueMapTypeAdapter())
            .registerTypeAdapter(Integer.class, new IntegerTypeAdapter())
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Correction.class, new CorrectionDeserializer())
            .registerTypeAdapter(TicketHeaderContent.class, new TicketHeaderContentDeserializer())
            .registerTypeAdapter(ChangeableIf.class, new ChangeableIfDeserializer())
            .registerTypeAdapter(InitParameters.class, new PaymentInitParametersDeserializer())
            .registerTypeAdapter(PaymentApp.class, new AppDeserializer())
            .registerTypeAdapter(RenteroNode.class, new RenteroNodeDeserializer())
            .registerTypeAdapter(ProductEndpointResponse.class, new ProductEndpointResponseDeserializer())
            .registerTypeAdapter(treeListType, new CategoryTreeDeserializer())
            .registerTypeAdapter(TreeNode.class, new TreeNodeDeserializer())
            .registerTypeAdapter(treeListType, new CategoryTreeSerializer())
            .registerTypeAdapter(Header.class, new TicketHeaderDeserializer())
            .registerTypeAdapter(TicketAction.class, new TicketActionGsonAdapter())
            .registerTypeAdapter(StorageResponse.class, new StorageResponseDeserializer())
            .registerTypeAdapter(ProductIdentifier.class, new ProductIdentifierDeserializer())

            .disableHtmlEscaping()
            .create();

    /**
     * Returns the same shared instance on every call. A Gson instance can be used from several
     * threads at once.
     */
    public static Gson getGson() {
        return sGson;
    }

    /**
     * True both for a Java null and for a JsonNull, so an absent field and an explicit JSON null
     * are treated the same.
     */
    public static boolean isNull(JsonElement json) {
        return json == null || json.isJsonNull();
    }

    /**
     * Returns null for a missing element or JSON null. An array or primitive still reaches
     * getAsJsonObject, which throws IllegalStateException.
     */
    public static JsonObject asObjectOrNull(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        return json.getAsJsonObject();
    }
}
