package com.raldefen.renrotix.internal.tools.json2apex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Works out the Apex types for a JSON document read by Jackson into maps, lists and boxed
 * scalars. Every JSON object becomes an Apex class named after its property; objects with the
 * same members share one class, and the elements of an array are merged into one type. JSON keys
 * that are not valid Apex field names are renamed, and then the generated code must parse the
 * JSON explicitly with a JSONParser instead of System.JSON.deserialize.
 */
public class TypeFactory {

	private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("abstract activate and any array as asc "
			+ "autonomous begin bigdecimal blob boolean break bulk by byte case cast catch char class collect commit "
			+ "const continue currency date datetime decimal default delete desc do double else end enum exception "
			+ "exit export extends false final finally float for from global goto group having hint if implements "
			+ "import in inner insert instanceof int integer interface into join like limit list long loop map merge "
			+ "new not null nulls number object of on or outer override package parallel pragma private protected "
			+ "public retrieve return rollback select set short sobject sort static string super switch synchronized "
			+ "system testmethod then this throw time transaction trigger true try undelete update upsert using "
			+ "virtual void webservice when where while").split(" ")));

	private final Map<String, ApexType> types = new LinkedHashMap<>();
	private final List<ClassType> classes = new ArrayList<>();
	private final Map<String, ClassType> classesBySignature = new HashMap<>();
	private final Set<String> classNames = new HashSet<>();
	private String rootName;
	private boolean explicitParse;

	/**
	 * The first call describes the root: a JSON object then becomes the class named name itself.
	 */
	public ApexType typeOfObject(String name, Object value) {
		if (rootName == null) {
			rootName = name;
			classNames.add(name.toLowerCase());
			if (value instanceof Map) {
				return classOf(name, Arrays.asList((Map<?, ?>) value), true);
			}
		}
		return typeOfValues(name, Arrays.asList(value));
	}

	/**
	 * All types in use, each once, so the helpers they need are generated once.
	 */
	public Collection<ApexType> allTypes() {
		return types.values();
	}

	public List<ClassType> getClasses() {
		return classes;
	}

	public boolean shouldGenerateExplicitParse() {
		return explicitParse;
	}

	/**
	 * One type for all values found under one name: objects are merged into a class, arrays into
	 * a list of their merged elements, scalars into the widest scalar type. Only nulls give Object.
	 */
	private Base typeOfValues(String name, List<?> values) {
		List<Map<?, ?>> maps = values.stream().filter(v -> v instanceof Map).map(v -> (Map<?, ?>) v)
				.collect(Collectors.toList());
		if (!maps.isEmpty()) {
			return classOf(name, maps, false);
		}
		List<?> lists = values.stream().filter(v -> v instanceof List).collect(Collectors.toList());
		if (!lists.isEmpty()) {
			List<Object> elements = new ArrayList<>();
			lists.forEach(l -> elements.addAll((List<?>) l));
			return register(new ListType(typeOfValues(name, elements)));
		}
		Primitive type = Primitive.OBJECT;
		for (Object value : values) {
			type = Primitive.wider(type, Primitive.of(value));
		}
		return register(type);
	}

	private Base classOf(String name, List<Map<?, ?>> maps, boolean root) {
		Map<String, List<Object>> valuesByKey = new LinkedHashMap<>();
		maps.forEach(map -> map.forEach((k, v) -> valuesByKey.computeIfAbsent(String.valueOf(k), key -> new ArrayList<>()).add(v)));

		List<Member> members = new ArrayList<>();
		Set<String> memberNames = new HashSet<>();
		valuesByKey.forEach((key, values) -> {
			String memberName = uniqueName(identifier(key, false), memberNames);
			explicitParse |= !memberName.equals(key);
			members.add(new Member(key, memberName, typeOfValues(key, values)));
		});

		String signature = members.stream().map(m -> m.getJsonName() + ":" + m.getType().getName())
				.collect(Collectors.joining(";"));
		if (!root && classesBySignature.containsKey(signature)) {
			return classesBySignature.get(signature);
		}
		ClassType cls = new ClassType(root ? name : uniqueName(identifier(name, true), classNames), members, root);
		classes.add(cls);
		if (!root) {
			classesBySignature.put(signature, cls);
		}
		return register(cls);
	}

	private Base register(Base type) {
		return (Base) types.computeIfAbsent(type.getName(), k -> type);
	}

	/**
	 * A valid Apex identifier for a JSON key: letters, digits and single inner underscores,
	 * starting with a letter and not a reserved word. Class names start upper case.
	 */
	private static String identifier(String key, boolean className) {
		String id = key.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
		if (id.isEmpty() || Character.isDigit(id.charAt(0))) {
			id = "x" + id;
		}
		if (className) {
			id = Character.toUpperCase(id.charAt(0)) + id.substring(1);
		}
		return RESERVED.contains(id.toLowerCase()) ? id + "_Z" : id;
	}

	/**
	 * Apex names ignore case, so "Name" and "name" need different names.
	 */
	private static String uniqueName(String name, Set<String> taken) {
		String unique = name;
		for (int i = 2; !taken.add(unique.toLowerCase()); i++) {
			unique = name + i;
		}
		return unique;
	}

	/**
	 * Members shared by all generated types, read by the templates.
	 */
	public abstract static class Base extends ApexType {

		/** The Apex type as written inside the generated class, e.g. List<CreatedBy>. */
		public abstract String getName();

		/** The Apex type as written outside the generated class, e.g. List<Root.CreatedBy>. */
		public abstract String getQualifiedName();

		/** The part naming the type in helper method names, e.g. ListOfString. */
		abstract String getMethodName();

		public boolean isClassType() {
			return false;
		}

		/** The text as the body of an Apex string literal. */
		public String apexString(String text) {
			return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n")
					.replace("\t", "\\t");
		}

		@Override
		public String additionalMethods() {
			return "";
		}
	}

	public static class Primitive extends Base {
		static final Primitive OBJECT = new Primitive("Object", null);
		static final Primitive STRING = new Primitive("String", "getText");
		static final Primitive BOOLEAN = new Primitive("Boolean", "getBooleanValue");
		static final Primitive INTEGER = new Primitive("Integer", "getIntegerValue");
		static final Primitive LONG = new Primitive("Long", "getLongValue");
		static final Primitive DOUBLE = new Primitive("Double", "getDoubleValue");
		private static final List<Primitive> NUMBERS = Arrays.asList(INTEGER, LONG, DOUBLE);

		private final String name;
		private final String parserMethod;

		private Primitive(String name, String parserMethod) {
			this.name = name;
			this.parserMethod = parserMethod;
		}

		static Primitive of(Object value) {
			if (value == null) {
				return OBJECT;
			} else if (value instanceof Boolean) {
				return BOOLEAN;
			} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
				return INTEGER;
			} else if (value instanceof Number) {
				return value instanceof Long || value instanceof java.math.BigInteger ? LONG : DOUBLE;
			}
			return STRING;
		}

		/**
		 * Object gives way to any known type, and numbers widen to the larger type; otherwise the
		 * first type wins.
		 */
		static Primitive wider(Primitive a, Primitive b) {
			if (a == OBJECT) {
				return b;
			}
			if (NUMBERS.contains(a) && NUMBERS.contains(b)) {
				return NUMBERS.get(Math.max(NUMBERS.indexOf(a), NUMBERS.indexOf(b)));
			}
			return a;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getQualifiedName() {
			return name;
		}

		@Override
		String getMethodName() {
			return name;
		}

		/**
		 * A value of unknown type (null in the sample) is read as text; nested objects or arrays
		 * under it are skipped.
		 */
		@Override
		public String getParserExpr(String formatId) {
			return parserMethod == null ? "readUntyped(" + formatId + ")" : formatId + "." + parserMethod + "()";
		}

		@Override
		public String additionalMethods() {
			if (parserMethod != null) {
				return "";
			}
			return "\tprivate static Object readUntyped(System.JSONParser p) {\n"
					+ "\t\tSystem.JSONToken token = p.getCurrentToken();\n"
					+ "\t\tif (token == System.JSONToken.START_OBJECT || token == System.JSONToken.START_ARRAY) {\n"
					+ "\t\t\tconsumeObject(p);\n"
					+ "\t\t\treturn null;\n"
					+ "\t\t}\n"
					+ "\t\treturn p.getText();\n"
					+ "\t}\n";
		}
	}

	public class ClassType extends Base {
		private final String name;
		private final List<Member> members;
		private final boolean root;

		ClassType(String name, List<Member> members, boolean root) {
			this.name = name;
			this.members = members;
			this.root = root;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getQualifiedName() {
			return root ? name : rootName + "." + name;
		}

		@Override
		String getMethodName() {
			return name;
		}

		public List<Member> getMembers() {
			return members;
		}

		public boolean isRoot() {
			return root;
		}

		@Override
		public boolean isClassType() {
			return true;
		}

		@Override
		public String getParserExpr(String formatId) {
			return "new " + name + "(" + formatId + ")";
		}
	}

	public static class ListType extends Base {
		private final Base element;

		ListType(Base element) {
			this.element = element;
		}

		@Override
		public String getName() {
			return "List<" + element.getName() + ">";
		}

		@Override
		public String getQualifiedName() {
			return "List<" + element.getQualifiedName() + ">";
		}

		@Override
		String getMethodName() {
			return "ListOf" + element.getMethodName();
		}

		@Override
		public String getParserExpr(String formatId) {
			return "arrayOf" + element.getMethodName() + "(" + formatId + ")";
		}

		/**
		 * Reads the array the parser is on (or, on a new parser, the first one).
		 */
		@Override
		public String additionalMethods() {
			return "\tprivate static " + getName() + " arrayOf" + element.getMethodName() + "(System.JSONParser p) {\n"
					+ "\t\t" + getName() + " res = new " + getName() + "();\n"
					+ "\t\tif (p.getCurrentToken() == null) p.nextToken();\n"
					+ "\t\twhile (p.nextToken() != System.JSONToken.END_ARRAY) {\n"
					+ "\t\t\tres.add(" + element.getParserExpr("p") + ");\n"
					+ "\t\t}\n"
					+ "\t\treturn res;\n"
					+ "\t}\n";
		}
	}

	/**
	 * A field of a generated class: its JSON key, its Apex name and its type.
	 */
	public static class Member {
		private final String jsonName;
		private final String name;
		private final Base type;

		Member(String jsonName, String name, Base type) {
			this.jsonName = jsonName;
			this.name = name;
			this.type = type;
		}

		public String getJsonName() {
			return jsonName;
		}

		public String getName() {
			return name;
		}

		public Base getType() {
			return type;
		}

		public boolean isRenamed() {
			return !name.equals(jsonName);
		}
	}
}
