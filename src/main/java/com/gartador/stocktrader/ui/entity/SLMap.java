/*
 * Pairs an id with a value and an optional code, all untyped Objects; the id is fixed at
 * construction because it has no setter.
 */
package com.gartador.stocktrader.ui.entity;

public class SLMap {
	private Object id;
	private Object value;
	private Object code;
	/**
	 * The value stays null until setValue, and code stays null in both forms until setCode.
	 */
	public SLMap(Object txt){
		this(txt, null);
	}
	public SLMap(Object id, Object value){
		this.id = id;
		this.value = value;
		this.code = code;
	}
	public Object getCode() {
		return code;
	}
	public Object getId() {
		return id;
	}
	public Object getValue() {
		return value;
	}
	public void setCode(Object code) {
		this.code = code;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	
}
