/*
 * Loads a whole asset into memory in 4 KB chunks and decodes it only at the end. A multi-byte
 * UTF-8 character split across two chunks is therefore still read correctly.
 */
package com.samsung.sra.ucsf.gamecore.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file of the app's assets as UTF-8 text.
 */
public class AssetReader {

    @NonNull
    public static String readAsset(@NonNull Context context, @NonNull String filename) {
        try (InputStream in = context.getAssets().open(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Read failures, such as a missing asset, come out as an unchecked exception that
            // names the file.
            throw new IllegalArgumentException("cannot read asset " + filename, e);
        }
    }
}
