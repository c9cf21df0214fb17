/*
 * Reads plugin.xml from the working directory and the Java sources under src/main/java to check
 * three things. Every class attribute must load. Every view, editor and command id found in code
 * must be declared. Every editor contributor must be able to add itself to a main menu rebuilt
 * from plugin.xml. usedIds finds ids in code with regular expressions and keys them as "kind id"
 * strings, registeredIds collects declared ids per kind, and the test compares the two. Paths are
 * relative, so the tests must run from the project root.
 */
package com.raldefen.renrotix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks plugin.xml against the build: every class it names loads, and every view, editor and
 * command id the sources open or run is declared (here or in a platform plugin.xml on the classpath).
 */
class PluginXmlRegistrationTest {

	/**
	 * Relative to the working directory, like pom.xml below.
	 */
	private static final Path PLUGIN_XML = Path.of("plugin.xml");
	private static final List<Path> SOURCE_ROOTS = List.of(Path.of("src/main/java"));
	/** Extension point -> element kind whose id attribute registers a view, editor or command. */
	private static final Map<String, String> POINTS = Map.of("org.eclipse.ui.views", "view",
			"org.eclipse.ui.editors", "editor", "org.eclipse.ui.commands", "command");
	/** Calls that name an id; group 1 is the id. */
	private static final Map<String, List<Pattern>> USES = Map.of(
			"view", List.of(Pattern.compile("(?:showView|addView)\\(\\s*\"([\\w.]+)\"")),
			"editor", List.of(Pattern.compile("openEditor\\(\\s*\"([\\w.]+)\""),
					Pattern.compile("openEditor\\([^;\"]*?,\\s*\"([\\w.]+)\"\\s*\\)")),
			"command", List.of(Pattern.compile("execute(?:Param)?Command(?:Async)?\\(\\s*\"([\\w.]+)\"")));
	/**
	 * Matches part classes' id constants under either spelling, ID or Id.
	 */
	private static final Pattern PART_ID = Pattern.compile("static final String (?:ID|Id)\\s*=\\s*\"([\\w.]+)\"");
	/**
	 * Matches any String constant. It is applied only to the Commands file, where every such
	 * constant is taken as a command id.
	 */
	private static final Pattern COMMAND_CONSTANT = Pattern.compile("String \\w+\\s*=\\s*\"([\\w.]+)\"");

