/*
 * Produces numbers in fixed, list or random mode, then shapes each result by scale. With scale 0
 * the double is cut to an Integer by intValue. With any other scale it is rounded through
 * Dtils.roundToScale. Settings come either from the chained setters or all at once from
 * copyFromProps, and only copyFromProps turns listValues text into the parsed doubleValues that
 * list mode reads.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class NumberFaker extends BaseValueGenerator {
    private RandomGenerator randomGenerator = RandomGenerator.INSTANCE;

    private double fixedValue;
    private double minValue;
    private double maxValue;
    private int scale;
    private List<Double> doubleValues = new ArrayList<>();
    
    public NumberFaker() {
        // The default range is 0 up to Integer.MAX_VALUE.
        this(0, Integer.MAX_VALUE);
    }
    
    public NumberFaker(double least, double bound) {
        this.minValue = least;
        this.maxValue = bound;
    }
    
    public Object get() {
        double value = getInternal();
        if (scale == 0) {
            // intValue truncates toward zero, so 12.78 gives 12 and -3.9 gives -3, and values
            // beyond int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
            return new Double(value).intValue();
        } else {
            return Dtils.roundToScale(value, scale);
        }
    }
    
    private double getInternal() {
        if (isFixed()) {
           return fixedValue;
        } else if (isLov()){
            // An empty list yields 0.0, which becomes 0 at scale 0.
            if (doubleValues.isEmpty()) {
                return 0.0;
            }
            return doubleValues.get(randomGenerator.randomInt(0, doubleValues.size()));
        }
        
        // By default return random 
        return randomGenerator.randomDouble(minValue, maxValue);
    }

    public String getMode() {
        return mode;
    }

    public NumberFaker setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public double getFixedValue() {
        return fixedValue;
    }

    public NumberFaker setFixedValue(double fixedValue) {
        this.fixedValue = fixedValue;
        return this;
    }

    public String getListValues() {
        return listValues;
    }

    public NumberFaker setListValues(String listOfValues) {
        // Only the text is stored here; doubleValues is rebuilt just by copyFromProps, so list
        // mode keeps drawing from whatever list was parsed last.
        this.listValues = listOfValues;
        return this;
    }
    
    /**
     * Each missing setting falls back to a default: fixed value 0.0, scale 0, minimum 0.0 and
     * maximum Integer.MAX_VALUE.
     */
    public NumberFaker copyFromProps(TestDataProps props) {
        this.mode = props.getMode();
        this.fixedValue = props.getDouble("fixedValue", 0.0);
        this.setScale(props.getInt("scale", 0));
        this.minValue = props.getDouble("minValue", 0.0);
        this.maxValue = props.getDouble("maxValue", Integer.MAX_VALUE);

        this.listValues = props.getString("listValues"); 
        
        // The parsed list is cleared first, so a blank listValues leaves no earlier entries
        // behind. Each line is parsed on its own with 0.0 as the fallback, so the lines "5", "x"
        // and "7.5" give 5.0, 0.0 and 7.5.
        this.doubleValues = new ArrayList<>();
        if (StringUtils.isNotBlank(listValues)) {
            this.doubleValues = Arrays.asList(listValues.split("\n")).stream()
                    .map(value -> Dtils.parseDouble(value, 0.0))
                    .collect(Collectors.toList());
        }
        return this;
    }
        
    public int getScale() {
        return scale;
    }

    public NumberFaker setScale(int scale) {
        this.scale = scale;
        return this;
    }
    
    /**
     * Raises the scale to at least minScale and never lowers it. Scale 0 with minScale 2 becomes
     * 2, while scale 3 with minScale 2 stays 3.
     */
    public FakeValueSupplier setMinScale(int minScale) {
        this.scale = Math.max(scale, minScale);
        return this;
    }
}
