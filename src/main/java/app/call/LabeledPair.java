/*
 * An immutable holder for a name plus one key/value pair; toString renders it as name[key:value],
 * so ("a","k","v") gives "a[k:v]".
 */
package app.call;

public class LabeledPair {
    public final String name;
    public final String key;
    public final String value;

    public LabeledPair(String tag, String keyName, String keyValue) {
        this.name = tag;
        this.key = keyName;
        this.value = keyValue;
    }

    @Override
    public String toString() {
        return name + "[" + key + ":" + value + "]";
    }
}
