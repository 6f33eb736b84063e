package com.dordalia.contextPlugin

import com.android.build.api.dsl.CommonExtension
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.jar.JarFile
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.GradleVersion

/**
 * Stands in for the layout of a Gradle distribution. Gradle's module registry finds each of its
 * modules, and each jar a module names on its "runtime=" line, by a jar's file name on the class
 * path; the gradle-api jar holds them all, so every such name is linked to that one jar.
 */
object GradleModules {
    private val linked by lazy {
        val api = File(Project::class.java.protectionDomain.codeSource.location.toURI())
        val dir = Files.createTempDirectory("gradle-modules").toFile().apply { deleteOnExit() }
        val names = sortedSetOf<String>()
        JarFile(api).use { jar ->
            jar.entries().asSequence().filter { it.name.endsWith("-classpath.properties") }.forEach {
                names += it.name.removeSuffix("-classpath.properties") + "-${GradleVersion.current().version}.jar"
                val properties = Properties().apply { jar.getInputStream(it).use(::load) }
                names += properties.getProperty("runtime", "").split(',').filter(String::isNotEmpty)
            }
        }
        val links = names.map { Files.createSymbolicLink(File(dir, it).toPath(), api.toPath()).apply { toFile().deleteOnExit() } }
        System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + links).joinToString(File.pathSeparator))
    }

    /**
     * A project that applies [pluginId] (an Android one gets a namespace and compileSdk 33), then
     * this plugin by its id, and is evaluated, so the Android plugin has called onVariants.
     */
    fun evaluatedProject(pluginId: String): Project {
        linked
        val project = ProjectBuilder.builder().build()
        project.plugins.apply(pluginId)
        (project.extensions.findByName("android") as CommonExtension<*, *, *, *, *>?)?.apply {
            namespace = "com.example"
            compileSdk = 33
        }
        project.plugins.apply("com.dordalia.contextPlugin")
        (project as ProjectInternal).evaluate()
        return project
    }
}
