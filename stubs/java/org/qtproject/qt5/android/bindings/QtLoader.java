/*
 * Stand-in for Qt for Android (not served by any registry): loads the app's native library, whose
 * name the manifest gives in the "android.app.lib_name" meta-data, as Qt's bindings do.
 */
package org.qtproject.qt5.android.bindings;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class QtLoader {
    private static boolean sLoaded; // statics are per class loader, so once per Robolectric sandbox

    private QtLoader() {}

    /**
     * Loads the library named in the meta-data once per class loader. The JVM binds a .so file to
     * the first class loader that loads it, so each loader loads its own temporary copy.
     */
    static synchronized void load(Bundle metaData) {
        if (sLoaded || metaData == null || metaData.getString("android.app.lib_name") == null) {
            return;
        }
        String name = metaData.getString("android.app.lib_name");
        String fileName = System.mapLibraryName(name);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            Path lib = Path.of(dir, fileName);
            if (Files.isRegularFile(lib)) {
                try {
                    Path copy = Files.createTempFile(name, fileName);
                    copy.toFile().deleteOnExit();
                    System.load(Files.copy(lib, copy, StandardCopyOption.REPLACE_EXISTING).toString());
                    sLoaded = true;
                    return;
                } catch (IOException e) {
                    throw new UnsatisfiedLinkError(e.toString());
                }
            }
        }
        System.loadLibrary(name); // not on java.library.path: let the JVM report it
        sLoaded = true;
    }
}
