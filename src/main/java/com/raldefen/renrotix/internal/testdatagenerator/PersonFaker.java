/*
 * Produces one consistent fake person at a time from Java Faker name, team and internet data. Each
 * prepare call draws a fresh first and last name, builds a lowercase first.last@domain email that
 * also serves as the username, and stores every field in the values map. Each supplier returned
 * here is a lambda that reads that map only when called, so it yields whatever the latest prepare
 * stored. Callers therefore must call prepare once per record before reading any field.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Internet;
import com.github.javafaker.Name;
import com.github.javafaker.Team;

import java.util.HashMap;
import java.util.Map;

public class PersonFaker implements FakeGroupSupplier {
	/**
	 * Holds each email accepted while uniqueEmails is on, with the same string as key and value;
	 * entries persist across prepare calls for the life of this object.
	 */
	private Map<String, String> emailsMap = new HashMap<>();
	private Name name;
	private Team team;

	private Internet internet;
	private Map<String, Object> values;
	private boolean uniqueEmails = false;

	public PersonFaker() {
		this(null);
	}
	
	public PersonFaker(String locale) {
		this.name = TestDataUtils.createFaker(locale).name();
		this.team = TestDataUtils.createFaker(locale).team();
		this.internet = TestDataUtils.createFaker(locale).internet();
		// Preparing here fills values before any supplier can read it.
		prepare();
	}
	
	public PersonFaker setUniqueEmails(boolean uniqueEmails) {
		this.uniqueEmails = uniqueEmails;
		return this;
	}

	@Override
	public void prepare() {
		values = new HashMap<>();

		String firstName;
		String lastName;
		String email;
		// With uniqueEmails off the first draw is kept; with it on, names and domain are drawn
		// again until an email not already in emailsMap turns up.
		while (true) {
			firstName = name.firstName();
			lastName = name.lastName();
			email = new StringBuilder(String.valueOf(firstName)).append(".").append(lastName).append("@")
					.append(internet.domainName()).toString().toLowerCase();
			if (!uniqueEmails) {
				break;
			}
			if (!emailsMap.containsKey(email)) {
				emailsMap.put(email, email);
				break;
			}
		}

		values.put("firstName", firstName );
		values.put("lastName", lastName);
		values.put("name", new StringBuilder(String.valueOf(firstName)).append(" ").append(lastName).toString());
		values.put("title", name.title() );
		values.put("username", email );
		values.put("email", email );
		values.put("salutation", name.prefix());
		values.put("department", team.name());

	}
	
	/**
	 * Unknown field names give a supplier that returns null, because the map has no such key.
	 */
	@Override
	public FakeValueSupplier get(String field) {
		return () -> values.get(field);
	}

	public FakeValueSupplier firstName() {
		return () -> values.get("firstName");
	}
	
	public FakeValueSupplier lastName() {
		return () -> values.get("lastName");
	}

	public FakeValueSupplier email() {
		return () -> values.get("email");
	}

	public FakeValueSupplier title() {
		return () -> values.get("title");
	}

	public FakeValueSupplier username() {
		return () -> values.get("username");
	}

	public FakeValueSupplier name() {
		return () -> values.get("name");
	}

	public FakeValueSupplier salutation() {
		return () -> values.get("salutation");
	}

	/**
	 * Built on each call from the stored names with their case unchanged and no domain, e.g. "Ann"
	 * and "Lee" give "Ann.Lee".
	 */
	public FakeValueSupplier alias() {
		return () -> new StringBuilder()
			.append(values.get("firstName"))
			.append(".")
			.append(values.get("lastName"))
			.toString();
	}

	public FakeValueSupplier department() {
		return () -> values.get("department");
	}

}
