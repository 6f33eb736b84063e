package com.dordalia.contextPlugin.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Test data: the registry class of a user's runtime library, whose init methods the plugin rewrites.
 */
public class ContextInject {
    public static final List<String> registered = new ArrayList<>();

    public static void registerContextInjectCallback(String proxyName) {
        registered.add(proxyName);
    }

    public static void init() {
    }

    public static int init(int value) {
        if (value > 0) {
            return value * 2;
        }
        return -value;
    }
}
