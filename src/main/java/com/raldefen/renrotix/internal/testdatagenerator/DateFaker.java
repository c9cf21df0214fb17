/*
 * Produces dates as formatted strings in one of three modes, with every setting except the faker
 * supplied by copyFromProps. Fixed mode returns one configured date. List mode picks a random
 * entry from newline-separated dates. Any other mode draws a random date between minValue and
 * maxValue through the Faker date helper. get() always goes through formatOutput, which maps two
 * named formats to ISO patterns and treats any other string as a DateTimeFormatter pattern.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;
import com.github.javafaker.DateAndTime;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DateFaker extends BaseValueGenerator {
    private RandomGenerator random = RandomGenerator.INSTANCE;
    
    private String outputFormat;
    private ZonedDateTime fixedValue;
    private Date minValue;
    private Date maxValue;

    private List<ZonedDateTime> values = new ArrayList<>();
    private DateAndTime faker;

    public DateFaker() {
        this(null, ZonedDateTime.of(1970,1,1, 0,0,0,0, ZoneId.of("Z")), ZonedDateTime.of(2100,1,1,0,0,0, 0, ZoneId.of("Z")));
    }
    
    public DateFaker(String locale, String from, String to) {
        this(locale, TypeUtils.toDateTime(from), TypeUtils.toDateTime(to));
    }
    
    /**
     * Only the locale-specific date faker is created here; mode, range, list and output format
     * come from copyFromProps.
     */
    public DateFaker(String locale, ZonedDateTime from, ZonedDateTime to) {
        faker = TestDataUtils.createFaker(locale).date();
    }

    @Override
    public Object get() {
        ZonedDateTime date = getInternal();
        
        return formatOutput(date);
    }

    /**
     * A null date stays null. "ISO Date Time" turns 2000-01-01 at zone Z into
     * 2000-01-01T00:00:00+0000, and "ISO Date" gives 2000-01-01. A custom pattern such as
     * dd/MM/yyyy gives 01/01/2000, and a malformed pattern makes ofPattern throw
     * IllegalArgumentException.
     */
    private String formatOutput(ZonedDateTime date) {
        if (date == null) {
            return null;
        } else if ("ISO Date Time".equalsIgnoreCase(outputFormat)) {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").format(date);
        } else if ("ISO Date".equalsIgnoreCase(outputFormat)) {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd").format(date);
        }
        return DateTimeFormatter.ofPattern(outputFormat).format(date);
    }
    
    private ZonedDateTime getInternal() {
        // Fixed is checked before list, so a mode matching fixed never reads the list.
        if (isFixed()) {
            return fixedValue;
        } else if (isLov()) {
            // An empty list yields null, which formatOutput passes through as null.
            if (values.isEmpty()) {
                return null;
            }
            // The random index runs from 0 up to values.size(), used directly as the list
            // position.
            return values.get(random.randomInt(0, values.size()));
            
        }
        
        // By default return random values 
        return TypeUtils.toDateTime(faker.between(minValue, maxValue));
    }
    
    /**
     * Each missing setting is given a default: 2000-01-01 UTC for the fixed value, 1975-01-01 UTC
     * for the minimum and 2000-01-01 UTC for the maximum. Minimum and maximum are converted to
     * java.util.Date because the faker's between method takes Date bounds.
     */
    public DateFaker copyFromProps(TestDataProps props) {
        this.mode = props.getMode();
        this.outputFormat = props.getOutputFormat();
        this.fixedValue = TypeUtils.toDateTime(props.getFixedValue(), ZonedDateTime.of(2000,1,1, 0,0,0,0, ZoneId.of("Z")));
        this.minValue = TypeUtils.toUtilDate(TypeUtils.toDateTime(props.getMinValue(), ZonedDateTime.of(1975,1,1, 0,0,0,0, ZoneId.of("Z"))));
        this.maxValue = TypeUtils.toUtilDate(TypeUtils.toDateTime(props.getMaxValue(), ZonedDateTime.of(2000,1,1, 0,0,0,0, ZoneId.of("Z"))));
        this.listValues = props.getListValues(); 
        
        if (StringUtils.isNotBlank(listValues)) {
            // Each line is converted on its own, with 1975-01-01 UTC passed as the fallback date.
            // A blank list replaces any earlier entries with an empty one.
            this.values = Arrays.asList(listValues.split("\n")).stream()
                    .map(value -> TypeUtils.toDateTime(value, ZonedDateTime.of(1975,1,1, 0,0,0,0, ZoneId.of("Z"))))
                    .collect(Collectors.toList());
        } else {
            this.values = new ArrayList<>();
        }
        return this;
    }
}
