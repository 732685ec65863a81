package com.caldedex.jaipongdangdut;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The tags of a track's audio file. A tag the file lacks is null.
 */
public class TrackInfo {

    public String artist;

    public String album;

    public String genre;

    /**
     * Reads the ID3 tags of an MP3 file.
     *
     * @throws IOException if the file can't be read or is not an MP3 file
     */
    static TrackInfo read(String path) throws IOException {
        Mp3File file;
        try {
            file = new Mp3File(path);
        } catch (InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
            // mp3agic seeks before the start of a file too short for a tag.
            throw new IOException(e);
        }
        ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
        TrackInfo info = new TrackInfo();
        if (tag != null) {
            info.artist = tag.getArtist();
            info.album = tag.getAlbum();
            info.genre = tag.getGenreDescription();
        }
        return info;
    }
}
