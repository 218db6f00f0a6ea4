/*
 * Named integer codes kept as public static, non-final fields.
 */
package com.gartador.stocktrader.ui.isl.Chart;

public class fType { 
	public static int 
			OneYear 			= 12, 
			ThreeYear 			= 36,
			OneMonth 			= 1, 
			ThreeMonth 			= 3, 
			SixMonth 			= 6, 
			OneWeek 			= 5,
			OneDay				= 0;
}
