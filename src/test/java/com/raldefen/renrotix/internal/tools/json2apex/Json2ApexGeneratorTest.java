package com.raldefen.renrotix.internal.tools.json2apex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * How the generator maps JSON to Apex types when every key is already a valid Apex name.
 */
class Json2ApexGeneratorTest {

	@Test
	void sharesClassesForEqualObjectsMergesArrayElementsAndDeserializes() {
		String out = new Json2ApexGenerator().generate(" {\"source\": {\"x\": 1}, \"target\": {\"x\": 2}, \"items\": [{\"y\": 1}, {\"y\": 2.5, \"z\": \"q\"}]} ",
				" Route ", false);

		assertTrue(out.contains("public class Route {"), out);
		// objects with the same members share one class
		assertTrue(out.contains("public Source source;") && out.contains("public Source target;"), out);
		assertFalse(out.contains("class Target "), out);
		// the elements of an array are merged into one class, numbers widening to Double
		assertTrue(out.contains("public List<Items> items;") && out.contains("public Double y;") && out.contains("public String z;"), out);
		assertTrue(out.contains("return (Route) System.JSON.deserialize(json, Route.class);"), out);
		assertFalse(out.contains("JSONParser"), out);
	}
}
