package gr.cytaza.csl;

/**
 * A spinner entry: the label it shows and a tag carrying its key.
 */
public class StringWithTag {

    public String string;
    public Object tag;

    public StringWithTag(String string, Object tag) {
        this.string = string;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return string;
    }
}
