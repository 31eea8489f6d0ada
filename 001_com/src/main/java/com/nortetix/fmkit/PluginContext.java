package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

/**
 * The host's calculation context of the current function call.
 */
public interface PluginContext {

    /**
     * Evaluates a FileMaker calculation, e.g. "Get( ApplicationVersion )".
     */
    FMType evaluateExpression(String expression) throws FmCalculationException;
}
