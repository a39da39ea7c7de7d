/*
 * Empties the module list and the logged messages first, because both are reached through static
 * getters and the asserts count everything in them. It then expects init to register exactly one
 * FlurryAdModule and to log one creation failure for the other module class it tries.
 */
package com.flurry.android.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAdModule;
import com.flurry.sdk.Logger;
import com.flurry.sdk.ModuleManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdModuleRegistryTest {

    @Test
    public void registersModulesOnTheClassPathAndLogsTheOthers() {
        ModuleManager.getModules().clear();
        Logger.getMessages().clear();

        new AdModuleRegistry().init(RuntimeEnvironment.getApplication());

        assertEquals(1, ModuleManager.getModules().size());
        assertTrue(ModuleManager.getModules().get(0) instanceof FlurryAdModule);
        assertEquals(Collections.singletonList("Cant create register module com.flurry.android.ymadlite.YahooAdModule"),
                Logger.getMessages());
    }
}
