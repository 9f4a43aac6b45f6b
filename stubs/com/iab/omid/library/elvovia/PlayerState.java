// Stand-in for the Open Measurement SDK (test class path only): the player states it is told of.
package com.iab.omid.library.elvovia;

public enum PlayerState {
    FULLSCREEN
}
