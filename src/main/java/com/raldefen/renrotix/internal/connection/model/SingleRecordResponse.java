/*
 * One record as a plain HashMap of keys to values, with nothing added.
 */
package com.raldefen.renrotix.internal.connection.model;

import java.util.HashMap;

public class SingleRecordResponse extends HashMap<String, Object> {}
