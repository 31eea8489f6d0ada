/*
 * Checked exception for a calculation that the host cannot evaluate, thrown by
 * PluginContext.evaluateExpression.
 */
package com.nortetix.fmkit;

public class FmCalculationException extends Exception {

    public FmCalculationException(String message) {
        super(message);
    }
}
