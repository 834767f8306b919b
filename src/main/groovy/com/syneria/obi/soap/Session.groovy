package com.syneria.obi.soap

import com.syneria.common.Utils

import groovy.util.logging.Slf4j

import wslite.soap.SOAPClient
import wslite.soap.SOAPClientException

@Slf4j
class Session {

    String wsUser
    String wsPassword
    String wsHost = Utils.getHostname()
    Integer wsPort = 9704
    Integer wsVersion = 8
    String wsUrl
    String wsXmlns

    /**
     * Method to construct the URL based on the values provided for wsHost, wsPort, wsVersion. Override by setting the
     * property wsUrl.
     * @return A string with the full URL to the web services.
     */
    def getUrl() {
        def url = this.wsUrl ?: "http://${wsHost}:${wsPort}/analytics-ws/saw.dll/wsdl/v${wsVersion}"
        log.debug("Using url ${url}")
        return url
    }

    /**
     * Builds on the URL generated in getUrl by adding the provided SoapImpl. The SoapImpl value is hardcoded based on
     * the desired Web Service. Use this method for obtaining specific service endpoints.
     * @param extension The SoapImpl value based on the desired Web Service
     * @return The endpoint URL for the given SoapImpl.
     */
    def getEndpoint(String extension) {
        def endpoint = getUrl() + '?SoapImpl=' + extension
        log.debug("Using endpoint ${endpoint}")
        return endpoint
    }

    /**
     * Method to construct the XMLNS based on the value provided for wsVersion. Override by setting the property wsXmlns.
     * @return A string with the full XMLNS schema location.
     */
    def getXmlns() {
        def xmlns = wsXmlns ?: 'urn://oracle.bi.webservices/v' + wsVersion.toString()
        log.debug("Using xmlns ${xmlns}")
        return xmlns
    }

    /**
     * Method to return the soap session envelope. Use this session for all subsequent calls within the WS session.
     * @return The Envelope node of the session.
     * @throws Exception
     */
    def getSessionId() {

        def endpoint = getEndpoint('nQSessionService')

        def sessionEnvelope

        try {
            sessionEnvelope = new SOAPClient(endpoint).send (SOAPAction: endpoint) {
                body {
                    logon ('xmlns': getXmlns()) {
                        name wsUser
                        password wsPassword
                    }
                }
            }.envelope
        } catch (SOAPClientException e) {
            throw new Exception("Unable to make nQSessionService connection. Confirm credentials and try again.", e)
        }

        return sessionEnvelope
    }

}
