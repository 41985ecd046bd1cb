/*
 * Stand-in for a Google+ profile: id, display name and picture; toString gives its JSON.
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

/**
 * A concrete class built from three values, whereas Play services declares Person as an interface
 * that the service fills.
 */
public class Person {

    /** The profile picture. */
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final String displayName;
    private final Image image;

    public Person(String id, String displayName, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.image = new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("id", id).put("displayName", displayName)
                    .put("image", new JSONObject().put("url", image.url)).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
