/*
 * Host-side context through which a plug-in evaluates FileMaker calculation expressions. A failure
 * is an FmCalculationException.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

public interface PluginContext {

    FMType evaluateExpression(String expression) throws FmCalculationException;
}
