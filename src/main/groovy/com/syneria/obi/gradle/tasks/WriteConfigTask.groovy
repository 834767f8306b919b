/*
 * Writes the given text as the configuration XML file that the biserverxmlgen command reads.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * A Gradle task for writing a configuration XML input file for the {@code biserverxmlgen} command.
 */
@Slf4j
class WriteConfigTask extends DefaultTask {

	/**
	 * Output configuration file.
	 */
	@OutputFile
	File config

	/**
	 * Text you wish to write to the configuration file.
	 */
	@Input
	String text

	@TaskAction
	def createConfig() {

		// Groovy's File.write replaces any existing content and creates the file if it is absent.
		config.write(text)
	}

}
