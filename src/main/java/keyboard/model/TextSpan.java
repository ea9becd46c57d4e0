package keyboard.model;

/**
 * One span of a {@link LevelIndex} level: its text and the first and last index it covers in the
 * level below (both inclusive).
 */
public class TextSpan {

    public String string;
    public int from;
    public int to;

    public TextSpan(String string, int from, int to) {
        this.string = string;
        this.from = from;
        this.to = to;
    }
}
