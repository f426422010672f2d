/*
 * Serializable message holding a numeric type and copies of the given arrays. Type 1 fills strings
 * and ints; any other type copies ints into extras, or leaves it null when ints is null.
 */
package app.zalnovio.ai;

import java.io.Serializable;

public class Message implements Serializable {
    public String[] strings;
    public int[] ints;
    public int[] extras;
    public int type;

    public Message(int id, String[] s, int[] i) {
        this.type = id;
        int iv;
        // Type 1 carries two strings plus ints; other types only optional extras.
        if (id == 1) {
            // Type 1 needs s to have at least two entries and i to be non-null.
            this.strings = new String[2];
            for (iv = 0; iv < 2; iv++) {
                this.strings[iv] = s[iv];
            }
            this.ints = new int[(i.length)];
            for (iv = 0; iv < i.length; iv++) {
                this.ints[iv] = i[iv];
            }
        } else if (i != null) {
            this.extras = new int[(i.length)];
            for (iv = 0; iv < i.length; iv++) {
                this.extras[iv] = i[iv];
            }
        }
    }
}
