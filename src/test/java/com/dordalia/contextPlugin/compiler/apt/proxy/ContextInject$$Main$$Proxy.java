package com.dordalia.contextPlugin.compiler.apt.proxy;

/** Test data: a proxy as the annotation processor generates it for an app. */
public class ContextInject$$Main$$Proxy {
}
