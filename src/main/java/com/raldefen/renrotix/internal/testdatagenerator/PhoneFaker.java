/*
 * Supplies a fresh Java Faker cell phone number on every get, using a Faker created for the given
 * locale.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.PhoneNumber;

public class PhoneFaker implements FakeValueSupplier {
	
	private PhoneNumber phone;

	public PhoneFaker() {
		this(null);
	}

	public PhoneFaker(String locale) {
		this.phone = TestDataUtils.createFaker(locale).phoneNumber();
	}
	
	@Override
	public Object get() {
		return phone.cellPhone();
	}
}
