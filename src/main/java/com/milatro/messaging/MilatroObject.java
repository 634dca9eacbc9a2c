package com.milatro.messaging;

/**
 * Marker for the objects a {@link MilatroChange} carries.
 */
public interface MilatroObject {
}
