/* Stand-in for the PLM kernel API (matrix.db): the id of one content (a business object's or relationship's content in a MIB branch). */
package matrix.db;

public class ContentID {

    private final String contentID;

    public ContentID(String contentID) {
        this.contentID = contentID;
    }

    public String getContentID() {
        return contentID;
    }
}
