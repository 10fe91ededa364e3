package com.bravoria.resourcemanagement.cmutil;

/**
 * Decides on one unit: true when it matches.
 */
public interface IFilter {

    boolean filter(Object o);
}
