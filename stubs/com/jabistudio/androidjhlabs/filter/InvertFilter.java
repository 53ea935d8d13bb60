/*
 * Replacement, in stubs/, for InvertFilter of the Android port of the JH Labs filters, which no
 * registry serves: the filter of com.jhlabs:filters, whose filterRGB KaufcomFilters calls.
 */
package com.jabistudio.androidjhlabs.filter;

public class InvertFilter extends com.jhlabs.image.InvertFilter {
}
