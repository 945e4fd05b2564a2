// Stand-in for the Base64 library: hands on to java.util.Base64 with UTF-8.
package it.sauronsoftware.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {

    public static String encode(String string) {
        return java.util.Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String string) {
        return new String(java.util.Base64.getDecoder().decode(string), StandardCharsets.UTF_8);
    }
}
