/*
 * Stores byte arrays as files, named by the key, inside the directory inherited from ICache. Reads
 * and deletes return null or do nothing while no directory is set. Writes skip files that already
 * exist unless forced, and always tell the policy about the file afterwards. Each read logs its
 * size and elapsed time.
 */
package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Cache extends ICache {

    public Cache(String directory, ICachePolicy policy, int priority){
        super(directory, policy, priority);
    }

    @Override
    public boolean inCache(String fileName){
        // No null check here; new File(null, name) resolves the name against the working
        // directory.
        File file = new File(directory, fileName);
        return file.exists();
    }

    @Override
    public byte[] loadFile(String fileName) throws IOException{
        long start = SystemClock.elapsedRealtime();
        if(directory == null){
            return null;
        }
        File file = new File(directory, fileName);

        if(!file.exists()){
            return null;
        }
        FileInputStream inputStream = new FileInputStream(file);
        // The length is cast to int and the whole file goes into one array. readFully throws
        // EOFException if the file is shorter than that when it is read.
        int size = (int)file.length();
        byte[] bytes = new byte[size];

        try {
            new DataInputStream(inputStream).readFully(bytes);
        } finally {
            // The stream is closed even when the read fails; the exception still reaches the
            // caller.
            inputStream.close();
        }
        MDVLogger.v("Cache", getClass().getSimpleName()+"#loadFile: [" + fileName+"] size: "+size + " took: "+(SystemClock.elapsedRealtime()-start));
        return bytes;
    }

    @Override
    public void removeFile(String fileName) throws IOException {
        if(directory == null){
            return;
        }
        File file = new File(directory, fileName);
        if(file.exists()){
            // The result of delete is ignored, so a failed delete passes silently.
            file.delete();
        }
    }

    @Override
    protected void writeFile(String fileName, byte[] bytes, boolean force) throws IOException{
        if(directory == null){
            return;
        }
        File file = new File(directory, fileName);
        file.setLastModified(System.currentTimeMillis());
        // An existing file is left as it is unless force is true, and the policy update below runs
        // in both cases.
        if(!file.exists() || force){
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(bytes, 0, bytes.length);
            } finally {
                outputStream.close();
            }
        }
        policy.updateFile(file);
    }
}
