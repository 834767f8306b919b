/*
 * Shared helpers of the stand-in domain tools and server (not real BI tools): the domain's
 * settings and service instance, argument parsing, logins and failures.
 */
class Stub {

    static File domain = new File(System.getenv('STUB_DOMAIN') ?: '.').canonicalFile

    static Properties getSettings() {
        def settings = new Properties()
        new File(domain, 'config/domain.properties').withInputStream { settings.load(it) }
        settings
    }

    static File serviceInstance(String name = settings.serviceInstance) {
        new File(domain, "bidata/service_instances/${name}/metadata")
    }

    static File getCatalog() {
        new File(serviceInstance(), 'content/catalog')
    }

    static File getRepository() {
        new File(serviceInstance(), 'datamodel/rpd/default.rpd')
    }

    /**
     * Parses "-name value" pairs, bare flags named in flags, and positional arguments under ''.
     */
    static Map options(List args, List flags = []) {
        def options = ['': []]
        for (int i = 0; i < args.size(); i++) {
            String arg = args[i]
            if (arg.startsWith('-') && arg.substring(1) in flags) options[arg.substring(1)] = true
            else if (arg.startsWith('-')) {
                if (i + 1 >= args.size()) fail("Missing value for ${arg}")
                options[arg.substring(1)] = args[++i]
            }
            else options[''] << arg
        }
        options
    }

    static String need(Map options, String name) {
        options[name] ?: fail("Missing argument -${name}")
    }

    static File input(Map options, String name) {
        def file = new File(need(options, name))
        file.exists() ? file : fail("${file} : No such file")
    }

    static def fail(String message, int code = 1) {
        System.err.println(message)
        System.exit(code)
    }

    /**
     * True when the user and password match the admin or a user listed in the settings.
     */
    static boolean login(String user, String password, boolean admin = true) {
        def settings = settings
        (user == settings['admin.user'] && password == settings['admin.password']) ||
                (!admin && user && settings["user.${user}"] == password)
    }

    static void checkLogin(String user, String password, boolean admin = true) {
        if (!login(user, password, admin)) fail('Authentication failed: invalid user name or password.', 3)
    }

    static String sha256(String text) {
        java.security.MessageDigest.getInstance('SHA-256').digest(text.bytes).encodeHex().toString()
    }
}
