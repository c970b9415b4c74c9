/*
 * Calls AudioManager's Bluetooth SCO methods through reflection and tracks whether this object has
 * started SCO, so repeated start or stop calls do nothing until the other one runs. Reflection
 * errors are swallowed: a method that wasn't found stays null, turning its call into a no-op or a
 * false result.
 */
package com.dorlalin.free.tapemachine.engine;

import android.media.AudioManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Convenience wrapper for working with the Bluetooth SCO methods of
 * AudioManager, which are referenced using reflection.
 */
public final class BluetoothScoController {
    private AudioManager audioManager;
    /**
     * Looked up in this order; if one lookup fails, the later fields stay null while the earlier
     * ones keep their values.
     */
    private Method startScoMethod, stopScoMethod, isScoOnMethod, isScoAvailableMethod;
    /**
     * Reflects only starts and stops made through this object; isScoOn asks AudioManager instead.
     */
    private boolean scoOn;

    public BluetoothScoController(AudioManager audioManager) {
        this.audioManager = audioManager;
        try {
            this.startScoMethod = AudioManager.class.getMethod("startBluetoothSco");
            this.stopScoMethod = AudioManager.class.getMethod("stopBluetoothSco");
            this.isScoOnMethod = AudioManager.class.getMethod("isBluetoothScoOn");
            this.isScoAvailableMethod = AudioManager.class.getMethod("isBluetoothScoAvailableOffCall");
        } catch (NoSuchMethodException e) {
        }
    }

    public final void startSco() {
        try {
            // The flag makes a second startSco a no-op until stopSco runs; if invoke throws, the
            // flag stays false.
            if (this.startScoMethod != null && this.scoOn == false) {
                this.startScoMethod.invoke(this.audioManager);
                this.scoOn = true;
            }
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
    }

    public final void stopSco() {
        try {
            if (this.stopScoMethod != null && this.scoOn) {
                this.stopScoMethod.invoke(this.audioManager);
                this.scoOn = false;
            }
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
    }

    public final boolean isScoOn() {
        try {
            if (this.isScoOnMethod != null) {
                // Unboxes the Boolean result. A missing method or any reflection failure falls
                // through to false.
                return (Boolean)this.isScoOnMethod.invoke(this.audioManager);
            }
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }

    public final boolean isScoAvailableOffCall() {
        try {
            if (this.isScoAvailableMethod != null) {
                return (Boolean)this.isScoAvailableMethod.invoke(this.audioManager);
            }
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }
}
