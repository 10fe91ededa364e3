package com.bravoria.resourcemanagement.cmframework;

/**
 * State of CM model settings: INVALID until the provider manager attaches to ClearCase,
 * INITIALIZED once it has, CONNECTED for a project's settings once its model is connected.
 */
public enum CMState {
    INVALID, INITIALIZED, CONNECTED
}
