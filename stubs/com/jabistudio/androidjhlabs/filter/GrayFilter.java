/*
 * Replacement, in stubs/, for GrayFilter of the Android port of the JH Labs filters, which no
 * registry serves: the filter of com.jhlabs:filters, whose filterRGB KaufcomFilters calls.
 */
package com.jabistudio.androidjhlabs.filter;

public class GrayFilter extends com.jhlabs.image.GrayFilter {
}
