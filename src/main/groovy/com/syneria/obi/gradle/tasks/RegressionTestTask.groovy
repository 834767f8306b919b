/*
 * Gradle Test task for regression runs that declares three optional output directories, for the
 * revision under test, a baseline and compare results, and adds no behaviour of its own beyond
 * what Test does.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.testing.Test
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Test task for regression testing, with optional revision, baseline and compare directories.
 * */
class RegressionTestTask extends Test {

    /**
     * Directory for the revision being tested.
     * */
    @OutputDirectory
    @Optional
    File revisionDir

    /**
     * A base line directory to compare against.
     * */
    @OutputDirectory
    @Optional
    File baselineDir

    /**
     * A directory for compare results.
     * */
    @OutputDirectory
    @Optional
    File compareDir

    private static final transient Logger log = LoggerFactory.getLogger("com.syneria.obi.gradle.tasks.RegressionTestTask")

}
