// Stand-in for the image-chooser library's result: the path of the image copied into the chooser's folder.
package com.kbeanie.imagechooser.api;

public class ChosenImage {
    private final String mFilePath;

    public ChosenImage(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Gives the full copied image's path. In the library, the thumbnail is a separate, smaller
     * file.
     */
    public String getFileThumbnail() {
        return mFilePath;
    }
}
