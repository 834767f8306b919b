/*
 * Calls the SOAP Service against the server that ObiSpec starts: archiving a catalog folder,
 * reloading metadata, removing folders with and without ignoring missing ones, and a login with a
 * wrong password.
 */
package com.syneria.obi

import com.syneria.obi.soap.Service
import wslite.soap.SOAPFaultException

import java.util.zip.ZipInputStream

class SoapSpec extends ObiSpec {

    boolean getNeedsServer() { true }

    Service newService(String password = 'Admin123') {
        def project = newProject()
        project.obi.adminPassword = password
        // Service is built over the product of a throwaway TestLibraryTask, so it picks up the
        // admin password set just above.
        new Service(project.tasks.create('report', com.syneria.obi.gradle.tasks.TestLibraryTask).product)
    }

    def "archives a catalog folder, reloads metadata and removes the folder"() {
        given:
        def service = newService()

        when:
        def envelope = service.archive('/shared/Sales')
        service.reloadMetadata()
        service.removeFolder('/shared/Sales')
        def entries = []
        // The envelope text is a base64 zip whose entries are relative to the archived folder's
        // parent, hence 'Sales/Tea%20Sales'.
        def zip = new ZipInputStream(new ByteArrayInputStream(envelope.text().decodeBase64()))
        for (def entry = zip.nextEntry; entry; entry = zip.nextEntry) entries << entry.name

        then:
        entries.contains('Sales/Tea%20Sales')
        !new File(catalog, 'root/shared/Sales').exists()
    }

    def "removing a missing folder fails unless missing folders are ignored"() {
        when:
        def failed = false
        // A try/catch lets one feature cover both rows: only the row that does not ignore missing
        // folders should throw SOAPFaultException.
        try { newService().removeFolder('/shared/Missing', true, ignore) } catch (SOAPFaultException e) { failed = true }

        then:
        failed == !ignore

        where:
        ignore << [false, true]
    }

    def "a wrong admin password gets no session"() {
        when:
        newService('wrong').reloadMetadata()

        then:
        def e = thrown(Exception)
        // The exact message is checked, so wording changes in Service or the server break this
        // feature.
        e.message == 'Unable to make nQSessionService connection. Confirm credentials and try again.'
    }
}
