package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects resources so they can all be closed in one place, in reverse order of adding. Close
 * failures are logged and do not stop the others; failures of the except classes are ignored.
 */
public class Closeables {
	private static final Logger logger = LoggerFactory.getLogger(Closeables.class);

	private final List<AutoCloseable> closeables = new ArrayList<>();
	private List<Class<? extends Throwable>> exceptClasses = new ArrayList<>();

	/**
	 * Returns the given object, so it can be added where it is created. Null and objects that are
	 * not AutoCloseable are passed through.
	 */
	public <T> T add(T obj) {
		if (obj instanceof AutoCloseable) {
			closeables.add((AutoCloseable) obj);
		}
		return obj;
	}

	public Closeables setExceptClasses(List<Class<? extends Throwable>> exceptClasses) {
		this.exceptClasses = exceptClasses;
		return this;
	}

	public void close() {
		for (int i = closeables.size() - 1; i >= 0; i--) {
			try {
				closeables.get(i).close();
			} catch (Exception e) {
				if (exceptClasses.stream().noneMatch(cls -> cls.isInstance(e))) {
					logger.warn("Could not close " + closeables.get(i), e);
				}
			}
		}
		closeables.clear();
	}
}
