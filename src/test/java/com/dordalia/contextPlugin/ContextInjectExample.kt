package com.dordalia.contextPlugin

import java.io.File
import kotlin.system.exitProcess

/**
 * Example that stands in for Gradle and the Android plugin.
 * Arguments: the plugin that the user's module applies, then class folders and jars, then the
 * output jar.
 */
fun main(args: Array<String>) {
    val run = runCatching { transform(args.first(), args.drop(1).dropLast(1).map(::File), File(args.last())) }
    run.onSuccess { println("${GlobalConfig.TAG}:Wrote ${args.last()}") }.onFailure { it.printStackTrace() }
    // Gradle's memory manager thread is no daemon and would keep the JVM running.
    exitProcess(if (run.isSuccess) 0 else 1)
}

/**
 * Runs the debug task that this plugin registered on a project applying [pluginId], as the Android
 * plugin would after compiling: folders become its inputDirs and jars its inputJars.
 */
fun transform(pluginId: String, inputs: List<File>, output: File) {
    val task = GradleModules.evaluatedProject(pluginId).tasks.getByName("debugContextInjectTask") as ContextInjectTask
    val layout = task.project.layout.projectDirectory
    val (dirs, jars) = inputs.map(File::getAbsoluteFile).partition(File::isDirectory)
    task.inputDirs.set(dirs.map { layout.dir(it.path) })
    task.inputJars.set(jars.map { layout.file(it.path) })
    task.into.set(output.absoluteFile)
    task.taskAction()
}
