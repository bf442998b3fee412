/*
 * Extends a help entry with a large image value that stays 0 until set.
 */
package ch.dolphin.model;

public class ImageHelp extends Help {

    private int imageLarge = 0;

    public int getImageLarge() {
        return imageLarge;
    }

    public void setImageLarge(int imageLarge) {
        this.imageLarge = imageLarge;
    }

}
