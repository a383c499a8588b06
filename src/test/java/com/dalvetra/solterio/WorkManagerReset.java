package com.dalvetra.solterio;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

/**
 * WorkManager's and androidx.startup's singletons are plain statics that outlive one Robolectric test (GUIDE §8):
 * cleared before a test, the start-up provider (AppDriver.launch) sets WorkManager up anew on that test's
 * application; cleared after it, no later test gets the old one.
 */
public final class WorkManagerReset {
    private WorkManagerReset() {
    }

    public static void reset() throws ReflectiveOperationException {
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(AppInitializer.class, "sInstance");
    }

    /**
     * The fields are static, so set takes null as the object. A renamed field throws
     * NoSuchFieldException rather than being skipped.
     */
    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
