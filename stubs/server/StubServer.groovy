/*
 * Stand-in for the BI server's HTTP side (not the real server), on the loopback interface at the
 * port in OBI_STUB_PORT (default 9502), working on the files of the domain in STUB_DOMAIN:
 *  - the REST lifecycle API under /bi-lcm/v1/si/<si>/rpd: POST download (JSON password) returns
 *    the live repository under that password; POST upload?password= replaces it; GET/PUT
 *    connpools (?variables=true) and variables as JSON. Basic authentication with the admin login.
 *  - SOAP 1.1 at /analytics-ws/saw.dll?SoapImpl=...: logon (nQSessionService) returns a session
 *    id; removeFolder and copyItem2 (webCatalogService) delete or archive a catalog path;
 *    reloadMetadata (metadataService). Every call but logon needs a live session id.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper

def port = (System.getenv('OBI_STUB_PORT') ?: '9502') as int
def sessions = [] as Set
def server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)

def reply = { HttpExchange exchange, int status, String type, byte[] body ->
    exchange.responseHeaders.add('Content-Type', type)
    exchange.sendResponseHeaders(status, body.length ?: -1)
    exchange.responseBody.withCloseable { it.write(body) }
}

def envelope = { String body ->
    """<?xml version="1.0" encoding="UTF-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>${body}</soap:Body></soap:Envelope>""".bytes
}

server.createContext('/bi-lcm/v1/si/') { HttpExchange exchange ->
    try {
        def (user, password) = new String((exchange.requestHeaders.getFirst('Authorization') ?: 'Basic ').substring(6).decodeBase64()).tokenize(':') + [null, null]
        if (!Stub.login(user, password)) return reply(exchange, 401, 'text/plain', 'Authentication failed'.bytes)
        def (si, rpd, action) = exchange.requestURI.path.substring('/bi-lcm/v1/si/'.length()).tokenize('/') + [null, null]
        if (si != Stub.settings.serviceInstance || rpd != 'rpd') return reply(exchange, 404, 'text/plain', "Not found: ${exchange.requestURI.path}".bytes)
        def query = (exchange.requestURI.query ?: '').tokenize('&').collectEntries { it.tokenize('=').with { [it[0], URLDecoder.decode(it[1] ?: '', 'UTF-8')] } }
        def body = exchange.requestBody.bytes
        def live = Stub.repository
        def objects = Rpd.read(live, null)
        def liveHash = live.readLines()[1] - 'password='
        switch ("${exchange.requestMethod} ${action}") {
            case 'POST download':
                def file = File.createTempFile('download', '.rpd')
                Rpd.write(file, new JsonSlurper().parse(body).password, objects)
                reply(exchange, 200, 'application/octet-stream', file.bytes)
                return file.delete()
            case 'POST upload':
                def file = File.createTempFile('upload', '.rpd')
                file.bytes = body
                Rpd.write(live, query.password, Rpd.read(file, query.password))
                file.delete()
                return reply(exchange, 200, 'application/json', '{"status":"uploaded"}'.bytes)
            case 'GET connpools':
                return reply(exchange, 200, 'application/json', Rpd.connPools(objects, query.variables == 'true').bytes)
            case 'GET variables':
                return reply(exchange, 200, 'application/json', Rpd.variables(objects).bytes)
            case 'PUT connpools':
            case 'PUT variables':
                def items = new JsonSlurper().parse(body)
                action == 'connpools' ? Rpd.updateConnPools(objects, items) : Rpd.updateVariables(objects, items)
                Rpd.write(live, null, objects, liveHash)
                return reply(exchange, 200, 'application/json', '{"status":"updated"}'.bytes)
            default:
                return reply(exchange, 404, 'text/plain', "Not found: ${exchange.requestMethod} ${exchange.requestURI.path}".bytes)
        }
    } catch (Exception e) {
        reply(exchange, 400, 'text/plain', (e.message ?: e.toString()).bytes)
    }
}

server.createContext('/analytics-ws/saw.dll') { HttpExchange exchange ->
    def request = exchange.requestBody.text
    def value = { String name -> (request =~ /<(?:[\w-]+:)?${name}>([^<]*)</).with { it.find() ? it.group(1) : null } }
    def operation = (request =~ /<(?:[\w-]+:)?Body[^>]*>\s*<(?:[\w-]+:)?(\w+)/).with { it.find() ? it.group(1) : null }
    def fault = { String message -> reply(exchange, 500, 'text/xml', envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>${message}</faultstring></soap:Fault>")) }
    try {
        if (operation == 'logon') {
            if (!Stub.login(value('name'), value('password'))) return fault('Authentication failed: invalid user name or password.')
            def id = UUID.randomUUID().toString()
            sessions << id
            return reply(exchange, 200, 'text/xml', envelope("<logonResult>${id}</logonResult>"))
        }
        // Sessions are never removed here: there is no timeout, and a logoff call gets the Unknown
        // operation fault, so every id handed out stays valid until the process stops, unlike the
        // real session service, which offers logoff and expires sessions.
        if (!(value('sessionID') in sessions)) return fault('Invalid session ID')
        switch (operation) {
            case 'removeFolder':
                CatalogFiles.delete(Stub.catalog, value('path'))
                return reply(exchange, 200, 'text/xml', envelope('<removeFolderResult/>'))
            case 'copyItem2':
                def archive = CatalogFiles.archive(Stub.catalog, value('path'), value('permissions') != 'false', value('timestamps') != 'false', value('recursive') != 'false')
                return reply(exchange, 200, 'text/xml', envelope("<copyItem2Result>${archive.encodeBase64()}</copyItem2Result>"))
            case 'reloadMetadata':
                // Here reloadMetadata only answers with an empty result and reloads nothing, while
                // the real metadata service makes the server reload its metadata.
                return reply(exchange, 200, 'text/xml', envelope('<reloadMetadataResult/>'))
            default:
                return fault("Unknown operation: ${operation}")
        }
    } catch (Exception e) {
        fault(e.message)
    }
}

server.start()
println "Stand-in BI server on http://localhost:${port}/ for domain ${Stub.domain}"
