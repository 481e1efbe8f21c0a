package de.rendavia.mticket.gson;

import de.rendavia.mobileservice.core.model.ValidatorDto;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Turns the validators of a field's content into the validators of its view type. A "required"
 * validator needs a value; every other validator checks the rules it sets: the pattern the value
 * must match, its minimum and maximum length, its minimum and maximum (dates of its format, or
 * numbers), and the other field of the block whose value it must repeat (e.g. a password
 * confirmation). An empty value passes these rules, as only "required" asks for one.
 */
public final class ValidatorDeserializer {

    static final String TYPE_REQUIRED = "required";

    private ValidatorDeserializer() {
    }

    public static List<Validator> createValidators(final ViewType viewType, final List<ValidatorDto> validators) {
        final List<Validator> result = new ArrayList<>();
        for (final ValidatorDto dto : validators) {
            if (TYPE_REQUIRED.equals(dto.getType())) {
                result.add(new RequiredValidator(viewType, dto.getMessage()));
            } else {
                result.add(new RuleValidator(viewType, dto));
            }
        }
        return result;
    }

    static final class RuleValidator extends Validator {

        private final ValidatorDto mRules;
        private final Pattern mPattern;

        RuleValidator(final ViewType viewType, final ValidatorDto rules) {
            super(viewType, rules.getMessage());
            mRules = rules;
            mPattern = rules.getPattern() == null ? null : Pattern.compile(rules.getPattern());
        }

        @Override
        public boolean isValid(final String value) {
            if (value == null || value.isEmpty()) {
                return true;
            }
            if (mPattern != null && !mPattern.matcher(value).matches()) {
                return false;
            }
            if (mRules.getMinLength() > 0 && value.length() < mRules.getMinLength()) {
                return false;
            }
            if (mRules.getMaxLength() > 0 && value.length() > mRules.getMaxLength()) {
                return false;
            }
            if (!isWithinBounds(value)) {
                return false;
            }
            return mRules.getField() == null || Objects.equals(value, VisibleIfDeserializer.findValue(getViewType(), mRules.getField()));
        }

        /**
         * With a format, the value and the bounds are dates of that format (e.g. "dd.MM.yyyy"),
         * otherwise numbers. A value that cannot be read fails; a bound that cannot be read is
         * left out.
         */
        private boolean isWithinBounds(final String value) {
            if (mRules.getMin() == null && mRules.getMax() == null) {
                return true;
            }
            final Comparable<Object> parsed = parse(value);
            if (parsed == null) {
                return false;
            }
            final Comparable<Object> min = parse(mRules.getMin());
            final Comparable<Object> max = parse(mRules.getMax());
            return (min == null || parsed.compareTo(min) >= 0) && (max == null || parsed.compareTo(max) <= 0);
        }

        @SuppressWarnings("unchecked")
        private Comparable<Object> parse(final String text) {
            if (text == null) {
                return null;
            }
            try {
                if (mRules.getFormat() != null) {
                    final SimpleDateFormat format = new SimpleDateFormat(mRules.getFormat(), Locale.getDefault());
                    format.setLenient(false);
                    return (Comparable<Object>) (Comparable<?>) format.parse(text.trim());
                }
                return (Comparable<Object>) (Comparable<?>) new BigDecimal(text.trim());
            } catch (ParseException | IllegalArgumentException e) {
                return null;
            }
        }
    }
}
