/*
 * Implements the named functions that data-loader formulas call, covering random values, null and
 * blank handling, type conversion, date arithmetic, rounding, string editing, matching and range
 * checks. Most functions that take a value pass it through the private forEach helper, so a
 * collection or array argument is processed element by element and comes back as a list, while a
 * single value yields a single result. Varargs functions first pass their arguments through
 * arrayToList, which flattens one level of nesting, so f(1, [2, 3]) sees 1, 2 and 3. Text handling
 * goes through toStringValue, which unwraps FormulaValue and joins collections with semicolons,
 * and numeric handling goes through TypeUtils. The instance holds only fixed lookup maps, plus a
 * static random generator that all instances share.
 */
package com.raldefen.dataloader.common.internal;

import com.raldefen.common.core.generator.RaldefenGenerator;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaException;
import com.raldefen.dataloader.common.formula.FormulaValue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Precision;

public class FormulaFunctionsImpl {
	/**
	 * Unit codes accepted by age. Keys are case-sensitive, so "m" means minutes while "M" means
	 * months.
	 */
	private final String TEMPORAL_MILLIS = "ms";
	private final String TEMPORAL_SECONDS = "s";
	private final String TEMPORAL_MINUTES = "m";
	private final String TEMPORAL_HOURS = "h";
	private final String TEMPORAL_DAYS = "d";
	private final String TEMPORAL_WEEKS = "w";
	private final String TEMPORAL_MONTHS = "M";
	private final String TEMPORAL_YEARS = "y";

	/**
	 * Rounding mode names accepted by round(value, precision, mode). A formula must pass the exact
	 * text of a key.
	 */
	private final String ROUNDING_MODE_FLOOR = "floor";
	private final String ROUNDING_MODE_CELING = "celing";
	private final String ROUNDING_MODE_HALF_DOWN = "half_down";
	private final String ROUNDING_MODE_HALF_EVEN = "half_even";
	private final String ROUNDING_MODE_DOWN = "down";
	private final String ROUNDING_MODE_HALF_UP = "half_up";
	private final String ROUNDING_MODE_UP = "up";

	/**
	 * Maps each rounding mode name to the legacy BigDecimal int constant that Precision.round
	 * takes as its rounding method. Lookups use String equality, so names match exactly and
	 * case-sensitively.
	 */
	private final Map<String, Integer> roundingModes = Dtils.mapOf(
            ROUNDING_MODE_UP, java.math.BigDecimal.ROUND_UP,
            ROUNDING_MODE_DOWN, java.math.BigDecimal.ROUND_DOWN,
            ROUNDING_MODE_HALF_UP, java.math.BigDecimal.ROUND_HALF_UP,
            ROUNDING_MODE_HALF_EVEN, java.math.BigDecimal.ROUND_HALF_EVEN,
            ROUNDING_MODE_HALF_DOWN, java.math.BigDecimal.ROUND_HALF_DOWN,
            ROUNDING_MODE_CELING, java.math.BigDecimal.ROUND_CEILING,
            ROUNDING_MODE_FLOOR, java.math.BigDecimal.ROUND_FLOOR);

	/**
	 * Maps unit codes to ChronoUnit values for age. getTemporalUnit rejects any key that is not
	 * present here.
	 */
	private final Map<String, TemporalUnit> temporalUnits = Dtils.mapOf(
            TEMPORAL_YEARS, ChronoUnit.YEARS,
            TEMPORAL_MONTHS, ChronoUnit.MONTHS,
            TEMPORAL_WEEKS, ChronoUnit.WEEKS,
            TEMPORAL_DAYS, ChronoUnit.DAYS,
            TEMPORAL_HOURS, ChronoUnit.HOURS,
            TEMPORAL_MINUTES, ChronoUnit.MINUTES,
            TEMPORAL_SECONDS, ChronoUnit.SECONDS,
            TEMPORAL_MILLIS, ChronoUnit.MILLIS);

	/**
	 * Static, so every instance draws from the same random source held by
	 * RaldefenGenerator.INSTANCE.
	 */
	private static RaldefenGenerator generator = RaldefenGenerator.INSTANCE;

	public boolean random_boolean() {
		return generator.getRandomGenerator().randomBoolean();
	}

	public int random_integer() {
		// Delegates with 0 and Integer.MAX_VALUE as the bounds.
		return random_integer(0, Integer.MAX_VALUE);
	}

	public int random_integer(final int from, final int end) {
		return generator.getRandomGenerator().randomInt(from, end);
	}

	/**
	 * Returns either the given value or null, chosen by a single random_boolean call.
	 */
	public <T> T random_null(T value) {
		return random_boolean() ? value : null;
	}

	/**
	 * Arguments are not flattened, so each vararg is one candidate. A call with a single List
	 * argument resolves at compile time to the List overload below, which picks among that list's
	 * elements.
	 */
	public <T> T random_value(T... values) {
		if (values == null || values.length == 0) {
			return null;
		}

		// values[index] is valid only while randomInt keeps its result below the upper bound
		// passed here as the length.
		int index = random_integer(0, values.length);

		return values[index];
	}

	public <T> T random_value(List<T> values) {
		if (values == null || values.size() == 0) {
			return null;
		}

		int index = random_integer(0, values.size());

		return values.get(index);
	}

