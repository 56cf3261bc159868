/*
 * Declares an empty public class with no fields or methods.
 */
package com.cm.utils;

public class CategoryMap {}
