/*
 * Holds a shared label-key constant.
 */
package com.raldefen.renrotix.internal.testdatagenerator.model;

public interface TestDataLabels {
    String LABEL_TYPE = "LABEL_TYPE";    
}
