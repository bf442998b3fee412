/*
 * Plain data holder for one help entry: a title, a thumbnail value, and two text-and-link pairs,
 * one for a web address and one for an intent. The strings start empty instead of null and
 * thumbnail starts at 0, so getters return empty values for anything never set.
 */
package ch.dolphin.model;

public class Help {

    private String title = "";
    private String webUrlLink = "";
    private String webUrlText = "";
    private String intentLink = "";
    private String intentText = "";
    private int thumbnail;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getWebUrlLink() {
        return webUrlLink;
    }

    public void setWebUrlLink(String webUrlLink) {
        this.webUrlLink = webUrlLink;
    }

    public String getWebUrlText() {
        return webUrlText;
    }

    public void setWebUrlText(String webUrlText) {
        this.webUrlText = webUrlText;
    }

    public String getIntentLink() {
        return intentLink;
    }

    public void setIntentLink(String intentLink) {
        this.intentLink = intentLink;
    }

    public String getIntentText() {
        return intentText;
    }

    public void setIntentText(String intentText) {
        this.intentText = intentText;
    }
}
