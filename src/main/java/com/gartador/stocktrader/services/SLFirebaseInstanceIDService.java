/*
 * Declares an empty class with no fields or methods.
 */
package com.gartador.stocktrader.services;

public class SLFirebaseInstanceIDService{
}
