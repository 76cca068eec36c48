/*
 * Serializable image path whose equality and hash use only the path, so lists of these can be
 * matched with contains and remove.
 */
package com.ixneren.photopick;

import java.io.Serializable;

public class ImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String path;

    public ImageInfo(String path) {
        this.path = path;
    }

    public static String pathAddPreFix(String path) {
        String prefix = "file://";
        return path.startsWith(prefix) ? path : prefix + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageInfo && path.equals(((ImageInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
