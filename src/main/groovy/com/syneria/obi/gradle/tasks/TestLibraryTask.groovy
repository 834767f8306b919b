/*
 * Runs the OBIEE runcat report command against the presentation URL of the given Server and writes
 * each Analysis's name, path and SQL to testLibrary. The task action gets a credentials file from
 * the server in the task's temporary directory, passes it to createReport, then deletes it.
 * createReport retries the command while it exits with 1, sending its output to the shared Audit.
 * Afterwards it scans that Audit's error text for a missing catalog folder and either logs it or
 * fails, depending on failPath.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.common.Audit
import com.syneria.obi.Server

import groovy.util.logging.Slf4j

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * A Gradle task for testing an OBIEE Presentation Catalog.
 */
@Slf4j
class TestLibraryTask extends DefaultTask {

	/**
	 * {@link Audit} object available for test execution methods to write messages to the console and log files.
	 */
	@Internal
	Audit audit = new Audit()

	/**
	 * Amount of time in milliseconds to continue attempting to execute the {code runcat} command.
	 */
	@Input
	def presentationTimeout = 7000

	/**
	 * Output file where the {@code runcat} command writes its report.
	 */
	@OutputFile
	File testLibrary

	/**
	 * Optional folder for which to limit the testing.
	 */
	@Input
	@Optional
	String folder = '/shared'

	/**
	 * Boolean for whether or not to ignore the exitValue of the OBIEE {@code runcat} command.
	 *
	 * Note: Set to 'true' by default.
	 */
	@Input
	Boolean ignore = true

	/**
	 * Boolean for whether or not the test will fail the build if there is an invalid path in the catalog.
	 */
	@Input
	Boolean failPath = false

	/**
	 * The {@link Server} object that will be tested.
	 */
	@Internal
	Server product

	/**
	 * Runs the {@code runcat} report command against the Presentation Catalog, retrying until it succeeds or
	 * {@code presentationTimeout} has elapsed, and writes the results to the {@code testLibrary} file.
	 *
	 * @param credFile Credentials file passed to the {@code runcat} command
	 * @return boolean Results of {@code credFile.delete()}
	 */
	def createReport(File credFile) {


		def startTime = System.currentTimeMillis()
		def exitValue = 1

		// Only exit value 1 repeats; 0 or any other code ends the loop without error.
		while (exitValue == 1) {

			// Elapsed time is taken before the attempt. With the 7000 default, an attempt starting
			// at 6900 ms that exits 1 loops once more, and one starting at 7200 ms throws.
			def elapsed = System.currentTimeMillis() - startTime

			def result = project.exec {
				executable product.getCommand("runcat")
				args "-online", product.presentationUrl,
						"-credentials", credFile.canonicalPath,
						"-cmd", "report",
						"-folder", folder,
						"-type", "Analysis",
						"-fields", "Name:Path:SQL",
						"-forceOutputFile", testLibrary.canonicalPath,
						"-distinct"
				standardOutput audit.output
				errorOutput audit.error

				// When ignore is false, Gradle's exec throws on any nonzero exit, so no retry
				// happens.
				ignoreExitValue ignore
			}

			// Set the exit code from the result
			exitValue = result.exitValue
			log.info("result: ${result}")
			log.info("exit value: ${exitValue}")
			log.info("elaspsed: ${elapsed}")
			if (elapsed > this.presentationTimeout && exitValue == 1) {
				throw new Exception(audit.error.toString())
			}
		}
		audit.logInfo()

		if (audit.error.toString().contains("Path not found")) {
			// Group 1 takes everything between "Path not found (" and the last ")", so "Path not
			// found (/shared/Sales)" yields "/shared/Sales".
			def path = (audit.error.toString() =~ '(?:Path not found \\()(.+)(\\))')
			def error = "Presentation Catalog does not contain path: '${path[0][1]}'"
			if (failPath) {
				throw new Exception(error)
			} else {
				log.info(error)
			}
		}

		// The boolean from this delete is the method's return value.
		credFile.delete()
	}

    /**
     * Called by Gradle.
     */
    @TaskAction
    def testTask() {
	    def credFile = product.getCredFile(temporaryDir)
	    try {
		    createReport(credFile)
	    } finally {
		    credFile.delete()
	    }
    }
}
