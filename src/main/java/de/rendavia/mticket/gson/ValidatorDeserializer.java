package de.rendavia.mticket.gson;

import de.rendavia.mobileservice.core.model.ValidatorDto;
import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns the "validators" of a field's content into {@link Validator}s of that field. Each entry
 * names its rule in "type" and the text shown when the value breaks it in "message":
 * <ul>
 * <li>"required": a value with a visible character</li>
 * <li>"regex": the whole value matches "pattern"</li>
 * <li>"length": the value has min_length to max_length characters (0: no bound)</li>
 * <li>"equal_to_field": the value equals that of the field named "field" in the same request block</li>
 * </ul>
 * An empty value passes every rule but "required", which decides on its own whether a value is
 * needed. Entries of any other type are skipped.
 */
public final class ValidatorDeserializer {

    public static final String TYPE_REQUIRED = "required";
    public static final String TYPE_REGEX = "regex";
    public static final String TYPE_LENGTH = "length";
    public static final String TYPE_EQUAL_TO_FIELD = "equal_to_field";

    private ValidatorDeserializer() {
    }

    public static List<Validator> createValidators(final ViewType viewType, final List<ValidatorDto> validators) {
        final List<Validator> result = new ArrayList<>();
        for (final ValidatorDto dto : validators) {
            final Validator validator = createValidator(viewType, dto);
            if (validator != null) {
                result.add(validator);
            }
        }
        return result;
    }

    private static Validator createValidator(final ViewType viewType, final ValidatorDto dto) {
        if (dto == null || dto.getType() == null) {
            return null;
        }
        final String message = dto.getMessage();
        switch (dto.getType()) {
            case TYPE_REQUIRED:
                return new RequiredValidator(viewType, message);
            case TYPE_REGEX:
                if (dto.getPattern() == null) {
                    return null;
                }
                final Pattern pattern = Pattern.compile(dto.getPattern());
                return new Validator(viewType, message) {
                    @Override
                    public boolean isValid(String value) {
                        return isEmpty(value) || pattern.matcher(value).matches();
                    }
                };
            case TYPE_LENGTH:
                final int min = dto.getMinLength();
                final int max = dto.getMaxLength();
                return new Validator(viewType, message) {
                    @Override
                    public boolean isValid(String value) {
                        return isEmpty(value)
                                || (value.length() >= min && (max <= 0 || value.length() <= max));
                    }
                };
            case TYPE_EQUAL_TO_FIELD:
                final String field = dto.getField();
                return new Validator(viewType, message) {
                    @Override
                    public boolean isValid(String value) {
                        if (isEmpty(value)) {
                            return true;
                        }
                        final LayoutFieldManager other = findField(getViewType(), field);
                        return other == null || other.getViewType() == null
                                || value.equals(other.getViewType().getValue());
                    }
                };
            default:
                return null;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The field of that name in the request block of the given field, or null while the field is
     * not yet in a field handler or there is none of that name.
     */
    static LayoutFieldManager findField(final ViewType viewType, final String fieldName) {
        final FieldHandler handler = viewType.getContainerFieldHandler();
        if (handler == null || fieldName == null) {
            return null;
        }
        return handler.findField(new LayoutFieldIdentification() {
            @Override
            public ProductIdentifier getProductIdentifier() {
                return viewType.getProductIdentifier();
            }

            @Override
            public String getRequestBlock() {
                return viewType.getModel().getRequestBlock();
            }

            @Override
            public String getFieldName() {
                return fieldName;
            }
        });
    }
}
