/*
 * Drives ContextInjectTask end to end through transform(). It copies compiled test classes into a
 * class folder and jars under a temporary directory, then runs an application project's debug task
 * into output.jar. Entry names and bytes then show how the inputs were merged. Loading the
 * output's ContextInject shows which proxies its init methods register.
 */
package com.dordalia.contextPlugin

import java.io.File
import java.net.URLClassLoader
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ContextInjectTaskTest {
    private val registry = "com/dordalia/contextPlugin/api/ContextInject.class"
    private val mainProxy = "com/dordalia/contextPlugin/compiler/apt/proxy/ContextInject\$\$Main\$\$Proxy.class"
    private val loginProxy = "com/dordalia/contextPlugin/compiler/apt/proxy/ContextInject\$\$Login\$\$Proxy.class"
    private val app = "com/example/App.class"
    @TempDir
    lateinit var temp: File

    /**
     * Reads a class file compiled from this test source set by its entry path; the !! fails the
     * test when it is absent.
     */
    private fun bytes(entry: String) = javaClass.classLoader.getResource(entry)!!.readBytes()

    /** What the app compiles to: a class folder with its proxy and one app class. */
    private fun appClasses() = File(temp, "classes").apply {
        listOf(mainProxy, app).forEach { File(this, it).apply { parentFile.mkdirs() }.writeBytes(bytes(it)) }
    }

    private fun jar(name: String, entries: Map<String, ByteArray>) = File(temp, name).apply {
        JarOutputStream(outputStream()).use { out ->
            entries.forEach { (entry, content) -> out.putNextEntry(JarEntry(entry)); out.write(content) }
        }
    }

    /**
     * A getter, because temp is injected after the instance is built; a stored property would read
     * it too early.
     */
    private val runtimeJar get() = jar("runtime.jar", mapOf(registry to bytes(registry)))
    /** A library jar with its own proxy and a second, different copy of the app class. */
    private val libraryJar get() = jar("library.jar", mapOf(loginProxy to bytes(loginProxy), app to byteArrayOf(1, 2)))

    private fun transformed(vararg inputs: File) =
        File(temp, "output.jar").also { transform("com.android.application", inputs.toList(), it) }

    private fun entries(jar: File) = JarFile(jar).use { file -> file.entries().toList().map { it.name } }

    /**
     * The null parent keeps the test class path's own ContextInject out, so the rewritten class
     * from the jar is loaded; a new loader per call also starts with an empty registered list.
     */
    private fun registered(jar: File, call: (Class<*>) -> Unit): List<String> =
        URLClassLoader(arrayOf(jar.toURI().toURL()), null).use { loader ->
            val registryClass = loader.loadClass("com.dordalia.contextPlugin.api.ContextInject")
            call(registryClass)
            (registryClass.getField("registered").get(null) as List<*>).map { it as String }
        }

    @Test
    fun mergesAllClassesAndInjectsEveryProxyBeforeEachReturnOfInit() {
        val output = transformed(appClasses(), runtimeJar, libraryJar)

        // The library's App is gone: the class folder's copy is kept, and entries follow input
        // order.
        assertEquals(listOf(mainProxy, app, loginProxy, registry), entries(output))
        JarFile(output).use { assertArrayEquals(bytes(app), it.getInputStream(it.getJarEntry(app)).readAllBytes()) }
        val main = "com.dordalia.contextPlugin.compiler.apt.proxy.ContextInject\$\$Main\$\$Proxy"
        val login = "com.dordalia.contextPlugin.compiler.apt.proxy.ContextInject\$\$Login\$\$Proxy"
        assertEquals(listOf(main, login), registered(output) { it.getMethod("init").invoke(null) })
        val results = arrayListOf<Any>()
        // Each init(int) call registers both proxies before returning, so two calls give four
        // names; its own result survives: 3 gives 3 * 2 = 6 and -4 gives -(-4) = 4.
        assertEquals(listOf(main, login, main, login), registered(output) {
            val init = it.getMethod("init", Int::class.java)
            results += init.invoke(null, 3)
            results += init.invoke(null, -4)
        })
        assertEquals(listOf<Any>(6, 4), results)
    }

    @Test
    fun writesTheClassesWithoutInjectingWhenRegistryOrProxiesAreMissing() {
        val withoutRegistry = transformed(appClasses(), libraryJar)
        // With no registry there is nothing to rewrite, yet the duplicate App is still dropped.
        assertEquals(listOf(mainProxy, app, loginProxy), entries(withoutRegistry))

        val withoutProxies = transformed(runtimeJar)
        assertEquals(listOf(registry), entries(withoutProxies))
        // With the registry but no proxies, init runs and registers nothing.
        assertEquals(listOf<String>(), registered(withoutProxies) { it.getMethod("init").invoke(null) })
    }
}
