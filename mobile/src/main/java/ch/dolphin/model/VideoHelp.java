package ch.dolphin.model;

/**
 * Help entry with the address of its video, which stays empty when unset.
 */
public class VideoHelp extends Help {

    private String videoUrl = "";

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

}
