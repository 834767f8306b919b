/*
 * Checks that ExtractDistributionTask unpacks the zip resolved from the configuration named by its
 * context into build/. Entries named after 'current' come out named after the appendix, both as a
 * file name and as a catalog folder, while other entries keep their names.
 */
package com.syneria.obi

import com.syneria.obi.gradle.tasks.ExtractDistributionTask

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DistributionSpec extends ObiSpec {

    def "extracts the context's distribution, renaming current and release files after the context"() {
        given:
        def project = newProject()
        def zip = new File(work, 'obi-release-1.0.zip')
        // Each entry's content is its own name, so the then block can tell which entry reached
        // each path: build/release.rpd holding 'current.rpd' shows that the rename happened.
        new ZipOutputStream(zip.newOutputStream()).withCloseable { out ->
            ['current.rpd', 'release-diff.txt', 'catalog/current/root.atr'].each {
                out.putNextEntry(new ZipEntry(it))
                out.write(it.bytes)
            }
        }
        project.configurations.create('release')
        // The zip becomes a file dependency of the 'release' configuration, which the task finds
        // through its context value.
        project.dependencies.add('release', project.files(zip))
        def task = project.tasks.create('extract', ExtractDistributionTask) {
            context = 'release'
            appendix = 'release'
        }

        when:
        run(task)

        then:
        new File(work, 'build/release.rpd').text == 'current.rpd'
        new File(work, 'build/release-diff.txt').text == 'release-diff.txt'
        // Only existence is checked, but the path shows that a 'current' folder inside catalog is
        // renamed too, not just a file name.
        new File(work, 'build/catalog/release/root.atr').exists()
    }
}
