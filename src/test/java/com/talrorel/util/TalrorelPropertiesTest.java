/*
 * Checks the lookup order of TalrorelProperties, where a system property beats the session's
 * properties file, which beats the built-in defaults, and the failure when a key is set nowhere.
 */
package com.talrorel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TalrorelPropertiesTest {

    @Test
    void systemPropertiesOverTheSessionFileOverTheDefaults() throws Exception {
        // The session file is looked up in the working directory under the session name plus
        // ".properties", and it is deleted in finally.
        File file = new File("lookupOrderTest.properties");
        Files.writeString(file.toPath(), "talrorel.port=2023\ntalrorel.host=filehost\n");
        System.setProperty("talrorel.host", "syshost");
        try {
            TalrorelProperties properties = new TalrorelProperties("lookupOrderTest");
            // talrorel.ssl is set by neither the file nor the system, so "false" comes from the
            // defaults.
            assertEquals("false", properties.get("talrorel.ssl"));
            assertEquals(2023, properties.getInt("talrorel.port", 0));
            assertEquals("syshost", properties.get("talrorel.host"));
        } finally {
            System.clearProperty("talrorel.host");
            file.delete();
        }
    }

    @Test
    void anUnsetKeyFailsWithCode4() throws Exception {
        TalrorelProperties properties = new TalrorelProperties("noSuchSession");
        // get with no fallback throws, carrying PROPERTY_NOT_FOUND_ERROR, while the two-argument
        // form returns the fallback for the same key.
        TalrorelException e = assertThrows(TalrorelException.class, () -> properties.get("no.such.key"));
        assertEquals(TalrorelException.PROPERTY_NOT_FOUND_ERROR, e.getError());
        assertEquals("fallback", properties.get("no.such.key", "fallback"));
    }
}
