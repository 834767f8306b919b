/*
 * Wraps an analytics server's SOAP web services. The constructor settles an API version and builds
 * a Session from the server's host, port, admin credentials and presentation URL. Each operation
 * then gets an endpoint for one service from that session and posts a wslite envelope that carries
 * the session id.
 */
package com.syneria.obi.soap

import com.syneria.obi.Server

import groovy.util.logging.Slf4j

import wslite.soap.SOAPClient

@Slf4j
class Service {

    // Active Server instance
    Server product

    // SOAP API version to use
    Integer version

    // Web Service session
    Session session

    Service(Server product, Integer version = null) {
        this.product = product
        // default to the server's SOAP version unless one is given
        // A version of 0 is false in Groovy, so it falls back to the server's SOAP version just as
        // null does.
        this.version = version ?: product.soapVersion
        setSession()
    }

    /**
     * Builds the session from the current product and version, so a later change to either only
     * takes effect after this is called again.
     */
    def setSession() {

        session = new Session(
                wsHost: product.biHost,
                wsPort: product.biPort,
                wsUser: product.adminUser,
                wsPassword: product.adminPassword,
                wsVersion: version,
                wsUrl: product.getPresentationUrl()
        )

    }

    // Method to delete one or more objects from the Presentation catalog.
    def removeFolder(String folderName, Boolean deleteRecursive = true, Boolean ignoreMissingFolder = false) {

        def endpoint = session.getEndpoint("webCatalogService")

        try {

            new SOAPClient(endpoint)
                    .send(SOAPAction: endpoint) {

                // create XML body to serve
                body {
                    removeFolder(xmlns: session.getXmlns()) {
                        path(folderName)
                        // The flag is sent as the text "true" or "false".
                        recursive(deleteRecursive.toString())
                        sessionID(session.sessionId)
                    }
                }
            }.envelope

            log.info("Folder '${folderName}' deleted from presentation catalog.")
        }
        catch (Exception ex) {
            // Handle ignore missing folder
            if (ex.toString().contains("soap:Server - Path not found") && ignoreMissingFolder) {
                // Only a "Path not found" server fault is swallowed, and only when
                // ignoreMissingFolder is set. Any other error, or that fault with the flag off, is
                // rethrown.
                log.info "Folder ${folderName} non-existent."
                log.debug "Handled exception: ${ex}"
            }
            else throw ex
        }

    }

    /**
     * Archives a catalog path via the web catalog SOAP service.
     * @param pathName path to archive
     */
    def archive(String pathName, Boolean recursiveAction = true, Boolean includePermissions = true,
                Boolean includeTimestamps = true){

        def endpoint = session.getEndpoint("webCatalogService")

        // There is no try block here, so SOAP faults reach the caller. The raw response envelope is
        // returned; callers must pull the archive data out of it.
        new SOAPClient(endpoint)
                .send(SOAPAction: endpoint) {

            // create XML body to serve
            body {
                copyItem2(xmlns: session.getXmlns()) {
                    path(pathName)
                    // These flags are passed as Booleans, unlike removeFolder, which sends text.
                    recursive(recursiveAction)
                    permissions(includePermissions)
                    timestamps(includeTimestamps)
                    sessionID(session.sessionId)
                }
            }
        }.envelope

    }

    /**
     * Makes a web service call to reload server files from disk and refreshes the metadata.
     */
    def reloadMetadata(){

        log.debug "Reloading files and metadata."

        def endpoint = session.getEndpoint("metadataService")

        // The response is dropped, so reaching the log line below is the only sign of success.
        new SOAPClient(endpoint)
                .send(SOAPAction: endpoint) {

            // create XML body to serve
            body {
                reloadMetadata(xmlns: session.getXmlns()) {
                    sessionID(session.sessionId)
                }
            }
        }.envelope

        log.info "Reloaded files and metadata."

    }

}
