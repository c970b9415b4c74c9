/*
 * Marks the engine as running, then tells the engine's listener that it started, passing the
 * engine's sample rate.
 */
package com.dorlalin.free.tapemachine.engine;

final class EngineStarter implements Runnable {
    final AudioEngine engine;

    EngineStarter(AudioEngine engine) {
        this.engine = engine;
    }

    public final void run() {
        engine.running = true;
        engine.listener.onEngineStarted(
            this.engine,
            this.engine.sampleRate
        );
    }
}
