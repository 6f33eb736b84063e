/*
 * Hooks a bytecode transform into every Android variant. It first checks that an app, library or
 * dynamic-feature plugin is already applied. Then, per variant, it registers a ContextInjectTask
 * and wires it to the ALL scope of the CLASSES artifact. All classes reach the task as jars and
 * directories, and its single output file replaces them.
 */
package com.dordalia.contextPlugin

import com.android.build.api.artifact.ScopedArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ScopedArtifacts
import com.android.build.gradle.internal.plugins.AppPlugin
import com.android.build.gradle.internal.plugins.DynamicFeaturePlugin
import com.android.build.gradle.internal.plugins.LibraryPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

class ContextInjectPlugin : Plugin<Project> {
    override fun apply(p: Project) {
        val isApp = p.plugins.hasPlugin(AppPlugin::class.java)
        val isAndroid = isApp || p.plugins.hasPlugin(LibraryPlugin::class.java) ||
                p.plugins.hasPlugin(DynamicFeaturePlugin::class.java)
        // Any other project has no Android components extension to look up below, so the plugin
        // stops here.
        if (isAndroid.not()) {
            throw IllegalArgumentException("${GlobalConfig.TAG}:[id = 'com.dordalia.contextPlugin'] can only be used under the android app module.")
        }
        val android = p.extensions.getByType(AndroidComponentsExtension::class.java)
        android.onVariants {
            // The variant name prefixes the task name, e.g. variant debug gives
            // debugContextInjectTask, so each variant gets its own task.
            val taskName = "${it.name}ContextInjectTask"
            val contextInjectTask = p.tasks.register(taskName, ContextInjectTask::class.java)
            it.artifacts.forScope(ScopedArtifacts.Scope.ALL)
                .use(contextInjectTask)
                .toTransform(
                    ScopedArtifact.CLASSES,
                    ContextInjectTask::inputJars,
                    ContextInjectTask::inputDirs,
                    ContextInjectTask::into
                )
        }
    }

}
