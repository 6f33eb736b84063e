/*
 * Names, pattern and descriptor shared by the task and the injector.
 */
package com.dordalia.contextPlugin

object GlobalConfig {
    const val TAG = "ContextInjectPlugin"
    const val CLAZZ = ".class"

    private const val PROXY_CLASS_PREFIX = "ContextInject\\$\\$"
    private const val PROXY_CLASS_SUFFIX = "\\$\\\$Proxy.class"
    /**
     * Matches names like ContextInject$$Foo$$Proxy.class at any path depth; the escaped dollar
     * signs are literal characters.
     */
    const val REGEX_PROXY_CLASS = "^.*${PROXY_CLASS_PREFIX}.*${PROXY_CLASS_SUFFIX}$"
    const val PROXY_CLASS_PACKAGE_NAME = "com.dordalia.contextPlugin.compiler.apt.proxy"
    const val INJECT_CLASS_NAME = "com.dordalia.contextPlugin.api.ContextInject"
    const val INJECT_METHOD_NAME = "init"
    const val INJECT_TARGET_METHOD_NAME = "registerContextInjectCallback"
    const val INJECT_PARAMS_DESC = "(Ljava/lang/String;)V"
}
