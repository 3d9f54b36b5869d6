/*
 * Application subclass whose static startup field captures Startup.getInstance() once, when the
 * class initialises; later config loads do not update it.
 */
package com.welvirix.tablet.activity;

import android.app.Application;

import com.welvirix.model.Startup;

public class ISDApplication extends Application {

    static final Startup startup= Startup.getInstance();

}
