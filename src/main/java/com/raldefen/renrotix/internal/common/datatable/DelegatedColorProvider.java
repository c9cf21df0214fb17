/*
 * Combines up to four color functions into one. A row is offered to the providers in order, null
 * providers are skipped, and the first non-null color wins. If every provider is absent or returns
 * null, the result is null.
 */
package com.raldefen.renrotix.internal.common.datatable;

import java.util.function.Function;

import org.eclipse.swt.graphics.Color;

public class DelegatedColorProvider<T> implements Function<T, Color> {
	private Function<T, Color> provider1;
	private Function<T, Color> provider2;
	private Function<T, Color> provider3;
	private Function<T, Color> provider4;

	public DelegatedColorProvider(Function<T, Color> provider1, Function<T, Color> provider2, Function<T, Color> provider3
			, Function<T, Color> provider4) {
		this.provider1 = provider1;
		this.provider2 = provider2;
		this.provider3 = provider3;
		this.provider4 = provider4;
		
	}
	
	
	@Override
	public Color apply(T t) {
		// Example: provider1 returns null and provider2 returns a color; that color is returned,
		// and provider3 and provider4 are never called.
		Color color = null;
		
		if (provider1 != null) {
			 color = provider1.apply(t);
		}
		
		if (color == null && provider2 != null) {
			 color = provider2.apply(t);
		}
		
		if (color == null && provider3 != null) {
			 color = provider3.apply(t);
		}
		
		if (color == null && provider4 != null) {
			 color = provider4.apply(t);
		}
		
		return color;
	}
	
}
