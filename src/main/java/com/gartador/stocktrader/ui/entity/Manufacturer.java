/*
 * Holds five strings: message, manufacturer name, an extra set, and a component class and package
 * name. It does not extend Entity, so it has no record id and no reflective access by name. Every
 * field is null until set.
 */
package com.gartador.stocktrader.ui.entity;

public class Manufacturer {

    private String message;

    private String manufacturer;

    private String extraSet;

    private String componentClass;

    private String componentPackage;

    public String getComponentClass() {
        return componentClass;
    }

    public String getComponentPackage() {
        return componentPackage;
    }

    public String getExtraSet() {
        return extraSet;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getMessage() {
        return message;
    }

    public void setComponentClass(String componentClass) {
        this.componentClass = componentClass;
    }

    public void setComponentPackage(String componentPackage) {
        this.componentPackage = componentPackage;
    }

    public void setExtraSet(String extraSet) {
        this.extraSet = extraSet;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
