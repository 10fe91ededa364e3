package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.bravoria.clearcase.RSCMService;

public class StartTest {
    @Test
    public void serviceExists() {
        assertNotNull(RSCMService.getInstance());
    }
}
