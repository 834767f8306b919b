/*
 * The README's start, playing Gradle's part and no more: builds a project in the given directory
 * with ProjectBuilder, applies com.syneria.obi by id and the directory's build.gradle, passes
 * --option=value arguments to the task's @Option setters, then runs the task after its
 * dependencies, creating the parent directories of its outputs. A Test task's classes run on the JUnit platform with its system properties.
 *
 * Usage: Start <project dir> <task> [--option[=value] ...]; it exits when done, since Gradle's
 * services leave threads running.
 */
package com.syneria.obi.gradle

import org.gradle.api.Task
import org.gradle.api.tasks.options.Option
import org.gradle.api.tasks.testing.Test
import org.gradle.testfixtures.ProjectBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClasspathRoots
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request

class Start {

    static void main(String[] args) {
        def dir = new File(args[0]).canonicalFile
        def project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply('com.syneria.obi')
        project.apply(from: new File(dir, 'build.gradle'))
        def task = project.tasks.getByName(args[1])
        args.drop(2).each { setOption(task, it) }
        try {
            run(task, [] as Set)
        } catch (Exception e) {
            e.printStackTrace()
            System.exit(1)
        }
        System.exit(0)
    }

    static void setOption(Task task, String argument) {
        def (name, value) = (argument - ~/^--/).tokenize('=') + [null]
        for (Class type = task.class; type; type = type.superclass) {
            def field = type.declaredFields.find { it.getAnnotation(Option)?.option() == name }
            if (field) {
                task.setProperty(field.name, field.type in [boolean, Boolean] ? (value ?: 'true').toBoolean() : value)
                return
            }
        }
        throw new IllegalArgumentException("Unknown option '${name}' for task '${task.name}'.")
    }

    static void run(Task task, Set done) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).each { run(it, done) }
        println "> Task ${task.path}"
        task.outputs.files.each { it.parentFile.mkdirs() }
        if (task instanceof Test) {
            runTests(task)
        } else {
            task.actions.each { it.execute(task) }
        }
    }

    static void runTests(Test task) {
        task.systemProperties.each { key, value -> System.setProperty(key, value.toString()) }
        def listener = new SummaryGeneratingListener()
        LauncherFactory.create().execute(request().selectors(selectClasspathRoots(task.testClassesDirs.files*.toPath() as Set)).build(), listener)
        listener.summary.printTo(new PrintWriter(System.out))
        listener.summary.printFailuresTo(new PrintWriter(System.out), 5)
        if (listener.summary.totalFailureCount) throw new IllegalStateException("Tests of ${task.path} failed.")
    }
}
