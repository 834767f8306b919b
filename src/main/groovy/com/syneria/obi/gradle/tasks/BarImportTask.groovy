/*
 * Imports a BAR archive into a service instance by running one of two command-line utilities that
 * the Server product resolves, chosen by the legacy flag. The task action picks a utility method.
 * That method builds its arguments through getArgs from the task flags and barFile, runs the
 * process, and sends its output into the shared Audit. getArgs reads useLegacy and password
 * straight from task state as well as from its parameters. Exceptions from the process are passed
 * to the Audit and rethrown, so barImport reaches its closing log line only after an import.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.common.Audit
import com.syneria.obi.Server

import groovy.util.logging.Slf4j

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

@Slf4j
class BarImportTask extends DefaultTask {

	/**
	 * The <code>Server</code> product object.
	 */
	@Internal
	Server product

	/**
	 * The <code>Audit</code> object for this object.
	 *
	 */
	@Internal
	Audit audit = new Audit()

	/**
	 * Non-default path to BAR file.
	 */
	@Input
	@Optional
	@Option(description = "The path of the BAR file to import.", option = "barpath")
	String barpath

	/**
	 * Hard-coded BAR file. Using 'barpath' option is recommended to keep configuration free from literal values.
	 */
	@Internal
	File bar

	/**
	 * Option to exclude the datamodel (or metadata) from the import.
	 */
	@Input
	@Option(description = "Option to exclude the datamodel (or metadata) from the import.", option = "nodatamodel")
	boolean noDataModel

	/**
	 * Option to exclude the content (or catalog) from the import.
	 */
	@Input
	@Option(description = "Option to exclude the content (or catalog) from the import.", option = "nocontent")
	boolean noContent

	/**
	 * Option to exclude the authorization (or application roles) from the import.
	 */
	@Input
	@Option(description = "Option to exclude the authorization (or application roles) from the import.", option = "noauthorization")
	boolean noAuthorization

	/**
	 * Option to exclude any datasets from the import. Only valid with the 'importarchive' utility.
	 */
	@Input
	@Option(description = "Option to exclude any datasets from the import.", option = "nodatasets")
	boolean noDataSets

	/**
	 * Option to exclude the search component from the import. Only valid with the 'importarchive' utility.
	 */
	@Input
	@Option(description = "Option to exclude the search component from the import.", option = "nosearch")
	boolean noSearch

	/**
	 * Option to exclude the action component from the import. Only valid with the 'importarchive' utility.
	 */
	@Input
	@Option(description = "Option to exclude the action component from the import.", option = "noaction")
	boolean noAction

	/**
	 * Password to use to encrypt the BAR file. Only valid with the 'importarchive' utility.
	 */
	@Optional
	@Input
	@Option(description = "Password to use to encrypt the BAR file.", option = "encryptionpassword")
	String password

	/**
	 * Option to use the older 'import_bar' utility.
	 */
	@Input
	@Option(description = "Option to use the older 'import_service_instance' utility.", option = "legacy")
	boolean useLegacy

	/**
	 * Passed to ignoreExitValue in both exec calls, so a nonzero exit code from the utility does
	 * not throw.
	 */
	@Input
	@Option(description = "Option to ignore return codes from any CLIs used.", option = "ignore")
	boolean ignore

	/**
	 * barpath wins over bar and is resolved against the project directory by project.file. With
	 * neither set this returns null, and because the getter is not marked optional, Gradle's input
	 * validation rejects the task.
	 */
	@InputFile
	File getBarFile() {
		return (barpath ? project.file(barpath) : bar)
	}

	/**
	 * Helper function to get the arguments for 'import_bar' or 'importarchive'.
	 * @param bar The BAR file to import.
	 * @param serviceInstance The name of the service instance.
	 * @param noDataModel Option to exclude the datamodel.
	 * @param noContent Option to exclude the content.
	 * @param noAuthorization Option to exclude authorization.
	 * @param noDataSets Option to exclude any datasets. Only valid with the 'importarchive' utility.
	 * @param noSearch Option to exclude the search component. Only valid with the 'importarchive' utility.
	 * @param noAction Option to exclude the action component. Only valid with the 'importarchive' utility.
	 * @return A list of up to 4 arguments: <br>serviceInstance - string
	 * <br>bar - file or directory
	 * <br>comma-separated string of any of the following 'excludes': nodatamodel, nocontent, noauthorization, nodatasets, nosearch, noaction
	 * <br>encryptionpassword - only with the 'importarchive' utility
	 */
	def getArgs(File bar, String serviceInstance = product.serviceInstance, Boolean noDataModel = false, Boolean noContent = false, Boolean noAuthorization = false, Boolean noDataSets = false, Boolean noSearch = false, Boolean noAction = false) {

		// build a list of excludes
		def excludes = []
		// Excludes keep a fixed order. For example, noContent and noSearch set with useLegacy
		// false give "nocontent,nosearch".
		if (noDataModel) {
			excludes << "nodatamodel"
		}
		if (noContent) {
			excludes << "nocontent"
		}
		if (noAuthorization) {
			excludes << "noauthorization"
		}
		// useLegacy is read from the task field, not passed in, so these three excludes are
		// dropped in legacy mode whatever the caller passes.
		if (noDataSets && !useLegacy) {
			excludes << "nodatasets"
		}
		if (noSearch && !useLegacy) {
			excludes << "nosearch"
		}
		if (noAction && !useLegacy) {
			excludes << "noaction"
		}

		// join and return a list of arguments
		def arguments = [serviceInstance, bar]
		// The excludes argument is added only when non-empty, so with no flags set the result is
		// just [serviceInstance, bar].
		if (excludes.size() > 0) {
			arguments << excludes.join(",")
		}
		// password also comes from the task field rather than a parameter, and it is appended only
		// for importarchive.
		if (password && !useLegacy) {
			arguments << "encryptionpassword=${password}"
		}

		return arguments

	}

	/**
	 * Method to execute the <code>importarchive</code> command-line utility.
	 * @return The return value.
	 */
	def archiveUtility() {

		// Any exception from starting or running the process is logged below and rethrown.
		try {
			project.exec {
				executable product.getCommand("importarchive")
				args getArgs(barFile, product.serviceInstance, noDataModel, noContent, noAuthorization, noDataSets, noSearch, noAction)

				// Both streams are captured in the Audit, so the logInfo call below can report
				// what the utility printed.
				standardOutput audit.output
				errorOutput audit.error
				ignoreExitValue ignore
			}
		} catch (Exception e) {
			// Here the captured output is logged before the error, unlike barUtility, which logs
			// only the error here.
			audit.logInfo()
			audit.logError(e)
			throw e
		}

		return audit.logInfo()

	}

	/**
	 * Method to execute the <code>import_bar</code> command-line utility.
	 * @return The return value.
	 */
	def barUtility() {

		try {
			project.exec {
				executable product.getCommand("import_bar")
				// The three importarchive-only excludes are forced to false for the legacy
				// utility.
				args getArgs(barFile, product.serviceInstance, noDataModel, noContent, noAuthorization, false, false, false)

				standardOutput audit.output
				errorOutput audit.error
				ignoreExitValue ignore
			}
		} catch (Exception e) {
			audit.logError(e)
			throw e
		}

		return audit.logInfo()

	}

	/**
	 * This Gradle task executes one of two command-line utilities to import a BAR into a service instance on the default repository:
	 * <p>
	 * <b>importarchive</b>
	 * Oracle utility to import a BAR archive into the metadata repository.
	 * </p>
	 * <p>
	 * <b>import_bar</b> (legacy)
	 * Oracle utility to import a BAR archive into the metadata repository.
	 * </p>
	 * Both utilities use the same format, but only the new one can exclude datasets, search or actions.
	 * <p>
	 * Failure to set the 'barpath' or 'bar' property will cause the task to fail.
	 */

	@TaskAction
	def barImport() {

		// use 'importarchive' by default or if 'useLegacy' is false
		if (!useLegacy) {
			// getCommand turns the utility name into the executable that the exec call runs.
			log.info("Using '${product.getCommand("importarchive")}' to import BI content...")
			archiveUtility()
		}
		// only use 'import_bar' if specifically requested
		else {
			log.info("Using '${product.getCommand("import_bar")}' to import BI content...")
			barUtility()
		}

		// This runs only if the utility succeeded, because both utility methods rethrow their
		// exceptions.
		return log.info("BAR ${barFile.canonicalPath} imported.")

	}

}
