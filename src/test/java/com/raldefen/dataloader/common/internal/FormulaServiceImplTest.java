/*
 * Checks the formula evaluator against one fixed record per call. eval builds a case-insensitive
 * map of five fields, names Code as the string field being computed, and passes its second
 * argument as $value. Each test covers one family of functions and asserts either the returned
 * object, including its Java type, or the exception type and message. A change to how a function
 * converts, rounds or matches shows up as a single failed assertion.
 */
package com.raldefen.dataloader.common.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeConversionException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaException;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The formula language as the Formula Playground and dataload mappings evaluate it: a record, the
 * field being computed and its current value.
 */
class FormulaServiceImplTest {

	/**
	 * One evaluator per test instance; eval sets up no other state, so every call starts from the
	 * same record.
	 */
	private final FormulaServiceImpl service = new FormulaServiceImpl();

	private Object eval(String formula, Object value) {
		// The case-insensitive map lets a formula write email for the Email key; with a plain map
		// that lookup would miss.
		Map<String, Object> record = Dtils.newMapIgnoreCase();
		record.putAll(Dtils.mapOf("Email", "ann.lee@example.org", "Code", "ax-9", "Status", "OPEN",
				"Amount", 50, "Start", "2024-01-31"));
		// The Field names the column being computed, and the value argument is what $value yields
		// inside the formula.
		return service.evaluate(formula, record, new Field("Code", FieldType.string), value);
	}

	@Test
	void textFunctions() {
		// The text before the at sign is taken, then upper-cased.
		assertEquals("ANN.LEE", eval("upper_case(substring_before(email, '@'))", null));
		// left_pad turns "42" into "00042". replace matches 'X' against the lower-case x in Code,
		// giving "aY-9". join_with then puts '-' between the two results.
		assertEquals("00042-aY-9", eval("join_with('-', left_pad($value, 5, '0'), replace(Code, 'X', 'Y'))", "42"));
		// The case-sensitive variant finds no upper-case X, so Code comes back unchanged.
		assertEquals("ax-9", eval("replace_sc(Code, 'X', 'Y')", null));
		// The second argument is a set of separator characters. The resulting list is rendered
		// with ';' between its elements.
		assertEquals("a;b;c", eval("split('a,b;c', ',;')", null));
	}

	@Test
	void oneValueFunctionsApplyToEachElementOfAListOrArray() {
		// A function taking one value is applied to each element of the split list.
		assertEquals("a;b", eval("lower_case(split('A,B', ','))", null));
		// A Java array passed as $value is handled the same way as a list.
		assertEquals("X;Y", eval("upper_case($value)", new String[] { "x", "y" }));
		// With no separator, split breaks on whitespace. The joined result shows 2.0 as 2.
		assertEquals("1.5;2", eval("to_double(split('1.5 2.0'))", null));
	}

	@Test
	void numberFunctions() {
		// Without a digits argument, round keeps two decimals, so 2.345 becomes 2.35.
		assertEquals(2.35, eval("round(2.345)", null));
		// add returns a Double even when every argument is an integer: 1 + 2 + 3 gives 6.0.
		assertEquals(6.0, eval("add(1, 2, 3)", null));
		// The string '7' is converted to a number before the comparison.
		assertEquals(7.0, eval("max(3, '7', 2.5)", null));
		// The grouping comma is accepted, and the result is an Integer rather than a Long.
		assertEquals(1234, eval("to_integer('1,234')", null));
		// Amount is the Integer 50. to_double makes it 50.0, and + 1 gives 51.0.
		assertEquals(51.0, eval("to_double(Amount) + 1", null));
	}

	@Test
	void dateFunctions() {
		// Adding one month to the last day of January clamps to the last day of a leap-year
		// February instead of spilling into March.
		assertEquals(LocalDate.of(2024, 2, 29), eval("add(to_date(Start), '1M')", null));
		// The unit 'd' counts whole days: 31 in January plus 29 in February gives 60, returned as
		// a Long.
		assertEquals(60L, eval("age(to_date('2024-01-01'), to_date('2024-03-01'), 'd')", null));
		assertEquals("2024/03/05 14:30", eval("to_string(to_datetime(2024, 3, 5, 14, 30, 0), 'yyyy/MM/dd HH:mm', 'UTC')", null));
		// A unit word the evaluator does not know fails with the unit named in the message.
		FormulaException e = assertThrows(FormulaException.class, () -> eval("age(to_date(Start), 'days')", null));
		assertTrue(e.getMessage().contains("Invalid temporal unit days"), e.getMessage());
	}

	@Test
	void anIntegerBeyondTheIntRangeFailsInsteadOfWrapping() {
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so the conversion throws with the
		// input in its message instead of returning a wrapped int.
		TypeConversionException e = assertThrows(TypeConversionException.class, () -> eval("to_integer('3000000000')", null));
		assertTrue(e.getMessage().contains("3000000000"), e.getMessage());
	}

	@Test
	void aDateWithoutZoneIsTakenInTheGivenTimezone() {
		// The date has no time or zone, so with an empty pattern and Asia/Tokyo it becomes
		// midnight in Tokyo. That is 15:00 of the previous day in UTC, because Tokyo is nine hours
		// ahead.
		assertEquals("2024-01-30 15:00", eval("to_string(to_datetime(to_date(Start), '', 'Asia/Tokyo'), 'yyyy-MM-dd HH:mm', 'UTC')", null));
	}

	@Test
	void matchAndIfElse() {
		// match compares without regard to case, so OPEN matches 'open' and yields 1. The lone
		// last argument is the default.
		assertEquals(1, eval("match(Status, 'open', 1, 'closed', 2, 0)", null));
		// The case-sensitive variant matches neither pair and falls back to the default 0.
		assertEquals(0, eval("match_sc(Status, 'open', 1, 'closed', 2, 0)", null));
		// Conditions and values come in pairs and the first true condition wins. 50 > 100 is false
		// and 50 > 10 is true, so the result is 'mid'.
		assertEquals("mid", eval("if_else(Amount > 100, 'big', Amount > 10, 'mid', 'small')", null));
		// With no trailing default and no true condition, the result is null.
		assertEquals(null, eval("if_else(Amount > 100, 'big')", null));
	}

	@Test
	void badFormulasFailWithAMessageNamingTheProblem() {
		// A blank formula is refused as a BusinessException before any parsing.
		assertTrue(assertThrows(BusinessException.class, () -> eval(" ", null)).getMessage().contains("cannot be blank"));
		// An unbalanced parenthesis fails as a parse error.
		assertThrows(FormulaException.class, () -> eval("upper_case(Code", null));
		assertTrue(assertThrows(FormulaException.class, () -> eval("shout(Code)", null)).getMessage()
				.contains("Invalid formula functions [shout]"));
		// Cdoe matches no record key even ignoring case. The error names it and is a
		// BusinessException rather than a FormulaException.
		assertTrue(assertThrows(BusinessException.class, () -> eval("upper_case(Cdoe)", null)).getMessage().contains("Cdoe"));
		// Expression syntax that refers to a Java class directly is refused rather than evaluated.
		assertThrows(BusinessException.class, () -> eval("T(java.lang.Math).PI", null));
	}
}
