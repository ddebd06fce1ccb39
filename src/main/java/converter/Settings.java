/*
 * Holds one global switch, a public static flag that starts as true.
 */
package converter;

public class Settings {
    public static boolean generateGetXmlChildElements = true;
}
