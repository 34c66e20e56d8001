package gr.cytaza.csl;

/**
 * One FAQ entry: a question as title and its answer as description.
 */
public class SampleItem {

    private final String mTitle;
    private final String mDescription;

    private SampleItem(String title, String description) {
        mTitle = title;
        mDescription = description;
    }

    public static SampleItem create(String title, String description) {
        return new SampleItem(title, description);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
