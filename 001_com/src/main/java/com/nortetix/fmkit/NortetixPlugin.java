package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Base class of a FileMaker plug-in.  The host hands in its bridge, calls init, then calls the plug-in's functions
 * by name through invokeFunction, and calls shutdown when it unloads the plug-in.
 */
public abstract class NortetixPlugin {

    private static final Logger log = Logger.getLogger(NortetixPlugin.class.getName());
    private PluginBridge pluginBridge;

    public abstract String getName();

    protected abstract VersionInfo getVersion();

    /**
     * Called by the host before init.
     */
    public void setPluginBridge(PluginBridge pluginBridge) {
        this.pluginBridge = pluginBridge;
    }

    public PluginBridge getPluginBridge() {
        return pluginBridge;
    }

    public PluginContext getContext() {
        return pluginBridge.getCurrentContext();
    }

    public int getApplicationType() {
        return pluginBridge.getApplicationType();
    }

    public void init(boolean isFirstInstance) {
        log.info("Initializing " + getName() + (isFirstInstance ? "" : " (not the first instance)"));
    }

    public void shutdown() throws IOException {
    }

    /**
     * Calls the public method whose name is the function's name with a lower-case first letter and which takes as
     * many parameters as are given, e.g. function "ExHello" with one parameter calls exHello(String).  A failure
     * inside that method arrives as InvocationTargetException.
     */
    public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters) throws Exception {
        final String functionName = whichFunction.getName();
        final String methodName = Character.toLowerCase(functionName.charAt(0)) + functionName.substring(1);
        for (final Method method : getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == parameters.length) {
                return (FMType) method.invoke(this, parameters);
            }
        }
        throw new NoSuchMethodException(getName() + " has no function " + functionName + " with " + parameters.length + " parameters");
    }
}
