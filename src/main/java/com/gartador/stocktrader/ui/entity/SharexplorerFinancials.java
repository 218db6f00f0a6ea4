package com.gartador.stocktrader.ui.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a financial statement: its name and one value per period column, added in column
 * order. The table reads them as "name" and "column1", "column2" and so on.
 */
public class SharexplorerFinancials extends Entity {
	private String name = "--";
	private final List<String> columnValues = new ArrayList<String>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/** Appends the value of the next column. */
	public void setColumnValue(String value) {
		columnValues.add(value);
	}

	@Override
	public Object getValue(String name) {
		if (name != null && name.startsWith("column")) {
			try {
				int column = Integer.parseInt(name.substring("column".length()));
				return column >= 1 && column <= columnValues.size() ? columnValues.get(column - 1) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return super.getValue(name);
	}
}
