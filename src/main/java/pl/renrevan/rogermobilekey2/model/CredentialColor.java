/*
 * Immutable pair of a display name and a hex colour string; nothing here checks the hex format.
 */
package pl.renrevan.rogermobilekey2.model;

/**
 * A colour a key's card can take.
 */
public class CredentialColor {
    private final String name;
    private final String hexColor;

    public CredentialColor(String name, String hexColor) {
        this.name = name;
        this.hexColor = hexColor;
    }

    public String getName() {
        return name;
    }

    public String getHexColor() {
        return hexColor;
    }
}
