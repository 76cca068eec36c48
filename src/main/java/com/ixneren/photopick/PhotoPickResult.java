/*
 * Callback that receives either one picked image's string or a list of ImageInfo.
 */
package com.ixneren.photopick;

import java.util.ArrayList;

public interface PhotoPickResult {

    void OneImage(String photoUrl);
    void ListImage(ArrayList<ImageInfo> imagelist);
}
