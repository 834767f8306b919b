/*
 * Stand-in for the datamodel tool (not the real tool): works on the service instance's live
 * repository after checking the admin login (-SI instance -U user -P password).
 *   downloadrpd -O rpd -W password     uploadrpd -I rpd -W password
 *   listconnpool -O json [-V]          updateconnpool -C json
 *   listrpdvariables -O json           updaterpdvariables -C json
 */
import groovy.json.JsonSlurper

def options = Stub.options(args.drop(2) as List, ['V'])
def command = args.size() > 1 ? args[1] : Stub.fail('Missing command')
Stub.checkLogin(options.U, options.P)
if (options.SI != Stub.settings.serviceInstance) Stub.fail("Unknown service instance: ${options.SI}")
def live = Stub.repository
def password = { Stub.need(options, 'W') }

try {
    switch (command) {
        case 'downloadrpd':
            Rpd.write(new File(Stub.need(options, 'O')), password(), Rpd.read(live, null))
            break
        case 'uploadrpd':
            Rpd.write(live, password(), Rpd.read(Stub.input(options, 'I'), password()))
            break
        case 'listconnpool':
            new File(Stub.need(options, 'O')).text = Rpd.connPools(Rpd.read(live, null), options.V as boolean)
            break
        case 'listrpdvariables':
            new File(Stub.need(options, 'O')).text = Rpd.variables(Rpd.read(live, null))
            break
        case 'updateconnpool':
        case 'updaterpdvariables':
            def objects = Rpd.read(live, null)
            def items = new JsonSlurper().parse(Stub.input(options, 'C'))
            command == 'updateconnpool' ? Rpd.updateConnPools(objects, items) : Rpd.updateVariables(objects, items)
            Rpd.write(live, null, objects, live.readLines()[1] - 'password=')
            break
        default:
            Stub.fail("Unknown command: ${command}")
    }
    println "${command} done."
} catch (IllegalArgumentException e) {
    Stub.fail(e.message)
}
