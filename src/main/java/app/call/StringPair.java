/*
 * A mutable pair of strings; the constructor takes first, then second.
 */
package app.call;

public class StringPair {
    public String second;
    public String first;

    public StringPair(String first, String second) {
        this.second = second;
        this.first = first;
    }
}
