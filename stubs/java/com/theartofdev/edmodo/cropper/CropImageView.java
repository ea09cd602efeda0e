// Stand-in for Android-Image-Cropper's CropImageView: only the option enums the app passes to
// CropImage.ActivityBuilder. They are carried to CropImageActivity but have no visual effect.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }

    public enum ScaleType {
        CENTER_INSIDE
    }

    private CropImageView() {
    }
}
