package device;

import android.content.pm.ApplicationInfo;

import org.telegram.messenger.ApplicationLoader;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the device's package installer, which the JVM runtime (Robolectric) leaves out:
 * an installed app has a native library directory holding the native libraries its package
 * ships (here the BASS library's file, an empty stand-in: the BASS stand-in loads any readable
 * plugin file). It sets that directory up, then starts the app as ApplicationLoader does.
 * Named as the application in src/test/resources/robolectric.properties.
 */
public class InstalledApplicationLoader extends ApplicationLoader {

    @Override
    public void onCreate() {
        ApplicationInfo info = getApplicationInfo();
        File lib = new File(info.dataDir, "lib");
        lib.mkdirs();
        try {
            new File(lib, "libbass.so").createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("native libraries not installed in " + lib, e);
        }
        info.nativeLibraryDir = lib.getPath();
        super.onCreate();
    }
}
