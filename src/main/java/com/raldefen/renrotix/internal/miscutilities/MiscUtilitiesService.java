/*
 * A singleton that reshapes newline-separated values. Each step runs only when its
 * ConvertValuesSettings switch is on, in this fixed order: extract ids, convert them to 15 or 18
 * characters, dedupe, sort, trim, filter by prefix or suffix and drop blanks. The lines are then
 * either joined back with newlines or grouped into batches, and each batch becomes an IN-clause
 * query text.
 */
package com.raldefen.renrotix.internal.miscutilities;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.miscutilities.model.ConvertValuesSettings;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class MiscUtilitiesService {
	public static MiscUtilitiesService instance = new MiscUtilitiesService();

	private MiscUtilitiesService() {
	}

	public String processValues(String input, ConvertValuesSettings settings) {
		input = Dtils.emptyIfNull(input);
		// The stream is parallel but ordered, so joining and toList keep the input order, or the
		// sorted order.
		Stream<String> lines = Arrays.asList(input.split("\n")).parallelStream();

		if (settings.extractIds) {
			lines = lines.flatMap(line -> Utils.extractIds(line).stream());
		}

		// Both checks read the same field, so at most one conversion applies.
		if ("convert to 18".equalsIgnoreCase(settings.convertIds)) {
			lines = lines.map(line -> Utils.convertTo18CharId(line));
		}

		if ("convert to 15".equalsIgnoreCase(settings.convertIds)) {
			lines = lines.map(line -> Utils.convertTo15Id(line));
		}

		// Dedupe runs before trim, so "a" and "a " both survive.
		if (settings.dedupe) {
			lines = lines.distinct();
		}
		
		if ("asc".equalsIgnoreCase(settings.sort)) {
			lines = lines.sorted(TypeUtils.compare(it -> it));
		}

		if ("desc".equalsIgnoreCase(settings.sort)) {
			lines = lines.sorted(TypeUtils.compareReverse(it -> it));
		}
		
		if (settings.trim) {
			lines = lines.map(it -> it.trim());
		}

		
		// The prefix match ignores case and runs after trim, so leading spaces do not block it.
		if (settings.statsWith && Dtils.isNotBlank(settings.statsWithText)) {
			lines = lines.filter(it -> it.toLowerCase().startsWith(settings.statsWithText.toLowerCase()));
		}

		if (settings.endsWith && Dtils.isNotBlank(settings.endsWithText)) {
			lines = lines.filter(it -> it.toLowerCase().endsWith(settings.endsWithText.toLowerCase()));
		}
		
		if (settings.removeBlankLines) {
			lines = lines.filter(it -> Dtils.isNotBlank(it));
		}

		
		if (!settings.formatForQuery) {
			return lines.collect(Collectors.joining("\n"));
		}

		// Each group returned by splitLists becomes one query text, and queries are separated by
		// an empty line.
		return Dtils.splitLists(lines.collect(Collectors.toList()), settings.valuesPerQuery).stream().map(batch -> {
			return constructSoql(settings, batch);
		}).collect(Collectors.joining("\n\n"));
	}

	private String constructSoql(ConvertValuesSettings settings, List<String> batch) {
		// Blank values are dropped, and single quotes are backslash-escaped, so O'Neil becomes
		// O\'Neil.
		batch = batch.stream().filter(line -> Dtils.isNotBlank(line)).map(line -> line.replace("'", "\\'"))
				.collect(Collectors.toList());
		
		String values = Dtils.joinAsInClause(batch);

		if (Dtils.isBlank(settings.queryPrefix)) {
			return values;
		}

		String soqlPrefix = settings.queryPrefix;

		// A prefix without "where" in any case gets " where id in " appended, so "select name from
		// account" becomes "select name from account where id in " followed by the values. A
		// prefix that already contains "where" is used verbatim.
		if (!StringUtils.containsIgnoreCase(soqlPrefix, "where")) {
			soqlPrefix += " where id in ";
		}

		return soqlPrefix + values;
	}
}
