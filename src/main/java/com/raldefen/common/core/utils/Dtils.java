package com.raldefen.common.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedCaseInsensitiveMap;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Pair;

/**
 * Static helpers shared by the dataloader and the desktop app: null-safe string and collection
 * handling, ${var} templates, files and small concurrency aids. File helpers throw SystemException
 * for I/O failures, the *Quietly ones log and carry on. Lists returned here are modifiable.
 */
public class Dtils {
	private static final Logger logger = LoggerFactory.getLogger(Dtils.class);

	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern AMOUNT_PATTERN = Pattern.compile("([+-]?\\d+)\\s*(ms|s|m|h|d|w|M|y)");
	private static final Map<String, TemporalUnit> UNITS = mapOf("ms", ChronoUnit.MILLIS, "s", ChronoUnit.SECONDS,
			"m", ChronoUnit.MINUTES, "h", ChronoUnit.HOURS, "d", ChronoUnit.DAYS, "w", ChronoUnit.WEEKS, "M",
			ChronoUnit.MONTHS, "y", ChronoUnit.YEARS);

	private static File raldefenTempDir = new File(System.getProperty("java.io.tmpdir"));

	private Dtils() {
	}

	// ===== Blank, null and defaults

	/**
	 * Null, blank text, and empty collections, maps and arrays are blank.
	 */
	public static boolean isBlank(Object value) {
		if (value == null) {
			return true;
		} else if (value instanceof CharSequence) {
			return StringUtils.isBlank((CharSequence) value);
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(value) == 0;
		}
		return false;
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isTrue(Boolean value) {
		return Boolean.TRUE.equals(value);
	}

	public static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Only the empty string becomes null; whitespace such as a tab delimiter is kept.
	 */
	public static String nullIfEmpty(String value) {
		return StringUtils.isEmpty(value) ? null : value;
	}

	public static int zeroIfNull(Integer value) {
		return value == null ? 0 : value;
	}

	public static Integer nullIfZero(Integer value) {
		return value == null || value == 0 ? null : value;
	}

	@SafeVarargs
	public static <T> T firstNotNull(T... values) {
		return values == null ? null : Arrays.stream(values).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/**
	 * Calls the suppliers in order and returns the first non-null value, so later lookups run only
	 * when needed.
	 */
	@SafeVarargs
	public static <T> T firstNotNull(Supplier<T>... suppliers) {
		for (Supplier<T> supplier : suppliers) {
			T value = supplier.get();
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** The first value that is not blank, else the last value (callers pass "" as a last resort). */
	public static String firstNotBlank(String... values) {
		return values == null || values.length == 0 ? null
				: Arrays.stream(values).filter(StringUtils::isNotBlank).findFirst().orElse(values[values.length - 1]);
	}

	public static void checkNotNull(String message, Object value) {
		if (value == null) {
			throw new BusinessException(message);
		}
	}

	public static void checkNotBlank(String message, Object value) {
		if (isBlank(value)) {
			throw new BusinessException(message);
		}
	}

	/**
	 * Null and empty text count as the same value.
	 */
	public static boolean isUpdated(Object oldValue, Object newValue) {
		Object v1 = "".equals(oldValue) ? null : oldValue;
		Object v2 = "".equals(newValue) ? null : newValue;
		return !Objects.equals(v1, v2);
	}

	// ===== Numbers

	public static int parseInt(Object value, int defaultValue) {
		try {
			return isBlank(value) ? defaultValue : new BigDecimal(value.toString().trim()).toBigInteger().intValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			return defaultValue;
		}
	}

	public static int parseIntOrZero(String value) {
		return parseInt(value, 0);
	}

	public static double parseDouble(Object value, double defaultValue) {
		try {
			return isBlank(value) ? defaultValue : Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean isNumeric(String value) {
		return value != null && NumberUtils.isCreatable(value.trim());
	}

	public static int getInt(Integer value) {
		return zeroIfNull(value);
	}

	public static int getInt(Integer value, int defaultValue) {
		return value == null ? defaultValue : value;
	}

	/**
	 * Clamps the value into [min, max].
	 */
	public static int getInt(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public static int ensureInRange(int min, int max, int value) {
		return getInt(value, min, max);
	}

	public static double roundToScale(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * For example 1536 gives "1.5 KB".
	 */
	public static String formatBytes(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf(bytes) : String.valueOf(roundToScale(value, 1))) + " " + units[unit];
	}

	// ===== Strings

	public static boolean equalsIgnoreCase(String s1, String s2) {
		return StringUtils.equalsIgnoreCase(s1, s2);
	}

	/**
	 * Nulls sort first.
	 */
	public static int compareStringsIgnoreCase(String s1, String s2) {
		return StringUtils.compareIgnoreCase(s1, s2);
	}

	public static String firstChars(String value, int count) {
		return StringUtils.left(value, count);
	}

	public static String stripPrefix(String value, String prefix) {
		return StringUtils.removeStart(value, prefix);
	}

	public static String stripSuffix(String value, String suffix) {
		return StringUtils.removeEnd(value, suffix);
	}

	public static String ensurePrefix(String value, String prefix) {
		return value == null || value.startsWith(prefix) ? value : prefix + value;
	}

	public static String ensureSuffix(String value, String suffix) {
		return value == null || value.endsWith(suffix) ? value : value + suffix;
	}

	public static String ensureSuffixIgnoreCase(String value, String suffix) {
		return value == null || StringUtils.endsWithIgnoreCase(value, suffix) ? value : value + suffix;
	}

	public static boolean isEnclosedInDquotes(String value) {
		return value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
	}

	public static String stripEnclosingDquotes(String value) {
		return isEnclosedInDquotes(value) ? value.substring(1, value.length() - 1) : value;
	}

	/**
	 * Breaks text into lines of at most maxChars, at spaces where possible.
	 */
	public static List<String> breakSentence(String text, int maxChars) {
		List<String> lines = new ArrayList<>();
		if (text == null) {
			return lines;
		}
		StringBuilder line = new StringBuilder();
		for (String word : text.split("\\s+")) {
			if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	public static String join(Collection<?> values) {
		return join(values, ",");
	}

	public static String join(Collection<?> values, String separator) {
		return values == null ? null : values.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	public static String join(Collection<?> values, String prefix, String separator, String suffix) {
		return values.stream().map(String::valueOf).collect(Collectors.joining(separator, prefix, suffix));
	}

	/**
	 * Comma separated, without spaces, skipping nulls.
	 */
	public static String toCsv(Collection<?> values) {
		return values == null ? null
				: values.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * Separated by ", ", skipping blank values.
	 */
	public static String toSpacedCsv(Collection<?> values) {
		return values == null ? null
				: values.stream().filter(Dtils::isNotBlank).map(String::valueOf).collect(Collectors.joining(", "));
	}

	/**
	 * Splits on commas, trims and drops blank parts; null gives an empty list.
	 */
	public static List<String> fromCsv(String csv) {
		if (csv == null) {
			return new ArrayList<>();
		}
		return Arrays.stream(csv.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
	}

	/**
	 * Quotes the values for a SOQL in clause, e.g. ('a','b'). The values are not escaped. An empty
	 * list gives ('') so the clause stays valid and matches nothing.
	 */
	public static String joinAsInClause(Collection<?> values) {
		if (isBlank(values)) {
			return "('')";
		}
		return values.stream().map(v -> "'" + v + "'").collect(Collectors.joining(",", "(", ")"));
	}

	public static String urlEncode(String value) {
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String value) {
		return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Upper case hex, e.g. {0x1f} gives "1F".
	 */
	public static String bytesToHex(byte[] bytes) {
		return Hex.encodeHexString(bytes, false);
	}

	public static byte[] hexToBytes(String hex) {
		try {
			return Hex.decodeHex(hex);
		} catch (DecoderException e) {
			throw new SystemException("Invalid hex string", e);
		}
	}

	public static String getMd5Hash(String value) {
		return DigestUtils.md5Hex(emptyIfNull(value));
	}

	public static String getMd5Hash(byte[] value) {
		return DigestUtils.md5Hex(value);
	}

	/**
	 * Hash of the file's content, or null when there is no such file or it is empty.
	 */
	public static String getMd5FileHash(String file) {
		if (!isValidFile(file)) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			throw new SystemException("Could not read file " + file, e);
		}
	}

	public static String exceptionToString(Throwable e) {
		return ExceptionUtils.getMessage(e);
	}

	/**
	 * Matches the whole value against * and ? wildcards, ignoring case. A blank pattern matches
	 * everything.
	 */
	public static boolean isMatchesWildCard(String pattern, String value) {
		return new WildcardMatcher(pattern).isMatches(value);
	}

	// ===== ${var} templates

	/**
	 * Names of the ${name} variables in the text, each once, in order of appearance.
	 */
	public static List<String> extractVars(String text) {
		Set<String> vars = new LinkedHashSet<>();
		if (text != null) {
			Matcher matcher = VAR_PATTERN.matcher(text);
			while (matcher.find()) {
				vars.add(matcher.group(1));
			}
		}
		return new ArrayList<>(vars);
	}

	public static String replaceVar(String text, String var, Object value) {
		return text == null ? null : text.replace("${" + var + "}", String.valueOf(value));
	}

	/**
	 * Variables missing from the map stay in the text as they are.
	 */
	public static String replaceVars(String text, Map<String, ?> vars) {
		for (String var : extractVars(text)) {
			if (vars.containsKey(var)) {
				text = replaceVar(text, var, vars.get(var));
			}
		}
		return text;
	}

	// ===== Collections

	@SafeVarargs
	public static <T> List<T> listOf(T... values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	public static <T> List<T> listOf(Collection<? extends T> values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	public static <T> List<T> emptyList() {
		return new ArrayList<>();
	}

	public static <T> List<T> initList(List<T> list) {
		return list == null ? new ArrayList<>() : list;
	}

	public static <K, V> Map<K, V> initMap(Map<K, V> map) {
		return map == null ? new LinkedHashMap<>() : map;
	}

	public static <T> T firstOrNull(Collection<T> values) {
		return isBlank(values) ? null : values.iterator().next();
	}

	public static <T> T secondOrNull(List<T> values) {
		return values == null || values.size() < 2 ? null : values.get(1);
	}

	public static <T> T lastOrNull(List<T> values) {
		return isBlank(values) ? null : values.get(values.size() - 1);
	}

	public static <T, R> List<R> mapValues(Collection<T> values, Function<? super T, ? extends R> mapper) {
		return values.stream().map(mapper).collect(Collectors.toList());
	}

	public static <T, R> List<R> map(Collection<T> values, Function<? super T, ? extends R> mapper) {
		return mapValues(values, mapper);
	}

	public static <T> List<T> filter(Collection<T> values, Predicate<? super T> predicate) {
		// ReportMgmtWidget.refresh filters its folders before the first load, while they are still null
		return values == null ? new ArrayList<>() : values.stream().filter(predicate).collect(Collectors.toList());
	}

	public static boolean containsIgnoreCase(Collection<String> values, String value) {
		return values != null && values.stream().anyMatch(v -> StringUtils.equalsIgnoreCase(v, value));
	}

	public static <T> boolean containsIgnoreCase(Collection<T> values, Function<T, String> mapper, String value) {
		return values != null && values.stream().anyMatch(v -> StringUtils.equalsIgnoreCase(mapper.apply(v), value));
	}

	public static <T> List<T> dedupe(Collection<T> values) {
		return new ArrayList<>(new LinkedHashSet<>(values));
	}

	/**
	 * Keeps the first spelling of each value.
	 */
	public static List<String> dedupeIgnoreCase(Collection<String> values) {
		Set<String> seen = newSetIgnoreCase();
		return values.stream().filter(seen::add).collect(Collectors.toList());
	}

	public static List<String> dedupeAndSortIgnoreCase(Collection<String> values) {
		List<String> list = dedupeIgnoreCase(values);
		list.sort(String.CASE_INSENSITIVE_ORDER);
		return list;
	}

	public static Set<String> newSetIgnoreCase() {
		return new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Keys match ignoring case, keep the case of their first put and stay in insertion order.
	 */
	public static <V> Map<String, V> newMapIgnoreCase() {
		return new LinkedCaseInsensitiveMap<>();
	}

	public static <V> Map<String, V> newMapIgnoreCase(Map<String, ? extends V> map) {
		Map<String, V> newMap = newMapIgnoreCase();
		newMap.putAll(map);
		return newMap;
	}

	/**
	 * Takes key-value pairs in order, e.g. mapOf("a", 1, "b", 2). The rest may also be passed as
	 * one array. The map keeps the order given.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapOf(K key, V value, Object... keyValues) {
		Map<K, V> map = new LinkedHashMap<>();
		map.put(key, value);
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * A later value with the same key replaces an earlier one.
	 */
	public static <K, T> Map<K, T> toMap(Collection<T> values, Function<? super T, K> keyMapper) {
		Map<K, T> map = new LinkedHashMap<>();
		values.forEach(v -> map.put(keyMapper.apply(v), v));
		return map;
	}

	public static <T> Map<String, T> toMapIgnoreCase(Collection<T> values, Function<? super T, String> keyMapper) {
		Map<String, T> map = newMapIgnoreCase();
		values.forEach(v -> map.put(keyMapper.apply(v), v));
		return map;
	}

	public static <T> StringMap<T> toStringMap(Collection<T> values, Function<? super T, String> keyMapper) {
		StringMap<T> map = new StringMap<>();
		values.forEach(v -> map.put(keyMapper.apply(v), v));
		return map;
	}

	public static <K, T> MultiMap<K, T> toMultiMap(Collection<T> values, Function<? super T, K> keyMapper) {
		MultiMap<K, T> map = new MultiMap<>();
		values.forEach(v -> map.put(keyMapper.apply(v), v));
		return map;
	}

	/**
	 * Splits into chunks of at most size items, e.g. 5 items by 2 gives [2, 2, 1].
	 */
	public static <T> List<List<T>> splitLists(List<T> values, int size) {
		List<List<T>> lists = new ArrayList<>();
		for (int i = 0; i < values.size(); i += size) {
			lists.add(new ArrayList<>(values.subList(i, Math.min(values.size(), i + size))));
		}
		return lists;
	}

	/**
	 * Returns one list per predicate plus a last list for the rest. Each value goes to the list
	 * of the first predicate it matches.
	 */
	@SafeVarargs
	public static <T> List<List<T>> splitLists(List<T> values, Predicate<T>... predicates) {
		List<List<T>> lists = new ArrayList<>();
		for (int i = 0; i <= predicates.length; i++) {
			lists.add(new ArrayList<>());
		}
		for (T value : values) {
			int index = 0;
			while (index < predicates.length && !predicates[index].test(value)) {
				index++;
			}
			lists.get(index).add(value);
		}
		return lists;
	}

	/**
	 * Throws a BusinessException naming the source when a value's text repeats, ignoring case.
	 */
	public static void ensureNoDuplicates(String source, Collection<?> values) {
		Set<String> seen = newSetIgnoreCase();
		List<String> duplicates = values.stream().map(String::valueOf).filter(v -> !seen.add(v))
				.collect(Collectors.toList());
		if (!duplicates.isEmpty()) {
			throw new BusinessException("Duplicate values " + duplicates + " found in " + source);
		}
	}

	// ===== Dates and delays

	/**
	 * Adds amounts such as "1d", "-2h" or "1y 6M" (ms, s, m, h, d, w, M, y; m is minutes and M
	 * months).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Temporal> T add(T temporal, String amount) {
		if (temporal == null || isBlank(amount)) {
			return temporal;
		}
		Matcher matcher = AMOUNT_PATTERN.matcher(amount.trim());
		int end = 0;
		while (matcher.find()) {
			if (StringUtils.isNotBlank(amount.trim().substring(end, matcher.start()).replace(",", ""))) {
				break;
			}
			temporal = (T) temporal.plus(Long.parseLong(matcher.group(1)), UNITS.get(matcher.group(2)));
			end = matcher.end();
		}
		if (end == 0 || StringUtils.isNotBlank(amount.trim().substring(end))) {
			throw new BusinessException("Invalid amount [" + amount + "] to add, expected e.g. 1d or -2h");
		}
		return temporal;
	}

	/**
	 * Splits [from, to] into consecutive ranges of the given days, the last one ending at to.
	 */
	public static List<Pair<ZonedDateTime, ZonedDateTime>> splitDateTime(ZonedDateTime from, ZonedDateTime to, int days) {
		List<Pair<ZonedDateTime, ZonedDateTime>> ranges = new ArrayList<>();
		ZonedDateTime start = from;
		while (start.isBefore(to)) {
			ZonedDateTime end = start.plusDays(Math.max(1, days));
			end = end.isAfter(to) ? to : end;
			ranges.add(new Pair<>(start, end));
			start = end;
		}
		return ranges;
	}

	/**
	 * base for the first attempt, doubled for each later one, never above max.
	 */
	public static int getExponentialDelay(int attempt, int base, int max) {
		long delay = (long) base << Math.min(30, Math.max(0, attempt - 1));
		return (int) Math.min(max, delay);
	}

	/**
	 * Works out the next wait. Exponential doubles the previous wait, starting at "delay" and capped
	 * by "max" when given.
	 */
	public static DelayState getDelay(DelaySettings settings, DelayState previous) {
		Map<String, Object> props = initMap(settings.getProperties());
		DelayType type = firstNotNull(settings.getType(), DelayType.none);
		long delay = 0;
		switch (type) {
		case fixed:
			delay = parseInt(props.get("delay"), 0);
			break;
		case random:
			int min = parseInt(props.get("min"), 0);
			int max = Math.max(min, parseInt(props.get("max"), min));
			delay = ThreadLocalRandom.current().nextLong(min, max + 1L);
			break;
		case exponential:
			long previousDelay = previous == null ? 0 : previous.getDelay();
			delay = previousDelay <= 0 ? parseInt(props.get("delay"), 0) : previousDelay * 2;
			delay = Math.min(delay, parseInt(props.get("max"), Integer.MAX_VALUE));
			break;
		default:
			break;
		}
		return new DelayState().setDelay(delay);
	}

	/**
	 * An interrupt only ends this sleep early: callers wake sleeping threads that way (the dataload
	 * run monitor) and then expect later sleeps to last.
	 */
	public static void sleepMs(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static void sleepSecs(long secs) {
		sleepMs(secs * 1000);
	}

	// ===== Running code

	/**
	 * Runs the code and ignores any failure, logging it at debug level.
	 */
	public static void runQuietly(CheckedRunnable runnable) {
		try {
			runnable.run();
		} catch (Exception e) {
			logger.debug("Ignored error", e);
		}
	}

	/**
	 * Runs the code and logs a failure as a warning instead of throwing it.
	 */
	public static void runIgnoreError(CheckedRunnable runnable) {
		try {
			runnable.run();
		} catch (Exception e) {
			logger.warn("Ignored error: " + e.getMessage(), e);
		}
	}

	/**
	 * Empty when the supplier fails or gives null. Errors such as OutOfMemoryError still propagate.
	 */
	public static <T> Optional<T> tryOf(CheckedSupplier<T> supplier) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			return Optional.empty();
		}
	}

	public static <T> T tryOf(CheckedSupplier<T> supplier, T defaultValue) {
		return tryOf(supplier).orElse(defaultValue);
	}

	/**
	 * Runs the consumer for every value on the given executor and waits for all of them. The first
	 * failure is then rethrown.
	 */
	public static <T> void runInParallel(ExecutorService executor, List<T> values, Consumer<T> consumer) {
		List<Future<?>> futures = mapValues(values, v -> executor.submit(() -> consumer.accept(v)));
		RuntimeException failure = null;
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				failure = failure != null ? failure
						: cause instanceof RuntimeException ? (RuntimeException) cause : new SystemException(cause.getMessage(), cause);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				failure = failure != null ? failure : new SystemException("Interrupted", e);
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	public static <T> T newInstance(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SystemException("Could not create an instance of " + cls.getName(), e);
		}
	}

	public static Object newInstance(String className) {
		try {
			return newInstance(Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new SystemException("Class not found " + className, e);
		}
	}

	/**
	 * Closes the object if it is AutoCloseable, ignoring failures. Returns null so a field can be
	 * cleared in the same statement.
	 */
	public static <T> T closeQuietly(T obj) {
		if (obj instanceof AutoCloseable) {
			try {
				((AutoCloseable) obj).close();
			} catch (Exception e) {
				logger.debug("Could not close " + obj, e);
			}
		}
		return null;
	}

	public static void flushQuietly(Flushable obj) {
		if (obj != null) {
			try {
				obj.flush();
			} catch (Exception e) {
				logger.debug("Could not flush " + obj, e);
			}
		}
	}

	/**
	 * Implementation-Version of the class's jar, or "dev" when not run from a jar.
	 */
	public static String getVersion(Class<?> cls) {
		return firstNotBlank(cls.getPackage() == null ? null : cls.getPackage().getImplementationVersion(), "dev");
	}

	// ===== Files

	public static String getWorkingDir() {
		return System.getProperty("user.dir");
	}

	/**
	 * Directory for the temp files and dirs created here; the system temp dir until set.
	 */
	public static void setRaldefenTempDir(File dir) {
		dir.mkdirs();
		raldefenTempDir = dir;
	}

	public static File createTempFile(String prefix, String suffix) {
		try {
			raldefenTempDir.mkdirs();
			return File.createTempFile(prefix, suffix, raldefenTempDir);
		} catch (IOException e) {
			throw new SystemException("Could not create temp file " + prefix + suffix, e);
		}
	}

	public static File createTempDir(String prefix) {
		try {
			raldefenTempDir.mkdirs();
			return Files.createTempDirectory(raldefenTempDir.toPath(), prefix).toFile();
		} catch (IOException e) {
			throw new SystemException("Could not create temp dir " + prefix, e);
		}
	}

	public static File writeTempFile(String content, String extension) {
		return writeFile(createTempFile("raldefen-", ensurePrefix(extension, ".")), content);
	}

	public static String getAbsolutePath(File file) {
		return file == null ? null : file.getAbsolutePath();
	}

	/**
	 * Uses forward slashes and resolves "." and ".." parts.
	 */
	public static String normalizeFilePath(String path) {
		return path == null ? null : firstNotNull(FilenameUtils.normalize(path, true), FilenameUtils.separatorsToUnix(path));
	}

	public static String normalizeFileSeparator(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * Letters, digits, dots, underscores and dashes are kept, runs of anything else become one dash.
	 */
	public static String toFriendlyPath(String name) {
		return emptyIfNull(name).replaceAll("[^A-Za-z0-9._-]+", "-");
	}

	/**
	 * Replaces characters that are not allowed in file names with underscores.
	 */
	public static String cleanFileName(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/**
	 * The path relative to base, with forward slashes, e.g. base /a and /a/b/c.txt give b/c.txt.
	 */
	public static String relativize(File base, File path) {
		return normalizeFileSeparator(base.getAbsoluteFile().toPath().relativize(path.getAbsoluteFile().toPath()).toString());
	}

	public static String relativize(String base, String path) {
		return relativize(new File(base), new File(path));
	}

	/**
	 * An existing file with content; an empty file, such as a new package.xml, is not valid.
	 */
	public static boolean isValidFile(String file) {
		return isNotBlank(file) && new File(file).isFile() && new File(file).length() > 0;
	}

	public static boolean isValidDir(String dir) {
		return isNotBlank(dir) && new File(dir).isDirectory();
	}

	/**
	 * True when the file starts with the UTF-8 byte order mark.
	 */
	public static boolean isUtf8File(File file) {
		byte[] bom = new byte[3];
		try (InputStream in = new FileInputStream(file)) {
			return in.read(bom) == 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF;
		} catch (IOException e) {
			throw new SystemException("Could not read file " + file, e);
		}
	}

	public static String readFile(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Could not read file " + file, e);
		}
	}

	public static String readFile(String file) {
		return readFile(new File(file));
	}

	public static byte[] readFileAsBytes(File file) {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new SystemException("Could not read file " + file, e);
		}
	}

	/**
	 * Creates missing parent dirs and returns the file.
	 */
	public static File writeFile(File file, String content) {
		return writeFile(file, emptyIfNull(content).getBytes(StandardCharsets.UTF_8));
	}

	public static File writeFile(String file, String content) {
		return writeFile(new File(file), content);
	}

	public static File writeFile(File file, byte[] content) {
		try {
			FileUtils.writeByteArrayToFile(file, content);
			return file;
		} catch (IOException e) {
			throw new SystemException("Could not write file " + file, e);
		}
	}

	public static File writeFile(String file, byte[] content) {
		return writeFile(new File(file), content);
	}

	public static void copyFile(File from, File to) {
		try {
			FileUtils.copyFile(from, to);
		} catch (IOException e) {
			throw new SystemException("Could not copy " + from + " to " + to, e);
		}
	}

	public static void copyFile(String from, String to) {
		copyFile(new File(from), new File(to));
	}

	public static void moveFile(File from, File to, boolean overwrite) {
		try {
			if (overwrite) {
				FileUtils.deleteQuietly(to);
			}
			FileUtils.moveFile(from, to);
		} catch (IOException e) {
			throw new SystemException("Could not move " + from + " to " + to, e);
		}
	}

	/**
	 * With overwrite an existing target dir is replaced.
	 */
	public static void moveDir(File from, File to, boolean overwrite) {
		try {
			if (overwrite) {
				FileUtils.deleteDirectory(to);
			}
			FileUtils.moveDirectory(from, to);
		} catch (IOException e) {
			throw new SystemException("Could not move " + from + " to " + to, e);
		}
	}

	public static void deleteDir(File dir) {
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			throw new SystemException("Could not delete " + dir, e);
		}
	}

	public static void deleteDir(String dir) {
		deleteDir(new File(dir));
	}

	public static void deleteDirQuietly(File dir) {
		FileUtils.deleteQuietly(dir);
	}

	public static void deleteDirQuietly(String dir) {
		if (isNotBlank(dir)) {
			deleteDirQuietly(new File(dir));
		}
	}

	public static void deleteFileQuietly(File file) {
		FileUtils.deleteQuietly(file);
	}

	public static void deleteFileQuietly(String file) {
		if (isNotBlank(file)) {
			deleteFileQuietly(new File(file));
		}
	}

	/**
	 * Deletes the content of the dir, keeping the dir itself.
	 */
	public static void emptyDir(String dir) {
		try {
			if (isValidDir(dir)) {
				FileUtils.cleanDirectory(new File(dir));
			}
		} catch (IOException e) {
			throw new SystemException("Could not empty " + dir, e);
		}
	}

	public static void emptyDirQuietly(String dir) {
		runQuietly(() -> emptyDir(dir));
	}

	/**
	 * Deletes every dir under the given one that holds no files, deepest first.
	 */
	public static void deleteEmptyDirs(String dir) {
		for (File sub : listDirs(new File(dir), true)) {
			String[] children = sub.list();
			if (children == null || children.length == 0) {
				sub.delete();
			}
		}
	}

	/**
	 * All files under the dir, sub dirs included.
	 */
	public static List<File> listFiles(File dir) {
		return listFiles(dir, null);
	}

	/**
	 * Files under the dir, sub dirs included, whose names end with suffix (any when null).
	 */
	public static List<File> listFiles(File dir, String suffix) {
		return listFiles(dir, suffix, true);
	}

	public static List<File> listFiles(File dir, String suffix, boolean recursive) {
		return walk(dir, recursive).filter(File::isFile)
				.filter(f -> suffix == null || f.getName().endsWith(suffix)).collect(Collectors.toList());
	}

	public static List<File> listDirs(File dir, boolean recursive) {
		return walk(dir, recursive).filter(File::isDirectory).collect(Collectors.toList());
	}

	public static List<File> listDirs(String dir, boolean recursive) {
		return listDirs(new File(dir), recursive);
	}

	public static List<File> listFilesAndDirs(File dir, boolean recursive) {
		return walk(dir, recursive).collect(Collectors.toList());
	}

	/**
	 * Paths of the files under the dir relative to it, e.g. "c/x.js", with the given suffix (any
	 * when null).
	 */
	public static List<String> listPaths(File dir, String suffix) {
		return mapValues(listFiles(dir, suffix, true), f -> relativize(dir, f));
	}

	public static List<File> toFiles(Collection<String> paths) {
		return mapValues(paths, File::new);
	}

	// The dir's entries sorted by name; recursive also walks sub dirs, listing their content
	// before the dir itself so deletes can go deepest first.
	private static Stream<File> walk(File dir, boolean recursive) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return Stream.empty();
		}
		Arrays.sort(children, Comparator.comparing(File::getName));
		return Arrays.stream(children).flatMap(f -> recursive && f.isDirectory()
				? Stream.concat(walk(f, true), Stream.of(f)) : Stream.of(f));
	}
}
