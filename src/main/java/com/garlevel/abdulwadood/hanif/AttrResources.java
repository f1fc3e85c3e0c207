package com.garlevel.abdulwadood.hanif;

/** Attribute sets of the app's custom views, in the order their constructors read them. */
public class AttrResources {
    public static class Styleable {
        public static final int[] AspectRatioImageView = {
                R.attr.adjust, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
        };
    }
}
