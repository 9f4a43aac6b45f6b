// Stand-in for the Open Measurement SDK (test class path only): the user interactions it is told of.
package com.iab.omid.library.elvovia;

public enum InteractionType {
    CLICK
}
