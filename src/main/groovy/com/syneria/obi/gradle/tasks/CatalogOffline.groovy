/*
 * Catalog task variant that also takes an offline catalog path, set from the command line with
 * --catalog-path.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.options.Option
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Extend the Catalog task type for taking offline server catalogs as inputs.
 */
public class CatalogOffline extends Catalog {

    @Option(description = 'The path to the offline catalog.', option = 'catalog-path')
    @Input
    String catalogPath

    private static transient final Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.CatalogOffline')

}
