package ch.dolphin.model;

import android.content.Context;

import java.io.File;

/**
 * Holder for one sound file as the media store lists it. The string fields start empty rather
 * than null, so they can be shown or compared without null checks.
 */
public class Sound {

    protected Context context;

    private int id;
    private String filepath = "";
    private String filename = "";
    /**
     * Size in bytes.
     */
    private int filesize;
    /**
     * Duration in milliseconds.
     */
    private int duration;

    public Sound(Context context) {
        this.context = context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public File getFilepath() {
        return new File(filepath);
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
