/*
 * Empty AndroidX FileProvider subclass giving the app its own provider class.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import androidx.core.content.FileProvider;

public class SJPMobilFileProvider extends FileProvider {

}
