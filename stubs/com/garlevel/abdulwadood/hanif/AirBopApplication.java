package com.garlevel.abdulwadood.hanif;

import android.app.Application;

/**
 * Stand-in for the AirBop push SDK's base application class, which no package registry serves.
 * The app calls no AirBop member, so it is a plain Application.
 */
public class AirBopApplication extends Application {
}
