package com.raldefen.common.core.type;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parses date and date-time text against lists of patterns (java.time syntax) and splits
 * date-times into their calendar fields.
 */
public class DateHandler {

	public static final DateHandler INSTANCE = new DateHandler();

	/** Tried, in order, after ISO-8601, when a date-time text is parsed without explicit formats. */
	public static final List<String> defaultDateTimeFormats = List.of(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm",
			"MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy hh:mm:ss a",
			"MM/dd/yyyy hh:mm a",
			"MM/dd/yyyy HH:mm",
			"EEE MMM dd HH:mm:ss zzz yyyy");

	/** Tried, in order, after ISO-8601, when a date text is parsed without explicit formats. */
	public static final List<String> defaultDateFormats = List.of(
			"yyyy-MM-dd",
			"MM/dd/yyyy",
			"M/d/yyyy",
			"yyyy/MM/dd",
			"dd-MMM-yyyy",
			"MMM d, yyyy");

	private final Map<String, DateTimeFormatter> formatters = new ConcurrentHashMap<>();

	private DateHandler() {
	}

	/** The fields of the date-time as seen in the zone (its own zone when zone is null). */
	public DateParts getDateTimeParts(ZonedDateTime datetime, ZoneId zone) {
		ZonedDateTime dt = zone == null ? datetime : datetime.withZoneSameInstant(zone);
		return new DateParts(dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth(), dt.getHour(), dt.getMinute(),
				dt.getSecond());
	}

	DateTimeFormatter formatter(String pattern) {
		return formatters.computeIfAbsent(pattern, p -> new DateTimeFormatterBuilder().parseCaseInsensitive()
				.appendPattern(p).toFormatter(Locale.ENGLISH));
	}

	/**
	 * Tries the formats, then ISO-8601, then the defaults. Text without a zone is taken in the
	 * given zone (UTC when null); text holding only a date gives the start of that day.
	 * Returns null when nothing matches.
	 */
	ZonedDateTime parseDateTime(String text, List<String> formats, ZoneId zone) {
		ZoneId defaultZone = zone == null ? ZoneOffset.UTC : zone;
		String value = text.trim();
		TemporalAccessor parsed = parse(value, formats);
		if (parsed == null) {
			parsed = parseIso(value);
		}
		if (parsed == null) {
			parsed = parse(value, defaultDateTimeFormats);
		}
		if (parsed == null) {
			parsed = parse(value, defaultDateFormats);
		}
		if (parsed instanceof ZonedDateTime) {
			return (ZonedDateTime) parsed;
		} else if (parsed instanceof LocalDateTime) {
			return ((LocalDateTime) parsed).atZone(defaultZone);
		} else if (parsed instanceof LocalDate) {
			return ((LocalDate) parsed).atStartOfDay(defaultZone);
		}
		return null;
	}

	/** Tries the formats, then the default date formats, then date-time parsing. Null when nothing matches. */
	LocalDate parseDate(String text, List<String> formats, ZoneId zone) {
		String value = text.trim();
		TemporalAccessor parsed = parse(value, formats);
		if (parsed == null) {
			parsed = parse(value, defaultDateFormats);
		}
		if (parsed instanceof LocalDate) {
			return (LocalDate) parsed;
		}
		if (parsed instanceof LocalDateTime) {
			return ((LocalDateTime) parsed).toLocalDate();
		}
		ZonedDateTime dt = parsed instanceof ZonedDateTime ? (ZonedDateTime) parsed : parseDateTime(value, null, zone);
		if (dt == null) {
			return null;
		}
		return (zone == null ? dt : dt.withZoneSameInstant(zone)).toLocalDate();
	}

	private TemporalAccessor parseIso(String value) {
		try {
			return DateTimeFormatter.ISO_DATE_TIME.parseBest(value, ZonedDateTime::from, LocalDateTime::from);
		} catch (Exception e) {
			return null;
		}
	}

	private TemporalAccessor parse(String value, List<String> formats) {
		if (formats == null) {
			return null;
		}
		for (String format : formats) {
			if (format == null || format.isBlank()) {
				continue;
			}
			try {
				return formatter(format).parseBest(value, ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
			} catch (Exception e) {
				// try the next format
			}
		}
		return null;
	}
}
