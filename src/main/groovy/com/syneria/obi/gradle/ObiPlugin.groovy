/*
 * The com.syneria.obi plugin: creates the obi extension, extracts the plugin's own resources into
 * buildDir/<obi.jarContents>, hands one Server built from the extension to every task with a
 * product property, and creates the tasks of each BVT group in obi.bvtGroups.
 */
package com.syneria.obi.gradle

import com.syneria.obi.Server
import com.syneria.obi.gradle.containers.BvtGroupContainer
import com.syneria.obi.gradle.tasks.BvtComparisonTask
import com.syneria.obi.gradle.tasks.BvtDeploymentTask
import com.syneria.obi.gradle.tasks.WriteConfigTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class ObiPlugin implements Plugin<Project> {

    /**
     * Extraction runs while the plugin is applied, so it uses obi.jarContents as the extension
     * holds it at that moment.
     */
    void apply(Project project) {
        def obi = project.extensions.create('obi', ObiExtension)
        extractResources(project, obi)

        def server = new Server(project: project, obi: obi)
        // configureEach reaches tasks created before and after this call, so every task with a
        // product property, BVT tasks included, shares this one server.
        project.tasks.configureEach { task ->
            if (task.hasProperty('product')) task.product = server
        }

        def bvtGroups = project.container(BvtGroupContainer) { String name ->
            def group = new BvtGroupContainer(name)
            group.bvtDir = project.file("${project.buildDir}/${group.getGroupPath('')}")
            group
        }
        obi.extensions.add('bvtGroups', bvtGroups)
        bvtGroups.all { BvtGroupContainer group -> createBvtTasks(project, obi, server, group) }
    }

    def extractResources(Project project, ObiExtension obi) {
        // The plugin's code location is a directory when run from compiled classes and a jar
        // otherwise, which is unzipped; classes and META-INF are left out.
        def source = new File(ObiPlugin.protectionDomain.codeSource.location.toURI())
        project.copy {
            from(source.directory ? source : project.zipTree(source)) {
                exclude '**/*.class', 'META-INF/**'
            }
            into "${project.buildDir}/${obi.jarContents}"
        }
    }

    def createBvtTasks(Project project, ObiExtension obi, Server server, BvtGroupContainer group) {
        def configTask = group.getTaskName('bvtConfig')
        project.tasks.register(configTask, WriteConfigTask) {
            // This block runs when the task is realized; a group without its own URL gets the
            // server's presentation URL written back, and group test credentials override the
            // extension's.
            group.analyticsUrl = group.analyticsUrl ?: server.presentationUrl
            config = group.configFile
            text = group.getConfig(group.testUser ?: obi.testUser, group.testPassword ?: obi.testPassword)
        }
        [group.baselineTask, group.revisionTask].each { String deployment ->
            project.tasks.register(deployment, BvtDeploymentTask) {
                dependsOn configTask
                // delegate is needed because the closure parameter deployment would otherwise
                // shadow the task's property, and the assignment would change only the parameter.
                delegate.deployment = deployment
                config = group.configFile
                dir = group.bvtDir
            }
        }
        project.tasks.register(group.comparisonTask, BvtComparisonTask) {
            // Depends on both deployments and receives their task names as baseline and revision.
            dependsOn group.baselineTask, group.revisionTask
            baseline = group.baselineTask
            revision = group.revisionTask
            config = group.configFile
            dir = group.bvtDir
        }
    }
}
