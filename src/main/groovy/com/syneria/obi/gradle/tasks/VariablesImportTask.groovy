/*
 * Imports repository variables from the vars file into the product server through a Lifecycle,
 * with rest passed along to choose its mode.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server

import groovy.util.logging.Slf4j

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

@Slf4j
class VariablesImportTask extends DefaultTask {

	@InputFile
	File vars

	@Internal
	Server product

	@Input
	Boolean rest = false

  @TaskAction
  def importVars() {
		new Lifecycle(product, rest).importRpdVars(vars)
  }

}
