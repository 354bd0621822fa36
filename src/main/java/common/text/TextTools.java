package common.text;

public class TextTools {
    /** Returns text cut to at most length characters. */
    public static String truncate(String text, int length) {
        return text.length() <= length ? text : text.substring(0, length);
    }
}
