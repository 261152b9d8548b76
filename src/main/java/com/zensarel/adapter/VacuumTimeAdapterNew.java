/*
 * Declares an empty class with no fields or methods.
 */
package com.zensarel.adapter;

public class VacuumTimeAdapterNew {}
