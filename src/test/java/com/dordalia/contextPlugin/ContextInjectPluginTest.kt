/*
 * Checks, on projects built by GradleModules.evaluatedProject, that applying this plugin fails
 * without an Android plugin and otherwise registers a ContextInjectTask for each variant.
 */
package com.dordalia.contextPlugin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ContextInjectPluginTest {

    @Test
    fun refusesAProjectWithoutAndroid() {
        var cause: Throwable = assertThrows<Exception> { GradleModules.evaluatedProject("java") }
        // The thrown exception may wrap others, so the loop follows causes down to the innermost
        // one, which must be the plugin's own error.
        while (cause.cause != null) cause = cause.cause!!
        assertTrue(cause is IllegalArgumentException)
        assertEquals("ContextInjectPlugin:[id = 'com.dordalia.contextPlugin'] can only be used under the android app module.", cause.message)
    }

    @Test
    fun registersATaskPerVariantOfEachAndroidModule() {
        for (id in listOf("com.android.application", "com.android.library", "com.android.dynamic-feature")) {
            val project = GradleModules.evaluatedProject(id)
            for (variant in listOf("debug", "release")) {
                // The message names the module type and variant that failed.
                assertTrue(project.tasks.getByName("${variant}ContextInjectTask") is ContextInjectTask, "$id $variant")
            }
        }
    }
}
