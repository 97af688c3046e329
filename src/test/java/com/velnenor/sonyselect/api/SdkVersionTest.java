/*
 * Checks that SdkVersion.getVersion returns the exact version string this build carries.
 */
package com.velnenor.sonyselect.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdkVersionTest {

    @Test
    public void givesTheVersion() {
        assertEquals("1.0.18-SNAPSHOT", SdkVersion.getVersion());
    }
}
