/*
 * Declares an empty public class that holds no fields and defines no methods.
 */
package com.zensarel.data.database;

public class DBHandler {

}
