/*
 * Resets the service instance by building a Domain from the project and Server product, then
 * calling resetServiceInstance with this task's temporary directory.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Domain
import com.syneria.obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BarResetTask extends DefaultTask {

	private static final transient Logger log = LoggerFactory.getLogger(BarResetTask.class.name)

    /**
     * The <code>Server</code> product object.
     */
    @Internal
	Server product

  	/**
  	 * A new Domain is built on each call from the current project and product.
  	 */
  	@Internal
  	def getDomain() {
      return new Domain(project, product)
  	}

	@TaskAction
	def barResetTask() {

		domain.resetServiceInstance(temporaryDir)

	}

}
