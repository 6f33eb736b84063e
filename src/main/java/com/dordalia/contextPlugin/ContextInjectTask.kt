/*
 * Merges every class of a variant into one output jar while collecting proxy class names and
 * holding back the target class for rewriting. scanFile streams directory files and jar entries
 * into the shared jarOutput. Along the way it records names matching the proxy pattern in
 * proxyClasses and keeps the target class bytes in originInject. Only if those bytes were found
 * does injectCode rewrite them through ContextInjector and append them as the last entry. Either
 * way the stream is closed at the end of taskAction.
 */
package com.dordalia.contextPlugin

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipException
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class ContextInjectTask : DefaultTask() {

    @get:InputFiles
    abstract val inputJars: ListProperty<RegularFile>

    @get:InputFiles
    abstract val inputDirs: ListProperty<Directory>

    @get:OutputFile
    abstract val into: RegularFileProperty

    /**
     * Simple file names such as ContextInject$$Foo$$Proxy.class, still ending in .class, which
     * ContextInjector strips when building each call argument.
     */
    private val proxyClasses by lazy {
        arrayListOf<String>()
    }
    /**
     * Stays null when no jar holds the target class; that decides between injecting and closing
     * the output unchanged.
     */
    private var originInject: ByteArray? = null

    /**
     * Lazy, so the output file opens on the first write and is shared by scanFile and injectCode
     * until taskAction closes it.
     */
    private val jarOutput by lazy {
        JarOutputStream(BufferedOutputStream(FileOutputStream(into.get().asFile)))
    }

    @TaskAction
    fun taskAction() {
        scanFile()
        if (originInject != null) {
            injectCode()
        } else {
            jarOutput.close()
        }
    }

    private fun scanFile() {
        val regexProxyClass = GlobalConfig.REGEX_PROXY_CLASS.toRegex()
        inputDirs.get().forEach { dirLocation ->
            dirLocation.asFile.walk().forEach { file ->
                if (file.isFile) {
                    if (file.name.matches(regexProxyClass)) {
                        proxyClasses.add(file.name)
                    }
                    jarOutput.also {
                        // Entry names are paths relative to the directory root with forward
                        // slashes, e.g. root/com/a/B.class becomes com/a/B.class.
                        val entryName = dirLocation.asFile.toURI().relativize(file.toURI()).path.replace(File.separatorChar, '/')
                        it.putNextEntry(JarEntry(entryName))
                        file.inputStream().use { bIn ->
                            bIn.copyTo(it)
                        }
                        jarOutput.closeEntry()
                    }
                }
            }
        }

        val jarProxyClasses = arrayListOf<String>()
        inputJars.get().forEach { jar ->
            jarProxyClasses.clear()
            val thisJar = JarFile(jar.asFile)
            thisJar.entries().iterator().forEach { file ->
                if (!file.isDirectory) {
                    val name = file.name
                    if (name.isEmpty()) {
                        return@forEach
                    }
                    try {
                        // Compares against the internal path
                        // com/dordalia/contextPlugin/api/ContextInject.class and does not copy it,
                        // so only the rewritten version is written.
                        if (GlobalConfig.INJECT_CLASS_NAME.replace(".", "/") + GlobalConfig.CLAZZ == file.name) {
                            thisJar.getInputStream(file).use { bIn ->
                                originInject = bIn.readAllBytes()
                            }
                            // 注入后的类在injectCode中写入
                            return@forEach
                        } else if (file.name.matches(regexProxyClass)) {
                            val className = file.name
                                .substring(file.name.lastIndexOf("/") + 1)
                            if (className.isNotEmpty())
                                jarProxyClasses.add(className)
                        }

                        jarOutput.also {
                            it.putNextEntry(JarEntry(file.name))
                            thisJar.getInputStream(file).use { bIn ->
                                bIn.copyTo(jarOutput)
                            }
                            jarOutput.closeEntry()
                        }
                    } catch (e: Exception) {
                        // A later entry with a name already written is dropped, keeping the first
                        // copy; other failures are only logged so the merge goes on.
                        if (e is ZipException && (e.message?.startsWith("duplicate entry:") == true)) {
                            //跳过重复的entry
                        } else {
                            println("${GlobalConfig.TAG}:Merge jar error. entry:[${file.name}], error message:$e")
                        }
                    }

                }
            }
            proxyClasses.addAll(jarProxyClasses)
            thisJar.close()
        }
    }

    private fun injectCode() {
        val byteArray = ContextInjector(proxyClasses).execute(ByteArrayInputStream(originInject!!))
        jarOutput.apply {
            this.use {
                it.putNextEntry(JarEntry(GlobalConfig.INJECT_CLASS_NAME.replace(".", "/") + GlobalConfig.CLAZZ))
                ByteArrayInputStream(byteArray).use { bIn ->
                    bIn.copyTo(this)
                }
                it.closeEntry()
            }
        }
    }
}
