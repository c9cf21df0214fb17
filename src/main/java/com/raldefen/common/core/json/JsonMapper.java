package com.raldefen.common.core.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * The application's single Jackson setup. Objects are read and written through their fields (any
 * visibility) and public getters; transient fields are left out; unknown properties are ignored.
 * ZonedDateTime and LocalDate are written as ISO strings. Files are pretty printed, strings are
 * compact. Every failure is rethrown unchecked as a {@link SystemException}.
 */
public class JsonMapper {

	public static final JsonMapper INSTANCE = new JsonMapper();

	private final ObjectMapper mapper;

	private final ObjectWriter prettyWriter;

	private JsonMapper() {
		SimpleModule timeModule = new SimpleModule("RaldefenTime");
		addType(timeModule, ZonedDateTime.class, DateTimeFormatter.ISO_OFFSET_DATE_TIME::format, TypeUtils::toDateTime);
		addType(timeModule, LocalDate.class, LocalDate::toString, TypeUtils::toDate);

		mapper = com.fasterxml.jackson.databind.json.JsonMapper.builder()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
				.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
				.visibility(PropertyAccessor.FIELD, Visibility.ANY)
				.addModule(timeModule)
				.build();
		prettyWriter = mapper.writerWithDefaultPrettyPrinter();
	}

	private static <T> void addType(SimpleModule module, Class<T> type, Function<T, String> format,
			Function<String, T> parse) {
		module.addSerializer(type, new JsonSerializer<T>() {
			@Override
			public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
				gen.writeString(format.apply(value));
			}
		});
		module.addDeserializer(type, new JsonDeserializer<T>() {
			@Override
			public T deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
				return parse.apply(parser.getValueAsString());
			}
		});
	}

	public String toJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new SystemException("Exception while converting to json: " + e.getMessage(), e);
		}
	}

	/** Same as {@link #toJson(Object)}; kept for callers that name the unchecked variant. */
	public String toJsonUnchecked(Object value) {
		return toJson(value);
	}

	/** Writes the value pretty printed to the file, creating missing parent folders. */
	public File toJson(File file, Object value) {
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			prettyWriter.writeValue(file, value);
			return file;
		} catch (IOException e) {
			throw new SystemException("Exception while writing json file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Like {@link #toJson(File, Object)}, except that a String is taken as ready JSON and written as it is. */
	public File writeFile(File file, Object value) {
		if (!(value instanceof String)) {
			return toJson(file, value);
		}
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.writeString(file.toPath(), (String) value, StandardCharsets.UTF_8);
			return file;
		} catch (IOException e) {
			throw new SystemException("Exception while writing json file " + file + ": " + e.getMessage(), e);
		}
	}

	public File writeFile(String file, Object value) {
		return writeFile(new File(file), value);
	}

	/** A JSON object as a map; null for null or blank input. */
	public Map<String, Object> toObject(String json) {
		if (json == null || json.isBlank()) {
			return null;
		}
		try {
			return mapper.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			throw new SystemException("Exception while parsing json: " + e.getMessage(), e);
		}
	}

	public <T> T toObject(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new SystemException("Exception while parsing json to " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	public <T> T toObject(File file, Class<T> type) {
		try {
			return mapper.readValue(file, type);
		} catch (IOException e) {
			throw new SystemException("Exception while reading json file " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the first file, then applies each following file on top of it: their properties
	 * replace earlier ones, and properties marked @JsonMerge are merged.
	 */
	public <T> T toObject(List<File> files, Class<T> type) {
		T result = toObject(files.get(0), type);
		for (File file : files.subList(1, files.size())) {
			try {
				result = mapper.readerForUpdating(result).readValue(file);
			} catch (IOException e) {
				throw new SystemException("Exception while reading json file " + file + ": " + e.getMessage(), e);
			}
		}
		return result;
	}

	/** Null when the file is missing or cannot be read as the type. */
	public <T> T toObjectQuietly(File file, Class<T> type) {
		try {
			return file.exists() ? mapper.readValue(file, type) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Empty when the file does not exist or is empty (a new temp file); a file that cannot be parsed throws. */
	public <T> Optional<T> readFile(File file, Class<T> type) {
		return file.length() > 0 ? Optional.ofNullable(toObject(file, type)) : Optional.empty();
	}

	public <T> Optional<T> readFile(String file, Class<T> type) {
		return readFile(new File(file), type);
	}

	public <T> List<T> toList(String json, Class<T> type) {
		try {
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, type));
		} catch (IOException e) {
			throw new SystemException("Exception while parsing json list of " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Copies the properties of one object into a new object of another type. */
	public <T> T transform(Object value, Class<T> type) {
		try {
			return mapper.convertValue(value, type);
		} catch (IllegalArgumentException e) {
			throw new SystemException("Exception while converting to " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** A copy made by writing the value to JSON and reading it back as the same class. */
	@SuppressWarnings("unchecked")
	public <T> T deepClone(T value) {
		if (value == null) {
			return null;
		}
		try {
			return (T) mapper.readValue(mapper.writeValueAsBytes(value), value.getClass());
		} catch (IOException e) {
			throw new SystemException("Exception while cloning " + value.getClass().getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Re-indents JSON text; invalid JSON throws. */
	public String prettify(String json) {
		try {
			return prettyWriter.writeValueAsString(mapper.readTree(json));
		} catch (IOException e) {
			throw new SystemException("Exception while formatting json: " + e.getMessage(), e);
		}
	}
}
