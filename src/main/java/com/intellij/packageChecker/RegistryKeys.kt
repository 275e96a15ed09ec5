/*
 * Exposes package-checker settings read from the IDE Registry: a database URL,
 * remote-configuration options, a synchronization timeout, dependency-node update intervals and
 * switches for collecting dependencies per build tool. Every property is a getter, so each access
 * reads the Registry again and a changed value takes effect on the next read.
 */
package com.intellij.packageChecker

import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal object RegistryKeys {
    val databaseUrl: String
        get() = Registry.stringValue("jetbrains.security.package-checker.dbUrl")

    /**
     * The Registry stores whole minutes here; the default of 10 becomes a Duration of ten minutes.
     */
    val synchronizationTimeout: Duration
        get() = Registry.intValue("jetbrains.security.package-checker.synchronizationTimeout", 10).minutes

    val vulnerableApiPath
        get() = Registry.stringValue("jetbrains.security.package-checker.apiVulnerablePath")

    val disableRemoteConfiguration
        get() = Registry.`is`("jetbrains.security.package-checker.disableRemoteConfiguration", false)

    val defaultRemoteConfigUrl get() = Registry.stringValue("jetbrains.security.package-checker.defaultRemoteConfigUrl")

    /**
     * The value is stored in whole seconds and returned in milliseconds, so the default of 1
     * yields 1000.
     */
    val initialDependencyNodeUpdateInterval: Long
        get() = Registry.intValue("jetbrains.security.package-checker.initialDependencyNodeUpdateInterval", 1)
            .seconds.inWholeMilliseconds

    /**
     * This uses the same seconds-to-milliseconds conversion, so the default of 3 yields 3000.
     */
    val stepForDependencyNodeUpdateInterval: Long
        get() = Registry.intValue("jetbrains.security.package-checker.stepForDependencyNodeUpdateInterval", 3)
            .seconds.inWholeMilliseconds

    /**
     * The transitive-dependency switches for pip env, venv, Poetry, uv and npm all default to
     * false, so that collection stays off unless enabled.
     */
    val enablePipEnvTransitiveDependencies: Boolean
        get() = Registry.`is`("jetbrains.security.package-checker.enablePipEnvTransitiveDependencies", false)

    @Suppress("SpellCheckingInspection")
    val enableVenvTransitiveDependencies: Boolean
        get() = Registry.`is`("jetbrains.security.package-checker.enableVenvTransitiveDependencies", false)

    @Suppress("SpellCheckingInspection")
    val enablePoetryTransitiveDependencies: Boolean
        get() = Registry.`is`("jetbrains.security.package-checker.enablePoetryTransitiveDependencies", false)

    val enableUvTransitiveDependencies: Boolean
        get() = Registry.`is`("jetbrains.security.package-checker.enableUvTransitiveDependencies", false)

    /**
     * This is an integer read directly with no unit conversion, and it falls back to 3 when the
     * key has no value.
     */
    val depthLimitOfTransitiveDependencies: Int
        get() = Registry.intValue("jetbrains.security.package-checker.depthLimitOfTransitiveDependencies", 3)

    val enableNpmTransitiveDependencies: Boolean
        get() = Registry.`is`("jetbrains.security.package-checker.enableNpmTransitiveDependencies", false)

    /**
     * Unlike the transitive switches, both Gradle flags default to true.
     */
    val enableRuntimeGradleDependencies: Boolean
        get() = Registry.`is`("jetbrains.security.package-checker.enableRuntimeGradleDependencies", true)

    val enableProjectToProjectGradleDependencies: Boolean
        get() = Registry.`is`("jetbrains.security.package-checker.enableProjectToProjectGradleDependencies", true)
}
