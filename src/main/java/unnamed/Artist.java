/*
 * Holds an artist's name, fixed when the object is created.
 */
package unnamed;

public class Artist {
    private final String name;

    public Artist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
