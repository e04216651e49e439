/*
 * Splices a copied dex into the application class loader's internal dex list ahead of the APK's
 * own entries. Lookups walk that list in order, so classes in the dex win over same-named classes
 * in the app. Classes the app loader has already loaded are not replaced, so this must run before
 * they are first used.
 */
package i;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

public class FixDexUtils {
    // Puts the dex that key names, among those FileUtils copied, before the app's own code
    public static void loadFixDex(Application application, String key) {
        File dex = new File(application.getDir("dex", Context.MODE_PRIVATE), key);
        ClassLoader app = application.getClassLoader();
        // The DexClassLoader is built only so its pathList can be borrowed; the optimised output
        // goes to the private "odex" directory.
        DexClassLoader loader = new DexClassLoader(dex.getPath(),
                application.getDir("odex", Context.MODE_PRIVATE).getPath(), null, app);
        try {
            Object appList = field(app, "pathList").get(app);
            Object dexList = field(loader, "pathList").get(loader);
            // Both pathList objects are of the same class, so the Field found on the app's list
            // also reads the new loader's list.
            Field elements = field(appList, "dexElements");
            Object ours = elements.get(appList), theirs = elements.get(dexList);
            int n = Array.getLength(theirs), m = Array.getLength(ours);
            Object joined = Array.newInstance(ours.getClass().getComponentType(), n + m);
            // Example: 1 new element and 3 app elements give an array of 4, with the new one at
            // index 0 so it is searched first.
            System.arraycopy(theirs, 0, joined, 0, n);
            System.arraycopy(ours, 0, joined, n, m);
            elements.set(appList, joined);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is only printed. The app then keeps running on its unchanged
            // class path.
            e.printStackTrace();
        }
    }

    /**
     * Walks up the superclass chain because pathList and dexElements can be declared on a parent
     * class rather than the runtime class; it throws only after reaching Object.
     */
    private static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