	/**
	 * Case-sensitive check. A value that already ends with the suffix comes back unchanged;
	 * otherwise the suffix is appended to its string form, so "file" with ".csv" gives "file.csv"
	 * while "a.csv" stays "a.csv". A null value or a null suffix yields null.
	 */
	public Object ensure_suffix_sc(final Object value, final Object suffix) {
		if (value == null || suffix == null) {
			return null;
		}
		return forEach(value, eachValue -> {
			String valueStr = toStringValue(eachValue);
			String suffixString = toStringValue(suffix);

			if (valueStr.endsWith(suffixString)) {
				return eachValue;
			}
			return valueStr + suffixString;
		});
	}

	/**
	 * The suffix test ignores case, but a matching input is kept as it was, so "DATA.CSV" with
	 * ".csv" stays "DATA.CSV". On a miss the suffix is appended in its given case.
	 */
	public Object ensure_suffix(final Object value, final Object suffix) {
		if (value == null || suffix == null) {
			return null;
		}
		return forEach(value, eachValue -> {
			String suffixStr = toStringValue(suffix);
			String valueStr = toStringValue(eachValue);
			if (valueStr.toLowerCase().endsWith(suffixStr.toLowerCase())) {
				return eachValue;
			}
			return valueStr + suffixStr;
		});
	}

	/**
	 * Case-sensitive prefix check. A value that already starts with the prefix is returned
	 * unchanged; otherwise the prefix is prepended.
	 */
	public Object ensure_prefix_sc(final Object value, final Object prefix) {
		if (value == null || prefix == null) {
			return null;
		}
		return forEach(value, eachValue -> {
			String prefixStr = toStringValue(prefix);
			String valueStr = toStringValue(eachValue);
			if (valueStr.startsWith(prefixStr)) {
				return eachValue;
			}
			return prefix + valueStr;
		});
	}

	/**
	 * Both sides are lowercased only for the test. On a miss the prefix is prepended in its given
	 * case, so "abc" with "X-" gives "X-abc", while "x-abc" stays as it is.
	 */
	public Object ensure_prefix(final Object value, final Object prefix) {
		if (value == null || prefix == null) {
			return null;
		}
		return forEach(value, eachValue -> {
			String prefixString = toStringValue(prefix).toLowerCase();
			String valueStr = toStringValue(eachValue);

			if (valueStr.toLowerCase().startsWith(prefixString)) {
				return eachValue;
			}
			return prefix + valueStr;
		});
	}

	/**
	 * Non-null, non-zero values come back converted through to_double, so 7 becomes 7.0. Zero and
	 * null both become null.
	 */
	public Object null_if_zero(final Object value) {
		return forEach(value, eachValue -> {
			if (eachValue != null && !(toDoubleValue(eachValue) == 0d)) {
				return to_double(eachValue);
			}
			return null;
		});
	}

	/**
	 * Applies Dtils.isBlank to each element and turns the blank ones into null, leaving the others
	 * untouched.
	 */
	public Object null_if_blank(final Object value) {
		return forEach(value, eachValue -> Dtils.isBlank(eachValue) ? null : eachValue);
	}

	/**
	 * Blank values become null, and so does the literal text null in any case after trimming, so "
	 * NULL " maps to null while "nullable" is kept.
	 */
	public Object null_if_null_string(final Object value) {
		return forEach(value, eachValue -> {
			if (!Dtils.isBlank(eachValue) && !toStringValue(eachValue).trim().equalsIgnoreCase("null")) {
				return eachValue;
			}
			return null;
		});
	}

	/**
	 * Flattens its arguments, skips nulls and averages the rest, so avg(1, null, [2, 3]) sums 6
	 * over 3 counted values and returns 2.0. Nulls add nothing to the divisor.
	 */
	public <T> Double avg(T... values) {
		if (values == null || values.length == 0) {
			return null;
		}

		double sumValue = 0;
		int numValues = 0;

		List<Object> newValues = arrayToList(values);
		for (Object value : newValues) {
			if (value == null) {
				continue;
			}
			sumValue = sumValue + TypeUtils.toDouble(value);
			numValues++;
		}

		return (sumValue / numValues);
	}

	public ZonedDateTime now() {
		// Uses the system default zone and clock.
		return ZonedDateTime.now();
	}

	public LocalDate today() {
		return LocalDate.now();
	}

	public LocalDate to_date(final int year, final int month, final int day) {
		return TypeUtils.toDate(year, month, day);
	}

	public ZonedDateTime to_datetime(final int year, final int month, final int day, final int hour, final int minute,
			final int second) {
		return TypeUtils.toDateTime(year, month, day, hour, minute, second);
	}

	public ZonedDateTime to_datetime(final int year, final int month, final int day) {
		return TypeUtils.toDateTime(year, month, day);
	}

	/**
	 * Adds one item to an accumulator, with the operation chosen by the accumulator's type. Date
	 * types take the addend's text form, numbers are summed as doubles, lists and sets get the
	 * item appended in place, other collections are replaced by a list copy first, and anything
	 * else is concatenated as a string. A null accumulator takes the addend itself, which is how
	 * the public overload seeds its fold.
	 */
	private Object add(Object value, final Object toAdd) {
		if (value == null) {
			return toAdd;
		}
		if (value instanceof ZonedDateTime) {
			value = Dtils.add((ZonedDateTime) value, toStringValue(toAdd));
		} else if (value instanceof LocalDate) {
			value = Dtils.add((LocalDate) value, toStringValue(toAdd));
		} else if (value instanceof Number) {
			// A numeric sum always becomes a Double, so 2 plus 3 gives 5.0.
			value = toDoubleValue(value) + toDoubleValue(toAdd);
		} else if (value instanceof List) {
			((List<Object>) value).add(toAdd);
		} else if (value instanceof Set) {
			((Set<Object>) value).add(toAdd);
		} else if (value instanceof Collection) {
			// The appended item lands in the list returned by Dtils.listOf, not in the original
			// collection.
			value = Dtils.listOf((Collection<Object>) value);
			((List<Object>) value).add(toAdd);
		} else {
			// The fallback concatenates the string forms of both values.
			value = toStringValue(value) + (toStringValue(toAdd));
		}
		return value;
	}

