/*
 * Callback that receives a parameter's new converted value and whether the user made the change.
 */
package com.dorlalin.free.tapemachine.view;

public interface ParameterListener
{
    public abstract void onParameterChanged(
        Parameter parameter, float convertedValue, boolean fromUser );
}
