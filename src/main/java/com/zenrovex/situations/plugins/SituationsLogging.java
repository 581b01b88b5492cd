/*
 * Returns the absolute path of the app's external files directory, using the context taken from
 * SituationsCommon at construction.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;

import com.zenrovex.situations.SituationsCommon;

import java.io.File;

public class SituationsLogging {
    
    public String getExternalFilesDir() {
    	File external = mContext.getExternalFilesDir(null);
    	return external.getAbsolutePath();
    }
    
    private Context mContext = null;
    
    public SituationsLogging() {
        mContext = SituationsCommon.context();
    }    
}
