// Stand-in for Fast Android Networking's Priority (com.androidnetworking.common), which no registry serves.
package com.androidnetworking.common;

/** The priority the app gives its requests; the stand-in runs requests in the order they are made. */
public enum Priority {
    MEDIUM
}
