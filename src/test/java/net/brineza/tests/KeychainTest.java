/*
 * Tests the keychain helpers by calling NativeUtils' private static methods through reflection,
 * the way the C++ side reaches them. A stored value reads back, an unknown key reads as an empty
 * string, and a cleared key reads empty again. The test also joins every shared-preferences file
 * of the app to check that the key name is stored there and the plain value is not.
 */
package net.brineza.tests;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.brineza.helper.NativeUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeychainTest extends AppTest {
    // The C++ side calls the keychain's private methods through JNI
    private static Object call(String name, String... arguments) throws Exception {
        Class<?>[] types = new Class<?>[arguments.length];
        java.util.Arrays.fill(types, String.class);
        Method method = NativeUtils.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // The cast spreads the strings as separate arguments instead of passing one array
        // argument, and the null target works only because the looked-up methods are static.
        return method.invoke(null, (Object[]) arguments);
    }

    @Test
    public void keychainKeepsValuesEncrypted() throws Exception {
        call("setKeychainValue", "token", "s3cret-value");
        assertEquals("s3cret-value", call("getKeychainValue", "token"));
        assertEquals("", call("getKeychainValue", "missing"));

        File prefs = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
        String stored = "";
        for (File file : prefs.listFiles())
            stored += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored.contains("token"));
        assertFalse(stored.contains("s3cret-value"));

        call("clearKeychainValue", "token");
        assertEquals("", call("getKeychainValue", "token"));
    }
}
