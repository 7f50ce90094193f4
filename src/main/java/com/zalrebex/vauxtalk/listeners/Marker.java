package com.zalrebex.vauxtalk.listeners;

public interface Marker {
    // a tagging interface
}
