/*
 * Runs the example plug-in from the command line, with this class standing in for the FileMaker
 * host. The first argument names a plug-in function, and the other arguments become its text
 * parameters. This object is both the bridge and the context, so the plug-in's getContext()
 * returns this same host. main sets the bridge before init and before any function call, because
 * the context is read through the bridge.
 */
package com.nortetix.example;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.FMType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Plays FileMaker for the example plug-in, e.g. ExampleHost ExHello World
 */
public class ExampleHost implements PluginBridge, PluginContext {

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage: ExampleHost FUNCTION [ARGUMENT...]");
            // Without a function name there is nothing to call, so the program exits before it
            // builds the plug-in.
            System.exit(-1);
        }
        final ExamplePlugin plugin = new ExamplePlugin();
        // The bridge must be set before the plug-in reads its context, because getContext() goes
        // through it.
        plugin.setPluginBridge(new ExampleHost());
        plugin.init(true);
        try {
            // The array is copied as Object[] so that the reflective call in invokeFunction gets
            // the exact array type it expects. With one argument, such as "ExHello", the parameter
            // array is empty.
            final FMType result = plugin.invokeFunction(new PluginFunction(args[0]), Arrays.copyOfRange(args, 1, args.length, Object[].class));
            // FileMaker's line breaks are carriage returns; the console wants newlines.
            System.out.println(result.getStringData(plugin.getContext()).replace('\r', '\n'));
        } catch (Exception e) {
            // Reflection wraps whatever the plug-in method throws in an InvocationTargetException,
            // so the cause is printed instead of the wrapper.
            System.out.println("Error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
        } finally {
            // shutdown runs after both a result and an error.
            plugin.shutdown();
        }
    }

    @Override
    public int getApiVersion() {
        return 60;
    }

    // A FileMaker client
    @Override
    public int getApplicationType() {
        return 1;
    }

    @Override
    public PluginContext getCurrentContext() {
        // A single context serves every call, and it is this host.
        return this;
    }

    @Override
    public FMType evaluateExpression(String expression) throws FmCalculationException {
        // Every expression fails, so plug-in code that evaluates calculations gets an
        // FmCalculationException under this host.
        throw new FmCalculationException("This host cannot evaluate " + expression);
    }
}