	/**
	 * Folds each flattened addend into value from left to right through the private add, so
	 * add(null, 1, 2) is seeded with 1 and then sums to 3.0. Because lists and sets are appended
	 * in place, a list passed as value is itself changed and then returned.
	 */
	public Object add(Object value, Object... toAdds) {
		// Returns null only when there is nothing at all to add. A null value with addends still
		// proceeds to the fold.
		if (value == null && (toAdds == null || toAdds.length == 0)) {
			return value;
		}

		List<Object> toAddList = arrayToList(toAdds);

		for (Object toAdd : toAddList) {
			value = add(value, toAdd);
		}
		return value;
	}

	/**
	 * Counts the whole units between two dates with ChronoUnit.between, which truncates partial
	 * units and is negative when dateAfter is earlier. Non-Temporal inputs are first converted
	 * through to_datetime, and any null argument gives null. With unit "d", a moment 3 days and 5
	 * hours earlier counts as 3.
	 */
	public Long age(final Object dateBefore, final Object dateAfter, final Object ageUnit) {

		if (dateBefore == null || dateAfter == null || ageUnit == null) {
			return null;
		}

		Object firstDate = dateBefore;
		Object secondDate = dateAfter;

		if (!(firstDate instanceof Temporal)) {
			firstDate = (Temporal) to_datetime(firstDate);
		}

		if (!(secondDate instanceof Temporal)) {
			secondDate = (Temporal) to_datetime(secondDate);
		}

		// Throws FormulaException for any unit code that is not in temporalUnits.
		TemporalUnit chronoUnit = getTemporalUnit(ageUnit);

		return chronoUnit.between((Temporal) firstDate, (Temporal) secondDate);
	}

	/**
	 * Looks up the exact key, so unit codes are case-sensitive and must be given as strings.
	 */
	private TemporalUnit getTemporalUnit(Object ageUnit) {
		TemporalUnit chronoUnit = temporalUnits.get(ageUnit);

		if (chronoUnit == null) {
			throw new FormulaException("Invalid temporal unit " + ageUnit);
		}

		return chronoUnit;
	}

	/**
	 * Counts whole days up to the current moment.
	 */
	public Long age(Object dateBefore) {
		return age(dateBefore, now(), TEMPORAL_DAYS);
	}

	public Long age(Object dateBefore, Object ageUnit) {
		return age(dateBefore, now(), ageUnit);
	}

	public long now_millis() {
		return System.currentTimeMillis();
	}

	public Object to_boolean(final Object value) {
		return forEach(value, eachValue -> TypeUtils.toBoolean(eachValue));
	}

	public Object to_string(final Object value) {
		return forEach(value, eachValue -> TypeUtils.toString(eachValue));
	}

	/**
	 * Converts every element with the same format and timezone.
	 */
	public Object to_string(final Object value, final Object format, final String timezone) {
		return forEach(value, eachValue -> TypeUtils.toString(eachValue, toStringValue(format), timezone));
	}

	public Object to_double(final Object value) {
		return forEach(value, eachValue -> TypeUtils.toDouble(eachValue));
	}

	/**
	 * The format arguments are flattened and turned into strings before they reach TypeUtils.
	 */
	public Object to_double(final Object value, final Object... formats) {
		return forEach(value, eachValue -> TypeUtils.toDouble(eachValue, toStringList(formats)));
	}

	public Object to_integer(final Object value) {
		return forEach(value, eachValue -> TypeUtils.toInteger(eachValue));
	}

	public Object to_integer(final Object value, final Object... formats) {
		return forEach(value, eachValue -> TypeUtils.toInteger(eachValue, toStringList(formats)));
	}

	public Object to_long(final Object value) {
		return forEach(value, eachValue -> TypeUtils.toLong(eachValue));
	}

	public Object to_long(final Object value, final Object... formats) {
		return forEach(value, eachValue -> TypeUtils.toLong(eachValue, toStringList(formats)));
	}

	public Object to_datetime(final Object value) {
		return forEach(value, eachValue -> TypeUtils.toDateTime(eachValue));
	}

	public Object to_datetime(final Object value, final String formats) {
		return forEach(value, eachValue -> TypeUtils.toDateTime(eachValue, toStringList(formats)));
	}

	public Object to_datetime(final Object value, final String formats, final String timezone) {
		return forEach(value,
				eachValue -> TypeUtils.toDateTime(eachValue, toStringList(formats), timezone));
	}

	/**
	 * Converts each element to a date-time and moves it to the named zone, keeping the same
	 * instant. ZoneId.of throws for an unknown zone ID.
	 */
	public Object to_timezone(final Object value, final String timezone) {
		return forEach(value,
				eachValue -> TypeUtils.toDateTime(eachValue).withZoneSameInstant(ZoneId.of(timezone)));
	}

	public Object to_date(final Object value) {
		return forEach(value, eachValue -> TypeUtils.toDate(eachValue));
	}

