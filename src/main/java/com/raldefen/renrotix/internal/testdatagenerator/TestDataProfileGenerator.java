/*
 * Turns a TestDataProfile into a configured TestDataGenerator. Each profile entry with a non-blank
 * field and a valid type is resolved to a value supplier and registered under its field name along
 * with its transform formula; entries that fail that check are skipped. Types of the form
 * group.field are served by one shared group supplier per group, registered once as a preparer, so
 * fields such as a person's first name and email in one record come from the same prepared person.
 * Generation is delegated to TestDataGenerator, in batches of 1,000 when a progress monitor is
 * used.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfileEntry;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TestDataProfileGenerator {

	private TestDataGenerator generator;
	/**
	 * Caches group suppliers by group name for this profile, so later fields of the same group
	 * reuse the first instance.
	 */
	private Map<String, FakeGroupSupplier> groups = new HashMap<>();

	public TestDataProfileGenerator(TestDataProfile fakerProfile) {
		initFakeGenerator(fakerProfile);
	}

	private void initFakeGenerator(TestDataProfile fakerProfile) {
		this.generator = new TestDataGenerator();
		fakerProfile.getEntries().stream().filter(entry -> isValidEntry(entry))
			.forEach(entry -> {
				generator.set(entry.getField(), 
						getFakeValueSupplier(entry, fakerProfile.getLocale()),
						entry.getTransformFormula());
		});
	}
	
	private FakeValueSupplier getFakeValueSupplier(TestDataProfileEntry entry, String locale) {
		// Strip off the group, if Invalid, throw error
		String type = TestDataType.getFakerType(entry.getType()).getType();
		// The entry type is first mapped through TestDataType and then split at its first dot,
		// e.g. "person.firstName" gives group "person" and field "firstName"; a type without a dot
		// has no group.
		String group = type.contains(".") ? StringUtils.substringBefore(type, ".") : null;
		String field = type.contains(".") ? StringUtils.substringAfter(type, ".") : type;
		
		if(StringUtils.isBlank(group)) {
			FakeValueSupplier valueSupplier = null;
			TestDataType fakerType = TestDataType.getFakerType(field);
			// Each ungrouped entry gets its own new supplier instance; any type not listed here
			// throws BusinessException.
			switch (fakerType) {
			case rowNumber:
				valueSupplier = new RowNumerGenerator();
				break;
			case uuid:
				valueSupplier = new UuidGenerator();
				break;
			case sequence:
				SequenceFaker seq = new SequenceFaker()
						.copyFromProps(entry.getProps());
				valueSupplier = seq;
				break;

			case blank:
				valueSupplier = new BlankGenerator();
				break;

			case gender:
				valueSupplier = new GenderFaker();
				break;
			case maritalStatus:
				valueSupplier = new MaritalStatusFaker();
				break;
			case educationLevel:
				valueSupplier = new EduLevelFaker();
				break;
				
			case words:
				valueSupplier = new WordsFaker(locale)
						.copyFromProps(entry.getProps());
				break;
			case number:
				valueSupplier = new NumberFaker()
						.copyFromProps(entry.getProps());
				break;
			case boolean_:
				valueSupplier = new BooleanFaker();
				break;
			case date:
				valueSupplier = new DateFaker()
					.copyFromProps(entry.getProps());
				break;

			case phone:
				valueSupplier = new PhoneFaker(locale);
				break;

			default:
				throw new BusinessException("Unknown Test Data " + field);
			}
			
			return valueSupplier;
		} else {
			FakeGroupSupplier fakeGroupSupplier = groups.get(group);
			if(fakeGroupSupplier == null) {
				// An unknown group name throws BusinessException carrying the full type string.
				fakeGroupSupplier = switch(group) {
				case "person" -> new PersonFaker(locale);
				case "address" -> new AddressFaker(locale);
				case "commerce" -> new CommerceFaker(locale);
				case "company" -> new CompanyFaker(locale);
				case "network" -> new NetworkFaker();
				default -> throw new BusinessException("Invalid Test Data group " + type);
				};
				
				// Registering the new group as a preparer makes the generator call its prepare
				// before each record, which its lazily reading field suppliers rely on.
				generator.withPreparers(fakeGroupSupplier);
				groups.put(group, fakeGroupSupplier);
			}
			
			return fakeGroupSupplier.get(field);
		}
	}

	private boolean isValidEntry(TestDataProfileEntry entry) {
		if (Dtils.isNotBlank(entry.getField()) && Dtils.isNotBlank(entry.getType()) && 
				TestDataType.isValid(entry.getType())) {
			return true;
		}
		return false;
	}

	public List<Map<String, Object>> generate(int count) {
		return generator.generate(count);
	}
	
	public void generate(IProgressMonitor monitor, int count, Consumer<List<Map<String, Object>>> callback) {
		generator.generateBatch(monitor, count, 1_000, callback);
	}

}
