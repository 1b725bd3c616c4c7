/*
 * Holds one playlist entry: its title, artist, album, stream URL and artwork URL. All five are set
 * once in the constructor and are only read through the getters. PlayerActivity builds these from
 * the bundled JSON playlist.
 */
package unnamed;

public class Song {
    private final String title;
    private final Artist artist;
    private final String album;
    private final String streamUrl;
    private final String artworkUrl;

    public Song(String title, Artist artist, String album, String streamUrl, String artworkUrl) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.streamUrl = streamUrl;
        this.artworkUrl = artworkUrl;
    }

    public String getTitle() {
        return title;
    }

    public Artist getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /** Null when the song has no artwork. */
    public String getArtworkUrl() {
        return artworkUrl;
    }
}