	public Object to_date(final Object value, final Object... formats) {
		return forEach(value, eachValue -> TypeUtils.toDate(eachValue, toStringList(formats)));
	}

	/**
	 * Works on the flattened arguments, so first([a, b], c) returns a.
	 */
	public <T> T first(T... values) {
		if (values == null || values.length == 0) {
			return null;
		}
		return (T) arrayToList(values).get(0);
	}

	/**
	 * Works on the flattened arguments, so last(a, [b, c]) returns c.
	 */
	public <T> T last(T... values) {
		if (values == null || values.length == 0) {
			return null;
		}
		List<Object> list = arrayToList(values);
		return (T) list.get(list.size() - 1);
	}

	/**
	 * Defaults to two decimal places with half-up rounding, so 3.14159 becomes 3.14.
	 */
	public Object round(final Object input) {
		return round(input, 2);

	}

	public Object round(final Object input, final int precision) {
		return round(input, precision, ROUNDING_MODE_HALF_UP);

	}

	/**
	 * Rounds each element through Precision.round, using the int mode found by name in
	 * roundingModes. A null value gives null.
	 */
	public Object round(final Object value, final int precision, final String roundingMode) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> Precision.round(toDoubleValue(eachValue), precision,
				roundingModes.get(roundingMode)));
	}

	/**
	 * Arguments are flattened, so a null inside a nested list is skipped as well. Returns null
	 * when no value is non-null.
	 */
	public <T> T first_not_null(T... values) {
		if (values == null) {
			return null;
		}

		for (Object value : arrayToList(values)) {
			if (value != null) {
				return (T) value;
			}
		}
		return null;
	}

	/**
	 * Same scan as first_not_null, but it skips every value for which is_blank holds.
	 */
	public <T> Object first_not_blank(T... values) {
		if (values == null) {
			return null;
		}

		for (Object value : arrayToList(values)) {
			if (!is_blank(value)) {
				return value;
			}
		}
		return null;
	}

	public Object abs(final Object value) {
		if (value == null) {
			return null;
		}

		// Each element becomes a non-negative double.
		return forEach(value, eachValue -> Math.abs(toDoubleValue(eachValue)));
	}

	/**
	 * Starts at Double.MAX_VALUE so that the first value replaces it. Every flattened argument is
	 * converted to double, so min(4, [2, 9]) returns 2.0.
	 */
	public Double min(final Object... values) {
		if (Dtils.isBlank(values)) {
			return null;
		}

		Double min = Double.MAX_VALUE;
		for (Object value : arrayToList(values)) {
			min = Math.min(min, toDoubleValue(value));
		}
		return min;
	}

	public Double max(final Object... values) {

		if (Dtils.isBlank(values)) {
			return null;
		}

		// -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE is the smallest
		// positive double, so it would exceed every negative input.
		Double max = -Double.MAX_VALUE;
		for (Object value : arrayToList(values)) {
			max = Math.max(max, toDoubleValue(value));
		}
		return max;
	}

	public boolean is_blank(final Object value) {
		return Dtils.isBlank(value);
	}

	/**
	 * Counts the elements of a collection or the entries of a map. Anything else returns the
	 * length of its string form, which for an array is the semicolon-joined text from
	 * toStringValue.
	 */
	public Integer size(final Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof Collection) {
			return ((Collection) value).size();
		}
		if (value instanceof Map) {
			return ((Map) value).size();
		}
		return toStringValue(value).length();
	}

	public Object truncate(final Object value, final int maxWidth) {
		if (value == null) {
			return null;
		}

		// StringUtils.truncate cuts each string to at most maxWidth characters without adding a
		// marker.
		return forEach(value, eachValue -> StringUtils.truncate(toStringValue(eachValue), maxWidth));
	}

	public boolean contains_whitespace(final Object input) {
		return StringUtils.containsWhitespace(toStringValue(input));
	}

	public boolean contains_sc(final Object input, final Object stringToCheckFor) {
		return StringUtils.contains(toStringValue(input), toStringValue(stringToCheckFor));
	}

	/**
	 * Case-insensitive substring test on the string forms of both arguments.
	 */
	public boolean contains(final Object input, final Object stringToCheckFor) {
		return StringUtils.containsIgnoreCase(toStringValue(input), toStringValue(stringToCheckFor));
	}

	public Object lower_case(final Object value) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> StringUtils.lowerCase(toStringValue(eachValue)));
	}

	public Object upper_case(final Object value) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> StringUtils.upperCase(toStringValue(eachValue)));
	}

	public Object capital_case(final Object value) {
		if (value == null) {
			return null;
		}

		// Uppercases only the first character and leaves the rest as they are.
		return forEach(value, eachValue -> StringUtils.capitalize(toStringValue(eachValue)));
	}

	public Object substring(final Object value, final int start, final int end) {
		if (value == null) {
			return null;
		}

		// StringUtils.substring accepts negative indexes counted from the end and clamps indexes
		// that are out of range.
		return forEach(value, eachValue -> StringUtils.substring(toStringValue(eachValue), start, end));
	}

	public Object substring(final Object value, final int start) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> StringUtils.substring(toStringValue(eachValue), start));
	}

	public Object substring_after(final Object value, final Object separator) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.substringAfter(toStringValue(eachValue), toStringValue(separator)));
	}

	public Object substring_after_last(final Object value, final Object separator) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.substringAfterLast(toStringValue(eachValue), toStringValue(separator)));
	}

	public Object substring_before(final Object value, final Object separator) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.substringBefore(toStringValue(eachValue), toStringValue(separator)));
	}

	public Object substring_before_last(final Object value, final Object separator) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.substringBeforeLast(toStringValue(eachValue), toStringValue(separator)));
	}

	public Object substring_between(final Object value, final Object tag) {
		if (value == null) {
			return null;
		}

		// Returns the text between the first two occurrences of tag, or null when there is no such
		// pair.
		return forEach(value,
				eachValue -> StringUtils.substringBetween(toStringValue(eachValue), toStringValue(tag)));
	}

	public Object substring_between(final Object value, final Object begin, final Object end) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.substringBetween(toStringValue(eachValue), toStringValue(begin), toStringValue(end)));
	}

	/**
	 * Collects every substring between the begin and end markers, so "[a][b]" with "[" and "]"
	 * gives [a, b]. Null inputs or no match give an empty list. A list made by Arrays.asList is
	 * fixed-size.
	 */
	public List<String> substrings_between(final Object value, final Object begin, final Object end) {
		if (value == null || begin == null || end == null) {
			return new ArrayList<>();
		}

		String[] parts = StringUtils.substringsBetween(toStringValue(value), toStringValue(begin), toStringValue(end));
		// StringUtils.substringsBetween returns null when nothing matches, so that case is turned
		// into an empty list.
		return parts == null ? new ArrayList<>() : Arrays.asList(parts);
	}

	/**
	 * Shortens the text with the default "..." marker. Commons-lang throws
	 * IllegalArgumentException when maxWidth is below 4.
	 */
	public Object abbreviate(final Object value, final int maxWidth) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> StringUtils.abbreviate(toStringValue(eachValue), maxWidth));
	}

	public Object abbreviate(final Object value, final Object abbrevMarker, final int maxWidth) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.abbreviate(toStringValue(eachValue), toStringValue(abbrevMarker), maxWidth));
	}

	public Object abbreviate(final Object value, final int offset, final int maxWidth) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> StringUtils.abbreviate(toStringValue(eachValue), offset, maxWidth));
	}

	public Object chop(final Object value) {
		return chop(value, 1);
	}

	/**
	 * Applies StringUtils.chop size times. Each pass removes the last character, or a trailing
	 * \r\n as one step, so "abcd" with size 2 gives "ab". A size of zero or less returns the text
	 * unchanged.
	 */
	public Object chop(final Object value, final int size) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> {
			String returnValue = toStringValue(eachValue);
			for (int i = 0; i < size; i++) {
				returnValue = StringUtils.chop(returnValue);
			}
			return returnValue;
		});
	}

	public Object remove_suffix_sc(final Object value, final Object remove) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.removeEnd(toStringValue(eachValue), toStringValue(remove)));
	}

	/**
	 * Removes the suffix only where it is present, ignoring case, so "report.CSV" minus ".csv"
	 * gives "report".
	 */
	public Object remove_suffix(final Object value, final Object remove) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.removeEndIgnoreCase(toStringValue(eachValue), toStringValue(remove)));
	}

	public Object remove_prefix_sc(final Object value, final Object remove) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.removeStart(toStringValue(eachValue), toStringValue(remove)));
	}

	/**
	 * Removes the prefix only where it is present, ignoring case.
	 */
	public Object remove_prefix(final Object value, final Object remove) {
		if (value == null) {
			return null;
		}

		return forEach(value,
				eachValue -> StringUtils.removeStartIgnoreCase(toStringValue(eachValue), toStringValue(remove)));
	}

	public Object remove_whitespace(final Object value) {
		if (value == null) {
			return null;
		}

		return forEach(value, eachValue -> StringUtils.deleteWhitespace(toStringValue(eachValue)));
	}

	public Object extract_digits(final Object value) {
		if (value == null) {
			return null;
		}

		// Keeps only the digit characters, so "a1b2" gives "12".
		return forEach(value, eachValue -> StringUtils.getDigits(toStringValue(eachValue)));
	}

	public <T> String join(final T... args) {
		// Flattens the arguments and concatenates their string forms with no separator.
		return StringUtils.join(toStringArray(args));

	}

	public <T> String join_with(final Object separator, T... args) {
		// Flattens the arguments and joins their string forms with the separator's string form
		// between them.
		return StringUtils.joinWith(toStringValue(separator), toStringArray(args));

	}

	public String left(final Object str, final int len) {
		return StringUtils.left(toStringValue(str), len);
	}

	public String right(final Object str, final int len) {
		return StringUtils.right(toStringValue(str), len);
	}

	public String left_pad(final Object str, final int len) {
		// Pads on the left with spaces up to len characters. Longer text is left as it is.
		return StringUtils.leftPad(toStringValue(str), len);
	}

	public String left_pad(final Object str, int size, final Object padChar) {
		return StringUtils.leftPad(toStringValue(str), size, toStringValue(padChar));
	}

	public String right_pad(final Object str, final int len) {
		return StringUtils.rightPad(toStringValue(str), len);
	}

	public String right_pad(final Object str, int size, final Object padChar) {
		return StringUtils.rightPad(toStringValue(str), size, toStringValue(padChar));
	}

	public String normalize_whitespace(final Object str) {
		// Trims the ends and collapses each inner run of whitespace to a single space.
		return StringUtils.normalizeSpace(toStringValue(str));
	}

	/**
	 * Splits on any one of the characters in str and treats a run of separators as one, so
	 * "a,b;;c" with ",;" gives [a, b, c]. The result is fixed-size.
	 */
	public List<String> split(final Object input, final Object str) {
		return Arrays.asList(StringUtils.split(toStringValue(input), toStringValue(str)));
	}

	/**
	 * Splits on whitespace and copies the parts into a mutable list through arrayToList. A null
	 * input gives null.
	 */
	public List<Object> split(final Object input) {
		if (input == null) {
			return null;
		}
		return arrayToList(StringUtils.split(toStringValue(input)));
	}

	public String trim(final Object value) {
		if (value == null) {
			return null;
		}
		return StringUtils.trim(toStringValue(value));
	}

	public Double floor(final Object value) {
		if (value == null) {
			return null;
		}
		return Math.floor(toDoubleValue(value));
	}

	public Double ceil(final Object value) {
		if (value == null) {
			return null;
		}
		return Math.ceil(toDoubleValue(value));
	}

	public Object center(final Object value, final int size) {
		// Pads both sides with spaces to reach size characters.
		return StringUtils.center(toStringValue(value), size);
	}

	public Object center(final Object value, final int size, final Object pad) {
		return StringUtils.center(toStringValue(value), size, toStringValue(pad));
	}

	public int compare_sc(final Object value, final Object otherValue) {
		return TypeUtils.compare(value, otherValue);
	}

	public int compare(final Object value, final Object otherValue) {
		return TypeUtils.compare(value, otherValue);
	}

	/**
	 * Returns inValue whenever is_blank holds for value.
	 */
	public <T> T default_if_blank(final T value, final T inValue) {
		return is_blank(value) ? inValue : value;
	}

	/**
	 * Returns the rest of the second string from the first position where the two differ, so
	 * "abcde" and "abxyz" give "xyz".
	 */
	public Object difference(final Object value, final Object otherValue) {
		return StringUtils.difference(toStringValue(value), toStringValue(otherValue));
	}

	public boolean ends_with_sc(final Object value, final Object otherValue) {
		return StringUtils.endsWith(toStringValue(value), toStringValue(otherValue));
	}

	public boolean ends_with(final Object value, final Object otherValue) {
		return StringUtils.endsWithIgnoreCase(toStringValue(value), toStringValue(otherValue));
	}

	public boolean starts_with_sc(final Object value, final Object otherValue) {
		return StringUtils.startsWith(toStringValue(value), toStringValue(otherValue));
	}

	public boolean starts_with(final Object value, final Object otherValue) {
		return StringUtils.startsWithIgnoreCase(toStringValue(value), toStringValue(otherValue));
	}

	/**
	 * Null equals only null. Otherwise it uses equals on the raw objects, so Integer 1 and the
	 * string "1" are unequal.
	 */
	public boolean equals_to_sc(final Object value, final Object otherValue) {
		if (value == null && otherValue == null) {
			return true;
		} else if (value != null && otherValue != null) {
			if (value == otherValue) {
				return true;
			} else {
				return value.equals(otherValue);
			}
		}
		return false;
	}

	/**
	 * Same null handling as equals_to_sc, but it compares string forms ignoring case, so values of
	 * different types match when their text agrees.
	 */
	public boolean equals_to(final Object value, final Object otherValue) {
		if (value == null && otherValue == null) {
			return true;
		} else if (value != null && otherValue != null) {
			if (value == otherValue) {
				return true;
			} else {
				return toStringValue(value).equalsIgnoreCase(toStringValue(otherValue));
			}
		}
		return false;
	}

	/**
	 * Takes candidate and result pairs, plus an optional trailing default when the count is odd,
	 * and returns the result of the first candidate equal to value. match_sc("b", "a", 1, "b", 2,
	 * 0) splits off the default 0, checks the pairs (a, 1) and (b, 2), and returns 2. A single
	 * match argument throws FormulaException, and no match returns the default or null.
	 */
	public Object match_sc(final Object value, Object... matches) {
		if (value == null || matches == null || matches.length == 0) {
			return null;
		}
		if (matches.length == 1) {
			throw new FormulaException("Match function needs at least two matching arguments, if specified");
		}
		Object elseMatch = null;
		// With an odd count the last argument is the default. Dropping it leaves whole pairs, so
		// matches[i + 1] stays in range.
		if (matches.length % 2 != 0) {
			elseMatch = matches[matches.length - 1];
			matches = Arrays.copyOfRange(matches, 0, matches.length - 1);
		}

		for (int i = 0; i < matches.length; i = i + 2) {
			Object match = matches[i];
			Object response = matches[i + 1];
			if (value.equals(match)) {
				return response;
			}
		}

		return elseMatch;
	}

	/**
	 * Treats its arguments as condition and result pairs with an optional trailing default. Each
	 * condition goes through to_boolean and the first true one wins, so if_else(false, "x", true,
	 * "y", "z") returns "y".
	 */
	public Object if_else(Object... matches) {
		if (matches == null || matches.length == 0) {
			return null;
		}
		if (matches.length == 1) {
			throw new FormulaException("Match function needs at least two matching arguments, if specified");
		}
		Object elseMatch = null;
		if (matches.length % 2 != 0) {
			elseMatch = matches[matches.length - 1];
			matches = Arrays.copyOfRange(matches, 0, matches.length - 1);
		}

		for (int i = 0; i < matches.length; i = i + 2) {
			Object match = matches[i];
			Object response = matches[i + 1];
			// Conditions are tested in order and the scan stops at the first true one. The cast
			// expects to_boolean to yield a Boolean for a single value.
			if ((Boolean) to_boolean(match)) {
				return response;
			}
		}

		return elseMatch;
	}

	/**
	 * Same pairing as match_sc, but candidates are compared by string form ignoring case, so "YES"
	 * matches "yes".
	 */
	public Object match(final Object value, Object... matches) {
		if (value == null || matches == null || matches.length == 0) {
			return null;
		}
		if (matches.length == 1) {
			throw new FormulaException("Match function needs at least two matching arguments, if specified");
		}
		Object elseMatch = null;
		if (matches.length % 2 != 0) {
			elseMatch = matches[matches.length - 1];
			matches = Arrays.copyOfRange(matches, 0, matches.length - 1);
		}

		for (int i = 0; i < matches.length; i = i + 2) {
			Object match = matches[i];
			Object response = matches[i + 1];
			if (toStringValue(value).equalsIgnoreCase(toStringValue(match))) {
				return response;
			}
		}

		return elseMatch;
	}

	public String random_uuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Maps a few spellings of the United States to "US", ignoring case. Any other input comes back
	 * as its unchanged string form.
	 */
	public String country_iso2code(final Object value) {
		if (value == null) {
			return null;
		}
		final String stringValue = toStringValue(value);

		if (stringValue.equalsIgnoreCase("U.S") || stringValue.equalsIgnoreCase("U.S.A")
				|| stringValue.equalsIgnoreCase("USA") || stringValue.equalsIgnoreCase("United States")
				|| stringValue.equalsIgnoreCase("United States of America")) {
			return "US";
		}
		return stringValue;
	}

	public String strip(final Object input) {
		return StringUtils.strip(toStringValue(input));
	}

	public String strip_to_null(final Object input) {
		// Strips the whitespace from both ends and returns null when nothing is left.
		return StringUtils.stripToNull(toStringValue(input));
	}

	public String replace_sc(final Object input, final Object searchString, final Object replaceString) {
		return StringUtils.replace(toStringValue(input), toStringValue(searchString), toStringValue(replaceString));
	}

	/**
	 * Replaces every occurrence of searchString, ignoring case.
	 */
	public String replace(final Object input, final Object searchString, final Object replaceString) {
		return StringUtils.replaceIgnoreCase(toStringValue(input), toStringValue(searchString),
				toStringValue(replaceString));
	}

	/**
	 * Replaces every match of the regular expression. The replacement may use group references
	 * such as $1.
	 */
	public String replace_regex(final Object input, final Object searchStringRegex, final Object replaceString) {
		return StringUtils.replaceAll(toStringValue(input), toStringValue(searchStringRegex),
				toStringValue(replaceString));
	}

	public String replace_first_sc(final Object input, final Object searchString, final Object replaceString) {
		return StringUtils.replaceOnce(toStringValue(input), toStringValue(searchString), toStringValue(replaceString));
	}

	/**
	 * Replaces only the first occurrence, ignoring case.
	 */
	public String replace_first(final Object input, final Object searchString, final Object replaceString) {
		return StringUtils.replaceOnceIgnoreCase(toStringValue(input), toStringValue(searchString),
				toStringValue(replaceString));
	}

	public String replace_first_regex(final Object input, final Object searchStringRegex, final Object replaceString) {
		return StringUtils.replaceFirst(toStringValue(input), toStringValue(searchStringRegex),
				toStringValue(replaceString));
	}

	public String repeat(final Object input, final int maxTimes) {
		return StringUtils.repeat(toStringValue(input), maxTimes);
	}

	/**
	 * Puts the separator between the copies only, not after the last one.
	 */
	public String repeat(final Object input, final Object separator, final int maxTimes) {
		return StringUtils.repeat(toStringValue(input), toStringValue(separator), maxTimes);
	}

	/**
	 * Counts non-overlapping occurrences, so "aaaa" with "aa" gives 2.
	 */
	public int count_matches(final Object input, final Object substring) {
		return StringUtils.countMatches(toStringValue(input), toStringValue(substring));
	}

	public String wrap(final Object input, final Object wrapString) {
		return StringUtils.wrap(toStringValue(input), toStringValue(wrapString));
	}

	/**
	 * Adds the wrap string only at an end that lacks it, so text that is already wrapped stays the
	 * same.
	 */
	public String ensure_wrap(final Object input, final Object wrapString) {
		return StringUtils.wrapIfMissing(toStringValue(input), toStringValue(wrapString));
	}

	public String unwrap(final Object input, final Object wrapString) {
		return StringUtils.unwrap(toStringValue(input), toStringValue(wrapString));
	}

	/**
	 * Filters blank values into a new list. These arguments are not flattened, and a null input is
	 * returned as null.
	 */
	public Object remove_blanks(final Object... values) {
		if (values == null) {
			return values;
		}
		return Arrays.asList(values).stream().filter(val -> !is_blank(val)).collect(Collectors.toList());
	}

	public Object remove_blanks(final List<Object> values) {
		if (values == null) {
			return values;
		}
		return values.stream().filter(val -> !is_blank(val)).collect(Collectors.toList());
	}

	/**
	 * Builds a new list without the nulls. The arguments are not flattened.
	 */
	public Object remove_nulls(final Object... values) {
		if (values == null) {
			return values;
		}
		return Arrays.asList(values).stream().filter(val -> val != null).collect(Collectors.toList());
	}

	public Object remove_nulls(final List<Object> values) {
		if (values == null) {
			return values;
		}
		return values.stream().filter(val -> val != null).collect(Collectors.toList());
	}

	/**
	 * Flattens the values and converts each with toStringValue. A null input gives an empty array.
	 */
	private String[] toStringArray(final Object... values) {
		if (values == null) {
			return new String[] {};
		}
		return arrayToList(values).stream().map(val -> toStringValue(val)).toArray(i -> new String[i]);
	}

	/**
	 * List form of toStringArray, with the same flattening and conversion.
	 */
	private List<String> toStringList(final Object... values) {
		if (values == null) {
			return new ArrayList<>();
		}
		return arrayToList(values).stream().map(val -> toStringValue(val)).collect(Collectors.toList());
	}

	// Flattens one level of nested collections and arrays into a single list
	private List<Object> arrayToList(Object[] list) {
		// Only one level is flattened, so [1, [2, [3]]] becomes 1, 2 and the inner list [3]. A
		// null array gives an empty list that can still be added to.
		List<Object> newList = new ArrayList<>();
		if(list == null) {
			return newList;
		}
		for(Object val: list) {
			if(val instanceof Collection) {
				newList.addAll((Collection)val);
			}
			else if(val instanceof Object[]) {
				newList.addAll(Arrays.asList((Object[])val));
			}
			else {
				newList.add(val);
			}
		}
		return newList;
	}

	// Applies func to every element of a collection or array, or to the single value otherwise
	private Object forEach(Object value, final Function<Object, Object> func) {
		// Sets and other collections come back as a List in their iteration order. Nulls inside a
		// collection are passed to func, and so is a null single value, so every func must cope
		// with null.
		if (value instanceof Collection) {
			value = ((Collection) value).stream().map(val -> func.apply(val)).collect(Collectors.toList());
		} else if (value instanceof Object[]) {
			value = Arrays.asList((Object[]) value).stream().map(val -> func.apply(val)).collect(Collectors.toList());
		} else {
			value = func.apply(value);
		}
		return value;
	}

	private String toStringValue(Object value) {
		// Unwraps FormulaValue recursively before converting. Collections and arrays become their
		// elements' string forms joined by semicolons, so [a, b] gives "a;b".
		if (value instanceof FormulaValue) {
			return toStringValue(((FormulaValue) value).get());
		}

		if (value instanceof Collection) {
			return ((Collection<Object>) value).stream().map(val -> TypeUtils.toString(val))
					.collect(Collectors.joining(";"));
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value).stream().map(val -> TypeUtils.toString(val))
					.collect(Collectors.joining(";"));
		}
		return TypeUtils.toString(value);
	}

	private Double toDoubleValue(final Object value) {
		return TypeUtils.toDouble(value);
	}

	/**
	 * Inclusive range check that ignores case for text, so is_between(5, 1, 10) is true, and so is
	 * is_between("B", "a", "c").
	 */
	public boolean is_between(final Object value, final Object value1, final Object value2) {
		return is_between_internal(value, value1, value2, false, true);
	}

	public boolean is_between_sc(final Object value, final Object value1, final Object value2) {
		return is_between_internal(value, value1, value2, false, false);
	}

	/**
	 * Excludes both bounds, so is_between_exclusive(10, 1, 10) is false.
	 */
	public boolean is_between_exclusive(final Object value, final Object value1, final Object value2) {
		return is_between_internal(value, value1, value2, true, true);
	}

	public boolean is_between_exclusive_sc(final Object value, final Object value1, final Object value2) {
		return is_between_internal(value, value1, value2, true, false);
	}

	/**
	 * Takes the numeric path whenever the value parses as a double and then converts both bounds
	 * with to_double. Otherwise it compares string forms lexicographically, lowercasing all three
	 * when ignoreCase is set. A null or blank value is never between.
	 */
	private boolean is_between_internal(final Object value, final Object value1, final Object value2,
			final boolean exclusive, final boolean ignoreCase) {
		if (value == null || is_blank(value)) {
			return false;
		}
		// ignoreCase has no effect on the numeric path.
		if (is_number(value)) {
			double dvalue = (Double) to_double(value);
			if (exclusive) {
				if (dvalue > (Double) to_double(value1) && dvalue < (Double) to_double(value2)) {
					return true;
				}
				return false;
			}

			if (dvalue >= (Double) to_double(value1) && dvalue <= (Double) to_double(value2)) {
				return true;
			}
			return false;

		} else {
			String svalue = (String) to_string(value);
			String svalue1 = (String) to_string(value1);
			String svalue2 = (String) to_string(value2);

			if (ignoreCase) {
				svalue = svalue.toLowerCase();
				svalue1 = svalue1.toLowerCase();
				svalue2 = svalue2.toLowerCase();
			}

			// Comparison is by char value, so without ignoreCase "B" sorts before "a".
			if (exclusive) {
				if (svalue.compareTo(svalue1) > 0 && svalue.compareTo(svalue2) < 0) {
					return true;
				}
				return false;
			}

			if (svalue.compareTo(svalue1) >= 0 && svalue.compareTo(svalue2) <= 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Accepts anything that Double.parseDouble accepts from toString, including surrounding
	 * whitespace, exponents such as "1e3", and "NaN" or "Infinity".
	 */
	public boolean is_number(final Object value) {
		if (value == null) {
			return false;
		}

		try {
			@SuppressWarnings("unused")
			final double d = Double.parseDouble(value.toString());
		} catch (final Exception e) {
			return false;
		}

		return true;
	}

	public Object blank_if_null(final Object value) {
		// Replaces each null with an empty string and leaves the other values unchanged.
		return forEach(value, eachValue -> eachValue == null ? "" : eachValue);
	}

}
