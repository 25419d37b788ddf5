// Stand-in for the PickImage library's PickSetup, which no registry serves: the app only
// creates it with its defaults and hands it to PickImageDialog.build.
package com.vansuita.pickimage.bundle;

/** Options for a PickImageDialog; the app uses the defaults, so it holds none. */
public class PickSetup {
}
