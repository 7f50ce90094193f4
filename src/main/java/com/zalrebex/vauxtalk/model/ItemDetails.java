/*
 * Mutable record of a file's name, path, title, artist, album, size and thumbnail, all kept as
 * strings and null until set.
 */
package com.zalrebex.vauxtalk.model;

public class ItemDetails {
    String name;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Title, artist, album and thumbnail have setters only; outside this package they cannot be
     * read back, since the fields are package-private.
     */
    String filePath;
    String title;
    String artist;
    String album;
    String size;
    String thumbnail;

    public String getFilePath() {
        return filePath;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setArtist(String artist){
        this.artist = artist;
    }

    public void setAlbum(String album){
        this.album = album;
    }

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }

    public void setSize(String size){
        this.size = size;
    }

    public void setThumbnail(String thumbnail){
        this.thumbnail = thumbnail;
    }



}