	@Test
	void everyClassAttributeNamesAClassInTheBuild() throws Exception {
		// A TreeSet drops repeated class names and sorts the failure list.
		Set<String> names = new TreeSet<>();
		// "*" selects every element at any depth.
		NodeList all = parse(Files.newInputStream(PLUGIN_XML)).getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			for (String attr : List.of("class", "contributorClass")) {
				if (!e.getAttribute(attr).isEmpty()) names.add(e.getAttribute(attr));
			}
		}
		List<String> excludes = excludedSources();
		// Each class that fails to load is labelled with its likely reason: excluded in the pom,
		// or absent from the build.
		List<String> missing = names.stream().filter(n -> !loads(n)).map(n -> n + (isExcluded(n, excludes)
				? "  (excluded by the pom's compiler <excludes>)" : "  (not in the build)")).collect(Collectors.toList());
		assertTrue(missing.isEmpty(), missing.size() + " of " + names.size()
				+ " classes named in plugin.xml do not load yet:\n  " + String.join("\n  ", missing));
	}

	@Test
	void everyIdTheCodeUsesIsRegistered() throws Exception {
		Map<String, Set<String>> registered = registeredIds();
		Map<String, String> missing = new TreeMap<>();
		usedIds().forEach((use, file) -> {
			// The key is split at its first space into kind and id.
			String[] kindAndId = use.split(" ", 2);
			// A kind with no declarations counts as an empty set, so each of its ids is reported.
			if (!registered.getOrDefault(kindAndId[0], Set.of()).contains(kindAndId[1])) missing.put(use, file);
		});
		assertTrue(missing.isEmpty(), "ids used by the code but not registered:\n  " + missing.entrySet().stream()
				.map(e -> e.getKey() + "  (" + e.getValue() + ")").collect(Collectors.joining("\n  ")));
	}

	/**
	 * Each editor's action bar contributor adds its actions to the main menu's groups as the
	 * workbench builds them from plugin.xml (the text editors' into Edit's find.ext group).
	 */
	@Test
	void editorContributorsFindTheirMenuGroups() throws Exception {
		// An unlabelled root, standing in for the workbench menu bar.
		MenuManager main = new MenuManager();
		Document xml = parse(Files.newInputStream(PLUGIN_XML));
		NodeList menus = xml.getElementsByTagName("menu");
		for (int i = 0; i < menus.getLength(); i++) {
			Element menu = (Element) menus.item(i);
			// Only menus contributed directly to the main menu are rebuilt.
			if (!((Element) menu.getParentNode()).getAttribute("locationURI").equals("menu:org.eclipse.ui.main.menu")) continue;
			MenuManager manager = new MenuManager(menu.getAttribute("label"), menu.getAttribute("id"));
			main.add(manager);
			NodeList separators = menu.getElementsByTagName("separator");
			for (int j = 0; j < separators.getLength(); j++) {
				Element sep = (Element) separators.item(j);
				// Separators inside nested menus are skipped, so each belongs only to its own
				// menu.
				if (sep.getParentNode() != menu) continue;
				String name = sep.getAttribute("name");
				// visible="false" becomes a GroupMarker, otherwise a Separator. Both create a
				// named group that contributors can add to.
				manager.add("false".equals(sep.getAttribute("visible")) ? new GroupMarker(name) : new Separator(name));
			}
		}
		NodeList editors = xml.getElementsByTagName("editor");
		for (int i = 0; i < editors.getLength(); i++) {
			// Each contributor is built through its no-argument constructor. Any exception from
			// that or from contributeToMenu fails the test.
			String contributor = ((Element) editors.item(i)).getAttribute("contributorClass");
			if (!contributor.isEmpty()) {
				((EditorActionBarContributor) Class.forName(contributor).getConstructor().newInstance()).contributeToMenu(main);
			}
		}
	}

	/** "kind id" -> first source file using it. */
	private static Map<String, String> usedIds() throws IOException {
		// A TreeMap keeps the failure message sorted by kind and id.
		Map<String, String> used = new TreeMap<>();
		for (Path root : SOURCE_ROOTS) {
			try (Stream<Path> files = Files.walk(root)) {
				// The method reference is cast to Iterable so the stream can be walked in a
				// for-each while the try closes it.
				for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
					String src = Files.readString(file);
					// Backslashes become slashes so the folder checks below also match Windows
					// paths.
					String path = file.toString().replace('\\', '/');
					USES.forEach((kind, patterns) -> patterns.forEach(p -> collect(p.matcher(src), kind, path, used)));
					// In editor folders an ID constant is taken as an editor id; in view folders,
					// as a view id.
					if (path.contains("/ui/editor/")) collect(PART_ID.matcher(src), "editor", path, used);
					if (path.contains("/ui/view/") || path.contains("/ui/recentrecords/")) collect(PART_ID.matcher(src), "view", path, used);
					if (path.endsWith("/ui/command/Commands.java")) collect(COMMAND_CONSTANT.matcher(src), "command", path, used);
				}
			}
		}
		return used;
	}

	/**
	 * putIfAbsent keeps the first file the walk finds for each id.
	 */
	private static void collect(Matcher m, String kind, String file, Map<String, String> used) {
		while (m.find()) used.putIfAbsent(kind + " " + m.group(1), file);
	}

	/** kind -> ids declared by this plugin.xml and by the platform's plugin.xml files on the classpath. */
	private static Map<String, Set<String>> registeredIds() throws Exception {
		// This project's plugin.xml is read first, followed by every plugin.xml the class loader
		// can find, including those inside platform jars.
		List<InputStream> sources = new ArrayList<>(List.of(Files.newInputStream(PLUGIN_XML)));
		for (URL url : Collections.list(PluginXmlRegistrationTest.class.getClassLoader().getResources("plugin.xml"))) {
			sources.add(url.openStream());
		}
		Map<String, Set<String>> ids = new TreeMap<>();
		for (InputStream in : sources) {
			NodeList extensions = parse(in).getElementsByTagName("extension");
			for (int i = 0; i < extensions.getLength(); i++) {
				// Extension points other than views, editors and commands are ignored.
				String kind = POINTS.get(((Element) extensions.item(i)).getAttribute("point"));
				if (kind == null) continue;
				NodeList parts = ((Element) extensions.item(i)).getElementsByTagName(kind);
				for (int j = 0; j < parts.getLength(); j++) {
					// getElementsByTagName also finds nested elements. One without an id attribute
					// adds the empty string.
					ids.computeIfAbsent(kind, k -> new TreeSet<>()).add(((Element) parts.item(j)).getAttribute("id"));
				}
			}
		}
		return ids;
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turns off fetching of external DTDs, so parsing needs no network access.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The try closes whichever stream the caller opened.
		try (in) {
			return factory.newDocumentBuilder().parse(in);
		}
	}

	private static boolean loads(String className) {
		try {
			// false skips static initialisation. LinkageError also covers classes whose
			// dependencies are not on the classpath.
			Class.forName(className, false, PluginXmlRegistrationTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	private static List<String> excludedSources() throws IOException {
		// Collects the text of every exclude element anywhere in pom.xml.
		Matcher m = Pattern.compile("<exclude>([^<]+)</exclude>").matcher(Files.readString(Path.of("pom.xml")));
		List<String> excludes = new ArrayList<>();
		while (m.find()) excludes.add(m.group(1).trim());
		return excludes;
	}

	private static boolean isExcluded(String className, List<String> excludes) {
		String path = className.replace('.', '/') + ".java";
		// A class matches an exclude equal to its path or ending it after a slash. For example,
		// a/b/Foo.java matches both a/b/Foo.java and Foo.java.
		return excludes.stream().anyMatch(e -> path.equals(e) || path.endsWith("/" + e));
	}
}
