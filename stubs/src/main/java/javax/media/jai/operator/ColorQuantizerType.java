/*
 * Stand-in for javax.media.jai.operator.ColorQuantizerType (Java Advanced Imaging core, not served by any
 * registry here): the name of a colour quantization algorithm.
 */
package javax.media.jai.operator;

public final class ColorQuantizerType {
    private final String name;

    ColorQuantizerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
