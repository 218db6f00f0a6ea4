/*
 * Single-method hook that takes any object and returns any object.
 */
package com.gartador.stocktrader.ui.utils;

public interface Callback {
	public Object doCallback(Object input);
}
