/*
 * The BI domain of a product. resetServiceInstance returns the service instance to its empty
 * state: it writes a BAR holding only the plugin's empty catalog and imports it.
 */
package com.syneria.obi

import org.gradle.api.Project

class Domain {

    Project project

    Server product

    Domain(Project project, Server product) {
        this.project = project
        this.product = product
    }

    def resetServiceInstance(File dir) {
        def bar = new File(dir, "${product.serviceInstance}.bar")
        project.ant.zip(destfile: bar) {
            zipfileset(dir: "${project.buildDir}/${project.extensions.obi.jarContents}/com/syneria/obi/catalog",
                    prefix: 'content/catalog')
        }
        product.exec('importarchive', [product.serviceInstance, bar.canonicalPath], false)
    }
}
