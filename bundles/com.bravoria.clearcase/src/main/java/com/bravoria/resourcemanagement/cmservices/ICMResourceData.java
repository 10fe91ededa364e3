package com.bravoria.resourcemanagement.cmservices;

/**
 * The local CM preferences of one resource: bits that exclude it from on-demand operations, or
 * -1 where it has none.
 */
public interface ICMResourceData {

    int getCmPreferences();
}
