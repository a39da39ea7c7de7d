/*
 * When init runs, it tries to create and register with ModuleManager one instance of each of two
 * ad module classes, named by string. Each class is tried on its own, so if one is absent or
 * cannot be instantiated, a debug message is logged and the other is still attempted.
 */
package com.flurry.android.modules;

import android.content.Context;
import android.util.Log;

import com.flurry.sdk.Logger;
import com.flurry.sdk.Module;
import com.flurry.sdk.ModuleManager;

public class AdModuleRegistry implements Module {

  private static final String TAG = "a";
  private Module adModule = null;
  private Module yahooAdModule = null;

  @Override
  public void init(Context context) {
    adModule = AdModuleRegistry.loadModule("com.flurry.android.FlurryAdModule");
    yahooAdModule = AdModuleRegistry.loadModule("com.flurry.android.ymadlite.YahooAdModule");
  }

  // Registers the named module if its class is available; always returns null.
  private static Module loadModule(String module) {
    try {
      Class<?> moduleClass = Class.forName(module);
      if (moduleClass != null) {
        ModuleManager.register((Module) moduleClass.newInstance());
      }
    } catch (NoClassDefFoundError | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      // Reached when the class is missing from the runtime, or has no accessible no-argument
      // constructor that newInstance can call.
      Logger.log(Log.DEBUG, TAG, "Cant create register module " + module);
    }
    return null;
  }

}
