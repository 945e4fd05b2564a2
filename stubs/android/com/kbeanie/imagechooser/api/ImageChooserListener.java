// Stand-in for the image-chooser library's callback: the chosen image, or why none came.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
