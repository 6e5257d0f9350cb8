/*
 * Immutable row value whose natural order is by name ignoring case, so "A.txt" sorts before
 * "b.txt". compareTo lowercases with the default locale and throws NullPointerException when
 * either name is null.
 */
package pl.renrevan.rogermobilekey2.model;

/**
 * A row of the file list: a folder, a file or the way up.
 */
public class Item implements Comparable<Item> {
    private final String name;
    private final String data;
    private final String date;
    private final String path;
    private final String image;

    public Item(String name, String data, String date, String path, String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(Item other) {
        return name.toLowerCase().compareTo(other.getName().toLowerCase());
    }
}
