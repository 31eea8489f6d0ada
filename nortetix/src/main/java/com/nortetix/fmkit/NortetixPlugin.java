/*
 * Base of the plug-ins. It holds the host bridge set by setPluginBridge, through which the context
 * and the application type are read. It dispatches FileMaker function calls to public methods by
 * name and by parameter count.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

public abstract class NortetixPlugin {

    private static final Logger log = Logger.getLogger(NortetixPlugin.class.getName());
    /**
     * The bridge is null until setPluginBridge runs, so getContext and getApplicationType need it
     * to be called first.
     */
    private PluginBridge pluginBridge;

    public abstract String getName();

    protected abstract VersionInfo getVersion();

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
     * Function "ExHello" with one parameter calls the public method exHello(String).
     */
    public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters) throws Exception {
        final String functionName = whichFunction.getName();
        // Only the first character is lowercased, so "ExHello" becomes "exHello". An empty name
        // throws here.
        final String methodName = Character.toLowerCase(functionName.charAt(0)) + functionName.substring(1);
        // getMethods includes inherited public methods in no fixed order. The first method with a
        // matching name and count wins, and parameter types are not checked.
        for (final Method method : getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == parameters.length) {
                // An exception thrown by the method arrives wrapped in an
                // InvocationTargetException. A void method yields null.
                return (FMType) method.invoke(this, parameters);
            }
        }
        // The message gives the function name as called, for example "ExHello", and the number of
        // parameters.
        throw new NoSuchMethodException(getName() + " has no function " + functionName + " with " + parameters.length + " parameters");
    }
}
