/*
 * Names the two muxed tracks; declaration order sets the order tracks are added.
 */
package com.dalnolin.mediakit.compose;

public enum TrackType {
    VIDEO, AUDIO
}
