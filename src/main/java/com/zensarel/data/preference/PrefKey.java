/*
 * Declares an empty public class that has no fields or methods.
 */
package com.zensarel.data.preference;

public class PrefKey {

}
