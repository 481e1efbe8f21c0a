/*
 * Fetches the product list from the ticketing REST endpoint with a GET and turns the JSON array in
 * the reply into parent products, each holding child products, options, descriptors, a category
 * and credit info. request() starts the call. onResponseReceived walks each array element through
 * the private parsers, links each child back to its parent, appends the result to products and
 * then calls onRequestFinished. A reply that is not an array is read for a "message" and reported
 * through onRequestFailed. Any exception while parsing sets the status code to -4 so that
 * createMentzTicketingError later yields a PARSER error.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCreditProductInfo;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingDescriptor;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MentzTicketingListProductsRequest extends AbstractMentzTicketingRequest {

	/**
	 * Appended to by onResponseReceived and never cleared, so a second response on the same
	 * instance adds its products after the first.
	 */
	private final List<MentzTicketingParentProduct> products;
	
	public MentzTicketingListProductsRequest(final MentzTicketingRequestListener listener) {
		super();
		products = new ArrayList<>();
		this.listener = listener;
	}

	@Override
	public MentzTicketingError createMentzTicketingError() {
		// The branches are checked in order, so 401 becomes AUTHORIZATION before the 400–499 range
		// is tested. For example, 404 maps to SERVER_NOTAVAILABLE, while a code such as 500
		// matches no branch and stays UNKNOWN.
		MentzTicketingError result = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
				
		if (httpStatusCode == 401) {
			result = new MentzTicketingError(MentzTicketingError.ErrorType.AUTHORIZATION);
		}
		else if (httpStatusCode == -4) {
			// -4 is the code this class sets itself when parsing the reply throws.
			result = new MentzTicketingError(MentzTicketingError.ErrorType.PARSER);
		}
		else if (httpStatusCode == -2) {
			result = new MentzTicketingError(MentzTicketingError.ErrorType.NO_NETWORK);
		}
		else if ((httpStatusCode == -3) || ((httpStatusCode >= 400) && (httpStatusCode < 500))) {
			result = new MentzTicketingError(MentzTicketingError.ErrorType.SERVER_NOTAVAILABLE);
		}
		
		result.setProcess(MentzTicketingError.Process.LISTPRODUCTS);
		return result;
	}

	@Override
	protected String getLogTag() {
		return "MentzTicketingListProductsRequest";
	}

	/**
	 * Returns the same list instance that onResponseReceived fills, so callers see later
	 * additions.
	 */
	public List<MentzTicketingParentProduct> getProducts() {
		return products;
	}

	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/"
				+ AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/listproducts";
	}

	@Override
	public void request() {
		// null is passed for the request data; the GET has no body.
		super.requestGet(null);
	}

	@Override
	public void onAborted(HttpRequest httpReq) {
		// The return code comes from the aborted HttpRequest, so createMentzTicketingError can
		// classify the abort afterwards.
		httpStatusCode = httpReq.getReturnCode();
		MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);

		if (listener != null) {
			listener.onRequestFailed(this);
		}
	}

	/**
	 * Returns the first entry whose "name" is not "Default Category" (ignoring case), with "desc"
	 * as the optional description. It returns null for an empty array or when every entry is the
	 * default one. An entry without "name" throws, which the caller turns into a parser error.
	 */
	public MentzTicketingProductCategory parseProductCategory(final JsonArray catJson) {
		MentzTicketingProductCategory result = null;
		for (JsonElement entry : catJson) {
			JsonObject obj = entry.getAsJsonObject();
			if (!obj.get("name").getAsString().equalsIgnoreCase("Default Category")) {
				String description = null;
				if (obj.has("desc")) {
					description = obj.get("desc").getAsString();
				}
				result = new MentzTicketingProductCategory(obj.get("name").getAsString(), description);
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Flattens every key/value pair of every object into an option whose third argument is null.
	 * For example, [{"a":"x","b":"y"}] gives (a, x, null) and (b, y, null). Child products later
	 * look up their own values by these keys.
	 */
	private List<MentzTicketingConfigurableOption> parseParentProductConfigurableOptions(final JsonArray configurableOptionsJson) {
		List<MentzTicketingConfigurableOption> result = new ArrayList<>(configurableOptionsJson.size());
		for (JsonElement entry : configurableOptionsJson) {
			JsonObject obj = entry.getAsJsonObject();
			
			for (Map.Entry<String, JsonElement> entry2 : obj.entrySet()) {
				result.add(new MentzTicketingConfigurableOption(
						entry2.getKey(), entry2.getValue().getAsString(), null));
			}
		}
		
		return result;
	}
	
	/**
	 * Each object maps option names to objects holding "type" and "value". A "value" given as an
	 * array keeps all its items, and a scalar "value" becomes a one-item list. For example,
	 * {"age":{"type":"t","value":["1","2"]}} gives option age of type t with values [1, 2].
	 */
	private List<MentzTicketingCustomOption> parseCustomOptions(final JsonArray customOptionsJson) {
		List<MentzTicketingCustomOption> result = new ArrayList<>(customOptionsJson.size());
		for (JsonElement entry : customOptionsJson) {
			JsonObject obj = entry.getAsJsonObject();
						
			for (Map.Entry<String, JsonElement> entry2 : obj.entrySet()) {
				final String key = entry2.getKey();
				final JsonObject value = entry2.getValue().getAsJsonObject();
				
				List<String> val = new ArrayList<>();
				if (value.get("value").isJsonArray()) {
					for (JsonElement entry3 : value.get("value").getAsJsonArray()) {
						val.add(entry3.getAsString());
					}
				}
				else {
					val.add(value.get("value").getAsString());
				}
				result.add(new MentzTicketingCustomOption(key, value.get("type").getAsString(), val));
			}
		}
		
		return result;
	}

	/**
	 * Builds one child per array element. Every optional field falls back to null for strings and
	 * 0 for numbers when it is absent.
	 */
	private List<MentzTicketingChildProduct> parseChildProducts(final JsonArray childProductsJson, final List<MentzTicketingConfigurableOption> configurableOptions) {
		List<MentzTicketingChildProduct> result = new ArrayList<>(childProductsJson.size());

		for (JsonElement entry : childProductsJson) {
			JsonObject productJSON = entry.getAsJsonObject();

			// Keyed by the parent option key, so each key appears at most once per child.
			Map<String, MentzTicketingConfigurableOption> configOptions = new HashMap<>();
			// With no parent configurable options, the child gets an empty map rather than null.
			if (configurableOptions != null) {
				for (MentzTicketingConfigurableOption entry2 : configurableOptions) {
					if (productJSON.has(entry2.getKey())) {
						// The child's entry for a parent option key must be a JSON array. Item 0
						// becomes the option value and item 1 its third argument.
						final JsonArray entryJSON = productJSON.get(entry2.getKey()).getAsJsonArray();

						// An array with fewer than two items is skipped silently, leaving that
						// option out of the child's map.
						if (entryJSON.size() >= 2) {
							MentzTicketingConfigurableOption opt = new MentzTicketingConfigurableOption(
									entry2.getKey(), entryJSON.get(0).getAsString(), entryJSON.get(1).getAsString());
							configOptions.put(entry2.getKey(), opt);
						}
					}
				}
			}

			// Starts as an empty list, not null, so children without custom options still get a
			// usable list.
			List<MentzTicketingCustomOption> customOptionsOpt = new ArrayList<>();
			if (productJSON.has("custom_options_optional")) {
				customOptionsOpt = parseCustomOptions(productJSON.get("custom_options_optional").getAsJsonArray());
			}
			
			List<MentzTicketingCustomOption> customOptionsReq = new ArrayList<>();
			if (productJSON.has("custom_options_required")) {
				customOptionsReq = parseCustomOptions(productJSON.get("custom_options_required").getAsJsonArray());
			}

			String description = null;
			if (productJSON.has("description")) {
				description = productJSON.get("description").getAsString();
			}

			String shortDescription = null;
			if (productJSON.has("shortDescription")) {
				shortDescription = productJSON.get("shortDescription").getAsString();
			}

			String name = null;
			if (productJSON.has("name")) {
				name = productJSON.get("name").getAsString();
			}

			float price = 0.0f;
			if (productJSON.has("price")) {
				price = productJSON.get("price").getAsFloat();
			}

			String sku = null;
			if (productJSON.has("sku")) {
				sku = productJSON.get("sku").getAsString();
			}

			int validityMinutes = 0;
			if (productJSON.has("validityminutes")) {
				validityMinutes = productJSON.get("validityminutes").getAsInt();
			}

			int validityMinutesWeekend = 0;
			if (productJSON.has("validityminutesweekend")) {
				validityMinutesWeekend = productJSON.get("validityminutesweekend").getAsInt();
			}

			String fixedValidFrom = null;
			if (productJSON.has("fixedvalidfrom")) {
				fixedValidFrom = productJSON.get("fixedvalidfrom").getAsString();
			}

			// read but not passed on to the child product
			if (productJSON.has("fixedvalidto")) {
				productJSON.get("fixedvalidto").getAsString();
			}
			
			String fixedValidFromWeekend = null;			
			if (productJSON.has("fixedvalidfromweekend")) {
				fixedValidFromWeekend = productJSON.get("fixedvalidfromweekend").getAsString();
			}
			
			String taxClassId = null;
			if (productJSON.has("tax_class_id")) {
				taxClassId = productJSON.get("tax_class_id").getAsString();
			}
			
			int numCredits = 0;
			if (productJSON.has("numcredits")) {
				numCredits = productJSON.get("numcredits").getAsInt();
			}

			MentzTicketingChildProduct child = new MentzTicketingChildProduct(sku, name, shortDescription, description,
					price, customOptionsOpt, customOptionsReq, configOptions, fixedValidFrom,
					fixedValidFromWeekend, taxClassId, validityMinutes, validityMinutesWeekend, numCredits);
			
			result.add(child);
		}

		return result;
	}

	@Override
	public void onContentUpdate(HttpRequest httpReq) {

	}

	@Override
	public void onResponseReceived(HttpRequest httpReq) {
		// The base handler runs first, before this method reads httpStatusCode, logs it and parses
		// the body.
		super.onResponseReceived(httpReq);
		
		try {
			String json = httpReq.getResponseAsString();
			MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + json);
			
			JsonElement root = new JsonParser().parse(json);
			// Only an array body counts as a product list. Any other JSON shape falls through to
			// the error-message branch.
			if (root.isJsonArray()) {
				
				for (final JsonElement jsonEntry : root.getAsJsonArray()) {
					final JsonObject jsonObject = jsonEntry.getAsJsonObject();

					MentzTicketingProductCategory category = null;
					if (jsonObject.has("category")) {
						category = parseProductCategory(jsonObject.get("category").getAsJsonArray());
					}
					
					// Stays null when the parent has no "configurable_options". Both the
					// descriptor parser and the child parser receive this value.
					List<MentzTicketingConfigurableOption> configurableOptions = null;
					if (jsonObject.has("configurable_options")) {
						configurableOptions = parseParentProductConfigurableOptions(jsonObject.get("configurable_options").getAsJsonArray());
					}
										
					List<MentzTicketingCustomOption> customOptionsOpt = new ArrayList<>();
					if (jsonObject.has("custom_options_optional")) {
						customOptionsOpt = parseCustomOptions(jsonObject.get("custom_options_optional").getAsJsonArray());
					}
					
					List<MentzTicketingCustomOption> customOptionsReq = new ArrayList<>();
					if (jsonObject.has("custom_options_required")) {
						customOptionsReq = parseCustomOptions(jsonObject.get("custom_options_required").getAsJsonArray());
					}
					
					// Stays null unless at least one descriptor is found. It is keyed by the
					// configurable option that each descriptor concerns, so a later descriptor for
					// the same option replaces an earlier one.
					Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> descriptors = null;
					if (jsonObject.has("custom_attrs")) {
						final JsonArray customAttributes = jsonObject.get("custom_attrs").getAsJsonArray();
						for (final JsonElement element : customAttributes) {
							final JsonObject jsonElement = element.getAsJsonObject();
							for (final Map.Entry<String, JsonElement> entry : jsonElement.entrySet()) {
								// Only attribute keys beginning with "descriptor" are parsed. The
								// value is itself a JSON string, which parseDescriptor parses a
								// second time.
								if (entry.getKey().startsWith("descriptor")) {
									// Descriptors are matched against the required custom options
									// only, and these must already be parsed at this point.
									final MentzTicketingDescriptor descriptor = parseDescriptor(
											entry.getValue().getAsString(), configurableOptions, customOptionsReq);
									if (descriptors == null) {
										descriptors = new HashMap<>();
									}
									descriptors.put(descriptor.getConcernedConfigurableOption(), descriptor);
								}
							}
						}
					}
					
					// The child products are parsed with the parent's configurable options, so
					// their keys determine which fields each child reads.
					List<MentzTicketingChildProduct> childProducts = new ArrayList<>();
					if (jsonObject.has("child_products")) {
						childProducts = parseChildProducts(jsonObject.get("child_products").getAsJsonArray(), configurableOptions);
					}
											
					String description = null;
					if (jsonObject.has("description")) {
						description = jsonObject.get("description").getAsString();
					}

					String shortDescription = null;
					if (jsonObject.has("shortDescription")) {
						shortDescription = jsonObject.get("shortDescription").getAsString();
					}

					String name = null;
					if (jsonObject.has("name")) {
						name = jsonObject.get("name").getAsString();
					}

					float price = 0.0f;
					if (jsonObject.has("price")) {
						price = jsonObject.get("price").getAsFloat();
					}

					String sku = null;
					if (jsonObject.has("sku")) {
						sku = jsonObject.get("sku").getAsString();
					}
					
					int creditsToAdd = 0;
					if (jsonObject.has("creditsToAdd")) {
						creditsToAdd = jsonObject.get("creditsToAdd").getAsInt();
					}
					
					String buyCreditsWithSku = null;
					if (jsonObject.has("buyCreditsWithSku")) {
						buyCreditsWithSku = jsonObject.get("buyCreditsWithSku").getAsString();
					}
					
					String type = null;
					if (jsonObject.has("type")) {
						type = jsonObject.get("type").getAsString();
					}
					
					// A credit info object is created even when both fields are absent, giving
					// creditsToAdd 0 and a null SKU.
					MentzTicketingCreditProductInfo creditProductInfo = new MentzTicketingCreditProductInfo(creditsToAdd, buyCreditsWithSku);
							
					final MentzTicketingParentProduct product = new MentzTicketingParentProduct(sku, type, name, shortDescription, description,
							price, customOptionsOpt, customOptionsReq, configurableOptions, descriptors, category, childProducts, creditProductInfo);
					// The back-link can only be set after the parent exists, and the parent's
					// constructor already needs the child list.
					for (final MentzTicketingChildProduct entry : childProducts) {
						entry.setParentProduct(product);
					}
					products.add(product);
				}

				if (listener != null) {
					listener.onRequestFinished(this);
				}
				
				// Returning here skips the onRequestFailed call at the end of the method, which is
				// reached only for non-array bodies.
				return;
			}
			else {
				final JsonObject jsonObject = root.getAsJsonObject();
			
				if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull()) {
					// This keeps the server's message for the failure reported below. A missing or
					// JSON-null message leaves the field unchanged.
					mentzTicketingErrorMessage = jsonObject.get("message").getAsString();
				}
			}
		}
		catch (Exception e) {
			MDVLogger.w(getLogTag(), e.getMessage(), e);

			if (listener != null) {
				// Marks the failure as a parser error for createMentzTicketingError.
				httpStatusCode = -4;
				listener.onRequestFailed(this);
			}
			
			return;
		}

		if (listener != null) {
			listener.onRequestFailed(this);
		}
	}

	/**
	 * descriptorRaw is a JSON object. Its "header.indices" part gives column positions and its
	 * "header.labels" part gives option names. Its "values" array holds rows of ';'-separated
	 * columns. The result maps a key built from the custom option columns to the configurable
	 * option column.
	 */
	private MentzTicketingDescriptor parseDescriptor(final String descriptorRaw, final List<MentzTicketingConfigurableOption> configurableOptions, final List<MentzTicketingCustomOption> customOptions) {
		MentzTicketingDescriptor result = null;
		
		final JsonParser parser = new JsonParser();
		final JsonElement jsonElement = parser.parse(descriptorRaw);
		final JsonObject jsonObject = jsonElement.getAsJsonObject();
		final JsonObject header = jsonObject.get("header").getAsJsonObject();
		final JsonObject indices = header.get("indices").getAsJsonObject();
		// This is the index of the column that holds the configurable option's value in each row.
		final int concernedConfigurableOption = indices.get("configurable_option").getAsInt();
		
		final JsonArray customOptionsRaw = indices.get("custom_options").getAsJsonArray();
		final int[] mappingIndices = new int[customOptionsRaw.size()];
		int idx = 0;
		for (final JsonElement e : customOptionsRaw) {
			mappingIndices[idx] = e.getAsInt();
			++idx;
		}
		
		final JsonObject labels = header.get("labels").getAsJsonObject();
		// This stays null when no parent option has the labelled key.
		MentzTicketingConfigurableOption concernedConfigurableOptionLabel = null;
		for (final MentzTicketingConfigurableOption entry : configurableOptions) {
			if (entry.getKey().equals(labels.get("configurable_option").getAsString())) {
				concernedConfigurableOptionLabel = entry;
				break;
			}
		}
		
		final JsonArray customOptionsLabelsRaw = labels.get("custom_options").getAsJsonArray();
		// Labels that match no custom option are dropped, so this list can be shorter than
		// mappingIndices.
		List<MentzTicketingCustomOption> customOptionsLabels = new ArrayList<>(customOptionsLabelsRaw.size());
		for (final JsonElement e : customOptionsLabelsRaw) {
			for (final MentzTicketingCustomOption customOptionEntry : customOptions) {
				if (customOptionEntry.getName().equals(e.getAsString())) {
					customOptionsLabels.add(customOptionEntry);
					break;
				}
			}
		}
		
		// A LinkedHashMap keeps the rows in their given order. A repeated key keeps the value of
		// its last row.
		LinkedHashMap<String, String> values = new LinkedHashMap<>();
		for (final JsonElement e : jsonObject.get("values").getAsJsonArray()) {
			final String[] valuesRaw = e.getAsString().split(";");
			final StringBuilder key = new StringBuilder();
			
			// key is built from the custom option columns, value is the configurable option column
			for (int i = 0; i < mappingIndices.length; ++i) {
				if (i > 0) {
					key.append(";");
				}
				// Worked example: with configurable_option 2, custom_options [0,1] and the row
				// "A;B;C", the key is "A;B" and the value is "C". A column index beyond the row's
				// length throws.
				key.append(valuesRaw[mappingIndices[i]]);
			}
			values.put(key.toString(), valuesRaw[concernedConfigurableOption]);			
		}

		result = new MentzTicketingDescriptor(concernedConfigurableOptionLabel, customOptionsLabels, values);
		
		return result;
	}
}
