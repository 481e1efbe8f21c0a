package com.ixvatro.VVSMobil;

import androidx.core.content.FileProvider;

/**
 * FileProvider for VVSMobil.
 */
public class VVSMobilFileProvider extends FileProvider {
}
