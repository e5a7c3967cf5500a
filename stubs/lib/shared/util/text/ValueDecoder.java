/*
 * REPLACEMENT for the outside library class lib.shared.util.text.ValueDecoder. The parser hands it
 * attribute values that the XML parser has already unescaped; this replacement returns them as
 * they are.
 */
package lib.shared.util.text;

public class ValueDecoder {

    public static String decode(String value) {
        return value;
    }
}
