package com.flurry.sdk;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Flurry SDK module manager: keeps the registered modules. */
public final class ModuleManager {
    private static final List<Module> modules = new ArrayList<>();

    private ModuleManager() {
    }

    public static synchronized void register(Module module) {
        modules.add(module);
    }

    public static List<Module> getModules() {
        return modules;
    }
}
