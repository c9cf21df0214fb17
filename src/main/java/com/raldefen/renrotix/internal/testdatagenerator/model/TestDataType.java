/*
 * Lists the generator types a profile column can use. Each constant has an internal type key, a
 * display label and default properties. Lookups accept either the key or the label, ignoring case,
 * so a value shown in a list (toString returns the label) can be parsed back. The sorted list from
 * getAllTypes is what the lookups search.
 */
package com.raldefen.renrotix.internal.testdatagenerator.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum TestDataType {
    rowNumber("rowNumer", "Row Number"),
    uuid("uuid", "UUID"),
    /**
     * These default keys match the ones TestDataSequenceEditor reads and writes.
     */
    sequence("sequence", "Sequence"
            , Dtils.mapOf("startAt", 0, "incrementBy", 1, "repeat", 1, "restartAt", Long.MAX_VALUE)),
    blank("blank", "Blank"),
    gender("gender", "Gender"
            ),
    maritalStatus("maritalStatus", "Marital Status"
            ),
    educationLevel("educationLevel", "Education Level"
            ),
    /**
     * The bounds are Integer values. TestDataWordsEditor later stores the min and max as strings
     * under the same keys.
     */
    words("words", "Words"
            , Dtils.mapOf(TestDataProps.PROP_MIN_VALUE, 1, TestDataProps.PROP_MAX_VALUE, 10)),
    personFirstName("person.firstName", "First Name"),
    personLastName("person.lastName", "Last Name"),
    personName("person.name", "Full Name"),
    personEmail("person.email", "Email"),
    personSalutation("person.salutation", "Salutation"),
    personDepartment("person.departmernt", "Department"),
    
    /**
     * The bounds here are doubles, and the mode is preset to random.
     */
    number("number", "Number"
            , Dtils.mapOf(TestDataProps.PROP_MIN_VALUE, 1d, TestDataProps.PROP_MAX_VALUE, Double.MAX_VALUE,
                    TestDataProps.PROP_MODE, TestDataProps.PROP_MODE_RANDOM)),
    boolean_("boolean", "Boolean"),
    date("date", "Date"),
    phone("phone", "Phone"),
    networkUrl("network.url", "Network Url"),
    networkDomainName("network.domainName", "Network Domain"),
    networkDomainSuffix("network.domainSuffix", "Network Domain Suffix"),
    networkIpv4("network.ipv4", "Network IPv4"),
    networkIpv6("network.ipv6", "Network IPv6"),
    companyName("company.name", "Company Name"),
    companyLogo("company.logo", "Company Logo"),
    companyIndustry("company.industry", "Company Industry"),

    companyProfession("company.profession", "Company Profession"),
    commerceProductName("commerce.productName", "Commerce Product Name"),
    commercePromotionCode("commerce.promotionCode", "Commerce Promo Code"),
    addressFull("address.full", "Address Full"),
    addressStreet("address.street", "Address Street"),
    addressCity("address.city", "Address City"),
    addressState("address.state", "Address State"),
    addressPostalCode("address.postalCode", "Address Postal Code"),
    addressCountryCode("address.countryCode", "Address Country Code"),
    addressLatitude("address.latitude", "Address Latitude"),
    addressLongitude("address.longitude", "Address Longitude"),
    ;

    private String type;
    private String label;
    /**
     * This map is never null, because constants without defaults get an empty HashMap.
     */
    private Map<String, Object> defaultProps;

    private TestDataType(String type, String label) {
        this(type, label, null);
    }

    private TestDataType(String type, String label, Map<String, Object> defaultProps) {
        this.type = type;
        this.label = label;
        this.defaultProps = defaultProps == null ? new HashMap<>() : defaultProps;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the constant's own map, so a caller that changes it changes the defaults for every
     * later user of this constant.
     */
    public Map<String, Object> getDefaultProps() {
        return defaultProps;
    }

    /**
     * Sorted by label with case-sensitive String.compareTo, which puts uppercase before lowercase
     * at the first differing character.
     */
    public static List<TestDataType> getAllTypes() {
        return Arrays.asList(TestDataType.values()).stream()
                .sorted((o1, o2) -> o1.getLabel().compareTo(o2.getLabel()))
                .collect(Collectors.toList());
    }

    /**
     * This is true whenever getFakerType does not throw. A null or blank string returns null
     * without throwing, so it counts as valid.
     */
    public static boolean isValid(String type) {
        try {
            getFakerType(type);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The type key is matched first and the label second. For example, "uuid" matches on the key,
     * while "Row Number" matches only on the label.
     */
    public static TestDataType getFakerType(String type) {
        if (StringUtils.isBlank(type)) {
            return null;
        }

        TestDataType fakerType = getAllTypes().stream()
                .filter(ftype -> ftype.getType().equalsIgnoreCase(type))
                .findAny()
                .orElse(null);

        if (fakerType == null) {
            fakerType = getAllTypes().stream()
                    .filter(ftype -> ftype.getLabel().equalsIgnoreCase(type))
                    .findAny()
                    .orElse(null);
        }

        // A non-blank string that matches neither a key nor a label is rejected with an exception
        // instead of null.
        if (fakerType == null) {
            throw new BusinessException("Invalid Faker Type " + type);
        }

        return fakerType;
    }
    
    /**
     * The label is returned, so widgets that display the constants show their display names.
     */
    @Override
    public String toString() {
        return getLabel();
    }    
}
