/*
 * Exports the server's repository variables to this task's file through a Lifecycle built from the
 * inherited product and rest settings.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle

import groovy.util.logging.Slf4j

import org.gradle.api.tasks.TaskAction

@Slf4j
class VariablesExportTask extends ExportTask {

  @TaskAction
  def exportVars() {
    log.debug("variables file: ${file}")
    new Lifecycle(product, rest).exportRpdVars(this.file)
  }
}
