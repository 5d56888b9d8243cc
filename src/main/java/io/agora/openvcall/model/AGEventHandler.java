package io.agora.openvcall.model;

/**
 * Marker for the engine event handlers a call screen registers; the callbacks are declared in the
 * sub-interfaces.
 */
public interface AGEventHandler {
}
