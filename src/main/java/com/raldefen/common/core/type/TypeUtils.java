package com.raldefen.common.core.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Lenient conversions between the value types found in records (strings from files, numbers,
 * booleans, java.time and java.util dates) and null-safe comparison.
 * <p>
 * Conversions return null for null or blank input and throw {@link TypeConversionException} for
 * text that cannot be converted; the variants with a default value return the default in both
 * cases. Date-times without a zone are taken in UTC unless a timezone is given. Formats are
 * java.time patterns for dates and DecimalFormat patterns for numbers.
 */
public final class TypeUtils {

	private static final DateTimeFormatter ISO_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	private static final DateTimeFormatter ISO_NO_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	private TypeUtils() {
	}

	// ---------------------------------------------------------------- comparison

	/**
	 * Nulls first; numbers by value; strings ignoring case (then by case); other comparables of
	 * one class by compareTo; anything else by string form.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object value1, Object value2) {
		if (value1 == value2) {
			return 0;
		} else if (value1 == null) {
			return -1;
		} else if (value2 == null) {
			return 1;
		}
		if (value1 instanceof Number && value2 instanceof Number) {
			return toBigDecimal((Number) value1).compareTo(toBigDecimal((Number) value2));
		}
		if (value1 instanceof String && value2 instanceof String) {
			int result = ((String) value1).compareToIgnoreCase((String) value2);
			return result != 0 ? result : ((String) value1).compareTo((String) value2);
		}
		if (value1 instanceof Comparable && value1.getClass().isInstance(value2)) {
			return ((Comparable) value1).compareTo(value2);
		}
		return compare(toString(value1), toString(value2));
	}

	/** Orders by the key that the function extracts, as {@link #compare(Object, Object)} does. */
	public static <T> Comparator<T> compare(Function<? super T, ?> key) {
		return (o1, o2) -> compare(key.apply(o1), key.apply(o2));
	}

	public static int compareReverse(Object value1, Object value2) {
		return compare(value2, value1);
	}

	public static <T> Comparator<T> compareReverse(Function<? super T, ?> key) {
		return (o1, o2) -> compare(key.apply(o2), key.apply(o1));
	}

