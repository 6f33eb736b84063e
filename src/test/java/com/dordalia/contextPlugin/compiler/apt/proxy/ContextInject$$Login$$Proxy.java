package com.dordalia.contextPlugin.compiler.apt.proxy;

/** Test data: a proxy as the annotation processor generates it for a library. */
public class ContextInject$$Login$$Proxy {
}
