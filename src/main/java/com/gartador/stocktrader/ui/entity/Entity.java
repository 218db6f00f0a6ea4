/*
 * Base for the UI entities: a record id (default "0"), a from-LG flag (default false), and
 * reflective getValue/setValue that map a property name to a getter or setter on the runtime
 * class.
 */
package com.gartador.stocktrader.ui.entity;

import java.lang.reflect.Method;

public class Entity {
	private String recordID;
	private boolean isFromLG;

	public Entity() {
		this.recordID = "0";
		this.isFromLG = false;
	}

	public String getRecordID() {
		return this.recordID;
	}

	// Reads a property through its getter, falling back to a method with the given name
	public Object getValue(String name) {
		Object value = null;
		Method method = null;
		try {
			// Builds the getter name by upper-casing the first letter, e.g. "stockCode" becomes
			// getStockCode. getDeclaredMethod finds only methods declared on the runtime class
			// itself, not inherited ones.
			method = getClass().getDeclaredMethod(
					"get" + name.substring(0, 1).toUpperCase()
							+ name.substring(1), new Class[0]);
			value = method.invoke(this, new Object[0]);
		} catch (Exception e) {
			// Any failure here, including a null or empty name or an exception from the getter,
			// moves on to the second attempt.
			method = null;
		}
		try {
			if (method == null) {
				value = getClass().getDeclaredMethod(name,
						new Class[0]).invoke(this, new Object[0]);
			}
		} catch (Exception e) {
		}
		// Null when both attempts fail.
		return value;
	}

	public boolean isFromLG() {
		return this.isFromLG;
	}

	public void setFromLG(boolean isFromLG) {
		this.isFromLG = isFromLG;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	public void setValue(String name, Object value) {
		if (name == null) {
			return;
		}
		try {
			// Matches only a setter declared on the runtime class with one String parameter; a
			// non-String value or a missing setter is ignored silently.
			Method method = getClass().getDeclaredMethod(
					"set" + name.substring(0, 1).toUpperCase()
							+ name.substring(1),
					new Class[] { String.class });
			method.invoke(this, new Object[] { value });
		} catch (Exception e) {
		}
	}

	public Entity(String recordID, boolean isFromLG) {
		this.recordID = recordID;
		this.isFromLG = isFromLG;
	}
}