	private static BigDecimal toBigDecimal(Number value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		} else if (value instanceof Double || value instanceof Float) {
			double d = value.doubleValue();
			// NaN and infinities have no BigDecimal form; clamp them to the ends of the range.
			return Double.isNaN(d) || Double.isInfinite(d) ? BigDecimal.valueOf(d > 0 || Double.isNaN(d) ? Double.MAX_VALUE : -Double.MAX_VALUE)
					: BigDecimal.valueOf(d);
		}
		return BigDecimal.valueOf(value.longValue());
	}

	// ---------------------------------------------------------------- strings

	/**
	 * Text form of a value: date-times as ISO-8601 with milliseconds and offset, dates as ISO,
	 * decimals without exponent or trailing zeros.
	 */
	public static String toString(Object value) {
		if (value == null || value instanceof String) {
			return (String) value;
		} else if (value instanceof ZonedDateTime || value instanceof OffsetDateTime || value instanceof Date
				|| value instanceof Calendar || value instanceof Instant) {
			return ISO_MS.format(toDateTime(value));
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(d)
					: BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/** Dates and date-times formatted with the pattern, numbers with the DecimalFormat pattern. */
	public static String toString(Object value, String format) {
		if (value == null || format == null || format.isBlank() || value instanceof String) {
			return toString(value);
		}
		if (value instanceof Number) {
			return new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
		}
		Object temporal = value instanceof Date || value instanceof Calendar || value instanceof Instant
				|| value instanceof OffsetDateTime ? toDateTime(value) : value;
		if (temporal instanceof TemporalAccessor) {
			return DateHandler.INSTANCE.formatter(format).format((TemporalAccessor) temporal);
		}
		return toString(value);
	}

	/** As {@link #toString(Object, String)}, with date-times first moved to the timezone. */
	public static String toString(Object value, String format, String timezone) {
		if (timezone != null && !timezone.isBlank() && !(value instanceof LocalDate || value instanceof LocalDateTime)) {
			ZonedDateTime dt = value instanceof String || value instanceof Number ? null : toDateTimeOrNull(value);
			if (dt != null) {
				value = dt.withZoneSameInstant(ZoneId.of(timezone));
			}
		}
		return toString(value, format);
	}

	/** Formats with the first non-blank format of the list. */
	public static String toString(Object value, List<String> formats, String timezone) {
		String format = formats == null ? null
				: formats.stream().filter(f -> f != null && !f.isBlank()).findFirst().orElse(null);
		return toString(value, format, timezone);
	}

	/** UTC, seconds precision, for example 2024-03-01T10:15:00Z (the SOQL literal form). */
	public static String toIsoStringNoMs(Object value) {
		ZonedDateTime dt = toDateTime(value);
		return dt == null ? null : ISO_NO_MS.format(dt.withZoneSameInstant(ZoneOffset.UTC));
	}

	// ---------------------------------------------------------------- booleans

	/** Text "true", "yes", "y", "on" and "1" (any case) and non-zero numbers are true; anything else false. */
	public static Boolean toBoolean(Object value) {
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		switch (text.toLowerCase()) {
		case "true":
		case "yes":
		case "y":
		case "on":
		case "1":
			return true;
		default:
			return false;
		}
	}

	public static Boolean toBoolean(Object value, boolean defaultValue) {
		Boolean result = toBoolean(value);
		return result == null ? defaultValue : result;
	}

	// ---------------------------------------------------------------- numbers

	public static Integer toInteger(Object value) {
		return toInteger(value, (List<String>) null);
	}

	public static Integer toInteger(Object value, List<String> formats) {
		BigDecimal number = toNumber(value, formats, "integer");
		if (number == null) {
			return null;
		}
		try {
			return number.toBigInteger().intValueExact();
		} catch (ArithmeticException e) {
			throw new TypeConversionException("Cannot convert [" + value + "] to integer");
		}
	}

	public static Integer toInteger(Object value, int defaultValue) {
		try {
			Integer result = toInteger(value);
			return result == null ? defaultValue : result;
		} catch (TypeConversionException e) {
			return defaultValue;
		}
	}

	public static Long toLong(Object value) {
		return toLong(value, (List<String>) null);
	}

	public static Long toLong(Object value, List<String> formats) {
		BigDecimal number = toNumber(value, formats, "long");
		return number == null ? null : number.longValue();
	}

	public static Long toLong(Object value, long defaultValue) {
		try {
			Long result = toLong(value);
			return result == null ? defaultValue : result;
		} catch (TypeConversionException e) {
			return defaultValue;
		}
	}

	public static Double toDouble(Object value) {
		return toDouble(value, (List<String>) null);
	}

	public static Double toDouble(Object value, List<String> formats) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		BigDecimal number = toNumber(value, formats, "double");
		return number == null ? null : number.doubleValue();
	}

	public static Double toDouble(Object value, double defaultValue) {
		try {
			Double result = toDouble(value);
			return result == null ? defaultValue : result;
		} catch (TypeConversionException e) {
			return defaultValue;
		}
	}

	/** Numbers as they are; text by the DecimalFormat patterns, then as a plain number (commas ignored). */
	private static BigDecimal toNumber(Object value, List<String> formats, String typeName) {
		if (value == null) {
			return null;
		} else if (value instanceof Number) {
			return toBigDecimal((Number) value);
		} else if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		if (formats != null) {
			for (String format : formats) {
				if (format == null || format.isBlank()) {
					continue;
				}
				DecimalFormat df = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
				df.setParseBigDecimal(true);
				ParsePosition pos = new ParsePosition(0);
				Number parsed = df.parse(text, pos);
				if (parsed != null && pos.getIndex() == text.length()) {
					return (BigDecimal) parsed;
				}
			}
		}
		try {
			return new BigDecimal(text.replace(",", ""));
		} catch (NumberFormatException e) {
			throw new TypeConversionException("Cannot convert [" + text + "] to " + typeName);
		}
	}

	// ---------------------------------------------------------------- dates

	public static ZonedDateTime toDateTime(Object value) {
		return toDateTime(value, (List<String>) null, null);
	}

	public static ZonedDateTime toDateTime(Object value, List<String> formats) {
		return toDateTime(value, formats, null);
	}

	/**
	 * Accepts java.time, java.util and java.sql dates, Calendar, epoch milliseconds and text.
	 * Text and values without a zone are taken in the timezone (UTC when blank).
	 */
	public static ZonedDateTime toDateTime(Object value, List<String> formats, String timezone) {
		ZoneId zone = timezone == null || timezone.isBlank() ? ZoneOffset.UTC : ZoneId.of(timezone);
		if (value instanceof String || value instanceof CharSequence) {
			String text = value.toString();
			if (text.isBlank()) {
				return null;
			}
			ZonedDateTime result = DateHandler.INSTANCE.parseDateTime(text, formats, zone);
			if (result == null) {
				throw new TypeConversionException("Cannot convert [" + text + "] to datetime");
			}
			return result;
		} else if (value instanceof Number) {
			return Instant.ofEpochMilli(((Number) value).longValue()).atZone(zone);
		} else if (value instanceof LocalDateTime) {
			return ((LocalDateTime) value).atZone(zone);
		} else if (value instanceof LocalDate) {
			return ((LocalDate) value).atStartOfDay(zone);
		}
		ZonedDateTime result = toDateTimeOrNull(value);
		if (result == null && value != null) {
			throw new TypeConversionException("Cannot convert [" + value + "] of type "
					+ value.getClass().getSimpleName() + " to datetime");
		}
		return result;
	}

	private static ZonedDateTime toDateTimeOrNull(Object value) {
		if (value instanceof ZonedDateTime) {
			return (ZonedDateTime) value;
		} else if (value instanceof OffsetDateTime) {
			return ((OffsetDateTime) value).toZonedDateTime();
		} else if (value instanceof Instant) {
			return ((Instant) value).atZone(ZoneOffset.UTC);
		} else if (value instanceof LocalDateTime) {
			return ((LocalDateTime) value).atZone(ZoneOffset.UTC);
		} else if (value instanceof LocalDate) {
			return ((LocalDate) value).atStartOfDay(ZoneOffset.UTC);
		} else if (value instanceof Date) {
			// getTime, because java.sql.Date does not support toInstant
			return Instant.ofEpochMilli(((Date) value).getTime()).atZone(ZoneOffset.UTC);
		} else if (value instanceof Calendar) {
			Calendar cal = (Calendar) value;
			return cal.toInstant().atZone(cal.getTimeZone().toZoneId());
		}
		return null;
	}

	public static ZonedDateTime toDateTime(Object value, ZonedDateTime defaultValue) {
		try {
			ZonedDateTime result = toDateTime(value);
			return result == null ? defaultValue : result;
		} catch (TypeConversionException e) {
			return defaultValue;
		}
	}

	public static ZonedDateTime toDateTime(int year, int month, int day) {
		return ZonedDateTime.of(year, month, day, 0, 0, 0, 0, ZoneOffset.UTC);
	}

	public static ZonedDateTime toDateTime(int year, int month, int day, int hour, int minute, int second) {
		return ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC);
	}

	public static LocalDate toDate(Object value) {
		return toDate(value, null, null);
	}

	public static LocalDate toDate(Object value, List<String> formats) {
		return toDate(value, formats, null);
	}

	/** Date-times are first moved to the timezone when one is given, then cut to their date. */
	public static LocalDate toDate(Object value, List<String> formats, String timezone) {
		ZoneId zone = timezone == null || timezone.isBlank() ? null : ZoneId.of(timezone);
		if (value == null || value instanceof LocalDate) {
			return (LocalDate) value;
		} else if (value instanceof LocalDateTime) {
			return ((LocalDateTime) value).toLocalDate();
		} else if (value instanceof String || value instanceof CharSequence) {
			String text = value.toString();
			if (text.isBlank()) {
				return null;
			}
			LocalDate result = DateHandler.INSTANCE.parseDate(text, formats, zone);
			if (result == null) {
				throw new TypeConversionException("Cannot convert [" + text + "] to date");
			}
			return result;
		}
		ZonedDateTime dt = toDateTime(value);
		return (zone == null ? dt : dt.withZoneSameInstant(zone)).toLocalDate();
	}

	public static LocalDate toDate(int year, int month, int day) {
		return LocalDate.of(year, month, day);
	}

	public static Date toUtilDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		ZonedDateTime dt = toDateTime(value);
		return dt == null ? null : Date.from(dt.toInstant());
	}

	public static Timestamp toSqlTimestamp(Object value) {
		ZonedDateTime dt = toDateTime(value);
		return dt == null ? null : Timestamp.from(dt.toInstant());
	}
}
