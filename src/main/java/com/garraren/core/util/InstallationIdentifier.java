package com.garraren.core.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * A random id made on first use and kept in a private file, so it lasts as long as the install.
 */
public class InstallationIdentifier {

    private static final String INSTALLATION = "INSTALLATION";

    private static String sId = null;

    public synchronized static String id(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    FileUtils.writeStringToFile(installation, UUID.randomUUID().toString(), "UTF-8");
                }
                sId = FileUtils.readFileToString(installation, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }
}
